/*
 * Source viewer configuration that the platform queries for each service of a PRO editor's viewer.
 * Coloring uses the shared code scanner for default and code partitions, and a single-token
 * scanner for comments. Code assist uses one completion processor for all three content types.
 * Hover and double click fall back to the inherited behavior only inside comments. The content
 * assistant it creates is remembered so the editor can later change auto insert and the activation
 * delay. Values set before the assistant exists are stored and applied when it is built.
 */
package com.cyroro.idldt.proeditor;

import com.cyroro.idldt.proeditor.pro.ProCodeScanner;
import com.cyroro.idldt.proeditor.pro.ProCompletionProcessor;
import com.cyroro.idldt.proeditor.pro.ProDoubleClickStrategy;
import com.cyroro.idldt.proeditor.pro.ProPartitionScanner;
import com.cyroro.idldt.ui.UIPlugin;
import com.cyroro.idldt.ui.UIPreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.internal.text.html.HTMLTextPresenter;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.reconciler.MonoReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;
import org.eclipse.ui.texteditor.spelling.SpellingContext;
import org.eclipse.ui.texteditor.spelling.SpellingReconcileStrategy;
import org.eclipse.ui.texteditor.spelling.SpellingService;

/**
 * Configures the source viewer of a PRO editor: IDL syntax coloring of code and comment
 * partitions, code assist, the IDL hover, hyperlinks to the declarations of IDL routines,
 * auto indent, IDL word selection on double click, the IDL tab settings, and spell checking
 * limited to comments.
 */
public class ProEditorSourceViewerConfiguration extends TextSourceViewerConfiguration {
	/** The dialog settings section where the size of the code assist list is kept. */
	private static final String PROPOSAL_SIZE_SECTION = "pro_editor_completion_proposal_size"; //$NON-NLS-1$
	/** The code assist delay until the editor sets its own, in milliseconds. */
	private static final int DEFAULT_AUTO_ACTIVATION_DELAY = 500;

	private final ProEditor m_editor;
	/**
	 * Set by getContentAssistant and null until the viewer asks for an assistant, which is why
	 * both setters check it first.
	 */
	private ContentAssistant m_contentAssistant;
	/**
	 * This field and the delay keep the last values given, so an assistant built later starts with
	 * them.
	 */
	private boolean m_bContentAssistAutoInsert = true;
	private int m_autoActivationDelay = DEFAULT_AUTO_ACTIVATION_DELAY;
	/**
	 * Made on the first non-comment request and then shared by code and default partitions.
	 */
	private ProTextHover m_textHover;

	/**
	 * @param editor The editor whose viewer is configured; its preference store holds the
	 *        general text editor settings.
	 */
	public ProEditorSourceViewerConfiguration(ProEditor editor) {
		// The editor's store backs the inherited settings, such as hyperlinks and spelling. It is
		// read below through fPreferenceStore.
		super(editor.getPrefStore());
		m_editor = editor;
	}

	/**
	 * Enables or disables inserting a single code assist proposal without showing the list.
	 * @param value True to insert a single proposal at once.
	 */
	public void enableContentAssistAutoInsert(boolean value) {
		m_bContentAssistAutoInsert = value;
		if (m_contentAssistant != null)
			m_contentAssistant.enableAutoInsert(value);
	}

	/**
	 * @param delay The delay, in milliseconds, before code assist opens after an activation
	 *        character.
	 */
	public void setAutoActivationDelayOnAssistant(int delay) {
		m_autoActivationDelay = delay;
		if (m_contentAssistant != null)
			m_contentAssistant.setAutoActivationDelay(delay);
	}

	public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
		// The viewer asks for damagers, repairers and processors only for these types, and the
		// content-assist loop below reuses this list.
		return new String[] { IDocument.DEFAULT_CONTENT_TYPE, ProPartitionScanner.PRO_CODE, ProPartitionScanner.PRO_COMMENT };
	}

	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
		PresentationReconciler reconciler = new PresentationReconciler();
		// The configured partitioning is the default one, the same one ProFileDocumentProvider
		// installs the IDL partitioner under. That match is what lets regions be typed as code or
		// comment here.
		reconciler.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
		ProCodeScanner scanner = ProEditorServices.getProCodeScanner();
		// Default and code partitions are colored alike by the shared scanner, each with its own
		// damager-repairer over it.
		DefaultDamagerRepairer dr = new DefaultDamagerRepairer(scanner);
		reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
		reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);
		dr = new DefaultDamagerRepairer(scanner);
		reconciler.setDamager(dr, ProPartitionScanner.PRO_CODE);
		reconciler.setRepairer(dr, ProPartitionScanner.PRO_CODE);
		// The comment token is the scanner's own, so comments follow its color changes.
		RuleBasedScanner commentScanner = new RuleBasedScanner();
		// The comment scanner has no rules, so every character of a comment partition gets this
		// one token and one color.
		commentScanner.setDefaultReturnToken(scanner.commentToken);
		dr = new DefaultDamagerRepairer(commentScanner);
		reconciler.setDamager(dr, ProPartitionScanner.PRO_COMMENT);
		reconciler.setRepairer(dr, ProPartitionScanner.PRO_COMMENT);
		return reconciler;
	}

	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
		ContentAssistant assistant = new ContentAssistant();
		// Using the same partitioning lets the assistant pick a processor by the type of the
		// partition at the caret.
		assistant.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
		ProCompletionProcessor processor = new ProCompletionProcessor();
		for (String contentType : getConfiguredContentTypes(sourceViewer))
			assistant.setContentAssistProcessor(processor, contentType);
		// The size of the proposal list is saved to and restored from this dialog settings
		// section, so it persists between sessions.
		assistant.setRestoreCompletionProposalSize(getSettings(PROPOSAL_SIZE_SECTION));
		assistant.enableAutoActivation(true);
		// Takes the latest delay given to setAutoActivationDelayOnAssistant, or 500 ms if none was
		// given.
		assistant.setAutoActivationDelay(m_autoActivationDelay);
		assistant.setProposalPopupOrientation(IContentAssistant.PROPOSAL_OVERLAY);
		assistant.setContextInformationPopupOrientation(IContentAssistant.CONTEXT_INFO_ABOVE);
		// Proposal details show in controls from the creator below, which render HTML.
		assistant.setInformationControlCreator(getInformationControlCreator(sourceViewer));
		assistant.enableAutoInsert(m_bContentAssistAutoInsert);
		// Remembered so the setters reach it. A second call replaces it, and only the newest
		// assistant follows later settings.
		m_contentAssistant = assistant;
		return assistant;
	}

	private static IDialogSettings getSettings(String sectionName) {
		// The section is created on first use; later calls find and reuse it.
		IDialogSettings settings = UIPlugin.getDefault().getDialogSettings().getSection(sectionName);
		if (settings == null)
			settings = UIPlugin.getDefault().getDialogSettings().addNewSection(sectionName);
		return settings;
	}

	public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType) {
		// Comment partitions keep the inherited hover.
		if (ProPartitionScanner.PRO_COMMENT.equals(contentType))
			return super.getTextHover(sourceViewer, contentType);
		if (m_textHover == null)
			m_textHover = new ProTextHover(m_editor);
		return m_textHover;
	}

	public IInformationControlCreator getInformationControlCreator(ISourceViewer sourceViewer) {
		// A new creator on each call. Every control it makes renders HTML through JFace's internal
		// HTMLTextPresenter.
		return new IInformationControlCreator() {
			public IInformationControl createInformationControl(Shell parent) {
				return new DefaultInformationControl(parent, new HTMLTextPresenter());
			}
		};
	}

	public IHyperlinkDetector[] getHyperlinkDetectors(ISourceViewer sourceViewer) {
		IHyperlinkDetector[] detectors = super.getHyperlinkDetectors(sourceViewer);
		// Null when the preferences turn hyperlinks off.
		if (detectors == null)
			return null;
		// The IDL detector is placed first, ahead of the inherited ones. For example, two
		// inherited detectors give an array of three.
		IHyperlinkDetector[] all = new IHyperlinkDetector[detectors.length + 1];
		all[0] = new IDLElementHyperlinkDetector();
		System.arraycopy(detectors, 0, all, 1, detectors.length);
		return all;
	}

	public IAutoEditStrategy[] getAutoEditStrategies(ISourceViewer sourceViewer, String contentType) {
		// The same auto indent strategy serves every content type, comments included, with a new
		// instance on each call.
		return new IAutoEditStrategy[] { new ProDocAutoIndentStrategy() };
	}

	public ITextDoubleClickStrategy getDoubleClickStrategy(ISourceViewer sourceViewer, String contentType) {
		// Comments keep the inherited word selection; code and default partitions select IDL
		// words.
		if (ProPartitionScanner.PRO_COMMENT.equals(contentType))
			return super.getDoubleClickStrategy(sourceViewer, contentType);
		return new ProDoubleClickStrategy();
	}

	/**
	 * An IDL comment starts with ';', which the toggle comment action puts in front of the lines.
	 */
	public String[] getDefaultPrefixes(ISourceViewer sourceViewer, String contentType) {
		// The same prefix is used for every content type.
		return new String[] { ";" }; //$NON-NLS-1$
	}

	public int getTabWidth(ISourceViewer sourceViewer) {
		// Without the UI store the inherited width is used, which comes from the editor's store.
		IPreferenceStore store = UIPreferenceManager.getPreferenceStore();
		if (store == null)
			return super.getTabWidth(sourceViewer);
		return store.getInt(UIPreferenceManager.IDLDT_TAB_WIDTH);
	}

	/**
	 * The indent prefixes of the IDL tab width; with spaces for tabs the prefix of a full tab
	 * width of spaces comes first, so that shifting right inserts spaces.
	 */
	public String[] getIndentPrefixes(ISourceViewer sourceViewer, String contentType) {
		// With width 4, the inherited list is: a tab; one to three spaces, each followed by a tab;
		// four spaces; and finally the empty string. The swap puts the four spaces first and moves
		// the tab to the second-to-last place.
		String[] prefixes = getIndentPrefixesForTab(getTabWidth(sourceViewer));
		IPreferenceStore store = UIPreferenceManager.getPreferenceStore();
		// A width of 0 gives only two prefixes, so there is nothing to swap.
		if (prefixes.length > 2 && store != null && store.getBoolean(UIPreferenceManager.IDLDT_SPACES_FOR_TABS)) {
			String tab = prefixes[0];
			prefixes[0] = prefixes[prefixes.length - 2];
			prefixes[prefixes.length - 2] = tab;
		}
		return prefixes;
	}

	/**
	 * Spell checking of the comments only, when the preferences turn spelling on: IDL names are no
	 * words, so the code is left out.
	 */
	public IReconciler getReconciler(ISourceViewer sourceViewer) {
		// Without the editor's store, or with spelling turned off, there is no reconciler at all,
		// so no background spell check runs.
		if (fPreferenceStore == null || !fPreferenceStore.getBoolean(SpellingService.PREFERENCE_SPELLING_ENABLED))
			return null;
		// false makes the reconciler non-incremental, so each pass covers the whole document.
		MonoReconciler reconciler = new MonoReconciler(new CommentSpellingStrategy(sourceViewer), false);
		// A pass starts 500 ms after the last change.
		reconciler.setDelay(500);
		return reconciler;
	}

	/**
	 * Checks the spelling of all comment partitions in one pass, so the problems of one comment
	 * do not replace those of another.
	 */
	private static class CommentSpellingStrategy extends SpellingReconcileStrategy {
		/**
		 * Uses the platform spelling service, the same one reconcile calls.
		 */
		CommentSpellingStrategy(ISourceViewer viewer) {
			super(viewer, EditorsUI.getSpellingService());
		}

		public void reconcile(IRegion region) {
			// Either can be null until the strategy is attached to a document and the viewer has
			// an annotation model, and then the pass is skipped.
			IDocument document = getDocument();
			IAnnotationModel model = getAnnotationModel();
			if (document == null || model == null)
				return;
			List<IRegion> comments = new ArrayList<IRegion>();
			try {
				// Partitions are computed over the whole document whatever region was passed in,
				// so an edit in code still rechecks every comment. false leaves out zero-length
				// partitions.
				for (ITypedRegion partition : TextUtilities.computePartitioning(document,
						IDocumentExtension3.DEFAULT_PARTITIONING, 0, document.getLength(), false)) {
					if (ProPartitionScanner.PRO_COMMENT.equals(partition.getType()))
						comments.add(partition);
				}
			} catch (BadLocationException e) {
				// The document changed meanwhile; the next reconcile checks it again.
				return;
			}
			SpellingContext context = new SpellingContext();
			context.setContentType(getContentType());
			// A new collector from the inherited strategy is made for each pass. The null progress
			// monitor means the check cannot be canceled.
			EditorsUI.getSpellingService().check(document, comments.toArray(new IRegion[comments.size()]), context,
				createSpellingProblemCollector(), new NullProgressMonitor());
		}
	}
}
