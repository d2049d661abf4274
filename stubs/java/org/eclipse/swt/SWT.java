/*
 * Only the constants shown exist, unlike SWT's class, which defines many more; each one here keeps
 * SWT's value.
 */
package org.eclipse.swt;

/**
 * Stand-in for SWT's constants (SWT win32 3.108.0): only those the control and its callers use,
 * with the same values.
 */
public class SWT {
	public static final int NONE = 0;
	public static final int ERROR_NO_HANDLES = 2;
	public static final int ERROR_NO_MORE_CALLBACKS = 3;
	public static final int KeyDown = 1;
	public static final int Modify = 24;
	public static final int H_SCROLL = 1 << 8;
	public static final int V_SCROLL = 1 << 9;
	public static final int ALT = 1 << 16;
	public static final int SHIFT = 1 << 17;
	public static final int CTRL = 1 << 18;
	public static final int COMMAND = 1 << 22;
	public static final int MODIFIER_MASK = ALT | SHIFT | CTRL | COMMAND;
	public static final int KEYCODE_BIT = 1 << 24;
	public static final int F1 = KEYCODE_BIT + 10;
	public static final int F5 = KEYCODE_BIT + 14;
	public static final int F10 = KEYCODE_BIT + 19;
	public static final int CAPS_LOCK = KEYCODE_BIT + 82;
	public static final int NUM_LOCK = KEYCODE_BIT + 83;
	public static final int SCROLL_LOCK = KEYCODE_BIT + 84;
}
