/*
 * Integer preference control for IDL_CPU_TPOOL_MAX_ELTS, configured by assigning the inherited
 * PPC_Integer fields.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Integer;
import com.cyroro.idldt.ui.Messages;

/**
 * Class to manage the CPUTPoolMaxElts preference.
 */
public class PPC_CPUTPoolMaxElts extends PPC_Integer {
  /**
   * Constructor.
   */
  public PPC_CPUTPoolMaxElts() {
    super();

    // These are assigned after super() returns, so they replace any values the base constructor
    // set.
    prefName = "IDL_CPU_TPOOL_MAX_ELTS";
    labelText = Messages.PPC_CPUTPoolMaxElements;
    numCols = 10;
  }
}
