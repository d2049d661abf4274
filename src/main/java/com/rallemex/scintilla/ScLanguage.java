package com.rallemex.scintilla;

import java.util.HashSet;
import java.util.Set;

/**
 * Language specification.
 */
public class ScLanguage {
	String name;
	String lexer;
	/**
	 * Empty rather than null, so findLanguage can ask every language.
	 */
	Set extensions = new HashSet();
	int indentation;
	int bracesStyle = -1;
	ScKeyword[] keywords = new ScKeyword[0];
	ScStyle[] styles = ScStyle.NONE;
	ScTheme[] themes = ScTheme.NONE;
	int indentStyle = -1;
	int indentLookback = -1;
	int blockStyle = -1;
	char[] indents;
	char[] blockStart;
	char[] blockEnd;
}
