package org.eclipse.swt.internal.win32;

/**
 * Stand-in for SWT's NMHDR: the header of a WM_NOTIFY message.
 */
public class NMHDR {
	public int hwndFrom;
	public int idFrom;
	public int code;
	public static final int sizeof = 12;
}
