/*
 * Shows the profiler report for IDL routines in a sortable, filterable table view.
 * createPartControl must run first: it builds the toolbar filter box and the table, whose input is
 * a RoutineList supplying one Routine per row. The static refresh() moves onto the UI thread,
 * finds the open view and asks its RoutineList to rerun the report. When parsing finishes, the
 * RoutineList posts refresh(true) back to the view. Typed characters feed the filter box, which
 * calls updateFilter. Column header clicks re-sort through ProfilerSorter.
 */
package com.cyroro.idldt.profiler;

import com.cyroro.idldt.core.dom.IDOMNode;
import com.cyroro.idldt.core.utils.Tracer;
import com.cyroro.idldt.internal.ui.FilteredTextContributionItem;
import com.cyroro.idldt.internal.ui.IComboFilterer;
import com.cyroro.idldt.proeditor.utils.ProEditorUtilities;
import com.cyroro.idldt.ui.IDLViewUtilities;
import com.cyroro.idldt.ui.UIPlugin;

import java.util.Arrays;

import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * Profiler view main class
 */
public class ProfilerView extends ViewPart implements Listener, IComboFilterer
{
	/**
	 * Points back to this view so the anonymous listeners and the filter box can reach it; it is
	 * set in createPartControl.
	 */
	ProfilerView m_view;
	private RoutineList m_routineList;
	/**
	 * Being static, this viewer is shared by every ProfilerView instance, and the view created
	 * most recently sets it.
	 */
	static TableViewer m_tableViewer;
	Table m_table;
	FilteredTextContributionItem m_filter;
	
	/**
	 * Create main view for Profiler
	 * @param parent The parent for this view
	 */
	public void createPartControl(final Composite parent)
	{
		m_view = this;
		
		// The toolbar comes first so m_filter exists before the key listener starts forwarding
		// characters to it.
		createToolbar();
		createTable(parent);
	}
	
	private void createToolbar()
	{
		IToolBarManager mgr = getViewSite().getActionBars().getToolBarManager();

		// The view is passed as the IComboFilterer, so text typed in this box comes back through
		// updateFilter.
		m_filter = new FilteredTextContributionItem(m_view);
		m_filter.setHelp("com.cyroro.idldt.core.ui.view_profiler");
		mgr.add(m_filter);
	}

	private void createTable(final Composite parent)
	{	
		m_routineList = new RoutineList();
		m_tableViewer = new TableViewer(parent, SWT.MULTI | SWT.HIDE_SELECTION | SWT.FULL_SELECTION);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(m_tableViewer.getControl(),
				"com.cyroro.idldt.core.ui.view_profiler");
		m_tableViewer.setContentProvider(new IStructuredContentProvider()
		{
			public Object[] getElements(Object inputElement)
			{
				// The viewer input is always the RoutineList set below, so each row is one
				// Routine.
				return ((RoutineList)inputElement).getRoutines().toArray();
			}
			
			public void dispose()
			{
			}

			public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
			{
			}
		});
		
		ProfilerLabelProvider labelProvider = new ProfilerLabelProvider(this, m_routineList);
		m_tableViewer.setLabelProvider(labelProvider);

		m_tableViewer.setSorter(new ProfilerSorter());
		
		// updateFilter reads getFilters()[0], so this ProfilerFilter must stay the first filter
		// added.
		m_tableViewer.addFilter(new ProfilerFilter());
		
		m_table = m_tableViewer.getTable();
		m_table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		m_table.setHeaderVisible(true);
		m_table.setLinesVisible(true);

		m_table.addMouseListener(new MouseAdapter()
		{
			public void mouseDoubleClick(MouseEvent event)
			{
				// Only button 1 opens the editor.
				if (event.button != 1)
					return;
				
				// The hit test only checks that a row lies under the click's y position; x is
				// fixed at 2. The routine is then taken from the selection, not from this item.
				TableItem item = m_table.getItem(new Point(2, event.y));
				if (item == null)
					return;
				
				Routine routine = (Routine)m_tableViewer.getElementAt(m_table.getSelectionIndex());
				showInEditor(routine);
			}
		});
		
		m_table.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent event)
			{
				if (event.keyCode == SWT.CR)
				{
					Routine routine = (Routine)m_tableViewer.getElementAt(m_table.getSelectionIndex());
					showInEditor(routine);
					return;
				}
				else if (event.keyCode == SWT.F5 && event.stateMask == 0)
				{
					RoutineList list = (RoutineList)m_view.getViewer().getInput();
					list.refreshResults(m_view);
					return;
				}
				else if (event.keyCode == 'c' && event.stateMask == SWT.MOD1)
				{
					// Copy needs at least one selected row; the indices are sorted so ProfilerText
					// receives rows in table order.
					int[] rows = m_table.getSelectionIndices();
					if (rows.length == 0)
						return;
					
					Arrays.sort(rows);
					ProfilerText text = new ProfilerText(m_view, rows);
					text.copy();
					text.dispose();
					return;
				}
				else if (event.keyCode == SWT.ESC)
				{
					m_table.deselectAll();
					return;
				}
				
				// Any other printable ASCII key, from space through tilde, replaces the filter
				// text with that one character. Setting doit to false stops the table from also
				// handling the key.
				if (event.character >= ' ' && event.character <= '~' && m_filter != null)
				{
					m_filter.setText(String.valueOf(event.character));
					event.doit = false;
				}
			}
		});
		
		//Create the columns; column 0 is a hidden placeholder
		TableColumn tc = new TableColumn(m_table, SWT.LEFT);
		
		// Each header listener gets a column ID, and ProfilerColumnListener also uses that ID as
		// the column's index in the table.
		tc = new TableColumn(m_table, SWT.LEFT);
		tc.addSelectionListener(new ProfilerColumnListener(ProfilerConst.COLUMN_NAME));

		tc = new TableColumn(m_table, SWT.RIGHT);
		// The placeholder and name columns are left unmovable; every column after them can be
		// moved.
		tc.setMoveable(true);
		tc.addSelectionListener(new ProfilerColumnListener(ProfilerConst.COLUMN_COUNT));

		tc = new TableColumn(m_table, SWT.RIGHT);
		tc.setMoveable(true);
		tc.addSelectionListener(new ProfilerColumnListener(ProfilerConst.COLUMN_TIME_SELF));

		tc = new TableColumn(m_table, SWT.RIGHT);
		tc.setMoveable(true);
		tc.addSelectionListener(new ProfilerColumnListener(ProfilerConst.COLUMN_TIME_SELF_HIT));

		tc = new TableColumn(m_table, SWT.RIGHT);
		tc.setMoveable(true);
		tc.addSelectionListener(new ProfilerColumnListener(ProfilerConst.COLUMN_TIME_CHILDREN));

		tc = new TableColumn(m_table, SWT.RIGHT);
		tc.setMoveable(true);
		tc.addSelectionListener(new ProfilerColumnListener(ProfilerConst.COLUMN_TIME_CHILDREN_HIT));

		tc = new TableColumn(m_table, SWT.RIGHT);
		tc.setMoveable(true);
		tc.addSelectionListener(new ProfilerColumnListener(ProfilerConst.COLUMN_CODE_RUN));

		tc = new TableColumn(m_table, SWT.RIGHT);
		tc.setMoveable(true);
		tc.addSelectionListener(new ProfilerColumnListener(ProfilerConst.COLUMN_CODE_TOTAL));

		tc = new TableColumn(m_table, SWT.RIGHT);
		tc.setMoveable(true);
		tc.addSelectionListener(new ProfilerColumnListener(ProfilerConst.COLUMN_CODE_COVERAGE));
		
		labelProvider.setUnits(true);
		
		m_tableViewer.setInput(m_routineList);

		int n = m_table.getColumnCount();
		for (int i = 0 ; i < n ; i++)
			m_table.getColumn(i).pack();
		// Packing runs over every column, so the placeholder width and the name width must be set
		// after the loop to take effect.
		m_table.getColumn(ProfilerConst.COLUMN_ZERO).setWidth(0);
		m_table.getColumn(ProfilerConst.COLUMN_ZERO).setResizable(false);
		m_table.getColumn(ProfilerConst.COLUMN_NAME).setWidth(200);
	}
	
	/**
	 * Gets the table viewer for this view
	 * @return The table viewer for this view
	 */
	public final TableViewer getViewer()
	{
		return m_tableViewer;
	}
	
	/**
	 * Refresh table routine list
	 * NOTE: this must run on the UI thread
	 * @param repack Whether to repack the columns
	 */
	public final void refresh(boolean repack)
	{
		// Redraw is turned off only when repacking, to hide the intermediate column widths while
		// the columns are resized.
		if (repack)
			m_table.setRedraw(false);
		
		m_tableViewer.refresh();
		
		if (!repack)
			return;
		
		int n = m_table.getColumnCount();
		// Starts at index 2 so the first two columns created, the hidden placeholder and the name
		// column, keep the widths set in createTable.
		for (int i = 2 ; i < n ; i++)
			m_table.getColumn(i).pack();
		
		m_table.setRedraw(true);
	}

	/**
	 * Update contents of table to match text in combo box
	 * @param search The entered text
	 */
	@Override
	public void updateFilter(String search)
	{
		ProfilerFilter filterer = (ProfilerFilter)m_tableViewer.getFilters()[0];
		String oldFilter = filterer.getFilter();
		// Filtering skips the refresh when the new text equals the old one ignoring case: changing
		// "abc" to "ABC" does nothing.
		if (oldFilter != null && oldFilter.compareToIgnoreCase(search) == 0)
			return;
		
		filterer.setFilter(search);
		m_table.setRedraw(false);
		m_tableViewer.refresh();
		m_table.setRedraw(true);
	}

	public void handleEvent(Event event)
	{
		// Only traces the event type.
		Tracer.trace(UIPlugin.IS_DEBUGGING, "ProfilerView.handleEvent event.type=" + event.type);
	}
	
	void showInEditor(Routine routine)
	{
		// A null routine or a system routine does not open an editor.
		if (routine == null || routine.getIsSystem())
			return;
		
		String name = routine.getName();
		IDOMNode[] nodes = ProEditorUtilities.findNodesByName(name, 0);
		if (nodes != null)
		{
			// When several nodes match the name, the first one is opened.
			ProEditorUtilities.openEditorToNode(nodes[0]);
		}
		else
		{
			// We couldn't find the IDOM node so just jump to name in the Editor.
			ProEditorUtilities.openEditorToIDLName(name);
		}			
	}

	/**
	 * Sorts the table by the clicked column, then sets the header's sort indicator to match the
	 * sorter's new direction.
	 */
	private class ProfilerColumnListener extends SelectionAdapter
	{
		int m_columnID;
		
		public ProfilerColumnListener(int columnID)
		{
			m_columnID = columnID;
		}
		
		public void widgetSelected(SelectionEvent event)
		{
			ProfilerSorter sorter = (ProfilerSorter)m_tableViewer.getSorter();
			
			sorter.doSort(m_columnID);
			
			m_table.setSortColumn(m_table.getColumn(m_columnID));
			m_table.setSortDirection(sorter.direction);
			m_tableViewer.refresh();
			// Scrolls back to the first row after re-sorting, but only when the table has rows.
			if (m_table.getItemCount() > 0)
				m_table.showItem(m_table.getItem(0));
		}
	}

	public void setFocus()
	{
	}

	/**
	 * Refreshes the profiler results.
	 */
	public static void refresh()
	{
		final IWorkbench wb = PlatformUI.getWorkbench(); // Just a convenience.

		// Make sure all of this processing for refresh is done in the UI thread.
		wb.getDisplay().asyncExec(new Runnable()
		{
			public void run()
			{
				IWorkbenchPage page;
				IViewPart view;
				// Returns without doing anything when there is no active window or page, or when
				// the profiler view is not open in that page.
				IWorkbenchWindow window = wb.getActiveWorkbenchWindow();
				
				page = (window == null ? null : window.getActivePage());
				if (page != null)
				{
					IDLViewUtilities.highlightView("com.cyroro.idldt.ui.views.ProfilerView", true);
					view = page.findView("com.cyroro.idldt.ui.views.ProfilerView");
					if (view != null)
					{
						ProfilerView pView = (ProfilerView)view;
						RoutineList list = (RoutineList)pView.getViewer().getInput();
						// This runs the IDL report and parses it, then posts refresh(true) back to
						// this view.
						list.refreshResults(pView);
					}
				}
			}
		});
	}
}
