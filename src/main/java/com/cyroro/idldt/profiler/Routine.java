/*
 * Holds one IDL routine's profiler numbers: call count, time spent in itself and in callees, and
 * lines of code executed out of the total. RoutineList keeps these sorted by name through
 * compareTo and finds them by binary search.
 */
package com.cyroro.idldt.profiler;

/**
 * Profiler.Routine represents the data for a single IDL routine's execution results.
 *
 */
public class Routine implements Comparable<Routine>
{
	private String m_name;
	private boolean m_isSystem;
	private int m_count;
	private double m_timeSelf;
	private double m_timeChildren;
	private int m_codeExecuted;
	private int m_codeTotal;
	
	public Routine()
	{
		this(null, false, 0, 0.0d, 0.0d, 0, 0);
	}
	
	public Routine(String name, boolean isSystem, int count, double timeSelf, double timeChildren,
		int codeExecuted, int codeTotal)
	{
		m_name = name;
		m_isSystem = isSystem;
		m_count = count;
		m_timeSelf = timeSelf;
		m_timeChildren = timeChildren;
		m_codeExecuted = codeExecuted;
		m_codeTotal = codeTotal;
	}
	
	public String getName()
	{
		return m_name;
	}
	
	public void setName(String name)
	{
		m_name = name;
	}

	public boolean getIsSystem()
	{
		return m_isSystem;
	}
	
	public void setIsSystem(boolean isSystem)
	{
		m_isSystem = isSystem;
	}

	public int getCount()
	{
		return m_count;
	}
	
	public void setCount(int count)
	{
		m_count = count;
	}
	
	public double getTimeSelf()
	{
		return m_timeSelf;
	}

	public void setTimeSelf(double timeSelf)
	{
		m_timeSelf = timeSelf;
	}
	
	public double getTimeChildren()
	{
		return m_timeChildren;
	}

	public void setTimeChildren(double timeChildren)
	{
		m_timeChildren = timeChildren;
	}
	
	public double getCodeCoverage()
	{
		// Coverage is a fraction, not a percent: 30 executed of 40 gives 0.75. It is -1 when the
		// total is 0 or less.
		return (m_codeTotal > 0 ? (double)m_codeExecuted / (double)m_codeTotal : -1.0d);
	}
	
	public int getCodeExecuted()
	{
		return m_codeExecuted;
	}

	public int getCodeTotal()
	{
		return m_codeTotal;
	}

	@Override
	public int compareTo(Routine o)
	{
		// Orders by name alone, with case counting, and both names must be non-null.
		return m_name.compareTo(o.getName());
	}
}
