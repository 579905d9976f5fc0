/*
 * Serializes a DOM element tree to a Writer as indented XML. The public print writes the
 * declaration and then recurses through the private print, which puts each element on its own line
 * and passes attribute values and text through escape. The encoding named in the declaration is
 * fixed when the object is built. print only flushes, so close must be called to release the
 * underlying writer.
 */
package com.cyroro.idldt.ui;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes a DOM element with its attributes, text and child elements as XML text, after an XML
 * declaration, one element a line, each level indented by three spaces.
 */
public class DOMWriter {

	private static final String INDENT = "   "; //$NON-NLS-1$

	private final PrintWriter m_out;
	private final String m_encoding;

	/**
	 * @param writer Where the text goes. The declaration names its encoding when it is an
	 * {@link OutputStreamWriter}, else UTF-8.
	 */
	public DOMWriter(Writer writer) {
		m_out = new PrintWriter(writer);
		// getEncoding returns a historical name such as UTF8; Charset.forName(...).name() turns it
		// into the canonical name, such as UTF-8, used in the declaration.
		m_encoding = writer instanceof OutputStreamWriter
				? Charset.forName(((OutputStreamWriter) writer).getEncoding()).name() : "UTF-8"; //$NON-NLS-1$
	}

	/**
	 * Writes the declaration, then the element.
	 *
	 * @param element The root element.
	 */
	public void print(Element element) {
		m_out.println("<?xml version=\"1.0\" encoding=\"" + m_encoding + "\"?>"); //$NON-NLS-1$ //$NON-NLS-2$
		print(element, ""); //$NON-NLS-1$
		// Flushing here makes the text reach the target writer even before close is called.
		m_out.flush();
	}

	/**
	 * Flushes and closes the writer.
	 */
	public void close() {
		m_out.close();
	}

	private void print(Element element, String indent) {
		StringBuilder tag = new StringBuilder(indent).append('<').append(element.getTagName());
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			tag.append(' ').append(attribute.getNodeName()).append("=\"") //$NON-NLS-1$
					.append(escape(attribute.getNodeValue(), true)).append('"');
		}
		NodeList children = element.getChildNodes();
		// One pass decides the layout: any child element makes the element span several lines,
		// otherwise all text and CDATA children are joined into one string. Comments and other
		// node kinds are not written.
		boolean hasElements = false;
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE)
				hasElements = true;
			else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
				text.append(child.getNodeValue());
		}
		String end = "</" + element.getTagName() + '>'; //$NON-NLS-1$
		if (!hasElements) {
			// Text-only content stays on the element's line, as it is; no content closes the tag.
			m_out.println(text.length() == 0 ? tag + "/>" : tag + ">" + escape(text.toString(), false) + end); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		// With child elements, whitespace-only text nodes are dropped and other text nodes are
		// trimmed, each written on its own line one level deeper.
		m_out.println(tag + ">"); //$NON-NLS-1$
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE)
				print((Element) child, indent + INDENT);
			else if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().length() > 0)
				m_out.println(indent + INDENT + escape(child.getNodeValue().trim(), false));
		}
		m_out.println(indent + end);
	}

	/**
	 * @param text Text of an attribute or an element.
	 * @param attribute True for an attribute, whose quotes and line ends are escaped too.
	 * @return The text with XML's special characters as entities.
	 */
	static String escape(String text, boolean attribute) {
		StringBuilder out = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&': out.append("&amp;"); break; //$NON-NLS-1$
			case '<': out.append("&lt;"); break; //$NON-NLS-1$
			case '>': out.append("&gt;"); break; //$NON-NLS-1$
			// Quotes and line ends need escaping only inside the double-quoted attribute values;
			// there a line end becomes a character reference, so an XML parser keeps it instead of
			// normalizing it to a space.
			case '"': out.append(attribute ? "&quot;" : "\""); break; //$NON-NLS-1$ //$NON-NLS-2$
			case '\n': out.append(attribute ? "&#10;" : "\n"); break; //$NON-NLS-1$ //$NON-NLS-2$
			case '\r': out.append(attribute ? "&#13;" : "\r"); break; //$NON-NLS-1$ //$NON-NLS-2$
			default: out.append(c);
			}
		}
		return out.toString();
	}
}
