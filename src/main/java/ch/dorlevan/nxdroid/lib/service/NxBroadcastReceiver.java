/*
 * Reacts to system broadcasts by starting NxDroidService or forwarding the event to the running
 * core. Every broadcast first takes a CPU wake lock tagged with its action. A missing action, boot
 * and user-present start the service. Shutdown broadcasts are handed to a single background thread
 * that notifies the core recorder. A low-battery broadcast triggers the battery monitor check.
 * Other actions do nothing beyond taking the wake lock.
 */
package ch.dorlevan.nxdroid.lib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import ch.dorlevan.nxdroid.core.BaseCoreService;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.util.WakeLockManager;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class NxBroadcastReceiver
  extends BroadcastReceiver
{
  private Executor executor;
  
  public NxBroadcastReceiver()
  {
    ThreadFactory local1 = new ThreadFactory() {
      public final Thread newThread(Runnable paramAnonymousRunnable)
      {
        return new Thread(paramAnonymousRunnable);
      }
    };
    // A single-thread executor runs shutdown notifications one at a time and in arrival order, off
    // the thread that calls onReceive.
    this.executor = Executors.newSingleThreadExecutor(local1);
  }
  
  /**
   * The "poweron" extra is added only when true, so the service must treat its absence as false.
   * From API 26 the service is started as a foreground service. Any exception during start is
   * caught and dropped.
   */
  private static void startNxDroidService(Context paramContext, boolean paramBoolean)
  {
    try
    {
      Intent localIntent = new Intent();
      localIntent.setClassName(paramContext, NxDroidService.class.getName());
      if (paramBoolean) {
        localIntent.putExtra("poweron", paramBoolean);
      }
      if (Build.VERSION.SDK_INT >= 26) {
        paramContext.startForegroundService(localIntent);
      } else {
        paramContext.startService(localIntent);
      }
    }
    catch (Exception localException) {}
  }
  
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    String localObject = paramIntent.getAction();
    WakeLockManager.acquireCpuWakeLock(paramContext, "Broadcast receiver + (" + (localObject == null ? " nothing " : localObject) + ")");
    if (localObject == null)
    {
      startNxDroidService(paramContext, false);
      return;
    }
    if ((localObject.equals("android.intent.action.BOOT_COMPLETED")) || (localObject.equals("android.intent.action.USER_PRESENT")))
    {
      if (localObject.equals("android.intent.action.USER_PRESENT")) {
        // Only USER_PRESENT sets the dozeActive flag. BOOT_COMPLETED starts the service with
        // poweron set instead.
        NxCore.dozeActive = true;
      }
      startNxDroidService(paramContext, localObject.equals("android.intent.action.BOOT_COMPLETED"));
      return;
    }
    if ((localObject.equals("android.intent.action.ACTION_SHUTDOWN")) || (localObject.equals("android.intent.action.QUICKBOOT_POWEROFF")))
    {
      // The userspace-only flag is read only on API 19 and above, and is true only when the extra
      // is present and set to true.
      final boolean bool = (Build.VERSION.SDK_INT >= 19) && (paramIntent.hasExtra("android.intent.extra.SHUTDOWN_USERSPACE_ONLY"))
          && (paramIntent.getBooleanExtra("android.intent.extra.SHUTDOWN_USERSPACE_ONLY", false));
      if (this.executor != null) {
        this.executor.execute(new Runnable() {
          public final void run()
          {
            NxCore localCore = NxCore.getInstance();
            BaseCoreService localCoreService = localCore == null ? null : localCore.coreTasks;
            if (localCoreService != null) {
              try
              {
                // The shutdown flag is passed to the recorder. A missing core or task service
                // skips the call, and exceptions are ignored.
                localCoreService.recorder.onSystemShutdown(bool);
              }
              catch (Exception localException) {}
            }
          }
        });
      }
    }
    else if (localObject.equals("android.intent.action.BATTERY_LOW")) {
      try
      {
        // Any exception from this call chain, including when no core instance exists, is caught
        // and ignored.
        NxCore.getInstance().eventServices.batteryMonitor.checkBatteryLow(paramContext);
      }
      catch (Exception localException) {}
    }
  }
}
