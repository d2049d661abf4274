package com.rallemex.scintilla;

/**
 * Style specification. -1 and null mark a value that is not set.
 */
public class ScStyle {
	/**
	 * Shared empty array for themes and languages with no styles.
	 */
	static final ScStyle[] NONE = new ScStyle[0];

	int id;
	int sid = -1;
	String name;
	int foreground = -1;
	int background = -1;
	String fontName;
	int fontSize = -1;
	Boolean bold;
	Boolean italic;
	Boolean underline;
	Boolean eolfilled;
}
