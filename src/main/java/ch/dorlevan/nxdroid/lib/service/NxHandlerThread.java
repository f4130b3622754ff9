/*
 * A named HandlerThread whose sendMessage wraps any object in a message with what 0. The handler
 * field must be assigned before sendMessage is called.
 */
package ch.dorlevan.nxdroid.lib.service;

import android.os.Handler;
import android.os.HandlerThread;

public final class NxHandlerThread
  extends HandlerThread
{
  Handler handler;
  
  public NxHandlerThread()
  {
    super("NxDroid main");
  }
  
  public final void sendMessage(Object paramObject)
  {
    this.handler.obtainMessage(0, paramObject).sendToTarget();
  }
}
