package com.rallemex.scintilla;

/**
 * Editor options. A colour of -1 is not set.
 */
public class ScOption {
	int selectionForeground = -1;
	int selectionBackground = -1;
	int tabWidth = 4;
	boolean tabOnly;
	boolean clVisible;
	int clColor = -1;
	boolean pmVisible;
	int pmWidth = 80;
	int pmColor = -1;
	boolean wordWrap;
	boolean wordWrapVisible;
	/**
	 * 1 shows line ends, 2 shows whitespace.
	 */
	int whitespace;
}
