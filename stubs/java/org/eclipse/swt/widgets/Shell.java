package org.eclipse.swt.widgets;

import org.eclipse.swt.internal.win32.OS;

/**
 * Stand-in for SWT's Shell: a top-level window with a system menu.
 */
public class Shell extends Composite {
	public Shell(Display display) {
		this.display = display;
		createHandle(0, OS.WS_SYSMENU);
	}
}
