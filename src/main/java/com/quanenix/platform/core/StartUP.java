package com.quanenix.platform.core;

import org.eclipse.ui.IStartup;

/**
 * Used to start platform regardless of defined lazy startup.
 *
 */
public class StartUP implements IStartup {

  /**
   * earlyStartup does nothing. Being declared as a startup extension is what makes the workbench
   * load this bundle early.
   */
  public StartUP(){
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.ui.IStartup#earlyStartup()
   */
  public void earlyStartup() {
  }
}
