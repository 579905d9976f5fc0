/*
 * Each node records its ranges and adds itself to its parent's child list in its constructor, so a
 * tree is built just by constructing nodes top-down in source order. Queries walk that tree:
 * getAncestor climbs parents, while childrenOfType and innermostAt scan children. The source
 * length is the only range that can change after construction, through setSourceEnd.
 */
package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IDOMFile;
import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.ISourceCodeRange;
import com.cyroro.idldt.core.dom.ISourceCodeReference;

import java.lang.reflect.Array;
import java.util.ArrayList;

/**
 * Base of the code model's nodes: name, element type, parent, children in source order, and the
 * ranges of the whole node and of its name. A node joins the children of its parent when it is
 * made.
 */
public abstract class DOMNode implements IDOMNode, ISourceCodeReference {

	private final String m_name;
	private final int m_type;
	private final IDOMNode m_parent;
	/**
	 * Filled only by the constructors of child nodes, so the order here is the order in which they
	 * were constructed.
	 */
	private final ArrayList<DOMNode> m_children = new ArrayList<DOMNode>();
	private int m_sourceOffset;
	private int m_sourceLength;
	private final int m_nameOffset;
	private final int m_nameLength;

	/**
	 * @param parent The parent node, or null.
	 * @param name The element name.
	 * @param type The element type.
	 * @param sourceOffset Offset of the whole node.
	 * @param sourceLength Length of the whole node.
	 * @param nameOffset Offset of the name.
	 * @param nameLength Length of the name.
	 */
	protected DOMNode(IDOMNode parent, String name, int type, int sourceOffset, int sourceLength,
			int nameOffset, int nameLength) {
		m_name = name;
		m_type = type;
		m_parent = parent;
		m_sourceOffset = sourceOffset;
		m_sourceLength = sourceLength;
		m_nameOffset = nameOffset;
		m_nameLength = nameLength;
		// Only a DOMNode parent keeps children, so a node whose parent is another IDOMNode can be
		// reached upward but not downward.
		if (parent instanceof DOMNode) {
			((DOMNode) parent).m_children.add(this);
		}
	}

	public String getElementName() {
		return m_name;
	}

	public int getElementType() {
		return m_type;
	}

	public IDOMNode getParent() {
		return m_parent;
	}

	public IDOMNode getAncestor(int elementType) {
		for (IDOMNode node = m_parent; node != null; node = node.getParent()) {
			if (node.getElementType() == elementType) {
				return node;
			}
		}
		// Structures and system variables hang from the unit, but lie in the routine defining them.
		if (elementType == ROUTINE && m_type != ROUTINE && m_type != COMPILATION_UNIT && m_sourceLength > 0) {
			IIDLCompilationUnit cu = getCompilationUnit();
			if (cu != null) {
				return cu.getRoutineAt(m_sourceOffset);
			}
		}
		return null;
	}

	public ISourceCodeRange getSourceRange() {
		return new SourceCodeRange(m_sourceOffset, m_sourceLength);
	}

	/**
	 * @return The range of the name.
	 */
	public ISourceCodeRange getNameRange() {
		return new SourceCodeRange(m_nameOffset, m_nameLength);
	}

	/**
	 * @return The compilation unit above this node, or null.
	 */
	public IIDLCompilationUnit getCompilationUnit() {
		return (IIDLCompilationUnit) getAncestor(COMPILATION_UNIT);
	}

	/**
	 * @return The canonical path of the compilation unit's file, or null.
	 */
	String getUnitPath() {
		IIDLCompilationUnit cu = getCompilationUnit();
		IDOMFile file = cu != null ? cu.getDOMFile() : null;
		return file != null ? file.getCanonicalPath() : null;
	}

	/**
	 * Sets where the node ends, for a node whose end is found after it was made.
	 * @param end The offset just past the node.
	 */
	void setSourceEnd(int end) {
		// The length is clamped at zero, so an end before the start (end 5, offset 10) gives
		// length 0 rather than a negative length.
		m_sourceLength = Math.max(0, end - m_sourceOffset);
	}

	/**
	 * @param type An element type.
	 * @param array An empty array of the wanted component type.
	 * @return The children of that type.
	 */
	@SuppressWarnings("unchecked")
	<T> T[] childrenOfType(int type, T[] array) {
		ArrayList<Object> list = new ArrayList<Object>();
		for (DOMNode child : m_children) {
			if (child.m_type == type) {
				list.add(child);
			}
		}
		// The array is built by reflection from the component type of the given empty array, so
		// callers get, say, an IIDLRoutine[] rather than Object[]. The given array itself is not
		// filled.
		return list.toArray((T[]) Array.newInstance(array.getClass().getComponentType(), list.size()));
	}

	/**
	 * @return The children, in source order (the list itself).
	 */
	ArrayList<DOMNode> children() {
		return m_children;
	}

	/**
	 * @param offset A character offset.
	 * @return True when the offset lies in the node or just past its end.
	 */
	boolean contains(int offset) {
		// The end is inclusive, so a caret just past the last character (offset 110 for offset 100
		// and length 10) still counts as inside.
		return offset >= m_sourceOffset && offset <= m_sourceOffset + m_sourceLength;
	}

	/**
	 * @param offset A character offset inside this node.
	 * @return The shortest descendant holding the offset, or this node.
	 */
	DOMNode innermostAt(int offset) {
		DOMNode best = null;
		for (DOMNode child : m_children) {
			if (child.contains(offset)) {
				DOMNode node = child.innermostAt(offset);
				// Among overlapping children the shortest wins; on equal lengths the earlier child
				// is kept because the comparison is strict.
				if (best == null || node.m_sourceLength < best.m_sourceLength) {
					best = node;
				}
			}
		}
		return best != null ? best : this;
	}

	/**
	 * @param text Plain text.
	 * @return The text with the HTML special characters escaped.
	 */
	static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public String toString() {
		return m_name;
	}
}
