package org.eclipse.swt.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.win32.LRESULT;
import org.eclipse.swt.internal.win32.NMHDR;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.internal.win32.TCHAR;

/**
 * Stand-in for SWT's Control: owns a window in the stand-in window table, whose messages the
 * display hands to windowProc as SWT does on Windows.
 */
public abstract class Control extends Widget {
	public int handle;
	Menu menu;

	Control() {
	}

	public Control(Composite parent, int style) {
		this.style = style;
		display = parent.display;
		int bits = OS.WS_CHILD;
		if ((style & SWT.H_SCROLL) != 0) {
			bits |= OS.WS_HSCROLL;
		}
		if ((style & SWT.V_SCROLL) != 0) {
			bits |= OS.WS_VSCROLL;
		}
		createHandle(parent.handle, bits);
	}

	void createHandle(int parent, int bits) {
		handle = OS.CreateWindow(windowClass(), bits, parent);
		display.controls.put(new Integer(handle), this);
		OS.SetWindowLong(handle, OS.GWL_WNDPROC, display.windowProc);
	}

	public void setMenu(Menu menu) {
		this.menu = menu;
	}

	abstract TCHAR windowClass();

	abstract int windowProc();

	/** The window's own procedure; 0 where it has none. */
	int callWindowProc(int hwnd, int msg, int wParam, int lParam) {
		int proc = windowProc();
		return proc == 0 ? 0 : OS.CallWindowProc(proc, hwnd, msg, wParam, lParam);
	}

	int windowProc(int hwnd, int msg, int wParam, int lParam) {
		LRESULT result = null;
		switch (msg) {
			case OS.WM_KEYDOWN:
				result = WM_KEYDOWN(wParam, lParam);
				break;
			case OS.WM_SYSKEYDOWN:
				result = WM_SYSKEYDOWN(wParam, lParam);
				break;
			case OS.WM_NOTIFY:
				result = WM_NOTIFY(wParam, lParam);
				break;
		}
		return result != null ? result.value : callWindowProc(hwnd, msg, wParam, lParam);
	}

	LRESULT WM_KEYDOWN(int wParam, int lParam) {
		return keyDown(wParam);
	}

	LRESULT WM_SYSKEYDOWN(int wParam, int lParam) {
		return keyDown(wParam);
	}

	/** Keeps the key for the key event, as SWT does: a virtual key, or its character. */
	private LRESULT keyDown(int wParam) {
		display.lastVirtual = Display.translateKey(wParam) != 0;
		display.lastKey = display.lastVirtual ? wParam : Character.toLowerCase((char) wParam);
		return null;
	}

	/** A child's notification goes to the child. */
	LRESULT WM_NOTIFY(int wParam, int lParam) {
		NMHDR hdr = new NMHDR();
		OS.MoveMemory(hdr, lParam, NMHDR.sizeof);
		Control child = display.getControl(hdr.hwndFrom);
		return child == null ? null : child.wmNotifyChild(hdr, wParam, lParam);
	}

	LRESULT wmNotifyChild(NMHDR hdr, int wParam, int lParam) {
		return null;
	}
}
