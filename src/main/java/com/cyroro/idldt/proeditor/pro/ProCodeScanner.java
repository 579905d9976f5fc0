package com.cyroro.idldt.proeditor.pro;

import com.cyroro.idldt.core.ServerReadyListener;
import com.cyroro.idldt.core.dom.IIDLDOMListener;
import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.core.internal.dom.IDLDOMManager;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.proeditor.ProEditorServices;
import com.cyroro.idldt.proeditor.utils.DOMWordRule;
import com.cyroro.idldt.proeditor.utils.IDLVariableRule;
import com.cyroro.idldt.proeditor.utils.PatternFlagRule;
import com.cyroro.idldt.proeditor.utils.ProColorProvider;
import com.cyroro.idldt.proeditor.utils.ProContinuationCommentRule;
import com.cyroro.idldt.proeditor.utils.ProEditorUtilities;
import com.cyroro.idldt.proeditor.utils.ProEquationRule;
import com.cyroro.idldt.proeditor.utils.ProKeywordRule;
import com.cyroro.idldt.proeditor.utils.ProMethodRule;
import com.cyroro.idldt.proeditor.utils.ProNamedStructureRule;
import com.cyroro.idldt.proeditor.utils.ProNumberRule;
import com.cyroro.idldt.proeditor.utils.ProReservedWordsRule;
import com.cyroro.idldt.proeditor.utils.ProStringRule;
import com.cyroro.idldt.proeditor.utils.ProStructFieldDefinitionRule;
import com.cyroro.idldt.proeditor.utils.ProStructFieldDereferenceRule;
import com.cyroro.idldt.proeditor.utils.ProSysvarRule;
import com.cyroro.idldt.proeditor.utils.ProTemplateStringRule;
import com.cyroro.idldt.proeditor.utils.ProWhiteSpaceDetector;
import com.cyroro.idldt.proeditor.utils.ProWordDetector;

import java.util.List;
import java.util.Vector;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Provides syntax highlighting for tokens from the PRO editor using a {@link
 * RuleBasedScanner}.
 * 
 * <p>
 * This class implements {@link IIDLDOMListener} to track changes in the IDL
 * DOM.
 * </p>
 * 
 */
public class ProCodeScanner extends RuleBasedScanner implements
    IIDLDOMListener,
    ServerReadyListener {

  /**
   * Tokens start with no data, and updateTokens fills in their attributes. Rules keep these same
   * objects, so calling updateTokens again restyles text without rebuilding the rules.
   */
  public IToken reservedWordToken = new ProToken(null, ProToken.RESERVED_WORD);
  public IToken systemProcedureToken = new ProToken(null, ProToken.SYSTEM_PROCEDURE);
  public IToken systemFunctionToken = new ProToken(null, ProToken.SYSTEM_FUNCTION);
  public IToken userProcedureToken = new ProToken(null, ProToken.USER_PROCEDURE);
  public IToken userFunctionToken = new ProToken(null, ProToken.USER_FUNCTION);
  public IToken stringToken = new ProToken(null, ProToken.STRING);
  public IToken commentToken = new ProToken(null, ProToken.COMMENT);
  public IToken otherToken = new ProToken(null, ProToken.PLAIN_TEXT);
  public IToken numbersToken = new ProToken(null, ProToken.NUMBERS);
  public IToken structFieldToken = new ProToken(null, ProToken.STRUCTURE_FIELD);
  public IToken structureToken = new ProToken(null, ProToken.STRUCTURE);
  public IToken sysvarToken = new ProToken(null, ProToken.SYSVAR);
  /**
   * Styled like otherToken, but separate objects that updateTokens sets one by one.
   */
  public IToken keywordToken = new ProToken(null, ProToken.PLAIN_TEXT);
  public IToken idldocToken = new ProToken(null, ProToken.PLAIN_TEXT);

  /**
   * Set on the thread reporting DOM changes and cleared on the UI thread. It folds a burst of
   * changes into one queued refresh.
   */
  volatile boolean m_refreshQueued;

  ProColorProvider provider = null;
  List<IRule> m_rules;
  ProTemplateStringRule m_templateStringRule;

  /**
   * A simple constructor for use when this object does *not* need to listen to
   * IDL DOM changes.
   */
  public ProCodeScanner(ProColorProvider colorProvider) {
    this.provider = colorProvider;
    init(false);
  }

  /**
   * A constructor for use when this object *does* need to listen to IDL DOM
   * changes.
   */
  public ProCodeScanner() {
    this.provider = ProEditorServices.getColorProvider();
    init(true);
  }

  public List<IRule> GetRulesList()
  { return(m_rules); }
  
  /**
   * Rules are tried in list order at each position, and the first that matches wins. Moving a rule
   * changes which token a piece of text gets.
   */
  private void init(boolean addListener) {
    // set up the text attributes
    updateTokens();
    // Characters that no rule matches are styled as plain text.
    setDefaultReturnToken(otherToken);

    /* Set up the rules */
    m_rules = new Vector<IRule>();

    // Add rule for strings and character constants.
    m_rules.add(m_templateStringRule = new ProTemplateStringRule(stringToken, otherToken));
    m_rules.add(new EndOfLineRule(";", commentToken));
    m_rules.add(new EndOfLineRule(">>>", otherToken));
    m_rules.add(new ProStringRule(stringToken, numbersToken));

    // Add continuation comment rule
    PatternFlagRule flagRule = new PatternFlagRule(" $", otherToken);
    // Each PatternFlagRule is added immediately before the rule it is handed to, and that pairing
    // is kept for every flag below.
    m_rules.add(flagRule);
    m_rules.add(new ProContinuationCommentRule(commentToken, flagRule));

    // Add rule for whitespace.
    m_rules.add(new WhitespaceRule(new ProWhiteSpaceDetector()));

    // Add rule for numbers.
    m_rules.add(new ProNumberRule(numbersToken));

    // Add the rule to detect method calls
    flagRule = new PatternFlagRule("->", otherToken);
    m_rules.add(flagRule);
    m_rules.add(new ProMethodRule(
        new ProWordDetector(),
        userProcedureToken,
        userFunctionToken,
        flagRule));
    m_rules.add(new ProSysvarRule(sysvarToken));

    // Add the rule to detect named structure definitions
    flagRule = new PatternFlagRule("{", otherToken);
    m_rules.add(flagRule);
    m_rules.add(new ProNamedStructureRule(structureToken, flagRule));

    // Add the rule to detect structure inheritance
    flagRule = new PatternFlagRule("inherits", reservedWordToken);
    m_rules.add(flagRule);
    m_rules.add(new ProNamedStructureRule(structureToken, flagRule));

    // Add a rule for structure definitions
    m_rules.add(new ProStructFieldDefinitionRule(structFieldToken));

    // Add a rule for structure field dereferences.
    flagRule = new PatternFlagRule(".", otherToken);
    m_rules.add(flagRule);
    m_rules.add(new ProStructFieldDereferenceRule(
        new ProWordDetector(),
        structFieldToken,
        userFunctionToken,
        userProcedureToken,
        flagRule));

    // Add rule for keywords. 
    m_rules.add(new ProKeywordRule(otherToken));

    // Add rule for reserved words.
    m_rules.add(new ProReservedWordsRule(this, new ProWordDetector()));

    // Add a rule for IDL variables
    m_rules.add(new IDLVariableRule(new ProWordDetector(), otherToken));

    // Add a rule for finding equation characters
    m_rules.add(new ProEquationRule(otherToken));

    // Add a rule for word types.
    m_rules.add(new DOMWordRule(
        new ProWordDetector(),
        systemProcedureToken,
        systemFunctionToken,
        userProcedureToken,
        userFunctionToken,
        otherToken));

    // Map the rule list to the actual rule array.
    setRules();

    // Registers with the DOM manager now if the server is already initialized; otherwise
    // registration waits for the serverReady callback. serverReady is synchronized on the same
    // object.
    if (addListener) {
      synchronized (this) {
        if (IPS.proxy().isInitialized()) {
          serverReady();
        } else {
          IPS.proxy().addServerReadyListener(this);
        }
      }
    }
  }

  /**
   * Changes to m_rules take effect in the scanner only after this copies them into the rule array.
   */
  void setRules() {
    IRule[] rules = new IRule[m_rules.size()];
    m_rules.toArray(rules);
    setRules(rules);
  }

  /**
   * Each scan starts outside any template string: an expression left open by an earlier scan
   * does not carry into this one.
   */
  @Override
  public void setRange(IDocument document, int offset, int length) {
    super.setRange(document, offset, length);
    m_templateStringRule.reset();
  }

  /**
   * Creates the text attributes for each token used for syntax highlighting
   * from the colors of the color provider.
   */
  public void updateTokens() {

    ((Token) reservedWordToken).setData(new TextAttribute(
        provider.getColor(ProToken.RESERVED_WORD),
        provider.getBackgroundColor(ProToken.RESERVED_WORD),
        provider.getStyle(ProToken.RESERVED_WORD)));

    ((Token) systemProcedureToken).setData(new TextAttribute(
        provider.getColor(ProToken.SYSTEM_PROCEDURE),
        provider.getBackgroundColor(ProToken.SYSTEM_PROCEDURE),
        provider.getStyle(ProToken.SYSTEM_PROCEDURE)));

    ((Token) systemFunctionToken).setData(new TextAttribute(
        provider.getColor(ProToken.SYSTEM_FUNCTION),
        provider.getBackgroundColor(ProToken.SYSTEM_FUNCTION),
        provider.getStyle(ProToken.SYSTEM_FUNCTION)));

    ((Token) userProcedureToken).setData(new TextAttribute(
        provider.getColor(ProToken.USER_PROCEDURE),
        provider.getBackgroundColor(ProToken.USER_PROCEDURE),
        provider.getStyle(ProToken.USER_PROCEDURE)));

    ((Token) userFunctionToken).setData(new TextAttribute(
        provider.getColor(ProToken.USER_FUNCTION),
        provider.getBackgroundColor(ProToken.USER_FUNCTION),
        provider.getStyle(ProToken.USER_FUNCTION)));

    ((Token) stringToken).setData(new TextAttribute(provider.getColor(ProToken.STRING),
        provider.getBackgroundColor(ProToken.STRING),
        provider.getStyle(ProToken.STRING)));

    ((Token) commentToken).setData(new TextAttribute(provider.getColor(ProToken.COMMENT),
        provider.getBackgroundColor(ProToken.COMMENT),
        provider.getStyle(ProToken.COMMENT)));

    ((Token) otherToken).setData(new TextAttribute(provider
        .getColor(ProToken.PLAIN_TEXT),
        provider.getBackgroundColor(ProToken.PLAIN_TEXT),
        provider.getStyle(ProToken.PLAIN_TEXT)));

    ((Token) numbersToken).setData(new TextAttribute(
        provider.getColor(ProToken.NUMBERS),
        provider.getBackgroundColor(ProToken.NUMBERS),
        provider.getStyle(ProToken.NUMBERS)));

    ((Token) structFieldToken).setData(new TextAttribute(
        provider.getColor(ProToken.STRUCTURE_FIELD),
        provider.getBackgroundColor(ProToken.STRUCTURE_FIELD),
        provider.getStyle(ProToken.STRUCTURE_FIELD)));

    ((Token) structureToken).setData(new TextAttribute(
        provider.getColor(ProToken.STRUCTURE),
        provider.getBackgroundColor(ProToken.STRUCTURE),
        provider.getStyle(ProToken.STRUCTURE)));

    ((Token) sysvarToken).setData(new TextAttribute(provider.getColor(ProToken.SYSVAR),
        provider.getBackgroundColor(ProToken.SYSVAR),
        provider.getStyle(ProToken.SYSVAR)));

    ((Token) keywordToken).setData(new TextAttribute(provider
        .getColor(ProToken.PLAIN_TEXT),
        provider.getBackgroundColor(ProToken.PLAIN_TEXT),
        provider.getStyle(ProToken.PLAIN_TEXT)));

    ((Token) idldocToken).setData(new TextAttribute(provider
        .getColor(ProToken.PLAIN_TEXT),
        provider.getBackgroundColor(ProToken.PLAIN_TEXT),
        provider.getStyle(ProToken.PLAIN_TEXT)));
  }

  /**
   * Replaces the DOM word rule to match the IDL DOM and queues a refresh of
   * the rules and the open editors.
   */
  public void IDLDOMChanged(IIDLDOMManager DOMManager) {

    DOMWordRule rule = new DOMWordRule(
        new ProWordDetector(),
        systemProcedureToken,
        systemFunctionToken,
        userProcedureToken,
        userFunctionToken,
        otherToken);
    final int n = m_rules.size();
    for (int i = 0; i < n; ++i) {
      if (m_rules.get(i) instanceof DOMWordRule) {
        m_rules.remove(i);
      }
    }
    // The replacement is appended at the end, so the DOM word rule stays the last rule tried.
    m_rules.add(rule);

    // A refresh already pending copies m_rules when it runs, so it also picks up this change.
    if (m_refreshQueued) {
      return;
    }

    Display display = PlatformUI.getWorkbench().getDisplay();
    // Without a live display, m_rules is updated but the scanner keeps its old rule array.
    if (display == null || display.isDisposed()) {
      return;
    }

    // Set before queueing, so changes arriving before the runnable runs do not queue another
    // refresh.
    m_refreshQueued = true;
    display.asyncExec(new Runnable() {
      public void run() {
        // Rules are installed before the editors refresh, so the repaint uses the new rules.
        setRules();
        ProEditorUtilities.refreshEditors();
        m_refreshQueued = false;
      }
    });
  }

  /**
   * Adds the local instance to the 'active' IDL DOM manager.
   */
  public synchronized void serverReady() {
    // Registers with whichever manager is active at the moment the server becomes ready.
    IDLDOMManager.getActiveManager().addListener(this);
  }

}
