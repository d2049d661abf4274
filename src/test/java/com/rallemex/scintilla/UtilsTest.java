package com.rallemex.scintilla;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void loaderRules() {
		assertEquals(0x563412, Utils.rgb(0x12, 0x34, 0x56));

		assertEquals(7, Utils.toInt(" 7 ", 1));
		assertEquals(1, Utils.toInt("x", 1));
		assertEquals(1, Utils.toInt("99999999999", 1));
		assertEquals(1, Utils.toInt(" ", 1));
		assertEquals(0, Utils.toInt(null));

		assertEquals(0x0080FF, Utils.toColor("FF8000"));
		assertEquals(0x0080FF, Utils.toColor("ff8000"));
		assertEquals(-1, Utils.toColor("FF80001"));
		assertEquals(-1, Utils.toColor("G"));
		assertEquals(-1, Utils.toColor(""));
		assertEquals(-1, Utils.toColor(null));

		assertEquals(Boolean.TRUE, Utils.toBoolean("10"));
		assertEquals(Boolean.TRUE, Utils.toBoolean(" yes"));
		assertEquals(Boolean.FALSE, Utils.toBoolean("0"));
		assertEquals(Boolean.FALSE, Utils.toBoolean("-1"));
		assertEquals(Boolean.FALSE, Utils.toBoolean("no"));
		assertNull(Utils.toBoolean(" "));
		assertNull(Utils.toBoolean(null));

		assertArrayEquals(new String[] {"a", null, "b"}, Utils.split("a,,b", ','));
		assertArrayEquals(new String[] {"a", "b"}, Utils.split("a, ,b", ',', false));
		assertArrayEquals(new String[] {"a"}, Utils.split(" a,", ',', false));
		assertArrayEquals(new String[] {"java", "jav"}, Utils.split("java;jav", ';', false));
		assertEquals(0, Utils.split((String) null, ';').length);
	}
}
