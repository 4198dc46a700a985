/*
 * Shared handler what-values and Bundle/JSON key names.
 */
package com.draratia.android.common.thread;

public class ThreadConstants {

  /**
   * whatId
   */
  public static final int WHAT_OTHER_ERROR = 3;

  /**
   * Handlers here treat only this what-value as failure.
   */
  public static final int WHAT_ERROR = 1;

  public static final String ID = "id";
  public static final String SUCCESS = "success";

  public static final String HANDLER_DATA = "handler_data";

  public static final String DATA = "data";
  public static final String MESSAGE = "message";

}
