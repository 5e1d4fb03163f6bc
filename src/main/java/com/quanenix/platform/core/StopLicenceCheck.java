/*
 * Exposes one check, openCheck, which here always returns false.
 */
package com.quanenix.platform.core;

public class StopLicenceCheck {
  public static boolean openCheck() {
    return false;
  }
}
