package com.cyroro.idldt.proeditor.pro;

import com.cyroro.idldt.console.IDLConsoleViewer;
import com.cyroro.idldt.core.dom.IIDLCUMember;
import com.cyroro.idldt.core.dom.IIDLDOMManager;
import com.cyroro.idldt.core.dom.IIDLField;
import com.cyroro.idldt.core.dom.IIDLKeyword;
import com.cyroro.idldt.core.dom.IIDLProperty;
import com.cyroro.idldt.core.dom.IIDLRoutine;
import com.cyroro.idldt.core.dom.IIDLStructure;
import com.cyroro.idldt.core.dom.IIDLSysVar;
import com.cyroro.idldt.core.internal.dom.IDLDOMManager;
import com.cyroro.idldt.core.internal.dom.IDLStructure;
import com.cyroro.idldt.core.internal.dom.RestructuredTextDOMTree;
import com.cyroro.idldt.core.ips.IIPSProxy;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.debugmodel.IDLDebugTarget;
import com.cyroro.idldt.core.ips.debugmodel.IDLStackFrame;
import com.cyroro.idldt.core.ips.debugmodel.IDLVariable;
import com.cyroro.idldt.core.utils.Tracer;
import com.cyroro.idldt.proeditor.ProEditor;
import com.cyroro.idldt.proeditor.ProTemplateCompletionProcessor;
import com.cyroro.idldt.proeditor.ProTemplateProposal;
import com.cyroro.idldt.proeditor.ProTextHover;
import com.cyroro.idldt.proeditor.utils.ProWordPartDetector;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeSet;

import org.eclipse.debug.core.model.IValue;
import org.eclipse.jface.internal.text.html.HTMLPrinter;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.contentassist.ContextInformation;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationPresenter;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;

/**
 * The ProCompletionProcessor class is in charge of building the code assist list box. 
 * It creates lists of auto-completion and IDLdoc templates ({@link ProTemplateCompletionProcessor})
 * as well as lists of IDL procedure names, property names, keywords, class names and so forth.
 */
public class ProCompletionProcessor implements IContentAssistProcessor {
	// ----------------------------------
	// Some map projection defaults

	/** Map projection names (first column), each followed by its projection keywords */
	private static String [][] MAP_PROJECTIONS =
	{
		{"Alaska Conformal",		"SEMIMAJOR_AXIS",
		 "SEMIMINOR_AXIS",			"FALSE_EASTING",
		 "FALSE_NORTHING"},
		{"Albers Equal Area",		"SEMIMAJOR_AXIS",
		 "SEMIMINOR_AXIS",			"STANDARD_PAR1",
		 "STANDARD_PAR2",			"CENTER_LONGITUDE",
		 "CENTER_LATITUDE",			"FALSE_EASTING",
		 "FALSE_NORTHING"},
		{"Azimuthal Equidistant",	"SPHERE_RADIUS",
		 "CENTER_LONGITUDE",		"CENTER_LATITUDE",
		 "FALSE_EASTING",			"FALSE_NORTHING"},
		{"Cylindrical Equal Area",	"SEMIMAJOR_AXIS",
		 "SEMIMINOR_AXIS",			"CENTER_LONGITUDE",
		 "STANDARD_PARALLEL",		"FALSE_EASTING",
		 "FALSE_NORTHING"},
		{"Equidistant Conic",		"SEMIMAJOR_AXIS",
		 "SEMIMINOR_AXIS",			"STANDARD_PARALLEL",
		 "STANDARD_PAR1",			"STANDARD_PAR2",
		 "CENTER_LONGITUDE",		"CENTER_LATITUDE",
		 "FALSE_EASTING",			"FALSE_NORTHING"},
		{"Equirectangular",			"SPHERE_RADIUS",
		 "CENTER_LONGITUDE",		"TRUE_SCALE_LATITUDE",
		 "FALSE_EASTING",			"FALSE_NORTHING"},
		{"Geographic"},
		{"Gnomonic",				"SPHERE_RADIUS",
		 "CENTER_LONGITUDE",		"CENTER_LATITUDE",
		 "FALSE_EASTING",			"FALSE_NORTHING"},
		{"Hammer",					"SPHERE_RADIUS",
		 "CENTER_LONGITUDE",		"FALSE_EASTING",
		 "FALSE_NORTHING"},
		{"Hotine Oblique Mercator",	"SEMIMAJOR_AXIS",
		 "SEMIMINOR_AXIS",			"MERCATOR_SCALE",
		 "CENTER_LATITUDE", 		"FALSE_EASTING",
		 "FALSE_NORTHING",			"HOM_LONGITUDE1",
		 "HOM_LATITUDE1", 			"HOM_LONGITUDE2",
		 "HOM_LATITUDE2",			"HOM_AZIM_ANGLE",
		 "HOM_AZIM_LONGITUDE"},
		{"Integerized Sinusoidal",	"SPHERE_RADIUS",
		 "CENTER_LONGITUDE",		"FALSE_EASTING",
		 "FALSE_NORTHING",			"IS_ZONES",
		 "IS_JUSTIFY"},
		{"Interrupted Goode", 		"SPHERE_RADIUS"},
		{"Interrupted Mollweide", 	"SPHERE_RADIUS"},
		{"Lambert Azimuthal",		"SEMIMAJOR_AXIS",
		 "SEMIMINOR_AXIS",			"CENTER_LONGITUDE",
		 "CENTER_LATITUDE",			"FALSE_EASTING",
		 "FALSE_NORTHING"},
		{"Lambert Conformal Conic", "SEMIMAJOR_AXIS",
		 "SEMIMINOR_AXIS",			"STANDARD_PAR1",
		 "STANDARD_PAR2",			"CENTER_LONGITUDE",
		 "CENTER_LATITUDE",			"FALSE_EASTING",
		 "FALSE_NORTHING"},
		{"Mercator",				"SEMIMAJOR_AXIS",
		 "SEMIMINOR_AXIS",			"CENTER_LONGITUDE",
		 "TRUE_SCALE_LATITUDE",		"FALSE_EASTING",
		 "FALSE_NORTHING"},
		{"Miller Cylindrical",		"SPHERE_RADIUS",
		 "CENTER_LONGITUDE",		"FALSE_EASTING",
		 "FALSE_NORTHING"},
		{"Mollweide",				"SPHERE_RADIUS",
		 "CENTER_LONGITUDE",		"FALSE_EASTING",
		 "FALSE_NORTHING"},
		{"Near Side Perspective",	"SPHERE_RADIUS",
		 "HEIGHT",
		 "CENTER_LONGITUDE",		"CENTER_LATITUDE",
		 "FALSE_EASTING",			"FALSE_NORTHING"},
		{"Oblated Equal Area",		"SPHERE_RADIUS",
		 "OEA_SHAPEM",				"OEA_SHAPEN",
		 "CENTER_LONGITUDE",		"CENTER_LATITUDE",
		 "FALSE_EASTING",			"FALSE_NORTHING",
		 "OEA_ANGLE"},
		{"Orthographic",			"SPHERE_RADIUS",
		 "CENTER_LONGITUDE",		"CENTER_LATITUDE",
		 "FALSE_EASTING",			"FALSE_NORTHING"},
		{"Polar Stereographic",		"SEMIMAJOR_AXIS",
		 "SEMIMINOR_AXIS",			"CENTER_LONGITUDE",
		 "TRUE_SCALE_LATITUDE",		"FALSE_EASTING",
		 "FALSE_NORTHING"},
		{"Polyconic",				"SEMIMAJOR_AXIS",
		 "SEMIMINOR_AXIS",			"CENTER_LONGITUDE",
		 "CENTER_LATITUDE",			"FALSE_EASTING",
		 "FALSE_NORTHING"},
		{"Robinson",				"SPHERE_RADIUS",
		 "CENTER_LONGITUDE",		"FALSE_EASTING",
		 "FALSE_NORTHING"},
		{"Sinusoidal",				"SPHERE_RADIUS",
		 "CENTER_LONGITUDE",		"FALSE_EASTING",
		 "FALSE_NORTHING"},
		{"Space Oblique Mercator",	"SEMIMAJOR_AXIS",
		 "SEMIMINOR_AXIS",			"SOM_INCLINATION",
		 "SOM_LONGITUDE",			"FALSE_EASTING",
		 "FALSE_NORTHING",			"SOM_PERIOD",
		 "SOM_RATIO",				"SOM_FLAG",
		 "SOM_LANDSAT_NUMBER",		"SOM_LANDSAT_PATH"},
		{"State Plane",				"ZONE"},
		{"Stereographic",			"SPHERE_RADIUS",
		 "CENTER_LONGITUDE",		"CENTER_LATITUDE",
		 "FALSE_EASTING",			"FALSE_NORTHING"},
		{"Transverse Mercator",		"SEMIMAJOR_AXIS",
		 "SEMIMINOR_AXIS",			"MERCATOR_SCALE",
		 "CENTER_LONGITUDE", 		"CENTER_LATITUDE",
		 "FALSE_EASTING",			"FALSE_NORTHING"},
		{"UTM",						"CENTER_LONGITUDE",
		 "CENTER_LATITUDE",			"ZONE"},
		{"Van der Grinten",			"SPHERE_RADIUS",
		 "CENTER_LONGITUDE",		"CENTER_LATITUDE",
		 "FALSE_EASTING",			"FALSE_NORTHING"},
		{"Wagner IV",				"SPHERE_RADIUS",
		 "CENTER_LONGITUDE",		"FALSE_EASTING",
		 "FALSE_NORTHING"},
		{"Wagner VII",				"SPHERE_RADIUS",
		 "CENTER_LONGITUDE",		"FALSE_EASTING",
		 "FALSE_NORTHING"}
	};

	/** Built-in map_projection keywords that work for any projection */
	private static String [] MAP_PROJECTIONS_KEYWORDS_COMMON =
	{
		"ELLIPSOID",		"LIMIT",			"BOX_ANTIALIAS",	"BOX_AXES",
		"BOX_COLOR", 		"BOX_THICK",		"GRID_LONGITUDE",	"GRID_LATITUDE",
		"LATITUDE_MAX",		"LATITUDE_MIN",		"LONGITUDE_MAX",	"LONGITUDE_MIN",
		"COLOR",			"FONT_NAME",		"LINESTYLE",		"THICK",
		"TRANSPARENCY",		"ZVALUE",			"FONT_SIZE",		"FONT_STYLE",
		"LABEL_COLOR",		"LABEL_FILL_BACKGROUND","LABEL_FILL_COLOR","LABEL_POSITION",
		"LABEL_SHOW",

		"BACKGROUND_COLOR",	"BUFFER",			"CURRENT",			"DEVICE",
		"DIMENSIONS",		"FONT_COLOR",		"HIDE",				"LAYOUT",
		"LOCATION",			"MARGIN",			"NAME",				"OVERPLOT",
		"POSITION",			"TITLE",			"UVALUE",			"WINDOW",
		"WINDOW_TITLE",		"XRANGE",			"YRANGE"
	};

	// ----------------------------------

	/**	Integer constant indicating that a flag is for the normal IDL editor mode. */
	public static final int KEYWORD_NORMAL_IDL_EDITOR = 0;
	/**	Integer constant indicating that a flag is for the IDL DE "command line" mode. */
	public static final int KEYWORD_IDL_COMMAND_LINE = 1;
	/** IContextInformationValidator object to be returned to callers of {@link #getContextInformationValidator()}
	 * stored here in an effort to avoid re-creating it. */
	private IContextInformationValidator m_validator = null;
	/** Instance of the default proper template completion processor used by
	 * {@link #computeCompletionProposals(ITextViewer, int)}. */
	private ProTemplateCompletionProcessor m_templateProcessor;
	/** TreeSet containing known struct names to ignore in the code assist list. */
	private TreeSet<String> filterStructNames = new TreeSet<String>();
	/** ArrayList containing struct name prefixes to ignore in the code assist list. */
	private ArrayList<String> filterStructPrefixes = new ArrayList<String>();
	/** Flag to indicate what mode we're working for. */
	private boolean m_isCommandLine;
	/** Flag to indicate that we are completing a statement involving an executive (dot) command. */
	private boolean m_isExecutiveCommand = false;
	/** Flags passed to {@link com.cyroro.idldt.core.internal.dom.RestructuredTextDOMTree#findIDLdocTags(String, int)}
	 * to confine search based on scope (file or built-in). */
	private int m_IDLdocFindFlags = 3;
	/**
	 * Default constructor.
	 */
	public ProCompletionProcessor() {
		// This is the template processor for .PRO files. The command-line constructor replaces it
		// after this constructor runs.
		m_templateProcessor = new ProTemplateCompletionProcessor(false /* For .PRO files */);

		// Always filter out these internal structure names
		// (these values need to be all-lower case...)
		filterStructNames.add("ann_fake_event");
		filterStructNames.add("ann_state");

		// Always filter out the structure names that begin with these prefixes
		filterStructPrefixes.add("!");
		// Prefixes are lowered for the same reason: the comparison is made on a lower-cased name.
		filterStructPrefixes.add("IDLAnonymousStruct".toLowerCase());
		filterStructPrefixes.add("_IDLit".toLowerCase());
	}

	/**
	 * Constructor. Use this one when working in the IDL console.
	 * @param workingFor Identifies who this instance is to work for.
	 * <br>Values can be {@link #KEYWORD_NORMAL_IDL_EDITOR} or
	 * {@link #KEYWORD_IDL_COMMAND_LINE}.
	 *
	 * @see #computeCompletionProposals(ITextViewer, int)
	 */
	public ProCompletionProcessor(int workingFor) {
		// this() runs first, so the struct name filters exist in both modes.
		this();
		m_isCommandLine = workingFor == ProCompletionProcessor.KEYWORD_IDL_COMMAND_LINE;
		if (m_isCommandLine) {
			m_templateProcessor = new ProTemplateCompletionProcessor(true /* For command line */);
		}
	}

	/**
	 * Computes array of completion proposals.
	 * @param viewer The viewer which provides the document to be modified.
	 * @param offset Offset of caret position at which request was initiated.
	 * @return A proposal array.
	 */
	@Override
	public ICompletionProposal [] computeCompletionProposals(ITextViewer viewer, int offset) {
		// A TreeSet keeps proposals ordered and collapses ones that compare equal. The order of
		// the add calls below therefore does not decide the final list order.
		TreeSet<Proposal> proposalTree = new TreeSet<Proposal>();
		ICompletionProposal[] aProposalArray = null;
		boolean bAddGlobalProcedureProposals = false;
		boolean bAddWordsInDocument = false;
		boolean bAddProCodeTemplates = false;

		// Get word part detector wrapper
		ProWordPartDetector wordPart = new ProWordPartDetector(viewer, offset, m_isCommandLine);

		// The processor instance is reused across requests, so the flag must be cleared each time.
		// Otherwise one console executive command would affect every later request.
		m_isExecutiveCommand = false;
		if (m_isCommandLine) {
			// The console prompt is stripped first. Otherwise the prompt text would hide a leading
			// '.' on the command line.
			String line = removeIDLPrompt(viewer,wordPart.getCurrentLine());
			if (line.trim().startsWith(".")) {
				m_isExecutiveCommand = true;
			}
		}
		String activationChars = wordPart.getActivationPrefixChars();
		boolean isLineStartsWithCommentChar = wordPart.isLineStartsWithCommentChar();

		// A lone '>' is an auto-activation character only so that "->" can trigger the list. Any
		// other '>' yields no proposals, which is returned as null rather than an empty array.
		if (activationChars.equals(">")) {
			return null;
		}

		// Decide the type of auto-completion list we should build based
		// on the character that preceded the auto-completion request

		// 1. Users typed a "." (period)?
		if (activationChars.equals(".") && !isLineStartsWithCommentChar) {
			if (m_isExecutiveCommand == false) {
				// A digit before the period means a numeric literal such as "1.", not a variable.
				// In that case no attributes like DIM or LENGTH are offered.
				char prev = wordPart.getPreviousChar();
					if (prev < '0' || prev > '9')
						addVariableAttributeProposals(wordPart, proposalTree);
			}
			// Associate period (.) with an IDL structure?
			IIDLStructure idl_struct = wordPart.associateDotWithIDLStructure();

			if (idl_struct != null)
				addStructureFieldProposals(wordPart, idl_struct, proposalTree, false);
			else {
				// Assume some kind of executive command
				if (m_isCommandLine) {
					bAddGlobalProcedureProposals = m_isExecutiveCommand;
				}
			}
			// Associate the period with a class name
			String className = wordPart.associatePointerWithClassName(wordPart.getOffset() - 2);

			if (className != null) {
				addClassMethodProposals(wordPart, className, false, proposalTree);

				// Class tag names are offered only when the period did not already resolve to a
				// structure, so its fields are not mixed with the tags.
				if (idl_struct == null) {
					// Put the class tag names in the proposals list, too
					IIDLStructure tags_struct = getClassTagNamesStructure(className);

					if (tags_struct != null)
						addStructureFieldProposals(wordPart, tags_struct, proposalTree, false);
				}
			}

		} else if (activationChars.equals("->") && !isLineStartsWithCommentChar) {
			// Associate pointer (->) with the appropriate class?
			String className = wordPart.associatePointerWithClassName(wordPart.getOffset() - 3);

			if (className != null)
				addClassMethodProposals(wordPart, className, false, proposalTree);
		} else if (activationChars.equals(":") && !isLineStartsWithCommentChar) {
			String line = wordPart.getCurrentLine();

			// A single ':' is not a scope operator, so only a line ending in "::" gets method
			// proposals.
			if (!line.endsWith("::"))
				return null;

			int start = line.lastIndexOf('>');

			if (start < 0)
				start = line.lastIndexOf('.');

			if (start < 0)
				return null;

			// The class name is the text between the character found above and the trailing "::".
			// Example: that character at index 1 of a 7-character line "x?foo::" gives
			// substring(2, 5) = "foo".
			String className = line.substring(start+1, line.length() - 2);

			if (className != null)
				addClassMethodProposals(wordPart, className, false, proposalTree);

		} else if (isLineStartsWithCommentChar) {
			// A IDLDoc tag (from our template list, or built in) is needed.
			if ((activationChars.trim().equals("")
				|| activationChars.equals(":")
				|| activationChars.equals("$")) && wordPart.isLineEmptySoFar()) {
				aProposalArray = m_templateProcessor.computeIDLdocCompletionProposals(viewer, offset,
					wordPart.getString());

				for (int i=0; i < aProposalArray.length; i++)
					proposalTree.add(new Proposal(aProposalArray[i], 40));

				addIDLdocProposals(wordPart, proposalTree);
			}
		} else if (wordPart.isShowSystemVariableList()) {
			addSystemVariableProposals(wordPart, proposalTree);
		} else if (wordPart.isShowClassNameList()) {
			addClassNameProposals(wordPart, proposalTree, 30);
		} else if (wordPart.isShowMapProjectionList()) {
			addMapProjectionProposals(wordPart, proposalTree, 31);
		} else if (wordPart.isShowStructureNameList()) {
			addStructureNameProposals(wordPart, proposalTree);
		} else if (wordPart.isShowKeywordList()) {
			// Show keyword list only...
			addKeywordsForFunctOrProc(wordPart, proposalTree, activationChars);

			// Keyword lists gain routines, document words, templates and scope variables only when
			// some text has been typed and no '/' precedes it.
			if (wordPart.getString().equals("") == false && !wordPart.isSlashBeforePrefix()) {
				bAddGlobalProcedureProposals = true;
				bAddWordsInDocument = true;
				bAddProCodeTemplates = true;
				// Offer variables currently in scope in progress, too.
				addScopeVariableProposals(wordPart,proposalTree);
			}
		} else {
			bAddGlobalProcedureProposals = true;
			bAddWordsInDocument = true;
			bAddProCodeTemplates = true;
			// Offer variables currently in scope in progress, too.
			addScopeVariableProposals(wordPart,proposalTree);
		}

		if (bAddProCodeTemplates) {
			aProposalArray = m_templateProcessor.computeProCodeCompletionProposals(viewer, offset,
					wordPart.getString());

			for (int i=0; i < aProposalArray.length; i++)
				proposalTree.add(new Proposal(aProposalArray[i], 40));
		}

		if (bAddGlobalProcedureProposals)
			addGlobalProcedureProposals(wordPart, proposalTree, m_isCommandLine);

		// Words from the document are never offered in the console.
		if (bAddWordsInDocument && !m_isCommandLine)
			addWordsInDocument(wordPart, proposalTree);

		// Move the proposals from TreeSet to Array
		ICompletionProposal[] finalProposalArray = new ICompletionProposal[proposalTree.size()];

		int i = 0;
		for (Iterator<Proposal> iterator = proposalTree.iterator(); iterator.hasNext();) {
			Proposal proposal = iterator.next();
			finalProposalArray[i++] = proposal.getProposal();
		}
		
		boolean bAutoInsert = true;
		// A single template proposal decides itself whether it may be auto-inserted.
		if (finalProposalArray.length == 1 && finalProposalArray[0].getClass() == ProTemplateProposal.class) {
			ProTemplateProposal prop = (ProTemplateProposal) finalProposalArray[0];
			bAutoInsert = prop.getProposalsTemplate().isAutoInsertable();
		}
		
		// The auto-insert setting goes to whichever widget owns this processor: the active Pro
		// editor, or the console viewer in command-line mode.
		if (!m_isCommandLine) {
			ProEditor editor = getActiveEditor();
			if (editor != null)	editor.enableContentAssistAutoInsert(bAutoInsert);
		} else {
			IDLConsoleViewer cl = IDLConsoleViewer.get();
			if (cl != null) cl.enableContentAssistAutoInsert(bAutoInsert);
		}
		
		return finalProposalArray;
	}

	/**
	 * Attempts to remove the console prompt from the incoming string. If the text
	 * passed in starts with something other than the prompt, the original string is returned
	 * without any changes.
	 *     
	 * @param viewer	The current text viewer.
	 * @param currentLine The current line to process.
	 * @return The current line minus the prompt.
	 */
	private String removeIDLPrompt(ITextViewer viewer, String currentLine) {
		// Remove the prompt string at the beginning of the line, if present.
		if (viewer instanceof IDLConsoleViewer) {
			String promptString = ((IDLConsoleViewer)viewer).getPromptString();
			// Only a stripped line comes back trimmed. A line without the prompt is returned
			// unchanged.
			if (promptString != null && currentLine.startsWith(promptString))
				return currentLine.substring(promptString.length()).trim();
		}
		return currentLine;
	}
	
	/**
	 * @return Returns the active Pro Code editor part/window.
	 */
	private ProEditor getActiveEditor() { 
	     IWorkbenchPage p = UIPlugin.getActivePage();
	     if (p != null) {
	         IEditorPart activeEditor = p.getActiveEditor();
	         if (activeEditor instanceof ProEditor) {
	             return (ProEditor) activeEditor;
	         }
	     }
	     return null;
	}

	/**
	 * Since building IDLdoc keyword proposal lists are not triggered by a special character, but just
	 * by always providing code assist in an IDLdoc comment line, we first have to check if
	 * the text from beginning of line to the current caret position looks like an IDLdoc keyword.
	 * @return true if this IDLdoc comment string looks like it's filling in an IDLdoc keyword.
	 */
	private boolean looksLikeKeywordOrParamDocLine(ProWordPartDetector wordPart) { 
		// Looking for the first ":" somewhere in this line?
		String line = wordPart.getCurrentLine().trim();

		// Remove the beginning comment character(s)
		line = line.substring(1).trim();

		// Tokens are separated by runs of spaces only; tabs stay inside a token. Examples:
		// "returns: text" gives true, ":foo: x" gives false, and "x :type" gives true through the
		// second token.
		String tokens[] = line.split(" +");

		if (tokens.length == 0)
			return false;

		// Here, we're processing "IDLdoc overloaded tags"
		// Return true if the first token ends with a ":", but does not start with a ":".
		if (tokens[0].endsWith((":"))) {
			if (tokens[0].startsWith((":")))
				return false;
			else
				return true;
		}

		// Here, we're processing "IDLdoc overloaded attributes"
		// Return true if we have 2 or more tokens and the second one starts with a ":".
		if (tokens.length == 1) {
			return false;
		} else if (tokens[1].startsWith((":"))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sets the IDLdoc tag search flags (OR'd bit masks from
	 * {@link com.cyroro.idldt.core.internal.dom.RestructuredTextDOMTree}).
	 * 
	 * @param flags Integer representing the search flags.
	 */
	public void setIDLdocFindFlags(int flags) {
		m_IDLdocFindFlags = flags;
	}

	/**
	 * Creates and adds IDLdoc TAG and IDLdoc ATTRIBUTE proposals to the input tree.
	 * 
	 * @param wordPart Instance of the {@link com.cyroro.idldt.proeditor.utils.ProWordPartDetector}
	 * associated with the text being inspected by this completion processor.
	 * @param proposalTree 	TreeSet of proposals to add the proposals to.
	 */
	private void addIDLdocProposals(ProWordPartDetector wordPart, TreeSet<Proposal> proposalTree) {
		String token = wordPart.getString().toLowerCase().trim();
		Proposal p;

		String[] doctags = new String[0];

		// If this line is "empty", call the IDLdoc TAG finder,
		// otherwise call the IDLdoc ATTRIBUTE finder.
		if (wordPart.isLineEmptySoFar()) {
			// A line with nothing typed yet gets tag names. A line that already has text gets
			// attribute names, and only when it looks like a tag or attribute line.
			doctags = RestructuredTextDOMTree.findIDLdocTags(token, m_IDLdocFindFlags);
		} else if (looksLikeKeywordOrParamDocLine(wordPart)) {
			doctags = RestructuredTextDOMTree.findIDLdocAttributes(token);
		}

		for (int i = 0; i < doctags.length; i++) {
			// A name starting with ':' is built in editor form even in the console. Other names
			// follow the processor's mode.
			if (doctags[i].startsWith(":")) {
				p = new Proposal(wordPart, false /*not command line*/, m_isExecutiveCommand,
						doctags[i], 120,
						Messages.ProCompletionProcessor_IDLdocTag, "IDLdoc tag");
			} else {
					p = new Proposal(wordPart, m_isCommandLine, m_isExecutiveCommand,
						doctags[i], 120,
						Messages.ProCompletionProcessor_IDLdocAttribute, "IDLdoc attribute");
			}
			proposalTree.add(p);
		}				
	}

	/**
	 * Creates and adds IDL system variable proposals to the input tree.
	 * 
	 * @param wordPart		Instance of the {@link com.cyroro.idldt.proeditor.utils.ProWordPartDetector}
	 * associated with the text being inspected by this completion processor.
	 * @param proposalTree 	TreeSet of proposals to add the proposals to.
	 */
	private void addSystemVariableProposals(ProWordPartDetector wordPart, TreeSet<Proposal> proposalTree) {
		// Use the active DOM manager
		IIDLDOMManager dm = IDLDOMManager.getActiveManager();

		if (dm == null) {
			return;
		}

		int flags = IIDLDOMManager.FIND_IN_USER_FILES | IIDLDOMManager.FIND_IN_CATALOG;
		String token = wordPart.getString().toUpperCase().trim();

		// The two branches add different search flags for a non-empty and an empty name. The token
		// is never null here, because it comes from trim().
		if (token != null && token.length() != 0) {
			flags |= IIDLDOMManager.FIND_PREFIX;
		} else {
			flags |= IIDLDOMManager.FIND_ALL_NAMES;
		}

		IIDLSysVar[] sysvars = dm.findSystemVariables(token, flags);
		Proposal p;

		for (int i = 0; i < sysvars.length; i++) {
			String sysname = sysvars[i].getElementName();
			String description = sysvars[i].getDescription();
			
			// Don't show any obsolete system variables in code assist.   
			if ("obsolete".equals(description)) {
				continue;
			}
			
			p = new Proposal(wordPart, m_isCommandLine, m_isExecutiveCommand,
					sysname, 50,
					Messages.ProCompletionProcessor_SystemVariable, description);
			proposalTree.add(p);
		}
	}

	/**
	 * Creates and adds proposals for the variables of the top stack frame
	 * of the running IDL session to the input tree of proposals.
	 * 
	 * @param wordPart		Instance of the {@link com.cyroro.idldt.proeditor.utils.ProWordPartDetector}
	 * associated with the text being inspected by this completion processor.
	 * @param proposalTree 	TreeSet of proposals to add the proposals to.
	 */
	private void addScopeVariableProposals(ProWordPartDetector wordPart, TreeSet<Proposal> proposalTree) {
		// Get IDL proxy and establish if debugging is running 
		IIPSProxy idl = IPS.proxy();

		if (idl == null) {
			return;
		}

		IDLDebugTarget debugTarget = idl.getDebugTarget();

		if (debugTarget == null) {
			return;
		}

		String token = wordPart.getString().trim();

		// With no prefix nothing is proposed, so the entire stack frame is never dumped into the
		// list.
		if (token.length() < 1) {
			return;
		}

		String tupper = token.toUpperCase();

		Proposal p;
		String typename = null;
		IDLStackFrame frame = debugTarget.getThread().getTopIDLStackFrame();

		IDLVariable vars[] = frame.getIDLVariables();

		for (IDLVariable var : vars) {
			String varname = var.getName();

			// Scope variable names are compared in upper case, so the match ignores the case the
			// user typed.
			if (varname.startsWith(tupper)) {
				IValue value = var.getValue();

				if (value != null) {
					try {
						if (var.isArray()) {
							typename = value.getValueString();
						} else {
							typename = value.getReferenceTypeName() + " = " + value.getValueString();
						}
					} catch (Exception e) { }
				}

				// If not all of the given var prefix is uppercase and the last char
				// of the given var prefix is not uppercase (the scope vars are always
				// completely uppercase), lowercase the part that is NOT already lower.
				boolean isLower = (token.charAt(token.length() - 1) != tupper.charAt(tupper.length()-1));

				// The typed prefix is kept exactly as typed, and only the remainder comes from the
				// variable name. This relies on the startsWith test above, which guarantees that
				// varname is at least as long as token.
				String append = varname.substring(token.length());
				varname = token + (isLower ? append.toLowerCase() : append);

				p = new Proposal(wordPart, m_isCommandLine, m_isExecutiveCommand,
						varname, 5,
				Messages.ProCompletionProcessor_ScopeVariable, typename);

				proposalTree.add(p);
			}
		}
	}

	/**
	 * Within a run of routines with the same name, nulls out the entries
	 * preceding a catalog (file-less) hit, except the catalog hit itself.
	 */
	private void filterCatalogHits(IIDLRoutine routines[]) {
   		// Runs are found by comparing each lower-cased name with the previous one. The array
   		// therefore has to be sorted so that equal names sit next to each other. Example:
   		// [foo(a.pro), foo(b.pro), foo(no file)] keeps only the file-less entry. Entries after the
   		// file-less hit in the same run are kept, and a later file-less hit nulls an earlier one.
   		String previous = "";
		int idupstart = 0;
		int icatalog = -1;

		for (int i = 0; i < routines.length; i++) {
			String rname = routines[i].getRoutineName().toLowerCase();
			String path = routines[i].getFilename();

			if (rname.equals(previous) == false) {
				idupstart = i;
				icatalog = -1;
			}

			if (path == null)
				icatalog = i;

			// Every entry of the current run before index i is cleared again, except the
			// remembered file-less one. Callers must skip null slots afterwards.
			if (icatalog != -1) {
				for (int j = idupstart; j < i; j++) {
					if (j != icatalog)
						routines[j] = null;
				}
			}

			previous = rname;
		}
	}

   /**
    * Adds system procedures, methods, user defined procedures, methods and
    * functions which are in context in the current editor, etc...
    *
    * @param wordPart instance of the {@link com.cyroro.idldt.proeditor.utils.ProWordPartDetector}
    * associated with the text being inspected by this completion processor.
    * @param proposalTree TreeSet of proposals to add the proposals to.
    * @param includeExecutiveCommands True to also include executive commands
    * beginning with a "dot".
    */
   private void addGlobalProcedureProposals(ProWordPartDetector wordPart, TreeSet<Proposal> proposalTree,
	   boolean includeExecutiveCommands) {
      boolean bJustFunctions = false;

      // Right of an '=' or inside a keyword list, only functions are searched. The lowest flag bit
      // is added below only when procedures are allowed too.
      if (wordPart.isRightSideOfEquals() || wordPart.isShowKeywordList())
			bJustFunctions = true;

		// Use the active DOM manager
		IIDLDOMManager dm = IDLDOMManager.getActiveManager();

		if (dm == null) {
			return;
		}

		int flags = IIDLDOMManager.FIND_FUNCTIONS | IIDLDOMManager.FIND_PLAIN
				| IIDLDOMManager.FIND_PREFIX | IIDLDOMManager.FIND_METHOD_NAME;

		flags |= IIDLDOMManager.FIND_IN_USER_FILES | IIDLDOMManager.FIND_IN_CATALOG
				| IIDLDOMManager.FIND_IN_LIBRARY;

		if (bJustFunctions == false)
			flags |= IIDLDOMManager.FIND_PROCEDURES;

		String token = wordPart.getString();

		// For the command line, possibly add a leading dot
		if (includeExecutiveCommands) {
			String prefix = wordPart.getActivationPrefixChars();
			if (prefix.equals(".")) {
				// The leading '.' is put back so that the search also finds executive command
				// names, which begin with '.'.
				token = "." + token;
			}
		}

		if (token.length() == 0)
			flags |= IIDLDOMManager.FIND_ALL_NAMES;

		IIDLRoutine routines[] = dm.findRoutines(token, flags);
		// The sort must come before filterCatalogHits, which only removes duplicates that are
		// adjacent.
		Arrays.sort(routines);
		filterCatalogHits(routines);

		Proposal p;
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < routines.length; i++) {
			if (routines[i] == null) {
				// Removed by filterCatalogHits
				continue;
			}
			String rname = routines[i].getRoutineName();
			
			// For the editor, get rid of executive commands
			if (!includeExecutiveCommands && rname.startsWith(".")) {
				continue;
			}
			
			if ((rname.indexOf("...") > -1) || (rname.length() == 0)) {
				continue;
			}

			String doc = null;

			// Pre-cache the docstring of the first 100 routines only
			if (i < 100) {
				doc = routines[i].getDocString(ProEditor.isFullHTMLSupported());

				// Compose final HTML for this doc hover
				if (ProEditor.isFullHTMLSupported()) {
					// One buffer is reused for all routines and is emptied before each page is
					// composed.
					if (buffer.length() > 0)
						buffer.delete(0, buffer.length());

					HTMLPrinter.insertPageProlog(buffer, 0, ProTextHover.getStyleSheetURL());
					buffer.append(doc);
					HTMLPrinter.addPageEpilog(buffer);

					doc = buffer.toString();
				}
			}

			String d = routines[i].getDescription();
			// Without a description the proposal is labelled "function" or "procedure".
			String description = (d != null ? d :(routines[i].isFunction() ? "function"
					: "procedure"));

			if (routines[i].isFunction()) {
				p = new Proposal(wordPart, m_isCommandLine, m_isExecutiveCommand, rname,
						71, doc, description);

				// A function is marked as taking arguments when it has at least one keyword or
				// parameter.
				boolean bHasArgs = (routines[i].getNumberOfKeywords()
						+ routines[i].getNumberOfParameters() != 0);
				p.setFunctionHasArgs(bHasArgs);

			} else if (routines[i].isReservedWord()) {
				p = new Proposal(wordPart, m_isCommandLine, m_isExecutiveCommand, rname,
						110, doc, null);
			} else {
				p = new Proposal(wordPart, m_isCommandLine, m_isExecutiveCommand, rname,
						70, doc, description);
			}

			// A routine with a description replaces an equal proposal already in the tree
			if (d != null) {
				// TreeSet.add leaves an equal element already in the set untouched. The old entry
				// is removed first so this one, with its description, takes its place.
				proposalTree.remove(p);
			}

			proposalTree.add(p);
		}

		// Class names are added after the routines, except while completing an executive command.
		if (!m_isExecutiveCommand) {
			addClassNameProposals(wordPart, proposalTree, 72);
		}
	}

   /**
    * Adds built-in or user defined keywords for the given function or procedure.
    *
    * @param wordPart		Instance of the {@link com.cyroro.idldt.proeditor.utils.ProWordPartDetector}
    * associated with the text being inspected by this completion processor.
    * @param proposalTree 	TreeSet of proposals to add the proposals to.
    * @param activationChars The characters that preceded this completion roughly - used to filter results
    */
   private void addKeywordsForFunctOrProc(ProWordPartDetector wordPart, TreeSet<Proposal> proposalTree,
	   String activationChars) {
		boolean doMapFunctionDefaults = false;
		int projIndex = -1;
		int count;

		// Use the active DOM manager
		IIDLDOMManager dm = IDLDOMManager.getActiveManager();
		if (dm == null) {
			return;
		}

		int flags = IIDLDOMManager.FIND_FUNCTIONS;
		boolean bJustFunctions = wordPart.isFunctionKeywordsNeeded();
		String functionName;

		if (bJustFunctions)
			functionName = wordPart.getKeywordFunctionName();
		else {
			// Note: This "procedure" is really the procedure that the current token
			// is a keyword for.
			flags |= IIDLDOMManager.FIND_PROCEDURES;
			functionName = wordPart.getKeywordProcName();
		}

		// Without a routine name there is nothing to take keywords from.
		if (functionName == null || functionName.length() == 0)
			return;

		flags |= IIDLDOMManager.FIND_IN_USER_FILES | IIDLDOMManager.FIND_IN_CATALOG;

		String idlClassName = null;
		int idx_double_colon = functionName.indexOf("::");

		// An explicit "class::method" prefix takes priority over the class detected around the
		// caret.
		if (idx_double_colon >= 0) {
			// Prefixed by the class name
			idlClassName = functionName.substring(0, idx_double_colon);
			functionName = functionName.substring(idx_double_colon + 2);
		} else {
			idlClassName = wordPart.getIDLClassName();
		}

		if (idlClassName != null) {
			// Remove the "self:" prefix, if present
			if (idlClassName.startsWith("self:")) {
				// "self:" is 5 characters, so "self:myobj" becomes "myobj".
				idlClassName = idlClassName.substring(5);
			}

			flags |= IIDLDOMManager.FIND_CLASSES;
			functionName = idlClassName + "::" + functionName;
		} else {
			flags |= IIDLDOMManager.FIND_PLAIN;
		}

		IIDLRoutine[] routines = dm.findRoutines(functionName, flags);

		/* If we found no routines, check for a structure with that name
		 * (an implicit OBJ_NEW call).
		 */
		if (routines.length == 0) {
			IIDLStructure [] structures =
				dm.findStructures(functionName, 0);
			if (structures.length > 0) {
				// Re-point to OBJ_NEW
				idlClassName = functionName;
				functionName = "OBJ_NEW";
				routines = dm.findRoutines(functionName, flags);
			} else {
				/* Look for the method in the superclasses of the class.
				 */
				if (idlClassName != null) {
					// Find all the super classes, then use the first one that has the method
					String superClassNames[] = getSuperClassNames(idlClassName);
					if (superClassNames == null)
						return;
					
					// Find the first superclass that has the method
					for (int i = 0; i < superClassNames.length; i++) {
						// Remove the class name prefix prior to searching the superclass
						int beginIndex = functionName.indexOf("::");
						functionName = functionName.substring(beginIndex + 2);
						functionName = superClassNames[i] + "::" + functionName;
						routines = dm.findRoutines(functionName, flags);

						if (routines.length > 0)
							break;
					}
				}
			}
		}

		if (routines.length == 0)
			return;

		IIDLRoutine routine = null;

		/* If we have more than one routine match, prefer a procedure (not a function)
		 * when the keyword follows a "," or "/", otherwise select the first
		 * routine that is NOT from a user-defined source.
		 */
		for (int i = 0; (routine == null) && (i < routines.length); i++) {
			IIDLRoutine r = routines[i];
			if (!bJustFunctions && (",".equals(activationChars.trim()) || "/".equals(activationChars.trim())) && !r.isFunction()) {
				routine = r;
				break;
			}
		}

		// If we had no luck above, give the built-in routines a go
		for (int i = 0; (routine == null) && (i < routines.length); i++) {
			IIDLRoutine r = routines[i];
			if (r.getFilename() == null) {
				routine = r;
				break;
			}
		}

		// And if everything was a dud above, just take the first item
		if (routine == null) {
			routine = routines[0];
		}

		// Keyword names are upper-cased below, so the prefix is too. An empty prefix matches every
		// keyword.
		String keywordPrefix = wordPart.getString().toUpperCase();

		// Special case the MAP function...
		if (functionName.toUpperCase().equals("MAP")) {

			// See if there is a MAP_PROJECTION keyword on this line so we can setup
			// defaults guaranteed to produce results
			String mapProjectionName = wordPart.getMapProjectionFromMapLine();
			if (mapProjectionName != null) {
				// Projection names match when they start with the given text, case-insensitively.
				// A second match, such as "Lambert" matching both "Lambert Azimuthal" and "Lambert
				// Conformal Conic", stops the search. Then the routine's own keyword list is shown
				// instead of the table. "Merc" matches only "Mercator", because "Transverse
				// Mercator" does not start with it.
				for (count = 0; count < MAP_PROJECTIONS.length; count++) {
					if (MAP_PROJECTIONS[count][0].toUpperCase().startsWith(mapProjectionName.toUpperCase())) {
						if (projIndex >= 0) {
							// We keep matching projections.  Don't do any defaults, show everything
							doMapFunctionDefaults = true;
							break;
						}
						projIndex = count;
					}
				}

				// No match at all also falls back to the routine's keyword list. projIndex is only
				// used below when doMapFunctionDefaults is still false, so it is then a valid row.
				if (projIndex < 0)
					doMapFunctionDefaults = true;
			} else
				doMapFunctionDefaults = true;

			if (!doMapFunctionDefaults) {
				// Column 0 holds the projection name, so keywords start at column 1. A row with
				// only a name, like "Geographic", adds only the common keywords.
				for (count = 1; count < MAP_PROJECTIONS[projIndex].length; count++) {
					if (keywordPrefix.length() <= 0
							|| MAP_PROJECTIONS[projIndex][count].startsWith(keywordPrefix)) {
						Proposal p = new Proposal(wordPart, m_isCommandLine, m_isExecutiveCommand,
								MAP_PROJECTIONS[projIndex][count], 10, null, "map projection");
						proposalTree.add(p);
					}
				}

				for (count = 0; count < MAP_PROJECTIONS_KEYWORDS_COMMON.length; count++) {
					if (keywordPrefix.length() <= 0
							|| MAP_PROJECTIONS_KEYWORDS_COMMON[count].startsWith(keywordPrefix)) {
						Proposal p = new Proposal(wordPart, m_isCommandLine, m_isExecutiveCommand,
								MAP_PROJECTIONS_KEYWORDS_COMMON[count], 10, null, "keyword");
						proposalTree.add(p);
					}
				}
			}
		}

		// Dig out the keywords from the method or procedure and add them as proposals
		if (functionName.toUpperCase().equals("MAP") && !doMapFunctionDefaults) {
			// Do nothing since we've created MAP defaults above
		} else {
			IIDLKeyword[] keywords = routine.getKeywords();

			for (int i = 0; i < keywords.length; i++) {
				String keyword = keywords[i].getElementName().toUpperCase();

				// _EXTRA and _REF_EXTRA are never proposed themselves inside a class. Instead they
				// pull in the keywords of the same method higher up the class hierarchy.
				if (idlClassName != null && (keyword.equals("_REF_EXTRA") || keyword.equals("_EXTRA"))) {
					// Include the keywords from any inheriting classes, too
					addInheritingClassMethodKeywords(bJustFunctions, functionName, wordPart, idlClassName,
							routine, proposalTree);

					/* If _EXTRA or _REF_EXTRA is used, AND we are in a class,
					 * AND the class method is defined in a file, AND the method
					 * is the init method, include the setproperty keywords, too.
					 */
					if (routine.isClassMethod()
							&& routine.getFilename() != null
							&& functionName.toLowerCase().endsWith("::init")) {
						// Create a new word part detector
						ProWordPartDetector secondaryWordPart = new ProWordPartDetector(
								wordPart.getViewer(), wordPart.getOffset(), wordPart.canUseDebugModel());
						// Setup search for the setproperty method
						secondaryWordPart.setFunctionName(null);
						secondaryWordPart.setProcedureName("setproperty");
						secondaryWordPart.setClassName(idlClassName);
						secondaryWordPart.setString(wordPart.getString());

						// Recurse on the secondary word part.
						addKeywordsForFunctOrProc(secondaryWordPart, proposalTree, activationChars);
					}

				} else if (keywordPrefix.length() <= 0 || keyword.startsWith(keywordPrefix)) {
					Proposal p = new Proposal(wordPart, m_isCommandLine, m_isExecutiveCommand,
							keyword, 10, null, null);
					proposalTree.add(p);
				}
			}
		}

		// Special code to support OBJ_NEW(): add the keywords of the class's init method.
		if (functionName.toUpperCase().equals("OBJ_NEW")) {
			if (idlClassName == null || idlClassName.length() == 0) {
				idlClassName = wordPart.getClassNameFromObjNewLine();
			}

			// Create a new word part detector
			ProWordPartDetector secondaryWordPart = new ProWordPartDetector(wordPart.getViewer(),
					wordPart.getOffset(), wordPart.canUseDebugModel());

			// Setup search for the init method
			secondaryWordPart.setFunctionName("init");
			secondaryWordPart.setClassName(idlClassName);
			secondaryWordPart.setString(wordPart.getString());

			// Recurse on the secondary word part.
			addKeywordsForFunctOrProc(secondaryWordPart, proposalTree, activationChars);
		}
	}

	/**
    * @param idlClassName - Name of the class
    * @return string array of the names of the classes this class inherits,
    * or null if the class is not found.
	 */
	public static String[] getSuperClassNames(String idlClassName) {
		ArrayList<String> list = new ArrayList<String>();
		// Only a structure that is a class counts. A plain structure with this name gives null.
		IIDLStructure idl_struct = findNamedStructure(idlClassName, true /* Must be a class */);

		if (idl_struct == null)
			return null;

		IIDLField [] fields = idl_struct.getFields();

		for (int i = 0; i < fields.length; i++) {
			if (fields[i].isInherit()) {
				String superClassName = fields[i].getInheritedStructure();
				// An inherit field naming "_" plus this class name is left out, and repeated names
				// are added once. The result is an empty array, not null, when the class inherits
				// nothing. Null means only that the class itself was not found.
				if (!superClassName.equalsIgnoreCase("_"+idlClassName) && !list.contains(superClassName)) {
					list.add(superClassName);
				}
			}
		}

		String a[] = new String [list.size()];

		return list.toArray(a);		
	}
	
	/**
	 * Adds the keywords of the same method in the first superclass of the given class,
	 * following _EXTRA and _REF_EXTRA up the class hierarchy.
	 */
	private void addInheritingClassMethodKeywords(boolean bJustFunctions, String theFunctionName,
			   ProWordPartDetector wordPart, String idlClassName, IIDLRoutine routine,
			   TreeSet<Proposal> proposalTree) {
		String functionName = theFunctionName;
		String superClassName = "";

		if (routine.isClassMethod() == false)
			return;			// Quickly exit if routine isn't class

		IIDLStructure idl_struct = findNamedStructure(idlClassName, true /* Must be a class */);
		if (idl_struct == null)
			return;

		IIDLField [] fields = idl_struct.getFields();

		// Only the first inherited structure is followed here. getSuperClassNames returns all of
		// them.
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].isInherit()) {
				superClassName = fields[i].getInheritedStructure();
				break;
			}
		}

		if (superClassName.length() == 0)
			return;

		int idx = functionName.indexOf("::");
		String methodName = functionName.substring(idx + 2);
		functionName = superClassName + "::" + methodName;

		// Use the active DOM manager
		IIDLDOMManager dm = IDLDOMManager.getActiveManager();

		if (dm == null) {
			return;
		}

		int flags = 0;

		if (routine.isFunction())
			flags |= IIDLDOMManager.FIND_FUNCTIONS;
		else
			flags |= IIDLDOMManager.FIND_PROCEDURES;

		flags |= IIDLDOMManager.FIND_CLASSES | IIDLDOMManager.FIND_IN_USER_FILES
				| IIDLDOMManager.FIND_IN_CATALOG;

		IIDLRoutine[] routines = dm.findRoutines(functionName, flags);

		if (routines == null || routines.length < 1)
			return;

		IIDLRoutine superClassRoutine = routines[0]; // We're good, we found the routine...
		String keywordPrefix = wordPart.getString().toUpperCase();

		// Dig out the keywords from the method and add them as proposals
		IIDLKeyword[] keywords = superClassRoutine.getKeywords();

		for (int i = 0; i < keywords.length; i++) {
			String keyword = keywords[i].getElementName().toUpperCase();

			if (keyword.equals("_REF_EXTRA") || keyword.equals("_EXTRA")) {
				// The recursion climbs one level per _EXTRA or _REF_EXTRA found. It passes the
				// superclass name but keeps the original routine, so the function or procedure
				// choice stays that of the starting method.
				addInheritingClassMethodKeywords(bJustFunctions, functionName, wordPart,
					superClassName, routine, proposalTree);
			} else if (keywordPrefix.length() <= 0 || keyword.startsWith(keywordPrefix)) {
				String description = Messages.ProCompletionProcessor_InheritedFrom
					+ functionName;

				Proposal p = new Proposal(wordPart, m_isCommandLine, m_isExecutiveCommand,
					keyword, 11, description, "keyword");

				// Don't add the keywords already added
				if (proposalTree.contains(p)) {
					continue;
				}

				proposalTree.add(p);
			}
		}
	}

   /**
    * Add the variable attributes (DIM, LENGTH, TNAME, etc...)
    */
   private void addVariableAttributeProposals(ProWordPartDetector wordPart, TreeSet<Proposal> proposalTree) {
		String [] attributes = {
			"DIM", "LENGTH", "NDIM", "TNAME", "TYPECODE", "TYPENAME"
		};

		String [] displayStr = {
			Messages.VarAttr_DIM, Messages.VarAttr_LENGTH, Messages.VarAttr_NDIM,
			Messages.VarAttr_TNAME, Messages.VarAttr_TYPECODE, Messages.VarAttr_TYPENAME
		};

		String prefix = wordPart.getString().toUpperCase();

		for (int i = 0; i < attributes.length; i++) {
			// The attribute names are upper case, so the typed prefix is upper-cased. An empty
			// prefix lists all six. These proposals always use the editor form, never the
			// command-line or executive one.
			if (attributes[i].startsWith(prefix)) {
				Proposal p = new Proposal(wordPart, false /*cannot be command line*/,
						false /*cannot be executive command*/, attributes[i], 35,
						null, displayStr[i]);

				proposalTree.add(p);
			}
		}
	}

	/**
	 * Add fields with the prefix from the word part from the idl_struct subject to the offset.
	 * 
	 * @param wordPart instance of the {@link com.cyroro.idldt.proeditor.utils.ProWordPartDetector}
	 * associated with the text being inspected by this completion processor.
	 * @param idl_struct The IDLStructure being inspected.
	 * @param proposalTree Proposals tree into which the new items get placed.
	 * @param bInherited Whether the fields are inherited.
	 */
	private void addStructureFieldProposals(ProWordPartDetector wordPart,
										   IIDLStructure idl_struct,
										   TreeSet<Proposal> proposalTree,
											boolean bInherited) {
		if (idl_struct == null)
			return;

		IIDLField [] fields = idl_struct.getFields();
		String prefix = wordPart.getString().toLowerCase();

		// Create proposals for each member of the input structure
		int proposal_type = (bInherited ? 21 : 20);

		for (int i = 0; i < fields.length; i++) {
			String fieldName = fields[i].getElementName();

			// Handle IDLAnonymous-type field structures
			if (fieldName.toLowerCase().startsWith("idlanonymousfield") ||
					fieldName.toLowerCase().startsWith(prefix)) {
				// An inherit field contributes the fields of the structure it names, which may be
				// a plain structure. Those fields are proposed with the inherited weight of 21.
				if (fields[i].isInherit()) {
					String inherited_struct_name = fields[i].getInheritedStructure();
					IIDLStructure inherited_struct = findNamedStructure(inherited_struct_name,
							false /* Does not need to be a class */);

					addStructureFieldProposals(wordPart, inherited_struct, proposalTree, true);
				} else {
					String description = fields[i].getDescription();
					Proposal p = new Proposal(wordPart, m_isCommandLine, m_isExecutiveCommand,
							fieldName, proposal_type, null, description);
					proposalTree.add(p);
				}
			}
		}
	}

	/**
	 * Returns an IIDLStructure instance for the given structure name,
	 * specifying if it needs to be a class.
	 * 
	 * @param 	struct_name
	 * @param 	bMustBeAClass
	 * @return A found IIDLStructure with struct_name as a name, possibly a class; null if none found.
	 */
	public static IIDLStructure findNamedStructure(String struct_name, boolean bMustBeAClass) {
		// Use the active DOM manager
		IIDLDOMManager dm = IDLDOMManager.getActiveManager();

		if (dm == null) {
			return null;
		}

		int flags = IIDLDOMManager.FIND_PROCEDURES | IIDLDOMManager.FIND_FUNCTIONS
				| IIDLDOMManager.FIND_PLAIN | IIDLDOMManager.FIND_CLASSES
				| IIDLDOMManager.FIND_IN_USER_FILES | IIDLDOMManager.FIND_IN_CATALOG
				| IIDLDOMManager.FIND_IN_LIBRARY;

		IIDLStructure[] structures = dm.findStructures(struct_name, flags);

		if (structures == null || structures.length == 0) {
			return null;
		}

		// We're good, we found the structure
		if (structures.length > 1) {
			Tracer.trace(Tracer.IS_DEBUGGING, "**While searching for a structure");
			Tracer.trace(Tracer.IS_DEBUGGING, "**more than one structure was found");
			Tracer.trace(Tracer.IS_DEBUGGING, "**with the name: " + struct_name);
		}

		if (bMustBeAClass) {
			for (int i = 0; i < structures.length; i++) {
				if (structures[i].isClass()) {
					return structures[i];
				}
			}
			return null;
		} else {
			return structures[0];
		}
	}

		private void addClassMethodProposals(ProWordPartDetector wordPart, String theClassName,
										boolean bIsSuperClass,
										TreeSet<Proposal> proposalVector) {
		String className = theClassName;
		StringBuffer buffer = new StringBuffer();

		if (className == null || className.length() == 0)
			return;

		boolean bAccessThroughSelfKeyword = false;

		// If the method was prefixed by the "self:" keyword,
		// methods with a leading underscore character are proposed, too.
		if (className.startsWith("self:")) {
			bAccessThroughSelfKeyword = true;
			className = className.substring(5);
		}

		// Find this class to determine where it is defined.
		IIDLStructure cs = findNamedStructure(className, true /* Must be a class */);

		// Use the active DOM manager
		IIDLDOMManager dm = IDLDOMManager.getActiveManager();

		if (dm == null) {
			return;
		}

		int flags = IIDLDOMManager.FIND_FUNCTIONS | IIDLDOMManager.FIND_CLASSES
				| IIDLDOMManager.FIND_PREFIX;

		flags |= IIDLDOMManager.FIND_IN_USER_FILES;

		// A class found without a file gets one case flag, any other the other one
		if (cs != null && cs.getFilename() == null)
			flags |= IIDLDOMManager.FIND_IN_CATALOG;
		else
			flags |= IIDLDOMManager.FIND_IN_LIBRARY;

		boolean bJustFunctions = wordPart.isRightSideOfEquals() || wordPart.isShowKeywordList();

		if (bJustFunctions == false)
			flags |= IIDLDOMManager.FIND_PROCEDURES;

		// Build the search string
		String matchStart = className + "::";
		String partialMethodName = wordPart.getString();

		if (partialMethodName.length() > 0)
			matchStart += partialMethodName;

		IIDLRoutine[] routines = dm.findRoutines(matchStart, flags);

		for (int i = 0; i < routines.length; i++) {
			String routineName = routines[i].getRoutineName();

			// Get rid of executive commands
			if (routineName.startsWith(".")) {
				 continue;
			}

			// Don't add init or cleanup methods to the list
			if (routineName.equalsIgnoreCase("init") || routineName.equalsIgnoreCase("cleanup")) {
			    continue;
			}

			// Only those methods accessed through the "self:" keyword
			// can have the leading underscore character.
			if (!bAccessThroughSelfKeyword && (routineName.startsWith("_"))) {
				continue;
			}

			// Prefix a superclass method with its class name when
			// the plain name is already proposed
			if (bIsSuperClass) {

				// A superclass method whose plain name is already listed is shown as "class::name"
				// so both entries stay visible.
				if (proposalTreeContainsProposal(proposalVector, routineName)) {
					routineName = className + "::" + routineName;
				}
			}

			String doc = routines[i].getDocString(ProEditor.isFullHTMLSupported());

			// Compose final HTML for this doc hover
			if (ProEditor.isFullHTMLSupported()) {
				if (buffer.length() > 0) buffer.delete(0, buffer.length());
				HTMLPrinter.insertPageProlog(buffer, 0, ProTextHover.getStyleSheetURL());
				buffer.append(doc);
				HTMLPrinter.addPageEpilog(buffer);
				doc = buffer.toString();
			}

			Proposal p;

			// Keep only the class part of the element name (up to the first colon)
			String origClassname = routines[i].getElementName();
			// For an element name such as "myobj::getProperty" the description starts with
			// "myobj". A colon at index 0 leaves the name unchanged, because the test is > 0.
			int colonIndex = origClassname.indexOf(':');

			if (colonIndex > 0)
				origClassname = origClassname.substring(0, colonIndex);

			String description = origClassname;

			String desc = routines[i].getDescription();

			if (desc != null)
				description = description + " - " + desc;

			if (routines[i].isFunction()) {
				p = new Proposal(wordPart, m_isCommandLine, m_isExecutiveCommand, routineName,
									(bIsSuperClass ? 91
											 : 81),
									doc, description);

				boolean bHasArgs = (routines[i].getNumberOfKeywords()
									+ routines[i].getNumberOfParameters() != 0);
				p.setFunctionHasArgs(bHasArgs);
			} else {
				p = new Proposal(wordPart, m_isCommandLine, m_isExecutiveCommand, routineName,
									(bIsSuperClass ? 90
											 : 80),
									doc, description);
			}

			// A routine with a description replaces an equal proposal already in the tree
			if (desc != null) {
				// Same replace-by-remove step as in the global routine list: without it, an equal
				// proposal already present would keep its older display data.
				proposalVector.remove(p);
			}

			proposalVector.add(p);
		}

		// Add the methods of the inherited classes, too
		ArrayList<String> derivedClassNameList = getDerivedClassNames(className);  

		if (derivedClassNameList != null) {
			for (Iterator<String> iterator = derivedClassNameList.iterator(); iterator.hasNext();) {
				String derivedClassName = iterator.next();

				// An inherited name of "None", compared case-insensitively, is not followed.
				if (!derivedClassName.equalsIgnoreCase("None")) {
					// Prefix the calls to super class methods with the self: prefix.
					derivedClassName = (bAccessThroughSelfKeyword ? "self:" + derivedClassName
																 : derivedClassName);
					addClassMethodProposals(wordPart, derivedClassName, true /*isSuperClass */,
												  proposalVector);
				}
			}
		}
	}

	/**
	 * Finds the names of the structures a given class inherits.
	 * 
	 * @param className	Name of the class to search for.
	 * @return A list of the inherited structure names, or null if there are none.
	 */
	private ArrayList<String> getDerivedClassNames(String className) {

		// Use the active DOM manager
		IIDLDOMManager dm = IDLDOMManager.getActiveManager();
		if (dm == null) {
			return null;
		}

		ArrayList<String> inheritedList = new ArrayList<String>();
		int flags = IIDLDOMManager.FIND_CLASSES | IIDLDOMManager.FIND_IN_USER_FILES
				| IIDLDOMManager.FIND_IN_CATALOG | IIDLDOMManager.FIND_IN_LIBRARY;

		IIDLStructure[] structures = dm.findStructures(className, flags);

        if( structures != null && structures.length > 0 )
        {
            // We're good, we found the structure...
        	IIDLStructure s = structures[0];

        	IIDLField [] fields = s.getFields();
        	for (int i = 0; i < fields.length; i++) {
				if (fields[i].isInherit()) {
					String inherited_struct_name = fields[i].getInheritedStructure(); 
					inheritedList.add(inherited_struct_name);
				}
			}
        }

        // An empty list is returned as null, so callers test for null only.
        if (inheritedList.size() == 0)
			return null;
		else
			return inheritedList;
	}

   /**
    * Finds all the class's tag names for a given class to put in the tree.
    *
    * @param className	Name of the class to search for.
    * @return If className has class tag names, returns an ArrayList of IIDLCUMember (properties)
    * Returns null if none were found.
    */
	private ArrayList<IIDLCUMember> getClassTagNames(String className) {
		// Use the active DOM manager
		IIDLDOMManager dm = IDLDOMManager.getActiveManager();

		if (dm == null) {
			return null;
		}

		ArrayList<IIDLCUMember> tagNamesList = new ArrayList<IIDLCUMember>();
		int flags = IIDLDOMManager.FIND_CLASSES | IIDLDOMManager.FIND_IN_CATALOG;

		IIDLStructure[] structures = dm.findStructures(className, flags);
		if (structures != null && structures.length > 0) {
			// We're good, we found the structure...
			IIDLStructure s = structures[0];

			// Tag names are only taken from a class. A plain structure with this name gives null.
			if (!s.isClass()) {
				return null;
			}

			IIDLProperty [] props = s.getProperties();

			for (int i = 0; i < props.length; i++) {
				// Only properties marked for content assist become tag names.
				if (props[i].useInContentAssist()) {
					tagNamesList.add((IIDLCUMember) props[i]);
				}
			}
		}

		if( tagNamesList.size() == 0 ) {
			return null;
		} else {
			return tagNamesList;
		}
	}

	/**
	 * Fill in the list of structures.
	 * 
	 * @param wordPart		Instance of {@link com.cyroro.idldt.proeditor.utils.ProWordPartDetector}
	 * associated with the text being inspected by this completion processor.
	 * @param proposalTree 	TreeSet of proposals to add the result to.
	 */
	private void addStructureNameProposals(ProWordPartDetector wordPart, TreeSet<Proposal> proposalTree)
	{
		Proposal p;
		// Several structures can share a name. The TreeSet keeps each name once and sorts the
		// names.
		TreeSet<String> tset = new TreeSet<String>();   // Help sort the list...
		String structName;

		// Get the prefix of the structure we want.
		// No prefix => Null or "" => all structures
		String prefix = wordPart.getString();

		int flags = IIDLDOMManager.FIND_PLAIN | IIDLDOMManager.FIND_CLASSES
				| IIDLDOMManager.FIND_IN_USER_FILES | IIDLDOMManager.FIND_IN_CATALOG
				| IIDLDOMManager.FIND_IN_LIBRARY;

		// If prefix search is null or empty, do not filter, otherwise
		// only return the structures that matches the prefix search
		if (prefix != null && prefix.length() != 0) {
			flags |= IIDLDOMManager.FIND_PREFIX;
		} else {
			flags |= IIDLDOMManager.FIND_ALL_NAMES;
		}

		// Get the current DOM Manager
		IIDLDOMManager dm = IDLDOMManager.getActiveManager();

		if (dm == null) {
			return;
		}

		// Find the structures that match the search in the flags
		IIDLStructure[] structures = dm.findStructures(prefix, flags);

		// Create proposals for each found structure name
		if (structures != null && structures.length > 0) {
			for (int i = 0; i < structures.length; i++) {
				IIDLStructure s = structures[i];
				tset.add(s.getElementName());
			}

			for (Iterator<String> it = tset.iterator(); it.hasNext();) {
				structName = it.next();
				// Skip filtered internal structure names
				if (inStructNameFilters(structName) == false) {
					p = new Proposal(wordPart, m_isCommandLine, m_isExecutiveCommand,
									structName, 100, null, "structure"); 
					proposalTree.add(p);
				}
			}
		}
	}

	/**
	 * A "extendable" filter to keep the long 'struct_name' list of structures clean in code assist.
	 * @param theStructName - as a filtering target.
	 * @return - true if the structure name should be ignored.
	 */
	private boolean inStructNameFilters(String theStructName) {
		// make this bullet proof -
		String structName = theStructName.toLowerCase().trim();

		// See specific names
		if (filterStructNames.contains(structName)) {
			return true;
		}

		// See prefix related names
		for (int i = 0; i < filterStructPrefixes.size(); i++) {
			String prefix = filterStructPrefixes.get(i);

			if (structName.startsWith(prefix)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Return a proper word list.
	 * 
	 * @param wordPart		Instance of {@link com.cyroro.idldt.proeditor.utils.ProWordPartDetector}
	 * associated with the text being inspected by this completion processor.
	 * @param proposalTree 	TreeSet of proposals to put the new items in.
	 */
	private void addWordsInDocument(ProWordPartDetector wordPart, TreeSet<Proposal> proposalTree) {
		Proposal p;
		TreeSet<String> words = wordPart.getMatchingWordsFromDoc();

		for (Iterator<String> i = words.iterator(); i.hasNext();) {
			String word = i.next();
			
			// Skip words that already have a proposal in the tree
			if (proposalTreeContainsProposal(proposalTree, word)) {
				continue;
			}

			p = new Proposal(wordPart, m_isCommandLine, m_isExecutiveCommand, word,
					60, null, "variable");

			proposalTree.add(p);
		}
	}

	/**
	 * Return a names list.
	 * 
	 * @param wordPart		Instance of {@link com.cyroro.idldt.proeditor.utils.ProWordPartDetector}
	 * associated with the text being inspected by this completion processor.
	 * @param proposalVector 	TreeSet of proposals to put the new items in.
	 * @param type			The proposal type.
	 */
	private void addClassNameProposals(ProWordPartDetector wordPart, TreeSet<Proposal> proposalVector, int type) {
		Proposal p;

		// Use the active DOM manager
		IIDLDOMManager dm = IDLDOMManager.getActiveManager();

		if (dm == null) {
			return;
		}

		// Get the library and class names
		String[] classNamesArray = dm.getClassNames();
		String prefix = wordPart.getString().toLowerCase();

		// Class names are matched by a case-insensitive prefix. An empty prefix lists them all.
		if (prefix.length() <= 0)   // Nothing to match the results to = return all
		{
			for (int i = 0; i < classNamesArray.length; i++) {
				p = new Proposal(wordPart, m_isCommandLine, m_isExecutiveCommand,
					classNamesArray[i], type, null, "class");

				proposalVector.add(p);
			}
		} else {
			for (int i = 0; i < classNamesArray.length; i++) {
				if (classNamesArray[i].toLowerCase().startsWith(prefix)) {
					p = new Proposal(wordPart, m_isCommandLine, m_isExecutiveCommand,
						classNamesArray[i], type, null, "class");

					proposalVector.add(p);
				}
			}
		}
	}

	/**
	 * Return a list of map projections.
	 * 
	 * @param wordPart		Instance of {@link com.cyroro.idldt.proeditor.utils.ProWordPartDetector}
	 * associated with the text being inspected by this completion processor.
	 * @param proposalVector 	TreeSet of proposals to put the new items in.
	 * @param type			The proposal type
	 */
	private void addMapProjectionProposals(ProWordPartDetector wordPart,
				TreeSet<Proposal> proposalVector, int type) {
		Proposal p;

		String prefix = wordPart.getString().toLowerCase();

		if (prefix.length() <= 0)   // Nothing to match the results to = return all
		{
			for (int i = 0; i < MAP_PROJECTIONS.length; i++) {
				p = new Proposal(wordPart, m_isCommandLine, m_isExecutiveCommand,
					MAP_PROJECTIONS[i][0], type, null, "map projection");

				proposalVector.add(p);
			}
		} else {
			for (int i = 0; i < MAP_PROJECTIONS.length; i++) {
				if (MAP_PROJECTIONS[i][0].toLowerCase().startsWith(prefix)) {
					p = new Proposal(wordPart, m_isCommandLine, m_isExecutiveCommand,
										MAP_PROJECTIONS[i][0], type, null, "map projection");

					proposalVector.add(p);
				}
			}
		}
	}

	/**
	 * Builds a temporary structure whose fields are the class tag names, or null if there are none.
	 */
	private IIDLStructure getClassTagNamesStructure(String className) {
		IIDLStructure result = null;
		ArrayList<IIDLCUMember> fields = getClassTagNames(className);

		if (fields != null && fields.size() > 0) {
			// The temporary structure exists only so that tag names can go through
			// addStructureFieldProposals like ordinary fields.
			result = new IDLStructure(null, className, 0, 0, 0, 0);
			for (Iterator<IIDLCUMember> iter = fields.iterator(); iter.hasNext();) {
				IIDLCUMember current = iter.next();
				result.createField(current.getElementName(), null, false, className, 0, 0, 0, 0);
			}
			return result;
		}
		return result;
	}

	/**
	 * Computes pro code context information. Not yet implemented - returns a dummy value.
	 * @param viewer
	 * @param documentOffset
	 * @return Two placeholder context information entries.
	 */
	@Override
	public IContextInformation [] computeContextInformation(ITextViewer viewer, int documentOffset) {
		IContextInformation[] result = new IContextInformation[2];
		result[0] = new ContextInformation("contextDisplayString", "informationDisplayString");
		result[1] = new ContextInformation("contextDisplayString2", "informationDisplayString2");
		return result;
	}

   /**
    * @return the auto-activation characters used to trigger the display of the proposal popup.
    * For code completion
    */
   public char [] getCompletionProposalAutoActivationCharacters() {
		// '>' is included only so that "->" can trigger content assist. A lone '>' gives no
		// proposals.
		return new char [] {'>', '.', ':'};
	}

	/**
	 * @return the auto-activation characters for the content assistant.
	 */
	@Override
	public char [] getContextInformationAutoActivationCharacters() {
		return null;
	}

	/**
	 * @return an error message to be displayed if content assist could not
	 * be performed at the given document offset.
	 */
	@Override
	public String getErrorMessage() {
		return null;
	}

	/**
	 * @return an IContextInformationValidator that is used to determine when
	 * context information is invalid and should be removed from the list of
	 * proposals.
	 */
	@Override
	public IContextInformationValidator getContextInformationValidator() {
		// One validator is created on first use and then shared by every later request.
		if (m_validator == null) {
			m_validator = new Validator();
		}
		return m_validator;
	}


	/**
	 *
	 * A simple, but functional implementation of the IContextInformationValidator
	 *
	 */
	private static class Validator implements IContextInformationValidator, IContextInformationPresenter
	{
		private int m_installOffset;

		/**
		 * Constructor for Validator.
		 */
		public Validator()
		{
			super();
		}

		/**
		 * @see org.eclipse.jface.text.contentassist.IContextInformationValidator#isContextInformationValid(int)
		 */
		@Override
		public boolean isContextInformationValid(int offset)
		{
			// Context information stays valid within 4 characters on either side of the offset
			// where it was installed. A distance of 5 or more hides it.
			if ( Math.abs(m_installOffset - offset) < 5 )
			{
					return true;
			}
			return false;
		}

		/**
		 * @see org.eclipse.jface.text.contentassist.IContextInformationValidator#install(IContextInformation, ITextViewer, int)
		 */
		@Override
		public void install(IContextInformation info, ITextViewer viewer, int offset)
		{
			m_installOffset = offset;
		}

		/**
		 * @see org.eclipse.jface.text.contentassist.IContextInformationPresenter#updatePresentation(int, TextPresentation)
		 */
		@Override
		public boolean updatePresentation(int documentPosition, TextPresentation presentation)
		{
			// Returning false tells the presenter that the presentation was left unchanged.
			return false;
		}

	}	// End of Validator inner class

	/**
	 * Function to check if a proposal's base name already exists in the tree
	 * 
	 * @param	ptree - proposal tree to search
	 * @param	propString - String to search for in the tree
	 * @return	true if the string already exists in the tree
	 */
	public boolean proposalTreeContainsProposal(TreeSet<Proposal> ptree, String propString)
	{
		// This is a linear scan, because the match is against a plain string rather than a
		// Proposal. It relies on Proposal.equals accepting a String argument.
		for( Iterator<Proposal> iterator = ptree.iterator(); iterator.hasNext(); )
		{
			Proposal prop = iterator.next();
			if( prop.equals(propString) )
			{
				return true;
			}
		}
		return false;
	}
}
