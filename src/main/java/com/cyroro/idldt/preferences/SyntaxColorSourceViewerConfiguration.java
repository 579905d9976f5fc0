package com.cyroro.idldt.preferences;

import com.cyroro.idldt.proeditor.ProDocAutoIndentStrategy;
import com.cyroro.idldt.proeditor.pro.ProCodeScanner;
import com.cyroro.idldt.ui.UIPreferenceManager;

import org.eclipse.jface.internal.text.html.HTMLTextPresenter;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.widgets.Shell;

/**
 * Source viewer configuration that colors text with the given scanner and offers IDLdoc tag
 * completion and auto indent. Both the default and "pro_code" content types get the same
 * treatment.
 */
public class SyntaxColorSourceViewerConfiguration extends
		SourceViewerConfiguration {
	private ProCodeScanner m_scanner;
	
	
  /**
   * Defaults to false unless specified in a constructor to be true.
   * If true, then the content assist should only look for IDLdoc file
   * tags, not the rest of the IDLdoc tags.
   */
  private boolean m_bContentAssistIDLdocFileTagsOnly;
  

  ContentAssistant m_assistant;  
  private boolean m_enableAutoInsert;

  /**
   * Constructor.
   * @param scanner code scanner
   */
  public SyntaxColorSourceViewerConfiguration(ProCodeScanner scanner) {
    super();
    m_bContentAssistIDLdocFileTagsOnly = false;
    m_scanner = scanner;
    m_enableAutoInsert = true;
  }

  /**
   * Alternate constructor.
   * @param scanner code scanner
   * @param bFileTagsOnly if true, the content assist should only
   *                      look for IDLdoc file tags, not the rest
   *                      of the IDLdoc tags.
   */
  public SyntaxColorSourceViewerConfiguration(ProCodeScanner scanner,
                                              boolean        bFileTagsOnly) {
    super();
    m_bContentAssistIDLdocFileTagsOnly = false;
    m_scanner = scanner;
    m_enableAutoInsert = true;
    m_bContentAssistIDLdocFileTagsOnly = bFileTagsOnly;
  }

  /**
   * Enables or disables auto insertion in the content assistant.
   * @param value true to enable auto insertion
   */
  public void enableContentAssistAutoInsert(boolean value) {
    m_enableAutoInsert = value;
    
    // m_assistant stays null until getContentAssistant runs. The stored flag is still applied when
    // that assistant is created.
    if (null != m_assistant)
    	m_assistant.enableAutoInsert(value);
  }
  
  public IPresentationReconciler getPresentationReconciler(
      ISourceViewer sourceViewer) {
    PresentationReconciler reconciler = new PresentationReconciler();

    DefaultDamagerRepairer dr = new DefaultDamagerRepairer(
    		m_scanner);
    reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
    reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);

    // The "pro_code" partition gets its own damager/repairer, but it shares the scanner, so both
    // content types color the same way.
    dr = new DefaultDamagerRepairer(m_scanner);
    reconciler.setDamager(dr, "pro_code");
    reconciler.setRepairer(dr, "pro_code");

    return reconciler;
  }
  
  public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
    // Each call replaces m_assistant, so enableContentAssistAutoInsert affects only the most
    // recently created assistant.
    m_assistant = new ContentAssistant();
    IDLdocPrefPageCompletionProcessor processor =
        new IDLdocPrefPageCompletionProcessor(m_bContentAssistIDLdocFileTagsOnly);
    // 1 = IDLdoc file tags, 2 = IDLdoc routine tags
    if (m_bContentAssistIDLdocFileTagsOnly) {
      processor.setIDLdocFindFlags(1);
    } 
    else {
      processor.setIDLdocFindFlags(2);
    }
    m_assistant.setContentAssistProcessor(processor, IDocument.DEFAULT_CONTENT_TYPE);
    m_assistant.setContentAssistProcessor(processor, "pro_code");
    m_assistant.enableAutoActivation(true);
    // The delay is in milliseconds, so proposals appear one second after an activation character.
    m_assistant.setAutoActivationDelay(1000);
    m_assistant.setProposalPopupOrientation(21);
    m_assistant.setContextInformationPopupOrientation(IContentAssistant.CONTEXT_INFO_BELOW
        | IContentAssistant.CONTEXT_INFO_ABOVE);
    // Proposal details are shown through the HTML-presenting control from
    // getInformationControlCreator.
    m_assistant.setInformationControlCreator(getInformationControlCreator(sourceViewer));
    // Applies a value set earlier through enableContentAssistAutoInsert.
    m_assistant.enableAutoInsert(m_enableAutoInsert);
    return m_assistant;
  }
  
  public IAutoEditStrategy[] getAutoEditStrategies(ISourceViewer sourceViewer, 
      String contentType) {
    return new IAutoEditStrategy[] { new ProDocAutoIndentStrategy() };
  }
  
  public IInformationControlCreator getInformationControlCreator(ISourceViewer sourceViewer)
  {
    return new IInformationControlCreator() {
      public IInformationControl createInformationControl(Shell parent) {
        return new DefaultInformationControl(parent, new HTMLTextPresenter());
      }
    };
  }
  
  public int getTabWidth(ISourceViewer sourceViewer)
  {
	   	return UIPreferenceManager.getPreferenceStore().getInt(
	   		"IDLDT_TAB_WIDTH");
  }
  
  public String[] getIndentPrefixes(ISourceViewer sourceViewer, String contentType) {
	  
	  // For a tab width of 4, the library gives "\t", " \t", "  \t", "   \t", four spaces, then
	  // "". That is length 6.
	  String[] indentPrefixes = getIndentPrefixesForTab(getTabWidth(sourceViewer));
	  
	  
	  if (indentPrefixes == null)
		  return null;
	  
	  // Switch indent preferences such that we use both tabs and space
	  // characters as preferences for the indent prefix.
	  int length = indentPrefixes.length;
	   
	  // We only switch if there are three or more indents 
	  // and we are using spaces for tabs.
	  if (length > 2) {
		  if (UIPreferenceManager.getPreferenceStore().getBoolean(
			  "IDLDT_SPACES_FOR_TABS")) {
			  String firstElement = indentPrefixes[0];
			  // With width 4 this swaps index 0 and index 4. The four-space prefix comes first and
			  // the tab moves to index 4.
			  indentPrefixes[0] = indentPrefixes[length-2];
			  indentPrefixes[length-2] = firstElement;
		  }
	  }
	  
    return indentPrefixes;
  }
}
