/*
 * Holds user units in m_units keyed by canonical path, and reaches the catalog and library through
 * the DOMRoutineList. Every replacement goes through store, which sends library paths to the
 * routine list and others to m_units, followed by fireChanged, which drops the cached class graph
 * so the next getStructureGraph rebuilds it. Reparsing is triggered by resource deltas, by the
 * BufferTracker job for edited buffers, and by explicit calls. The find methods merge the units of
 * the sources named by the flags, user files first.
 */
package com.cyroro.idldt.core.internal.dom;

import com.cyroro.idldt.core.dom.IDOMFile;
import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.IIDLDOMListener;
import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.core.dom.IIDLRoutine;
import com.cyroro.idldt.core.dom.IIDLStructure;
import com.cyroro.idldt.core.dom.IIDLSysVar;
import com.cyroro.idldt.core.internal.dom.DOMStructureGraph.GraphNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.IFileBuffer;
import org.eclipse.core.filebuffers.IFileBufferListener;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;

/**
 * The code model manager. User files are kept as a compilation unit per canonical path: the
 * .pro files of the workspace once {@link #connect(IWorkspace)} is called, the files of the
 * open editors and the files asked for. A workspace file is parsed again when it changes on
 * disk, and a file whose text buffer is open is parsed again shortly after each edit; the
 * listeners are told of each change. The catalog and library come from the IDL directory
 * (see {@link DOMRoutineList}).
 * <p>
 * {@link #getActiveManager()} makes the shared manager on first use, for the directory named by
 * the IDL_DIR environment variable, connected to the workspace when the platform runs;
 * {@link #setActiveManager(IDLDOMManager)} installs another one and
 * {@link #setIDLDirectory(File)} points a manager at the interpreter's directory.
 */
public class IDLDOMManager implements IIDLDOMManager {

	/** Milliseconds between the last edit of a buffer and its parse. */
	private static final long REPARSE_DELAY = 400;
	/**
	 * Lets units default to all three sources when the flags name none.
	 */
	private static final int ALL_SOURCES = FIND_IN_USER_FILES | FIND_IN_CATALOG | FIND_IN_LIBRARY;

	/**
	 * Read and written only inside the two synchronized static methods.
	 */
	private static IDLDOMManager m_active;

	private final ConcurrentHashMap<String, IDLCompilationUnit> m_units = new ConcurrentHashMap<String, IDLCompilationUnit>();
	/**
	 * Canonical paths of files with an open editor; removeEditor acts only on a path found here.
	 */
	private final Set<String> m_editors = ConcurrentHashMap.newKeySet();
	private final CopyOnWriteArrayList<IIDLDOMListener> m_listeners = new CopyOnWriteArrayList<IIDLDOMListener>();
	private volatile DOMRoutineList m_routineList;
	private volatile DOMStructureGraph m_graph;
	private volatile IWorkspace m_workspace;
	/**
	 * Made only by connect, so a manager that never connects follows no edits.
	 */
	private BufferTracker m_bufferTracker;

	/**
	 * @param idlDir The IDL directory holding the catalog and the library, or null.
	 */
	public IDLDOMManager(File idlDir) {
		m_routineList = new DOMRoutineList(idlDir);
	}

	/**
	 * @return The shared manager, made on first use.
	 */
	public static synchronized IDLDOMManager getActiveManager() {
		if (m_active == null) {
			String dir = System.getenv("IDL_DIR");
			// An unset or empty IDL_DIR gives a manager with an empty catalog and library.
			m_active = new IDLDOMManager(dir != null && !dir.isEmpty() ? new File(dir) : null);
			if (Platform.isRunning()) {
				try {
					// getWorkspace throws IllegalStateException when no workspace is open.
					m_active.connect(ResourcesPlugin.getWorkspace());
				} catch (IllegalStateException e) {
					// No workspace: the manager knows the files it is given only.
				}
			}
		}
		return m_active;
	}

	/**
	 * @param manager The manager to share, or null to have one made on next use.
	 * @return The manager shared before, or null.
	 */
	public static synchronized IDLDOMManager setActiveManager(IDLDOMManager manager) {
		IDLDOMManager previous = m_active;
		m_active = manager;
		return previous;
	}

	/**
	 * @param text A .pro text.
	 * @return A unit of the text, known to no manager and without file.
	 */
	public static IIDLCompilationUnit temporaryParseString(String text) {
		// A null text is parsed as empty, so the result is never null.
		return IDLCompilationUnit.parse("", null, text != null ? text : "");
	}

	/**
	 * Points the manager at another IDL directory; its catalog and library are read on next use.
	 * @param idlDir The IDL directory, or null.
	 */
	public void setIDLDirectory(File idlDir) {
		m_routineList = new DOMRoutineList(idlDir);
		// The listeners are told at once, and the dropped class graph is rebuilt on its next use.
		fireChanged();
	}

	/**
	 * @return The catalog and library of the IDL directory.
	 */
	public DOMRoutineList getRoutineList() {
		return m_routineList;
	}

	/**
	 * @return The class graph of all known structures, built again after each change.
	 */
	public DOMStructureGraph getStructureGraph() {
		DOMStructureGraph graph = m_graph;
		if (graph == null) {
			graph = new DOMStructureGraph(findStructures("", FIND_ALL_NAMES));
			m_graph = graph;
		}
		return graph;
	}

	/**
	 * Reads the catalog, the library and the .pro files of the workspace in a job, then follows
	 * the workspace's changes and the text buffers of the open editors.
	 * @param workspace The workspace.
	 */
	public synchronized void connect(IWorkspace workspace) {
		// A second call does nothing, so the listeners are registered once per manager.
		if (m_workspace != null) {
			return;
		}
		m_workspace = workspace;
		workspace.addResourceChangeListener(event -> resourcesChanged(event.getDelta()), IResourceChangeEvent.POST_CHANGE);
		m_bufferTracker = new BufferTracker();
		FileBuffers.getTextFileBufferManager().addFileBufferListener(m_bufferTracker);
		// Buffers opened before connecting are hooked up as if just created.
		for (IFileBuffer buffer : FileBuffers.getTextFileBufferManager().getFileBuffers()) {
			m_bufferTracker.bufferCreated(buffer);
		}
		Job scan = Job.create("Reading the IDL sources", monitor -> {
			// Asking for the catalog here makes the catalog and library load in the background job
			// rather than on the first lookup.
			m_routineList.getCatalog();
			try {
				workspace.getRoot().accept(proxy -> {
					if (proxy.getType() == IResource.FILE && isProFile(proxy.getName())) {
						// getCompilationUnit parses only paths not yet known, so files already
						// opened in editors keep their units.
						getCompilationUnit((IFile) proxy.requestResource());
					}
					return true;
				}, IResource.NONE);
			} catch (CoreException e) {
				// A failure ends the scan without telling the listeners; the units read so far
				// stay.
				return e.getStatus();
			}
			fireChanged();
			return Status.OK_STATUS;
		});
		scan.setSystem(true);
		scan.schedule();
	}

	private void resourcesChanged(IResourceDelta delta) {
		boolean[] changed = { false };
		try {
			if (delta != null) {
				delta.accept(d -> {
					IResource r = d.getResource();
					if (r.getType() != IResource.FILE) {
						return true;
					}
					// Files other than .pro files get no key, so only a removal can affect them.
					String key = isProFile(r.getName()) ? key(r) : null;
					if (d.getKind() == IResourceDelta.REMOVED) {
						// A removal drops every user unit whose resource is this file, and the
						// flag records whether any was dropped.
						changed[0] |= m_units.values().removeIf(cu -> r.equals(cu.getResource()));
					} else if (key != null && (d.getKind() == IResourceDelta.ADDED || (d.getFlags() & IResourceDelta.CONTENT) != 0)) {
						store(key, parse((IFile) r));
						changed[0] = true;
					}
					// A file has no children, so false ends this branch of the walk.
					return false;
				});
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
		if (changed[0]) {
			fireChanged();
		}
	}

	// ---------------------------------------------------------------- files

	/**
	 * @param name A file name.
	 * @return True for a .pro file.
	 */
	static boolean isProFile(String name) {
		// Case-insensitive, so "MAIN.PRO" counts.
		return name != null && name.toLowerCase(Locale.ROOT).endsWith(".pro");
	}

	/**
	 * @param file A file.
	 * @return Its text, decoded as UTF-8, or null when it cannot be read.
	 */
	static String readText(File file) {
		try {
			// Anything that is not a regular file, such as a folder or a missing path, gives null
			// just like a read error.
			return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
		} catch (IOException e) {
			return null;
		}
	}

	private static String readText(IFile file) {
		try (InputStream in = file.getContents(true)) {
			// A workspace file is decoded with its own charset rather than UTF-8.
			return new String(in.readAllBytes(), file.getCharset());
		} catch (CoreException | IOException e) {
			return null;
		}
	}

	private static IDLCompilationUnit parse(IFile file) {
		String text = readText(file);
		return text != null ? IDLCompilationUnit.parse(file.getName(), new DOMFile(file), text) : null;
	}

	private static IDLCompilationUnit parse(File file) {
		String text = readText(file);
		return text != null ? IDLCompilationUnit.parse(file.getName(), new DOMFile(file), text) : null;
	}

	/** @return The canonical path of an IFile, IResource or File, or null. */
	private static String key(Object file) {
		if (file instanceof IResource) {
			IPath location = ((IResource) file).getLocation();
			// A resource without a local location has no key, and the callers then ignore it.
			return location != null ? DOMFile.canonicalPath(location.toFile()) : null;
		}
		return file instanceof File ? DOMFile.canonicalPath((File) file) : null;
	}

	/** @return The user or library unit of a path, or null. */
	private IDLCompilationUnit unit(String key) {
		IDLCompilationUnit cu = m_units.get(key);
		// A user unit takes precedence over a library unit of the same path.
		return cu != null ? cu : m_routineList.getLibraryUnit(key);
	}

	/** Puts the new unit of a path in the library or among the user files (null removes it). */
	private void store(String key, IDLCompilationUnit cu) {
		// A library path stays in the library when parsed again or deleted, so a library file
		// never moves into the user units; a null unit removes it there.
		if (m_routineList.getLibraryUnit(key) != null) {
			m_routineList.replaceLibraryUnit(key, cu);
		} else if (cu == null) {
			m_units.remove(key);
		} else {
			m_units.put(key, cu);
		}
	}

	/** Drops the class graph and tells the listeners. */
	private void fireChanged() {
		// The graph is dropped before the listeners run, so a listener asking for it gets one
		// rebuilt from the new units. A listener that throws is logged and the others still run.
		m_graph = null;
		for (IIDLDOMListener listener : m_listeners) {
			try {
				listener.IDLDOMChanged(this);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	public IIDLCompilationUnit getCompilationUnit(File file) {
		String key = key(file);
		IDLCompilationUnit cu = key != null ? unit(key) : null;
		// The parse inside the condition runs only when the path is unknown.
		if (cu == null && key != null && (cu = parse(file)) != null) {
			// putIfAbsent keeps a unit another thread stored meanwhile, so all callers share one
			// unit per path.
			IDLCompilationUnit previous = m_units.putIfAbsent(key, cu);
			cu = previous != null ? previous : cu;
			m_graph = null;
		}
		return cu;
	}

	public IIDLCompilationUnit getCompilationUnit(IFile file) {
		String key = key(file);
		IDLCompilationUnit cu = key != null ? unit(key) : null;
		if (cu == null && key != null && (cu = parse(file)) != null) {
			IDLCompilationUnit previous = m_units.putIfAbsent(key, cu);
			cu = previous != null ? previous : cu;
			m_graph = null;
		} else if (cu != null && !cu.isResource()) {
			cu.setDOMFile(new DOMFile(file));
		}
		return cu;
	}

	public void parseCompilationUnitNow(File file) {
		String key = key(file);
		if (key == null) {
			return;
		}
		IDLCompilationUnit old = unit(key);
		// The old unit's workspace file is preferred, so its charset is used; otherwise the file
		// is read as UTF-8.
		IResource resource = old != null ? old.getResource() : null;
		// An unreadable file gives null, and store then removes its unit.
		store(key, resource instanceof IFile ? parse((IFile) resource) : parse(file));
		fireChanged();
	}

	public void addEditor(Object file) {
		String key = key(file);
		if (key == null) {
			return;
		}
		m_editors.add(key);
		if (file instanceof IFile) {
			getCompilationUnit((IFile) file);
		} else if (file instanceof File) {
			getCompilationUnit((File) file);
		}
		// The listeners are told even when the unit already existed.
		fireChanged();
	}

	public void removeEditor(Object file) {
		String key = key(file);
		// Removing a path that has no editor does nothing.
		if (key == null || !m_editors.remove(key)) {
			return;
		}
		if (m_bufferTracker != null) {
			// Edits still waiting are dropped so the editor's unsaved text is not parsed after the
			// file is read back from disk.
			m_bufferTracker.m_pending.remove(key);
		}
		IDLCompilationUnit cu = unit(key);
		if (cu != null && cu.isResource()) {
			// The workspace or library file is read again from disk, so unsaved edits leave the
			// model.
			store(key, parse((IFile) cu.getResource()));
		} else if (cu != null && m_routineList.getLibraryUnit(key) != null) {
			store(key, parse(new File(key)));
		} else {
			// A file outside the workspace leaves the model with its editor.
			m_units.remove(key);
		}
		fireChanged();
	}

	public boolean isRoutineFromIDLLibDir(IIDLRoutine routine) {
		IIDLCompilationUnit cu = routine != null ? routine.getCompilationUnit() : null;
		IDOMFile file = cu != null ? cu.getDOMFile() : null;
		return file != null && m_routineList.getLibraryUnit(file.getCanonicalPath()) != null;
	}

	public GraphNode createEmptyGraphNode() {
		return new GraphNode(null);
	}

	public void addListener(IIDLDOMListener listener) {
		if (listener != null) {
			// addIfAbsent keeps each listener only once.
			m_listeners.addIfAbsent(listener);
		}
	}

	public void removeListener(IIDLDOMListener listener) {
		m_listeners.remove(listener);
	}

	// ---------------------------------------------------------------- finding

	/** @return The units of the sources the flags name (all when none is named). */
	private List<IDLCompilationUnit> units(int flags) {
		// Flags naming only FIND_IN_CATALOG give the catalog unit alone; flags naming no source
		// give user units, library and catalog in that order.
		int sources = (flags & ALL_SOURCES) != 0 ? flags & ALL_SOURCES : ALL_SOURCES;
		ArrayList<IDLCompilationUnit> list = new ArrayList<IDLCompilationUnit>();
		DOMRoutineList routineList = m_routineList;
		if ((sources & FIND_IN_USER_FILES) != 0) {
			list.addAll(m_units.values());
		}
		if ((sources & FIND_IN_LIBRARY) != 0) {
			list.addAll(routineList.getLibrary());
		}
		if ((sources & FIND_IN_CATALOG) != 0) {
			list.add(routineList.getCatalog());
		}
		return list;
	}

	private static boolean nameMatches(String elementName, String name, int flags) {
		// FIND_ALL_NAMES ignores the name entirely, even a null one.
		if ((flags & FIND_ALL_NAMES) != 0) {
			return true;
		}
		if (name == null) {
			return false;
		}
		if ((flags & FIND_PREFIX) != 0) {
			// The prefix match ignores case, so "plo" matches "PLOT", and an empty prefix matches
			// every name.
			return elementName.regionMatches(true, 0, name, 0, name.length());
		}
		return elementName.equalsIgnoreCase(name);
	}

	/** @return True when the flags name no kind of (plain, class) or name this one. */
	private static boolean kindMatches(boolean isClass, int flags) {
		int kinds = flags & (FIND_PLAIN | FIND_CLASSES);
		// FIND_CLASSES alone keeps only classes or class methods; with both flags or neither,
		// everything passes.
		return kinds == 0 || (kinds & (isClass ? FIND_CLASSES : FIND_PLAIN)) != 0;
	}

	public IIDLRoutine[] findRoutines(String name, int flags) {
		ArrayList<IIDLRoutine> found = new ArrayList<IIDLRoutine>();
		int kinds = flags & (FIND_PROCEDURES | FIND_FUNCTIONS);
		for (IDLCompilationUnit cu : units(flags)) {
			for (IIDLRoutine r : cu.getRoutines()) {
				// With FIND_METHOD_NAME, "draw" also finds "myclass::draw" through the name
				// without its class.
				if ((kinds == 0 || (kinds & (r.isFunction() ? FIND_FUNCTIONS : FIND_PROCEDURES)) != 0)
						&& kindMatches(r.isClassMethod(), flags)
						&& (nameMatches(r.getElementName(), name, flags) || ((flags & FIND_METHOD_NAME) != 0
								&& r.isClassMethod() && nameMatches(r.getRoutineName(), name, flags)))) {
					found.add(r);
				}
			}
		}
		// Sorted by the routines' own order: name ignoring case, then file, catalog ones last.
		Collections.sort(found);
		return found.toArray(new IIDLRoutine[found.size()]);
	}

	public IIDLStructure[] findStructures(String name, int flags) {
		ArrayList<IIDLStructure> found = new ArrayList<IIDLStructure>();
		for (IDLCompilationUnit cu : units(flags)) {
			for (IIDLStructure s : cu.getStructures()) {
				if (kindMatches(s.isClass(), flags) && nameMatches(s.getElementName(), name, flags)) {
					found.add(s);
				}
			}
		}
		// Left unsorted, in the order user files, library, catalog, which DOMStructureGraph uses
		// to resolve names.
		return found.toArray(new IIDLStructure[found.size()]);
	}

	public IIDLSysVar[] findSystemVariables(String name, int flags) {
		// A bare name gets its '!' added, so "path" and "!path" find the same variable; null and
		// "" pass unchanged.
		String bang = name != null && !name.isEmpty() && !name.startsWith("!") ? "!" + name : name;
		ArrayList<IIDLSysVar> found = new ArrayList<IIDLSysVar>();
		for (IDLCompilationUnit cu : units(flags)) {
			for (IDOMNode node : cu.getChildrenOfType(IDOMNode.SYSTEM_VARIABLE)) {
				if (nameMatches(node.getElementName(), bang, flags)) {
					found.add((IIDLSysVar) node);
				}
			}
		}
		found.sort((a, b) -> a.getElementName().compareToIgnoreCase(b.getElementName()));
		return found.toArray(new IIDLSysVar[found.size()]);
	}

	public String[] getClassNames() {
		return getClassNames(false);
	}

	public String[] getClassNames(boolean userFilesOnly) {
		// The case-insensitive set merges a class defined in several places and keeps the names
		// sorted.
		TreeSet<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (IIDLStructure s : findStructures("", FIND_ALL_NAMES | FIND_CLASSES | (userFilesOnly ? FIND_IN_USER_FILES : 0))) {
			names.add(s.getElementName());
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Follows the text buffers of .pro files: an edit schedules this job, which parses the
	 * buffer's text into a new unit for its file.
	 */
	private final class BufferTracker extends Job implements IFileBufferListener, IDocumentListener {

		/**
		 * Maps a path to the document of its latest edit, so several edits made before the job
		 * runs leave one entry and one parse.
		 */
		final ConcurrentHashMap<String, IDocument> m_pending = new ConcurrentHashMap<String, IDocument>();

		BufferTracker() {
			super("Parsing edited IDL sources");
			setSystem(true);
		}

		/** @return The canonical path of the buffer's file, or null. */
		private String bufferKey(IFileBuffer buffer) {
			IPath location = buffer.getLocation();
			if (location == null || !isProFile(location.lastSegment())) {
				return null;
			}
			IResource r = m_workspace != null ? m_workspace.getRoot().findMember(location) : null;
			return r instanceof IFile ? key(r) : DOMFile.canonicalPath(location.toFile());
		}

		private void changed(ITextFileBuffer buffer) {
			String key = buffer != null ? bufferKey(buffer) : null;
			if (key != null) {
				m_pending.put(key, buffer.getDocument());
				// Each edit asks the job to run REPARSE_DELAY milliseconds later.
				schedule(REPARSE_DELAY);
			}
		}

		protected IStatus run(IProgressMonitor monitor) {
			// Iterates a copy of the keys and removes each before parsing, so an edit arriving
			// meanwhile puts its path back for the next run.
			for (String key : new ArrayList<String>(m_pending.keySet())) {
				IDocument document = m_pending.remove(key);
				if (document != null) {
					IDLCompilationUnit old = unit(key);
					// Keeping the old unit's file lets a workspace file stay a resource; a new
					// path gets a plain-file wrapper.
					IDOMFile file = old != null ? old.getDOMFile() : new DOMFile(new File(key));
					// Parses the document's current text, which may not have been saved.
					store(key, IDLCompilationUnit.parse(new File(key).getName(), file, document.get()));
				}
			}
			// The listeners are told even when nothing was pending.
			fireChanged();
			return Status.OK_STATUS;
		}

		public void bufferCreated(IFileBuffer buffer) {
			// Only buffers of .pro files are listened to.
			if (buffer instanceof ITextFileBuffer && bufferKey(buffer) != null) {
				((ITextFileBuffer) buffer).getDocument().addDocumentListener(this);
			}
		}

		public void bufferDisposed(IFileBuffer buffer) {
			if (buffer instanceof ITextFileBuffer) {
				((ITextFileBuffer) buffer).getDocument().removeDocumentListener(this);
			}
		}

		public void documentChanged(DocumentEvent event) {
			// A document without a text buffer gives null here, which changed ignores.
			changed(FileBuffers.getTextFileBufferManager().getTextFileBuffer(event.getDocument()));
		}

		public void bufferContentReplaced(IFileBuffer buffer) {
			if (buffer instanceof ITextFileBuffer) {
				changed((ITextFileBuffer) buffer);
			}
		}

		public void documentAboutToBeChanged(DocumentEvent event) {
			// The text is read once the change is done, in documentChanged.
		}

		public void bufferContentAboutToBeReplaced(IFileBuffer buffer) {
			// The new content is read in bufferContentReplaced.
		}

		public void stateChanging(IFileBuffer buffer) {
			// A state change leaves the text as it is.
		}

		public void dirtyStateChanged(IFileBuffer buffer, boolean isDirty) {
			// Saving leaves the text as it is; the file's resource change parses it.
		}

		public void stateValidationChanged(IFileBuffer buffer, boolean isStateValidated) {
			// Validation leaves the text as it is.
		}

		public void underlyingFileMoved(IFileBuffer buffer, IPath path) {
			// The workspace's resource change moves the unit.
		}

		public void underlyingFileDeleted(IFileBuffer buffer) {
			// The workspace's resource change removes the unit.
		}

		public void stateChangeFailed(IFileBuffer buffer) {
			// A failed state change leaves the text as it is.
		}
	}
}
