package com.cyroro.idldt.ui;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.proeditor.pro.ProWordFinder;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;

/**
 * Helpers that request IDL help by queuing silent "?" commands.
 */
@SuppressWarnings("restriction")
public class IDLHelpUtilities {

    /**
     * Request help for the topic by queuing a silent "?" command.
     * 
     * @param topic
     */
    public static void helpTopic(final String topic) {
        helpTopic(topic, false);
    }

    /**
     * Request help for the topic by queuing a silent "?" command.
     * 
     * @param topic
     * @param forceInfopop
     *            currently ignored
     */
    public static void helpTopic(final String topic, final boolean forceInfopop) {
        // A null topic still queues a bare "? " request.
        IPS.commands().queueSilentExecuteString("? " + (topic != null ? topic : ""), false);
    }

    /**
     * This shows help for the word at the given offset.
     * 
     * @param document
     *            being edited
     * @param offset
     * @param helpContextID
     */
    public static void showHelp(IDocument document, int offset, String helpContextID) {
        String name = null;
        // Only a non-empty word becomes the topic. No word, an empty region or a bad location
        // leaves name null, and a help request without a topic is still queued.
        IRegion region = ProWordFinder.findWord(document, offset, true);
        if (region != null) {
            final int length = region.getLength();
            if (length > 0) {
                try {
                    name = document.get(region.getOffset(), length);
                } catch (BadLocationException e) {
                }
            }
        }

        helpTopic(name);
    }

}
