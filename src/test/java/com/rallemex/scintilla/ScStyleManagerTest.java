package com.rallemex.scintilla;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.widgets.Scintilla;
import org.eclipse.swt.widgets.ScintillaTest;

import com.rallemex.internal.win32.SC;

import scilexer.ScintillaWindow;

import org.junit.Test;

public class ScStyleManagerTest {

	static final String XML = "<styles>"
			+ "<option name='tab' value='8'/>"
			+ "<option name='tabonly' value='yes'/>"
			+ "<option name='print_margin.column' value='wide'/>"
			+ "<option name='selection.bgcolor' value='FF8000'/>"
			+ "<option name='current_line.bgcolor' value='red'/>"
			+ "<option name='whitespace' value='3'/>"
			+ "<unknown name='x'/>"
			+ "<style id='32' sid='32' fgcolor='000000' bgcolor='FFFFFF' font='Courier' size='10'/>"
			+ "<style id='34' sid='34' fgcolor='0000FF' bold='1' font='Consolas' size='12'/>"
			+ "<theme name='dark'><option name='tab' value='2'/><style id='32' sid='32' bgcolor='202020'/></theme>"
			+ "<lang name='java' lexer='cpp' ext='java;jav' braces.style='10' indentation='2'>"
			+ "<keyword id='0' name='keys'> class  public </keyword>"
			+ "<keyword id='1' name='docs' ref='other:1'>own</keyword>"
			+ "<keyword id='2' ref='nolang:1'>mine</keyword>"
			+ "<keyword name='no id'>x</keyword>"
			+ "<style id='5' sid='34' name='word' italic='0'/>"
			+ "<theme name='dark'><style id='5' fgcolor='ABCDEF'/></theme>"
			+ "<indent stmt.style='10' block.style='11' stmt='{(' block.start='{' block.end='}'/>"
			+ "</lang>"
			+ "<lang name='other' lexer='python' ext='py'><keyword id='1'>def</keyword></lang>"
			+ "</styles>";

	static ScStyleManager load(String xml) throws Exception {
		ScStyleManager m = new ScStyleManager();
		m.load(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		return m;
	}

	static Object field(ScStyleManager m, String name) throws Exception {
		java.lang.reflect.Field f = ScStyleManager.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(m);
	}

	@Test
	public void readsConfiguration() throws Exception {
		ScStyleManager m = load(XML);
		ScLanguage java = m.findLanguage("jav");
		assertSame(java, m.findLanguage("java"));
		assertSame(java, m.getLanguage("java"));
		assertNull(m.findLanguage("JAVA"));
		assertEquals(2, m.getLanguages().length);
		assertSame(m.getLanguage("other"), m.findLanguage("py"));

		assertEquals("cpp", java.lexer);
		assertEquals(10, java.bracesStyle);
		assertEquals(2, java.indentation);
		assertEquals(3, java.keywords.length);
		assertEquals("class  public", java.keywords[0].words);
		assertEquals("other", java.keywords[1].reference);
		assertEquals(1, java.keywords[1].refId);
		assertEquals("own", java.keywords[1].words);
		assertEquals(34, java.styles[0].sid);
		assertEquals(Boolean.FALSE, java.styles[0].italic);
		assertNull(java.styles[0].bold);
		assertEquals("dark", java.themes[0].name);
		assertEquals(Utils.rgb(0xAB, 0xCD, 0xEF), java.themes[0].styles[0].foreground);
		assertEquals(10, java.indentStyle);
		assertEquals(-1, java.indentLookback);
		assertArrayEquals("{(".toCharArray(), java.indents);
		assertArrayEquals("}".toCharArray(), java.blockEnd);
		// defaults of a language that sets little
		ScLanguage other = m.getLanguage("other");
		assertEquals(3, other.indentation);
		assertEquals(-1, other.bracesStyle);

		ScOption opt = (ScOption) field(m, "option");
		assertEquals(8, opt.tabWidth);
		assertTrue(opt.tabOnly);
		// bad number and colour fall back
		assertEquals(80, opt.pmWidth);
		assertEquals(-1, opt.clColor);
		assertEquals(0x0080FF, opt.selectionBackground);
		assertEquals(3, opt.whitespace);
		assertEquals(-1, opt.selectionForeground);
	}

	@Test
	public void laterLoadsMergeStylesAndKeepLanguages() throws Exception {
		ScStyleManager m = load(XML);
		m.load(new ByteArrayInputStream(("<styles><style id='34' sid='34' fgcolor='00FF00'/>"
				+ "<style id='35' sid='35'/><option name='tab' value=''/></styles>").getBytes("UTF-8")));
		java.util.Map styles = (java.util.Map) field(m, "styles");
		assertEquals(3, styles.size());
		ScStyle s34 = (ScStyle) styles.get(new Integer(34));
		assertEquals(Utils.rgb(0, 0xFF, 0), s34.foreground);
		assertNull(s34.bold);
		assertEquals("Courier", ((ScStyle) styles.get(new Integer(32))).fontName);
		assertEquals(10, ((ScStyle) styles.get(new Integer(32))).fontSize);
		assertEquals(4, ((ScOption) field(m, "option")).tabWidth);
		// no lang or theme elements: the earlier ones stay
		assertEquals(2, m.getLanguages().length);
		ScTheme[] themes = (ScTheme[]) field(m, "themes");
		assertEquals(2, themes[0].option.tabWidth);
		assertEquals(Utils.rgb(0x20, 0x20, 0x20), themes[0].styles[0].background);
		assertSame(ScStyleManager.getDefault(), ScStyleManager.getDefault());
	}

	static String property(Scintilla sc, String key) {
		byte[] value = new byte[32];
		int length = SC.invoke(OS.SendMessage(sc.handle, 2184, 0, 0), OS.SendMessage(sc.handle, 2185, 0, 0), 4008,
				(key + "\0").getBytes(), value);
		return new String(value, 0, length);
	}

	@Test
	public void blankYesNoOptionLoadsAsNo() throws Exception {
		ScStyleManager m = load("<styles><option name='wordwrap' value=''/></styles>");
		Scintilla sc = ScintillaTest.editor();
		sc.setWordWrap(true);
		m.setLanguage(sc, null, null);
		assertFalse(sc.isWordWrap());
	}

	@Test
	public void appliesLanguageAndTheme() throws Exception {
		ScStyleManager m = load(XML);
		Scintilla sc = ScintillaTest.editor("class A {\n}\n");
		ScintillaWindow w = ScintillaWindow.of(sc.handle);
		ScLanguage java = m.getLanguage("java");
		m.setLanguage(sc, java, null);
		assertEquals(3, sc.invoke(4002, 0, 0));
		assertEquals("class  public", w.keywords(0));
		assertEquals("def", w.keywords(1));
		assertEquals("mine", w.keywords(2));
		assertEquals(2, sc.invoke(2133, 0, 0));
		assertEquals(8, sc.invoke(2121, 0, 0));
		assertEquals(1, sc.invoke(2125, 0, 0));
		assertEquals(0x0080FF, w.told(2068, 1));
		assertEquals(OS.GetSysColor(OS.COLOR_HIGHLIGHTTEXT), w.told(2067, 1));
		assertTrue(sc.isShowEOL() && sc.isShowWhitespace() && !sc.isWordWrap() && !sc.isShowPrintMargin());
		assertEquals(80, sc.invoke(2360, 0, 0));
		assertEquals("1", property(sc, "fold"));
		assertEquals("1", property(sc, "fold.comment"));
		assertEquals(1, sc.invoke(2247, 2, 0));
		assertEquals(14, sc.invoke(2243, 2, 0));
		assertEquals(0xFE000000, sc.invoke(2245, 2, 0));
		assertEquals(14, w.told(2040, 31));
		assertEquals(Utils.rgb(128, 128, 128), w.told(2042, 25));
		// style 32 from the global style with sid 32, then every style from it
		assertEquals(0xFFFFFF, sc.invoke(2482, 32, 0));
		assertEquals(10, sc.invoke(2485, 32, 0));
		assertEquals(10, sc.invoke(2485, 7, 0));
		// a global style with another sid
		assertEquals(0xFF0000, sc.invoke(2481, 34, 0));
		assertEquals(12, sc.invoke(2485, 34, 0));
		// a language style takes what it leaves unset from the global style its sid names
		assertEquals(0xFF0000, sc.invoke(2481, 5, 0));
		assertEquals(1, sc.invoke(2483, 5, 0));
		assertEquals(0, sc.invoke(2484, 5, 0));
		assertEquals(12, sc.invoke(2485, 5, 0));
		byte[] font = new byte[16];
		sc.invokeGet(2486, 5, font);
		assertEquals("Consolas", new String(font, 0, sc.invoke(2486, 5, 0)));

		// coloured before, as painting would: coloured again, with the mask restored
		sc.invoke(4003, 0, -1);
		sc.invoke(2032, 0, 31);
		sc.invoke(2033, 5, 11);
		m.setLanguage(sc, java, "dark");
		assertEquals(0, sc.invoke(2010, 0, 0));
		assertEquals(sc.invoke(2006, 0, 0), sc.invoke(2028, 0, 0));
		assertEquals(0x10B, sc.invoke(2378, 0, 0));
		// the theme's options and styles win
		assertEquals(2, sc.invoke(2121, 0, 0));
		assertEquals(0, sc.invoke(2125, 0, 0));
		assertEquals(0x202020, sc.invoke(2482, 32, 0));
		assertEquals(Utils.rgb(0xAB, 0xCD, 0xEF), sc.invoke(2481, 5, 0));

		m.setLanguage(sc, null, null);
		assertEquals(0, sc.invoke(4002, 0, 0));
		assertEquals("", w.keywords(0));
	}

	@Test
	public void savedConfigurationLoadsBack() throws Exception {
		ScStyleManager m = load(XML);
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		m.save(saved);
		ScStyleManager back = new ScStyleManager();
		back.load(new ByteArrayInputStream(saved.toByteArray()));
		ByteArrayOutputStream again = new ByteArrayOutputStream();
		back.save(again);
		assertEquals(saved.toString("UTF-8"), again.toString("UTF-8"));

		ScLanguage java = back.findLanguage("jav");
		assertEquals(Utils.rgb(0xAB, 0xCD, 0xEF), java.themes[0].styles[0].foreground);
		assertEquals("other", java.keywords[1].reference);
		assertEquals("class  public", java.keywords[0].words);
		assertArrayEquals("{(".toCharArray(), java.indents);
		assertEquals(0x0080FF, ((ScOption) field(back, "option")).selectionBackground);
		assertEquals(12, ((ScStyle) ((java.util.Map) field(back, "styles")).get(new Integer(34))).fontSize);
	}
}
