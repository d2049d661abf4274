package com.rallemex.scintilla;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.eclipse.swt.widgets.Scintilla;
import org.eclipse.swt.widgets.ScintillaTest;
import org.junit.Test;

import scilexer.ScintillaWindow;

public class BraceMatcherTest {

	static int[] matchAt(Scintilla sc, BraceMatcher matcher, int caret) {
		sc.setSelection(caret, caret);
		matcher.matchBrace();
		return ScintillaWindow.of(sc.handle).told(2351);
	}

	@Test
	public void highlightsMatchingBraces() throws Exception {
		Scintilla sc = ScintillaTest.editor("if (a(b)) {\n  x)\n}\n");
		BraceMatcher matcher = new BraceMatcher(sc);
		// before the caret, nested
		assertArrayEquals(new int[] {8, 3}, matchAt(sc, matcher, 9));
		assertEquals(3, sc.invoke(2135, 0, 0));
		// after the caret
		assertArrayEquals(new int[] {3, 8}, matchAt(sc, matcher, 3));
		// the brace before the caret wins
		assertArrayEquals(new int[] {7, 5}, matchAt(sc, matcher, 8));
		// unmatched
		sc.setSelection(15, 15);
		matcher.matchBrace();
		assertEquals(15, ScintillaWindow.of(sc.handle).told(2352)[0]);
		assertEquals(0, sc.invoke(2135, 0, 0));
		// no brace
		assertArrayEquals(new int[] {-1, -1}, matchAt(sc, matcher, 1));
	}

	@Test
	public void onlyBracesOfTheLanguagesStyle() throws Exception {
		Scintilla sc = ScintillaTest.editor("(a(b))");
		ScLanguage lang = new ScLanguage();
		lang.bracesStyle = 10;
		BraceMatcher matcher = new BraceMatcher(sc);
		matcher.setLanguage(lang);
		assertArrayEquals(new int[] {-1, -1}, matchAt(sc, matcher, 6));
		sc.invoke(2032, 0, 31);
		sc.invoke(2033, 1, 10);
		sc.invoke(2032, 5, 31);
		sc.invoke(2033, 1, 10);
		assertArrayEquals(new int[] {5, 0}, matchAt(sc, matcher, 6));
		matcher.setLanguage(null);
		assertArrayEquals(new int[] {5, 0}, matchAt(sc, matcher, 6));
		assertArrayEquals(new int[] {4, 2}, matchAt(sc, matcher, 5));
	}

	@Test
	public void pythonColonMatchesTheEndOfItsBlock() throws Exception {
		Scintilla sc = ScintillaTest.editor("if a:\n    b\n    c\nd\n");
		sc.invoke(4006, 0, "python");
		sc.invoke(2222, 0, 0x400 | 0x2000);
		sc.invoke(2222, 1, 0x401);
		sc.invoke(2222, 2, 0x401);
		sc.invoke(2032, 4, 31);
		sc.invoke(2033, 1, 10);
		BraceMatcher matcher = new BraceMatcher(sc);
		matcher.setLanguage(new ScLanguage());
		assertArrayEquals(new int[] {4, 17}, matchAt(sc, matcher, 5));
		assertEquals(4, sc.invoke(2135, 0, 0));
	}
}
