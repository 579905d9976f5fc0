/*
 * Looks up the key sequences bound to workbench commands through the workbench IBindingService and
 * tests SWT key events against them. Most getters ask getCommandKeyBinding for the command's best
 * active binding. When that yields null, they parse a fixed fallback stroke, where M1 is JFace's
 * platform primary modifier. The generate-code and copy getters skip the lookup entirely.
 * matchesKeybinding checks an event against every active key binding of a command.
 */
package com.cyroro.idldt.console;

import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.jface.bindings.Scheme;
import org.eclipse.jface.bindings.TriggerSequence;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.bindings.keys.ParseException;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.keys.BindingService;
import org.eclipse.ui.keys.IBindingService;

public class KeyBindingHelper {

    /**
     * Command ids looked up by the content-assist and quick-assist helpers below.
     */
    private static final String JAVA_CONTENT_ASSIST_ID =
        "org.eclipse.ui.edit.text.contentAssist.proposals";
    private static final String JAVA_QUICK_ASSIST_ID =
        "org.eclipse.jdt.ui.edit.text.java.correction.assist.proposals";

    
    
    public static boolean matchesContentAssistKeybinding(KeyEvent event) {
        return matchesKeybinding(event, JAVA_CONTENT_ASSIST_ID);
    }

    /**
     * Falls back to M1+Space when the command has no active key sequence. A ParseException from
     * that literal is swallowed, which would leave the result null.
     */
    public static KeySequence getContentAssistProposalBinding() {
        KeySequence  proposalKS=getCommandKeyBinding(JAVA_CONTENT_ASSIST_ID);
        if( proposalKS==null ){
            try {
                KeyStroke ks=KeyStroke.getInstance("M1+Space");
                proposalKS=KeySequence.getInstance(ks);
            } catch (ParseException e) { }
        }
        return proposalKS;
    }
    
    /**
     * Same lookup-then-fallback pattern as the content-assist getter, with M1+P as the fallback.
     */
    public static KeySequence getPrintBinding() {
        KeySequence key=getCommandKeyBinding("org.eclipse.ui.file.print");
        if( key==null ){
            try {
                KeyStroke ks=KeyStroke.getInstance("M1+P");
                key=KeySequence.getInstance(ks);
            } catch (ParseException e) { }	
        }
        return key;
    }
    
    public static KeySequence getSaveBinding() {
        KeySequence  key=getCommandKeyBinding("org.eclipse.ui.file.save");
        if( key==null ){
            try {
                KeyStroke ks=KeyStroke.getInstance("M1+S");
                key=KeySequence.getInstance(ks);
            } catch (ParseException e) { }	
        }
        return key;
    }
    
    /**
     * Never consults the binding service: the result is the parsed M1+G stroke, or null only if
     * parsing fails.
     */
    public static KeySequence getGenerateCodeBinding() {
        KeySequence  key=null;
        try {
            KeyStroke ks=KeyStroke.getInstance("M1+G");
            key=KeySequence.getInstance(ks);
        } catch (ParseException e) { }	
        return key;
    }
    
    public static KeySequence getUndoBinding() {
        KeySequence  key=getCommandKeyBinding("org.eclipse.ui.edit.undo");
        if( key==null ){
            try {
                KeyStroke ks=KeyStroke.getInstance("M1+Z");
                key=KeySequence.getInstance(ks);
            }catch(ParseException e){ }
        }
        return key;
    }

    public static KeySequence getRedoBinding() {
        KeySequence key=getCommandKeyBinding("org.eclipse.ui.edit.redo");
        if( key==null ){
            try {
                KeyStroke ks=KeyStroke.getInstance("M1+Y");
                key=KeySequence.getInstance(ks);
            }catch(ParseException e){ }
        }
        return key;
    }
    
    /**
     * Like getGenerateCodeBinding, this returns the fixed M1+C stroke without asking the binding
     * service.
     */
    public static KeySequence getCopyBinding() {
        KeySequence key=null;
        if( key==null ){
            try {
                KeyStroke ks=KeyStroke.getInstance("M1+C");
                key=KeySequence.getInstance(ks);
            }catch(ParseException e){ }
        }
        return key;
    }
       

    /**
     * The fallback spells the modifier as CTRL rather than M1, so it stays Ctrl+C on every
     * platform.
     */
    public static KeySequence getAbortBinding() {
        KeySequence key=getCommandKeyBinding("com.cyroro.idldt.commands.Suspend");
        if( key==null ){
            try {
                KeyStroke ks=KeyStroke.getInstance("CTRL+C");
                key=KeySequence.getInstance(ks);
            }catch(ParseException e){ }
        }
        return key;
    }

    public static KeySequence getRunBinding() {
        KeySequence key=getCommandKeyBinding("com.cyroro.idldt.ui.actions.run.run");
        if( key==null ){
            try {
                KeyStroke ks=KeyStroke.getInstance("F8");
                key=KeySequence.getInstance(ks);
            }catch(ParseException e){ }
        }
        return key;
    }

    public static boolean matchesQuickAssistKeybinding(KeyEvent event) {
        return matchesKeybinding(event, JAVA_QUICK_ASSIST_ID);
    }

    /**
     * Has no fallback, so callers get null when the quick-assist command has no active key
     * sequence.
     */
    public static KeySequence getQuickAssistProposalBinding() {
        return getCommandKeyBinding(JAVA_QUICK_ASSIST_ID);
    }

    /**
     * Scans each stroke of each active key-sequence binding of the command. A stroke matches when
     * its natural key equals the event key code and it shares at least one modifier bit with the
     * event state mask. A stroke with no modifier keys gives 0 from the mask test and so never
     * matches. Non-key trigger sequences are skipped.
     */
    public static boolean matchesKeybinding(KeyEvent event, String commandId) {
        IBindingService bindingSvc = PlatformUI.getWorkbench().getAdapter(IBindingService.class);

        for (TriggerSequence seq : bindingSvc.getActiveBindingsFor(commandId)) {
            if (seq instanceof KeySequence) {
                KeySequence keySequence = (KeySequence)seq;
                for (KeyStroke keyStroke : keySequence.getKeyStrokes()) {
                    if (keyStroke.getNaturalKey() == event.keyCode &&
                        ((keyStroke.getModifierKeys() & event.stateMask) != 0)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
   
    /**
     * Activates the first entry of the defined schemes, casting to the internal BindingService to
     * reach its binding manager. A NotDefinedException from the activation is ignored.
     */
    public static void switchToDefaultBindingScheme() {
        try {
            BindingService bindingSvc = (BindingService) PlatformUI.getWorkbench().getAdapter(IBindingService.class);
            Scheme[] schemes = bindingSvc.getDefinedSchemes();
            bindingSvc.getBindingManager().setActiveScheme(schemes[0]);
        } catch (NotDefinedException ex) {
        }
    }

    public static KeySequence getShowConsoleKeyBinding() {
    	KeySequence  showConsoleKS=getCommandKeyBinding("com.cyroro.idldt.console.IDLConsoleView");
    	if( showConsoleKS==null ){
    		try {
    			KeyStroke ks=KeyStroke.getInstance("M1+I");
    			showConsoleKS=KeySequence.getInstance(ks);
    		} catch (ParseException e) { }	
    	}
    	return showConsoleKS;
    }

    /**
     * Returns the best active binding only when it is a KeySequence. A missing binding, or any
     * other trigger type, gives null, which the getters above treat as the cue to use their
     * fallback stroke.
     */
    public static KeySequence getCommandKeyBinding(String command) {
        IBindingService bindingSvc = PlatformUI.getWorkbench().getAdapter(IBindingService.class);
        TriggerSequence binding = bindingSvc.getBestActiveBindingFor(command);
        return (binding instanceof KeySequence) ? (KeySequence)binding : null;
    }

}
