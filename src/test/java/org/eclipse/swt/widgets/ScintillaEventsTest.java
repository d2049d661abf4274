package org.eclipse.swt.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.win32.OS;
import org.junit.Test;

import com.rallemex.scintilla.IBindingSupport;

import scilexer.ScintillaWindow;

public class ScintillaEventsTest {

	static final int HEADER = 0x2000;

	/** Two top-level headers, the first with a nested header, fold levels set as a lexer would. */
	static Scintilla folded() throws Exception {
		Scintilla sc = ScintillaTest.editor("a {\n b {\n  c\n }\n}\nd {\n e\n");
		int[] levels = {0x400 | HEADER, 0x401 | HEADER, 0x402, 0x402, 0x401, 0x400 | HEADER, 0x401, 0x400};
		for (int i = 0; i < levels.length; i++) {
			sc.invoke(2222, i, levels[i]);
		}
		sc.invoke(2246, 2, 1);
		return sc;
	}

	/** Visible lines as '+', hidden as '-', then the expanded state of lines 0, 1 and 5. */
	static String state(Scintilla sc) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < 8; i++) {
			s.append(sc.invoke(2228, i, 0) != 0 ? '+' : '-');
		}
		return s.append(' ').append(sc.invoke(2230, 0, 0)).append(sc.invoke(2230, 1, 0)).append(sc.invoke(2230, 5, 0))
				.toString();
	}

	static String click(Scintilla sc, int margin, int line, int modifiers) {
		ScintillaWindow.of(sc.handle).clickMargin(margin, sc.invoke(2167, line, 0) + 1, modifiers);
		return state(sc);
	}

	@Test
	public void foldMarginClicks() throws Exception {
		Scintilla sc = folded();
		assertEquals("+----+++ 011", click(sc, 2, 0, 0));
		assertEquals("++++++++ 111", click(sc, 2, 0, 0));
		// Shift shows a header with all its children
		assertEquals("++--++++ 101", click(sc, 2, 1, 0));
		assertEquals("+----+++ 001", click(sc, 2, 0, 0));
		assertEquals("++++++++ 111", click(sc, 2, 0, 1));
		// Ctrl toggles recursively
		assertEquals("+----+++ 001", click(sc, 2, 0, 2));
		assertEquals("++++++++ 111", click(sc, 2, 0, 2));
		// Shift+Ctrl folds the top-level headers, then unfolds them
		assertEquals("+----+-+ 010", click(sc, 2, 3, 3));
		assertEquals("++++++++ 111", click(sc, 2, 3, 3));
		// another margin, or a line that is no header
		sc.invoke(2246, 1, 1);
		assertEquals("++++++++ 111", click(sc, 1, 0, 0));
		assertEquals("++++++++ 111", click(sc, 2, 2, 0));
	}

	@Test
	public void foldChangesKeepTextReachable() throws Exception {
		Scintilla sc = folded();
		// a folded header that stops being one
		click(sc, 2, 1, 0);
		sc.invoke(2222, 1, 0x401);
		assertEquals("++++++++ 111", state(sc));
		// a new header, folded, gets its children shown
		sc.invoke(2222, 4, 0x403);
		sc.invoke(2229, 3, 0);
		sc.invoke(2227, 4, 4);
		sc.invoke(2222, 3, 0x402 | HEADER);
		assertEquals(1, sc.invoke(2230, 3, 0));
		assertEquals("++++++++ 111", state(sc));
		// a line going deeper is shown when its parent is expanded and visible
		sc.invoke(2227, 6, 6);
		sc.invoke(2222, 6, 0x402);
		assertEquals("++++++++ 111", state(sc));
		sc.invoke(2229, 5, 0);
		sc.invoke(2227, 6, 6);
		sc.invoke(2222, 6, 0x403);
		assertEquals("++++++-+ 110", state(sc));
		// a range that must be shown
		sc.invoke(2227, 1, 2);
		ScintillaWindow.of(sc.handle).needShown(sc.invoke(2167, 1, 0), 6);
		assertEquals("++++++-+ 110", state(sc));
	}

	@Test
	public void notificationsBecomeEvents() throws Exception {
		Scintilla sc = ScintillaTest.editor("ab");
		final List events = new ArrayList();
		Listener listener = new Listener() {
			public void handleEvent(Event e) {
				events.add(e.type + ":" + (e.type == Scintilla.CharAdded ? e.character : (char) ('0' + e.detail)));
			}
		};
		sc.addListener(Scintilla.CharAdded, listener);
		sc.addListener(SWT.Modify, listener);
		sc.addListener(Scintilla.UpdateUI, listener);
		OS.SendMessage(sc.handle, OS.WM_CHAR, 'x', 0);
		assertEquals("[24:1, 10002:x, 24:0]", events.toString());
		sc.setSavePoint();
		sc.delete();
		assertEquals("[24:1, 10002:x, 24:0, 24:0, 24:2, 24:0]", events.toString());
		events.clear();
		assertTrue(sc.display.readAndDispatch());
		assertTrue(events.size() > 0 && events.get(0).equals(Scintilla.UpdateUI + ":0"));
	}

	@Test
	public void keyBindings() throws Exception {
		Scintilla sc = ScintillaTest.editor("");
		final List offered = new ArrayList();
		sc.setBindingSupport(new IBindingSupport() {
			public boolean isBinded(Event e) {
				offered.add(e.keyCode + "/" + e.stateMask);
				return e.keyCode == SWT.F5 || (e.keyCode == 's' && e.stateMask == SWT.CTRL);
			}
		});
		int h = sc.handle;
		assertEquals(1, OS.SendMessage(h, OS.WM_KEYDOWN, 0x74, 0));
		assertEquals(0, OS.SendMessage(h, OS.WM_KEYDOWN, OS.VK_CONTROL, 0));
		assertEquals(0, OS.SendMessage(h, OS.WM_KEYDOWN, OS.VK_CONTROL, 1 << 30));
		assertEquals(1, OS.SendMessage(h, OS.WM_KEYDOWN, 'S', 0));
		OS.SendMessage(h, OS.WM_KEYUP, OS.VK_CONTROL, 0);
		assertEquals(0, OS.SendMessage(h, OS.WM_KEYDOWN, 'A', 0));
		OS.SendMessage(h, OS.WM_KEYDOWN, OS.VK_CAPITAL, 0);
		OS.SendMessage(h, OS.WM_KEYDOWN, OS.VK_CAPITAL, 1 << 30);
		assertEquals("[" + SWT.F5 + "/0, 115/" + SWT.CTRL + ", 97/0, " + SWT.CAPS_LOCK + "/0]", offered.toString());
		offered.clear();
		// through WM_SYSKEYDOWN: Alt+key and F10; Alt+F4 stays with the shell's system menu
		OS.SendMessage(h, OS.WM_SYSKEYDOWN, OS.VK_MENU, 1 << 29);
		OS.SendMessage(h, OS.WM_SYSKEYDOWN, 'X', 1 << 29);
		OS.SendMessage(h, OS.WM_SYSKEYDOWN, OS.VK_F4, 1 << 29);
		OS.SendMessage(h, OS.WM_SYSKEYUP, OS.VK_MENU, 0);
		OS.SendMessage(h, OS.WM_SYSKEYDOWN, 'Y', 0);
		OS.SendMessage(h, OS.WM_SYSKEYDOWN, OS.VK_F10, 0);
		assertEquals("[120/" + SWT.ALT + ", " + SWT.F10 + "/0]", offered.toString());
		sc.setBindingSupport(null);
		assertEquals(0, OS.SendMessage(h, OS.WM_KEYDOWN, 0x74, 0));
	}
}
