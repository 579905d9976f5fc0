package com.cyroro.idldt.actions;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.util.WorkspaceUtilities;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;

/**
 * Run the currently active file in IDL
 * 
 * <p>
 * This action enables only when the active window is an IDL Editor. The action
 * label is updated to reflect the procedure or program name of the file being
 * run.
 * </p>
 */
public class RunAction extends CompileRunAction
{
   /**
    * Resolves "." and ".." and symbolic links so IDL always gets one absolute form of the path. An
    * empty name is returned unchanged, and on an IOException the input is returned as it was.
    */
   protected String getCanonicalName(String in_name) {
      if (in_name.length() == 0)
         return in_name;
      
      try {
         File file = new File(in_name);
         String canonical_name = file.getCanonicalFile().getAbsolutePath().toString();
         return (canonical_name);         
      }
      catch (IOException e) {
         return in_name;
      }
   }
   
    /**
     * Method that actually gets called to perform the action
     */
    public void run(IAction action)
    {
        // Allow us to re-use code from our superclass
        super.run(action);

        // Exit on null editor 
        if (m_editor == null)
           return;
        
        // Exit on null file 
        File file = getEditorsFile(m_editor);
        // Stops when the editor has no local file behind it.
        if (file == null)
           return;

        // Determine if the file can be read and if needs compile
        boolean needsCompile = true; 
        
        // An unreadable file neither compiles nor runs, and no message is shown.
        if (file.canRead())
        {
           String command = null;
            
            if (needsCompile)
            {
               // Obtain the complete path/name            
               IPath path = null;
               if ((path = getEditorsPath(m_editor)) == null)
                  return;
               
               // Compile the file
               String filename = getCanonicalName(path.toOSString());
               
               // Uses double quotes when the path holds a single quote, e.g. .compile
               // "/home/O'Neil/a.pro".
               char quote = filename.indexOf('\'') >= 0 ? '"' : '\'';               
               command = ".compile " + quote + filename + quote; //$NON-NLS-1$
               // Queued before the run command, so the run uses the freshly compiled code.
               IPS.commands().queueSilentExecuteString(command);
            }
            
            // Run it
            if (isMainProgram())
               command = ".go"; //$NON-NLS-1$
            else
               command = getProcedureNameFromTitle(m_editor);
            
            // Echoed first so the console shows the command, then queued with the flag set to
            // true.
            IPS.proxy().echoAfterPrompt(command);
            IPS.commands().queueSilentExecuteString(command, true);
        }
    
    }

    /**
     * This is a helper sets the menu text for the Run input commands
     */
    protected void setMenuText()
    {
        // Does nothing until both the action and the editor are attached.
        if (m_action != null && m_editor != null)
        {
            String procedureName = getProcedureNameFromTitle(m_editor);
            m_action.setText(Messages.RunAction_MenuItem + 
                  (procedureName == null ? "" : " " + procedureName)); //$NON-NLS-1$ //$NON-NLS-2$
            m_action.setToolTipText(Messages.RunAction_MenuItem + 
                  (procedureName == null ? "" : " " + procedureName)); //$NON-NLS-1$ //$NON-NLS-2$
            // The action is disabled when no procedure name is found.
            m_action.setEnabled(procedureName != null);
        }

    }

    /**
     * Get the equivalent path in the local filesystem of the editor
     * 
     * @param editorPart
     *            editor - may not exist in the local filesystem
     * @return absolute path of the editor contents, or null if the editor has
     *         no input
     */
    private IPath getEditorsPath(IEditorPart editorPart)
    {
        IEditorInput editorInput = editorPart.getEditorInput();
        // Null when the editor has no input; callers check for null and stop.
        return editorInput != null ? WorkspaceUtilities
                .getEditorsAbsolutePath(editorInput) : null;
    }

    /**
     * Get the equivalent file in the local filesystem of the active editor
     * 
     * @param activeEditor
     *            currently active editor - may not exist in the local
     *            filesystem
     * @return file with equivalent editor contents in the local filesystem
     */
    private File getEditorsFile(IEditorPart activeEditor)
    {
       IPath path = getEditorsPath(activeEditor);
        return path != null ? path.toFile() : null;
    }

    /**
     * This method returns the editor's title without its file extension
     * 
     * @return the procedure name taken from the editor's title
     */
    private String getProcedureNameFromTitle(IEditorPart activeEditor)
    {
        String fileName = activeEditor.getTitle();
        // Drops only the last extension: "a.b.pro" gives "a.b", and a title without a dot is
        // returned as it is.
        int dot = fileName.lastIndexOf('.');
        return dot == -1 ? fileName : fileName.substring(0, dot);
    }
}
