/*
 * Built in two passes over the given structures: the first makes a node for each and indexes the
 * first structure of each lower-cased name, and the second links every INHERITS field to the node
 * of that name. Before linking, inherits checks that the child is not already reachable from the
 * would-be parent, which keeps the graph free of cycles. getNode maps structures of an older parse
 * back onto this graph.
 */
package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IIDLField;
import com.cyroro.idldt.core.dom.IIDLStructure;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Vector;

/**
 * The inheritance graph of the known structures: a node per structure, linked to the
 * structures its INHERITS entries name (its superclasses) and to those naming it (its
 * subclasses). A name is resolved to the first structure of that name in the order given
 * (user files, library, catalog); an entry that would close a cycle is left out.
 */
public class DOMStructureGraph {

	/** Which neighbours of a node a hierarchy shows as its children. */
	public enum Orientation {
		/** The structures inheriting the node. */
		SUBCLASSES,
		/** The structures the node inherits. */
		SUPERCLASSES
	}

	/** A structure with its direct superclasses and subclasses. */
	public static class GraphNode {
		/** The structure, or null for an empty node. */
		public IIDLStructure m_structure;
		/** The structures this one inherits, in declaration order. */
		public Vector<GraphNode> m_superclasses = new Vector<GraphNode>();
		/** The structures inheriting this one. */
		public Vector<GraphNode> m_subclasses = new Vector<GraphNode>();

		/**
		 * @param structure The structure, or null.
		 */
		public GraphNode(IIDLStructure structure) {
			m_structure = structure;
		}

		public String toString() {
			return m_structure != null ? m_structure.getElementName() : "";
		}
	}

	private final IdentityHashMap<IIDLStructure, GraphNode> m_nodes = new IdentityHashMap<IIDLStructure, GraphNode>();
	private final HashMap<String, GraphNode> m_byName = new HashMap<String, GraphNode>();

	/**
	 * @param structures The structures, in the order names are resolved.
	 */
	public DOMStructureGraph(IIDLStructure[] structures) {
		for (IIDLStructure s : structures) {
			GraphNode node = new GraphNode(s);
			m_nodes.put(s, node);
			// putIfAbsent keeps the earliest structure of a name, so a user file's definition
			// hides a library or catalog one of the same name.
			m_byName.putIfAbsent(key(s.getElementName()), node);
		}
		for (IIDLStructure s : structures) {
			GraphNode node = m_nodes.get(s);
			for (IIDLField f : s.getFields()) {
				GraphNode superNode = f.isInherit() ? m_byName.get(key(f.getInheritedStructure())) : null;
				// The contains test drops a repeated INHERITS of the same structure. The inherits
				// test refuses a loop: with A inheriting B linked first, B inheriting A is refused
				// because A already reaches B, and a structure inheriting itself is refused at
				// once.
				if (superNode != null && !node.m_superclasses.contains(superNode) && !inherits(superNode, node)) {
					node.m_superclasses.add(superNode);
					superNode.m_subclasses.add(node);
				}
			}
		}
	}

	private static String key(String name) {
		return name.toLowerCase(Locale.ROOT);
	}

	/** @return True when ancestor is from itself or one of its superclasses, direct or not. */
	private static boolean inherits(GraphNode from, GraphNode ancestor) {
		// The recursion follows only superclass links, and those never form a cycle.
		if (from == ancestor) {
			return true;
		}
		for (GraphNode s : from.m_superclasses) {
			if (inherits(s, ancestor)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param structure A structure, possibly of an older parse of its file.
	 * @return Its node; for a structure not in the graph, the node of the same name and file,
	 * else of the same name; null when no structure has that name.
	 */
	public GraphNode getNode(IIDLStructure structure) {
		GraphNode node = m_nodes.get(structure);
		if (node != null) {
			return node;
		}
		// This linear scan runs only when the identity lookup fails, such as for a structure from
		// an earlier unit of the same file. Names compare ignoring case, and catalog structures
		// match with both filenames null.
		for (GraphNode n : m_nodes.values()) {
			if (n.m_structure.getElementName().equalsIgnoreCase(structure.getElementName())
					&& Objects.equals(n.m_structure.getFilename(), structure.getFilename())) {
				return n;
			}
		}
		return m_byName.get(key(structure.getElementName()));
	}

	/**
	 * @param structure A structure.
	 * @return Its node in the active manager's graph (see {@link #getNode(IIDLStructure)}), or null.
	 */
	public static GraphNode findNodeByStructure(IIDLStructure structure) {
		return structure == null ? null : IDLDOMManager.getActiveManager().getStructureGraph().getNode(structure);
	}
}
