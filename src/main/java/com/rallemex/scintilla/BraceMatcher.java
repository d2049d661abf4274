package com.rallemex.scintilla;

import org.eclipse.swt.widgets.Scintilla;

/**
 * Highlights matching parens, braces and square brackets.
 */
public class BraceMatcher {
	private Scintilla sc;
	
	/* 花括号的 style */
	private int bracesStyle = -1;
	
	/**
	 * This stays -1 until a language is set. Only the value 2 enables the colon shortcut below.
	 */
	private int lexLanguage = -1;
	
	public BraceMatcher(Scintilla sc) {
		super();
		this.sc = sc;
	}
	
	/**
	 * A null language resets both fields to -1. A bracesStyle of -1 accepts a brace of any style.
	 */
	public void setLanguage(ScLanguage lang) {
		if (lang == null) {
			bracesStyle = -1;
			lexLanguage = -1;
		} else {
			bracesStyle = lang.bracesStyle;
			lexLanguage = sc.invoke(4002, 0, 0);
		}
	}
	
	public void matchBrace() {
		// collect the brace position and the position of its match
        int[] positions = {-1, -1};
        findMatchingBracePosition(positions);
        
        int previousScope = positions[0];
        int currentScope = positions[1];        
        // The unmatched branch runs only when a brace was found with no match. With no brace at
        // all, both -1 values reach the else branch.
        if (previousScope != -1 && currentScope == -1) {
        	// brace without a match
        	sc.invoke(2352, previousScope, 0);
        	sc.invoke(2134, 0, 0);
        } else {
        	int startChar = 0;
        	if (previousScope >= 0) {
        		startChar = sc.invoke(2007, previousScope, 0);
        	}
        	sc.invoke(2351, previousScope, currentScope);
        	
        	// columns of both braces, used for the indentation guide
        	int startColumn = sc.invoke(2129, previousScope, 0);
        	int endColumn = sc.invoke(2129, currentScope, 0);

        	if (startChar == ':') {
        		// Python block: use the indentation of the line after the colon
        		int line = sc.invoke(2166, previousScope, 0);
        		int indentPos = sc.invoke(2128, line, 0);
        		int nextIndentPos = sc.invoke(2128, line + 1, 0);
        		startColumn = sc.invoke(2129, indentPos, 0);
        		int nextColumn = sc.invoke(2129, nextIndentPos, 0);
        		int indent = sc.invoke(2123, 0, 0);
        		// One indent width is subtracted from the next line's column only when more than 1
        		// remains. For example, next column 8 with indent 4 gives 4.
        		if (nextColumn - indent > 1) {
        			startColumn = nextColumn - indent;
        		}
        		// A match in column 0 would pull the guide to 0, so the start column is used
        		// instead.
        		if (endColumn == 0) {
        			endColumn = startColumn;
        		}        		
        	} 
        	sc.invoke(2134, startColumn < endColumn ? startColumn : endColumn, 0);
        } 
        
	}
	
	/**
	 * 找到光标旁边的括号(或 Python 的冒号)及其匹配位置, 结果写入 positions
	 */
	protected boolean findMatchingBracePosition(int[] positions) {
		int firstScope = -1;
		int secondScope = -1;
		boolean succeed = false;
		// validate args
		if (positions != null && positions.length == 2) {
			firstScope = positions[0];
			secondScope = positions[1];
		}
		
		int brace;
		int curStyle = 0; // style at caret
		int docLength;
		int caretPos;
		int mask;
		
		brace = 0;
		
		docLength = sc.invoke(2006, 0, 0);
		caretPos = sc.invoke(2008, 0, 0);
		// The mask keeps only the low style bits. For example, a returned 5 gives (1 << 5) - 1 =
		// 31.
		mask = (1 << sc.invoke(4011, 0, 0)) - 1;
		
		boolean isShortcut = false;
		
        // 光标前面
		if (docLength > 0 && caretPos > 0 && 
			sc.invoke(2417, caretPos,0) == caretPos - 1) {
			/**
			 * 获取光标前面的 char
			 */
			brace = sc.invoke(2007, caretPos - 1, 0);
			curStyle = sc.invoke(2010, caretPos - 1, 0) & mask;
		}

		// A brace before the caret wins. The after-caret check below runs only while firstScope is
		// still negative.
		if (brace != 0 && (curStyle == bracesStyle || bracesStyle == -1) && isBrace(brace)) {
			firstScope = caretPos - 1;
		} 
		
        // check and normalize dict shortcut
		if (lexLanguage == 2 && ':' == brace && 10 == curStyle) {
			isShortcut = true;
			firstScope = caretPos - 1;
		}   
		
		boolean isShiftPos = true;
		
        // 光标后面
		if (docLength > 0 && firstScope < 0 && caretPos < docLength && 
				sc.invoke(2418, caretPos, 0) == caretPos + 1) {
			/**
			 * 获取光标后面的 char
			 */
			int ch = sc.invoke(2007, caretPos, 0);
			curStyle = sc.invoke(2010, caretPos, 0) & mask;
			if (ch != 0 && (curStyle == bracesStyle || bracesStyle == -1) && isBrace(ch)) {
				isShiftPos = false;
				firstScope = caretPos; 
			}

	        // check and normalize dict shortcut
			if (lexLanguage == 2 && ':' == ch && 10 == curStyle) {
				isShortcut = true;
				firstScope = caretPos;
			}   
		}
		
		// succeed is true when a before-caret brace matches forward, or when an after-caret brace
		// matches backward or not at all.
		if (firstScope >= 0) {
			if (isShortcut) {
				int line = sc.invoke(2166, firstScope, 0);
				int lastChild = sc.invoke(2224, line, -1);
				secondScope = sc.invoke(2136, lastChild, 0);
			} else {
				secondScope = sc.invoke(2353, firstScope, 0);
			}
			if (secondScope > firstScope) {
				succeed = isShiftPos;
			} else {
				succeed = !isShiftPos;
			}
		}
		// The array is written only when it has exactly two slots. Otherwise the caller gets no
		// positions.
		if (positions != null && positions.length == 2) {
			positions[0] = firstScope;
			positions[1] = secondScope;
		}
		return succeed;        
	}
    
    private boolean isBrace(int ch) {
    	if (ch == '['  //Square bracket open
                || ch == ']'   //Square bracket close
                || ch == '('   //Parenthesis open
                || ch == ')'   //Parenthesis closed
                || ch == '{'   //Brace open
                || ch == '}'   //Brace closed
        ) { 
    		return true;
    	} else {
    		return false;
    	}
    }
}
