/*
 * Helpers that turn configuration text into values: integers with a fallback, hex colours packed
 * with red in the low byte, lenient booleans, delimiter splits of char arrays and strings, and the
 * trimmed text of a DOM element. Each method is static and keeps no state. Parsing failures give a
 * default, -1, null or an empty result rather than an exception, except getContent, which
 * dereferences its argument.
 */
package com.rallemex.scintilla;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Utils
{
	public static final String[] EMPTY_STRINGS = new String[0];
	
	/**
	 * Red goes to bits 0-7, green to 8-15 and blue to 16-23. Each part is masked to its low byte
	 * first, so rgb(0x1FF, 0, 0) gives 0xFF.
	 */
	public static int rgb(int r, int g, int b)
	{
		return ((r & 0xFF)) | ((g & 0xFF) << 8) | ((b & 0xFF) << 16);
	}
	
	public static int toInt(String value)
	{
		return toInt(value, 0);
	}

	/**
	 * Surrounding whitespace is trimmed before parsing, so " 42 " gives 42. Null, blank or
	 * unparsable input such as "4x" returns defaultValue unchanged.
	 */
	public static int toInt(String value, int defaultValue)
	{
		int result = defaultValue;
		if (value != null)
		{
			String s = value.trim();
			if (s.length() > 0)
			{
				try
				{
					result = Integer.parseInt(s);
				}
				catch(Exception e)
				{
					// Ignore
				}
			}
		}
		return result;
	}

	public static int toColor(String value)
	{
		if (value != null)
		{
			String s = value.trim();
			int length = s.length();
			// Accepts 1 to 6 hex digits: "FF8000" gives rgb(0xFF, 0x80, 0x00) = 0x0080FF. Shorter
			// input fills from the low end, so "F" is blue 0x0F, packed as 0x0F0000. -1 marks invalid
			// input and cannot equal a packed colour.
			if (length > 0 && length < 7)
			{
				int v = 0;
				for(int i=0;i<length;i++)
				{
					char c = s.charAt(i);
					if (c >= '0' && c <= '9')
					{
						v <<= 4;
						v |= (c - '0');
					}
					else if (c >= 'a' && c <= 'f')
					{
						v <<= 4;
						v |= ((c - 'a') + 10);
					}
					else if (c >= 'A' && c <= 'F')
					{
						v <<= 4;
						v |= ((c - 'A') + 10);
					}
					else
						return -1;
				}
				// The digits are read as RRGGBB and then regrouped through rgb so that red ends up
				// in the low byte.
				return rgb((v >> 16) & 0xFF, (v >> 8) & 0xFF, v & 0xFF);
			}
		}
		return -1;
	}

	/**
	 * Only the first non-blank character decides. Digits 1-9, t/T and y/Y give TRUE, so "10",
	 * "true" and "yes" are true. Any other character gives FALSE, including "0" and "no". Null or
	 * blank input gives null, so callers can tell "not set" from false.
	 */
	public static Boolean toBoolean(String value)
	{
		if (value == null)
			return null;
		
		String s = value.trim();
		if (s.length() > 0)
		{
			char ch = s.charAt(0);
			switch(ch)
			{
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
			case 't':
			case 'T':
			case 'y':
			case 'Y':
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		}
		return null;
	}

	/**
	 * Empty pieces between adjacent delimiters are dropped, so "a,,b" gives ["a","b"]. Input that
	 * is null, empty or made only of delimiters returns null, not an empty array.
	 */
	public static char[][] split(char[] value, char delimiter)
	{
		char[][] result = null;
		if (value == null || value.length <= 0)
			return result;
		
		int p = 0;
		List elements = new ArrayList(4);

		for(int i=0;i<value.length;i++)
		{
			if (delimiter == value[i])
			{
				int length = i - p;
				if (length != 0)
				{ 
					char[] elem = new char[length];
					System.arraycopy(value, p, elem, 0, length);
					elements.add(elem);
				}
				p = i + 1;
			}
		}
		
		// Add last element, if there was at least one delimiter
		if (p < value.length)
		{
			// No delimiter was seen, so the single element is the caller's own array rather than a
			// copy, and changes to either show in both.
			if (p == 0)
			{
				result = new char[1][];
				result[0] = value;
				return result;
			}
			
			int length = value.length - p;
			
			char[] elem = new char[length];
			System.arraycopy(value, p, elem, 0, length);
			elements.add(elem);
		}
		
		if (elements.size() > 0)
		{
			result = new char[elements.size()][];
			elements.toArray(result);
		}
		
		return result;
	}
	
	public static String[] split(String value, char delimiter)
	{
		return split(value, delimiter, true);
	}
	
	/**
	 * Pieces are trimmed. With includeEmpty, a blank piece becomes a null entry instead of being
	 * dropped, so "a, ,b" gives ["a", null, "b"]. Null or empty input returns the shared
	 * EMPTY_STRINGS.
	 */
	public static String[] split(String value, char delimiter, boolean includeEmpty)
	{
		String[] result = EMPTY_STRINGS;
		
		if (value == null || value.length() <= 0)
			return result;
		
		StringBuffer elem = new StringBuffer();
		List elements = new ArrayList();
		
		for(int i=0;i<value.length();i++)
		{
			char ch = value.charAt(i);
			// The last character goes to the else branch even when it is not a delimiter, so the
			// final piece is flushed without a trailing delimiter.
			if (ch != delimiter && i != value.length() - 1)
				elem.append(ch);
			else
			{
				if (ch != delimiter)
					elem.append(ch);

				if (elem.length() > 0)
				{
					String s = elem.toString().trim();
					elem = new StringBuffer();
					
					if (s.length() > 0)
					{
						elements.add(s);
						continue;
					}
				}
				
				if (includeEmpty)
					elements.add(null);

				if (ch == delimiter && i == value.length() - 1)
				{
					if (includeEmpty)
						elements.add(null);
					break;
				}
			}
		}
		
		if (elements.size() > 0)
		{
			result = new String[elements.size()];
			elements.toArray(result);
		}
		
		return result;
	}

	/**
	 * Joins only the direct text and CDATA children, then trims the result. Text inside nested
	 * elements is skipped, so <a> x <b>y</b> z</a> gives "x  z". Returns null when nothing but
	 * whitespace remains.
	 */
	public static String getContent(Element element)
	{
		if (element.hasChildNodes())
		{
			StringBuffer sb = null;
			NodeList nodes = element.getChildNodes();
			for(int i=0;i<nodes.getLength();i++)
			{
				Node node = nodes.item(i);
				switch (node.getNodeType())
				{
					case Node.TEXT_NODE:
					case Node.CDATA_SECTION_NODE:
						if (sb == null)
							sb = new StringBuffer(node.getNodeValue());
						else
							sb.append(node.getNodeValue());
						break;
				}
			}
			
			if (sb != null && sb.length() > 0)
			{
				String content = sb.toString().trim();
				if (content.length() > 0)
					return content;
			}
		}
		return null;
	}
}
