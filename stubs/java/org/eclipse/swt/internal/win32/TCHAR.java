package org.eclipse.swt.internal.win32;

/**
 * Stand-in for SWT's TCHAR: a string for a Windows call, here kept as a Java string.
 */
public class TCHAR {
	String value;

	public TCHAR(int codePage, String string, boolean terminate) {
		value = string;
	}

	public String toString() {
		return value;
	}
}
