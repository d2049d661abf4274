package org.eclipse.swt.graphics;

/**
 * Stand-in for SWT's Font: a holder of one FontData, nothing is drawn.
 */
public class Font {
	FontData data;

	public Font(FontData data) {
		this.data = data;
	}

	public FontData[] getFontData() {
		return new FontData[] {data};
	}
}
