package com.draratia.android.common.thread;

import android.os.Handler;
import android.os.Message;

/**
 * Use with the {@link TimerThread} together to behave timer task.
 * 
 * 
 */
public class TimerHandler extends Handler {

  TimerListener mListener;

  public TimerHandler(TimerListener listener) {
    mListener = listener;
  }

  /**
   * Any message, whatever its what value, fires timeOut on this handler's thread.
   */
  public void handleMessage(Message msg) {
    super.handleMessage(msg);
    mListener.timeOut();
  }

}
