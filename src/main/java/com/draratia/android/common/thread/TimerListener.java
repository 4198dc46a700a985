package com.draratia.android.common.thread;

/**
 * The timer task listener
 * 
 * 
 * 
 */
public interface TimerListener {

  /**
   * Called once per TimerThread run, after its delay, unless interrupted.
   */
  public void timeOut();

}
