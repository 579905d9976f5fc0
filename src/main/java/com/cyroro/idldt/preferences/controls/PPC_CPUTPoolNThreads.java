/*
 * Integer preference control for IDL_CPU_TPOOL_NTHREADS, configured by assigning the inherited
 * PPC_Integer fields.
 */
package com.cyroro.idldt.preferences.controls;

import com.cyroro.idldt.preferences.PPC_Integer;
import com.cyroro.idldt.ui.Messages;

/**
 * Class to manage the CPUTPoolNThreads preference.
 */
public class PPC_CPUTPoolNThreads extends PPC_Integer {
  /**
   * Constructor.
   */
  public PPC_CPUTPoolNThreads() {
    super();

    // These are assigned after super() returns, so they replace any values the base constructor
    // set.
    prefName = "IDL_CPU_TPOOL_NTHREADS";
    labelText = Messages.PPC_CPUTPoolNThreads;
    numCols = 10;
  }
}
