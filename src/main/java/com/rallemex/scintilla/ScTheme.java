/*
 * Holds a named theme: its own options plus styles, empty until parsed.
 */
package com.rallemex.scintilla;

/**
 * Theme specification.
 */
public class ScTheme {
	static final ScTheme[] NONE = new ScTheme[0];

	String name;
	ScOption option = new ScOption();
	ScStyle[] styles = ScStyle.NONE;
}
