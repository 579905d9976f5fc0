package com.cyroro.idldt.ui;

import com.cyroro.idldt.actions.RunResumePauseAction.BUTTON_STATE;
import com.cyroro.idldt.core.ServerReadyListener;
import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.debugmodel.IDLDebugTarget;
import com.cyroro.idldt.core.ips.debugmodel.IDLThread;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.internal.ui.views.launch.LaunchView;
import org.eclipse.jface.util.Util;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;

/**
 * The call stack of a stopped program, on the debug tool bar (com.cyroro.idldt.ui.toolbar.debugTools):
 * choosing a frame selects it in the Debug view. A tool bar control of the workbench window, so
 * plugin.xml can place it (org.eclipse.ui.menus); it follows the program's stops itself, and
 * ToolBarImageMgr also gives it the run button's state.
 */
public class StackComboContribution extends WorkbenchWindowControlContribution implements ServerReadyListener,
		IDebugEventSetListener
{
	protected IWorkbenchWindow m_window;
	protected MyComposite m_top;
	protected Combo m_stackCombo;
	protected Label m_stackLabel;

	public StackComboContribution()
	{
		this(ToolBarImageMgr.STACK_CONTROL_ID);
	}

	protected StackComboContribution(String id)
	{
		super(id);
	}

	@Override
	protected Control createControl(Composite parent)
	{
		m_window = getWorkbenchWindow();
		// The run button's state changes reach the combo through ToolBarImageMgr.
		ToolBarImageMgr.m_stackControl = this;
		DebugPlugin.getDefault().addDebugEventListener(this);
		m_top = new MyComposite(parent, SWT.NONE);
		// Runs before the label exists, so its showText call returns early; createStackComboLabel
		// applies the preference to the label.
		setupLayout();
		createStackComboBox();
		createStackComboLabel();

		// If the server is already up, serverReady runs now; otherwise it runs when the proxy
		// notifies this listener.
		synchronized (this)
		{
			if (IPS.proxy().isInitialized())
			{
				serverReady();
			}
			else
			{
				IPS.proxy().addServerReadyListener(this);
			}
		}
		return m_top;
	}

	protected void createStackComboLabel()
	{
		m_stackLabel = new Label(m_top, SWT.NONE);
		m_stackLabel.setText(Messages.StackComboContribution_0);
		GridData gd;
		if (Util.isWindows())
		{
			gd = new GridData(GridData.CENTER, SWT.CENTER, true, true);
		}
		else
		{
			gd = new GridData(GridData.CENTER, SWT.BEGINNING, true, true);
		}
		m_stackLabel.setLayoutData(gd);

		if (isPlainToolBar())
		{
			// "Stack:" goes before the combo, centred with it
			m_stackLabel.moveAbove(m_stackCombo);
			m_stackLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, true));
			return;
		}
		Preferences prefs = UIPlugin.getDefault().getPluginPreferences();
		Boolean bShowText = prefs.getBoolean("IdlDTPlugin-Show-Text-On-Toolbar"); //$NON-NLS-1$
		showText(bShowText);

	}

	/**
	 * @return Whether the tool bars are the workbench's own, with icons only: ToolBarImageMgr,
	 *         which puts text under the icons and makes the tool bars taller, manages none.
	 */
	protected static boolean isPlainToolBar()
	{
		synchronized (ToolBarImageMgr.m_instances)
		{
			return ToolBarImageMgr.m_instances.isEmpty();
		}
	}

	protected int computeWidth()
	{
		GC gc = new GC(m_stackCombo);
		FontMetrics fm = gc.getFontMetrics();
		final int NUM_CHARS = 20;
		// Room for 20 average characters, e.g. 20 x 7 px = 140 px.
		int width = NUM_CHARS * fm.getAverageCharWidth();
		gc.dispose();
		return width;
	}

	protected int computeVerticalIndent()
	{
		if (isPlainToolBar())
		{
			return 0;
		}
		Preferences prefs = UIPlugin.getDefault().getPluginPreferences();
		Boolean bSmallIcons = prefs.getBoolean("IdlDTPlugin-Small-Icons-On-Toolbar"); //$NON-NLS-1$
		Boolean bShowText = prefs.getBoolean("IdlDTPlugin-Show-Text-On-Toolbar"); //$NON-NLS-1$
		int vindent = 7;
		// Later checks override earlier ones: Mac with small icons and no text gives 4, Linux with
		// large icons and no text gives 17.
		if (Util.isMac())
		{
			vindent = 5;
		}
		if (bSmallIcons)
		{
			vindent = 0;
		}
		if (Util.isMac() && bSmallIcons && !bShowText)
		{
			vindent = 4;
		}
		if (Util.isLinux() && !bSmallIcons && !bShowText)
		{
			vindent = 17;
		}
		return vindent;
	}

	protected void createStackComboBox()
	{
		m_stackCombo = new Combo(m_top, SWT.READ_ONLY);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, true);
		gd.widthHint = computeWidth();
		gd.verticalIndent = computeVerticalIndent();
		m_stackCombo.setLayoutData(gd);
		m_stackCombo.setVisibleItemCount(15);
		// Placeholder shown until the first stack update replaces all items.
		m_stackCombo.add("$MAIN$"); //$NON-NLS-1$
		m_stackCombo.select(0);
		m_stackCombo.addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
				// empty
			}

			@Override
			public void widgetSelected(SelectionEvent event)
			{
				changeStackFrame(event);
			}
		});
	}

	protected void changeStackFrame(SelectionEvent event)
	{
		try
		{
			Tree tree = getDebugTree();
			if (tree == null)
			{
				return;
			}
			TreeItem[] curSelection = tree.getSelection();
			TreeItem[] stackItems = getStackItems();
			Combo combo = (Combo) event.widget;
			int index = combo.getSelectionIndex();
			String selectedText = combo.getItem(index);
			// Frames are matched on text, case-insensitively, and the first match wins.
			for (TreeItem item : stackItems)
			{
				if (item.getText().equalsIgnoreCase(selectedText))
				{
					// if same in stack, do nothing
					if (curSelection != null && curSelection.length > 0 && curSelection[0].equals(item))
					{
						return;
					}
					tree.setSelection(item);

					// setSelection does not notify listeners, so send the selection event ourselves
					Event e = new Event();
					e.type = SWT.Selection;
					e.item = item;
					e.widget = tree;
					// The tree listener then syncs the combo back, which leaves the selection
					// unchanged because select runs only on a differing index.
					tree.notifyListeners(e.type, e);

					break;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected void synchStackComboSelection(String text)
	{
		try
		{
			String[] items = m_stackCombo.getItems();
			for (int i = 0; i < items.length; i++)
			{
				// Text not found among the items leaves the current selection as it is.
				if (items[i].equalsIgnoreCase(text))
				{
					int curIndex = m_stackCombo.getSelectionIndex();
					if (curIndex != i)
					{
						m_stackCombo.select(i);
					}
					break;
				}
			}
			m_stackCombo.update();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected Tree getDebugTree()
	{
		Tree tree = null;
		try
		{
			IWorkbenchPage page = UIPlugin.getActivePage();
			// Null is returned when there is no active page or the Debug view is not open.
			if (page == null)
			{
				return null;
			}
			IViewPart view = page.findView("org.eclipse.debug.ui.DebugView"); //$NON-NLS-1$							
			LaunchView lview = (LaunchView) view;
			if (lview == null)
			{
				return null;
			}
			Control control = lview.getViewer().getControl();
			tree = (Tree) control;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return tree;
	}

	@Override
	public boolean isVisible()
	{
		return true;
	}

	protected void showText(boolean bVal)
	{
		if (m_stackLabel == null || m_stackLabel.isDisposed())
		{
			return;
		}
		m_stackLabel.setVisible(bVal);
		m_top.layout(true);
	}

	public void setupLayout()
	{
		Preferences prefs = UIPlugin.getDefault().getPluginPreferences();
		Boolean bShowText = prefs.getBoolean("IdlDTPlugin-Show-Text-On-Toolbar"); //$NON-NLS-1$
		boolean plain = isPlainToolBar();
		if (!plain)
		{
			showText(bShowText);
		}
		// on a plain tool bar the label stands before the combo
		GridLayout gl = new GridLayout(plain ? 2 : 1, false);
		gl.marginWidth = 2;
		gl.marginHeight = 0;
		gl.horizontalSpacing = plain ? 4 : 0;
		gl.verticalSpacing = 0;
		gl.marginBottom = 0;
		gl.marginTop = 0;
		m_top.setLayout(gl);
		m_top.layout(true);
	}

	public void fillToolBar()
	{
		if (m_top != null && !m_top.isDisposed())
		{
			Point size = m_top.getParent().getSize();
			Rectangle r = m_top.getBounds();
			// Keeps x, y and width, and stretches the height to the parent's height.
			r.height = size.y;
			m_top.setBounds(r);
		}
	}

	public Point getSize()
	{
		Point size = m_top.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		return size;
	}

	protected void setLabelEnabled(Label l, boolean bval)
	{
		l.setEnabled(bval);
		// On Mac the foreground colour is also set explicitly to match the enabled state.
		if (Util.isMac())
		{
			if (bval)
			{
				l.setForeground(l.getDisplay().getSystemColor(SWT.COLOR_BLACK));
			}
			else
			{
				l.setForeground(l.getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
			}
		}
	}

	public void setState(BUTTON_STATE state)
	{
		if (m_stackCombo == null || m_stackCombo.isDisposed())
		{
			return;
		}
		// PAUSE means the program is running, so the combo shows a placeholder; RESUME means it is
		// suspended and the frames are selectable.
		switch (state)
		{
		case STATE_RESUME:
			m_stackCombo.setEnabled(true);
			setLabelEnabled(m_stackLabel, true);
			updateStackCombo();
			break;
		case STATE_PAUSE:
			m_stackCombo.setEnabled(false);
			setLabelEnabled(m_stackLabel, false);
			showStackComboAsRunning();
			break;
		default:
			m_stackCombo.setEnabled(false);
			setLabelEnabled(m_stackLabel, false);
			updateStackCombo();
		}
	}

	/*
	 * Keep showing stack combo dropdown as the current stack frame while running.
	 * 
	 */
	protected void showStackComboAsRunning()
	{
		m_stackCombo.removeAll();
		m_stackCombo.add(Messages.DebugControlContribution_5);
		m_stackCombo.select(0);
		m_stackCombo.update();
	}

	protected void updateStackCombo()
	{
		try
		{
			try
			{
				m_stackCombo.removeAll();
			}
			catch (Exception e)
			{
				// empty
			}
			TreeItem[] stackItems = getStackItems();

			int count = 0;

			StringBuffer txt = new StringBuffer();

			IDLThread thread = IPS.proxy().getDebugTarget().getThread();
			IStackFrame[] frames = thread.getStackFrames();
			for (IStackFrame frame : frames)
			{
				txt.setLength(0);
				txt.append(frame.getName());
				int lineNo = frame.getLineNumber();
				if (lineNo > 0)
				{
					// Entries read "<frame name>, <label>: 12"; frames with line 0 or less show
					// the name only.
					txt.append(", " + Messages.DebugControlContribution_6 + ": "); //$NON-NLS-1$ //$NON-NLS-2$
					txt.append(Integer.toString(lineNo));
				}
				m_stackCombo.add(txt.toString());

				// Tree items are paired with frames by position, and only blank items get text;
				// extra frames still go into the combo.
				if (stackItems.length > 0 && count < stackItems.length)
				{
					// Sync debug tree items with combo box items
					TreeItem item = stackItems[count];
					String itemText = item.getText();
					if (itemText == null || itemText.isEmpty() || itemText.equals(" ")) //$NON-NLS-1$
					{
						item.setText(txt.toString());
					}
					count++;
				}
			}
			// At the main level there is no stack: the combo shows $MAIN$, as it does at first.
			if (frames.length == 0)
			{
				m_stackCombo.add("$MAIN$"); //$NON-NLS-1$
			}
			// Selection follows the debug tree and falls back to 0 when nothing matches.
			int index = getDebugTreeSelectedIndex();
			m_stackCombo.select(index);
			m_stackCombo.update();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private TreeItem[] getStackItems()
	{
		Tree tree = getDebugTree();
		TreeItem[] empty = new TreeItem[0];
		if (tree == null)
		{
			return empty;
		}

		TreeItem[] items = tree.getItems();
		if (items.length == 0)
		{
			return empty;
		}
		// Follows the first item down three levels and returns the children of the third; any
		// empty level gives an empty array.
		TreeItem[] childItems = items[0].getItems();
		if (childItems.length == 0)
		{
			return empty;
		}
		TreeItem[] grandChildItems = childItems[0].getItems();
		if (grandChildItems.length == 0)
		{
			return empty;
		}
		return grandChildItems[0].getItems();

	}

	// Get the index of the item selected in the IDE debug stack
	protected int getDebugTreeSelectedIndex()
	{
		try
		{
			Tree tree = getDebugTree();
			if (tree == null)
			{
				return 0;
			}
			TreeItem[] selection = tree.getSelection();

			TreeItem[] stackItems = getStackItems();

			for (int i = 0; i < stackItems.length; i++)
			{
				TreeItem stackItem = stackItems[i];
				// An empty tree selection makes selection[0] throw, which is caught below, and the
				// index falls back to 0.
				if (stackItem.getText().equalsIgnoreCase(selection[0].getText()))
				{
					return i;
				}
			}
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public void serverReady()
	{
		// Posted to the display thread, since SWT widgets may only be touched there and the
		// notification's thread is not fixed.
		// A tool bar made again disposes the combo that it had.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
		{
			@Override
			public void run()
			{
				if (m_top.isDisposed())
				{
					return;
				}
				addSelectionListenerToDebugTree();
				setState(getRunState());
			}
		});
	}

	/** Shows the state of the program, on the display thread, while the combo exists. */
	protected void followRunState()
	{
		if (PlatformUI.getWorkbench().getDisplay().isDisposed())
		{
			return;
		}
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
		{
			@Override
			public void run()
			{
				if (m_stackCombo != null && !m_stackCombo.isDisposed())
				{
					setState(getRunState());
				}
			}
		});
	}

	/** Follows the interpreter's state: running, stopped, or back at the main level. */
	@Override
	public void handleDebugEvents(DebugEvent[] events)
	{
		for (DebugEvent event : events)
		{
			if (event.getSource() instanceof IDLThread)
			{
				followRunState();
				return;
			}
		}
	}

	@Override
	public void dispose()
	{
		DebugPlugin.getDefault().removeDebugEventListener(this);
		super.dispose();
	}

	/** @return The combo's items, for the tests. */
	public String[] getItems()
	{
		return m_stackCombo.getItems();
	}

	/** @return The item chosen, for the tests. */
	public String getText()
	{
		return m_stackCombo.getText();
	}

	/**
	 * Get current run state based on canSuspend, canResume from debug target
	 */
	public BUTTON_STATE getRunState()
	{
		IDLDebugTarget debugTarget = IPS.proxy().getDebugTarget();

		BUTTON_STATE state;

		// Pause if debugger can suspend
		if (debugTarget.canSuspend())
		{
			state = BUTTON_STATE.STATE_PAUSE;
		}
		// Resume if debugger can resume
		else if (debugTarget.canResume())
		{
			state = BUTTON_STATE.STATE_RESUME;
		}
		else
		{
			state = BUTTON_STATE.STATE_RUN;
		}
		return state;
	}

	protected void addSelectionListenerToDebugTree()
	{
		final Tree tree = getDebugTree();
		if (tree == null)
		{
			return;
		}

		tree.addSelectionListener(new SelectionListener()
		{
			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
				// empty
			}

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				try
				{
					// An empty selection throws here and is caught, leaving the combo unchanged.
					TreeItem[] items = tree.getSelection();
					synchStackComboSelection(items[0].getText());
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
			}
		});
	}
}
