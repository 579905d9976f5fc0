/*
 * Action contributor of the PRO editor whose own code is the template submenu.
 * addCodeTemplateSubmenu makes one action per code template from the shared template store. When
 * run, each action looks up the active editor itself, builds a code template context over that
 * editor's selection, and applies the template through a template proposal. Because the editor is
 * found at run time, an action does nothing when the active editor is not a PRO editor.
 */
package com.cyroro.idldt.proeditor;

import com.cyroro.idldt.ui.Messages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.TextEditorActionContributor;

/**
 * Contributes the actions of the PRO editor to the workbench, and fills the editor's context menu
 * with a submenu of the IDL code templates.
 */
public class ProEditorContributor extends TextEditorActionContributor {

	/**
	 * Adds the code template submenu to the additions of an editor context menu. Choosing a
	 * template inserts it at the caret of the active PRO editor, around the selected text.
	 * 
	 * @param menu The context menu.
	 */
	public static void addCodeTemplateSubmenu(IMenuManager menu) {
		MenuManager submenu = new MenuManager(Messages.ProEditorContributor_TemplateMenu);
		for (final Template template : ProEditorServices.getTemplateStore().getTemplates(ProEditorServices.CODE_CONTEXT_TYPE)) {
			// A single '&' in a menu label marks a mnemonic, so doubling it shows the character
			// itself. For example, "a&b" becomes "a&&b". The label reads "name - description" when
			// a description exists.
			String label = template.getName().replace("&", "&&"); //$NON-NLS-1$ //$NON-NLS-2$
			if (template.getDescription() != null && template.getDescription().length() > 0)
				label += " - " + template.getDescription().replace("&", "&&"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// The anonymous action captures the final loop variable, so each item inserts its own
			// template.
			submenu.add(new Action(label) {
				public void run() {
					insertTemplate(template);
				}
			});
		}
		// With no code templates the submenu is hidden rather than shown as an empty entry.
		submenu.setVisible(!submenu.isEmpty());
		// The context menu must already contain the additions group.
		menu.appendToGroup(IWorkbenchActionConstants.MB_ADDITIONS, submenu);
	}

	private static void insertTemplate(Template template) {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// Each step is null when no window, page or editor is active. The null then carries down
		// to the part, and the instanceof check ends the insertion.
		IWorkbenchPage page = (window == null) ? null : window.getActivePage();
		IEditorPart part = (page == null) ? null : page.getActiveEditor();
		if (!(part instanceof ProEditor))
			return;
		ITextViewer viewer = ((ProEditor) part).getViewer();
		IDocument document = viewer.getDocument();
		// x is the selection offset and y its length. With nothing selected the length is 0, and
		// the template goes in at the caret.
		Point selection = viewer.getSelectedRange();
		TemplateContextType type = ProEditorServices.getTemplateContextRegistry().getContextType(ProEditorServices.CODE_CONTEXT_TYPE);
		ProDocumentTemplateContext context = new ProDocumentTemplateContext(type, document, selection.x, selection.y);
		// The selected text becomes the "selection" variable, so templates that surround code can
		// use it. Reading it fails only if the range lies outside the document, and then nothing
		// is inserted.
		if (selection.y > 0) {
			try {
				context.setVariable("selection", document.get(selection.x, selection.y)); //$NON-NLS-1$
			} catch (BadLocationException e) {
				return;
			}
		}
		// The proposal replaces the selected region, so the template takes the place of the
		// selected text.
		ProTemplateProposal proposal = new ProTemplateProposal(template, context, new Region(selection.x, selection.y), null);
		// The '\0' trigger and 0 state mask mean no key started the apply.
		proposal.apply(viewer, '\0', 0, selection.x);
		// If the proposal reports a range after applying, it becomes the viewer's selection.
		// Otherwise the selection stays as the apply left it.
		Point caret = proposal.getSelection(document);
		if (caret != null)
			viewer.setSelectedRange(caret.x, caret.y);
	}
}
