/*
 * Adds error or warning overlay icons to the images of compilation units, routines and workspace
 * resources, based on the highest problem-marker severity found for them. decorateImage picks one
 * of three lookups by element kind. For a compilation unit it uses the markers of its file. For a
 * routine it uses the markers whose start offset lies in the routine's source range. For other
 * elements it walks the resource tree through the workspace's internal element tree. In the tree
 * walks, markers are fetched by absolute file path through WorkspaceUtilities, and only for names
 * accepted by endsWithPro or endsWithJsonOrTask. Each search stops once error severity is reached,
 * and -1 means no severity was found, which leaves the image undecorated. The static update asks
 * the decorator manager to refresh this decorator on the UI thread.
 */
package com.cyroro.idldt.proeditor;

import com.cyroro.idldt.core.dom.IIDLCompilationUnit;
import com.cyroro.idldt.core.dom.IIDLRoutine;
import com.cyroro.idldt.core.dom.ISourceCodeRange;
import com.cyroro.idldt.core.internal.dom.IDLCompilationUnit;
import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.idldt.util.WorkspaceUtilities;

import java.io.File;
import java.net.URI;
import java.net.URLDecoder;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.internal.localstore.FileStoreRoot;
import org.eclipse.core.internal.resources.IMarkerSetElement;
import org.eclipse.core.internal.resources.MarkerInfo;
import org.eclipse.core.internal.resources.MarkerSet;
import org.eclipse.core.internal.resources.MarkerTypeDefinitionCache;
import org.eclipse.core.internal.resources.ResourceInfo;
import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.internal.watson.ElementTree;
import org.eclipse.core.internal.watson.ElementTreeIterator;
import org.eclipse.core.internal.watson.IElementContentVisitor;
import org.eclipse.core.internal.watson.IPathRequestor;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IDecoratorManager;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;

public class ProblemsLabelDecorator implements ILabelDecorator {
	
	/**
	 * The identifier that update passes to the decorator manager to refresh this decorator.
	 */
	public static final String ID_PROBLEM_DECORATOR = "com.cyroro.idldt.ui.problemsLabelDecorator"; //$NON-NLS-1$

	private final ImageDescriptor overlayError = UIPlugin.getImageDescriptor("icons/error_co.gif");//$NON-NLS-1$;
	private final ImageDescriptor overlayWarning= UIPlugin.getImageDescriptor("icons/warning_co.gif");//$NON-NLS-1$;
	
	/**
	 * The internal Workspace type is needed for direct access to the element tree and resource
	 * info, and it is looked up once when the class loads.
	 */
	private static Workspace workspace = (Workspace) ResourcesPlugin.getWorkspace();
	
	/**
	 * Used by basicFindMaxSeverity to decide whether a marker's type is a subtype of the requested
	 * type.
	 */
	protected MarkerTypeDefinitionCache cache = new MarkerTypeDefinitionCache();

	
	public void addListener(ILabelProviderListener listener) {		
	}

	public void dispose() {		
	}

	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {
	}

	public ProblemsLabelDecorator() {
		super();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ILabelDecorator#decorateText(java.lang.String, java.lang.Object)
	 */
	public String decorateText(String text, Object element) {
		return text;
	}

	public Image decorateImage(Image image, Object element) {
		int severity = -1;
		// The concrete IDLCompilationUnit class is tested first, so other implementations of
		// IIDLCompilationUnit reach the resource branch through getResource.
		if (element instanceof IDLCompilationUnit) {
			IDLCompilationUnit icu = (IDLCompilationUnit)element;
			severity = findMaxProblemSeverityForFile(icu);
		}
		else if (element instanceof IIDLRoutine) {
			severity = getSeverityForRoutine((IIDLRoutine)element);
		}
		else {
			IResource resource = getResource(element);
			if (resource != null) {
				// Counts problem markers and all their subtypes on the resource and everything
				// below it.
				severity = findMaxProblemSeverity(resource, IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
			}		
		}
		
		// The five slots follow the IDecoration quadrant order, so index 2 places the overlay at
		// the bottom left.
		ImageDescriptor[] adornments = new ImageDescriptor[5];
		if (severity == IMarker.SEVERITY_ERROR) {
			adornments[2] = overlayError;
		}
		else if (severity == IMarker.SEVERITY_WARNING) {
			adornments[2] = overlayWarning;
		}
		
		// An info-level severity (0) still gets this far and returns an image with no overlay,
		// while -1 returns null so the image is left undecorated.
		if (severity == -1) {
			return null;
		}
		
		if (image.isDisposed()) {
			return null;
		}
		
		return IDEWorkbenchPlugin.getDefault().getResourceManager().createImage(
				new DecorationOverlayIcon(image, adornments));
	}
	
	public int findMaxProblemSeverity(IResource target, String type, boolean includeSubtypes, int depth) {
		// A container searched at infinite depth uses a single element-tree pass, while files and
		// limited depths use the recursive search.
		if (depth == IResource.DEPTH_INFINITE && target.getType() != IResource.FILE) {
			return visitorFindMaxSeverity(target, type, includeSubtypes);
		}
		return recursiveFindMaxSeverity(target, type, includeSubtypes, depth);
	}
	
	private int visitorFindMaxSeverity(IResource target, String type, boolean includeSubtypes) {
		class MaxSeverityVisitor implements IElementContentVisitor {
			int max = -1;
			public boolean visitElement(ElementTree tree, IPathRequestor requestor, Object elementContents) {
				// Returning false skips this element's children; the remaining branches are still
				// visited but return at once, because max is already at error.
				if (max >= IMarker.SEVERITY_ERROR) {
					//stop searching, we cannot find something larger
					return false;
				}
				ResourceInfo info = (ResourceInfo) elementContents;
				// Without resource info there is nothing to read, so the element's subtree is
				// skipped.
				if (info == null)
					return false;
				// The default is an empty set, so elements whose names don't match contribute
				// nothing.
				MarkerSet markers = new MarkerSet();
				IPath p = requestor.requestPath();
				if (WorkspaceUtilities.endsWithPro(p.lastSegment())
					|| WorkspaceUtilities.endsWithJsonOrTask((p.lastSegment()))) {
					
					FileStoreRoot fsr = info.getFileStoreRoot();
					// Unlike recursiveFindMaxSeverity, there is no fallback to the resource
					// location, so an element without a file store root adds no markers.
					if (fsr != null) {
						URI uri = fsr.computeURI(p);
						// The raw URI path is URL-decoded so that escapes such as "%20" become
						// real characters before the markers are looked up by file path.
						String fullPath = URLDecoder.decode(uri.getRawPath());
						File f = new File(fullPath);
						markers = WorkspaceUtilities.getMarkerSet(f.getAbsolutePath());
					}
				}

				if (markers != null && ! markers.isEmpty()){
					max = Math.max(max, basicFindMaxSeverity(markers, type, includeSubtypes));
				}
				if (max >= IMarker.SEVERITY_ERROR) {
					//stop searching, we cannot find something larger
					return false;
				}					
				return true;
			}
		}
		
		MaxSeverityVisitor visitor = new MaxSeverityVisitor();
		new ElementTreeIterator(workspace.getElementTree(), target.getFullPath()).iterate(visitor);
		return visitor.max;
	}
	
	/**
	 * A null type counts every marker. Otherwise includeSubtypes chooses between a subtype test
	 * through the cache and exact equality of type names.
	 */
	protected int basicFindMaxSeverity(MarkerSet markers, String type, boolean includeSubtypes) {
		int max = -1;
		int size = markers.size();
		if (size <= 0)
			return max;
			
		IMarkerSetElement[] elements = markers.elements();
		for (int i = 0; i < elements.length; i++) {
			MarkerInfo marker = (MarkerInfo) elements[i];
			if (type == null) {
				max = Math.max(max, getSeverity(marker));
			} else {
				if (includeSubtypes) {
					if (cache.isSubtype(marker.getType(), type))
						max = Math.max(max, getSeverity(marker));
				} else {
					if (marker.getType().equals(type))
						max = Math.max(max, getSeverity(marker));
				}
			}
			if (max >= IMarker.SEVERITY_ERROR) {
				//stop searching, we cannot find something larger
				return max;
			}
		}

		return max;
	}
	
	private int getSeverity(MarkerInfo marker) {
		// A missing or non-Integer severity gives -1, so such a marker never raises the maximum.
		Object severityAttribute = marker.getAttribute(IMarker.SEVERITY);
		if (severityAttribute instanceof Integer) {
			int severityValue = ((Integer) severityAttribute).intValue();
			return severityValue;
		}
		return -1;
	}
	
	/**
	 * Markers are read only for the target itself, and the search then descends into children as
	 * the depth allows.
	 */
	private int recursiveFindMaxSeverity(IResource target, String type, boolean includeSubtypes, int depth) {
		IPath path = target.getFullPath();
		ResourceInfo info = workspace.getResourceInfo(path, false, false);
		if (info == null) {
			return -1;
		}
		MarkerSet markers = new MarkerSet();
		if (WorkspaceUtilities.endsWithPro(path.lastSegment()) 
			|| WorkspaceUtilities.endsWithJsonOrTask(path.lastSegment())) {
			URI uri;
			FileStoreRoot fsr = info.getFileStoreRoot();
			if (fsr != null) {
				uri = fsr.computeURI(path);
			}
			else {
				uri= URIUtil.toURI(target.getLocation());
			}
			String fullPath = URLDecoder.decode(uri.getRawPath());
			File f = new File(fullPath);
			markers = WorkspaceUtilities.getMarkerSet(f.getAbsolutePath());
		}
		int max = -1;
		if (markers != null && ! markers.isEmpty()) {
			max = basicFindMaxSeverity(markers, type, includeSubtypes);
			if (max >= IMarker.SEVERITY_ERROR) {
				//stop searching, we cannot find something larger
				return max;
			}
		}
		// Recursion ends at zero depth or at a file, since a file has no children.
		if (depth == IResource.DEPTH_ZERO || info.getType() == IResource.FILE)
			return max;
		int idepth = depth;
		// DEPTH_ONE turns into DEPTH_ZERO for the children, so a folder searched at depth one
		// checks its own markers and then each direct child's markers only; DEPTH_INFINITE is
		// passed down unchanged.
		if (depth == IResource.DEPTH_ONE) {
			idepth = IResource.DEPTH_ZERO;
		}
		IPath[] children = workspace.getElementTree().getChildren(path);
		for (int i = 0; i < children.length; i++) {
			// Each child path is turned back into a resource, so that the recursive call can read
			// its full path and location.
			IResource newTarget = ResourcesPlugin.getWorkspace().getRoot().findMember(children[i]);
			max = Math.max(max, recursiveFindMaxSeverity(newTarget, type, includeSubtypes, idepth));
			if (max >= IMarker.SEVERITY_ERROR) {
				//stop searching, we cannot find something larger
				return max;
			}
		}
		return max;
	}
	
	
	/**
	 * A null unit returns -1. Markers without a severity attribute read as -1 and so leave the
	 * result unchanged.
	 */
	private int findMaxProblemSeverityForFile(IIDLCompilationUnit icu) {
		int severity = -1;
		int newSev;
		if (icu != null) {
			IMarker[] markers = findMarkersForFile(icu);
			for (int i=0; i<markers.length; i++) {	
				newSev = markers[i].getAttribute(IMarker.SEVERITY, -1);
				if (newSev > severity) {
					severity = newSev;
				}
			}
		}
		return severity;
	}
	
	private int getSeverityForRoutine(IIDLRoutine routine) {
		int maxSeverity = -1;
		IMarker[] markers = null;	
		
		markers = findMarkersForFile(routine.getCompilationUnit());
		ISourceCodeRange range = routine.getSourceRange();		
		int routineStart = range.getOffset();
		int routineEnd = routineStart+ range.getLength();
		for (int i=0; i<markers.length; i++) {				
			int markStart = markers[i].getAttribute(IMarker.CHAR_START, -1);
			// Both bounds are inclusive: for an offset of 100 and a length of 50, markers starting
			// at 100 through 150 count. Markers without a CHAR_START read as -1 and fall outside
			// any range that starts at 0 or later.
			if (markStart >= routineStart && markStart <= routineEnd) {	
				int sev = markers[i].getAttribute(IMarker.SEVERITY, -1);		
				if (sev > maxSeverity) {
					maxSeverity = sev;
				}
			}
		}
		return maxSeverity;
	}
	
	/**
	 * The checks run in order: a resource itself, a unit's resource, the resource of a routine's
	 * unit, and then an IResource adapter; an element that matches none of these gets null.
	 */
	private IResource getResource(Object object)  {
		if (object instanceof IResource) {
			return (IResource)object;
		}
		if (object instanceof IIDLCompilationUnit) {
			return ((IIDLCompilationUnit)object).getResource();
		}	
		if (object instanceof IIDLRoutine) {
			IIDLCompilationUnit cu = ((IIDLRoutine)object).getCompilationUnit();
			if (cu!= null) {
				return cu.getResource();
			}
		}
		if (object instanceof IAdaptable) {
			return ((IAdaptable)object).getAdapter(IResource.class);		
		}
		return null;
	}
	
	public static void update() {		
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final IDecoratorManager decoratorManager =
			workbench.getDecoratorManager();
	    // asyncExec queues the refresh on the display thread and returns at once, so it can be
	    // called from any thread.
	    workbench.getDisplay().asyncExec(
	        new Runnable() {
	            public void run() {
	                decoratorManager.update(ID_PROBLEM_DECORATOR);
	            }
	        }
	    );		
	}
	
	/**
	 * The lookup path is the absolute path of a java.io.File, or the raw OS location of a
	 * workspace IFile. Markers of every type are returned, since IMarker.MARKER is the base marker
	 * type.
	 */
	public static IMarker[] findMarkersForFile(IIDLCompilationUnit icu) {
		String path = "";
		Object fileObject = icu.getDOMFile().getFile();
		if (fileObject instanceof File) {
			File f = (File)fileObject;
			path = f.getAbsolutePath();
		}
		else if(fileObject instanceof IFile) {			
			IFile file = (IFile)fileObject;
			IPath p = file.getRawLocation();
			if (p != null) {
				path = p.toOSString();
			}
		}
		return WorkspaceUtilities.getMarkersAsArray(path, IMarker.MARKER);
	}
}
