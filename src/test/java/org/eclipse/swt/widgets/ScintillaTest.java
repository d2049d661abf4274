package org.eclipse.swt.widgets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.win32.OS;
import org.junit.Test;

import com.rallemex.scintilla.ScBuffer;

import scilexer.ScintillaWindow;

public class ScintillaTest {

	public static Scintilla editor() {
		return new Scintilla(new Shell(new Display()), SWT.NONE);
	}

	public static Scintilla editor(String text) throws IOException {
		Scintilla sc = editor();
		sc.load(new ByteArrayInputStream(text.getBytes("UTF-8")), 0, null);
		return sc;
	}

	public static byte[] document(Scintilla sc) {
		int length = sc.invoke(2006, 0, 0);
		byte[] bytes = new byte[length];
		sc.getBuffer(0, length, bytes, length);
		return bytes;
	}

	static byte[] contents(Scintilla sc) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		java.io.InputStream in = sc.getContents();
		byte[] buf = new byte[1000];
		for (int n; (n = in.read(buf, 0, buf.length)) != -1;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	@Test
	public void createsControl() {
		Scintilla sc = editor();
		ScintillaWindow window = ScintillaWindow.of(sc.handle);
		// the invokes run through the direct function and pointer
		assertEquals(2 /* SC_EOL_LF from "\n" */, sc.invoke(2030, 0, 0));
		assertEquals(OS.GetSysColor(OS.COLOR_HIGHLIGHT), window.told(2068, 1));
		assertEquals(OS.GetSysColor(OS.COLOR_HIGHLIGHTTEXT), window.told(2067, 1));
		byte[] font = new byte[sc.invoke(2486, 32, 0) + 1];
		sc.invokeGet(2486, 32, font);
		assertEquals("Segoe UI", new String(font, 0, font.length - 1));
		assertEquals(9, sc.invoke(2485, 32, 0));
		assertEquals(SWT.H_SCROLL | SWT.V_SCROLL, sc.getStyle() & (SWT.H_SCROLL | SWT.V_SCROLL));
	}

	static void assertLoads(byte[] file, String encoding, String text) throws IOException {
		Scintilla sc = editor();
		sc.setReadonly(true);
		sc.load(new ByteArrayInputStream(file), 0, encoding);
		assertArrayEquals(text.getBytes("UTF-8"), document(sc));
		assertFalse(sc.isReadonly());
		assertTrue(sc.isUnicodeMode());
		assertFalse(sc.canUndo());
		assertEquals(0x10B, sc.invoke(2378, 0, 0));
		assertArrayEquals(file, contents(sc));
		// an emptied document gives no bytes, not even a mark
		sc.selectAll();
		sc.delete();
		assertEquals(0, contents(sc).length);
	}

	@Test
	public void loadsAndSavesInTheFilesEncoding() throws IOException {
		String text = "gr\u00fc\u00dfe\r\nw\u00e9lt\r\n";
		byte[] bom8 = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
		byte[] utf8 = text.getBytes("UTF-8");
		byte[] file = new byte[3 + utf8.length];
		System.arraycopy(bom8, 0, file, 0, 3);
		System.arraycopy(utf8, 0, file, 3, utf8.length);
		assertLoads(file, null, text);
		assertLoads(utf8, null, text);
		byte[] utf16 = ("\ufeff" + text).getBytes("UTF-16LE");
		assertLoads(utf16, null, text);
		assertLoads(text.getBytes("ISO-8859-1"), "ISO-8859-1", text);
		assertLoads(text.getBytes("windows-1252"), null, text);

		StringBuffer big = new StringBuffer();
		for (int i = 0; i < 300; i++) {
			big.append("line " + i + " \u00e9\n");
		}
		assertLoads(big.toString().getBytes("UTF-8"), null, big.toString());
	}

	@Test
	public void eolModeFollowsTheMajority() throws IOException {
		assertEquals(1, editor("a\rb\rc\r\nd\n").invoke(2030, 0, 0));
		assertEquals(2, editor("a\nb\nc\r\n").invoke(2030, 0, 0));
		assertEquals(0, editor("a\r\nb\r\nc\n").invoke(2030, 0, 0));
		// a CR at the end, and a CR LF across the 8192-byte reads
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < 8191; i++) {
			s.append('x');
		}
		assertEquals(0, editor(s + "\r\n\r\n\r").invoke(2030, 0, 0));
		// no line ends keeps the mode
		assertEquals(2, editor("abc").invoke(2030, 0, 0));
	}

	@Test
	public void caretLineAndSelectionQueries() throws IOException {
		Scintilla sc = editor("ab\r\n\tx\ty\r\n  z");
		sc.invoke(2036, 4, 0);
		assertEquals(3, sc.getLineCount());
		assertEquals(8, sc.getColumnAtOffset(7));
		assertEquals(1, sc.getLineAtOffset(6));
		assertEquals(4, sc.getLineIndentation(1));
		assertEquals(5, sc.getLineIndentPosition(1));
		assertEquals(2, sc.getLineIndentation(2));
		assertEquals(4, sc.getLineLength(1));
		assertEquals(3, sc.getLineLength(2));
		// the caret first, then the anchor
		sc.setSelection(7, 4);
		assertEquals(7, sc.getCaretOffset());
		assertEquals(1, sc.getCurrentLineNumber());
		assertEquals(4, sc.getSelectionStart());
		assertEquals(7, sc.getSelectionEnd());
		assertEquals(3, sc.getSelectionCount());
		byte[] range = new byte[4];
		assertEquals(3, sc.getBuffer(4, 7, range, 4));
		assertEquals("\tx\t", new String(range, 0, 3));
	}

	@Test
	public void editCommands() throws IOException {
		Scintilla sc = editor("one two");
		assertFalse(sc.canPaste() && sc.canUndo());
		sc.setSelection(0, 4);
		sc.cut();
		assertEquals("two", new String(document(sc)));
		assertTrue(sc.canUndo());
		assertTrue(sc.canPaste());
		sc.setSelection(3, 3);
		sc.paste();
		assertEquals("twoone ", new String(document(sc)));
		sc.undo();
		assertEquals("two", new String(document(sc)));
		assertTrue(sc.canRedo());
		sc.redo();
		assertEquals("twoone ", new String(document(sc)));
		assertFalse(sc.canRedo());
		sc.selectAll();
		assertEquals(7, sc.getSelectionCount());
		sc.copy();
		sc.setSelection(0, 0);
		sc.delete();
		assertEquals("woone ", new String(document(sc)));

		sc.setReadonly(true);
		sc.paste();
		sc.delete();
		assertEquals("woone ", new String(document(sc)));
		assertFalse(sc.canPaste() || sc.canUndo());
		sc.setReadonly(false);
		sc.paste();
		assertEquals("twoone woone ", new String(document(sc)));
	}

	@Test
	public void viewOptionsReadBack() {
		Scintilla sc = editor();
		sc.setOvertype(true);
		sc.setShowEOL(true);
		sc.setShowIndentationGuides(3);
		sc.setPrintMargin(80);
		sc.setShowWhitespace(true);
		sc.setWordWrap(true);
		sc.setWordWrapVisible(true);
		sc.setUnicodeMode(true);
		assertTrue(sc.isOvertype() && sc.isShowEOL() && sc.isShowIndentationGuides() && sc.isShowPrintMargin()
				&& sc.isShowWhitespace() && sc.isWordWrap() && sc.isWordWrapVisible() && sc.isUnicodeMode());
		assertEquals(80, sc.invoke(2360, 0, 0));
		sc.setPrintMargin(0);
		sc.setUnicodeMode(false);
		sc.setOvertype(false);
		assertFalse(sc.isShowPrintMargin() || sc.isUnicodeMode() || sc.isOvertype());

		sc.zoomIn();
		sc.zoomIn();
		sc.zoomOut();
		assertEquals(1, sc.invoke(2374, 0, 0));
		sc.resetZoom();
		assertEquals(0, sc.invoke(2374, 0, 0));

		ScintillaWindow window = ScintillaWindow.of(sc.handle);
		sc.setMenu(new Menu(sc));
		assertEquals(1, window.told(2371)[0]);
		sc.setMenu(null);
		assertEquals(0, window.told(2371)[0]);
	}

	@Test
	public void modifiedFollowsTheSavePoint() throws IOException {
		Scintilla sc = editor("abc");
		assertFalse(sc.isModified());
		sc.setSelection(0, 1);
		sc.delete();
		assertTrue(sc.isModified());
		sc.setSavePoint();
		assertFalse(sc.isModified());
		sc.undo();
		assertTrue(sc.isModified());
		sc.redo();
		assertFalse(sc.isModified());
	}

	@Test
	public void bufferReadsAcrossItsCache() throws IOException {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < 3000; i++) {
			s.append((char) ('a' + i % 26));
		}
		Scintilla sc = editor(s.toString());
		ScBuffer buffer = new ScBuffer(sc);
		assertEquals('b', buffer.get(1));
		assertEquals(s.substring(1000, 1100), new String(buffer.get(1000, 1100)));
		assertEquals(s.substring(100, 2100), new String(buffer.get(100, 2100)));
		assertEquals(s.charAt(2999), buffer.get(2999));
		assertEquals(0, buffer.get(3000));
	}
}
