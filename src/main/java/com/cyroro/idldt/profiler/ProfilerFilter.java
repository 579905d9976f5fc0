package com.cyroro.idldt.profiler;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * This filter class is used to filter entries in the Profiler table.
 * The filter can be controlled by setting parameters accessed by
 * the setMethods, and maintaining records of the filter status for
 * the getMethods.  The select method is called for every element
 * whenever the TableViewer is notified of a filter status change.
 */
public class ProfilerFilter extends ViewerFilter
{
	
	/** Current filter entered in the field */
	private String m_filter = null;
	
	/** Flag for removing routines which have never been called */
	private boolean m_removeZeroHit = true;
	
	/** Flag for showing system routines */
	private boolean m_showSystem = true;
	
	/** Flag for showing user routines */
	private boolean m_showUser = true;	
	
	/*
	 * @see ViewerFilter#select(Viewer, Object, Object)
	 */
	public boolean select(Viewer viewer, Object parentElement, Object element)
	{
		// Elements are assumed to be Routine objects. The checks run in order: system/user flags,
		// then zero hits, then the name filter. Any failing check hides the row.
		Routine routine = (Routine)element;
		boolean bSystem = routine.getIsSystem();
		// If both show flags are false, every routine is hidden.
		if (!m_showSystem && bSystem)
		{
			return false;
		}
		if (!m_showUser && !bSystem)
		{
			return false;
		}
		if (m_removeZeroHit && routine.getCount() == 0)
		{
			return false;
		}
		// A null or empty filter hides nothing beyond the flag checks above.
		if (m_filter == null || m_filter.length() == 0)
		{
			return true;
		}
		else
		{
			String s = routine.getName();
			// The filter is wrapped in * so it can match anywhere in the name. For example, "plot"
			// matches "myplot_2".
			return Wildcard.matches("*" + m_filter + "*", s, true); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/* Return string filter. */
	public String getFilter()
	{
		return m_filter;
	}
	
	/** Set string filter. */
	public void setFilter(String filter)
	{
		m_filter = filter;
	}
	
	/* Return showSystem flag */
	public boolean getShowSystem()
	{
		return m_showSystem;
	}
	
	/** Set showSystem flag.
	 * @param showSystem is true if system routines should be
	 *                   shown in the profiler table.
	 */
	public void setShowSystem(boolean showSystem)
	{
		m_showSystem = showSystem;
	}
	
	/* Return showUser flag */
	public boolean getShowUser()
	{
		return m_showUser;
	}
	
	/** Set showUser flag.
	 * @param showUser is true if user routines should be
	 *                 shown in the profiler table.
	 */
	public void setShowUser(boolean showUser)
	{
		m_showUser = showUser;
	}
	
	/* Return removeZeroHit flag */
	public boolean getRemoveZeroHit()
	{
		return m_removeZeroHit;
	}
	
	/** Set removeZeroHit flag.
	 * @param removeZero is true if routines which have never
	 *                      been called should be filtered out.
	 */
	public void setRemoveZeroHit(boolean removeZero)
	{
		m_removeZeroHit = removeZero;
	}
	
}
