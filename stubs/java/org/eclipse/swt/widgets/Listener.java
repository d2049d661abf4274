package org.eclipse.swt.widgets;

/**
 * Stand-in for SWT's Listener.
 */
public interface Listener {
	void handleEvent(Event event);
}
