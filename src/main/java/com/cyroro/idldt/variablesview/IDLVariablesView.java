package com.cyroro.idldt.variablesview;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.debugmodel.IDLDebugTarget;
import com.cyroro.idldt.core.ips.debugmodel.IDLStackFrame;
import com.cyroro.idldt.core.ips.debugmodel.IDLThread;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.internal.ui.actions.CollapseAllAction;
import org.eclipse.debug.internal.ui.actions.variables.ChangeVariableValueAction;
import org.eclipse.debug.internal.ui.viewers.model.VirtualFindAction;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ModelDelta;
import org.eclipse.debug.internal.ui.viewers.model.provisional.TreeModelViewer;
import org.eclipse.debug.internal.ui.views.variables.AvailableLogicalStructuresAction;
import org.eclipse.debug.internal.ui.views.variables.VariablesView;
import org.eclipse.debug.internal.ui.views.variables.details.AvailableDetailPanesAction;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEffect;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * An IDL extension of {@link VariablesView} that sets the Global & Main variable table once the
 * IDL main stack frame becomes available. In addition, remove and rename actions for variables
 * are added to the view menu, the context menu and the toolbar.
 * 
 */
public class IDLVariablesView extends VariablesView {

	/**
	 * The platform's variables view refreshes a frame that changes only while the frame is
	 * suspended; the main level's frame is not (the interpreter is idle there), so a command typed
	 * at the main level would not show. This refreshes the frame shown whenever it changes while
	 * not suspended.
	 */
	private final IDebugEventSetListener m_mainLevelRefresher = new IDebugEventSetListener() {
		public void handleDebugEvents(DebugEvent[] events) {
			for (DebugEvent event : events) {
				final Object source = event.getSource();
				if (event.getKind() == DebugEvent.CHANGE && event.getDetail() == DebugEvent.CONTENT
						&& source instanceof IDLStackFrame && !((IDLStackFrame) source).isSuspended()) {
					PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
						public void run() {
							TreeModelViewer viewer = (TreeModelViewer) getViewer();
							if (viewer != null && !viewer.getControl().isDisposed() && source.equals(viewer.getInput()))
								viewer.updateViewer(new ModelDelta(source, IModelDelta.CONTENT));
						}
					});
				}
			}
		}
	};

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.debug.internal.ui.views.variables.VariablesView#createPartControl(org.eclipse.swt
	 * .widgets.Composite)
	 */
	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		// Scheduled after the parent has built the viewer, so the job's eventual setViewerInput
		// finds a viewer to fill.
		scheduleJob();
		Control control = getViewer().getControl();
		// SWT keeps a control's DragSource under DRAG_SOURCE_KEY; it is null when no drag support
		// was added.
		DragSource dragSource = (DragSource) control.getData(DND.DRAG_SOURCE_KEY);
		if (dragSource != null) {
			// Set a DND source effect that returns null for an image.
			// If null is not set, the default effect acts as if no effect was provided.
			dragSource.setDragSourceEffect(new DragSourceEffect(control) {
				@Override
				public void dragStart(DragSourceEvent event) {
					event.image = null;
				}
			});
		}
		// Remove and Rename start disabled, and only a selection change enables them. getAction
		// must find these ids, or these calls throw NullPointerException.
		getAction("Remove_ActionId").setEnabled(false); //$NON-NLS-1$
		getAction(ActionFactory.RENAME.getId()).setEnabled(false);

		IActionBars actionBars = getViewSite().getActionBars();
		IMenuManager viewMenu = actionBars.getMenuManager();
		viewMenu.add(getAction("Remove_ActionId")); //$NON-NLS-1$
		viewMenu.add(getAction(ActionFactory.RENAME.getId()));
		viewMenu.add(getAction("ChangeVariableValue")); //$NON-NLS-1$
		DebugPlugin.getDefault().addDebugEventListener(m_mainLevelRefresher);
	}

	@Override
	public void dispose() {
		DebugPlugin.getDefault().removeDebugEventListener(m_mainLevelRefresher);
		super.dispose();
	}

	@Override
	protected void setViewerInput(Object context) {
		if (getViewer() == null)
			return;

		Object newContext = context;
		// Any context that is not an IDL frame, null included, falls back to the IDL main frame,
		// so the view keeps showing the Global & Main variables.
		if (newContext == null || !(newContext instanceof IDLStackFrame))
			newContext = getIDLStackFrame();

		Object current = getViewer().getInput();
		// Returns early when nothing would change: both inputs null, or the same frame by equals.
		if (current == null && newContext == null)
			return;
		if (current != null && current.equals(newContext))
			return;

		showViewer();
		getViewer().setInput(newContext);
	}

	/**
	 * Returns null when there is no debug target, thread or main frame yet.
	 */
	IDLStackFrame getIDLStackFrame() {
		IDLDebugTarget target = IPS.proxy().getDebugTarget();
		if (target != null) {
			IDLThread thread = target.getThread();
			if (thread != null) {
				IDLStackFrame frame = thread.getMainIDLStackFrame();
				if (frame != null)
					return frame;
			}
		}
		return null;
	}

	/** schedule a job that updates the Global & Main variable table once the main stack is ready */
	void scheduleJob() {
		Job job = new IDLVariablesViewStartupJob();
		// A system job stays out of the progress UI.
		job.setSystem(true);
		job.setPriority(Job.SHORT);
		job.schedule();
	}

	/** an internal IDL variable view job */
	private class IDLVariablesViewStartupJob extends Job {
		public IDLVariablesViewStartupJob() {
			super("Waiting for IDL main stack frame to become available"); //$NON-NLS-1$
		}

		/** Update the variable table once the main stack frame has become available */
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			// Polls every 100 ms with no time limit. The monitor is not checked, so cancelling
			// does not end the wait.
			while (getIDLStackFrame() == null) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// An interrupt hands the wait to a fresh job instead of dropping it.
					scheduleJob();
					return Status.OK_STATUS;
				}
			}
			// setViewerInput touches widgets, so it must run on the UI thread. A null context
			// makes it look up the main frame itself.
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				public void run() {
					setViewerInput(null);
				}
			});
			return Status.OK_STATUS;
		}
	}

	/**
	 * Following method sets the dragging information of selected IDL variables.
	 * 
	 * @param viewer TreeModelViewer
	 */
	protected void initDragAndDrop(TreeModelViewer viewer) {
		// Add a drag source to the tree viewer, set the type of operations that can be performed,
		// and set the data types.
		viewer.addDragSupport(DND.DROP_COPY,
			new Transfer[] { TextTransfer.getInstance() },
			new IDLVariableSelectionDragAdapter(viewer));
	}

	/**
	 * Override that creates only the actions used for IDL variables.
	 * 
	 * {@inheritDoc}
	 */
	protected void createActions() {
		IAction action;

		action = new CollapseAllAction((TreeModelViewer) getViewer());
		setAction("CollapseAll", action); //$NON-NLS-1$

		// Set the collapseAll handler context.
		IHandlerService handlerService = getSite().getService(
			IHandlerService.class);
		// Without a handler service the collapse-all command gets no handler, but the toolbar
		// action still works.
		if (handlerService != null)
			handlerService.activateHandler("org.eclipse.ui.navigate.collapseAll", //$NON-NLS-1$
				new ActionHandler(action));

		action = new ChangeVariableValueAction(this);
		action.setEnabled(false);
		setAction("ChangeVariableValue", action); //$NON-NLS-1$

		action = new VirtualFindAction(getVariablesViewer());
		setAction(FIND_ACTION, action);

		// Add Remove and Rename
		setAction(
			"Remove_ActionId", new DeleteVariableAction(this)); //$NON-NLS-1$

		action = new RenameVariableAction(this);
		setAction(ActionFactory.RENAME.getId(), action);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.debug.internal.ui.views.variables.VariablesView#fillContextMenu(org.eclipse.jface
	 * .action.IMenuManager)
	 */
	protected void fillContextMenu(IMenuManager menu) {
		// Named group separators let other contributions place items relative to these groups.
		menu.add(new Separator(IDebugUIConstants.EMPTY_VARIABLE_GROUP));
		menu.add(new Separator(IDebugUIConstants.VARIABLE_GROUP));

		menu.add(getAction("Remove_ActionId")); //$NON-NLS-1$
		menu.add(getAction(ActionFactory.RENAME.getId()));
		menu.add(getAction("ChangeVariableValue")); //$NON-NLS-1$

		menu.add(getAction(FIND_ACTION));

		menu.add(new Separator());

		IAction action;
		action = new AvailableLogicalStructuresAction(this);
		// New instances are built on every menu fill and are added only if enabled at that moment.
		if (action.isEnabled())
			menu.add(action);

		action = new AvailableDetailPanesAction(this);
		if (isDetailPaneVisible() && action.isEnabled())
			menu.add(action);

		menu.add(new Separator(IDebugUIConstants.EMPTY_RENDER_GROUP));
		menu.add(new Separator(IDebugUIConstants.EMPTY_NAVIGATION_GROUP));
		menu.add(new Separator("additions")); //$NON-NLS-1$
	}

	/**
	 * Override that adds only the collapse-all and remove actions to the toolbar.
	 * 
	 * {@inheritDoc}
	 */
	protected void configureToolBar(IToolBarManager toolBarManager) {
		// A separator named after this class marks the start of the view's own toolbar items.
		toolBarManager.add(new Separator(this.getClass().getName()));
		toolBarManager.add(new Separator(IDebugUIConstants.RENDER_GROUP));
		toolBarManager.add(getAction("CollapseAll")); //$NON-NLS-1$
		toolBarManager.add(getAction("Remove_ActionId")); //$NON-NLS-1$
	}
}
