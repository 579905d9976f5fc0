package com.cyroro.idldt.ui;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.util.Util;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

class MyComposite extends Composite {
	
	public MyComposite(Composite parent, int style){       
	    super(parent, style);    
	}  
	
	/**
	 * wHint is ignored and width is always computed. Height is -1 (SWT.DEFAULT) unless small icons
	 * are on; then it is the combo height, plus the label height when text is shown. For example,
	 * combo 22 plus label 15 gives 37.
	 */
	public Point computeSize (int wHint, int hHint, boolean changed) {      
		Preferences prefs = UIPlugin.getDefault().getPluginPreferences();
		Boolean bSmallIcons = prefs.getBoolean("IdlDTPlugin-Small-Icons-On-Toolbar");
		Boolean bShowText = prefs.getBoolean("IdlDTPlugin-Show-Text-On-Toolbar");		
		int height = SWT.DEFAULT;
		if(bSmallIcons.booleanValue()) {
			height = getComboHeight();
			if(bShowText.booleanValue()) {
				height += getLabelHeight();
			}
		}
		
	    Point size = super.computeSize(SWT.DEFAULT, height, changed); //explicitly update height 
	    return size;    
	  }

	  protected int getComboHeight() {
		  try {
			  Control[] kids = this.getChildren();
			  for (Control c : kids) {
				  if (c instanceof Combo) {
					  // Before layout a child's size can still be 0.
					  int height = c.getSize().y;
					  return height;
				  }
			  }
		  } catch (Exception e) {
			  e.printStackTrace();
		  }

		  // 20 is returned when there is no Combo child or reading sizes throws.
		  return 20; //we have no more info, anyway we needed something, let's just return something average
	  }

	  protected int getLabelHeight() {
		  try {
			  Control[] kids = this.getChildren();
			  for (Control c : kids) {
				  if (c instanceof Label) {
					  return c.getSize().y;
				  }
			  }
		  } catch (Exception e) {
			  e.printStackTrace();
		  }

		  return 20; //we have no more info, anyway we needed something, let's just return something average
	  }
	  
	  // delegates to the three-argument overload
	  public Point computeSize (int wHint, int hHint) {
	    // Passing true makes the size be recomputed on every call.
	    return computeSize (wHint, hHint, true);
	  }
	  
	  public void setBounds(Rectangle r) {
			// On the Mac the caller's Rectangle is changed in place: y becomes 0 and height
			// becomes the parent's height.
			if (Util.isMac()) {
				// on the Mac, pin to the top and fill the parent's height
				r.y = 0;
				r.height = this.getParent().getBounds().height;
			}
			super.setBounds(r);
		}
	  
	  public void setBounds(int x, int y, int width, int height) {
			if (Util.isMac()) {
				int force_height = this.getParent().getBounds().height;
				super.setBounds(x, 0, width, force_height);
			} else {
				super.setBounds(x, y, width, height);
			}
		}
	}
