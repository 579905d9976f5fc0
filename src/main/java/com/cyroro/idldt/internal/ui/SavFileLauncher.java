/*
 * Opens SAV files by queuing an _IDLitOpenSAV command on the IPS server. If the server is not
 * initialized when the launcher is built, the launcher registers as a ServerReadyListener. Until
 * serverReady fires, open only remembers the file.
 */
package com.cyroro.idldt.internal.ui;

import com.cyroro.idldt.core.ServerReadyListener;
import com.cyroro.idldt.core.ips.IPS;

import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorLauncher;

/**
 * Launcher for SAV file.
 */
public class SavFileLauncher
    implements IEditorLauncher, ServerReadyListener
{
    private boolean m_bServerReady = false;
    private IPath m_cachedOpenFile= null;


    public SavFileLauncher()
    {
        // The check and the listener registration happen under one lock, so readiness is either
        // recorded here or delivered later through serverReady.
        synchronized( this )
        {
            if( IPS.proxy().isInitialized() )
            {
                m_bServerReady = true;
            }
            else
            {
                IPS.proxy().addServerReadyListener( this );
            }
        }
    }


    @Override
    public void open(IPath file)
    {
        if( m_bServerReady )
        {
            String filename = file.toOSString();
            // Escape quotes
            filename = filename.replaceAll("'", "''");
            String cmd = "_IDLitOpenSAV, '" + filename + "'";
            IPS.commands().queueSilentExecuteString( cmd );
        }
        else // Cache the open file command until the IPS server is ready.
        {
            // Only one file is held, so a later open before readiness replaces an earlier one.
            m_cachedOpenFile = file;
        }
    }


    /** Callback method used by the ServerReadyListener. */
    @Override
    public void serverReady()
    {
        // The flag is set before the replay so that open takes the execute branch instead of
        // caching the file again.
        m_bServerReady = true;
        if(m_cachedOpenFile != null)
        {
            open(m_cachedOpenFile);
            m_cachedOpenFile = null;
        }
    }

}
