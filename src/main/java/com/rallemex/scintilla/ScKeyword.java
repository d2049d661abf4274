package com.rallemex.scintilla;

/**
 * Keyword set. A reference names the language whose set refId is used instead.
 */
public class ScKeyword {
	int id;
	String name;
	String words;
	String reference;
	int refId;
}
