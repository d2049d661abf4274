package org.eclipse.swt.graphics;

/**
 * Stand-in for SWT's FontData: a font's name and height in points.
 */
public class FontData {
	String name;
	int height;

	public FontData(String name, int height, int style) {
		this.name = name;
		this.height = height;
	}

	public String getName() {
		return name;
	}

	public int getHeight() {
		return height;
	}
}
