/*
 * Models a PRO or FUNCTION routine as a node whose parameter and keyword children are selected by
 * type on each call. The class part of a method stays in the element name ("Class::method"), and
 * the accessors split it out. ProParser sets the comment. getDocString combines the calling
 * sequence, that comment, the optional description and the file path into HTML.
 */
package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLKeyword;
import com.cyroro.idldt.core.dom.IIDLParameter;
import com.cyroro.idldt.core.dom.IIDLRoutine;

/**
 * A procedure or function with its parameters, keywords and comment.
 */
public class IDLRoutine extends DOMNode implements IIDLRoutine {

	private final boolean m_function;
	private boolean m_reservedWord;
	private String m_description;
	private String m_comment;
	private boolean m_idldoc;

	/**
	 * @param parent The compilation unit, or null.
	 * @param name The name, "Class::method" for a method.
	 * @param isFunction True for a function.
	 * @param sourceOffset Offset of the PRO or FUNCTION word.
	 * @param sourceLength Length up to the end of the closing END.
	 * @param nameOffset Offset of the name.
	 * @param nameLength Length of the name.
	 */
	public IDLRoutine(IDOMNode parent, String name, boolean isFunction, int sourceOffset, int sourceLength,
			int nameOffset, int nameLength) {
		super(parent, name, ROUTINE, sourceOffset, sourceLength, nameOffset, nameLength);
		m_function = isFunction;
	}

	public String getRoutineName() {
		String name = getElementName();
		int index = name.indexOf("::");
		// For "Point::Draw" the index is 5 and the result is "Draw". A name without "::" comes
		// back whole.
		return index < 0 ? name : name.substring(index + 2);
	}

	public boolean isFunction() {
		return m_function;
	}

	public boolean isClassMethod() {
		// Tests > 0 rather than >= 0, so a name that starts with "::" does not count as a method.
		return getElementName().indexOf("::") > 0;
	}

	public boolean isReservedWord() {
		return m_reservedWord;
	}

	/**
	 * @param reservedWord True for a reserved word of the catalog.
	 */
	void setReservedWord(boolean reservedWord) {
		m_reservedWord = reservedWord;
	}

	public String getDescription() {
		return m_description;
	}

	/**
	 * @param description The catalog's description, or null.
	 */
	void setDescription(String description) {
		m_description = description;
	}

	/**
	 * @param comment The comment lines without their ';', joined by newlines.
	 * @param idldoc True for an IDLdoc block (";+" to ";-"), false for a plain comment.
	 */
	void setComment(String comment, boolean idldoc) {
		m_comment = comment;
		m_idldoc = idldoc;
	}

	/**
	 * @return True when an IDLdoc block documents the routine.
	 */
	public boolean hasIDLDOC() {
		return m_idldoc;
	}

	public String getFilename() {
		return getUnitPath();
	}

	public IIDLParameter[] getParameters() {
		// The array is rebuilt from the children on every call, and the counting methods below
		// build it again just to take its length.
		return childrenOfType(PARAMETER, new IIDLParameter[0]);
	}

	public IIDLKeyword[] getKeywords() {
		return childrenOfType(KEYWORD, new IIDLKeyword[0]);
	}

	public int getNumberOfParameters() {
		return getParameters().length;
	}

	public int getNumberOfKeywords() {
		return getKeywords().length;
	}

	/**
	 * @return The calling sequence, e.g. "Result = NAME(a, KEY=key)" or "obj->Class::m, a".
	 */
	String getCallingSequence() {
		StringBuilder args = new StringBuilder();
		// Parameters are written before keywords, whatever their order in the header.
		for (IIDLParameter p : getParameters()) {
			args.append(", ").append(p.getElementName());
		}
		for (IIDLKeyword k : getKeywords()) {
			// The cast relies on every KEYWORD child being an IDLKeyword, which is how ProParser
			// creates them.
			args.append(", ").append(((IDLKeyword) k).getUsage());
		}
		String name = (isClassMethod() ? "Obj->" : "") + getElementName();
		if (!m_function) {
			return name + args;
		}
		// args starts with ", ", so substring(2) drops it. A function F with parameter a and
		// keyword KEY=k gives "Result = F(a, KEY=k)". A procedure P keeps the comma and gives "P,
		// a, KEY=k".
		return "Result = " + name + "(" + (args.length() > 0 ? args.substring(2) : "") + ")";
	}

	public String getDocString(boolean fullHTML) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("<b>").append(html(getCallingSequence())).append("</b>");
		if (m_idldoc) {
			// An IDLdoc block is rendered as reStructuredText. A plain comment is escaped and
			// wrapped in pre so its line breaks survive.
			buffer.append(new RestructuredTextDOMTree(m_comment).toHTML(fullHTML));
		} else if (m_comment != null) {
			buffer.append("<pre>").append(html(m_comment)).append("</pre>");
		}
		if (m_description != null) {
			buffer.append(fullHTML ? "<p>" : "<br>").append(html(m_description));
		}
		String file = getFilename();
		if (file != null) {
			buffer.append(fullHTML ? "<p><i>" : "<br><i>").append(html(file)).append("</i>");
		}
		return buffer.toString();
	}

	public int compareTo(IIDLRoutine other) {
		// Names compare ignoring case, and only equal names fall through to comparing the file
		// paths.
		int result = getElementName().compareToIgnoreCase(other.getElementName());
		if (result != 0) {
			return result;
		}
		String file = getFilename();
		String otherFile = other.getFilename();
		if (file == null || otherFile == null) {
			// A routine without a file sorts after one that has a file, and two without files
			// compare equal.
			return file == otherFile ? 0 : (file == null ? 1 : -1);
		}
		return file.compareTo(otherFile);
	}
}
