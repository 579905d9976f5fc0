package com.cyroro.idldt.profiler;

import com.cyroro.idldt.ui.Messages;

import java.text.NumberFormat;
import java.util.Locale;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * The label provider for the table in the Profiler view.
 */
public class ProfilerLabelProvider implements ITableLabelProvider, ITableFontProvider, IPropertyChangeListener {
	
	/**
	 * These keys are read from the editors preference store. Their values are expected in the form
	 * "r,g,b".
	 */
	private static final String CODE_COVERAGE_PREF_RUNCOLOR = "codeCoverageRunIndicationColor"; //$NON-NLS-1$
	private static final String CODE_COVERAGE_PREF_NOTRUNCOLOR = "codeCoverageNotRunIndicationColor"; //$NON-NLS-1$
		
	/** Main profiler view object */
	private ProfilerView m_view = null;

	/** Colors for drawing green indication bar */
	private final Color colorGreen;
	
	/** Colors for drawing orange indication bar */
	private final Color colorOrange;
	
	/** Colors for drawing blue indication bar */
	private final Color colorBlue;
	
	/** Colors for drawing run code coverage bar */
	private int[] cRun = {0xb3, 0xff, 0xb3};
	
	/** Colors for drawing not run code coverage bar */
	private int[] cNotRun = {0xff, 0xb7, 0xb7};
	
	/**
	 * These are null until updateCodeCoverageColors runs. They are recreated whenever a coverage
	 * color preference changes.
	 */
	private Color colorRun = null;
	private Color colorNotRun = null;
	
	/** maximum pixel width of time indication bar */
	private static final int barWidth = 50;
	
	/** Flag indicating milliseconds or seconds */
	private boolean isMillisecond = true;
	
	/** Utility for formatting numbers in table */
	private NumberFormat numberFormatter;
	
	/** Array of images created to indicate values in Count column */
	private Image[] imageGreen = new Image[barWidth];
	
	/** Array of images created to indicate values in Time_Self and Time_Self_Hit columns */
	private Image[] imageOrange = new Image[barWidth];

	/** Array of images created to indicate values in Time_Children and Time_Children_Hit columns */
	private Image[] imageBlue = new Image[barWidth];

	/** Array of images created to indicate values in Code coverage column */
	private Image[] imageCodeCoverage = new Image[barWidth];

	/** Special font for drawing names of system routines */
	private Font fontItalic = null;

	/** LN10 used in finding well-formatted numbers */
	private final static double LN10 = Math.log(10);

	/** List of routines in the profiler result */
	private RoutineList routineList;
	
	/** Set when a code coverage color preference changes, so the
	 * code coverage images are rebuilt on the next display
	 */
	private Boolean m_updateCodeCoverageColors = false;

	/**
	 * Returns a new Color that the caller must dispose. Any value that is empty or does not split
	 * into exactly three integers keeps the default, as does a store that is not a
	 * ScopedPreferenceStore.
	 */
	private static Color getColorPreference(String prefName, int[] defaultColor)
	{
		int[] color = defaultColor;
		
		IPreferenceStore ps = EditorsUI.getPreferenceStore();
		if (ps instanceof ScopedPreferenceStore)
		{
			ScopedPreferenceStore sps = (ScopedPreferenceStore) ps;
			String sPref = sps.getString(prefName);
			
			if ((sPref != null) && (sPref.length() > 0))
			{
				String[] items = sPref.split(","); //$NON-NLS-1$
				if (items.length == 3)
				{
					// parse the string to integers
					try
					{
						color[0] = Integer.valueOf(items[0]);
						color[1] = Integer.valueOf(items[1]);
						color[2] = Integer.valueOf(items[2]);
					}
					catch (NumberFormatException e)
					{
						// keep the default color
					}
				}
			}
		}
		
		// Display.getCurrent() is only non-null on the UI thread, so this must run there.
		Color ret = new Color(Display.getCurrent(), color[0], color[1], color[2]);
		return ret;
	}
	
	/**
	 * Constructor for labels in profiler table
	 * @param view main profiler view object
	 * @param rList list of profiler routine data for current table view
	 */
	public ProfilerLabelProvider(ProfilerView view, RoutineList rList)
	{
		super();
		
		m_view = view;
		
		// initialize colors for time indication bars
		colorGreen = new Color(Display.getCurrent(), 153, 255, 153);
		colorOrange = new Color(Display.getCurrent(), 255, 204, 51);
		colorBlue = new Color(Display.getCurrent(), 153, 204, 255);
			
		// get a format for displaying well-formatted numbers
		numberFormatter = NumberFormat.getNumberInstance(Locale.getDefault());
		numberFormatter.setGroupingUsed(false);
		
		routineList = rList;
		
		IPreferenceStore ps = EditorsUI.getPreferenceStore();
		if (ps != null) {
			// This listener is removed again in dispose.
			ps.addPropertyChangeListener(this);
		}
		
		// Create image for each time indication bar
		Rectangle rect = new Rectangle(0,0,barWidth+2,15);
		for (int i = 0; i < barWidth; i++)
		{
			imageGreen[i] = new Image(Display.getCurrent(), rect);
			GC gc = new GC(imageGreen[i]);
			gc.setBackground(colorGreen);
			gc.fillRectangle(0,0,i+2,15);
			gc.dispose();
			
			imageOrange[i] = new Image(Display.getCurrent(), rect);
			gc = new GC(imageOrange[i]);
			gc.setBackground(colorOrange);
			gc.fillRectangle(0,0,i+2,15);
			gc.dispose();
			
			imageBlue[i] = new Image(Display.getCurrent(), rect);
			gc = new GC(imageBlue[i]);
			gc.setBackground(colorBlue);
			gc.fillRectangle(0,0,i+2,15);
			gc.dispose();
			
			// Code coverage images are created by updateCodeCoverageColors
			imageCodeCoverage[i] = null;
		}
		
		// Builds colorRun, colorNotRun and the code coverage images for the first time.
		updateCodeCoverageColors();
	}
	
	/**
	 * Disposes the previous coverage colors and images, then rebuilds them from the current
	 * preferences. The two colors are always set together, so checking one of them is enough.
	 */
	private void updateCodeCoverageColors() 
	{
		// Dispose old colors if exists
		if(colorRun != null)
		{
			colorRun.dispose();
			colorNotRun.dispose();
		}
		
		// Create from preferences
		colorRun = getColorPreference(CODE_COVERAGE_PREF_RUNCOLOR, cRun);
		colorNotRun = getColorPreference(CODE_COVERAGE_PREF_NOTRUNCOLOR, cNotRun);
		
		// Release old images if exists
		Rectangle rect = new Rectangle(0,0,barWidth+2,15);
		for (int i = 0; i < barWidth; i++)
		{
			if(imageCodeCoverage[i] != null) imageCodeCoverage[i].dispose();
			imageCodeCoverage[i] = new Image(Display.getCurrent(), rect);
		}
		
		// Color images for each value
		for (int i = 0; i < barWidth; i++)
		{
			GC gc;
			
			// Image i is a 49 pixel not-run bar starting at x=2, with its first i pixels painted
			// in the run color. Image 0 is entirely not-run; image 24 is about half run.
			gc = new GC(imageCodeCoverage[i]);
			gc.setBackground(colorNotRun);
			gc.fillRectangle(2,0,barWidth - 1,15);
			if(i >= 1)
			{
				gc.setBackground(colorRun);
				gc.fillRectangle(2,0,i,15);
			}
			
			gc.dispose();
		}
	
	}
	
	
	/**
	 * Gets the image for the specified column in given element.
	 * @param element Routine for which image is required
	 * @param columnIndex index of column for which image is required
	 * @return the image for the specified column
	 */
	@Override
	public Image getColumnImage(Object element, int columnIndex)
	{
		Image image = null;
		
		Routine routine = (Routine) element;		
		
		// if no view is specified (should never occur), there can be no image.
		if (m_view == null)
		{
			return null;
		}
		int count;
		double time;
		int width;
		
		switch (columnIndex)
		{
			case ProfilerConst.COLUMN_COUNT:
				// With a zero maximum no bar is drawn, which also avoids dividing by zero.
				if (routineList.maxCount == 0)
				{
					break;
				}
				
				// determine size of green indicator bar
				count = routine.getCount();
				// The bar scales to the largest count. For count 3 and maximum 8, width is
				// (int)18.75 = 18, which selects imageGreen[17]. A width of 0 draws no bar.
				width = (int) (barWidth * ((float) count / routineList.maxCount));
				if (width > barWidth)
				{
					width = barWidth;
				}
				image = (width > 0) ? imageGreen[width-1] : null;
				break;
			
			case ProfilerConst.COLUMN_TIME_SELF:
				if (routineList.maxTimeSelf == 0) 
				{
					break;
				}
				
				// determine size of orange indicator bar
				time = routine.getTimeSelf();
				width = (int) (time * (double)barWidth / routineList.maxTimeSelf);
				if (width > barWidth)
				{
					width = barWidth;
				}
				image = (width > 0) ? imageOrange[width-1] : null;
				break;
				
			case ProfilerConst.COLUMN_TIME_SELF_HIT:
				if (routineList.maxTimeSelfHit == 0) 
				{
					break;
				}
				
				// determine size of orange indicator bar
				count = routine.getCount();
				// Routines never called have no per-hit time and get no bar.
				if (count == 0)
				{
					break;
				}
				time = routine.getTimeSelf() / count;
				width = (int) (time * (double)barWidth / routineList.maxTimeSelfHit);
				if (width > barWidth)
				{
					width = barWidth;
				}
				image = (width > 0) ? imageOrange[width-1] : null;
				break;
				
			case ProfilerConst.COLUMN_TIME_CHILDREN:
				// determine size of blue indicator bar
				if (routineList.maxTimeChildren == 0)
				{
					break;
				}
				
				time = routine.getTimeChildren();
				width = (int) (time * (double)barWidth / routineList.maxTimeChildren);
				if (width > barWidth)
				{
					width = barWidth;
				}
				image = (width > 0) ? imageBlue[width-1] : null;
				break;
				
			case ProfilerConst.COLUMN_TIME_CHILDREN_HIT:
				// determine size of blue indicator bar
				if (routineList.maxTimeChildrenHit == 0)
				{
					break;
				}
				
				count = routine.getCount();
				if (count == 0)
				{
					break;
				}
				
				time = routine.getTimeChildren() / count;
				width = (int) (time * (double)barWidth / routineList.maxTimeChildrenHit);
				if (width > barWidth)
				{
					width = barWidth;
				}
				image = (width > 0) ? imageBlue[width-1] : null;
				break;
			case ProfilerConst.COLUMN_CODE_COVERAGE:  // CODE COVERAGE
				// The rebuild requested by propertyChange happens here, the next time the coverage
				// column is drawn.
				if(m_updateCodeCoverageColors)
				{
					m_updateCodeCoverageColors = false;
					updateCodeCoverageColors();
				}
				
				// plot the actual cc number
				double cCoverage = routine.getCodeCoverage();
				// A coverage fraction from 0 to 1 maps to image index 0 to 49, so 0.5 gives 24. A
				// coverage of -1 gives -49, which means no image.
				width = (int) ((barWidth - 1) * cCoverage);
				if (width > barWidth - 1)
				{
					width = barWidth - 1;
				}
				image = (width >= 0) ? imageCodeCoverage[width] : null;
				break;
			default:
				break;
		}
		return image;
	}
	
	
	/**
	 * Get the column text for the specified column in given element.
	 * 
	 * @param element
	 *            that is represented by line
	 * @param columnIndex
	 *            of column for which text is required
	 * @return the text for the specified column
	 */
	@Override
	public String getColumnText(Object element, int columnIndex)
	{
		// Columns with nothing to show return an empty string, not null.
		String label = ""; //$NON-NLS-1$
		
		Routine routine = (Routine) element;
		
		double time = -1;
		
		// if no view is specified (should never occur), there can be no text.
		if (m_view == null)
		{
			return null;
		}
		
		switch (columnIndex)
		{
			case ProfilerConst.COLUMN_NAME:
				label = routine.getName();
				break;

			case ProfilerConst.COLUMN_COUNT:
				int count = routine.getCount();
				// A zero count shows as blank rather than "0".
				if (count > 0)
				{
					label = String.valueOf(count);
				}
				break;
				
			case ProfilerConst.COLUMN_TIME_SELF:
			case ProfilerConst.COLUMN_TIME_SELF_HIT:
			case ProfilerConst.COLUMN_TIME_CHILDREN:
			case ProfilerConst.COLUMN_TIME_CHILDREN_HIT:
				count = routine.getCount();
				// Routines never called leave all time columns blank, which also avoids dividing
				// by a zero count.
				if (count == 0)
				{
					break;
				}
				
				// get the correct time for this column
				switch (columnIndex)
				{
					case ProfilerConst.COLUMN_TIME_SELF:
						time = routine.getTimeSelf();
						break;
					case ProfilerConst.COLUMN_TIME_SELF_HIT:
						time = routine.getTimeSelf() / count;
						break;
						
					case ProfilerConst.COLUMN_TIME_CHILDREN:
						time = routine.getTimeChildren();
						break;
					case ProfilerConst.COLUMN_TIME_CHILDREN_HIT:
						time = routine.getTimeChildren() / count;
						break;
					default:
						break;
				}
				
				// for milliseconds, scale the time by a factor of 1000
				if (isMillisecond)
				{
					time *= 1E3;
				}

				// compute a nicely formatted number
				int frac = 4 - (int) (Math.log(time) / LN10);
				if (isMillisecond)
				{
					// Both caps stop at 0.1 microsecond: 4 decimals of milliseconds or 7 decimals
					// of seconds.
					if (frac > 4)
					{
						frac = 4;
					}
				}
				else
				{
					if (frac > 7)
					{
						frac = 7;
					}
				}
				numberFormatter.setMinimumFractionDigits(frac);
				numberFormatter.setMaximumFractionDigits(frac);
				
				// now that a sensible number is determined, format it.
				label = numberFormatter.format(time);
				
				break;
				
			case ProfilerConst.COLUMN_CODE_RUN:
				// number of executed lines, shown only if the routine has any lines
				int codeExec = routine.getCodeExecuted();
				int codeTotal = routine.getCodeTotal();
				
				// The executed count is shown only for routines that report some lines.
				if (codeTotal > 0)
				{
					label = String.valueOf(codeExec);	
				}
				break;
				
			case ProfilerConst.COLUMN_CODE_TOTAL:
				// total number of lines
				codeTotal = routine.getCodeTotal();
				if (codeTotal > 0)
				{
					label = String.valueOf(codeTotal);	
				}
				break;
				
			case ProfilerConst.COLUMN_CODE_COVERAGE:
				// code coverage as a percentage
				double codeCoverage = routine.getCodeCoverage();
				// A negative coverage means there is no data and shows blank. The percentage is
				// truncated, so 0.456 shows as "45%".
				if (codeCoverage >= 0.0)
				{
					label = String.valueOf((int) (codeCoverage * 100)) + "%";	
				}
				break;
			default:
				break;
		}
		return label;
	}
	
	/** Return whether units are ms or sec */
	public boolean getUnits()
	{
		return isMillisecond;
	}
	
	/** Set units to display */
	public void setUnits(boolean units)
	{
		// True means milliseconds. All headers are rewritten and the time columns get "(ms)" or
		// "(sec)" appended, so the table columns must already exist.
		isMillisecond = units;
		String sUnit = isMillisecond ? "(ms)" : "(sec)"; //$NON-NLS-1$ //$NON-NLS-2$
		
		Table table = m_view.getViewer().getTable();
		
		TableColumn tc;
		
		tc = table.getColumn(ProfilerConst.COLUMN_NAME);
		tc.setText(Messages.ProfilerTable_Routine);
		tc.setToolTipText(Messages.ProfilerTable_RoutineTooltip);
		
		tc = table.getColumn(ProfilerConst.COLUMN_COUNT);
		tc.setText(Messages.ProfilerTable_Count);
		tc.setToolTipText(Messages.ProfilerTable_CountTooltip);
		
		tc = table.getColumn(ProfilerConst.COLUMN_TIME_SELF);
		tc.setText(Messages.ProfilerTable_TimeSelf + sUnit);
		tc.setToolTipText(Messages.ProfilerTable_TimeSelfTooltip);
		
		tc = table.getColumn(ProfilerConst.COLUMN_TIME_SELF_HIT);
		tc.setText(Messages.ProfilerTable_TimePerHit + sUnit);
		tc.setToolTipText(Messages.ProfilerTable_TimePerHitTooltip);
		
		tc = table.getColumn(ProfilerConst.COLUMN_TIME_CHILDREN);
		tc.setText(Messages.ProfilerTable_TimeSub + sUnit);
		tc.setToolTipText(Messages.ProfilerTable_TimeSubTooltip);
		
		tc = table.getColumn(ProfilerConst.COLUMN_TIME_CHILDREN_HIT);
		tc.setText(Messages.ProfilerTable_TimeSubPerHit + sUnit);
		tc.setToolTipText(Messages.ProfilerTable_TimeSubPerHitTooltip);
		
		tc = table.getColumn(ProfilerConst.COLUMN_CODE_RUN);
		tc.setText(Messages.CodeCoverage_LinesExecutedLabel);
		tc.setToolTipText(Messages.CodeCoverage_LinesExecutedTooltip);
		
		tc = table.getColumn(ProfilerConst.COLUMN_CODE_TOTAL);
		tc.setText(Messages.CodeCoverage_LinesTotalLabel);
		tc.setToolTipText(Messages.CodeCoverage_LinesTotalTooltip);
		
		tc = table.getColumn(ProfilerConst.COLUMN_CODE_COVERAGE);
		tc.setText(Messages.CodeCoverage_Label);
		tc.setToolTipText(Messages.CodeCoverage_Tooltip);
	}
	
	/**
	 * Adds a listener to this label provider.
	 */
	@Override
	public void addListener(ILabelProviderListener listener)
	{
	}

	/**
	 * Disposes any resources used in this profiler label provider.
	 */
	@Override
	public void dispose()
	{
		// dispose drawing resources
		colorGreen.dispose();
		// colorRun, colorNotRun and every image are created in the constructor, so none of them is
		// null here.
		colorOrange.dispose();
		colorBlue.dispose();
		colorRun.dispose();
		colorNotRun.dispose();
		
		// dispose images
		for (int i = 0; i < barWidth; i++)
		{
			imageGreen[i].dispose();
			imageOrange[i].dispose();
			imageBlue[i].dispose();
			imageCodeCoverage[i].dispose();
		}
		
		// dispose special font
		if (fontItalic != null) 
		{
			fontItalic.dispose();
		}
		
		// Matches the registration in the constructor.
		IPreferenceStore ps = EditorsUI.getPreferenceStore();
		if (ps != null) {
			ps.removePropertyChangeListener(this);
		}
	}

	@Override
	public boolean isLabelProperty(Object element, String property)
	{
		// Returning false means no property change alone causes a relabel.
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener)
	{
	}

	// italicize font for system routines
	@Override
	public Font getFont(Object element, int columnIndex) 
	{
		Routine routine = (Routine) element;		
		
		// if no view is specified (should never occur), there can be no font.
		if (m_view == null)
		{
			return null;
		}
		
		if (columnIndex == ProfilerConst.COLUMN_NAME && routine.getIsSystem()) 
		{
			// The italic font is created once from the table's first FontData, reused for every
			// system routine, and disposed in dispose.
			if (fontItalic == null)
			{
				Table table = m_view.getViewer().getTable();
				Font f = table.getFont();
				FontData[] fontData = f.getFontData();
				FontData fontData1 = fontData[0];
				fontData1.setStyle(SWT.ITALIC);
        
				fontItalic = new Font(Display.getCurrent(), fontData1);
			}
			return fontItalic;
		}
		return null;
	}


	@Override
	public void propertyChange(PropertyChangeEvent event) 
	{
		String prop = event.getProperty();
		if(CODE_COVERAGE_PREF_RUNCOLOR.equals(prop) || 
			CODE_COVERAGE_PREF_NOTRUNCOLOR.equals(prop))
		{
			// Only a flag is set here. The coverage images are rebuilt inside getColumnImage.
			m_updateCodeCoverageColors = true;
			// Color will be updated on next refresh
			ProfilerView.refresh();			
		}	
	}
	

}
