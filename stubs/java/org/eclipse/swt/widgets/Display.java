package org.eclipse.swt.widgets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.internal.win32.OS;

/**
 * Stand-in for SWT's Display: hands each control's window messages to the control, keeps the
 * last key, and runs posted events when it dispatches.
 */
public class Display {
	int lastKey;
	boolean lastVirtual;
	Map controls = new HashMap();
	List posted = new ArrayList();
	Font systemFont = new Font(new FontData("Segoe UI", 9, 0));

	final int windowProc = OS.Callback(new OS.Proc() {
		public int call(int hwnd, int msg, int wParam, int lParam) {
			Control control = getControl(hwnd);
			return control == null ? 0 : control.windowProc(hwnd, msg, wParam, lParam);
		}
	});

	public Display() {
	}

	Control getControl(int handle) {
		return (Control) controls.get(new Integer(handle));
	}

	public Font getSystemFont() {
		return systemFont;
	}

	void post(Widget widget, int eventType, Event event) {
		posted.add(new Object[] {widget, new Integer(eventType), event});
	}

	/** Runs the events posted so far; false when there were none. */
	public boolean readAndDispatch() {
		if (posted.isEmpty()) {
			return false;
		}
		List events = new ArrayList(posted);
		posted.clear();
		for (int i = 0; i < events.size(); i++) {
			Object[] e = (Object[]) events.get(i);
			((Widget) e[0]).sendEvent(((Integer) e[1]).intValue(), (Event) e[2]);
		}
		return true;
	}

	/** A virtual key to an SWT key code; 0 for keys that are characters. */
	static int translateKey(int key) {
		switch (key) {
			case OS.VK_MENU:
				return SWT.ALT;
			case OS.VK_SHIFT:
				return SWT.SHIFT;
			case OS.VK_CONTROL:
				return SWT.CTRL;
			case OS.VK_CAPITAL:
				return SWT.CAPS_LOCK;
			case OS.VK_NUMLOCK:
				return SWT.NUM_LOCK;
			case OS.VK_SCROLL:
				return SWT.SCROLL_LOCK;
		}
		if (key >= OS.VK_F1 && key <= OS.VK_F12) {
			return SWT.F1 + key - OS.VK_F1;
		}
		return 0;
	}
}
