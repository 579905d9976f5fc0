/*
 * Parses an IDLdoc comment line by line into a two-level tree, then renders the tree as HTML and
 * offers prefix matches of tag and attribute names. The root holds the text before the first tag.
 * Sections hang under the root, and entries hang under the four listing sections. As the
 * constructor walks the lines, it keeps the open section, the open entry and their indents. Each
 * line's kind follows from whether it matches a tag, which section is open, and how its indent
 * compares with the section's and the first entry's. Sections with the same name in any case merge
 * into one. The static lookups need no instance.
 */
package com.cyroro.idldt.core.internal.dom;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tree of an IDLdoc comment: its description, then a section per tag, and in the sections
 * that list names (Params, Keywords, Fields, Properties) an entry per name with its attributes
 * and text. Tags are read in restructured-text form (":Params:" with the entries indented below
 * it, "name : in, required" then their text indented further) and in the older "@param name
 * {in} text" form. The class also lists the tags and attributes that content assist offers.
 */
public class RestructuredTextDOMTree {

	/** Flag of {@link #findIDLdocTags(String, int)}: the tags of a file comment. */
	public static final int FILE_TAGS = 1;
	/** Flag of {@link #findIDLdocTags(String, int)}: the tags of a routine comment. */
	public static final int ROUTINE_TAGS = 2;

	private static final String[] FILE_TAG_NAMES = { ":Author:", ":Bugs:", ":Categories:", ":Copyright:",
			":Description:", ":Examples:", ":Hidden:", ":History:", ":Private:", ":Properties:", ":Requires:",
			":Restrictions:", ":Todo:", ":Uses:", ":Version:" };
	private static final String[] ROUTINE_TAG_NAMES = { ":Abstract:", ":Author:", ":Bugs:", ":Categories:",
			":Copyright:", ":Description:", ":Examples:", ":Fields:", ":Hidden:", ":History:", ":Inherits:",
			":Keywords:", ":Obsolete:", ":Params:", ":Post:", ":Pre:", ":Private:", ":Requires:", ":Restrictions:",
			":Returns:", ":Todo:", ":Uses:", ":Version:" };
	private static final String[] ATTRIBUTES = { "boolean", "default", "hidden", "in", "obsolete", "optional",
			"out", "private", "required", "type" };
	/**
	 * Matches a whole trimmed line. ":Returns: the sum" gives group 1 "Returns" and group 2 "the
	 * sum". Whitespace after the closing colon is skipped.
	 */
	private static final Pattern TAG = Pattern.compile(":([A-Za-z_ ]+):\\s*(.*)");

	/** A section, or an entry of a section. */
	private static final class Node {
		final String m_name;
		/**
		 * For a restructured entry this is the text after its first colon. For an "@" entry it is
		 * its brace groups joined with ", ".
		 */
		String m_attributes = "";
		final StringBuilder m_text = new StringBuilder();
		final ArrayList<Node> m_entries = new ArrayList<Node>();

		Node(String name) {
			m_name = name;
		}

		/**
		 * Joins lines into paragraphs. A nonblank line follows a space, unless the text is empty
		 * or ends with a newline. A blank line ends the paragraph with one newline, never two in a
		 * row and never at the start. For example, "a", "b", "", "c" gives "a b\nc".
		 */
		void append(String line) {
			if (line.isEmpty()) {
				if (m_text.length() > 0 && m_text.charAt(m_text.length() - 1) != '\n') {
					m_text.append('\n');
				}
			} else {
				m_text.append(m_text.length() == 0 || m_text.charAt(m_text.length() - 1) == '\n' ? "" : " ").append(line);
			}
		}
	}

	private final Node m_root = new Node("");

	/**
	 * @param comment The comment lines without their ';', separated by newlines.
	 */
	public RestructuredTextDOMTree(String comment) {
		Node section = null;
		Node entry = null;
		int sectionIndent = 0;
		// -1 means no entry yet in the open section; the first entry line sets it.
		int entryIndent = -1;
		for (String raw : comment.split("\n")) {
			// Tabs count as four spaces, so indents compare as columns.
			String line = raw.replace("\t", "    ");
			String text = line.trim();
			int indent = text.isEmpty() ? 0 : line.indexOf(text.charAt(0));
			Matcher tag = TAG.matcher(text);
			// A lone "@" is plain text, not a tag.
			if (tag.matches() || (text.startsWith("@") && text.length() > 1)) {
				String name;
				String rest;
				if (tag.matches()) {
					name = tag.group(1).trim();
					rest = tag.group(2);
				} else {
					String[] words = text.substring(1).split("\\s+", 2);
					name = sectionName(words[0]);
					rest = words.length > 1 ? words[1] : "";
				}
				// A repeated tag reopens its section, so new text and entries add to it. Any open
				// entry is closed.
				section = section(name);
				sectionIndent = indent;
				entryIndent = -1;
				entry = null;
				// In "@" form a listing tag carries its entry on the same line. "@param x
				// {in}{required} The x." gives entry "x", attributes "in, required" and text "The
				// x.". Setting entryIndent to the tag's own indent means no later line can pass
				// the check that opens a restructured entry, so indented lines continue this
				// entry's text.
				if (text.startsWith("@") && isListing(name) && !rest.isEmpty()) {
					String[] words = rest.split("\\s+", 2);
					entry = new Node(words[0]);
					section.m_entries.add(entry);
					entryIndent = indent;
					rest = words.length > 1 ? words[1] : "";
					// Peels leading brace groups one at a time. An unclosed "{" stays in the text.
					while (rest.startsWith("{") && rest.indexOf('}') > 0) {
						int close = rest.indexOf('}');
						entry.m_attributes += (entry.m_attributes.isEmpty() ? "" : ", ") + rest.substring(1, close).trim();
						rest = rest.substring(close + 1).trim();
					}
					entry.append(rest);
				} else {
					section.append(rest.trim());
				}
			} else if (section == null) {
				// Lines before any tag form the description.
				m_root.append(text);
			} else if (isListing(section.m_name) && !text.isEmpty() && indent > sectionIndent
					&& (entryIndent < 0 || indent <= entryIndent)) {
				// A line at or above the first entry's indent opens an entry. The bound can only
				// stay or shrink, and deeper lines become that entry's text. "name : in, required"
				// gives name "name" and attributes "in, required". A line with no colon, or with
				// the colon first, is all name and has no attributes.
				entryIndent = indent;
				int colon = text.indexOf(':');
				entry = new Node(colon > 0 ? text.substring(0, colon).trim() : text);
				entry.m_attributes = colon > 0 ? text.substring(colon + 1).trim() : "";
				section.m_entries.add(entry);
			} else if (entry != null) {
				// Blank lines also land here and become paragraph breaks in the entry.
				entry.append(text);
			} else {
				section.append(text);
			}
		}
	}

	/** @return The section of that name, added when new. */
	private Node section(String name) {
		// The case-insensitive match lets ":Params:" and "@param", which maps to "Params", share
		// one section. The section keeps the spelling seen first.
		for (Node n : m_root.m_entries) {
			if (n.m_name.equalsIgnoreCase(name)) {
				return n;
			}
		}
		Node n = new Node(name);
		m_root.m_entries.add(n);
		return n;
	}

	/** @return The section name of an "@tag": "param" gives "Params". */
	private static String sectionName(String atTag) {
		// "PARAM" gives "Params", "property" gives "Properties", and "returns" gives "Returns". "@
		// x" yields an empty name, which is kept as it is.
		String tag = atTag.toLowerCase(Locale.ROOT);
		if (tag.equals("param") || tag.equals("keyword") || tag.equals("field") || tag.equals("property")) {
			tag = tag.equals("property") ? "properties" : tag + "s";
		}
		return tag.isEmpty() ? tag : Character.toUpperCase(tag.charAt(0)) + tag.substring(1);
	}

	private static boolean isListing(String section) {
		String s = section.toLowerCase(Locale.ROOT);
		return s.equals("params") || s.equals("keywords") || s.equals("fields") || s.equals("properties");
	}

	/**
	 * @return The text before the first tag.
	 */
	public String getDescription() {
		return m_root.m_text.toString().trim();
	}

	/**
	 * @param fullHTML True for a full HTML viewer (paragraphs), false for simple HTML (line breaks).
	 * @return The comment as HTML: description, then each section with its entries.
	 */
	public String toHTML(boolean fullHTML) {
		// Each block, description or section, is introduced by this marker.
		String paragraph = fullHTML ? "<p>" : "<br>";
		StringBuilder b = new StringBuilder();
		if (!getDescription().isEmpty()) {
			b.append(paragraph).append(text(m_root));
		}
		for (Node section : m_root.m_entries) {
			b.append(paragraph).append("<b>").append(DOMNode.html(section.m_name)).append(":</b> ").append(text(section));
			if (!section.m_entries.isEmpty()) {
				b.append("<dl>");
				for (Node e : section.m_entries) {
					// Attributes go in the <dd>: the hover's presenter cannot show italic inside the bold <dt>.
					b.append("<dt>").append(DOMNode.html(e.m_name)).append("</dt><dd>");
					if (!e.m_attributes.isEmpty()) {
						b.append("<i>(").append(DOMNode.html(e.m_attributes)).append(")</i> ");
					}
					b.append(text(e)).append("</dd>");
				}
				b.append("</dl>");
			}
		}
		return b.toString();
	}

	private static String text(Node node) {
		// The newlines are replaced after escaping, so the inserted "<br>" is not passed through
		// DOMNode.html.
		return DOMNode.html(node.m_text.toString().trim()).replace("\n", "<br>");
	}

	/**
	 * @param prefix The start of a tag, with or without its ':', any case; "" for all.
	 * @param flags {@link #FILE_TAGS}, {@link #ROUTINE_TAGS} or both.
	 * @return The matching tags (":Params:"), sorted, each once.
	 */
	public static String[] findIDLdocTags(String prefix, int flags) {
		// The TreeSet sorts and drops duplicates, so ":Author:", which is in both lists, appears
		// once. Flags of 0 give an empty array.
		TreeSet<String> found = new TreeSet<String>();
		if ((flags & FILE_TAGS) != 0) {
			addMatches(FILE_TAG_NAMES, prefix, found);
		}
		if ((flags & ROUTINE_TAGS) != 0) {
			addMatches(ROUTINE_TAG_NAMES, prefix, found);
		}
		return found.toArray(new String[found.size()]);
	}

	/**
	 * @param prefix The start of an attribute of a parameter or keyword entry, any case.
	 * @return The matching attributes ("required", "type"), sorted.
	 */
	public static String[] findIDLdocAttributes(String prefix) {
		TreeSet<String> found = new TreeSet<String>();
		addMatches(ATTRIBUTES, prefix, found);
		return found.toArray(new String[found.size()]);
	}

	private static void addMatches(String[] names, String prefix, TreeSet<String> found) {
		// A null prefix acts as "" and matches all. The leading colon is ignored on both sides and
		// case does not matter, so "par" and ":PAR" both match ":Params:".
		String p = prefix == null ? "" : prefix.trim().toLowerCase(Locale.ROOT);
		p = p.startsWith(":") ? p.substring(1) : p;
		for (String name : names) {
			String n = name.toLowerCase(Locale.ROOT);
			if ((n.startsWith(":") ? n.substring(1) : n).startsWith(p)) {
				found.add(name);
			}
		}
	}
}
