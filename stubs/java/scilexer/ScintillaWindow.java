package scilexer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.internal.win32.OS;

/**
 * Stand-in for the window that SciLexer.dll registers as "Scintilla": one per window, answering
 * the messages in shared/SCINTILLA-MESSAGES.md from its own state (document bytes, selection,
 * lines, undo, settings, styles, fold state) and sending its notifications to the parent window
 * as WM_NOTIFY. It does no lexing and no painting: a test sets styles and fold levels with the
 * messages a lexer uses. The stand-in of sted (stubs/native/sted.c) calls the static methods
 * below as the direct function.
 */
public class ScintillaWindow {
	/** The direct function's address; the direct pointer is the window handle. */
	static final int FUNCTION = 0x5C1;
	static final int BASE = 0x400;
	static final int WHITE = 0x1000;
	static final int HEADER = 0x2000;
	static final int NUMBER = 0x0FFF;

	/** Pairs of a SET message and the GET that reads it back. */
	static final int[] SETTINGS = {2186, 2187, 2356, 2355, 2021, 2020, 2132, 2133, 2363, 2362, 2361, 2360,
			2365, 2364, 2268, 2269, 2460, 2461, 2462, 2463, 2037, 2137, 2031, 2030, 2359, 2378, 2036, 2121,
			2122, 2123, 2124, 2125, 2096, 2095, 2098, 2097, 2134, 2135, 2090, 2091, 2373, 2374, 2516, 2517,
			4001, 4002, 2171, 2140};
	/** The same for the margins, by margin number. */
	static final int[] MARGINS = {2240, 2241, 2242, 2243, 2244, 2245, 2246, 2247};
	/** Style attributes: fore, back, bold, italic, size, eolfilled, underline. */
	static final int[] STYLE_SET = {2051, 2052, 2053, 2054, 2055, 2057, 2059};
	static final int[] STYLE_GET = {2481, 2482, 2483, 2484, 2485, 2487, 2488};
	static final int[] STYLE_DEFAULT = {0, 0xFFFFFF, 0, 0, 8, 0, 0};
	static final String FONT_DEFAULT = "Verdana";
	static final String[] LEXERS = {"python", "cpp", "hypertext", "xml", "perl", "sql", "vb", "props"};

	static Map windows = new HashMap();
	/** The system clipboard. */
	static byte[] clipboard;

	int hwnd;
	byte[] text = new byte[0];
	byte[] styles = new byte[0];
	int[] lineStarts;
	/** Per line: fold level, visible, expanded. */
	List lines = new ArrayList();
	int anchor;
	int caret;
	List undo = new ArrayList();
	int undoPos;
	int savePoint;
	boolean collectUndo = true;
	boolean uiChanged;
	Map settings = new HashMap();
	Map told = new HashMap();
	Map properties = new HashMap();
	String[] keywords = new String[9];
	int[][] styleAttributes = new int[256][];
	String[] fonts = new String[256];
	int stylingPos;
	int endStyled;

	ScintillaWindow(int hwnd) {
		this.hwnd = hwnd;
		lines.add(newLine());
		settings.put(new Integer(2121), new Integer(8));
		settings.put(new Integer(2125), new Integer(1));
		settings.put(new Integer(2378), new Integer(0x7FFFF));
		settings.put(new Integer(2091), new Integer(5));
		for (int i = 0; i < 256; i++) {
			styleAttributes[i] = (int[]) STYLE_DEFAULT.clone();
			fonts[i] = FONT_DEFAULT;
		}
	}

	/** Called when SciLexer loads: registers the window class. */
	public static void register() {
		OS.RegisterClass("Scintilla", new OS.Proc() {
			public int call(int hwnd, int msg, int wParam, int lParam) {
				if (msg == OS.WM_CREATE) {
					windows.put(new Integer(hwnd), new ScintillaWindow(hwnd));
					return 0;
				}
				return of(hwnd).message(msg, wParam, lParam, null, null);
			}
		});
	}

	public static ScintillaWindow of(int hwnd) {
		return (ScintillaWindow) windows.get(new Integer(hwnd));
	}

	static ScintillaWindow direct(int fn, int ptr) {
		if (fn != FUNCTION || of(ptr) == null) {
			throw new IllegalArgumentException("no direct function " + fn + " / pointer " + ptr);
		}
		return of(ptr);
	}

	public static int invoke(int fn, int ptr, int msg, int wParam, int lParam) {
		return direct(fn, ptr).message(msg, wParam, lParam, null, null);
	}

	/** lParam is a string, or a buffer the answer is written into. */
	public static int invoke(int fn, int ptr, int msg, int wParam, byte[] lParam) {
		return direct(fn, ptr).message(msg, wParam, 0, null, lParam);
	}

	public static int invoke(int fn, int ptr, int msg, byte[] wParam, byte[] lParam) {
		return direct(fn, ptr).message(msg, 0, 0, wParam, lParam);
	}

	/** Text [start, end) into buffer, at most size bytes, then a 0 byte if there is room. */
	public static int getText(int fn, int ptr, int start, int end, byte[] buffer, int size) {
		ScintillaWindow w = direct(fn, ptr);
		start = w.clamp(start);
		end = Math.max(start, w.clamp(end));
		int count = Math.min(end - start, Math.min(size, buffer.length));
		System.arraycopy(w.text, start, buffer, 0, count);
		if (count < Math.min(size, buffer.length)) {
			buffer[count] = 0;
		}
		return count;
	}

	/** The fields after the notification's header, in the order they were sent. */
	public static int getNotification(int lParam, int[] buf, int size) {
		int[] words = new int[7];
		OS.MoveMemory(words, lParam, 28);
		int count = Math.min(4, Math.min(size, buf.length));
		System.arraycopy(words, 3, buf, 0, count);
		return count;
	}

	// --------------------------------------------------------------------------------
	// What a test plays as the user

	/** A click in a margin; only a sensitive margin tells the parent. */
	public void clickMargin(int margin, int position, int modifiers) {
		if (margin(2247, margin) != 0) {
			notify(2010, margin, position, modifiers, 0);
		}
	}

	public void needShown(int position, int length) {
		notify(2011, position, length, 0, 0);
	}

	/** What the control was told where Scintilla has no GET: the last lParam for msg and wParam. */
	public int told(int msg, int wParam) {
		Integer value = (Integer) told.get(msg + ":" + wParam);
		return value == null ? -1 : value.intValue();
	}

	/** The last wParam and lParam of msg, or null. */
	public int[] told(int msg) {
		return (int[]) told.get(new Integer(msg));
	}

	public String keywords(int set) {
		return keywords[set];
	}

	// --------------------------------------------------------------------------------

	int typed(char ch) {
		if (setting(2140) != 0) {
			return 0;
		}
		replaceSelection(encode(ch));
		notify(2001, ch, 0, 0, 0);
		return 0;
	}

	/** Answers a message; a notification follows when the save point or the view changed. */
	int message(int msg, int wParam, int lParam, byte[] wBytes, byte[] lBytes) {
		boolean modified = undoPos != savePoint;
		int result = answer(msg, wParam, lParam, wBytes, lBytes);
		if (modified != (undoPos != savePoint)) {
			notify(modified ? 2002 : 2003, 0, 0, 0, 0);
		}
		if (uiChanged) {
			uiChanged = false;
			notify(2007, 0, 0, 0, 0);
		}
		return result;
	}

	int answer(int msg, int wParam, int lParam, byte[] wBytes, byte[] lBytes) {
		int length = text.length;
		for (int i = 0; i < SETTINGS.length; i += 2) {
			if (msg == SETTINGS[i]) {
				settings.put(new Integer(SETTINGS[i + 1]), new Integer(wParam));
				return 0;
			} else if (msg == SETTINGS[i + 1]) {
				return setting(msg);
			}
		}
		for (int i = 0; i < MARGINS.length; i += 2) {
			if (msg == MARGINS[i]) {
				settings.put(MARGINS[i + 1] + ":" + wParam, new Integer(lParam));
				return 0;
			} else if (msg == MARGINS[i + 1]) {
				return margin(msg, wParam);
			}
		}
		for (int i = 0; i < STYLE_SET.length; i++) {
			if (msg == STYLE_SET[i]) {
				styleAttributes[wParam][i] = lParam;
				return 0;
			} else if (msg == STYLE_GET[i]) {
				return styleAttributes[wParam][i];
			}
		}
		switch (msg) {
			case 2184: // SCI_GETDIRECTFUNCTION
				return FUNCTION;
			case 2185: // SCI_GETDIRECTPOINTER
				return hwnd;
			case OS.WM_CHAR:
				return typed((char) wParam);
			// Document
			case 2004: // SCI_CLEARALL
				if (replace(0, length, new byte[0], true)) {
					setSelection(0, 0);
				}
				return 0;
			case 2006: // SCI_GETLENGTH
			case 2183: // SCI_GETTEXTLENGTH
				return length;
			case 2007: // SCI_GETCHARAT
				return wParam < 0 || wParam >= length ? 0 : text[wParam];
			case 2282: // SCI_APPENDTEXT
				byte[] appended = new byte[wParam];
				System.arraycopy(lBytes, 0, appended, 0, wParam);
				replace(length, 0, appended, true);
				return 0;
			// Caret and selection
			case 2008: // SCI_GETCURRENTPOS
				return caret;
			case 2160: // SCI_SETSEL
				setSelection(wParam, lParam);
				return 0;
			case 2143: // SCI_GETSELECTIONSTART
				return Math.min(anchor, caret);
			case 2145: // SCI_GETSELECTIONEND
				return Math.max(anchor, caret);
			case 2013: // SCI_SELECTALL
				setSelection(0, length);
				return 0;
			case 2417: // SCI_POSITIONBEFORE
				return positionBefore(wParam);
			case 2418: // SCI_POSITIONAFTER
				return positionAfter(wParam);
			// Lines
			case 2154: // SCI_GETLINECOUNT
				return starts().length;
			case 2166: // SCI_LINEFROMPOSITION
				return lineFromPosition(wParam);
			case 2167: // SCI_POSITIONFROMLINE
				return wParam < 0 || wParam >= starts().length ? -1 : starts()[wParam];
			case 2136: // SCI_GETLINEENDPOSITION
				return lineEnd(wParam);
			case 2129: // SCI_GETCOLUMN
				return column(clamp(wParam));
			case 2127: // SCI_GETLINEINDENTATION
				return column(indentPosition(wParam));
			case 2128: // SCI_GETLINEINDENTPOSITION
				return indentPosition(wParam);
			// Edit
			case 2177: // SCI_CUT
				if (anchor != caret && setting(2140) == 0) {
					clipboard = selection();
					replaceSelection(new byte[0]);
				}
				return 0;
			case 2178: // SCI_COPY
				if (anchor != caret) {
					clipboard = selection();
				}
				return 0;
			case 2179: // SCI_PASTE
				if (clipboard != null) {
					replaceSelection(clipboard);
				}
				return 0;
			case 2180: // SCI_CLEAR
				int start = Math.min(anchor, caret);
				int end = anchor == caret ? positionAfter(caret) : Math.max(anchor, caret);
				if (replace(start, end - start, new byte[0], true)) {
					setSelection(start, start);
				}
				return 0;
			case 2173: // SCI_CANPASTE
				return setting(2140) == 0 && clipboard != null && clipboard.length > 0 ? 1 : 0;
			case 2174: // SCI_CANUNDO
				return setting(2140) == 0 && undoPos > 0 ? 1 : 0;
			case 2016: // SCI_CANREDO
				return setting(2140) == 0 && undoPos < undo.size() ? 1 : 0;
			case 2176: // SCI_UNDO
				if (undoPos > 0 && setting(2140) == 0) {
					step((Object[]) undo.get(--undoPos), 2, 1);
				}
				return 0;
			case 2011: // SCI_REDO
				if (undoPos < undo.size() && setting(2140) == 0) {
					step((Object[]) undo.get(undoPos++), 1, 2);
				}
				return 0;
			case 2012: // SCI_SETUNDOCOLLECTION
				collectUndo = wParam != 0;
				return 0;
			case 2175: // SCI_EMPTYUNDOBUFFER
				undo.clear();
				undoPos = 0;
				savePoint = 0;
				return 0;
			case 2014: // SCI_SETSAVEPOINT
				savePoint = undoPos;
				return 0;
			case 2159: // SCI_GETMODIFY
				return undoPos != savePoint ? 1 : 0;
			case 2333: // SCI_ZOOMIN
				settings.put(new Integer(2374), new Integer(Math.min(setting(2374) + 1, 20)));
				return 0;
			case 2334: // SCI_ZOOMOUT
				settings.put(new Integer(2374), new Integer(Math.max(setting(2374) - 1, -10)));
				return 0;
			// Styles
			case 2056: // SCI_STYLESETFONT
				fonts[wParam] = string(lBytes);
				return 0;
			case 2486: // SCI_STYLEGETFONT
				byte[] font = fonts[wParam].getBytes();
				if (lBytes != null) {
					System.arraycopy(font, 0, lBytes, 0, font.length);
					lBytes[font.length] = 0;
				}
				return font.length;
			case 2058: // SCI_STYLERESETDEFAULT
				styleAttributes[32] = (int[]) STYLE_DEFAULT.clone();
				fonts[32] = FONT_DEFAULT;
				return 0;
			case 2050: // SCI_STYLECLEARALL
				for (int i = 0; i < 256; i++) {
					styleAttributes[i] = (int[]) styleAttributes[32].clone();
					fonts[i] = fonts[32];
				}
				return 0;
			case 4005: // SCI_SETKEYWORDS
				keywords[wParam] = string(lBytes);
				return 0;
			case 4004: // SCI_SETPROPERTY
				properties.put(string(wBytes), string(lBytes));
				return 0;
			case 4008: // SCI_GETPROPERTY
				String value = (String) properties.get(string(wBytes));
				byte[] bytes = (value == null ? "" : value).getBytes();
				if (lBytes != null) {
					System.arraycopy(bytes, 0, lBytes, 0, bytes.length);
					lBytes[bytes.length] = 0;
				}
				return bytes.length;
			// Lexing: no lexer runs
			case 4006: // SCI_SETLEXERLANGUAGE
				int lexer = 1;
				for (int i = 0; i < LEXERS.length; i++) {
					if (LEXERS[i].equals(string(lBytes))) {
						lexer = i + 2;
					}
				}
				settings.put(new Integer(4002), new Integer(lexer));
				return 0;
			case 4011: // SCI_GETSTYLEBITSNEEDED
				int current = setting(4002);
				return current == 4 || current == 5 ? 7 : 5;
			case 4003: // SCI_COLOURISE
				endStyled = Math.max(endStyled, lParam < 0 || lParam > length ? length : lParam);
				return 0;
			case 2028: // SCI_GETENDSTYLED
				return endStyled;
			case 2005: // SCI_CLEARDOCUMENTSTYLE
				styles = new byte[length];
				endStyled = 0;
				for (int i = 0; i < lines.size(); i++) {
					((int[]) lines.get(i))[0] = BASE;
				}
				return 0;
			case 2032: // SCI_STARTSTYLING
				stylingPos = wParam;
				return 0;
			case 2033: // SCI_SETSTYLING
				for (int i = stylingPos; i < stylingPos + wParam && i < length; i++) {
					styles[i] = (byte) lParam;
				}
				stylingPos += wParam;
				endStyled = Math.min(stylingPos, length);
				return 0;
			case 2010: // SCI_GETSTYLEAT
				return wParam < 0 || wParam >= length ? 0 : styles[wParam] & 0xFF;
			// Folding
			case 2222: // SCI_SETFOLDLEVEL
				int previous = line(wParam)[0];
				line(wParam)[0] = lParam;
				if (previous != lParam && (setting(2378) & 0x8) != 0) {
					notify(2008, 0x8, wParam, lParam, previous);
				}
				return 0;
			case 2223: // SCI_GETFOLDLEVEL
				return line(wParam)[0];
			case 2224: // SCI_GETLASTCHILD
				return lastChild(wParam, lParam);
			case 2225: // SCI_GETFOLDPARENT
				return parent(wParam);
			case 2226: // SCI_SHOWLINES
			case 2227: // SCI_HIDELINES
				for (int i = wParam; i <= lParam; i++) {
					line(i)[1] = msg == 2226 ? 1 : 0;
				}
				return 0;
			case 2228: // SCI_GETLINEVISIBLE
				return line(wParam)[1];
			case 2229: // SCI_SETFOLDEXPANDED
				line(wParam)[2] = lParam != 0 ? 1 : 0;
				return 0;
			case 2230: // SCI_GETFOLDEXPANDED
				return line(wParam)[2];
			case 2231: // SCI_TOGGLEFOLD
				if ((line(wParam)[0] & HEADER) != 0) {
					if (line(wParam)[2] != 0) {
						line(wParam)[2] = 0;
						answer(2227, wParam + 1, lastChild(wParam, -1), null, null);
					} else {
						line(wParam)[2] = 1;
						showChildren(wParam);
					}
				}
				return 0;
			case 2232: // SCI_ENSUREVISIBLE
			case 2234: // SCI_ENSUREVISIBLEENFORCEPOLICY
				int parent = parent(wParam);
				if (parent >= 0) {
					answer(msg, parent, 0, null, null);
					if (line(parent)[2] == 0) {
						line(parent)[2] = 1;
						showChildren(parent);
					}
				}
				line(wParam)[1] = 1;
				return 0;
			case 2353: // SCI_BRACEMATCH
				return braceMatch(wParam);
		}
		// Set only: kept for tests
		told.put(new Integer(msg), new int[] {wParam, lParam});
		told.put(msg + ":" + wParam, new Integer(lParam));
		return 0;
	}

	/** Undoes or redoes a step: its bytes at index from are replaced by those at index to. */
	void step(Object[] step, int from, int to) {
		int pos = ((Integer) step[0]).intValue();
		byte[] bytes = (byte[]) step[to];
		replace(pos, ((byte[]) step[from]).length, bytes, false);
		setSelection(pos + bytes.length, pos + bytes.length);
	}

	int setting(int get) {
		Integer value = (Integer) settings.get(new Integer(get));
		return value == null ? 0 : value.intValue();
	}

	int margin(int get, int margin) {
		Integer value = (Integer) settings.get(get + ":" + margin);
		return value == null ? 0 : value.intValue();
	}

	/** A string passed as bytes ends at its first 0 byte. */
	static String string(byte[] bytes) {
		int end = 0;
		while (end < bytes.length && bytes[end] != 0) {
			end++;
		}
		return new String(bytes, 0, end);
	}

	/** A typed character in the document's code page. */
	byte[] encode(char ch) {
		try {
			return String.valueOf(ch).getBytes(setting(2137) == OS.CP_UTF8 ? "UTF-8" : System.getProperty("file.encoding"));
		} catch (UnsupportedEncodingException e) {
			return new byte[] {(byte) ch};
		}
	}

	int clamp(int pos) {
		return pos < 0 ? 0 : pos > text.length ? text.length : pos;
	}

	void setSelection(int anchor, int caret) {
		this.caret = caret < 0 ? text.length : clamp(caret);
		this.anchor = anchor < 0 ? this.caret : clamp(anchor);
		uiChanged = true;
	}

	byte[] selection() {
		int start = Math.min(anchor, caret);
		byte[] bytes = new byte[Math.abs(caret - anchor)];
		System.arraycopy(text, start, bytes, 0, bytes.length);
		return bytes;
	}

	void replaceSelection(byte[] bytes) {
		int start = Math.min(anchor, caret);
		if (replace(start, Math.abs(caret - anchor), bytes, true)) {
			setSelection(start + bytes.length, start + bytes.length);
		}
	}

	/**
	 * Replaces length bytes at pos; false on a read-only document. Lines keep their fold state,
	 * lines that come in are expanded and visible, and the change is told to the parent as the
	 * event mask allows.
	 */
	boolean replace(int pos, int length, byte[] bytes, boolean record) {
		if (setting(2140) != 0) {
			return false;
		}
		byte[] removed = new byte[length];
		System.arraycopy(text, pos, removed, 0, length);
		int line = lineFromPosition(pos);
		int count = starts().length;
		byte[] newText = new byte[text.length - length + bytes.length];
		byte[] newStyles = new byte[newText.length];
		System.arraycopy(text, 0, newText, 0, pos);
		System.arraycopy(bytes, 0, newText, pos, bytes.length);
		System.arraycopy(text, pos + length, newText, pos + bytes.length, text.length - pos - length);
		System.arraycopy(styles, 0, newStyles, 0, pos);
		System.arraycopy(styles, pos + length, newStyles, pos + bytes.length, text.length - pos - length);
		text = newText;
		styles = newStyles;
		lineStarts = null;
		for (int i = count; i > starts().length; i--) {
			lines.remove(line + 1);
		}
		for (int i = count; i < starts().length; i++) {
			lines.add(line + 1, newLine());
		}
		endStyled = Math.min(endStyled, pos);
		anchor = clamp(anchor);
		caret = clamp(caret);
		if (record && collectUndo) {
			if (savePoint > undoPos) {
				savePoint = -1;
			}
			while (undo.size() > undoPos) {
				undo.remove(undo.size() - 1);
			}
			undo.add(new Object[] {new Integer(pos), removed, bytes});
			undoPos++;
		}
		int mask = setting(2378);
		if (length > 0 && (mask & 0x2) != 0) {
			notify(2008, 0x2, line, 0, 0);
		}
		if (bytes.length > 0 && (mask & 0x1) != 0) {
			notify(2008, 0x1, line, 0, 0);
		}
		uiChanged = true;
		return true;
	}

	/** Line starts; a line ends at CR LF, CR or LF. */
	int[] starts() {
		if (lineStarts == null) {
			List list = new ArrayList();
			list.add(new Integer(0));
			for (int i = 0; i < text.length; i++) {
				if (text[i] == '\n' || (text[i] == '\r' && (i + 1 == text.length || text[i + 1] != '\n'))) {
					list.add(new Integer(i + 1));
				}
			}
			lineStarts = new int[list.size()];
			for (int i = 0; i < lineStarts.length; i++) {
				lineStarts[i] = ((Integer) list.get(i)).intValue();
			}
		}
		return lineStarts;
	}

	int lineFromPosition(int pos) {
		int[] starts = starts();
		int line = 0;
		while (line + 1 < starts.length && starts[line + 1] <= pos) {
			line++;
		}
		return line;
	}

	/** The end of a line before its line end. */
	int lineEnd(int line) {
		int[] starts = starts();
		line = Math.max(0, Math.min(line, starts.length - 1));
		int end = line + 1 < starts.length ? starts[line + 1] : text.length;
		while (end > starts[line] && (text[end - 1] == '\n' || text[end - 1] == '\r')) {
			end--;
		}
		return end;
	}

	/** Tabs reach the next multiple of the tab width; a UTF-8 character is one column. */
	int column(int pos) {
		int column = 0;
		int tab = setting(2121);
		for (int i = starts()[lineFromPosition(pos)]; i < pos; i = positionAfter(i)) {
			column = text[i] == '\t' ? (column / tab + 1) * tab : column + 1;
		}
		return column;
	}

	int indentPosition(int line) {
		int pos = starts()[Math.max(0, Math.min(line, starts().length - 1))];
		int end = lineEnd(line);
		while (pos < end && (text[pos] == ' ' || text[pos] == '\t')) {
			pos++;
		}
		return pos;
	}

	boolean utf8() {
		return setting(2137) == OS.CP_UTF8;
	}

	int positionBefore(int pos) {
		pos = clamp(pos) - 1;
		if (pos > 0 && text[pos] == '\n' && text[pos - 1] == '\r') {
			return pos - 1;
		}
		while (utf8() && pos > 0 && (text[pos] & 0xC0) == 0x80) {
			pos--;
		}
		return Math.max(pos, 0);
	}

	int positionAfter(int pos) {
		if (pos >= text.length) {
			return text.length;
		}
		if (text[pos] == '\r' && pos + 1 < text.length && text[pos + 1] == '\n') {
			return pos + 2;
		}
		pos++;
		while (utf8() && pos < text.length && (text[pos] & 0xC0) == 0x80) {
			pos++;
		}
		return pos;
	}

	static int[] newLine() {
		return new int[] {BASE, 1, 1};
	}

	int[] line(int line) {
		return line >= 0 && line < lines.size() ? (int[]) lines.get(line) : newLine();
	}

	/** The last line whose level is deeper than level (the line's own where -1), or white. */
	int lastChild(int line, int level) {
		if (level == -1) {
			level = line(line)[0] & NUMBER;
		}
		int last = line;
		while (last + 1 < lines.size()
				&& ((line(last + 1)[0] & WHITE) != 0 || (line(last + 1)[0] & NUMBER) > level)) {
			last++;
		}
		return last;
	}

	/** The nearest header above with a smaller level, or -1. */
	int parent(int line) {
		int level = line(line)[0] & NUMBER;
		for (int i = line - 1; i >= 0; i--) {
			if ((line(i)[0] & HEADER) != 0 && (line(i)[0] & NUMBER) < level) {
				return i;
			}
		}
		return -1;
	}

	/** Shows a header's children, leaving those of collapsed headers hidden. */
	void showChildren(int header) {
		int last = lastChild(header, -1);
		for (int i = header + 1; i <= last; i++) {
			line(i)[1] = 1;
			if ((line(i)[0] & HEADER) != 0 && line(i)[2] == 0) {
				i = lastChild(i, -1);
			}
		}
	}

	/** Counts only braces of the brace's own style. */
	int braceMatch(int pos) {
		if (pos < 0 || pos >= text.length) {
			return -1;
		}
		String braces = "()[]{}";
		int index = braces.indexOf(text[pos]);
		if (index < 0) {
			return -1;
		}
		byte match = (byte) braces.charAt(index ^ 1);
		int step = index % 2 == 0 ? 1 : -1;
		int depth = 0;
		for (int i = pos; i >= 0 && i < text.length; i += step) {
			if (styles[i] == styles[pos]) {
				if (text[i] == text[pos]) {
					depth++;
				} else if (text[i] == match && --depth == 0) {
					return i;
				}
			}
		}
		return -1;
	}

	/** Sends WM_NOTIFY to the parent: the header, then up to four fields. */
	void notify(int code, int field0, int field1, int field2, int field3) {
		int heap = OS.GetProcessHeap();
		int address = OS.HeapAlloc(heap, 0, 28);
		OS.MoveMemory(address, new int[] {hwnd, 0, code, field0, field1, field2, field3}, 28);
		OS.SendMessage(OS.GetParent(hwnd), OS.WM_NOTIFY, 0, address);
		OS.HeapFree(heap, 0, address);
	}
}
