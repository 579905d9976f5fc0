package com.cyroro.idldt.actions;

import com.cyroro.idldt.internal.ui.ILocalOpenFileListener;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.util.PlatformSupport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

/**
 * This class implements an open file from disk action for IDLDT.
 */

public class OpenLocalFileAction extends Action implements
        IWorkbenchWindowActionDelegate
{

    /**
     * Set by init; run needs it for the dialog shell and the active page.
     */
    private IWorkbenchWindow                               m_window;

    /*
     * The list of objects that want to be notified when a command is requested
     * from the menu
     */
    private static Vector<ILocalOpenFileListener>           m_openLocalFileListeners  = new Vector<ILocalOpenFileListener>();

    /**
     * The values to use for the filter path as the .pro files are
     * traversed/explored in the Open dialog.
     */
    private static boolean                                 m_bActionInitialized      = false;
    /**
     * Static, so every instance shares it. Null lets the dialog choose its own starting folder.
     */
    private static String                                  m_filterPath              = null;
    /**
     * Built once by verifyInit, shared by all instances, and kept parallel to m_filterNames.
     */
    private static String                                  m_filterExtensions[];
    private static String                                  m_filterNames[];

    public OpenLocalFileAction()
    {
        super();
        setEnabled(true);
    }

    /**
     * Quick method to dispose of any allocated resources.
     */
    public void dispose()
    {

        m_window = null;
        // Clears the shared path, so every instance forgets the last folder that was used.
        m_filterPath = null;
    }

    public void init(IWorkbenchWindow window)
    {
        m_window = window;
    }

    /**
     * Verify the filters get initialized. They may be modified externally by
     * registering new extention points.
     */
    private void verifyInit()
    {
        // Contributions are read on the first run only; any registered after that are not picked
        // up.
        if (m_bActionInitialized)
            return;

        m_bActionInitialized = true;

        // Defaults, used unchanged when no extension contributes filters.
        m_filterExtensions = new String[2];
        m_filterNames = new String[2];

        m_filterExtensions[0] = "*.pro;*.sav;*.isv;*.task"; //$NON-NLS-1$
        m_filterNames[0] = "IDL Files (*.pro;*.sav;*.isv;*.task)"; //$NON-NLS-1$
        m_filterExtensions[1] = "*.*"; //$NON-NLS-1$
        m_filterNames[1] = "All Files (*.*)"; //$NON-NLS-1$

        ArrayList<String> buffer_filter = new ArrayList<String>();
        ArrayList<String> buffer_filterNames = new ArrayList<String>();

        IExtensionRegistry reg = Platform.getExtensionRegistry();
        IConfigurationElement[] extensions = reg
                .getConfigurationElementsFor("com.cyroro.idldt.core.ui.openFilterStrings"); //$NON-NLS-1$

        // Any contribution replaces the defaults completely.
        if (extensions.length > 0)
        {
            for (int i = 0; i < extensions.length; i++)
            {
                if (extensions[i] != null)
                {
                    String filterName = extensions[i].getAttribute("name"); //$NON-NLS-1$
                    String filterValue = extensions[i].getAttribute("value"); //$NON-NLS-1$

                    // The first contribution becomes a compound filter that adds every later value
                    // except "*.*" and values it already contains. For example, "*.pro" followed
                    // by "*.sav" and "*.*" becomes "*.pro;*.sav".
                    if (i == 0)
                    {

                        for (int j = i + 1; j < extensions.length; j++)
                        {
                            if (extensions[j] != null)
                            {
                                String filterValue1 = extensions[j]
                                        .getAttribute("value"); //$NON-NLS-1$

                                // leave *.* and already present values out of the compound extension
                                if (!("*.*".equals(filterValue1)) //$NON-NLS-1$
                                        && (filterValue.indexOf(filterValue1) < 0))
                                {
                                    filterValue += ";" + filterValue1; //$NON-NLS-1$
                                }
                            }
                        }
                    }
                    // cut off the value string
                    String fv = filterValue;
                    // Off Windows, only the label is shortened: it is cut after the first ';' at
                    // or after index 40 and " ..." is added. For a 60-character list with a ';' at
                    // index 45, the first 46 characters stay. The filter itself keeps its full
                    // value.
                    if (!PlatformSupport.isWindows() && fv.length() > 40)
                    {
                        int cutoff = fv.indexOf(';', 40);
                        if (cutoff > 0)
                        {
                            fv = fv.substring(0,  cutoff+1) + " ..."; //$NON-NLS-1$
                        }
                    }
                    // Gives labels such as "IDL Files (*.pro;*.sav)".
                    filterName += (" (" + fv + ")"); //$NON-NLS-1$

                    buffer_filterNames.add(filterName);
                    
                    // Appends upper-case copies so case-sensitive file systems also match, e.g.
                    // "*.pro;*.sav" becomes "*.pro;*.sav;*.PRO;*.SAV". "*.*" is left as it is.
                    if (!("*.*".equals(filterValue))) //$NON-NLS-1$
                        filterValue += ";" + filterValue.toUpperCase(); //$NON-NLS-1$
                    buffer_filter.add(filterValue);
                }
            }

            // Each contribution adds exactly one entry to both lists, so names and extensions stay
            // at the same indexes.
            m_filterExtensions = buffer_filter.toArray(new String[buffer_filter
                    .size()]);
            m_filterNames = buffer_filterNames
                    .toArray(new String[buffer_filterNames.size()]);
        }
    }

    public void run(IAction action)
    {
        run();
    }

    public void selectionChanged(IAction action, ISelection selection)
    {
    }

    /**
     * Add to the list of objects interested in reacting to open local file
     * events
     * 
     * @param l
     *            Listener to receive events
     */
    public static void addLocalFileOpenListener(ILocalOpenFileListener l)
    {
        // Listeners stay registered until removed explicitly; the same listener added twice is
        // asked twice.
        m_openLocalFileListeners.add(l);
    }

    /**
     * Remove from the list of objects interested in reacting to open local file
     * events
     * 
     * @param l
     *            Listener to no longer receive events
     */
    public static void removeLocalFileOpenListener(ILocalOpenFileListener l)
    {
        m_openLocalFileListeners.remove(l);
    }

    public void run()
    {
        // Set up the filter extensions, from the registered extensions if
        // there are any, else the basic ones
        verifyInit();

        boolean bhandledIt = false;

        // Give the registered listeners the first chance to open the file
        if (m_openLocalFileListeners.size() > 0)
        {
            // Listeners are asked in registration order. The first one that returns true stops the
            // loop and no dialog is shown.
            Iterator<ILocalOpenFileListener> iterator = m_openLocalFileListeners.iterator();
            while (iterator.hasNext())
            {
                ILocalOpenFileListener listener = iterator
                        .next();
                bhandledIt = listener.openLocalFile();
                if (bhandledIt)
                    break;
            }
        }

        if (bhandledIt)
            return;

        // SWT.MULTI lets the user pick several files in one dialog.
        FileDialog dialog = new FileDialog(m_window.getShell(), SWT.OPEN
                | SWT.MULTI);

        dialog.setText(Messages.OpenLocalFileAction_OpenFileTitle);
        dialog.setFilterPath(m_filterPath);
        dialog.setFilterExtensions(m_filterExtensions);
        dialog.setFilterNames(m_filterNames);

        dialog.open();
        String names[] = dialog.getFileNames();
        if (names != null)
        {
            // Remembered so the next dialog opens in the folder the user last chose.
            m_filterPath = dialog.getFilterPath();
            int numberOfFilesNotFound = 0;
            StringBuffer notFound = new StringBuffer();

            for (int i = 0; i < names.length; i++)
            {
                // The dialog returns bare names, so each one is resolved against the folder the
                // dialog reports.
                IFileStore fileStore = EFS.getLocalFileSystem().getStore(
                        new Path(m_filterPath));
                fileStore = fileStore.getChild(names[i]);
                                
                // verify the file exists and is not a directory
                if (fileStore.fetchInfo().isDirectory()
                        || !fileStore.fetchInfo().exists()) // if it is a
                                                                           // directory,
                                                                           // tally
                                                                           // it up
                                                                           // and
                                                                           // move
                                                                           // on.
                {
                   // Directories and missing files are gathered one per line: a newline goes
                   // before every name except the first.
                   if (++numberOfFilesNotFound > 1)
                      notFound.append('\n');
                   notFound.append(fileStore.getName());
                }
                else
                {
                    IWorkbenchPage page = m_window.getActivePage();

                    try
                    {
                        IDE.openEditorOnFileStore(page, fileStore);
                    }
                    catch (PartInitException e)
                    {
                        String msg = NLS.bind(Messages.OpenLocalFileAction_ErrorOnOpen,
                              fileStore.getName());
                        MessageDialog.openError(m_window.getShell(),
                            Messages.OpenLocalFileAction_OpenFileTitle, msg);

                        // An open failure is reported for that file only, and the loop goes on
                        // with the rest.
                        continue;
                    }
                }
            }

            if (numberOfFilesNotFound > 0)
            {
              // Singular or plural message, depending on how many names were gathered.
              String msgFmt = numberOfFilesNotFound == 1 ? 
                    Messages.OpenLocalFileAction_FileNotFound : 
                 Messages.OpenLocalFileAction_FilesNotFound;

              String msg = NLS.bind(msgFmt, notFound.toString());

              MessageDialog
                    .openError(m_window.getShell(),
                            Messages.OpenLocalFileAction_OpenFileTitle, msg);
            }
        }
    }

    /**
     * @return m_filterPath the filter path
     */
    public static String getFilterPath()
    {
        return m_filterPath;
    }

    /**
     * @param path
     *            set the filter path to use.
     */
    public static void setFilterPath(String path)
    {
        // Static, so this changes the starting folder for every instance.
        OpenLocalFileAction.m_filterPath = path;
    }

}
