/*
 * Reposts each received message's payload, which must be a Runnable, onto the owning
 * NxHandlerThread's handler, and reports the message as handled.
 */
package ch.dorlevan.nxdroid.lib.service;

import android.os.Handler;
import android.os.Message;

final class NxHandlerCallback
  implements Handler.Callback
{
  final NxHandlerThread thread;
  
  NxHandlerCallback(NxHandlerThread paramNxHandlerThread)
  {
    this.thread = paramNxHandlerThread;
  }
  
  public final boolean handleMessage(Message paramMessage)
  {
    this.thread.handler.post((Runnable)paramMessage.obj);
    return true;
  }
}
