/*
 * Adds nothing to Control, unlike SWT's Scrollable, which has getClientArea and scroll bar
 * getters.
 */
package org.eclipse.swt.widgets;

/**
 * Stand-in for SWT's Scrollable.
 */
public abstract class Scrollable extends Control {
	Scrollable() {
	}

	public Scrollable(Composite parent, int style) {
		super(parent, style);
	}
}
