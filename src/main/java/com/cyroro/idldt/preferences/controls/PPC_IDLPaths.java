package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.IPrefPageControl;
import com.cyroro.idldt.preferences.PPC_Path;
import com.cyroro.idldt.ui.Messages;
import com.cyroro.idldt.ui.UIPreferenceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Class to manage the combination IDL_PATH, IDL_DLM_PATH, and IDL_HELP_PATH
 * preferences.
 */
public class PPC_IDLPaths implements IPrefPageControl {

  /**
   * Control to manage the preferences
   */
  PPC_Path path;

  /**
   * Combo box allowing the user to select the preference to manage
   */
  Combo combo;

  /**
   * Array of the preference names
   */
  private String prefs[] = { "IDL_PATH",
      "IDL_DLM_PATH", "IDL_HELP_PATH" };

  /**
   * Array of user preference name names
   */
  private String prefNames[] = { Messages.PPC_IDLPaths_IDLPath,
      Messages.PPC_IDLPaths_DLMPath, Messages.PPC_IDLPaths_HelpPath };

  /**
   * Storage for the values of preferences the user has selected for later
   * saving or restoring
   */
  String currentValue[];

  /**
   * Storage for the initial values of preferences
   */
  private String initialValue[];

  /**
   * Determines if the initialValue in the initialValue array is valid. Used to
   * prevent checking non-existent array entries or entries which haven't been
   * initialized because the user hasn't changed any preference options.
   */
  private boolean initialValueFlag[];

  /**
   * Position of the currently selected preference
   */
  int currentPos = -1;

  /**
   * Constructor. Allocates memory for the various initial and current value
   * arrays and clears out the flag array.
   */
  public PPC_IDLPaths() {
    // Every slot starts as "" with its flag false. Until values are recorded, getPrefName reports
    // all three names as changed.
    super();

    currentValue = new String[prefs.length];
    initialValue = new String[prefs.length];
    initialValueFlag = new boolean[prefs.length];

    for (int i = 0; i < initialValueFlag.length; i++) {
      currentValue[i] = "";
      initialValue[i] = "";
      initialValueFlag[i] = false;
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.cyroro.idldt.preferences.IPrefPageControl#createControl(org.eclipse.swt.widgets.Composite)
   */
  public void createControl(Composite parent) {
    // Create the base grouping
    Composite base = new Composite(parent, SWT.NONE);
    GridLayout gridLayout = new GridLayout();
    // Two columns keep the label and the combo on one row.
    gridLayout.numColumns = 2;
    base.setLayout(gridLayout);
    GridData gridData = new GridData();
    gridData.horizontalAlignment = GridData.FILL;
    gridData.grabExcessHorizontalSpace = true;
    base.setLayoutData(gridData);

    // Create the label for the selection list
    Label label = new Label(base, SWT.NONE);
    label.setText(Messages.PPC_IDLPaths_SelectPath);

    // Create the combo box to hold the list of options
    combo = new Combo(base, SWT.BORDER | SWT.READ_ONLY);
    // Item order must match prefs, because the combo index also indexes prefs and currentValue.
    combo.setItems(prefNames);
    gridData = new GridData();
    gridData.horizontalAlignment = GridData.FILL;
    gridData.grabExcessHorizontalSpace = true;
    combo.setLayoutData(gridData);
    combo.select(0);
    // currentPos is -1 until this point, meaning no path control exists yet.
    currentPos = 0; // Store the position

    // Create a path for the current selection
    path = new PPC_Path(base, "<IDL_DEFAULT>");

    // Add a listener for when the user changes things
    combo.addSelectionListener(new ComboListener());
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.cyroro.idldt.preferences.IPrefPageControl#getPrefName()
   */
  public String[] getPrefName() {
    // Only the selected slot lives in the shared path, so its text is copied back before
    // comparing.
    if (currentPos != -1)
      currentValue[currentPos] = path.getValue()[0];

    String names[] = new String[prefs.length];
    for (int i = 0; i < names.length; i++) {
      // An empty name marks an unchanged entry. If initial "a" and current "a", the name is "". If
      // no baseline was recorded, the name is always reported.
      if (initialValueFlag[i] && currentValue[i].equals(initialValue[i]))
        names[i] = "";
      else
        names[i] = prefs[i];
    }
    return names;
  }

  /**
   * Initializes the initialValue and initialValueFlag arrays with the values
   * stored in the current value array.
   */
  private void setInitialValue() {
    // All flags are set together, which is why setValue checks only flag 0.
    for (int i = 0; i < prefs.length; i++) {
      initialValue[i] = currentValue[i];
      initialValueFlag[i] = true;
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.cyroro.idldt.preferences.IPrefPageControl#setValue(java.lang.Object[])
   */
  public void setValue(Object value[]) {

    // Check for errors
    if (value == null || value.length != prefs.length)
      return;

    // Store the values
    for (int i = 0; i < prefs.length; i++) {
      // Null entries keep their previous value, and an array of the wrong length is ignored
      // entirely. The first accepted call also records the baseline.
      if (value[i] != null) {
        currentValue[i] = (String) value[i];
      }
    }

    // If there are no initial value set them now
    if (!initialValueFlag[0])
      setInitialValue();

    // Select the first value if there is anything to show in the group
    if (currentPos != -1)
      path.setValue(new String[] { currentValue[currentPos] });
    else
      path.setValue(null);

  }

  /*
   * (non-Javadoc)
   * 
   * @see com.cyroro.idldt.preferences.IPrefPageControl#getValue()
   */
  public String[] getValue() {
    if (currentPos != -1)
      currentValue[currentPos] = path.getValue()[0];
    // Returns the internal array itself, so changes by the caller reach this control.
    return currentValue;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.cyroro.idldt.preferences.IPrefPageControl#performOk()
   */
  public void performOk() {
    // Store the current values into the preference store
    if (currentPos != -1)
      currentValue[currentPos] = path.getValue()[0];
    // Writes all three preferences, changed or not.
    for (int i = 0; i < prefs.length; i++)
      UIPreferenceManager.getPreferenceStore().setValue(prefs[i],
          currentValue[i]);
    // Resets the baseline, so getPrefName reports nothing changed until further edits.
    setInitialValue();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.cyroro.idldt.preferences.IPrefPageControl#performDefaults()
   */
  public void performDefaults() {
    // Get the default values from the preference store
    for (int i = 0; i < prefs.length; i++)
      currentValue[i] = UIPreferenceManager.getPreferenceStore()
          .getDefaultString(prefs[i]);

    // Make them visible.
    if (currentPos != -1)
      path.setValue(new String[] { currentValue[currentPos] });
  }

  /**
   * Listener to update the list of entries when the user makes a change.
   */
  class ComboListener implements SelectionListener {

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse
     * .swt.events.SelectionEvent)
     */
    public void widgetDefaultSelected(SelectionEvent e) {
      // Nothing to do
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt
     * .events.SelectionEvent)
     */
    public void widgetSelected(SelectionEvent e) {
      // Get the current values from the path
      currentValue[currentPos] = path.getValue()[0];

      // Get the current position and copy the path into it
      currentPos = combo.getSelectionIndex();
      // The old slot's text was saved before currentPos moved. A -1 index leaves the path text as
      // it is.
      if (currentPos != -1)
        path.setValue(new String[] { currentValue[currentPos] });
    }
  }
}
