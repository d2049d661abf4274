package org.eclipse.swt.widgets;

/**
 * Stand-in for SWT's Menu: a pop-up menu of a control; nothing is shown.
 */
public class Menu extends Widget {
	public Menu(Control parent) {
		display = parent.display;
	}
}
