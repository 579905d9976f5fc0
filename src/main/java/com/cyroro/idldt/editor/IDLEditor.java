/*
 * Adds smart insert as the starting mode and a problem-decorated title image to the text editor.
 * The first title image is copied as a base, and the subclass's decorator draws on that base at
 * each refresh. A refresh happens when the controls are made, when an input is set, and when a
 * workspace change carries problem-marker deltas for the input's resource. Those marker refreshes
 * are posted to the UI thread. m_display marks the editor as live: it is set in createPartControl,
 * cleared in dispose, and checked before every refresh.
 */
package com.cyroro.idldt.editor;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.editors.text.TextEditor;

/**
 * Base of the IDL source editors: a decorated text editor (line numbers, overview ruler,
 * annotations, quick diff and the other decorations of the platform's text editor) in smart
 * insert mode, whose title image also shows the problem state of its input, as the subclass's
 * label decorator draws it. The title image follows the problem markers of the input's resource
 * as they change.
 */
public abstract class IDLEditor extends TextEditor {
	private ILabelDecorator m_decorator;
	/** The title image the text editor gives the input, which the decorator draws on. */
	private Image m_baseTitleImage;
	/** The display of the editor's controls, null before they exist and after dispose. */
	private Display m_display;
	/**
	 * Only schedules the refresh, so the image work is done on the UI thread through asyncExec.
	 */
	private final IResourceChangeListener m_markerListener = new IResourceChangeListener() {
		public void resourceChanged(IResourceChangeEvent event) {
			IResource resource = getInputResource();
			if (resource == null)
				return;
			// Includes subtypes of problem markers; one delta on the input's resource is enough.
			for (IMarkerDelta delta : event.findMarkerDeltas(IMarker.PROBLEM, true)) {
				if (resource.equals(delta.getResource())) {
					scheduleTitleImageUpdate();
					return;
				}
			}
		}
	};

	/**
	 * @return The decorator of the title image, asked for once per editor; it gets the input's
	 *         resource, or the input itself when it has none.
	 */
	protected abstract ILabelDecorator getLabelDecorator();

	/**
	 * The IDL editors indent and close blocks in smart insert mode, which the plain text editor
	 * turns off. It is put first among the modes, as each input starts in the first one.
	 */
	protected void initializeEditor() {
		super.initializeEditor();
		configureInsertMode(SMART_INSERT, true);
		// Removing INSERT and adding it again puts it after SMART_INSERT in the mode list.
		configureInsertMode(INSERT, false);
		configureInsertMode(INSERT, true);
	}

	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		m_display = parent.getDisplay();
		// The listener is added only once the display is known, so that every marker change can be
		// posted to it.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(m_markerListener, IResourceChangeEvent.POST_CHANGE);
		updateTitleImage();
	}

	protected void doSetInput(IEditorInput input) throws CoreException {
		super.doSetInput(input);
		// The text editor has just set the new input's own title image and disposed the old one.
		m_baseTitleImage = null;
		// When the controls do not exist yet, createPartControl does the first refresh.
		if (m_display != null)
			updateTitleImage();
	}

	public void dispose() {
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(m_markerListener);
		// Cleared first, so refreshes that are already queued do nothing.
		m_display = null;
		if (m_decorator != null) {
			m_decorator.dispose();
			m_decorator = null;
		}
		super.dispose();
		// m_baseTitleImage is this editor's own copy, so it is freed here.
		if (m_baseTitleImage != null) {
			m_baseTitleImage.dispose();
			m_baseTitleImage = null;
		}
	}

	private void scheduleTitleImageUpdate() {
		Display display = m_display;
		if (display == null || display.isDisposed())
			return;
		display.asyncExec(new Runnable() {
			public void run() {
				// Checked again on the UI thread, because the editor may have been disposed after
				// the refresh was posted.
				if (m_display != null)
					updateTitleImage();
			}
		});
	}

	private void updateTitleImage() {
		IEditorInput input = getEditorInput();
		if (input == null)
			return;
		// A copy of the first title image: the part disposes its own image once another is set.
		if (m_baseTitleImage == null && getTitleImage() != null && !getTitleImage().isDisposed())
			m_baseTitleImage = new Image(getTitleImage().getDevice(), getTitleImage(), SWT.IMAGE_COPY);
		// The decorator is requested only while none is held; a null answer means it is requested
		// again at the next refresh.
		if (m_decorator == null)
			m_decorator = getLabelDecorator();
		if (m_baseTitleImage == null || m_decorator == null)
			return;
		IResource resource = getInputResource();
		// A file outside the workspace has no resource, so the input itself is decorated.
		Image image = m_decorator.decorateImage(m_baseTitleImage, (resource != null) ? resource : input);
		// When the decorator gives no image, the plain base image is used.
		setTitleImage((image != null) ? image : m_baseTitleImage);
	}

	/**
	 * @return The workspace resource of the input, or null for a file outside the workspace.
	 */
	private IResource getInputResource() {
		IEditorInput input = getEditorInput();
		return (input == null) ? null : input.getAdapter(IResource.class);
	}
}
