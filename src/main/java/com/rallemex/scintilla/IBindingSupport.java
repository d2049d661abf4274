/*
 * Declares a single test, isBinded, that returns a boolean for an SWT Event.
 */
package com.rallemex.scintilla;

import org.eclipse.swt.widgets.Event;

public interface IBindingSupport {
        public boolean isBinded(Event event);
}
