/*
 * Holds application-wide state shared across activities: the initialized flag, helper objects
 * whose listeners MainActivity registers after initialization, and a timer flag that
 * ElapsedTimerTask sets. On creation it starts Crashlytics and a Google Analytics tracker, and
 * registers a receiver for "NxService.NXSERVICE_PERMISSIONS" broadcasts on the application
 * context, unregistering it in onTerminate. When such a broadcast is addressed to this package and
 * READ_PHONE_STATE is not granted, the receiver clears the initialized flag and opens
 * PermissionsActivity in a fresh task.
 */
package ch.dorlevan.nxdroid.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;

import ch.dorlevan.nxdroid.app.ui.selfcare.connectivitytest.state.ConnectivityTestState;
import ch.dorlevan.nxdroid.app.ui.speedtest.util.TaskReports;
import ch.dorlevan.nxdroid.icons.EventTracker;

import io.fabric.sdk.android.Fabric;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class NxDroidApp extends MultiDexApplication {

  public Bundle extras = new Bundle();

  /**
   * MainActivity.onCreate reads this to skip initialization; the success callback sets it and the
   * permissions receiver resets it.
   */
  public AtomicBoolean initialized = new AtomicBoolean(false);

  public TaskReports speedTestHelper = new TaskReports();

  public ConnectivityTestState connectivityTestHelper = new ConnectivityTestState();

  public SignalHistory cacheHelper = new SignalHistory();

  private PermissionsReceiver permissionReceiver;

  Timer timer;
  TimerTask timerTask;
  /**
   * Set to true by ElapsedTimerTask.run.
   */
  boolean timerElapsed;

  @Override
  public void onCreate() {
    super.onCreate();

    // The following line triggers the initialization of Crashlytics.
    Fabric.with(this, new Crashlytics());

    // Google Analytics
    GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);

    googleAnalytics.dispatchLocalHits();

    EventTracker.tracker = googleAnalytics.newTracker("");

    permissionReceiver = new PermissionsReceiver();
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("NxService.NXSERVICE_PERMISSIONS");
    // Registered on the application context so it lives as long as the process rather than any
    // activity.
    getApplicationContext().registerReceiver(permissionReceiver, intentFilter);
  }

  @Override
  public void onTerminate() {
    getApplicationContext().unregisterReceiver(permissionReceiver);

    super.onTerminate();
  }

  private final class PermissionsReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
      // only handle broadcasts addressed to this package
      if(intent != null && context.getPackageName().equals(intent.getPackage())) {
        String action = intent.getAction();
        if (action != null && action.equals("NxService.NXSERVICE_PERMISSIONS")) {
          // Zero is PERMISSION_GRANTED, so any other result counts as missing.
          boolean hasPhoneState = android.support.v4.content.ContextCompat.checkSelfPermission(getApplicationContext(),
                  "android.permission.READ_PHONE_STATE") == 0;

          if (!hasPhoneState) {
            AppSettings appSettings = AppSettings.getInstance(getApplicationContext());
            // Defaults to showing the activity when preferences are unavailable or the key was
            // never written.
            boolean shouldShowActivity = appSettings.prefs == null
                    || appSettings.prefs.getBoolean("permissions_should_show_activity", true);

            if (shouldShowActivity) {
              appSettings.setShouldShowActivity(false);

              // Clearing the flag makes the next MainActivity run NxDroid.initialize again instead
              // of showing the wall directly.
              initialized.set(false);

              Intent i = new Intent(getApplicationContext(), PermissionsActivity.class);
              i.addFlags(
                      Intent.FLAG_ACTIVITY_NEW_TASK |
                              Intent.FLAG_ACTIVITY_CLEAR_TASK);   // finish prior activities
              startActivity(i);
            }
          }
        }
      }
    }
  }
}
