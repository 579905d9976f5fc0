/*
 * Acts as the root node: its children are the routines, structures and system variables created
 * while filling it, and its own range covers the whole text. Lookups scan those children by type,
 * by type and name, or by offset; getElementAt descends to the innermost node, while getRoutineAt
 * and getRoutineClosestTo look only at routines. The file is the only field replaced after
 * construction, through setDOMFile.
 */
package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IDOMFile;
import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.IIDLRoutine;
import com.cyroro.idldt.core.dom.IIDLStructure;
import com.cyroro.idldt.core.dom.ISourceCodeRange;

import java.util.ArrayList;

import org.eclipse.core.resources.IResource;

/**
 * The code model of one .pro text, or of the interpreter's catalog. A unit is filled once, by
 * {@link #parse(String, IDOMFile, String)} or by the catalog reader, and not changed after; a
 * changed text gives a new unit.
 */
public class IDLCompilationUnit extends DOMNode implements IIDLCompilationUnit {

	private IDOMFile m_file;
	/**
	 * -1 means no main program has been recorded; hasMainProg and getMainProgSourceRange both test
	 * this.
	 */
	private int m_mainOffset = -1;
	private int m_mainLength;

	/**
	 * Makes an empty unit, e.g. to stand for a "@file" batch reference.
	 * @param name The unit's name.
	 */
	public IDLCompilationUnit(String name) {
		this(name, null);
	}

	/**
	 * @param name The unit's name, the file name for a file.
	 * @param file The file, or null.
	 */
	IDLCompilationUnit(String name, IDOMFile file) {
		super(null, name, COMPILATION_UNIT, 0, 0, 0, 0);
		m_file = file;
	}

	/**
	 * @param name The unit's name.
	 * @param file The file the text comes from, or null.
	 * @param text The .pro text.
	 * @return A new unit holding what the text defines up to its first fault.
	 */
	public static IDLCompilationUnit parse(String name, IDOMFile file, String text) {
		IDLCompilationUnit cu = new IDLCompilationUnit(name, file);
		// The range is set before parsing so the unit holds every offset of the text, which
		// getElementAt needs in order to return anything.
		cu.setSourceEnd(text.length());
		new ProParser(cu, text).parse();
		return cu;
	}

	public IIDLRoutine[] getRoutines() {
		return childrenOfType(ROUTINE, new IIDLRoutine[0]);
	}

	public boolean hasRoutine() {
		return getRoutines().length > 0;
	}

	public IIDLStructure[] getStructures() {
		return childrenOfType(STRUCTURE, new IIDLStructure[0]);
	}

	public boolean hasMainProg() {
		return m_mainOffset >= 0;
	}

	public ISourceCodeRange getMainProgSourceRange() {
		return m_mainOffset >= 0 ? new SourceCodeRange(m_mainOffset, m_mainLength) : null;
	}

	/**
	 * @param offset Start of the main program.
	 * @param length Its length.
	 */
	void setMainProgRange(int offset, int length) {
		m_mainOffset = offset;
		m_mainLength = length;
	}

	public ArrayList<IDOMNode> getChildrenOfType(int elementType) {
		ArrayList<IDOMNode> list = new ArrayList<IDOMNode>();
		for (DOMNode child : children()) {
			if (child.getElementType() == elementType) {
				list.add(child);
			}
		}
		return list;
	}

	public IDOMNode getChildOfTypeAndName(int elementType, String name) {
		for (DOMNode child : children()) {
			// Names compare ignoring case, and the first match in source order wins.
			if (child.getElementType() == elementType && child.getElementName().equalsIgnoreCase(name)) {
				return child;
			}
		}
		return null;
	}

	public IDOMNode getElementAt(int offset) {
		return contains(offset) ? innermostAt(offset) : null;
	}

	public IIDLRoutine getRoutineAt(int offset) {
		for (IIDLRoutine routine : getRoutines()) {
			// Returns the first routine in source order whose range holds the offset, its end
			// included.
			if (((DOMNode) routine).contains(offset)) {
				return routine;
			}
		}
		return null;
	}

	public IIDLRoutine getRoutineClosestTo(int offset) {
		IIDLRoutine closest = null;
		int best = Integer.MAX_VALUE;
		for (IIDLRoutine routine : getRoutines()) {
			ISourceCodeRange range = routine.getSourceRange();
			int end = range.getOffset() + range.getLength();
			// The distance is zero inside a routine, else the gap to its nearer edge. Offset 50
			// with routines spanning 0..40 and 70..90 gives 10 and 20, so the first wins; ties
			// keep the earlier routine.
			int distance = offset < range.getOffset() ? range.getOffset() - offset : Math.max(0, offset - end);
			if (distance < best) {
				best = distance;
				closest = routine;
			}
		}
		return closest;
	}

	public IDOMFile getDOMFile() {
		return m_file;
	}

	public void setDOMFile(IDOMFile file) {
		m_file = file;
	}

	public IResource getResource() {
		return m_file != null ? m_file.getResource() : null;
	}

	public boolean isResource() {
		return getResource() != null;
	}
}
