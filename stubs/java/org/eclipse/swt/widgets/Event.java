/*
 * Has only a few of the fields of SWT's Event; for example, doit and text are absent.
 */
package org.eclipse.swt.widgets;

/**
 * Stand-in for SWT's Event.
 */
public class Event {
	public int type;
	public Widget widget;
	public Display display;
	public int keyCode;
	public char character;
	public int detail;
	public int stateMask;
}
