/*
 * Shows recent working directories and open project locations in a toolbar combo, and changes
 * IDL's working directory when the user picks or types one. Items are ordered as the recent
 * directories (most recent first), then one separator line of underscores, then each open
 * project's location; performCD and copy map a combo index back to these two lists. setWorkingDir
 * moves a directory to the front of the history, saves it to dialog settings and refills the
 * combo. resourceChanged rebuilds the project list after workspace changes and refills the combo
 * on the display thread. A CD is only queued to IDL, so the history is updated later, when
 * setWorkingDir is called.
 */
package com.cyroro.idldt.console;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.util.PlatformSupport;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;

/**
 * A combo box that allows the user to select a recent directory or an open
 * project's location as the working directory for IDL.
 */
public class IDLConsoleWorkingDirectoryList extends ControlContribution 
	implements IResourceChangeListener 
{
	/**
	 * Created in createControl and null before it; hasFocus, cut, copy, paste and selectAll use it
	 * without a null check.
	 */
	Combo _combo;
	/**
	 * Set while the up or down arrow is pressed on Windows and Linux, so selection events fired
	 * while browsing do not change directory; cleared on every key release.
	 */
	boolean	_arrowBrowse;	
	boolean _mouseSelect;
	/**
	 * Most recent first, with at most MAX_RECENTDIRS entries; its order matches the first items of
	 * the combo, which lets a combo index pick the full path.
	 */
	LinkedList<String> _recentDirs;
	/**
	 * Open projects in workspace order; their locations are listed after the separator.
	 */
	LinkedList<IProject> _allProjs;
	private static final int MAX_RECENTDIRS = 10;
	private static final int MAX_VISIBLE_ITEMS = 35;
	private IDialogSettings dialogSettings;
	private static final int MIN_COMBO_WIDTH = 200;
	/**
	 * The measured width is clamped between MIN_COMBO_WIDTH and MAX_COMBO_WIDTH, and
	 * COMBO_WIDTH_BUFFER is added on top when sizing.
	 */
	private static final int MAX_COMBO_WIDTH = 500;
	private static final int COMBO_WIDTH_BUFFER = 32;
	/**
	 * performCD treats any item that starts with this string as the separator line and ignores it.
	 */
	private final String GROUP_SEPARATOR = "_" ;
    
	/**
	 * Asks the next fillComboBox to force focus back onto the combo; it is set when Enter or a Mac
	 * selection starts a CD.
	 */
	boolean _keepFocus;


	/**
	 * Loads the saved history and the open projects before the combo exists, then registers for
	 * workspace changes so the project part can be refreshed.
	 */
	protected IDLConsoleWorkingDirectoryList ( String id )
	{
		super( id );
		_keepFocus = false;
		_recentDirs = new LinkedList<String>();
		_allProjs = new LinkedList<IProject>();
		restoreRecentDirectories();
		generateListOfOpenProjects();
		IWorkspace wksp = ResourcesPlugin.getWorkspace();
		wksp.addResourceChangeListener( this );
	}
	
	/**
	 * Recovers the list of recent working directories from the saved history.
	 */
	private void restoreRecentDirectories(){
		// Reads the history from the IDE workbench plugin's dialog settings and creates the
		// section on first use.
		IDialogSettings workbenchSettings = IDEWorkbenchPlugin.getDefault().getDialogSettings();
		IDialogSettings settings = workbenchSettings
				.getSection("RecentWorkingDirectories");
		if (settings == null) {
			settings = workbenchSettings
					.addNewSection("RecentWorkingDirectories");
		}
		dialogSettings = settings;
        
		// A key that is not stored yet gives null, which leaves the history empty.
		String[] list = settings.getArray("RecentWorkingDirsList");
		String[] dirs = null;
		
		if (list != null) {
			dirs = list;
			for (String s : dirs) {
                _recentDirs.add(s);
            }
        }
	}
	
	/**
	 * Saves the list of recent working directories to the saved history.
	 */
	private void saveRecentDirectories(){	
		// Stores the whole list in its current order, replacing the saved array.
		String[] list = _recentDirs.toArray(new String[0]);
		dialogSettings.put("RecentWorkingDirsList", list);
	}

	/**
	 * Populates the list of open projects.
	 * @return true if projects have been added / removed; false, otherwise.
	 */
	private synchronized boolean generateListOfOpenProjects(){
		// Builds a new list and detects changes by removing each open project from the old one. If
		// old is [A, B] and the open projects are now [B, C], removing C fails, so the result is
		// true; A is then left over, which also gives true.
		boolean projectsChanged = false;
		
		if( _allProjs == null ) {
			projectsChanged = true;
			_allProjs = new LinkedList<IProject>();
		}
		
		LinkedList<IProject> oldProjs = _allProjs;
		_allProjs = new LinkedList<IProject>();
		IWorkspace wksp = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = wksp.getRoot();
		
		for (IProject p : root.getProjects()) {
			if (p.isOpen()) {
                _allProjs.addLast(p);
                // remove returns false when the project was not open before, which means a project
                // was added.
                if (!oldProjs.remove(p)) {
                    projectsChanged = true;
                }
            }
		}
		
		if (oldProjs.size() != 0) {
			projectsChanged = true;
			oldProjs.clear();
		}
		return projectsChanged;
	}
	
	/**
	 * The list of projects is made when the open projects change (POST_CHANGE) and used later on
	 * the display thread, by which time a project of it may have been deleted: such a project has
	 * no location any more and gives "", an item that performCD and copy ignore, until the
	 * deletion's own POST_CHANGE refills the list.
	 *
	 * @param project A project of the list.
	 * @return Its location, or "".
	 */
	private static String locationOf(IProject project) {
		IPath location = project.getLocation();
		return location != null ? location.toOSString() : ""; //$NON-NLS-1$
	}

	/**
	 * Calculates longest combo item, in pixels.
	 * @return size in pixels.
	 */
	synchronized int calculateLongestComboItem() {
		// Measures each recent directory and each project location with the combo's font; the
		// separator is not measured.
		int longestItem = 0;
		String tempString = "";
		int ex;
		Iterator<String> iterString = _recentDirs.iterator();
		Iterator<IProject> iterIProj;
		// The GC holds a native resource, so it is disposed before returning.
		GC gc = new GC(_combo);
		
		while (iterString.hasNext()) {
			tempString = iterString.next();
			ex = gc.stringExtent(tempString).x;
			if (ex > longestItem) {
                longestItem = ex;
            }
		}
		
		iterIProj = _allProjs.iterator();
		while (iterIProj.hasNext()) {
			tempString = locationOf(iterIProj.next());
			ex = gc.stringExtent(tempString).x;
			if (ex > longestItem) {
                longestItem = ex;
            }
		}
		
		gc.dispose();
		return longestItem;
	}

	
	protected Control createControl(Composite parent) {
		
		// Mac gets mouse and key listeners, while Windows and Linux get key and selection
		// listeners, because the two approaches handle selection events differently.
		_combo = new Combo( parent, SWT.BORDER );
		
		if (PlatformSupport.isMac()) {
			addMacComboListeners();
		}
		else //Linux and Windows
		{
			addWindowsAndLinuxComboListeners();
		}
		
		_combo.setToolTipText(Messages.IDLConsoleWorkingDirectoryList_Tooltip);
		return _combo;
	}
	
	/**
	 * These listeners work together for Mac
	 */
	void addMacComboListeners()
	{
		_combo.addMouseListener(new MouseListener()
		{
                
			public void mouseUp(MouseEvent e) {
				// Index 0 is the current directory and -1 is typed text, so only a later list item
				// triggers a CD on mouse release.
				if (_combo.getSelectionIndex() > 0) {
					_keepFocus = true;
					performCD();
				}
			}

			public void mouseDown(MouseEvent e) {
				_mouseSelect = false;
			}
     
			public void mouseDoubleClick(MouseEvent e) {
				_mouseSelect = false;
			}
                
		});
		
		_combo.addKeyListener(new KeyListener()
		{

			public void keyReleased(KeyEvent e) {
				_mouseSelect = false;
				if (e.keyCode == SWT.ESC) {
                    // Escape selects item 0, which puts the current directory back into the text
                    // field.
                    _combo.select(0);
                }
				else if (e.keyCode == SWT.CR) {
					_keepFocus = true;
					// On Mac, Enter always calls performCD, which also handles typed text at index
					// -1.
					performCD();
				}
			}

			public void keyPressed(KeyEvent e) {
				_mouseSelect = false;
			}
		});
	}
	
	/**
	 * For Windows and Linux
	 */
	void addWindowsAndLinuxComboListeners()
	{
		_combo.addKeyListener(new KeyListener(){

			public void keyReleased(KeyEvent e) {
				_arrowBrowse = false;
				if (e.keyCode == SWT.ESC) {
                    _combo.select(0);
                }
				else if (e.keyCode == SWT.CR && _combo.getSelectionIndex() > -1) {
					performCD();
				}
			}

			public void keyPressed(KeyEvent e) {
				// Arrow presses only mark browsing; Enter sets _keepFocus so the refill that
				// follows the CD puts focus back on the combo.
				if (e.keyCode == SWT.ARROW_DOWN || e.keyCode == SWT.ARROW_UP) {
                    _arrowBrowse = true;
                }
				else if (e.keyCode == SWT.CR) {
                    _keepFocus = true;
                }
			}
		});
		
		_combo.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
				// Enter in the text field comes in as a default selection and takes the same path
				// as a list pick.
				widgetSelected(e);
			}

			public void widgetSelected(SelectionEvent e) {
				// Selections caused by arrow-key browsing are ignored until the key is released.
				if (_arrowBrowse) {
                    return;
                }
				performCD();
			}
		});
	
	}
	
	/**
	 * Change Working Directory to selected directory (if valid)
	 */
	void performCD() {
		// Handles three cases: typed text at index -1 is checked on disk and then queued as a CD;
		// index 0 (the current directory) does nothing; a later index is mapped back to its full
		// path. Single quotes are doubled for the IDL string literal, so /tmp/a'b becomes CD,
		// '/tmp/a''b'.
		String newDir, selection;
		int selectedIndex = _combo.getSelectionIndex();
		if ( selectedIndex < 0 ) {// Item not from list
			String dir = _combo.getText();
        	File f = new File( dir );
        	boolean isFile = f.exists();
        	boolean isDir = f.isDirectory();
        	// exists is checked first, so the error message can tell a missing path apart from a
        	// path that is not a directory.
        	if ( isFile && isDir ) { 	
				IPS.commands().queueExecuteString("CD, '" + dir.replace("'", "''") + "'");
        	}
        	else
        	{
        		String msg = "";
        		if ( !isFile ) {
                    msg = Messages.bind( Messages.CommandLineView_CannotFind, dir );
                }
        		else if ( !isDir ) {
                    msg = Messages.bind( Messages.CommandLineView_IsNotADirectory, dir );
                }
        		MessageDialog.openError(
        		   PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
        		   Messages.CommandLineView_ErrorChangingDirectory,
        		   msg);
        	}
		}
		else if ( selectedIndex > 0 )	{		// item from the list
			selection = _combo.getItem( selectedIndex );
			// Picking the separator or an empty item puts the current directory back into the text
			// field, with no CD.
			if ( selection == null 
			     || selection.startsWith( GROUP_SEPARATOR )
			     || selection.equals( "" ) )
			{
				_combo.select( 0 ); // text field
				return;
			}
			else
			{
				newDir = "";
				// The combo may show abbreviated text, so the full path is taken from the lists by
				// index. With 3 recent directories, indices 0 to 2 are recent, 3 is the separator,
				// and index 4 maps to _allProjs.get(4 - (1 + 3)), which is project 0.
				if ( selectedIndex < _recentDirs.size() ) {
                    newDir = _recentDirs.get( selectedIndex );
                }
				else {
                    newDir = locationOf( _allProjs.get( selectedIndex - ( 1 + _recentDirs.size() ) ) );
                }
				if ( newDir.equals( "" ) ) { // a project deleted since the list was made
					_combo.select( 0 );
					return;
				}
				// No CD is queued when the target is already the current directory, that is, the
				// first recent entry.
				if ( _recentDirs.isEmpty() || !newDir.equals( _recentDirs.getFirst() ) ) {
					IPS.commands().queueExecuteString("CD, '" + newDir.replace("'", "''") + "'");
                }
			}
		}
	}
		
	public void setWorkingDir( String newDir )
	{		
		// The call is ignored when there is no live combo or when newDir already equals combo item
		// 0, which avoids rewriting the history.
		if ( _combo != null )
		   if ( !_combo.isDisposed()  &&  (_combo.getItemCount() <= 0  ||  !newDir.equals( _combo.getItem( 0 ) ) ) )
		   {
		        // Removing newDir first keeps each entry unique. When the list is full at 10,
		        // entry 9 is dropped before the new one goes in front, so the size stays at 10.
		        _recentDirs.remove( newDir ); // Unique entry
                			// Keeps last MAX_RECENTDIRS
			if ( _recentDirs.size() == MAX_RECENTDIRS ) {
                _recentDirs.remove( MAX_RECENTDIRS - 1 );
            }
			_recentDirs.addFirst( newDir );
			saveRecentDirectories();		
			fillComboBox();	
		   }
	}
	
	/**
	 * @return true if we browsed, false if we cancelled.
	 */
	protected boolean browseForWorkingDirectory(){
		DirectoryDialog dialog = new DirectoryDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.NONE);
		dialog.setText( Messages.CommandLineView_BrowseWorkingDir );
		dialog.setMessage(Messages.CommandLineView_BrowseWorkingDir);
		// The dialog starts at IDL's current working directory as reported by the proxy.
		dialog.setFilterPath(IPS.proxy().getCurrentWorkingDir());
		String path = dialog.open();
		if (path != null) {
			// Returns true once the CD is queued, before IDL has actually changed directory.
			IPS.commands().queueExecuteString("CD, '" + path.replace("'", "''") + "'");
			return true;
		}
		return false;
	}

	protected synchronized void fillComboBox()
	{
		
		// Skips the refill while the user has focus in the text field at index 0, so their typing
		// is not overwritten.
		if ( (_combo == null) || _combo.isDisposed() )
        {
            return;
        }
		
			// leave the text field alone while the user is in it
		if ( hasFocus() && (_combo.getSelectionIndex() == 0) )
		{
			return;
		}
		
		// Sizes the combo to fit the longest item, within the width limits.
		int width = getComboWidth();
		int height = _combo.getSize().y;
		int oldWidth = _combo.getSize().x;
		
		if( width != oldWidth )
		{
			_combo.setSize( width+COMBO_WIDTH_BUFFER, height );
			getParent().update( true );
		}
		
		boolean first = true;
		String firstString = "";
		String tempString = "";
		int ex;
		// Rebuilds every item in the order that performCD and copy rely on; any path wider than
		// the combo is shortened for display only.
		_combo.removeAll();
		Iterator<String> iterString = _recentDirs.iterator();
		Iterator<IProject> iterIProj;
		GC gc = new GC(_combo);
		
		while (iterString.hasNext()) {
			tempString = iterString.next();
			ex = gc.stringExtent(tempString).x;
			if (ex > width) {
                tempString = abbreviatePathName(tempString, width);
            }
			_combo.add(tempString);
			if( first )
			{
				first = false;
				firstString = tempString;
			}
		}
		
		//Adds the separator
		Point underbarSize = gc.stringExtent( GROUP_SEPARATOR );
		// The separator is filled with as many underscores as fit the width; for example, 300
		// pixels with 6-pixel underscores gives 50.
		int numUnderbars = width / underbarSize.x;
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<numUnderbars; i++) 
        {
            sb.append(GROUP_SEPARATOR);
        }
		_combo.add(sb.toString());
		
		iterIProj = _allProjs.iterator();
		while (iterIProj.hasNext()) {
			tempString = locationOf(iterIProj.next());
			ex = gc.stringExtent(tempString).x;
			if (ex > width) {
                tempString = abbreviatePathName(tempString, width);
            }
			_combo.add(tempString);
		}
		gc.dispose();
		// Shows the first recent directory, possibly abbreviated, or an empty string when there is
		// no history.
		_combo.setText(firstString);
		_combo.setSelection( new Point( tempString.length(), tempString.length() ) );
		// Shows all items up to MAX_VISIBLE_ITEMS rows.
		_combo.setVisibleItemCount( Math.min( MAX_VISIBLE_ITEMS, _combo.getItemCount() ) );
		_combo.update();
		
		if( _keepFocus )
		{
			_combo.forceFocus();
			_keepFocus = false;
		}
	}

	/**
	 * Returns width of combo box, limited to predetermined value.
	 * @return width in pixels
	 */
	private int getComboWidth()
	{
		// Clamps the longest item width; for example, 120 becomes 200 and 640 becomes 500.
		int width = calculateLongestComboItem();
		if( width > MAX_COMBO_WIDTH )
		{
			width = MAX_COMBO_WIDTH;
		}
		else if ( width < MIN_COMBO_WIDTH )
		{
			width = MIN_COMBO_WIDTH;
		}
		
		return width;
	}
	
	public boolean isDynamic(){
        return true;
    }

	/**
	 * Abbreviates a long path so that it can fit in a reasonable amount of space.
	 * @param path
	 * @param width
	 * @return abbreviated path
	 */
	private String abbreviatePathName(String path, int width) {
		
		String workingPath = new String(path);
		GC gc = new GC(_combo);

		int workingWidth = gc.stringExtent(path).x;
		String newPath = workingPath;
		int length, i;
		i = 1;
		
		// Each pass cuts a middle slice from the original path and inserts "...", widening the
		// slice by one character on each side. For a 40-character path, pass 1 keeps characters 0
		// to 18 and 21 onward, and pass 2 keeps 0 to 17 and 22 onward, until the text fits.
		while (workingWidth >= width) {
			length = workingPath.length();
			newPath = workingPath.substring(0, length/2 - i) + "..." + workingPath.substring(length - length/2 + i);
			workingWidth = gc.stringExtent(newPath).x;
			i = i + 1;
		}
		
		gc.dispose();
		return newPath;
		
	}

	public void resourceChanged(IResourceChangeEvent event) {
		// Only POST_CHANGE events are handled, and the combo is refilled only when the set of open
		// projects really changed.
		if( event.getType() == IResourceChangeEvent.POST_CHANGE )
		{
			if( !generateListOfOpenProjects() )
			{
				return;
			}
			
			final Display display = Display.getDefault();
			if( display != null && !display.isDisposed() )
			{
				// The event can come from any thread, so the refill runs on the display thread;
				// the display is checked again there because it may be disposed before the
				// runnable runs.
				display.asyncExec( new Runnable() {
					public void run() {
						if ( display.isDisposed() ) { return; }
						
						fillComboBox();
					}
				} );
			}
		}
	}
	
	protected int computeWidth(Control control) {
		// The toolbar is given the same clamped width plus buffer that fillComboBox uses.
		return getComboWidth() + COMBO_WIDTH_BUFFER;
	}

	public boolean hasFocus() {
		return _combo.isFocusControl();
	}

	public void cut()
	{
		_combo.cut();
	}

	public void copy()
	{
		// Copies the full path instead of the abbreviated text: it finds the item equal to the
		// text and maps its index back to the lists. Text at the separator index, text matching no
		// item, and a project without a location are copied as shown.
		String path = _combo.getText();
		String[] paths  = _combo.getItems();
		for ( int i = 0; i < paths.length; i++ )
		{
			if ( paths[i].equals(path) )
			{
			   if (i < _recentDirs.size()) { // Item from RECENT directory list  
		        path = _recentDirs.get(i);  		
			   }
			   else if (i > _recentDirs.size()) // Item from PROJECT list
			   {
			    String location = locationOf(_allProjs.get(i - (1 + _recentDirs.size())));
			    if (location.length() > 0)
			        path = location;
			   }
			   break;

			}
		}
		
		// The clipboard holds native resources, so it is disposed right after the contents are
		// set.
		Clipboard clipboard = new Clipboard( PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow()
				.getShell().getDisplay() );
		TextTransfer textTransfer = TextTransfer.getInstance();
		clipboard.setContents( new String[] { path }, new Transfer[] { textTransfer } );
		clipboard.dispose();
	}

	public void paste()
	{
		_combo.paste();
	}

	public void selectAll()
	{
		// Selects the whole text field from offset 0 to the end.
		int end = _combo.getText().length();
		_combo.setSelection( new Point(0,end) );
	}	
}
