/*
 * Toolbar toggle that writes its checked state to a named preference, inverting the state when
 * enableIsTrue is false. The view reacts through the preference store's change listeners.
 */
package com.cyroro.idldt.internal.ui.views;

import com.cyroro.idldt.ui.UIPreferenceManager;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class ViewToggleAction extends Action
{
  private String m_prefName;
  private boolean m_enableIsTrue;

  public ViewToggleAction(String label, ImageDescriptor desc, String prefName,
                          boolean enableIsTrue)
  {
     m_prefName = prefName;
    setText(label);
    setImageDescriptor(desc);

    m_enableIsTrue = enableIsTrue;
  }

  public void run()
  {
    boolean state = isChecked();
    if( ! m_enableIsTrue){
      // With enableIsTrue false, as for a "no link" preference, a checked button stores false.
      state = ! state;
    }
    UIPreferenceManager.getPreferenceStore().setValue(m_prefName, state);
  }
}
