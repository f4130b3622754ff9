/*
 * Handles incoming SMS broadcasts by queueing a ReceiveSmsTask on the running core's SMS log
 * agent. If no core exists, or the action is missing, it starts NxDroidService instead. Each
 * broadcast takes a CPU wake lock first. Other actions do nothing further.
 */
package ch.dorlevan.nxdroid.lib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.export.ReceiveSmsTask;
import ch.dorlevan.nxdroid.core.export.SmsLogAgent;
import ch.dorlevan.nxdroid.core.util.WakeLockManager;

public class SmsBroadcastReceiver
  extends BroadcastReceiver
{
  private static void startNxDroidService(Context paramContext)
  {
    Intent localIntent = new Intent();
    localIntent.setClassName(paramContext, NxDroidService.class.getName());
    // ContextCompat chooses startForegroundService or startService depending on the API level.
    ContextCompat.startForegroundService(paramContext, localIntent);
  }
  
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    String action = paramIntent.getAction();
    WakeLockManager.acquireCpuWakeLock(paramContext, "Broadcast receiver + (" + (action == null ? " nothing " : action) + ")");
    if (action == null) {
      startNxDroidService(paramContext);
    }
    else if ("android.provider.Telephony.SMS_RECEIVED".equals(action)) {
      try
      {
        NxCore localNxCore = NxCore.getInstance();
        if (localNxCore != null)
        {
          SmsLogAgent localSmsLogAgent = localNxCore.coreTasks.sessionEndRecorder;
          localSmsLogAgent.executor.execute(new ReceiveSmsTask(localSmsLogAgent, paramIntent));
        }
        else
        {
          // Without a running core, the SMS intent itself is not queued. Only the service is
          // started.
          startNxDroidService(paramContext);
        }
      }
      catch (Exception localException) {}
    }
  }
}
