/*
 * Finds the code model elements an editor could open for a name. It asks the active manager for
 * routines first and falls back to structures, keeping only members that belong to a file.
 */
package com.cyroro.idldt.proeditor.utils;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLCUMember;
import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.core.internal.dom.IDLDOMManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the elements of the active IDL code model that an editor can open: the routines of that
 * name that come from a file, or, when there are none, the structures of that name that do.
 */
public class ProDOMFinder {
	/**
	 * @param name The name, "Class::method" for a method.
	 * @param findFlags An OR of the FIND_ flags of {@link IIDLDOMManager}.
	 * @return The elements found, or null when there are none.
	 */
	public IDOMNode[] findByName(String name, int findFlags) {
		IIDLDOMManager manager = IDLDOMManager.getActiveManager();
		if (manager == null || name == null || name.length() == 0)
			return null;
		List<IDOMNode> nodes = new ArrayList<IDOMNode>();
		addWithFile(nodes, manager.findRoutines(name, findFlags));
		// Structures are asked for only when no routine with a file was found, so a routine of the
		// same name always wins.
		if (nodes.isEmpty())
			addWithFile(nodes, manager.findStructures(name, findFlags));
		return nodes.isEmpty() ? null : nodes.toArray(new IDOMNode[nodes.size()]);
	}

	private static void addWithFile(List<IDOMNode> nodes, IIDLCUMember[] members) {
		if (members == null)
			return;
		for (IIDLCUMember member : members) {
			// Members without a compilation unit have no file to open and are skipped.
			if (member.getCompilationUnit() != null)
				nodes.add(member);
		}
	}
}
