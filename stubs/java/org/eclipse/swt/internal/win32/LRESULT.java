package org.eclipse.swt.internal.win32;

/**
 * Stand-in for SWT's LRESULT: a window procedure's answer.
 */
public class LRESULT {
	public int value;
	public static final LRESULT ONE = new LRESULT(1);

	public LRESULT(int value) {
		this.value = value;
	}
}
