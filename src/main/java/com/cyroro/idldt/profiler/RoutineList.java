package com.cyroro.idldt.profiler;

import com.cyroro.idldt.core.ips.IPS;
import com.cyroro.idldt.core.ips.messages.javatoidl.SilentExecuteString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.ui.PlatformUI;

/**
 * <code>Profiler.RoutineList</code> is a container class for representing the results 
 * of the IDL command <code>Profiler, /REPORT</code>.
 *
 */
public class RoutineList
{
	/**
	 * Public and mutable; getRoutines hands out only a read-only view.
	 */
	public LinkedList<Routine> routines;
	
	// Maximums over all executed routines
	public int maxCount;
	public double maxTimeSelf;
	public double maxTimeChildren;
	public double maxTimeSelfHit;
	public double maxTimeChildrenHit;
	
	// Temporary file the profiler report is written to
	private String m_tmpfile;
	ProfilerView m_view;
	
	/**
	 * Constructor, creates a list for accumulating routines
	 */
	public RoutineList()
	{
		m_tmpfile = null;
		m_view = null;
		routines = new LinkedList<Routine>();
	}
	
	/**
	 * Adds a routine to the list.  No check is made for duplicates.
	 * 
	 * @param routine The routine to add.
	 * @return Whether the routine was added.
	 */
	public boolean add(Routine routine)
	{
		boolean added = routines.add(routine);
		return added;
	}
	
	/**
	 * Deletes a routine from the list.  The routine
	 * must be an object currently in the list.
	 * 
	 * @param routine The routine to delete
	 * @return Whether a matching routine was found.
	 */
	public boolean remove(Routine routine)
	{
		boolean removed = routines.remove(routine);
		return removed;
	}
	
	public int findRoutine(String name)
	{
		Routine routine = new Routine();
		routine.setName(name);
		// The result is meaningful only while routines are in ascending name order. A miss returns
		// -(insertion point + 1).
		return Collections.binarySearch(routines, routine);
	}
	
	/**
	 * Clears the results of the list.
	 */
	public void clearResults()
	{
		routines.clear();
	}
	
	/**
	 * Refreshes the profiler results from the current IDL state.
	 * 
	 * @param view The main profiler view
	 */
	public void refreshResults(ProfilerView view)
	{
		m_view = view;
		// Old results are dropped before the report runs, so a failed read leaves the list empty.
		clearResults();
		
		if (m_tmpfile == null)
		{
			// The path is computed once and reused. A separator is added only if the temp dir
			// lacks one, e.g. "/tmp" becomes "/tmp/idlWorkbenchProfiler.txt".
			m_tmpfile = System.getProperty("java.io.tmpdir");
			if (m_tmpfile.length() > 0 && m_tmpfile.charAt(m_tmpfile.length() - 1) != File.separatorChar)
				m_tmpfile += File.separatorChar;
			m_tmpfile += "idlWorkbenchProfiler.txt";
		}
		
		String cmd = "Profiler,/REPORT,/CODE_COVERAGE,FILENAME=\"" + m_tmpfile + "\"";
		// We use SilentExecuteString so that *any* IDL code is executed without
		// affecting the state of the Workbench.
		SilentExecuteString c = new SilentExecuteString(cmd)
		{
			{
				_updateDebugModel = false;
				// commandFinished reads the report right after queueing, so the command is marked
				// synchronous.
				_synchronous = true;
			}
		};
		IPS.commands().queueCommand(c);
		commandFinished();
	}
	
	private void updateMaximums()
	{
		// Maxima are reset on every call; an empty list leaves them all at zero.
		Iterator<Routine> i = routines.iterator();
		
		// Set initial values
		maxCount = 0;
		maxTimeSelf = 0.0d;
		maxTimeChildren = 0.0d;
		maxTimeSelfHit = 0.0d;
		maxTimeChildrenHit = 0.0d;
		
		// Determine Maximums
		while (i.hasNext())
		{
			Routine routine = i.next();
			
			// Check count for max
			int count = routine.getCount();
			// Routines never called do not contribute to any maximum.
			if (count == 0)
				continue;
			if (count > maxCount)
				maxCount = count;
			
			// Check time self for max
			double timeSelf = routine.getTimeSelf();
			if (timeSelf > maxTimeSelf)
				maxTimeSelf = timeSelf;

			// Check time children for max
			double timeChildren = routine.getTimeChildren();
			if (timeChildren > maxTimeChildren)
				maxTimeChildren = timeChildren;
			
			if (count > 0)
			{
				// Check time self/hit for max
				double timeSelfHit = timeSelf / count;
				if (timeSelfHit > maxTimeSelfHit)
					maxTimeSelfHit = timeSelfHit;

				// Check time children/hit for max
				double timeChildrenHit =  timeChildren / count;
				if (timeChildrenHit > maxTimeChildrenHit)
					maxTimeChildrenHit = timeChildrenHit;
			}
		}
	}
	
	public List<Routine> getRoutines()
	{
		return Collections.unmodifiableList(routines);
	}

	public void commandStarted()
	{
	}
	
	/**
	 * Builds profiler results list from the report file
	 */
	public void commandFinished()
	{
		// Parsing happens only after refreshResults has supplied a view.
		if (m_view == null)
			return;

		String line = "";

		final FileInputStream fis;
		try
		{
			fis = new FileInputStream(m_tmpfile);
		}
		catch (FileNotFoundException ex)
		{
			ex.printStackTrace();
			return;
		}
		InputStreamReader isr = new InputStreamReader(fis);
		LineNumberReader lnr = new LineNumberReader(isr);
		
		final String date;
		try
		{
			// Header: the first and third lines are skipped, and the second is kept for the status
			// line.
			line = lnr.readLine();
			date = lnr.readLine();
			line = lnr.readLine();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			return;
		}

		String routineName;
		int index, count;
		double timeSelf, timeChildren;
		while (true)
		{
			try
			{
				line = lnr.readLine();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				break;
			}

			if (line == null)
				break;
			// Fields: 1 count, 2 self time, 3 child time, 4 lines executed, 5 total lines, 6
			// system flag (1 = system), 7 name. Rows with fewer than 8 fields are skipped.
			String [] fields = line.split("\\s+");
			if (fields.length < 8)
				continue;

			routineName = fields[7];
			// The profiler's own entry is left out of the results.
			if (("PROFILER".compareTo(routineName)) == 0)
				continue;
			// A non-numeric field throws NumberFormatException, which is not caught here.
			count = Integer.parseInt(fields[1]);
			timeSelf = Double.parseDouble(fields[2]);
			timeChildren = Double.parseDouble(fields[3]);
			
			boolean isSystem = (Integer.parseInt(fields[6]) == 1 ? true : false);
			int codeExecuted = Integer.parseInt(fields[4]);
			int codeTotal = Integer.parseInt(fields[5]);

			index = findRoutine(routineName);

			if (index >= 0)
			{
				Routine routine = routines.get(index);
				routine.setCount(count);
				routine.setTimeSelf(timeSelf);
				routine.setTimeChildren(timeChildren);
			}
			else
			{
				routines.add(-(index + 1), 
					new Routine(routineName, isSystem, count, timeSelf, timeChildren, codeExecuted, codeTotal));
			}
		}

		// The report is deleted after reading so the next refresh starts from a fresh file. A
		// failure to close is ignored.
		try { fis.close(); File f = new File(m_tmpfile); f.delete(); }
		catch (IOException e) { }

		// Maxima are recomputed before the view refresh is posted.
		updateMaximums();
		
		// This may run off the UI thread, and ProfilerView.refresh must run on it.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
		{
			public void run()
			{
				m_view.getViewSite().getActionBars().getStatusLineManager().setMessage(date);
				m_view.refresh(true);
			}
		});
	}
}
