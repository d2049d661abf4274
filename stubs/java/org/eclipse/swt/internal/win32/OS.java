package org.eclipse.swt.internal.win32;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for SWT's win32 OS calls, with the members the control calls under their names. The
 * windows are a small table (parent, owner, style, window procedure); window procedures, the keys
 * held down and the memory that WM_NOTIFY points at are kept here as Windows keeps them. Nothing
 * is painted and no real window exists.
 */
public class OS {
	public static final int CP_ACP = 0;
	public static final int CP_UTF8 = 65001;
	public static final int COLOR_HIGHLIGHT = 13;
	public static final int COLOR_HIGHLIGHTTEXT = 14;
	public static final int GW_OWNER = 4;
	public static final int GWL_STYLE = -16;
	public static final int GWL_WNDPROC = -4;
	public static final int WS_CHILD = 0x40000000;
	public static final int WS_HSCROLL = 0x100000;
	public static final int WS_VSCROLL = 0x200000;
	public static final int WS_SYSMENU = 0x80000;
	public static final int VK_SHIFT = 0x10;
	public static final int VK_CONTROL = 0x11;
	public static final int VK_MENU = 0x12;
	public static final int VK_CAPITAL = 0x14;
	public static final int VK_F1 = 0x70;
	public static final int VK_F4 = 0x73;
	public static final int VK_F10 = 0x79;
	public static final int VK_F12 = 0x7B;
	public static final int VK_NUMLOCK = 0x90;
	public static final int VK_SCROLL = 0x91;
	public static final int WM_CREATE = 0x1;
	public static final int WM_NOTIFY = 0x4E;
	public static final int WM_KEYDOWN = 0x100;
	public static final int WM_KEYUP = 0x101;
	public static final int WM_CHAR = 0x102;
	public static final int WM_SYSKEYDOWN = 0x104;
	public static final int WM_SYSKEYUP = 0x105;

	/**
	 * A window procedure; its address is its index in procs, plus one.
	 */
	public interface Proc {
		int call(int hwnd, int msg, int wParam, int lParam);
	}

	static class Window {
		int parent;
		int owner;
		int style;
		int proc;
	}

	static List procs = new ArrayList();
	static Map classes = new HashMap();
	static Map windows = new HashMap();
	static int nextHandle = 0x100;
	static Set keysDown = new HashSet();
	static Map memory = new HashMap();
	static int nextAddress = 0x10000;

	/** Gives a window procedure its address. */
	public static int Callback(Proc proc) {
		procs.add(proc);
		return procs.size();
	}

	public static void RegisterClass(String className, Proc proc) {
		classes.put(className, new Integer(Callback(proc)));
	}

	public static final boolean GetClassInfo(int hInstance, TCHAR className, WNDCLASS wndClass) {
		Integer proc = (Integer) classes.get(className.toString());
		if (proc == null) {
			return false;
		}
		wndClass.lpfnWndProc = proc.intValue();
		return true;
	}

	/**
	 * Creates a window of a class; a registered class's procedure gets WM_CREATE.
	 */
	public static int CreateWindow(TCHAR className, int style, int parent) {
		Window window = new Window();
		window.style = style;
		window.parent = parent;
		Integer proc = (Integer) classes.get(className.toString());
		window.proc = proc == null ? 0 : proc.intValue();
		int hwnd = nextHandle;
		nextHandle += 4;
		windows.put(new Integer(hwnd), window);
		if (window.proc != 0) {
			CallWindowProc(window.proc, hwnd, WM_CREATE, 0, 0);
		}
		return hwnd;
	}

	static Window window(int hwnd) {
		return (Window) windows.get(new Integer(hwnd));
	}

	public static final int SetWindowLong(int hwnd, int index, int value) {
		Window window = window(hwnd);
		int old = GetWindowLong(hwnd, index);
		if (index == GWL_WNDPROC) {
			window.proc = value;
		} else if (index == GWL_STYLE) {
			window.style = value;
		}
		return old;
	}

	public static final int GetWindowLong(int hwnd, int index) {
		Window window = window(hwnd);
		if (window == null) {
			return 0;
		}
		return index == GWL_WNDPROC ? window.proc : index == GWL_STYLE ? window.style : 0;
	}

	public static final int GetParent(int hwnd) {
		Window window = window(hwnd);
		return window == null ? 0 : window.parent;
	}

	public static final int GetWindow(int hwnd, int cmd) {
		Window window = window(hwnd);
		return window == null || cmd != GW_OWNER ? 0 : window.owner;
	}

	/**
	 * Key messages change which keys are held, as the input queue does on Windows; then the
	 * window's procedure answers.
	 */
	public static final int SendMessage(int hwnd, int msg, int wParam, int lParam) {
		if (msg == WM_KEYDOWN || msg == WM_SYSKEYDOWN) {
			keysDown.add(new Integer(wParam));
		} else if (msg == WM_KEYUP || msg == WM_SYSKEYUP) {
			keysDown.remove(new Integer(wParam));
		}
		Window window = window(hwnd);
		if (window == null || window.proc == 0) {
			return 0;
		}
		return CallWindowProc(window.proc, hwnd, msg, wParam, lParam);
	}

	public static final int CallWindowProc(int proc, int hwnd, int msg, int wParam, int lParam) {
		return ((Proc) procs.get(proc - 1)).call(hwnd, msg, wParam, lParam);
	}

	/** The high bit is set while the key is held. */
	public static final short GetKeyState(int vk) {
		return (short) (keysDown.contains(new Integer(vk)) ? 0x8000 : 0);
	}

	public static final int GetSysColor(int index) {
		switch (index) {
			case COLOR_HIGHLIGHT:
				return 0xD77800;
			case COLOR_HIGHLIGHTTEXT:
				return 0xFFFFFF;
		}
		return 0;
	}

	/**
	 * Code page 0 is the ANSI code page, here the JVM's default charset; 65001 is UTF-8. Returns
	 * the bytes written.
	 */
	public static final int WideCharToMultiByte(int codePage, int flags, char[] wideChars, int length,
			byte[] multiByte, int cbMultiByte, byte[] defaultChar, boolean[] usedDefaultChar) {
		Charset charset = codePage == CP_UTF8 ? Charset.forName("UTF-8") : Charset.defaultCharset();
		ByteBuffer out = ByteBuffer.wrap(multiByte, 0, cbMultiByte);
		charset.newEncoder().encode(CharBuffer.wrap(wideChars, 0, length), out, true);
		return out.position();
	}

	public static final int GetProcessHeap() {
		return 1;
	}

	/** Memory is kept as blocks of ints. */
	public static final int HeapAlloc(int heap, int flags, int size) {
		int address = nextAddress;
		nextAddress += size + 16;
		memory.put(new Integer(address), new int[(size + 3) / 4]);
		return address;
	}

	public static final boolean HeapFree(int heap, int flags, int address) {
		return memory.remove(new Integer(address)) != null;
	}

	public static final void MoveMemory(int dest, int[] src, int size) {
		System.arraycopy(src, 0, memory.get(new Integer(dest)), 0, size / 4);
	}

	public static final void MoveMemory(int[] dest, int src, int size) {
		System.arraycopy(memory.get(new Integer(src)), 0, dest, 0, size / 4);
	}

	public static final void MoveMemory(NMHDR dest, int src, int size) {
		int[] words = new int[3];
		MoveMemory(words, src, NMHDR.sizeof);
		dest.hwndFrom = words[0];
		dest.idFrom = words[1];
		dest.code = words[2];
	}
}
