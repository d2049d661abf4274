package org.eclipse.swt.widgets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.win32.OS;

/**
 * Stand-in for SWT's Widget: listeners by event type, sent now or posted to the display.
 */
public abstract class Widget {
	Display display;
	int style;
	Map listeners = new HashMap();

	public int getStyle() {
		return style;
	}

	public void addListener(int eventType, Listener listener) {
		List list = (List) listeners.get(new Integer(eventType));
		if (list == null) {
			list = new ArrayList();
			listeners.put(new Integer(eventType), list);
		}
		list.add(listener);
	}

	/**
	 * Throws IllegalStateException, unlike SWT, whose error throws SWTError or SWTException.
	 */
	void error(int code) {
		throw new IllegalStateException("SWT error " + code);
	}

	void sendEvent(int eventType, Event event) {
		event.type = eventType;
		event.widget = this;
		event.display = display;
		List list = (List) listeners.get(new Integer(eventType));
		for (int i = 0; list != null && i < list.size(); i++) {
			((Listener) list.get(i)).handleEvent(event);
		}
	}

	void postEvent(int eventType, Event event) {
		display.post(this, eventType, event);
	}

	/** The modifiers held now, from the keys Windows keeps. */
	boolean setInputState(Event event, int type) {
		// Ignores type and mouse buttons; SWT on Windows also reads both.
		if (OS.GetKeyState(OS.VK_MENU) < 0) {
			event.stateMask |= SWT.ALT;
		}
		if (OS.GetKeyState(OS.VK_SHIFT) < 0) {
			event.stateMask |= SWT.SHIFT;
		}
		if (OS.GetKeyState(OS.VK_CONTROL) < 0) {
			event.stateMask |= SWT.CTRL;
		}
		return true;
	}
}
