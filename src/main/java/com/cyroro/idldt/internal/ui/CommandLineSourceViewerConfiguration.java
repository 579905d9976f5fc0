/*
 * Configures a source viewer with content assist and syntax coloring built on
 * ProCompletionProcessor and the shared ProCodeScanner. getContentAssistant builds a new assistant
 * on each call, serving the default and "pro_code" content types. getPresentationReconciler colors
 * both types with the scanner unless coloring is off. The auto-insert flag and the latest
 * assistant are static, so enableContentAssistAutoInsert and setAutoActivationDelayOnAssistant act
 * on the last assistant created by any instance, and the flag carries over to assistants made
 * later.
 */
package com.cyroro.idldt.internal.ui;

import com.cyroro.idldt.proeditor.ProEditorServices;
import com.cyroro.idldt.proeditor.pro.ProCodeScanner;
import com.cyroro.idldt.proeditor.pro.ProCompletionProcessor;
import com.cyroro.idldt.ui.UIPlugin;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.internal.text.html.HTMLTextPresenter;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;

/**
 * A default configuration for source viewers.
 * 
 */
public class CommandLineSourceViewerConfiguration extends
        TextSourceViewerConfiguration {

	/**
	 * Read only when getPresentationReconciler is called, so changing it afterwards does not
	 * affect a reconciler already returned.
	 */
	private boolean enableColoring = true;
    /**
     * Static, so every instance shares it; new assistants take its current value.
     */
    private static boolean m_bContentAssistAutoInsert = true;
    /**
     * Last assistant built by getContentAssistant in any instance; null until the first call.
     */
    private static ContentAssistant m_contentAssistant = null;

	/**
	 * Enable Content Assist auto insert.
	 * Value depends of preferences setting.
	 * 
	 * @param value see API for ContentAssistant.enableAutoInsert
	 */
	public void enableContentAssistAutoInsert(boolean value) {
		m_bContentAssistAutoInsert = value;
		// Updates the live assistant too, so the change applies without rebuilding it.
		if (m_contentAssistant != null) {
			m_contentAssistant.enableAutoInsert(value);
		}
	}
	
	/*
     * @see SourceViewerConfiguration#getContentAssistant(ISourceViewer)
     */
    public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {

        ContentAssistant assistant = new ContentAssistant();

        assistant.enableColoredLabels(true);

		// Keeps the proposal popup size in its own dialog-settings section so that size is
		// restored the next time.
		assistant.setRestoreCompletionProposalSize(getSettings("command_line_completion_proposal_size"));  //$NON-NLS-1$

        // One processor instance serves both content types.
        ProCompletionProcessor processor = new ProCompletionProcessor(1);
        assistant.setContentAssistProcessor(processor, IDocument.DEFAULT_CONTENT_TYPE);
        assistant.setContentAssistProcessor(processor, "pro_code"); //$NON-NLS-1$

		// setup the autoactivation to just be enabled
        assistant.enableAutoActivation(true);
        // auto activation delay of 10ms
        assistant.setAutoActivationDelay(10);
        assistant.setProposalPopupOrientation(
                ContentAssistant.CONTEXT_INFO_BELOW);
        assistant.setContextInformationPopupOrientation(
                ContentAssistant.CONTEXT_INFO_BELOW);
        assistant
                .setInformationControlCreator(getInformationControlCreator(sourceViewer));
        // Takes the shared flag so a setting made before this call is not lost.
        assistant.enableAutoInsert(m_bContentAssistAutoInsert);
		
		// Store the last one created
		m_contentAssistant = assistant;
		return assistant;

	}

	/**
	 * Returns the named section of the plugin's dialog settings, creating it on first use.
	 */
	private IDialogSettings getSettings(String sectionName) {
		IDialogSettings settings= UIPlugin.getDefault().getDialogSettings().getSection(sectionName);
		if (settings == null)
			settings= UIPlugin.getDefault().getDialogSettings().addNewSection(sectionName);

		return settings;
	}	
    
    /*
     * @see SourceViewerConfiguration#getPresentationReconciler(org.eclipse.jface.text.source.ISourceViewer)
     */
    public IPresentationReconciler getPresentationReconciler(
            ISourceViewer sourceViewer) {
    	
	// Returning null leaves the viewer without a presentation reconciler, so the text is not
	// colored.
	if (!enableColoring) {
	    return null;
	}

        PresentationReconciler reconciler = new PresentationReconciler();

        ProCodeScanner scanner = ProEditorServices.getProCodeScanner();

        DefaultDamagerRepairer dr = new DefaultDamagerRepairer(scanner);
        reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
        reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);
        
        // Each content type gets its own damager-repairer, both driven by the same scanner.
        dr = new DefaultDamagerRepairer(scanner);
        reconciler.setDamager(dr, "pro_code"); //$NON-NLS-1$
        reconciler.setRepairer(dr, "pro_code"); //$NON-NLS-1$
        
		return reconciler;
    }

    /*
     * @see SourceViewerConfiguration#getInformationControlCreator(ISourceViewer)
     */
    public IInformationControlCreator getInformationControlCreator(
            ISourceViewer sourceViewer) {
        return new IInformationControlCreator() {
            public IInformationControl createInformationControl(Shell parent) {
                // Proposal details are shown in a popup that renders HTML.
                return new DefaultInformationControl(parent, new HTMLTextPresenter());
            }
        };
    }

	/**
	 * @return Returns the enableColoring.
	 */
	public boolean getEnableColoring() {
		return enableColoring;
	}
	/**
	 * @param enable The enableColoring to set.
	 */
	public void setEnableColoring(boolean enable) {
		this.enableColoring = enable;
	}
	
    /**
     * sets the autoActivationDelay in the ContentAssistant
     * @param delay
     */
    public void setAutoActivationDelayOnAssistant(int delay) {
        // No-op before the first getContentAssistant call; afterwards only the last assistant
        // created changes.
        if (m_contentAssistant != null) {
			m_contentAssistant.setAutoActivationDelay(delay);
        }
    }
}
