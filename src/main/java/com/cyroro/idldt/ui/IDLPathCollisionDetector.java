package com.cyroro.idldt.ui;

import com.cyroro.idldt.core.dom.IDOMFile;
import com.cyroro.idldt.core.dom.IIDLCUMember;
import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.IIDLDOMListener;
import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.core.dom.IIDLRoutine;
import com.cyroro.idldt.core.dom.ISourceCodeRange;
import com.cyroro.idldt.core.internal.dom.IDLDOMManager;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.IPS_Access;
import com.cyroro.idldt.core.ips.messages.javatoidl.JavaToIDLMessage;
import com.cyroro.idldt.core.projects.IIDLPathManager;
import com.cyroro.idldt.internal.ui.GUIHandler;
import com.cyroro.idldt.proeditor.ProblemsLabelDecorator;
import com.cyroro.idldt.util.StringUtils;
import com.cyroro.idldt.util.WorkspaceUtilities;
import com.cyroro.jdml.ips.IDLVariable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PlatformUI;

/**
 * <code>IDLPathCollisionDetector</code> implements <code>IIDLDOMListener</code>
 * to create <code>IDLDupeRoutineWarningMarker</code> markers appropriately. The
 * <code>IDLDOMChanged</code> method is used to update the markers after the dom
 * has been updated. Markers may be deleted, added, or left as-is
 */
public class IDLPathCollisionDetector implements IIDLDOMListener {

	private static final String IDL_PATH_COLLISION_DEBUG = "IDL_PATH_COLLISION_DEBUG";
	/** The marker's ROUTINE_NAME attribute. */
	private static final String ROUTINE_NAME = "ROUTINE_NAME";
	/** The marker's ROUTINE_TYPE attribute. */
	private static final String ROUTINE_TYPE = "ROUTINE_TYPE";
	/** The value for the marker's ROUTINE_TYPE attribute. */
	private static final String PROCEDURE = "Procedure";
	/** The value for the marker's ROUTINE_TYPE attribute. */
	private static final String FUNCTION = "Function";
	/** Thread running the current detection work */
	private Thread _current = null;

	/** Processing cancelled?(Required to synchronize threads) */
	volatile boolean _canceled = false;

	/** DEBUG */
	private boolean DEBUG = false;
	/** The IDL path manager used to determine files on or off the IDL path */
	private IIDLPathManager _pathManager;
	/** The DOM manager used to lookup routines in the DOM */
	IIDLDOMManager _domManager;
	/** Lock used to acquire access to the markers */
	Object _lock = new Object();
	/** The number of unique routine duplicates on the path */
	private int _numUniqueDupes = 0;
	/** The number of total routine duplicates on the path */
	private int _numDupes = 0;
	/** True if something changed after the duplicate detection */
	private boolean _changeOccurred = false;
	/** List of all IDL system procedures */
	private ArrayList<String> _cProcedures = new ArrayList<String>();
	/** List of all IDL system functions */
	private ArrayList<String> _cFunctions = new ArrayList<String>();


	/**
	 * Constructs a new <code>IDLPathCollisionDetector</code> which adds itself
	 * as an <code>IDLDOMListener</code> to the <code>IDLDOMManager</code>
	 */
	public IDLPathCollisionDetector() {
		IDLDOMManager.getActiveManager().addListener(this);
		_pathManager = IPS.proxy().getProjectManager().getPathManager();
		_domManager = IPS.proxy().getProjectManager().getDOMManager();

		// set DEBUG if enviroment variable IDL_PATH_COLLISION_DEBUG = 1
		String debug = System.getenv(IDL_PATH_COLLISION_DEBUG);
		// Debug output is switched on only when the environment variable is exactly "1".
		if ("1".equals(debug))
			DEBUG = true;

		// get list of all system procedures and functions of IDL
		
		String proceduresVar = "_idlidetempvar___procedures__";	
		// ROUTINE_INFO names are joined with single spaces so parseRoutineList can split them back
		// into a list.
		String cmd = proceduresVar + " = STRJOIN(ROUTINE_INFO(/SYSTEM), \" \")";
		GetCRoutines procs = new GetCRoutines(proceduresVar, cmd);
		IPS.commands().queueCommand(procs);
		_cProcedures = procs.getResult();
		// The temporary variable is deleted afterwards so it does not stay in the user's IDL
		// session.
		IPS.commands().queueSilentExecuteString("DELVAR, "+ proceduresVar);

        // system functions
		
		String functionsVar = "_idlidetempvar___functions__";
		cmd = functionsVar + " = STRJOIN(ROUTINE_INFO(/SYSTEM, "
				+ "/FUNCTIONS), \" \")";
		GetCRoutines funcs = new GetCRoutines(functionsVar, cmd);
		IPS.commands().queueCommand(funcs);
		_cFunctions = funcs.getResult();
		IPS.commands().queueSilentExecuteString("DELVAR, "+functionsVar);

	}
	

	

	
	/**
	 * This method parses the string list of the routines found in the executed
	 * command string and returns a list of the routine names
	 * 
	 * @param stringList
	 *            a list of routine name separated by spaces
	 * @return a list of routine names
	 */
	ArrayList<String> parseRoutineList(String stringList) {
		ArrayList<String> resultList = new ArrayList<String>();
		// A null string gives an empty list, and runs of spaces produce no empty names.
		StringTokenizer tok = new StringTokenizer(stringList == null ? ""
				: stringList, " ");
		while (tok.hasMoreElements()) {
			resultList.add((String) tok.nextElement());
		}
		return resultList;
	}

	/**
	 * Executes a command in IDL and reads back the list of routine names
	 * stored in the given variable
	 */
	private class GetCRoutines extends JavaToIDLMessage {
		ArrayList<String> _result = new ArrayList<String>();
		String _varName;
		String _cmd;
		public GetCRoutines(String varName, String cmd) {
			super();
			_varName = varName;
			_cmd = cmd;
		}

		public void process() {
			IPS_Access.get().IPS_ExecuteString(_cmd, true, false, true);
			IDLVariable var = IPS.commands().getIDLVariable(_varName);
			// If IDL did not create the variable, the result stays an empty list.
			if (var != null) {
				String stringResult = var.getString();
				_result = parseRoutineList(stringResult);
			}
		}

		public ArrayList<String> getResult() {
			return _result;
		}
	}

	/**
	 * Removes all duplicate routine warnings
	 */
	public void removeAllWarnings() {
		// cancel the other thread (if one exists)
		this.setCanceled(true);
		if (_current != null) {
			try {
				_current.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// create a new thread
		_current = new Thread(new Runnable() {
			@SuppressWarnings("unchecked")
			public void run() {
				try {
					debug("************************************************");
					debug("******* Path Collision Warning Preference turned off. Removing all warnings.");
					final IResource root = getRoot();
					if (root == null) {
						return;
					}
					WorkspaceJob job = new WorkspaceJob("Batch delete all markers") {
						@Override
						public IStatus runInWorkspace(IProgressMonitor monitor)
								throws CoreException {
							debug("batch deleting all markers");
							synchronized (_lock) {
								// find all markers
								IMarker marker[] = root
										.findMarkers(
												"com.cyroro.idldt.core.ui.marker.IDLDupeRoutineWarningMarker",
												false, IResource.DEPTH_ZERO);
								for (int i = 0; i < marker.length; i++) {
									// delete each marker
									WorkspaceUtilities
											.deleteProblemMarker(marker[i]);
								}
							}
							updateUI();
							return Status.OK_STATUS;
						}
					};
					ISchedulingRule rule = ResourcesPlugin.getWorkspace()
							.getRuleFactory().markerRule(root);
					job.setRule(rule);
					// Run as a system job
					job.setSystem(true);
					job.schedule();
					debug("************************************************");
				} finally {
					// The flag is cleared even when the root is missing, so later detection runs
					// are not cancelled.
					setCanceled(false);
					updateUI();
				}
			}
		});
		_current.start();
	}

	public void runWithoutDOMUpdate() {
		debug("************************************************");
		debug("******* Path Collision Warning Preference turned on. Running collision detector.");

		// If we are running in the UI thread, run the collision detection in
		// another thread.
		if (Thread.currentThread() == PlatformUI.getWorkbench().getDisplay()
				.getThread()) {
			new Thread(new Runnable() {
				public void run() {
					IDLDOMChanged(null);
				}
			}).start();
		} else {
			IDLDOMChanged(null);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cyroro.idldt.core.dom.IIDLDOMListener#IDLDOMChanged(com.cyroro.idldt.core.dom.IIDLDOMManager)
	 */
	public void IDLDOMChanged(IIDLDOMManager domManager) {
		

		// if no existing thread to synchronize with
		if (_current == null) {
			_current = new Thread(new Runnable() {
				public void run() {
					// doWork holds the same lock the marker jobs take, so a pass never reads
					// markers while a batch job is changing them.
					synchronized (_lock) {
						doWork();
					}
				}
			});
			_current.start();
		} else {
			// cancel the other thread
			this.setCanceled(true);
			try {
				// Joining blocks the caller until the running pass sees _canceled and returns;
				// runWithoutDOMUpdate moves this call off the UI thread for that reason.
				_current.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The flag is cleared before the next thread starts, otherwise doWork would see it at
			// its first check and return at once.
			this.setCanceled(false);
			_current = new Thread(new Runnable() {
				public void run() {
					synchronized (_lock) {
						doWork();
					}
				}
			});
			_current.start();
		}
	}

	/**
	 * Gets the resource root; returns null if root throws an exception on access
	 * 
	 * @return resource root
	 */
	IWorkspaceRoot getRoot() {
		try {
			return ResourcesPlugin.getWorkspace().getRoot();
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Finds the duplicate routines on the path and updates the warning markers
	 */
	@SuppressWarnings("unchecked")
	void doWork() {
		long startTime = System.currentTimeMillis();
		_numUniqueDupes = 0;
		_numDupes = 0;
		_changeOccurred = false;
		debug("************************************************");
		debug("******* Got IDLDOMChanged callback at: " + new Date());
		boolean warn = true;
		IPreferenceStore store = UIPreferenceManager.getPreferenceStore();
		// With no preference store, warnings stay on.
		if (store != null) {
			warn = store
					.getBoolean("IDLDT_PATH_COLLISION_WARNINGS");
		}
		if (!warn) {
			debug("******* Preference turned off. Returning.");
			debug("************************************************");
			return;
		}
		debug("******* Running path collision detector...");

		// get list of all defined routines
		IIDLRoutine[] allProcedures = _domManager.findRoutines("",
				IIDLDOMManager.FIND_PROCEDURES | IIDLDOMManager.FIND_PLAIN
						| IIDLDOMManager.FIND_CLASSES | IIDLDOMManager.FIND_IN_USER_FILES
						| IIDLDOMManager.FIND_IN_CATALOG | IIDLDOMManager.FIND_IN_LIBRARY
						| IIDLDOMManager.FIND_PREFIX);
		IIDLRoutine[] allFunctions = _domManager.findRoutines("",
				IIDLDOMManager.FIND_FUNCTIONS | IIDLDOMManager.FIND_PLAIN
						| IIDLDOMManager.FIND_CLASSES | IIDLDOMManager.FIND_IN_USER_FILES
						| IIDLDOMManager.FIND_IN_CATALOG | IIDLDOMManager.FIND_IN_LIBRARY
						| IIDLDOMManager.FIND_PREFIX);
		debug("num routines in dom: "
				+ (allProcedures.length + allFunctions.length));
		Collection<IIDLRoutine> proceduresOnpath = new ArrayList<IIDLRoutine>();
		Collection<IIDLRoutine> functionsOnpath = new ArrayList<IIDLRoutine>();
		IIDLCompilationUnit icu = null;
		IIDLRoutine r = null;
		// Filter out routines that are not on the path
		for (int i = 0; i < allProcedures.length; i++) {
			if (_canceled) {
				debug("operation canceled, returning 1");
				return;
			}
			r = allProcedures[i];
			icu = r.getCompilationUnit();
			if (icu == null) {
				debug(">>>>> unexpected: compilation unit null for: " + r);
			}
			// A routine is kept only when its compilation unit is on the IDL path and it is not a
			// reserved word; a null compilation unit is still passed to isOnPath.
			if (isOnPath(icu) && !r.isReservedWord()) {
				proceduresOnpath.add(r);
			}
		}
		for (int i = 0; i < allFunctions.length; i++) {
			if (_canceled) {
				debug("operation canceled, returning 2");
				return;
			}
			r = allFunctions[i];
			icu = r.getCompilationUnit();
			if (icu == null) {
				debug(">>>>> unexpected: compilation unit null for: " + r);
			}
			if (isOnPath(icu) && !r.isReservedWord()) {
				functionsOnpath.add(r);
			}
		}
		debug("num routines on path: "
				+ (proceduresOnpath.size() + functionsOnpath.size()));

		// For each of the following, the key into the tree_map is the routine
		// name, and the value is a collection of IIDLRoutines (the duplicates
		// for that particular key). We need a tree_map so we can do "contains"
		// checks to see if the marker needing to be added is already in the
		// list.
		TreeMap<String, Collection<IIDLRoutine>> dupeProcedures = new TreeMap<String, Collection<IIDLRoutine>>(
				String.CASE_INSENSITIVE_ORDER);
		TreeMap<String, Collection<IIDLRoutine>> dupeFunctions = new TreeMap<String, Collection<IIDLRoutine>>(
				String.CASE_INSENSITIVE_ORDER);

		// find duplicate procedures
		if (_canceled) {
			debug("operation canceled, returning 3");
			return;
		}

		findDupes(proceduresOnpath, _cProcedures, dupeProcedures);

		// find duplicate functions
		findDupes(functionsOnpath, _cFunctions, dupeFunctions);

		// get root and existing markers
		IResource root = getRoot();
		if (root == null) {
			return;
		}
		IMarker[] markers = null;
		try {
			markers = root
					.findMarkers(
							"com.cyroro.idldt.core.ui.marker.IDLDupeRoutineWarningMarker",
							false, IResource.DEPTH_INFINITE);

			// find markers that are to be removed
			ArrayList<IMarker> markersToRemove = new ArrayList<IMarker>();
			// A marker is removed when no routine in the current duplicate map matches it by name,
			// file path and name offset; the ROUTINE_TYPE attribute decides which map to search.
			// Markers with any other type are left alone.
			for (int i = 0; i < markers.length; i++) {
				String type = (String) markers[i].getAttribute(ROUTINE_TYPE);
				IMarker marker = null;
				if (PROCEDURE.equals(type))
					marker = markerShouldBeRemoved(markers[i], dupeProcedures);
				else if (FUNCTION.equals(type))
					marker = markerShouldBeRemoved(markers[i], dupeFunctions);
				if (marker != null)
					markersToRemove.add(marker);
			}
			// remove markers
			batchDeleteMarkers(markersToRemove);
		} catch (CoreException e) {
			e.printStackTrace();
		}

		// find routines to add
		ArrayList<IIDLRoutine> markersToAdd = new ArrayList<IIDLRoutine>();
		Set<String> dupeProcedureNames = dupeProcedures.keySet();
		for (String routineName : dupeProcedureNames) {
			Collection<IIDLRoutine> dupes = dupeProcedures.get(routineName);
			for (IIDLRoutine routine : dupes) {
				// Compared against the markers fetched before the deletions, so a routine with a
				// marker that survived is not added again.
				IIDLRoutine r1 = markerShouldBeAdded(routine, markers);
				if (r1 != null) {
					markersToAdd.add(r1);
				}
			}
		}
		Set<String> dupeFunctionNames = dupeFunctions.keySet();
		for (String routineName : dupeFunctionNames) {
			Collection<IIDLRoutine> dupes = dupeFunctions.get(routineName);
			for (IIDLRoutine routine : dupes) {
				IIDLRoutine r1 = markerShouldBeAdded(routine, markers);
				if (r1 != null) {
					markersToAdd.add(r1);
				}
			}
		}
		// add markers
		batchAddMarkers(markersToAdd);
		// update the UI if a change occurred
		if (_changeOccurred) {
			updateUI();
		}

		if (DEBUG) {
			if (!_changeOccurred) {
				debug("No collision changes detected");
			}
			debug("*** Finished running path collision detector");
			debug("*** Found: " + _numDupes + " total duplicate routines");
			debug("*** Time: " + (System.currentTimeMillis() - startTime)
					+ " millis");
			debug("************************************************");
		}
	}

	/**
	 * Determines whether the given compilation unit is on the path
	 * 
	 * @param cu the compilation unit
	 * @return true if it is on the path
	 */
	private boolean isOnPath(IIDLCompilationUnit cu) {
		return _pathManager.isOnPath(cu);
	}

	/**
	 * Highlights the Problems view and updates the problem label decorations
	 */
	void updateUI() {
		// The view highlight is posted to the UI thread; the label decorator is updated on the
		// calling thread.
		if (!(PlatformUI.getWorkbench().getDisplay().isDisposed())) {
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				public void run() {
					IDLViewUtilities.highlightView("org.eclipse.ui.views.ProblemView", true);
				}
			});
			ProblemsLabelDecorator.update();
		}
	}

	/**
	 * Batch adds a list of markers
	 * 
	 * @param batch
	 */
	private void batchAddMarkers(final List<IIDLRoutine> batch) {
		if (batch.size() == 0)
			return;

		WorkspaceJob job = new WorkspaceJob("Batch add " + batch.size()
				+ " markers") {
			@SuppressWarnings("unchecked")
			@Override
			public IStatus runInWorkspace(IProgressMonitor monitor)
					throws CoreException {
				debug("Batch adding " + batch.size() + " markers");
				// Existing markers are fetched again inside the job because other runs may have
				// added markers since this batch was built; checking here keeps one marker per
				// routine.
				synchronized (_lock) {
					IMarker[] existing = getRoot().findMarkers(
							"com.cyroro.idldt.core.ui.marker.IDLDupeRoutineWarningMarker",
							false, IResource.DEPTH_INFINITE);

					for (IIDLRoutine r : batch) {
						// find a marker for this routine
						boolean exists = false;
						for (int i = 0; i < existing.length; i++) {
							if (markerMatches(existing[i], r)) {
								exists = true;
								break;
							}
						}
						// don't add a marker if one already exists
						if (!exists) {
							// Routines whose source file no longer exists get no marker.
							if (fileExistsForRoutine(r)) {
								createMarker(r);
							}
						}
					}
				}
				updateUI();
				return Status.OK_STATUS;
			}
		};

		// Prevent two jobs from running on the workspace root at the same time
		ISchedulingRule rule = ResourcesPlugin.getWorkspace().getRuleFactory()
				.markerRule(getRoot());
		job.setSystem(true);
		job.setRule(rule);
		job.schedule();
	}

	/**
	 * Determines whether a source file exists for this routine
	 * 
	 * @param r
	 *            the routine
	 * @return true if the source file exists
	 */
	boolean fileExistsForRoutine(IIDLRoutine r) {
		boolean exists = true;
		// Check if the file exists. If the routine is not accessible from the
		// DOM manager, it is a system routine
		if (!isCore(r)) {
			// Core routines have no DOM file and count as existing; a file object that is neither
			// a File nor an IFile also counts as existing.
			Object o = r.getCompilationUnit().getDOMFile().getFile();
			if (o instanceof File) {
				File f = (File) o;
				if (!f.exists()) {
					exists = false;
				}
			} else if (o instanceof IFile) {
				IFile f = (IFile) o;
				if (!f.exists()) {
					exists = false;
				}
			}
		}
		return exists;
	}

	/**
	 * Batch deletes a list of markers
	 * 
	 * @param batch
	 */
	private void batchDeleteMarkers(final List<IMarker> batch) {
		if (batch.size() == 0)
			return;

		WorkspaceJob job = new WorkspaceJob("Batch delete " + batch.size()
				+ " markers") {
			@SuppressWarnings("unchecked")
			@Override
			public IStatus runInWorkspace(IProgressMonitor monitor)
					throws CoreException {
				debug("Batch deleting " + batch.size() + " markers");
				synchronized (_lock) {
					for (IMarker m : batch) {
						WorkspaceUtilities.deleteProblemMarker(m);
					}
				}
				updateUI();
				return Status.OK_STATUS;
			}
		};

		ISchedulingRule rule = ResourcesPlugin.getWorkspace().getRuleFactory()
				.markerRule(getRoot());
		job.setSystem(true);
		job.setRule(rule);
		job.schedule();
	}

	/**
	 * Finds the duplicates among the routines
	 * 
	 * @param routinesOnpath
	 *            the routines
	 */
	private void findDupes(
			Collection<IIDLRoutine> routinesOnpath,
			ArrayList<String> cRoutines,
			TreeMap<String, Collection<IIDLRoutine>> dupeRoutines) {
		// find duplicates
		IIDLRoutine prevRoutine = null;
		for (IIDLRoutine currRoutine : routinesOnpath) {
			if (_canceled) {
				debug("operation canceled, returning 4");
				return;
			}
			// if duplicate
			if (prevRoutine != null
					&& isOnPath(prevRoutine.getCompilationUnit())
					&& currRoutine.getElementName().equalsIgnoreCase(
							prevRoutine.getElementName())
					// only report issues if both or neither are functions
					&& ((currRoutine.isFunction() && prevRoutine.isFunction()) || (!currRoutine
							.isFunction() && !prevRoutine.isFunction()))) {

				// Skip routines in the IDL lib directory if the other routine
				// is a core routine
				if ((_domManager.isRoutineFromIDLLibDir(currRoutine) && isCore(prevRoutine))
						|| (_domManager.isRoutineFromIDLLibDir(prevRoutine) && isCore(currRoutine))) {
					continue;
				}

				// This counts matching neighbour pairs, not names: three same-named routines A, B,
				// C give the pairs (A,B) and (B,C), adding 2 here and 3 to _numDupes.
				_numUniqueDupes += 1;
				String routineName = currRoutine.getElementName();
				// Add routine to map
				if (!dupeRoutines.containsKey(routineName)) {
					Collection<IIDLRoutine> dupes = new ArrayList<IIDLRoutine>();
					dupes.add(prevRoutine);
					_numDupes += 1;
					dupes.add(currRoutine);
					_numDupes += 1;
					dupeRoutines.put(routineName, dupes);
				}
				// only need to add the new routine; previous is already in
				// the list
				else {
					Collection<IIDLRoutine> dupes = dupeRoutines
							.get(routineName);
					dupes.add(currRoutine);
					_numDupes += 1;
				}
			}
			prevRoutine = currRoutine;
		}
		// remove routines that are built in to IDL if /idl/lib is off path
		String idlDir = IPS.proxy().getIdlDir();
		idlDir += "lib";
		// When the lib directory is off the path, a name that is not an IDL system routine and has
		// exactly two duplicates, one of them core, is dropped. Each drop subtracts 2 from
		// _numDupes and 1 from _numUniqueDupes.
		if (!_pathManager.isOnPath(idlDir)) {
			Set<String> dupeKeys = dupeRoutines.keySet();
			ArrayList<String> dupesToRemove = new ArrayList<String>();
			for (String name : dupeKeys) {
				// Names found in the system routine list read from IDL always keep their warning
				// here.
				if (cRoutines.contains(name)) {
					continue;
				}
				Collection<IIDLRoutine> potentialDupes = dupeRoutines
						.get(name);
				// Only pairs of duplicates are considered when /idl/lib is
				// off path
				if (potentialDupes.size() == 2) {
					IIDLRoutine[] array = potentialDupes
							.toArray(new IIDLRoutine[2]);
					// Check if either of the two duplicates is a core routine
					if (isCore(array[0]) || isCore(array[1]))
						dupesToRemove.add(name);
				}
			}
			// remove the duplicate from the map if appropriate
			for (String name : dupesToRemove) {
				Collection<IIDLRoutine> removed = dupeRoutines.remove(name);
				_numDupes -= removed.size();
				_numUniqueDupes--;
			}
		}
	}

	/**
	 * Determines whether the <code>IIDLRoutine</code> is a "core" routine
	 * 
	 * @param routine
	 *            the routine
	 * @return true or false
	 */
	boolean isCore(IIDLRoutine routine) {
		// it's a core file if we can't access the DOMFile
		if (routine.getCompilationUnit().getDOMFile() == null) {
			return true;
		}
		return false;
	}

	private int getLineNumber(IIDLRoutine routine) {
		int start = routine.getSourceRange().getOffset();
		IDOMFile domFile = routine.getCompilationUnit().getDOMFile();
		if (domFile == null) {
			// Returns -1 when there is no DOM file, no raw location or a read error; createMarker
			// then leaves LINE_NUMBER unset.
			return -1;
		}
		Object f = domFile.getFile();

		File file = null;
		if (f instanceof IFile) {
			IPath ipath = ((IFile) f).getRawLocation();
			if (ipath == null) {
				return -1;
			}
			file = new File(ipath.toOSString());
		} else if (f instanceof File)
			file = (File) f;

		FileReader fr = null;
		LineNumberReader lnr = null;
		try {
			Reader in = new InputStreamReader(new FileInputStream(file),"UTF-8");
			lnr = new LineNumberReader(in);
			// The offset is counted in characters of the UTF-8 decoded text. Skipping to it and
			// reading the rest of that line leaves the reader's count at the 1-based line: an
			// offset on the third line passes two line ends during the skip, and readLine adds the
			// third, giving 3.
			lnr.skip(start);
			lnr.readLine();
			return lnr.getLineNumber();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (lnr != null) {
				try {
					lnr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return -1;
	}

	/**
	 * Creates the warning marker
	 * 
	 * @param routine
	 *            the corresponding <code>IIDLCUMember</code>
	 */
	void createMarker(IIDLRoutine routine) {
		IResource root = getRoot();
		if (root == null) {
			return;
		}
		String message = Messages.BangPathCollision_description + ": "
				+ routine.getElementName();
		int priority = IMarker.PRIORITY_NORMAL;
		int severity = IMarker.SEVERITY_WARNING;
		int line = getLineNumber(routine);
		ISourceCodeRange range = ((IIDLCUMember) routine).getNameRange();
		int charStart = range.getOffset();
		int charEnd = charStart + range.getLength();
		Map<String, Object> attributes = new HashMap<String, Object>();
		// ROUTINE_NAME and ROUTINE_TYPE are what doWork and markerMatches use to pair an existing
		// marker with a routine.
		attributes.put(ROUTINE_NAME, routine.getElementName());
		String type = PROCEDURE;
		if (routine.isFunction())
			type = FUNCTION;
		attributes.put(ROUTINE_TYPE, type);
		attributes.put(IMarker.MESSAGE, message);
		attributes.put(IMarker.PRIORITY, new Integer(priority));
		attributes.put(IMarker.SEVERITY, new Integer(severity));
		attributes.put(IMarker.USER_EDITABLE, new Boolean(false));
		if (line > -1) {
			attributes.put(IMarker.LINE_NUMBER, new Integer(line));
		}
		// set paths; in system routines, set it to empty string to avoid errors
		attributes.put(IMarker.CHAR_START, new Integer(charStart));
		attributes.put(IMarker.CHAR_END, new Integer(charEnd));
		IDOMFile domFile = routine.getCompilationUnit().getDOMFile();
		String path = null;
		if (domFile != null) {
			path = domFile.getCanonicalPath();
			IPath ipath = new Path(path);
			// The Problems view shows the parent folder in its path column and the file name in
			// its name column.
			String folder = ipath.removeLastSegments(1)
					.removeTrailingSeparator().toString();
			attributes.put("EXTERNAL_FILE_PATH", path);
			attributes.put("org.eclipse.ui.views.markers.path", folder);
			attributes.put("org.eclipse.ui.views.markers.name",
					ipath.lastSegment());
		} else {
			// System routines store Messages.System_Routine as their path; markerMatches uses that
			// value to recognise their markers.
			attributes.put("EXTERNAL_FILE_PATH",
					Messages.System_Routine);
			attributes.put("org.eclipse.ui.views.markers.path", "");
			attributes.put("org.eclipse.ui.views.markers.name",
					Messages.System_Routine);
		}
		try {
			IMarker marker = WorkspaceUtilities.createProblemMarker(path,
					"com.cyroro.idldt.core.ui.marker.IDLDupeRoutineWarningMarker");
			marker.setAttributes(attributes);
		} catch (CoreException e) {
			e.printStackTrace();
		}
		GUIHandler.updateProblemsView();
	}

	/**
	 * Determines if the marker should be removed based on the duplicates found.
	 * A marker is removed if no duplicate routine matches it.
	 * 
	 * @param marker
	 * @param dupeRoutines
	 * 
	 * @return the marker if it should be removed
	 */
	private IMarker markerShouldBeRemoved(IMarker marker,
			TreeMap<String, Collection<IIDLRoutine>> dupeRoutines) {
		String routineName = marker.getAttribute(ROUTINE_NAME, "");
		boolean found = false;
		if (dupeRoutines.containsKey(routineName)) {
			Collection<IIDLRoutine> dupes = dupeRoutines.get(routineName);
			for (IIDLRoutine routine : dupes) {
				if (markerMatches(marker, routine)) {
					found = true;
					break;
				}
			}
		}
		if (!found) {
			_changeOccurred = true;
			return marker;
		}
		return null;
	}

	/**
	 * Determines if the routine should be added based on the markers and
	 * duplicates found.
	 * 
	 * @param routine
	 * @param markers
	 * 
	 * @return the routine if the marker should be added
	 */
	private IIDLRoutine markerShouldBeAdded(IIDLRoutine routine, IMarker[] markers) {
		boolean found = false;
		for (int i = 0; i < markers.length; i++) {
			if (markerMatches(markers[i], routine)) {
				found = true;
				break;
			}
		}
		if (!found) {
			_changeOccurred = true;
			return routine;
		}
		return null;
	}

	/**
	 * Compares the routine with the marker
	 * 
	 * @param marker
	 *            the marker
	 * @param routine
	 *            the routine
	 * @return true or false
	 */
	boolean markerMatches(IMarker marker, IIDLRoutine routine) {
		String routineName = marker.getAttribute(ROUTINE_NAME, "");
		// Names are compared ignoring case, matching how the duplicate maps group them.
		if (!routine.getElementName().equalsIgnoreCase(routineName)) {
			return false;
		}
		// System routines won't have a DOM file
		IDOMFile domFile = routine.getCompilationUnit().getDOMFile();
		String path = marker.getAttribute(
				"EXTERNAL_FILE_PATH", "");
		if (domFile == null) {
			// A system routine has no file or offset to compare, so it matches any marker with the
			// system routine path and the same name.
			return path.equals(Messages.System_Routine);
		}
		if (!offsetsMatch(marker, routine)) {
			return false;
		}
		// File paths are compared with StringUtils.equalsWindowsIgnoreCase.
		return StringUtils
				.equalsWindowsIgnoreCase(path, domFile.getCanonicalPath());
	}

	/**
	 * Tests the offset(start) of the marker and the routine
	 * 
	 * @param marker
	 *            the marker
	 * @param routine
	 *            the routine
	 * @return true if they are equal
	 */
	private boolean offsetsMatch(IMarker marker, IIDLRoutine routine) {
		// If CHAR_START cannot be read, -1 is compared against the routine's offset.
		int markerOffset = -1;
		try {
			markerOffset = ((Integer) marker.getAttribute(IMarker.CHAR_START))
					.intValue();
		} catch (CoreException e) {
			e.printStackTrace();
		}
		int routineOffset = routine.getNameRange().getOffset();
		if (markerOffset == routineOffset) {
			return true;
		} else
			return false;
	}

	/**
	 * Writes a message to standard out
	 * 
	 * @param msg
	 */
	void debug(String msg) {
		if (DEBUG) {
			System.out.println(msg);
		}
	}

	public void setCanceled(boolean canceled) {
		this._canceled = canceled;
	}

}
