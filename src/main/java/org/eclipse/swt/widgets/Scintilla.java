/*
 * Wraps the native Scintilla editor window as an SWT Scrollable on Win32. The static blocks load
 * SciLexer, capture the class window procedure and derive a platform line-end mode. The
 * constructor then fetches the direct function and pointer that every invoke call passes to SC.
 * load streams a decoded file into the editor while counting line endings, and records the
 * encoding, hint and BOMs that getContents later hands to EncodedInputStream. wmNotifyChild turns
 * Scintilla notifications into SWT events and drives the folding routines. Key-down overrides
 * offer unhandled keys to an IBindingSupport.
 */
package org.eclipse.swt.widgets;

import com.rallemex.internal.win32.SC;
import com.rallemex.scintilla.DecodedInputStream;
import com.rallemex.scintilla.EncodedInputStream;
import com.rallemex.scintilla.IBindingSupport;
import com.rallemex.scintilla.ScInputStream;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.internal.win32.LRESULT;
import org.eclipse.swt.internal.win32.NMHDR;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.internal.win32.TCHAR;
import org.eclipse.swt.internal.win32.WNDCLASS;

public class Scintilla extends Scrollable
{
	static
	{
		// Static initializers run in source order, so the library is loaded before the block below
		// looks up the Scintilla window class.
		System.loadLibrary("SciLexer");
	}
	
	/**
	 * This is the native class window procedure taken from GetClassInfo. callWindowProc forwards
	 * default handling to it, and windowProc reports it to SWT.
	 */
	static final int ScintillaProc;
	static final TCHAR ScintillaClass = new TCHAR(OS.CP_ACP, "Scintilla", true);

	// --------------------------------------------------------------------------------
	// Custom events
	// --------------------------------------------------------------------------------
	public static final int UpdateUI = 10001;
	/**
	 * Custom event types. CharAdded is sent synchronously with the typed character, while UpdateUI
	 * is posted to the queue.
	 */
	public static final int CharAdded = 10002;
	
	// --------------------------------------------------------------------------------
	// Line end characters
	// --------------------------------------------------------------------------------
	private static final byte CR = '\r';
	private static final byte LF = '\n';
	
	/**
	 * Starts as 0 (CRLF) and stays so when line.separator is missing. The constructor applies it
	 * to each new editor, and load may replace it per document.
	 */
	private static int EOL_MODE = 0;

	/**
	 * Converts the string to ANSI code-page bytes with a terminating zero. The buffer holds two
	 * bytes per char plus the terminator, which leaves room for double-byte characters; "a" gives
	 * a 4-byte array. Null or empty input gives two zero bytes, an empty terminated string.
	 */
	private static byte[] getBytes(String s)
	{
		byte[] bytes;
		if (s == null || s.length() == 0)
			bytes = new byte[2];
		else
		{
			char[] data = new char[s.length() + 1];
			s.getChars(0, s.length(), data, 0);
			bytes = new byte[data.length * 2];
			OS.WideCharToMultiByte(OS.CP_ACP, 0, data, data.length, bytes, bytes.length, null, null);
		}
		return bytes;
	}
	
	/**
	 * The direct function and pointer are fetched once in the constructor and passed on every
	 * invoke and getBuffer call.
	 */
	private int fnScintilla;
	private int ptrScintilla;
	private IBindingSupport fBindingSupport;
	/**
	 * These three fields are set by load and read by getContents, so text is written back with
	 * what the last load detected.
	 */
	private byte[] fBOMs;
	private String fEncoding;
	private int fEncodingHint = DecodedInputStream.eUTF8;
	
	/**
	 * load sets this to true on entry and back to false in its finally block. While it is true,
	 * wmNotifyChild prints each notification code.
	 */
	private boolean notify;
	
	/**
	 * Scratch array reused by every notification case, each of which reads it straight after
	 * SC.getNotification fills it.
	 */
	private int[] buf = new int[32];
	
	static
	{
		WNDCLASS lpWndClass = new WNDCLASS();
		OS.GetClassInfo(0, ScintillaClass, lpWndClass);
		ScintillaProc = lpWndClass.lpfnWndProc;

		// Detect the EOL mode from the platform line separator
		String eol = System.getProperty("line.separator");
		if (eol != null)
		{
			int cr = 0;
			int lf = 0;
			for(int i=0;i<eol.length();i++)
			{
				char ch = eol.charAt(i);
				if (ch == CR)
					cr++;
				else if (ch == LF)
					lf++;
			}
			
			// Example: "\r\n" counts cr=1 and lf=1, giving CRLF. "\n" has no CR, giving LF. "\r"
			// alone gives CR.
			if (cr == 0)
				EOL_MODE = 2 /* SC_EOL_LF */;
			else if (cr == lf)
				EOL_MODE = 0 /* SC_EOL_CRLF */;
			else
				EOL_MODE = 1 /* SC_EOL_CR */;
		}
	}
	
	int callWindowProc(int hwnd, int msg, int wParam, int lParam)
	{
		// Before the native window exists the handle is 0, so the call returns 0 instead of
		// reaching the window procedure.
		if (handle == 0)
			return 0;
		return OS.CallWindowProc(ScintillaProc, hwnd, msg, wParam, lParam);
	}

	static int checkStyle(int style)
	{
		// H_SCROLL and V_SCROLL are added whatever style the caller passes.
		return style | SWT.H_SCROLL | SWT.V_SCROLL;
	}

	public Scintilla(Composite parent, int style)
	{
		super(parent, checkStyle(style));
		
		// Both the direct function and the pointer must be non-zero, because every later invoke
		// needs them. Without them construction fails with an SWT error.
		fnScintilla = OS.SendMessage(this.handle, 2184 /* SCI_GETDIRECTFUNCTION */, 0, 0);
		if (fnScintilla == 0)
			error(SWT.ERROR_NO_MORE_CALLBACKS);
		
		ptrScintilla = OS.SendMessage(this.handle, 2185 /* SCI_GETDIRECTPOINTER */, 0, 0);
		if (ptrScintilla == 0)
			error(SWT.ERROR_NO_HANDLES);
		
		invoke(2031 /* SCI_SETEOLMODE */, EOL_MODE, 0);

		// Set colors
		invoke(2068 /* SCI_SETSELBACK */, 1, OS.GetSysColor(OS.COLOR_HIGHLIGHT));
		invoke(2067 /* SCI_SETSELFORE */, 1, OS.GetSysColor(OS.COLOR_HIGHLIGHTTEXT));

		invoke(2516, 1, 0);

		invoke(2462 /* SCI_SETWRAPVISUALFLAGSLOCATION */, 1, 0);
		
		// The default style takes the name and height of the display system font's first FontData,
		// and every other style inherits from STYLE_DEFAULT.
		Font font = display.getSystemFont();
		if (font != null)
		{
			FontData[] fontData = font.getFontData();
			if (fontData != null && fontData.length > 0)
			{
				FontData fd = fontData[0];

				String name = fd.getName();
				if (name != null)
				{
					int size = fd.getHeight();
					invoke(2056 /* SCI_STYLESETFONT */, 32 /* STYLE_DEFAULT */, name);
					invoke(2055 /* SCI_STYLESETSIZE */, 32 /* STYLE_DEFAULT */, size);
				}
			}
		}
	}

	// --------------------------------------------------------------------------------
	// Scintilla commands
	// --------------------------------------------------------------------------------

	public void copy()
	{
		invoke(2178 /* SCI_COPY */, 0, 0);
	}

	public void cut()
	{
		invoke(2177 /* SCI_CUT */, 0, 0);
	}

	public void delete()
	{
		invoke(2180 /* SCI_CLEAR */, 0, 0);
	}

	public boolean canPaste()
	{
		return invoke(2173 /* SCI_CANPASTE */, 0, 0) != 0;
	}

	public void paste()
	{
		invoke(2179 /* SCI_PASTE */, 0, 0);
	}

	// --------------------------------------------------------------------------------
	// Scintilla properties
	// --------------------------------------------------------------------------------
	
	public int getBuffer(int startPos, int endPos, byte[] buffer, int size)
	{
		return SC.getText(this.fnScintilla, this.ptrScintilla, startPos, endPos, buffer, size);
	}
	
	public int getCaretOffset()
	{
		return invoke(2008 /* SCI_GETCURRENTPOS */, 0, 0);
	}
	
	public int getColumnAtOffset(int offset)
	{
		return invoke(2129 /*SCI_GETCOLUMN*/, offset, 0);
	}
	
	public InputStream getContents() throws IOException
	{
		// Before any load, the encoding and BOMs are null and the hint is eUTF8.
		return new EncodedInputStream(new ScInputStream(this), fEncoding, fEncodingHint, fBOMs);
	}
	
	public int getCurrentLineNumber()
	{
		return invoke(2166 /*SCI_LINEFROMPOSITION*/, invoke(2008 /*SCI_GETCURRENTPOS*/, 0, 0), 0);
	}
	
	public int getLineAtOffset(int offset)
	{
		return invoke(2166 /*SCI_LINEFROMPOSITION*/, offset, 0);
	}
	
	public int getLineCount()
	{
		return invoke(2154 /*SCI_GETLINECOUNT*/, 0, 0);
	}

	public int getLineIndentation(int lineNo)
	{
		return invoke(2127 /*SCI_GETLINEINDENTATION*/, lineNo, 0);
	}
	
	public int getLineIndentPosition(int lineNo)
	{
		return invoke(2128 /*SCI_GETLINEINDENTPOSITION*/, lineNo, 0);
	}
	
	public int getLineLength(int lineNo)
	{
		// The line end position excludes the end-of-line characters, so for "abc\r\n" the result
		// is 3.
		int startOffset = invoke(2167 /*SCI_POSITIONFROMLINE*/, lineNo, 0);
		int endOffset = invoke(2136 /*SCI_GETLINEENDPOSITION*/, lineNo, 0);
		
		return endOffset - startOffset;
	}
	
	public int getSelectionCount()
	{
		// End minus start, so an empty selection gives 0.
		return  invoke(2145 /*SCI_GETSELECTIONEND*/, 0, 0) -
				invoke(2143 /*SCI_GETSELECTIONSTART*/, 0, 0);
	}
	
	public int getSelectionEnd()
	{
		return invoke(2145 /*SCI_GETSELECTIONEND*/, 0, 0);
	}

	public int getSelectionStart()
	{
		return invoke(2143 /*SCI_GETSELECTIONSTART*/, 0, 0);
	}
	
	public void selectAll()
	{
		invoke(2013 /* SCI_SELECTALL */, 0, 0);
	}
	
	public  boolean	canUndo()
	{
		return this.invoke(2174 /* SCI_CANUNDO */, 0, 0) != 0;
	}
	
	public void undo()
	{
		this.invoke(2176 /* SCI_UNDO */, 0, 0);
	}
	
	public boolean canRedo()
	{
		return this.invoke(2016 /* SCI_CANREDO */, 0, 0) != 0;
	}
	
	public void redo()
	{
		this.invoke(2011 /* SCI_REDO */, 0, 0);
	}
	
	public void zoomIn()
	{
		this.invoke(2333 /*SCI_ZOOMIN*/, 0, 0);
	}
	
	public void zoomOut()
	{
		this.invoke(2334 /*SCI_ZOOMOUT*/, 0, 0);
	}
	
	public void resetZoom()
	{
		// Zoom 0 is the unmagnified size that zoomIn and zoomOut step away from.
		this.invoke(2373 /*SCI_SETZOOM*/, 0, 0);
	}
	
	// --------------------------------------------------------------------------------
	// Folding routines
	// --------------------------------------------------------------------------------

	protected void ensureAllChildrenVisible(int lineNumber, int level)
	{
		// Marks the header as expanded, then forces expand with 100 levels, so every line beneath
		// it is shown and nested headers are expanded too.
		this.invoke(2229 /*SCI_SETFOLDEXPANDED*/, lineNumber, 1);
		this.expand(lineNumber, true, true, 100, level);
	}
	
	public void ensureRangeVisible(int posStart, int posEnd, boolean enforcePolicy)
	{
		// The two positions are ordered first, so either argument order works, and each line from
		// the first to the last is made visible.
		int startLine = this.invoke(2166 /*SCI_LINEFROMPOSITION*/, (posStart<posEnd ? posStart : posEnd), 0);
		int endLine = this.invoke(2166 /*SCI_LINEFROMPOSITION*/, (posStart>posEnd ? posStart : posEnd), 0);
		
		for(int i=startLine;i<=endLine;i++)
			invoke( enforcePolicy ? 2234 /*SCI_ENSUREVISIBLEENFORCEPOLICY*/ : 2232 /*SCI_ENSUREVISIBLE*/, i, 0);
	}
	
	/**
	 * Walks the lines after a header up to its last child, showing or hiding each one according to
	 * force, visLevels and doExpand. It recurses into nested headers and returns the first line
	 * past the subtree. The caller's level is used for every line of this call; only recursive
	 * calls pass -1, which makes each line's own fold level be read.
	 */
	protected int expand(int line, boolean doExpand, boolean force, int visLevels, int level)
	{
		// Masking keeps only the level number and drops the header and white flags.
		int lineMaxSubord = this.invoke(2224 /*SCI_GETLASTCHILD*/, line, level & /*SC.SC_FOLDLEVELNUMBERMASK*/ 0x0FFF);
		line++;
		
		while (line <= lineMaxSubord)
		{
			if (force)
			{
				if (visLevels > 0)
					this.invoke(2226 /*SCI_SHOWLINES*/, line, line);
				else
					this.invoke(2227 /*SCI_HIDELINES*/, line, line);
			}
			else
			{
				if (doExpand)
					this.invoke(2226 /*SCI_SHOWLINES*/, line, line);
			}
			
			int levelLine = level;	
			if (levelLine == -1)
				levelLine = this.invoke(2223 /*SCI_GETFOLDLEVEL*/, line, 0);
			
			if ((levelLine & 0x2000 /*SC_FOLDLEVELHEADERFLAG*/) != 0)
			{
				if (force)
				{
					if (visLevels > 1)
						this.invoke(2229 /*SCI_SETFOLDEXPANDED*/, line, 1);
					else
						this.invoke(2229 /*SCI_SETFOLDEXPANDED*/, line, 0);
					
					// The recursive call returns the first line after the nested subtree, so the
					// loop continues past lines already handled.
					line = expand(line, doExpand, force, visLevels - 1, -1);
				}
				else
				{
					if (doExpand)
					{
						if (0 == this.invoke(2230/*SCI_GETFOLDEXPANDED*/, line, 0))
							this.invoke(2229 /*SCI_SETFOLDEXPANDED*/, line, 1);
						
						line = expand(line, true, force, visLevels - 1, -1);
					}
					else
					{
						line = expand(line, false, force, visLevels - 1, -1);
					}
				}
			}
			else
				line++;
		}
		
		return line;
	}
	
	/**
	 * Colourises the whole document first so fold levels are up to date. The expanded state of the
	 * first header then sets the direction: if it is collapsed, everything expands, otherwise
	 * everything collapses. Only headers at the base level 1024 are acted on.
	 */
	void foldAll()
	{
		this.invoke(4003 /*Scintilla.SCI_COLOURISE*/, 0, -1);
		
		int lines = this.invoke(2154/*SCI_GETLINECOUNT*/, 0, 0);
		
		boolean expanding = true;
		
		for(int line=0;line<lines;line++)
		{
			int level = this.invoke(2223/*SCI_GETFOLDLEVEL*/, line, 0);
			if ((level & /*Scintilla.SC_FOLDLEVELHEADERFLAG*/ 0x2000) != 0)
			{
				expanding = (0 == this.invoke(2230 /*SCI_GETFOLDEXPANDED*/, line, 0));
				break;
			}
		}
		
		for(int line=0;line<lines;line++)
		{
			int level = this.invoke(2223/*SCI_GETFOLDLEVEL*/, line, 0);
			if ((level & /*SC.SC_FOLDLEVELHEADERFLAG*/ 0x2000) != 0 && (/*SC.SC_FOLDLEVELBASE*/ 1024 == (level & /*SC.SC_FOLDLEVELNUMBERMASK*/ 0x0FFF) ) )
			{
				if (expanding)
				{
					this.invoke(2229/*SCI_SETFOLDEXPANDED*/, line, 1);
					line = expand( line, true, false, 0, level);
					// expand returns the line after the subtree, and the decrement offsets the
					// loop increment so that line is examined next.
					line--;
				}
				else
				{
					// A level of -1 makes Scintilla use the header line's own level to find its
					// last child.
					int lineMaxSubord = this.invoke(2224/*SCI_GETLASTCHILD*/, line, -1);
					this.invoke(2229/*SCI_SETFOLDEXPANDED*/, line, 0);
					
					if (lineMaxSubord > line)
						this.invoke(2227/*SCI_HIDELINES*/, line+1, lineMaxSubord);
				}
			}
		}
	}
	
	/**
	 * A line that stops being a header is expanded so its former children are not left hidden. A
	 * new header that is collapsed is expanded. A non-white line whose level deepens is shown when
	 * it has no fold parent or its parent is both expanded and visible.
	 */
	protected void foldChanged(int line, int levelOld, int levelNew)
	{
		if ((levelOld & /*SC.SC_FOLDLEVELHEADERFLAG*/ 0x2000) != 0)
		{
			if( (levelNew & /*SC.SC_FOLDLEVELHEADERFLAG*/ 0x2000) == 0)
			{
				this.invoke(2229/*SCI_SETFOLDEXPANDED*/, line, 1);
				expand( line, true, false, 0, levelNew);
			}
		}
		else
		{
			if( (levelNew & /*SC.SC_FOLDLEVELHEADERFLAG*/ 0x2000) != 0)
			{
				if(0 == this.invoke(2230/*SCI_GETFOLDEXPANDED*/, line, 0))
				{
					this.invoke(2229/*SCI_SETFOLDEXPANDED*/, line, 1);
					expand( line, true, false, 0, levelNew);
				}
			}
			else if( ( levelOld & /*SC.SC_FOLDLEVELWHITEFLAG*/ 0x1000) == 0
					 && (levelNew & /*SC.SC_FOLDLEVELNUMBERMASK*/ 0xFFF) > (levelOld & /*SC.SC_FOLDLEVELNUMBERMASK*/ 0xFFF) )
			{
				int lineParent = this.invoke(2225/*SCI_GETFOLDPARENT*/, line, 0);
				if( lineParent < 0 )
					this.invoke(2226/*SCI_SHOWLINES*/, line, line);
				
				else if( 0 != this.invoke(2230/*SCI_GETFOLDEXPANDED*/, lineParent, 0)
						 && 0 != this.invoke(2228/*SCI_GETLINEVISIBLE*/, lineParent, 0) )
					
					this.invoke(2226/*SCI_SHOWLINES*/, line, line);
			}
		}
	}
	
	/**
	 * An expanded header is collapsed, and a forced expand with 0 levels hides every line below
	 * it. A collapsed one is expanded, and 100 levels shows all descendants and expands nested
	 * headers.
	 */
	protected void toggleFoldRecursive(int line, int level)
	{
		if (0 != this.invoke(2230/*SCI_GETFOLDEXPANDED*/, line, 0))
		{
			this.invoke(2229/*SCI_SETFOLDEXPANDED*/, line, 0);
			expand( line, false, true, 0, level);
		}
		else
		{
			this.invoke(2229/*SCI_SETFOLDEXPANDED*/, line, 1);
			expand( line, true, true, 100, level);
		}
	}
	
	/**
	 * Shift+Ctrl folds or unfolds the whole document wherever the click was. On a header line,
	 * Shift alone expands all children, Ctrl alone toggles recursively and a plain click toggles
	 * the one fold. Clicks on non-header lines are ignored.
	 */
	protected void marginClick(int position, int modifiers)
	{
		int lineClick = this.invoke(2166 /*SCI_LINEFROMPOSITION*/, position, 0);
		
		if( (modifiers & /*SCMOD_SHIFT*/ 1) != 0 
			&& (modifiers & /*SCMOD_CTRL*/ 2) != 0)
			
			foldAll();
		else
		{
			int levelClick = this.invoke(2223/*SCI_GETFOLDLEVEL*/, lineClick, 0);
			
			if( (levelClick & /*SC.SC_FOLDLEVELHEADERFLAG*/ 0x2000) != 0 )
			{
				if( (modifiers & /*SCMOD_SHIFT*/ 1) != 0 )
					ensureAllChildrenVisible(lineClick, levelClick);
				
				else if( (modifiers & /*SCMOD_CTRL*/ 2) != 0 )
					toggleFoldRecursive(lineClick, levelClick);
				
				else
				{
					//	Toggle this line
					this.invoke(2231/*SCI_TOGGLEFOLD*/, lineClick, 0);
				}
			}
		}
	}

	
	// --------------------------------------------------------------------------------
	// Scintilla core interface
	// --------------------------------------------------------------------------------

	public int invoke(int message, int wParam, int lParam)
	{
		return SC.invoke(this.fnScintilla, this.ptrScintilla, message, wParam, lParam);
	}

	public int invoke(int message, int wParam, byte[] lParam)
	{
		return SC.invoke(this.fnScintilla, this.ptrScintilla, message, wParam, lParam);
	}
	
	public int invokeGet(int message, int wParam, byte[] lParam)
	{
		return SC.invokeGet(this.fnScintilla, this.ptrScintilla, message, wParam, lParam);
	}
	
	/**
	 * The text goes through getBytes, so null or empty text sends an empty terminated string.
	 */
	public int invoke(int message, int wParam, String text)
	{
		return this.invoke(message, wParam, getBytes(text));
	}
	
	public int invoke(int message, String wParam, String text)
	{
		return SC.invoke(this.fnScintilla, this.ptrScintilla, message, getBytes(wParam), getBytes(text));
	}
	
	public boolean isModified()
	{
		return invoke(/*SCI_GETMODIFY*/2159, 0, 0) != 0;
	}
	
	public void setSavePoint()
	{
		invoke(/*SCI_SETSAVEPOINT*/2014, 0, 0);
	}
	
	public boolean isOvertype()
	{
		return invoke(/*SCI_GETOVERTYPE*/2187, 0, 0) != 0;
	}
	
	public void setSelection(int caretPosition, int anchorPosition)
	{
		// SCI_SETSEL takes the anchor first and the caret second, the reverse of this method's
		// parameter order.
		this.invoke(/*SC.SCI_SETSEL*/2160, anchorPosition, caretPosition);
	}

	public void setOvertype(boolean enable)
	{
		invoke(/*SCI_SETOVERTYPE*/2186, enable ? 1 : 0, 0);
	}
	
	public boolean isReadonly()
	{
		return invoke(/*SCI_GETREADONLY*/2140, 0, 0) != 0;
	}
	
	public void setReadonly(boolean readonly)
	{
		invoke(/*SCI_SETREADONLY*/2171, readonly ? 1 : 0, 0);
	}


	public boolean isShowEOL()
	{
		return invoke(/*SCI_GETVIEWEOL*/2355, 0, 0) != 0;
	}
	
	public void setShowEOL(boolean show)
	{
		invoke(/*SCI_SETVIEWEOL*/2356, show ? 1 : 0, 0);
	}
	
	public boolean isShowIndentationGuides()
	{
		return invoke(/*SCI_GETINDENTATIONGUIDES*/2133, 0, 0) != 0;
	}

	public void setShowIndentationGuides(int showType)
	{
		invoke(/*SCI_SETINDENTATIONGUIDES*/2132, showType, 0);
	}
	
	public boolean isShowPrintMargin()
	{
		return invoke(/*SCI_GETEDGEMODE*/2362, 0, 0) != 0;
	}
	
	public void setPrintMargin(int columnNumber)
	{
		// A positive column turns on edge mode 1 at that column. Zero or a negative value turns
		// the edge off.
		if (columnNumber > 0)
		{
			invoke(/*SCI_SETEDGEMODE*/2363, 1, 0);
			invoke(/*SCI_SETEDGECOLUMN*/2361, columnNumber, 0);
		}
		else
			invoke(/*SCI_SETEDGEMODE*/2363, 0, 0);
	}
	
	public boolean isShowWhitespace()
	{
		return invoke(/*SCI_GETVIEWWS*/2020, 0, 0) != 0;
	}

	public void setShowWhitespace(boolean enable)
	{
		invoke(/*SC.SCI_SETVIEWWS*/2021, enable ? 1 : 0, 0);
	}
	
	public boolean isWordWrap()
	{
		return invoke(/*SC.SCI_GETWRAPMODE*/2269, 0, 0) != 0;
	}
	
	public void setWordWrap(boolean enable)
	{
		invoke(/*SC.SCI_SETWRAPMODE*/2268, enable ? 1 : 0, 0);
	}
	
	public boolean isWordWrapVisible()
	{
		return invoke(/*SCI_GETWRAPVISUALFLAGS*/2461, 0, 0) != 0;
	}
	
	public void setWordWrapVisible(boolean enable)
	{
		invoke(/*SCI_SETWRAPVISUALFLAGS*/2460, enable ? 1 : 0, 0);
	}
	
	public boolean isUnicodeMode()
	{
		// True only when the code page equals CP_UTF8; setUnicodeMode uses code page 0 for off.
		return invoke(/*SCI_GETCODEPAGE*/2137, 0, 0) == OS.CP_UTF8;
	}
	
	public void setUnicodeMode(boolean enable)
	{
		// Set Unicode mode
		invoke(/*SC.SCI_SETCODEPAGE*/2037, enable ? OS.CP_UTF8 : 0, 0);
	}
	
	/**
	 * Turns off modification events and read-only, cancels, stops undo collection and clears the
	 * text before reading. The input is read in 8 KB chunks that are appended as raw bytes while
	 * CR, LF and CRLF are counted. The finally block then restores undo with an empty history,
	 * sets UTF-8, picks the majority line ending and re-enables events. The editor is left
	 * writable.
	 */
	public void load(InputStream is, int codePage, String javaEncoding)
			throws IOException
	{
		notify = true;
		
		// Disable modification events
		this.invoke(/*SC.SCI_SETMODEVENTMASK*/2359, 0, 0);
		
		this.invoke(/*SC.SCI_SETREADONLY */2171, 0, 0);
		
		this.invoke(/*SC.SCI_CANCEL*/2325, 0, 0);
		this.invoke(/*SC.SCI_SETUNDOCOLLECTION*/2012, 0, 0);
		this.invoke(/*SC.SCI_CLEARALL*/2004, 0, 0);

		if (codePage > 0)
			this.invoke(2446, codePage + 1000, 0);
	
		// Read file
		int cr = 0;
		int lf = 0;
		int crlf = 0;
		// Carries across chunk boundaries, so a CR ending one buffer and an LF starting the next
		// count as one CRLF. Example: "a\r\rb\n" ends with cr=2, lf=1 and crlf=0.
		boolean previousIsCR = false;
		
		byte[] buffer = new byte[8192];
		
		// A failed read still turns undo, modification events and notify back on in the finally.
		try
		{
		DecodedInputStream dis = new DecodedInputStream(is, javaEncoding);
		
		while(true)
		{
			int length = dis.read(buffer, 0, buffer.length);
			if (length > 0)
			{
				// Analyse buffer
				for(int i=0;i<length;i++)
				{
					byte ch = buffer[i];
					if (ch == CR)
					{
						if (previousIsCR)
							cr++;
						previousIsCR = true;
					}
					else if (ch == LF)
					{
						if (previousIsCR)
						{
							crlf++;
							previousIsCR = false;
						}
						else
							lf++;
					}
					else
					{
						if (previousIsCR)
						{
							cr++;
							previousIsCR = false;
						}
					}
				}
				
				this.invoke(2282 /*SCI_APPENDTEXT*/, length, buffer);
			}
			else if (length == -1)
			{
				// A lone CR at the very end of the stream has not been counted yet.
				if (previousIsCR)
					cr++;
				
				this.fEncoding = javaEncoding;
				this.fBOMs = dis.getBOMs();
				int encodingHint = dis.getEncodingHint();
				// A hint of eUnknown keeps the previous value, which starts at eUTF8.
				if (encodingHint != DecodedInputStream.eUnknown)
					this.fEncodingHint = encodingHint;
				
				break;
			}
		}
		
		}
		finally
		{
		// Re-enable undo
		this.invoke(/*SC.SCI_EMPTYUNDOBUFFER*/2175, 0, 0);
		this.invoke(/*SC.SCI_SETUNDOCOLLECTION*/2012, 1, 0);
		
		// Set Unicode mode
		invoke(/*SC.SCI_SETCODEPAGE*/2037, OS.CP_UTF8, 0);

		// Detect EOL mode
		if ((lf >= cr && lf > crlf) || (lf > cr && lf >= crlf))
			this.invoke(/*SCI_SETEOLMODE*/2031, /*SC_EOL_LF*/2, 0);
		
		else if ((cr >= lf && cr > crlf) || (cr > lf && cr >= crlf))
			this.invoke(/*SCI_SETEOLMODE*/2031, /*SC_EOL_CR*/1, 0);
		
		else if ((crlf >= lf && crlf > cr) || (crlf > lf && crlf >= cr))
			this.invoke(/*SCI_SETEOLMODE*/2031, /*SC_EOL_CRLF*/0, 0);
		
		// Re-enable modification events
		this.invoke(/*SCI_SETMODEVENTMASK*/2359, 8 /*SC_MOD_CHANGEFOLD*/, 0);
		// The mask is first set to the fold-change bit alone; 0x103 is then ORed into the mask
		// read back, so that bit is kept.
		this.invoke(/*SCI_SETMODEVENTMASK*/2359, (0x103 | this.invoke(/*SCI_GETMODEVENTMASK*/2378, 0, 0)), 0);
		
		// Runs in the finally block, so notify is false after load even when reading fails.
		notify = false;
		}
	}
	
	public void setBindingSupport(IBindingSupport bindingSupport)
	{
		fBindingSupport = bindingSupport;
	}
	
	public void setMenu(Menu menu)
	{
		super.setMenu(menu);
		// Scintilla's popup setting follows whether an SWT menu is set: null turns it off.
		this.invoke(2371 /*SCI_USEPOPUP*/, menu == null ? 0 : 1, 0);
	}
	
	// --------------------------------------------------------------------------------

	TCHAR windowClass()
	{
		return ScintillaClass;
	}

	int windowProc()
	{
		return ScintillaProc;
	}

	/**
	 * Only keys that super left unhandled reach the binding support. Auto-repeats of modifier and
	 * lock keys, which have lParam bit 30 (previous key state) set, return null.
	 */
	LRESULT WM_KEYDOWN(int wParam, int lParam)
	{
		LRESULT result = super.WM_KEYDOWN(wParam, lParam);
		
		// If super gave it, then skip binding support
		if (result == null && fBindingSupport != null)
		{
			switch(wParam)
			{
				case OS.VK_CONTROL:
				case OS.VK_SHIFT:
				case OS.VK_MENU:
				case OS.VK_CAPITAL:
				case OS.VK_NUMLOCK:
				case OS.VK_SCROLL:
					if ((lParam & (1 << 30)) != 0)
						return null;
			}
			
			result = keyDown(wParam, lParam);
		}
		
		return result;
	}
	
	LRESULT WM_SYSKEYDOWN(int wParam, int lParam)
	{
		LRESULT result = super.WM_SYSKEYDOWN(wParam, lParam);
		
		// If super gave it, then skip binding support
		if (result == null && fBindingSupport != null)
		{
			// Bit 29 is the context code, set while Alt is held. F10 is let through as well, since
			// it arrives as a system key without Alt.
			if (wParam == OS.VK_F10 || (lParam & (1 << 29)) != 0)
			{
				switch(wParam)
				{
					case OS.VK_F4:
					{
						// Walk up to the top-level or owned window
						int hwndChild = handle;
						
						// Climbs parents until it reaches a window with no parent or one that has
						// an owner.
						while(OS.GetParent(hwndChild) != 0 && OS.GetWindow(hwndChild, OS.GW_OWNER) == 0)
							hwndChild = OS.GetParent(hwndChild);
						
						// Leave Alt+F4 to windows with a system menu
						int style = OS.GetWindowLong(hwndChild, OS.GWL_STYLE);
						if ((style & OS.WS_SYSMENU) != 0)
							return null;
						
						break;
					}
				}
				
				switch(wParam)
				{
					case OS.VK_CONTROL:
					case OS.VK_SHIFT:
					case OS.VK_MENU:
					case OS.VK_CAPITAL:
					case OS.VK_NUMLOCK:
					case OS.VK_SCROLL:
						if ((lParam & (1 << 30)) != 0)
							return null;
				}
				result = keyDown(wParam, lParam);
			}
		}
		
		return result;
	}

	/**
	 * Builds the key code from display.lastKey, translated when it was virtual, rather than from
	 * wParam. Keys that map to SWT modifier bits are skipped. Returning LRESULT.ONE consumes the
	 * key when the binding support reports it as bound, and null lets default processing go on.
	 */
	private LRESULT keyDown(int wParam, int lParam)
	{
		int keyCode = 0;
		if (display.lastVirtual)
			keyCode = Display.translateKey(display.lastKey);
		else
			keyCode = display.lastKey;
		
		if (keyCode != 0 && (keyCode & SWT.MODIFIER_MASK) == 0)
		{
			Event event = new Event();
			event.keyCode = keyCode;
			setInputState(event, SWT.KeyDown);
			if (fBindingSupport.isBinded(event))
				return LRESULT.ONE;
		}
		
		return null;
	}
	
	/**
	 * The layout of buf depends on the code. For character-added, buf[0] is the character. For
	 * modified, buf[0] is the modification type and buf[1] the line. For margin click, buf holds
	 * margin, position and modifiers. For need-shown, it holds position and length.
	 */
	LRESULT wmNotifyChild(NMHDR hdr, int wParam, int lParam)
	{
		if (notify)
			System.out.println("wmNotifyChild:" + hdr.code);
		
		switch (hdr.code)
		{
			case /*Scintilla.SCN_CHARADDED*/2001:
			{
				SC.getNotification(lParam, buf, buf.length);
				Event event = new Event();
				event.character = (char) buf[0];

				sendEvent(CharAdded, event);
			}
			return LRESULT.ONE;
			
			case 2002: // SCN_SAVEPOINTREACHED
			case 2003: // SCN_SAVEPOINTLEFT
				// Both save-point changes become SWT.Modify with detail 0, while content changes
				// carry the modification type as detail.
				sendEvent(SWT.Modify, new Event());
				return LRESULT.ONE;
			
			case 2007: // SCN_UPDATEUI
				// Posting queues the event, so UpdateUI listeners run after this notification
				// returns.
				postEvent(UpdateUI, new Event());
				return LRESULT.ONE;

			case 2008: // SCN_MODIFIED
			{
				SC.getNotification(lParam, buf, buf.length);
				// buf[2] is the line's new fold level and buf[3] its previous one.
				if ((buf[0] & /*SC_MOD_CHANGEFOLD*/ 8) != 0)
					foldChanged(buf[1], buf[3], buf[2]);
				
				Event event = new Event();
				event.detail = buf[0];

				sendEvent(SWT.Modify, event);
			}
			return LRESULT.ONE;
			
			
			case 2010: // SCN_MARGINCLICK
			{
				SC.getNotification(lParam, buf, buf.length);
				// Only clicks on margin 2 are handled; clicks on other margins break out and go to
				// super.wmNotifyChild.
				if (buf[0] == 2) // margin number
				{
					marginClick(buf[1], buf[2]);
					return LRESULT.ONE;
				}
			}
			break;
			
			case 2011: // SCN_NEEDSHOWN
			{
				SC.getNotification(lParam, buf, buf.length);
				// The range runs from the position to the position plus the length, and its lines
				// are made visible without the enforce policy.
				ensureRangeVisible(buf[0], buf[0] + buf[1], false);
			}
			return LRESULT.ONE;
		}
		return super.wmNotifyChild(hdr, wParam, lParam);
	}
	
	public boolean isNotify()
	{
		return notify;
	}
	
	public void setNotify(boolean notify)
	{
		this.notify = notify;
	}
}
