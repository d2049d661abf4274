package org.eclipse.swt.widgets;

import org.eclipse.swt.internal.win32.TCHAR;

/**
 * Stand-in for SWT's Composite: a window that hosts children and has no procedure of its own.
 */
public class Composite extends Scrollable {
	static final TCHAR WindowClass = new TCHAR(0, "SWT_Window0", true);

	Composite() {
	}

	public Composite(Composite parent, int style) {
		super(parent, style);
	}

	TCHAR windowClass() {
		return WindowClass;
	}

	int windowProc() {
		return 0;
	}
}
