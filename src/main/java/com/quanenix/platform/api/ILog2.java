package com.quanenix.platform.api;

/**
 * Error log specification
 *
 */
public interface ILog2 {

  /**
   * OK
   *
   * @param message
   */
  void logOk(String message);

  /**
   * INFO
   *
   * @param message
   */
  void logInfo(String message);

  /**
   * WARNING
   *
   * @param message
   */
  void logWarning(String message);

  /**
   * ERROR
   *
   * @param message
   * @param e
   */
  void logError(String message, Throwable e);

  /**
   * CANCEL
   *
   * @param message
   */
  void logCancel(String message);

}
