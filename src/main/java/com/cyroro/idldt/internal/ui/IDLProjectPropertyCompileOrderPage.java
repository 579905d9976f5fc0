package com.cyroro.idldt.internal.ui;

import com.cyroro.idldt.actions.ToggleExcludeFromBuildAction;
import com.cyroro.idldt.core.IDLProjectCompileProperties;
import com.cyroro.idldt.core.IDLProjectNature;
import com.cyroro.idldt.core.IDLProjectProperties;
import com.cyroro.idldt.ui.IDLHelpUtilities;
import com.cyroro.idldt.ui.Messages;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * The page that allows users to set compile order.
 */
public class IDLProjectPropertyCompileOrderPage extends PropertyPage {
	
	/**
	 * Move up button.
	 */
	protected Button moveUpButton;
	
	/**
	 * Move to top button.
	 */
	protected Button moveToTopButton;
	
	/**
	 * Move down button.
	 */
	protected Button moveDownButton;
	
	/**
	 * Move to bottom button.
	 */
	protected Button moveToBottomButton;
	
	/**
	 * Select all button.
	 */
	protected Button selectAllButton;
	
	/**
	 * Deselect all button.
	 */
	protected Button deselectAllButton;
	
	/**
	 * The actual tree viewer.
	 */
	protected CheckboxTreeViewer viewer;
	
	/**
	 * The tree's content provider.
	 */
	protected CompileOrderTreeContentProvider provider;

	/**
	 * The last known name of the save file for an IDL Project
	 */
	private String lastKnownSaveFileName;
	
	/** Number of characters width for the description text at the top of the page. */
	private static int DESCRIPTION_CHARS_WIDTH = 80;

	/**
	 * Builds the description label, the checkbox tree and its button panel, then records the save
	 * file name so setVisible can tell when it has changed.
	 */
	@Override
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		
		composite.setLayout(layout);
		
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.cyroro.idldt.core.ui.properties_idl_project_build_compile_order"); //$NON-NLS-1$
		
		Label label = new Label(composite, SWT.WRAP);
		label.setText(Messages.IDLProjectPropertyCompileOrderPage_Description);
		GridData gd = new GridData(GridData.BEGINNING, GridData.CENTER, true, false, 2, 1);
		// A wrapping label in a grabbing grid cell needs a width hint or it never wraps. With a
		// 7-pixel average character width, 80 characters gives 560 pixels.
		gd.widthHint = convertWidthOfCharToPixels(composite.getFont(), DESCRIPTION_CHARS_WIDTH);
		label.setLayoutData(gd);
		
		/*
		 * Create the initial table.
		 */
		viewer = new CheckboxTreeViewer(composite, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		
		/*
		 * Create the layout data for the embedded table.
		 */
		GridData treeGridData = new GridData();
		// Asking for only one row keeps the page from sizing itself to the whole file list.
		// grabExcessVerticalSpace then lets the tree fill whatever height the dialog gives it.
		treeGridData.heightHint = viewer.getTree().getItemHeight();
		treeGridData.verticalAlignment = GridData.FILL;
		treeGridData.horizontalAlignment = GridData.FILL;
		treeGridData.grabExcessHorizontalSpace = true;
		treeGridData.grabExcessVerticalSpace = true;
		
		viewer.getTree().setLayoutData(treeGridData);
		
		/*
		 * Create our content provider for the tree, label provider, and input objects.
		 */
		provider = new CompileOrderTreeContentProvider(getElement());
		viewer.setContentProvider(provider);
		viewer.setLabelProvider(new CompileOrderTreeLabelProvider());
		// The viewer builds its items only after an input is set, so checked state can only be
		// applied after this call.
		viewer.setInput("root"); //$NON-NLS-1$
		viewer.setCheckedElements(provider.getSelectedElements());
		
		/*
		 * Create the buttons.
		 */
		createButtonPanel(composite);

		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				setControlButtonEnablement();
			}
		});

		// Nothing is selected yet, so this disables all four move buttons until the user picks a
		// file.
		setControlButtonEnablement();

	    /**
	     * Remember the current save file name so a later change can be detected.
	     */
		lastKnownSaveFileName = getProjectOutputSaveFileName();

		return composite;
	}

	/**
	 * Converts a char width we want into a pixel width we need.
	 * 
	 * @param font the font to use.
	 * @param chars how much to convert.
	 * @return int the number of pixels.
	 */
	private int convertWidthOfCharToPixels(Font font, int chars) {
		// The GC exists only to read font metrics and is disposed before returning, because it
		// holds an operating system resource.
		GC gc = new GC(font.getDevice());
		gc.setFont(font);

		FontMetrics fm = gc.getFontMetrics();

		gc.dispose();

		// The pixel width comes from the font's average character width times the character count.
		return Dialog.convertWidthInCharsToPixels(fm, chars);
	}

	/**
	 * Create the button panel for button creation.
	 * 
	 * @param parent the parent composite.
	 */
	private void createButtonPanel(final Composite parent) {
		Composite composite = new Composite(parent, SWT.RIGHT);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		
		composite.setLayout(layout);
		GridData gridData = new GridData();
		
		gridData.verticalAlignment = GridData.FILL;
		gridData.horizontalAlignment = GridData.FILL;
		// The panel fills the second column of the two-column grid, beside the tree.
		composite.setLayoutData(gridData);

		/*
		 * Create the move up button, and listen for selection (click).
		 */
		moveUpButton = new Button(composite, SWT.PUSH | SWT.CENTER);
		moveUpButton.setText(Messages.IDLProjectPropertyCompileOrderPage_MoveUp);
		setButtonLayoutData(moveUpButton);
		moveUpButton.addSelectionListener(new SelectionAdapter() {			
			public void widgetSelected(SelectionEvent event) {
				moveSelectedElement((Button) event.getSource());
			}
		});
		
		/*
		 * Create the move to top button, and listen for selection (click).
		 */
		moveToTopButton = new Button(composite, SWT.PUSH | SWT.CENTER);
		moveToTopButton.setText(Messages.IDLProjectPropertyCompileOrderPage_MoveToTop);
		setButtonLayoutData(moveToTopButton);
		moveToTopButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				moveSelectedElement((Button) event.getSource());
			}			
		});
		
		/*
		 * Create the move down button.
		 */
		moveDownButton = new Button(composite, SWT.PUSH | SWT.CENTER);
		moveDownButton.setText(Messages.IDLProjectPropertyCompileOrderPage_MoveDown);
		setButtonLayoutData(moveDownButton);
		moveDownButton.addSelectionListener(new SelectionAdapter() {			
			public void widgetSelected(SelectionEvent event) {
				moveSelectedElement((Button) event.getSource());
			}
		});
		
		/*
		 * Create the move to bottom button.
		 */
		moveToBottomButton = new Button(composite, SWT.PUSH | SWT.CENTER);
		moveToBottomButton.setText(Messages.IDLProjectPropertyCompileOrderPage_MoveToBottom);
		setButtonLayoutData(moveToBottomButton);
		moveToBottomButton.addSelectionListener(new SelectionAdapter() {			
			public void widgetSelected(SelectionEvent event) {
				moveSelectedElement((Button) event.getSource());
			}
		});
		
		/*
		 * Create the select all button.
		 */
		selectAllButton = new Button(composite, SWT.PUSH | SWT.CENTER);
		selectAllButton.setText(Messages.IDLProjectPropertyCompileOrderPage_SelectAll);
		setButtonLayoutData(selectAllButton);
		selectAllButton.addSelectionListener(new SelectionAdapter() {			
			public void widgetSelected(SelectionEvent event) {
				checkAllElements();
			}
		});
		
		// Create the deselect all button.
		deselectAllButton = new Button(composite, SWT.PUSH | SWT.CENTER);
		deselectAllButton.setText(Messages.IDLProjectPropertyCompileOrderPage_DeselectAll);
		setButtonLayoutData(deselectAllButton);
		deselectAllButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				uncheckAllElements();
			}
		});
		
	}
	
	/**
	 * Used to move elements around in the box.
	 * 
	 * @param source the button we pressed.
	 */
	void moveSelectedElement(final Button source) {
		/*
		 * Remember the checked elements so they can be restored after the move.
		 */
		Object [] selected = viewer.getCheckedElements();
		
		/*
		 * Get the selected element to move around.
		 */
		final IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
		// The tree is SWT.SINGLE, so the first element is the only one. The move buttons are
		// disabled when nothing is selected, which keeps file from being null on a click.
		final IFile file = (IFile) selection.getFirstElement();
		
		BusyIndicator.showWhile(PlatformUI.getWorkbench().getDisplay(), new Runnable() {
			public void run() {
				/*
				 * Move accordingly, using the move buttons/
				 */
				if (source == moveUpButton) {
					provider.moveElementUp(file);
				}

				if (source == moveDownButton) {
					provider.moveElementDown(file);
				}

				if (source == moveToTopButton) {
					provider.moveElementToTop(file);
				}

				if (source == moveToBottomButton) {
					provider.moveElementToBottom(file);
				}

				/*
				 * Restore the checked elements.
				 */
				viewer.setCheckedElements(selected);
				
				/*
				 * Refresh the presentation.
				 */
				viewer.refresh();
				
				/*
				 * Set the button enablement.
				 */
				setControlButtonEnablement();				
			}
		});
	}
	
	/**
	 * Selects all IDL files so they'll be sent during the build. (The files
	 * that are unchecked are the ones that are "excluded from the build.")
	 */
	void checkAllElements() {
		provider.selectAllElements();
		viewer.setCheckedElements(provider.getSelectedElements());
		viewer.refresh();
		setControlButtonEnablement();
	}
	
	/**
	 * Un-selects all IDL files so none will be sent to IDL during the build.
	 */
	void uncheckAllElements() {
		provider.deselectAllElements();
		viewer.setCheckedElements(provider.getSelectedElements());
		viewer.refresh();
		setControlButtonEnablement();
	}
	
	/**
	 * Top and bottom use the same one-step checks as up and down: an element that cannot move one
	 * step is already at that end. Select and deselect all are disabled when there is nothing to
	 * check.
	 */
	protected void setControlButtonEnablement() {
		IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
		IFile file = (IFile) selection.getFirstElement();

		/*
		 * Enable/disable the buttons.
		 */
		if (file != null) {			
			moveDownButton.setEnabled(provider.canMoveDown(file));
			moveToBottomButton.setEnabled(provider.canMoveDown(file));
			moveUpButton.setEnabled(provider.canMoveUp(file));
			moveToTopButton.setEnabled(provider.canMoveUp(file));
		}
		else {
			moveDownButton.setEnabled(false);
			moveToBottomButton.setEnabled(false);
			moveUpButton.setEnabled(false);
			moveToTopButton.setEnabled(false);
		}
		
		selectAllButton.setEnabled(!provider.isEmpty());
		deselectAllButton.setEnabled(!provider.isEmpty());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void performHelp() {
		IDLHelpUtilities.helpTopic("COMPILEORDER"); //$NON-NLS-1$
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * Attempts to save all settings.
	 */
	@Override
	public boolean performOk() {
		// Properties are written before super.performOk so the dialog closes only after they are
		// saved.
		BusyIndicator.showWhile(PlatformUI.getWorkbench().getDisplay(),	new Runnable() {
			public void run() {
				saveCompileOrderProperties();
			}
		});
		
		return super.performOk();
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * Attempts to save all settings.
	 */
	@Override
	protected void performApply() {
		BusyIndicator.showWhile(PlatformUI.getWorkbench().getDisplay(),	new Runnable() {
			public void run() {
				saveCompileOrderProperties();
			}
		});
		
		super.performApply();
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * Restores the default compile order and checked files.
	 */
	@Override
	protected void performDefaults() {
		// The refresh must come before setCheckedElements, because checked state is applied to the
		// items that exist after the refresh.
		super.performDefaults();

		/*
		 * Execute in BusyIndicator now.
		 */
		BusyIndicator.showWhile(PlatformUI.getWorkbench().getDisplay(), new Runnable() {
			public void run() {
				/*
				 * Restore the default order.
				 */
				provider.restoreDefaults();
				
				/*
				 * Make the viewer refresh data.
				 */
				viewer.refresh();
				
				/*
				 * Check the selected elements again.
				 */
				viewer.setCheckedElements(provider.getSelectedElements());
				
				/*
				 * Set the button enablement.
				 */
				setControlButtonEnablement();
			}
		});
	}
	
	/**
	 * Saves the properties to the properties persistence area.
	 */
	void saveCompileOrderProperties() {
		/*
		 * Get the elements from the provider, and loop through setting the compile order.
		 */
		Object [] elements = provider.getElements(null);
		
		// Tree order becomes the stored compile order: the first element gets index 1, the third
		// gets 3. An unchecked file is stored as excluded from the build.
		for (int count = 0; count < elements.length; count++) {
			IFile file = (IFile) elements[count];
			
			/*
			 * All positions are 1-based.
			 */
			IDLProjectCompileProperties.setCompileOrderIndex(file, count + 1);
			
			/*
			 * Set the exclude/include status on this file.
			 */
			IDLProjectCompileProperties.setExcludedFromBuild(file, !viewer.getChecked(file));
			
			/*
			 * update toggle exclude button (it does its own state checking)
			 */ 
			ToggleExcludeFromBuildAction.update();
		}
	}

	/**
	 * Returns "" when the element is not a project or its properties cannot be read, so both cases
	 * compare as an empty name.
	 */
	private String getProjectOutputSaveFileName() {
		String saveFileName = "";
		IAdaptable element = getElement();

		if (element instanceof IProject) {

			IProject project = (IProject) element;
			IDLProjectProperties props = getProperties(project);

			if (props != null) {
				saveFileName = props.getSaveFileOutputPath();
			}

		}

		return saveFileName;
	}

	/**
	 * Get the IDLProject properties (this should exist by the time you get here)
	 */
	private IDLProjectProperties getProperties(IProject proj) {
		IDLProjectProperties props = null;
		IDLProjectNature nature = null;
		try {
			nature = (IDLProjectNature) proj
					.getNature("com.cyroro.idldt.core.IDLNature"); //$NON-NLS-1$
			props = nature.getIDLProjectProperties();
		} catch (CoreException e) {
			props = null;
		}

		return props;
	}


	/**
	 * Reloads the tree and checks when the page becomes visible and the save file output path
	 * differs from the last one seen. Hiding the page never reloads.
	 */
	@Override
	public void setVisible(boolean bVisible) {
		super.setVisible(bVisible);

		/**
		 * Check for a change in save file output to see if dialog needs to be reloaded
		 */
		String currentSaveFileName = getProjectOutputSaveFileName();

		/*
		 * If we are visible, and the last-known name is different, reload the dialog.
		 */
		if (bVisible && !lastKnownSaveFileName.equals(currentSaveFileName)) {
			
			/*
			 * Save the current name as the last known name.
			 */
			lastKnownSaveFileName = currentSaveFileName;
			
			/*
			 * Repopulate the tree from the files in the tree, and set their compile order.
			 */
			BusyIndicator.showWhile(PlatformUI.getWorkbench().getDisplay(),	new Runnable() {
				public void run() {
					/*
					 * Reload the page data.
					 */
					provider.refreshPageData();
					
					/*
					 * Make the viewer refresh data.
					 */
					viewer.refresh();
					
					/*
					 * Check the selected elements again.
					 */
					viewer.setCheckedElements(provider.getSelectedElements());
					
					/*
					 * Set the button enablement.
					 */
					setControlButtonEnablement();
				}
			});
		}

	}

	
}
