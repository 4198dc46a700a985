package com.draratia.android.common.thread;

import android.os.Message;

/**
 * Timer task thread which waits the given time first and then sends a
 * message.
 * 
 * 
 * 
 */
public class TimerThread extends Thread {

  private TimerHandler mHandler;
  private int mTime;

  /**
   * Constructor
   * 
   * @param time
   *          wait time in seconds
   * @param handler
   *          Handler to process receive message
   */
  public TimerThread(int time, TimerHandler handler) {
    mTime = time;
    mHandler = handler;
  }

  public void run() {
    try {
      // Seconds become milliseconds; an interrupt during the wait skips the message, so timeOut
      // never fires.
      sleep(mTime * 1000);
      Message msg = new Message();
      mHandler.sendMessage(msg);
    } catch (InterruptedException e) {
    }
  }
}
