/*
 * Loads editor styling settings from an XML document into an in-memory model of global options,
 * default styles keyed by id, themes and per-language specs, writes that model back as XML, and
 * pushes it into a Scintilla control. load hands the root's lang, style, option and theme children
 * to the parse helpers, and save walks the same model through the save helpers using the same
 * element names. setLanguage resets keywords and options, picks the lexer, sends keyword lists
 * (following cross-language references), then calls setStyles, which layers default, theme and
 * language styles onto the control and re-styles existing text. getDefault hands out one shared
 * instance, and every setter reads whatever model the last load left behind.
 */
package com.rallemex.scintilla;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.widgets.Scintilla;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ScStyleManager {
	private static final String T_lang = "lang"; //$NON-NLS-1$
	private static final String T_style = "style"; //$NON-NLS-1$
	private static final String T_keyword = "keyword"; //$NON-NLS-1$
	private static final String T_option = "option"; //$NON-NLS-1$
	private static final String T_theme = "theme"; //$NON-NLS-1$
	private static final String T_indent = "indent"; //$NON-NLS-1$

	private static final String A_id = "id"; //$NON-NLS-1$
	private static final String A_sid = "sid"; //$NON-NLS-1$
	private static final String A_name = "name"; //$NON-NLS-1$
	private static final String A_value = "value"; //$NON-NLS-1$
	private static final String A_fgcolor = "fgcolor"; //$NON-NLS-1$
	private static final String A_bgcolor = "bgcolor"; //$NON-NLS-1$
	private static final String A_font = "font"; //$NON-NLS-1$
	private static final String A_size = "size"; //$NON-NLS-1$
	private static final String A_bold = "bold"; //$NON-NLS-1$
	private static final String A_italic = "italic"; //$NON-NLS-1$
	private static final String A_underline = "underline"; //$NON-NLS-1$
	private static final String A_eolfilled = "eolfilled"; //$NON-NLS-1$
	private static final String A_lexer = "lexer"; //$NON-NLS-1$
	private static final String A_ext = "ext"; //$NON-NLS-1$
	private static final String A_ref = "ref"; //$NON-NLS-1$
	private static final String A_indentation = "indentation"; //$NON-NLS-1$
	private static final String A_braces_style = "braces.style"; //$NON-NLS-1$

	private static final String V_WHITESPACE = "whitespace"; //$NON-NLS-1$
	private static final String V_WORDWRAP_VISIBLE = "wordwrap.visible"; //$NON-NLS-1$
	private static final String V_WORDWRAP = "wordwrap"; //$NON-NLS-1$
	private static final String V_PRINT_MARGIN_COLOR = "print_margin.color"; //$NON-NLS-1$
	private static final String V_PRINT_MARGIN_COLUMN = "print_margin.column"; //$NON-NLS-1$
	private static final String V_PRINT_MARGIN_VISIBLE = "print_margin.visible"; //$NON-NLS-1$
	private static final String V_CURRENT_LINE_BGCOLOR = "current_line.bgcolor"; //$NON-NLS-1$
	private static final String V_CURRENT_LINE_VISIBLE = "current_line.visible"; //$NON-NLS-1$
	private static final String V_TABONLY = "tabonly"; //$NON-NLS-1$
	private static final String V_TAB = "tab"; //$NON-NLS-1$
	private static final String V_SELECTION_BGCOLOR = "selection.bgcolor"; //$NON-NLS-1$
	private static final String V_SELECTION_FGCOLOR = "selection.fgcolor"; //$NON-NLS-1$

	/**
	 * Shared empty array so a manager that has loaded no languages still iterates and returns
	 * safely.
	 */
	private static final ScLanguage[] NO_LANGS = new ScLanguage[0];
	/**
	 * Created on the first getDefault call and kept for the life of the class.
	 */
	private static ScStyleManager manager;

	// options
	private ScOption option = new ScOption();

	// default styles
	private Map styles = new HashMap();
	// themes
	private ScTheme[] themes = ScTheme.NONE;
	// language specs
	private ScLanguage[] languages = NO_LANGS;

	/**
	 * Return the default style manager instance.
	 * 
	 * @return default style manager instance
	 */
	public static ScStyleManager getDefault() {
		// The fresh instance has an empty style map, no themes and no languages until load is
		// called.
		if (manager == null) {
			manager = new ScStyleManager();
		}
		return manager;
	}

	/**
	 * Defines the marker for folder symbols. Sets id, symbol, fg-color, and bg-color.
	 */
	protected static void defineMarker(Scintilla scintilla, int markidx, int markType, int fore, int back) {
		// All three messages target the same markidx; setCommentStyle uses this for slots 25 to 31
		// with white on grey.
		scintilla.invoke(2040, markidx, markType);
		scintilla.invoke(2041, markidx, fore);
		scintilla.invoke(2042, markidx, back);
	}

	/**
	 * Searches the language spec with matching extension.
	 * 
	 * @param ext - file extension
	 * @return the language spec or <b>null</b> if not found
	 */
	public ScLanguage findLanguage(String ext) {
		// Linear scan where the first language whose extension set holds ext wins; matching is
		// exact set membership, so ext must be spelled as it was in the ext attribute.
		for (int i = 0; i < languages.length; ++i) {
			ScLanguage lang = languages[i];
			if (lang.extensions.contains(ext)) {
				return lang;
			}
		}
		return null;
	}

	/**
	 * Returns the language spec of the matching name.
	 * 
	 * @param name - language name
	 * @return the language spec or <b>null</b> if not found
	 */
	public ScLanguage getLanguage(String name) {
		// name is dereferenced, so it must not be null; the first language with an equal name
		// wins.
		for (int i = 0; i < languages.length; ++i) {
			ScLanguage lang = languages[i];
			if (name.equals(lang.name)) {
				return lang;
			}
		}
		return null;
	}

	/**
	 * Returns the array of language specifications.
	 * 
	 * @return array of language specifications
	 */
	public ScLanguage[] getLanguages() {
		// Returns the live array, so changes a caller makes to its elements are seen by the
		// manager.
		return languages == null ? NO_LANGS : languages;
	}

	/**
	 * Reads style information from the Input Stream and loads existing style/settings.
	 * 
	 * @param stream - Input stream to read
	 * @throws SAXException
	 * @throws IOException
	 */
	public void load(InputStream stream) throws SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// No DTD validation is done; elements are read as they appear.
		factory.setValidating(false);
		// keep external entities and DTDs out of the parsed document
		try {
			// All three features sit in one try block, so a parser that rejects the first one
			// skips the remaining two as well.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
		} catch (ParserConfigurationException e) {
			// parser does not support these features
		}
		// A parser configuration failure returns silently and leaves the model unchanged, while
		// SAX and I/O errors reach the caller.
		try {
			DocumentBuilder docBuilder = factory.newDocumentBuilder();
			Document doc = docBuilder.parse(stream);
			if (doc != null) {
				parse(doc);
			}
		} catch (ParserConfigurationException e) {
			return;
		}
	}

	/**
	 * Only direct element children of the root are read, so text, comments and unknown element
	 * names are ignored; options are merged into the existing ScOption object, so values from an
	 * earlier load survive unless overwritten.
	 */
	private void parse(Document doc) {
		Element root = doc.getDocumentElement();
		if (root == null) {
			return;
		}

		List themeList = new ArrayList();
		List langList = new ArrayList();

		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (Node.ELEMENT_NODE == node.getNodeType()) {
				Element child = (Element) node;
				String name = node.getNodeName();

				if (T_lang.equals(name)) {
					// start new language
					langList.add(parseLanguage(child));
				} else if (T_style.equals(name)) {
					// default style
					ScStyle style = parseStyle(child);
					// Keyed by id, so a later style with the same id replaces an earlier one; the
					// map is never cleared, so styles from earlier loads remain.
					styles.put(new Integer(style.id), style);
				} else if (T_option.equals(name)) {
					// option
					parseOption(option, child);
				} else if (T_theme.equals(name)) {
					// theme
					ScTheme thm = parseTheme(child);
					if (thm != null) {
						themeList.add(thm);
					}
				}
			}
		}
		// The arrays are replaced only when the document supplied entries, so a file without lang
		// or theme elements keeps the previous ones.
		if (langList.size() > 0) {
			languages = new ScLanguage[langList.size()];
			langList.toArray(languages);
		}
		if (themeList.size() > 0) {
			themes = new ScTheme[themeList.size()];
			themeList.toArray(themes);
		}
	}

	/**
	 * A theme collects its nested style elements into an array and feeds nested option elements
	 * into its own ScOption; with no style children, theme.styles keeps the empty ScStyle.NONE it
	 * starts with.
	 */
	private ScTheme parseTheme(Element element) {
		String name = element.getAttribute(A_name);
		if (name == null) {
			return null;
		}

		ScTheme theme = new ScTheme();
		theme.name = name;

		if (element.hasChildNodes()) {
			List styleList = new ArrayList();
			NodeList children = element.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node node = children.item(i);
				if (Node.ELEMENT_NODE == node.getNodeType()) {
					Element child = (Element) node;
					name = node.getNodeName();

					if (T_style.equals(name)) {
						styleList.add(parseStyle(child));
					} else if (T_option.equals(name)) {
						parseOption(theme.option, child);
					}
				}
			}
			if (styleList.size() > 0) {
				theme.styles = new ScStyle[styleList.size()];
				styleList.toArray(theme.styles);
			}
		}
		return theme;
	}

	/**
	 * One option element sets one field, chosen by its name attribute; unknown names change
	 * nothing. Boolean options become true only when Utils.toBoolean yields TRUE, so a null result
	 * and FALSE both give false.
	 */
	private void parseOption(ScOption option, Element element) {
		String name = element.getAttribute(A_name);
		String value = element.getAttribute(A_value);
		if (V_SELECTION_FGCOLOR.equals(name)) {
			option.selectionForeground = Utils.toColor(value);
		} else if (V_SELECTION_BGCOLOR.equals(name)) {
			option.selectionBackground = Utils.toColor(value);
		} else if (V_TAB.equals(name)) {
			option.tabWidth = Utils.toInt(value, 4);
		} else if (V_TABONLY.equals(name)) {
			option.tabOnly = Boolean.TRUE.equals(Utils.toBoolean(value));
		} else if (V_CURRENT_LINE_VISIBLE.equals(name)) {
			option.clVisible = Boolean.TRUE.equals(Utils.toBoolean(value));
		} else if (V_CURRENT_LINE_BGCOLOR.equals(name)) {
			option.clColor = Utils.toColor(value);
		} else if (V_PRINT_MARGIN_VISIBLE.equals(name)) {
			option.pmVisible = Boolean.TRUE.equals(Utils.toBoolean(value));
		} else if (V_PRINT_MARGIN_COLUMN.equals(name)) {
			option.pmWidth = Utils.toInt(value, 80);
		} else if (V_PRINT_MARGIN_COLOR.equals(name)) {
			option.pmColor = Utils.toColor(value);
		} else if (V_WORDWRAP.equals(name)) {
			option.wordWrap = Boolean.TRUE.equals(Utils.toBoolean(value));
		} else if (V_WORDWRAP_VISIBLE.equals(name)) {
			option.wordWrapVisible = Boolean.TRUE.equals(Utils.toBoolean(value));
		} else if (V_WHITESPACE.equals(name)) {
			// whitespace is a bit mask read by setOption: bit 1 shows line ends and bit 2 shows
			// whitespace, so a value of 3 turns on both.
			option.whitespace = Utils.toInt(value);
		}
	}

	/**
	 * The name, lexer, ext, indentation and braces.style attributes are read first, then the
	 * keyword, style, theme and indent children; the keyword, style and theme arrays are assigned
	 * only when at least one entry was found.
	 */
	private ScLanguage parseLanguage(Element element) {
		ScLanguage lang = new ScLanguage();
		lang.name = element.getAttribute(A_name);
		lang.lexer = element.getAttribute(A_lexer);

		String exts = element.getAttribute(A_ext);
		// The ext attribute is a semicolon list, e.g. "c;h" becomes the set {"c", "h"} that
		// findLanguage searches.
		String[] extArr = Utils.split(exts, ';', false);
		if (extArr.length > 0) {
			lang.extensions = new HashSet(Arrays.asList(extArr));
		}

		lang.indentation = Utils.toInt(element.getAttribute(A_indentation), 3);
		lang.bracesStyle = Utils.toInt(element.getAttribute(A_braces_style), -1);

		if (element.hasChildNodes()) {
			List kwordList = new ArrayList(4);
			List styleList = new ArrayList();
			List themeList = new ArrayList();

			NodeList children = element.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node node = children.item(i);
				if (Node.ELEMENT_NODE == node.getNodeType()) {
					Element child = (Element) node;
					String name = node.getNodeName();

					if (T_keyword.equals(name)) {
						// Keywords without a usable id come back null and are dropped.
						ScKeyword keyword = parseKeyword(child);
						if (keyword != null) {
							kwordList.add(keyword);
						}
					} else if (T_style.equals(name)) {
						styleList.add(parseStyle(child));
					} else if (T_theme.equals(name)) {
						ScTheme theme = parseTheme(child);
						if (theme != null) {
							themeList.add(theme);
						}
					} else if (T_indent.equals(name)) {
						// Every indent element overwrites these fields, so the last one in the
						// language wins.
						lang.indentStyle = Utils.toInt(child.getAttribute("stmt.style"), -1); //$NON-NLS-1$
						lang.indentLookback = Utils.toInt(child.getAttribute("stmt.lookback"), -1); //$NON-NLS-1$
						lang.blockStyle = Utils.toInt(child.getAttribute("block.style"), -1); //$NON-NLS-1$

						// Each trigger string is trimmed and stored as single characters, e.g. "
						// {( " becomes the chars '{' and '('; a blank value leaves the field as it
						// was.
						String stmtTrigger = child.getAttribute("stmt"); //$NON-NLS-1$
						if (stmtTrigger != null) {
							String trim = stmtTrigger.trim();
							if (trim.length() > 0) {
								lang.indents = trim.toCharArray();
							}
						}
						String blockStart = child.getAttribute("block.start"); //$NON-NLS-1$
						if (blockStart != null) {
							String trim = blockStart.trim();
							if (trim.length() > 0) {
								lang.blockStart = trim.toCharArray();
							}
						}
						String blockEnd = child.getAttribute("block.end"); //$NON-NLS-1$
						if (blockEnd != null) {
							String trim = blockEnd.trim();
							if (trim.length() > 0) {
								lang.blockEnd = trim.toCharArray();
							}
						}
					}
				}
			}
			if (kwordList.size() > 0) {
				lang.keywords = new ScKeyword[kwordList.size()];
				kwordList.toArray(lang.keywords);
			}
			if (styleList.size() > 0) {
				lang.styles = new ScStyle[styleList.size()];
				styleList.toArray(lang.styles);
			}
			if (themeList.size() > 0) {
				lang.themes = new ScTheme[themeList.size()];
				themeList.toArray(lang.themes);
			}
		}
		return lang;
	}

	/**
	 * An id of -1, which is also the fallback passed to Utils.toInt, rejects the keyword so the
	 * caller drops it.
	 */
	private ScKeyword parseKeyword(Element element) {
		int id = Utils.toInt(element.getAttribute(A_id), -1);
		if (id == -1) {
			return null;
		}
		ScKeyword kword = new ScKeyword();
		kword.id = id;
		kword.name = element.getAttribute(A_name);
		kword.words = Utils.getContent(element);

		// ref has the form name:id and is split at the first colon, e.g. "cpp:0" gives reference
		// "cpp" and refId 0; without a colon, reference is left untouched.
		String ref = element.getAttribute(A_ref);
		if (ref != null) {
			int idx = ref.indexOf(':');
			if (idx != -1) {
				kword.reference = ref.substring(0, idx);
				kword.refId = Utils.toInt(ref.substring(idx + 1), -1);
			}
		}
		return kword;
	}

	/**
	 * id is the slot the style is written to, while sid (defaulting to -1) links it to a global
	 * style: resolveStyle reads it as the id of a fallback style, and getGlobalStyle and setStyles
	 * read it as a global slot number.
	 */
	private ScStyle parseStyle(Element element) {
		// ID
		ScStyle style = new ScStyle();
		style.id = Utils.toInt(element.getAttribute(A_id));
		style.sid = Utils.toInt(element.getAttribute(A_sid), -1);
		style.name = element.getAttribute(A_name);
		// Colors
		style.foreground = Utils.toColor(element.getAttribute(A_fgcolor));
		style.background = Utils.toColor(element.getAttribute(A_bgcolor));
		// Font
		style.bold = Utils.toBoolean(element.getAttribute(A_bold));
		style.italic = Utils.toBoolean(element.getAttribute(A_italic));
		style.underline = Utils.toBoolean(element.getAttribute(A_underline));
		style.eolfilled = Utils.toBoolean(element.getAttribute(A_eolfilled));
		style.fontName = element.getAttribute(A_font);
		style.fontSize = Utils.toInt(element.getAttribute(A_size), -1);
		return style;
	}

	/**
	 * Saves style information to the Output Stream.
	 * 
	 * @param stream - Output stream to write
	 */
	public void save(OutputStream stream) {
		// The output uses the same element and attribute names that load reads: options first,
		// then default styles in the map's iteration order, then themes and languages.
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("styles"); //$NON-NLS-1$
			doc.appendChild(root);
			saveOption(root, option);
			for (Iterator iterator = styles.values().iterator(); iterator.hasNext();) {
				saveStyle(root, (ScStyle) iterator.next());
			}
			for (int i = 0; i < themes.length; ++i) {
				saveTheme(root, themes[i]);
			}
			for (int i = 0; i < languages.length; ++i) {
				saveLanguage(root, languages[i]);
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
			transformer.transform(new DOMSource(doc), new StreamResult(stream));
		} catch (ParserConfigurationException e) {
			// Configuration and transform failures are rethrown unchecked, so callers get no
			// checked exception from save.
			throw new IllegalStateException(e);
		} catch (TransformerException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Creates the child in the parent's own document, appends it and returns it so attributes can
	 * be added.
	 */
	private static Element add(Element parent, String name) {
		Element element = parent.getOwnerDocument().createElement(name);
		parent.appendChild(element);
		return element;
	}

	/*
	 * Unset values (-1, null, blank) are left out.
	 */
	private static void set(Element element, String name, Object value) {
		// The -1 test matches only Integer values through equals, so Boolean.FALSE is still
		// written as "false", Integer 0 is written as "0" and a blank string is skipped.
		if (value != null && !value.equals(new Integer(-1)) && value.toString().trim().length() > 0) {
			element.setAttribute(name, value.toString());
		}
	}

	/*
	 * Six hex digits in the order Utils.toColor reads them: red, green, blue.
	 */
	private static String color(int value) {
		// -1 means no colour, and the null it becomes is skipped by both set and saveOption.
		if (value == -1) {
			return null;
		}
		// Example: 0x00336699 gives 0x990000 | 0x6600 | 0x33 = 0x996633, written as "996633"; the
		// 0x1000000 bit keeps leading zeros, since 0x000001 becomes "1010000" and substring(1)
		// yields "010000".
		String hex = Integer.toHexString(0x1000000 | (value & 0xFF) << 16 | (value & 0xFF00) | (value >> 16 & 0xFF));
		return hex.substring(1).toUpperCase();
	}

	/**
	 * values holds name and value pairs, so the loop steps by two; unset colours are null and
	 * skipped, while the number and boolean options are written every time.
	 */
	private static void saveOption(Element parent, ScOption opt) {
		Object[] values = {V_SELECTION_FGCOLOR, color(opt.selectionForeground), V_SELECTION_BGCOLOR,
				color(opt.selectionBackground), V_TAB, new Integer(opt.tabWidth), V_TABONLY, Boolean.valueOf(opt.tabOnly),
				V_CURRENT_LINE_VISIBLE, Boolean.valueOf(opt.clVisible), V_CURRENT_LINE_BGCOLOR, color(opt.clColor),
				V_PRINT_MARGIN_VISIBLE, Boolean.valueOf(opt.pmVisible), V_PRINT_MARGIN_COLUMN, new Integer(opt.pmWidth),
				V_PRINT_MARGIN_COLOR, color(opt.pmColor), V_WORDWRAP, Boolean.valueOf(opt.wordWrap),
				V_WORDWRAP_VISIBLE, Boolean.valueOf(opt.wordWrapVisible), V_WHITESPACE, new Integer(opt.whitespace)};
		for (int i = 0; i < values.length; i += 2) {
			if (values[i + 1] != null) {
				Element element = add(parent, T_option);
				element.setAttribute(A_name, (String) values[i]);
				element.setAttribute(A_value, values[i + 1].toString());
			}
		}
	}

	/**
	 * id is always written; every other attribute goes through set, so unset values are left out.
	 */
	private static void saveStyle(Element parent, ScStyle style) {
		Element element = add(parent, T_style);
		element.setAttribute(A_id, String.valueOf(style.id));
		set(element, A_sid, new Integer(style.sid));
		set(element, A_name, style.name);
		set(element, A_fgcolor, color(style.foreground));
		set(element, A_bgcolor, color(style.background));
		set(element, A_bold, style.bold);
		set(element, A_italic, style.italic);
		set(element, A_underline, style.underline);
		set(element, A_eolfilled, style.eolfilled);
		set(element, A_font, style.fontName);
		set(element, A_size, new Integer(style.fontSize));
	}

	/**
	 * The theme name is written as is, and the nested option and style elements match what
	 * parseTheme reads back.
	 */
	private static void saveTheme(Element parent, ScTheme theme) {
		Element element = add(parent, T_theme);
		element.setAttribute(A_name, theme.name);
		saveOption(element, theme.option);
		for (int i = 0; i < theme.styles.length; ++i) {
			saveStyle(element, theme.styles[i]);
		}
	}

	/**
	 * Extensions are joined with ';' in set iteration order, e.g. {"c", "h"} may come out as "c;h"
	 * or "h;c"; indentation is always written.
	 */
	private static void saveLanguage(Element parent, ScLanguage lang) {
		Element element = add(parent, T_lang);
		set(element, A_name, lang.name);
		set(element, A_lexer, lang.lexer);
		StringBuffer exts = new StringBuffer();
		for (Iterator iterator = lang.extensions.iterator(); iterator.hasNext();) {
			exts.append(exts.length() > 0 ? ";" : "").append(iterator.next()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		set(element, A_ext, exts);
		element.setAttribute(A_indentation, String.valueOf(lang.indentation));
		set(element, A_braces_style, new Integer(lang.bracesStyle));
		for (int i = 0; i < lang.keywords.length; ++i) {
			ScKeyword kword = lang.keywords[i];
			Element child = add(element, T_keyword);
			child.setAttribute(A_id, String.valueOf(kword.id));
			set(child, A_name, kword.name);
			if (kword.reference != null) {
				// Written as reference:refId, the same form parseKeyword splits at the first
				// colon.
				child.setAttribute(A_ref, kword.reference + ":" + kword.refId); //$NON-NLS-1$
			}
			if (kword.words != null) {
				child.setTextContent(kword.words);
			}
		}
		for (int i = 0; i < lang.styles.length; ++i) {
			saveStyle(element, lang.styles[i]);
		}
		for (int i = 0; i < lang.themes.length; ++i) {
			saveTheme(element, lang.themes[i]);
		}
		// The indent element is added even when all of its attributes turn out to be unset.
		Element indent = add(element, T_indent);
		set(indent, "stmt.style", new Integer(lang.indentStyle)); //$NON-NLS-1$
		set(indent, "stmt.lookback", new Integer(lang.indentLookback)); //$NON-NLS-1$
		set(indent, "block.style", new Integer(lang.blockStyle)); //$NON-NLS-1$
		set(indent, "stmt", lang.indents == null ? null : new String(lang.indents)); //$NON-NLS-1$
		set(indent, "block.start", lang.blockStart == null ? null : new String(lang.blockStart)); //$NON-NLS-1$
		set(indent, "block.end", lang.blockEnd == null ? null : new String(lang.blockEnd)); //$NON-NLS-1$
	}

	/**
	 * Sets the styles of the specified language.
	 * 
	 * @param scintilla - editor control to receive information
	 * @param lang - target language
	 * @param themeName - name of the theme to be applied
	 */
	public void setLanguage(Scintilla scintilla, ScLanguage lang, String themeName) {

		// Clear existing styling
		boolean hasData = scintilla.invoke(2028, 0, 0) > 0;
		// hasData gates both the clearing here and the full re-styling at the end, so an empty
		// document skips both.
		if (hasData) {
			scintilla.ensureRangeVisible(0, scintilla.invoke(2006, 0, 0), false);
			scintilla.invoke(2005, 0, 0);
		}

		scintilla.invoke(2242, 1, 0);
		clearKeywords(scintilla);
		setCommentStyle(scintilla, themeName);

		// With no language, the same lexer call is made as for a language without a lexer, and no
		// indentation or keyword lists are sent.
		if (lang == null) {
			scintilla.invoke(4001, 0, 0);
			scintilla.invoke(2090, scintilla.invoke(4011, 0, 0), 0);
		} else {
			// Set the lexer
			if (lang.lexer == null) {
				scintilla.invoke(4001, 0, 0);
			} else {
				// The lexer is selected by the name taken from the lang element's lexer attribute.
				scintilla.invoke(4006, 0, lang.lexer);
			}
			// Style bits required by the lexer
			scintilla.invoke(2090, scintilla.invoke(4011, 0, 0), 0);

			// Indentation guides
			scintilla.invoke(2132, lang.indentation, 0);

			// Initiate keywords
			ScKeyword[] kwords = lang.keywords;
			// Keyword ids above 8 are skipped; each keyword is resolved first, so it may send the
			// word list of another language.
			for (int i = 0; i < kwords.length; ++i) {
				ScKeyword kword = kwords[i];
				int keywordIdx = kword.id;
				if (keywordIdx > 8) {
					continue;
				}
				kword = resolve(lang, kword);
				if (kword != null) {
					scintilla.invoke(4005, keywordIdx, kword.words);
				}
			}
		}
		// Styles are applied only after the lexer and keywords are in place.
		setStyles(scintilla, lang, themeName);

		if (hasData) {
			// The value saved in eventMask is restored once the whole range (0 to -1) has been
			// re-styled, and a zero is set in its place while that runs.
			int eventMask = scintilla.invoke(2378, 0, 0);
			scintilla.invoke(2359, 0, 0);
			long start = System.currentTimeMillis();
			scintilla.invoke(4003, 0, -1);
			System.out.println("Time: " + (System.currentTimeMillis() - start)); //$NON-NLS-1$
			scintilla.invoke(2359, eventMask, 0);
		}
	}

	/*
	 * Removes any existing Keywords
	 */
	private void clearKeywords(Scintilla scintilla) {
		// Slots 0 to 7 each receive the same one-byte buffer.
		byte[] emptyData = new byte[1];
		for (int i = 0; i < 8; ++i) {
			scintilla.invoke(4005, i, emptyData);
			emptyData[0] = 0;
		}
	}

	/*
	 * Removes existing style and resets default styles
	 */
	private void clearStyle(Scintilla scintilla, ScLanguage lang, String themeName) {
		byte[] fontName = null;
		// Keep the default font and size across the style reset
		int length = scintilla.invoke(2486, 32, 0);
		if (length > 0) {
			// One extra byte is allocated for the terminator the control writes after the name.
			fontName = new byte[length + 1];
			scintilla.invokeGet(2486, 32, fontName);
		}
		int fontSize = scintilla.invoke(2485, 32, 0);
		scintilla.invoke(2058, 0, 0);
		if (fontName != null) {
			scintilla.invoke(2056, 32, fontName);
		}
		// A size of 0 is treated as nothing read and is not restored.
		if (fontSize != 0) {
			scintilla.invoke(2055, 32, fontSize);
		}

		// Clear and reset styles
		ScStyle defStyle = getGlobalStyle(32, themeName);
		if (defStyle != null) {
			setStyle(scintilla, defStyle, 32);
		}

		if (lang != null) {
			ScStyle fallbackStyle = null;
			ScStyle langDefStyle = null;
			// default style
			ScStyle[] styles = lang.styles;
			// The language's own id-32 style is found first; a same-named theme inside the
			// language then overrides it, and in each array the first match wins.
			for (int i = 0; i < styles.length; ++i) {
				ScStyle style = styles[i];
				if (style.id == 32) {
					langDefStyle = style;
					break;
				}
			}
			// theme
			if (themeName != null) {
				ScTheme theme = find(lang.themes, themeName);
				if (theme != null) {
					styles = theme.styles;
					for (int i = 0; i < styles.length; ++i) {
						ScStyle style = styles[i];
						if (style.id == 32) {
							langDefStyle = style;
							break;
						}
					}
				}
			}
			if (langDefStyle != null) {
				// fallbackStyle is null here, so setStyle treats the style as its own fallback and
				// sends only its own fields.
				setStyle(scintilla, langDefStyle, fallbackStyle);
			}
		}
		scintilla.invoke(2050, 0, 0);
	}

	/**
	 * Selection colours of -1 take the Windows highlight colours from OS.GetSysColor; a tab width
	 * of 0 or less becomes 4 and a margin column of 0 or less becomes 120.
	 */
	protected void setOption(Scintilla scintilla, ScOption opt) {
		// Selection
		scintilla.invoke(2068, 1, opt.selectionBackground == -1 ? OS.GetSysColor(OS.COLOR_HIGHLIGHT)
				: opt.selectionBackground);
		scintilla.invoke(2067, 1, opt.selectionForeground == -1 ? OS.GetSysColor(OS.COLOR_HIGHLIGHTTEXT)
				: opt.selectionForeground);
		// Word wrap
		scintilla.setWordWrap(opt.wordWrap);
		scintilla.setWordWrapVisible(opt.wordWrapVisible);
		scintilla.setShowEOL((opt.whitespace & 1) != 0);
		scintilla.setShowWhitespace((opt.whitespace & 2) != 0);
		// Tab
		scintilla.invoke(2036, opt.tabWidth > 0 ? opt.tabWidth : 4, 0);
		scintilla.invoke(2122, 0, 0);
		scintilla.invoke(2124, opt.tabOnly ? 1 : 0, 0);
		// Current line
		scintilla.invoke(2096, opt.clVisible ? 1 : 0, 0);
		// Colours of -1 are not sent, so the control keeps whatever current-line and margin colour
		// it had.
		if (opt.clColor != -1) {
			scintilla.invoke(2098, opt.clColor, 0);
		}
		// Print margin
		scintilla.invoke(2363, opt.pmVisible ? 1 : 0, 0);
		scintilla.invoke(2361, opt.pmWidth > 0 ? opt.pmWidth : 120, 0);
		if (opt.pmColor != -1) {
			scintilla.invoke(2365, opt.pmColor, 0);
		}
	}

	/*
	 * Applies the editor options, folding properties and fold margin markers.
	 */
	protected void setCommentStyle(Scintilla scintilla, String themeName) {
		// An unknown theme name falls back to the global options, the same as no theme.
		if (themeName == null) {
			setOption(scintilla, this.option);
		} else {
			ScTheme theme = find(themes, themeName);
			setOption(scintilla, theme == null ? this.option : theme.option);
		}

		scintilla.invoke(2132, 3, 0);
		// folding property
		scintilla.invoke(4004, "fold", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		scintilla.invoke(4004, "fold.compact", "0"); //$NON-NLS-1$ //$NON-NLS-2$
		scintilla.invoke(4004, "fold.html", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		scintilla.invoke(4004, "fold.html.preprocessor", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		scintilla.invoke(4004, "fold.comment", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		scintilla.invoke(4004, "fold.at.else", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		scintilla.invoke(4004, "fold.preprocessor", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		scintilla.invoke(4004, "styling.within.preprocessor", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		scintilla.invoke(4004, "asp.default.language", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		scintilla.invoke(4004, "lexer.xml.allow.scripts", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		scintilla.invoke(2233, 16, 0);
		scintilla.invoke(2240, 2, 0);
		scintilla.invoke(2242, 2, 14);
		scintilla.invoke(2244, 2, -33554432);
		scintilla.invoke(2246, 2, 1);
		// styles folding symbols
		int white = Utils.rgb(255, 255, 255);
		int grey = Utils.rgb(128, 128, 128);

		// Seven marker slots, 25 to 31, each get their own symbol type, drawn white on grey.
		defineMarker(scintilla, 31, 14, white, grey);
		defineMarker(scintilla, 30, 12, white, grey);
		defineMarker(scintilla, 29, 9, white, grey);
		defineMarker(scintilla, 28, 10, white, grey);
		defineMarker(scintilla, 25, 13, white, grey);
		defineMarker(scintilla, 26, 15, white, grey);
		defineMarker(scintilla, 27, 11, white, grey);
	}

	/**
	 * Sets styles.
	 * 
	 * @param scintilla - Editor control
	 * @param lang - Language specification
	 * @param themeName - name of the theme to be applied
	 */
	public void setStyles(Scintilla scintilla, ScLanguage lang, String themeName) {
		// Clear and create styles
		clearStyle(scintilla, lang, themeName);

		// set defaults
		ScStyle[] styles = null;
		// A theme found by name supplies its styles in place of the default map; otherwise the
		// map's values are used in its iteration order.
		if (themeName != null) {
			ScTheme theme = find(themes, themeName);
			if (theme != null) {
				styles = theme.styles;
			}
		}
		if (styles == null) {
			styles = new ScStyle[this.styles.size()];
			this.styles.values().toArray(styles);
		}

		for (int i = 0; i < styles.length; ++i) {
			ScStyle style = styles[i];
			int sid = style.sid;
			// global styles below 39, except the default style
			if (sid != -1 && sid != 32 && sid < 39) {
				setStyle(scintilla, style, sid);
			}
		}

		// Language styles up to id 255, except 32, are merged with the fallback named by their
		// sid; a same-named theme in the language is applied afterwards, so it wins where both set
		// a value.
		if (lang != null) {
			styles = lang.styles;
			for (int i = 0; i < styles.length; ++i) {
				ScStyle style = styles[i];
				if (style.id <= 255 && style.id != 32) {
					setStyle(scintilla, style, themeName);
				}
			}
			if (themeName != null) {
				ScTheme theme = find(lang.themes, themeName);
				if (theme != null) {
					styles = theme.styles;
					for (int i = 0; i < styles.length; ++i) {
						ScStyle style = styles[i];
						if (style.id <= 255 && style.id != 32) {
							setStyle(scintilla, style, themeName);
						}
					}
				}
			}
		}
	}

	/**
	 * themeName is dereferenced, so every caller checks it for null first.
	 */
	private ScTheme find(ScTheme[] themes, String themeName) {
		// The first theme of that name wins.
		for (int i = 0; i < themes.length; ++i) {
			if (themeName.equals(themes[i].name)) {
				return themes[i];
			}
		}
		return null;
	}

	/**
	 * -1 means unset and takes the fallback: assign(-1, 5) is 5, but assign(0, 5) is 0 because 0
	 * is a real value.
	 */
	private int assign(int value, int fallback) {
		return value == -1 ? fallback : value;
	}

	/**
	 * null means unset and takes the fallback.
	 */
	private Boolean assign(Boolean value, Boolean fallback) {
		return value == null ? fallback : value;
	}

	/**
	 * The fallback is the style whose id equals this style's sid; when sid is -1 or nothing
	 * matches, it is null and the style falls back to itself.
	 */
	private void setStyle(Scintilla scintilla, ScStyle style, String themeName) {
		ScStyle fallback = resolveStyle(style.sid, themeName);
		setStyle(scintilla, style, fallback);
	}

	/**
	 * No fallback merge happens here: only the colours, flags and font this style sets are sent,
	 * and a flag is sent only when TRUE.
	 */
	private void setStyle(Scintilla scintilla, ScStyle style, int sid) {
		// Writes to slot sid, or to style.id when sid is -1.
		int id = sid;
		if (id == -1) {
			id = style.id;
		}
		// Colors
		if (style.foreground != -1)
			scintilla.invoke(2051, id, style.foreground);
		if (style.background != -1)
			scintilla.invoke(2052, id, style.background);

		if (Boolean.TRUE.equals(style.eolfilled))
			scintilla.invoke(2057, id, 1);
		// Font
		if (Boolean.TRUE.equals(style.bold))
			scintilla.invoke(2053, id, 1);
		if (Boolean.TRUE.equals(style.italic))
			scintilla.invoke(2054, id, 1);
		if (Boolean.TRUE.equals(style.underline))
			scintilla.invoke(2059, id, 1);
		setFont(scintilla, id, style.fontName, style.fontSize);
	}

	/*
	 * A blank font name and a size of -1 are not sent.
	 */
	private void setFont(Scintilla scintilla, int id, String fontName, int fontSize) {
		if (fontName != null && fontName.trim().length() > 0)
			scintilla.invoke(2056, id, fontName);
		if (fontSize != -1)
			scintilla.invoke(2055, id, fontSize);
	}

	/**
	 * Each field comes from style unless it is unset (-1, null or a blank font), and then from
	 * fallback; e.g. style foreground -1 with fallback 0x0000FF sends 0x0000FF. The result always
	 * goes to style.id, never to sid.
	 */
	private void setStyle(Scintilla scintilla, ScStyle style, ScStyle fallback) {
		if (fallback == null) {
			fallback = style;
		}

		int id = style.id;

		// Colors
		int fg = assign(style.foreground, fallback.foreground);
		if (fg != -1)
			scintilla.invoke(2051, id, fg);
		int bg = assign(style.background, fallback.background);
		if (bg != -1)
			scintilla.invoke(2052, id, bg);
		Boolean value = assign(style.eolfilled, fallback.eolfilled);
		if (Boolean.TRUE.equals(value))
			scintilla.invoke(2057, id, 1);
		// Font
		value = assign(style.bold, fallback.bold);
		if (Boolean.TRUE.equals(value))
			scintilla.invoke(2053, id, 1);
		value = assign(style.italic, fallback.italic);
		if (Boolean.TRUE.equals(value))
			scintilla.invoke(2054, id, 1);
		value = assign(style.underline, fallback.underline);
		if (Boolean.TRUE.equals(value))
			scintilla.invoke(2059, id, 1);
		String fontName = style.fontName;
		if (fontName == null || fontName.trim().length() == 0)
			fontName = fallback.fontName;
		setFont(scintilla, id, fontName, assign(style.fontSize, fallback.fontSize));
	}

	/**
	 * Matches a style's id against sid, in the named theme first and then in the default map, so a
	 * language style with sid 5 inherits from the global style with id 5.
	 */
	private ScStyle resolveStyle(int sid, String themeName) {
		if (sid != -1) {
			// search theme
			if (themeName != null) {
				ScTheme theme = find(themes, themeName);
				if (theme != null) {
					ScStyle[] styles = theme.styles;
					for (int i = 0; i < styles.length; ++i) {
						ScStyle s = styles[i];
						if (s.id == sid) {
							return s;
						}
					}
				}
			}
			// search default
			for (Iterator iterator = styles.values().iterator(); iterator.hasNext();) {
				ScStyle style = (ScStyle) iterator.next();
				if (style.id == sid) {
					return style;
				}
			}
		}
		return null;
	}

	/**
	 * Unlike resolveStyle, this matches on each style's sid, so an id of 32 finds the style
	 * declared with sid 32.
	 */
	private ScStyle getGlobalStyle(int id, String themeName) {
		if (id != -1) {
			// search theme
			if (themeName != null) {
				ScTheme theme = find(themes, themeName);
				if (theme != null) {
					ScStyle[] styles = theme.styles;
					for (int i = 0; i < styles.length; ++i) {
						ScStyle s = styles[i];
						if (s.sid == id) {
							return s;
						}
					}
				}
			}
			// search default
			for (Iterator iterator = styles.values().iterator(); iterator.hasNext();) {
				ScStyle style = (ScStyle) iterator.next();
				if (style.sid == id) {
					return style;
				}
			}
		}
		return null;
	}

	/**
	 * A reference such as "cpp:0" returns keyword 0 of the language named cpp. An unknown language
	 * or a missing refId returns the keyword itself, and only one level of reference is followed.
	 */
	private ScKeyword resolve(ScLanguage lang, ScKeyword kword) {
		if (kword.reference != null) {
			lang = getLanguage(kword.reference);
			if (lang == null) {
				return kword;
			}
			ScKeyword[] kwords = lang.keywords;
			for (int i = 0; i < kwords.length; ++i) {
				ScKeyword keyword = kwords[i];
				if (keyword.id == kword.refId) {
					return keyword;
				}
			}
		}
		return kword;
	}
}
