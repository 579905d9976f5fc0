package com.cyroro.idldt.actions;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.ui.UIPreferenceManager;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IEditorLauncher;

/**
 * Implements an IEditorLauncher for the IDL Workbench.
 */
public class IDLiOpenLauncher implements IEditorLauncher
{

    public IDLiOpenLauncher()
    {
        ;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IEditorLauncher#open(org.eclipse.core.runtime.IPath)
     */
    public void open(IPath file)
    {
        callIOpen(file);
    }

    /**
     * Constructs the necessary command to execute in IDL for opening a file.
     * 
     * @param file
     *            the IPath of the file to open
     */
    public static void callIOpen(IPath file)
    {
        String idlRoutineToCall = "iOpen"; //$NON-NLS-1$

        // The path is wrapped in single quotes, e.g. "iOpen, 'C:\data\a.png', /WBOPEN".
        String iOpenCommand = idlRoutineToCall + ", '" + file.toOSString().replace("'", "''") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + "', /WBOPEN"; //$NON-NLS-1$

        // Visualization stays on when no preference store is available.
        boolean bVizOnOpen = true;
        IPreferenceStore store = UIPreferenceManager.getPreferenceStore();
        if (store != null)
           bVizOnOpen = store.getBoolean("IDLDT_AUTOVIS_IMAGES_ON_OPEN"); //$NON-NLS-1$
        if (bVizOnOpen)
           iOpenCommand += ", /VISUALIZE"; //$NON-NLS-1$

        // Queued silently rather than echoed to the console.
        IPS.commands().queueSilentExecuteString(iOpenCommand, false);
    }
}
