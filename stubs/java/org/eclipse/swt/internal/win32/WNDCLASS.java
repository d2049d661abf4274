package org.eclipse.swt.internal.win32;

/**
 * Stand-in for SWT's WNDCLASS: only the window procedure of a class.
 */
public class WNDCLASS {
	public int lpfnWndProc;
}
