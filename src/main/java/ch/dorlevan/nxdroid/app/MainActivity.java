/*
 * Runs the main screen: a navigation drawer that either swaps the wall fragment into the container
 * or starts other activities, with the client id shown in the drawer header. On first creation it
 * starts NxDroid initialization with itself as the listener, and the success callback, posted
 * through the UI-thread handler, registers the application helpers' listeners and a server-comm
 * listener, marks the application initialized, stores the client id and shows the wall. The client
 * id is cached in preferences under "drawer_client_id" so onResume can show it before
 * initialization ends, and UiServerCommListener rewrites it after each configuration refresh.
 * Usage-stats flags from onCreate and onResume decide whether four drawer entries open the
 * usage-access help screen instead of their own activities.
 */
package ch.dorlevan.nxdroid.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.notifications.AppNotifications;
import ch.dorlevan.nxdroid.app.ui.dialog.ConfirmDialog;
import ch.dorlevan.nxdroid.app.ui.feedback.FeedbackActivity;
import ch.dorlevan.nxdroid.app.ui.map.MapActivity;
import ch.dorlevan.nxdroid.app.ui.network.NetworkActivity;
import ch.dorlevan.nxdroid.app.ui.selfcare.apps.MyAppsActivity;
import ch.dorlevan.nxdroid.app.ui.selfcare.connectivitytest.ConnectivityTestActivity;
import ch.dorlevan.nxdroid.app.ui.selfcare.datausage.DataUsageActivity;
import ch.dorlevan.nxdroid.app.ui.selfcare.device.MyDeviceActivity;
import ch.dorlevan.nxdroid.app.ui.settings.SettingsActivity;
import ch.dorlevan.nxdroid.app.ui.speedtest.SpeedTestActivity;
import ch.dorlevan.nxdroid.app.wall.WallFragment;
import ch.dorlevan.nxdroid.app.wall.highlights.HighlightType;
import ch.dorlevan.nxdroid.app.wall.highlights.appusageaccess.UsageStatsAccessHowToActivity;
import ch.dorlevan.nxdroid.icons.PermissionChecks;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.ServerConfiguration;
import ch.dorlevan.nxdroid.lib.Settings;
import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.events.listener.InitializationListener;
import ch.dorlevan.nxdroid.lib.events.listener.ServerCommListener;
import ch.dorlevan.nxdroid.lib.util.UsageStatsPermissions;

public class MainActivity extends SectionActivity implements NavigationView.OnNavigationItemSelectedListener, InitializationListener {

  private DrawerLayout drawerLayout;
  private NavigationView navigationView;
  private TextView clientIdView;

  private Resources resources;
  private Handler handler;

  /**
   * Stays null until initialization succeeds while the activity is not destroyed; onDestroy
   * removes it and clears it.
   */
  private UiServerCommListener serverCommListener;

  /**
   * True between onPause and onResume; while set, showFragment places no fragment.
   */
  private boolean paused;

  /**
   * Set in onDestroy; a posted initialization result registers no server listener afterwards.
   */
  private boolean destroyed;

  /**
   * Set once in onCreate; when false, updateDrawerIcons touches no icons and returns false.
   */
  private boolean usageStatsAvailable = false;
  /**
   * Result of updateDrawerIcons in onResume on API 21 and up; when true, the data-usage, network,
   * apps and device entries open UsageStatsAccessHowToActivity.
   */
  private boolean usageStatsAccessMissing = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Created before NxDroid.initialize below, because both initialization callbacks and
    // UiServerCommListener post their UI work through it.
    handler = new Handler();

    setContentView(R.layout.main_activity);

    Toolbar toolbar = (Toolbar) findViewById(R.id.Toolbar);
    toolbar.setNavigationIcon(R.drawable.ic_menu_white_24dp);
    setSupportActionBar(toolbar);

    drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    navigationView = (NavigationView) findViewById(R.id.navigation_drawer);

    // A null tint list makes the drawer show each icon in its own colors, which the swapped
    // usage-access icons rely on.
    navigationView.setItemIconTintList(null);

    // Set behavior of Navigation drawer
    navigationView.setNavigationItemSelectedListener(this);

    // The client id text sits in the first header view of the drawer.
    clientIdView = (TextView) navigationView.getHeaderView(0).findViewById(R.id.client_id);

    resources = getResources();

    errorCheckPending = true;

    // initialize NxDroid only if the application has not done it yet
    if (!((NxDroidApp) getApplication()).initialized.get()) {
      // The activity is passed as the InitializationListener, so the wall is shown later by
      // onSuccessfulInitialization, or an error dialog by onFailedInitialization.
      NxDroid.initialize(this, this);
    } else {
      // No initialization callback will arrive in this branch, so the wall has to be shown
      // directly.
      showFragment(WallFragment.class);
    }

    handleIntent(getIntent());

    // check UsageStats preferences
    Context context = getApplicationContext();

    // The local copy is also stored in the field, which updateDrawerIcons reads on every resume
    // and after initialization.
    boolean usageStatsAvailable = UsageStatsPermissions.isUsageStatsSettingAvailable(context);
    this.usageStatsAvailable = usageStatsAvailable;

    if (usageStatsAvailable) {
      boolean usageStatsAccessGranted = UsageStatsPermissions.isUsageStatsSettingGranted(context);

      if (!usageStatsAccessGranted) {
        boolean usageStatsAccessRequired =
          UsageStatsPermissions.isUsageStatsSettingRequired(context);

        // The usage-access notification is raised only when the setting exists, is not granted and
        // is required; any other combination posts nothing.
        if (usageStatsAccessRequired) {
          AppNotifications appNotifications = AppNotifications.getInstance(context);
          appNotifications.notifyUsageAccess();
        }
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    Context appContext = getApplicationContext();

    // make sure we have access to phone state
    if(!PermissionChecks.hasPhoneStatePermission(appContext)) {
      Intent intent = new Intent(MainActivity.this, PermissionsActivity.class);
      intent.setPackage(getApplicationContext().getPackageName());
      intent.addFlags(
              Intent.FLAG_ACTIVITY_NEW_TASK |
                      Intent.FLAG_ACTIVITY_CLEAR_TASK);   // finish prior activities
      // FLAG_ACTIVITY_CLEAR_TASK finishes the activities of the task, this one included, yet the
      // rest of onResume still runs for this call.
      startActivity(intent);
    }

    paused = false;

    // in Android 5.0+ draw apps usage icons if missing
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
      // Below API 21 the flag keeps its false default, so the four usage-based entries always open
      // their own activities.
      usageStatsAccessMissing = updateDrawerIcons(appContext);
    }

    // show clientId in Navigation Drawer
    AppSettings appSettings = AppSettings.getInstance(this);
    // Falls back to an empty header when preferences are unavailable or no id has been cached yet,
    // as on a first launch before initialization completes.
    final String clientId = appSettings.prefs == null
      ? ""
      : appSettings.prefs.getString("drawer_client_id", "");

    clientIdView.setText(clientId);

    // refresh the persistent notification
    final Types.PersistentNotificationType notificationSetting = Settings.getPersistentNotificationType(this);

    // The stored type is re-applied only when it is not None and the library instance exists,
    // since initialization may still be pending.
    if (notificationSetting != Types.PersistentNotificationType.None) {
      if (NxDroid.sharedInstance() != null) {
        Settings.setPersistentNotificationType(notificationSetting, this);
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    paused = true;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Set before listener removal so an initialization result still queued on the handler
    // registers no server listener for this dead activity.
    destroyed = true;

    if (NxDroid.sharedInstance() != null) {
      NxDroid.sharedInstance().removeServerCommListener(serverCommListener);
      serverCommListener = null;
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    handleIntent(intent);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The home item is the toolbar navigation icon set in onCreate.
      case android.R.id.home:
        // open the drawer at the start edge
        drawerLayout.openDrawer(Gravity.START);
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  // This method will trigger on item Click of Navigation Menu
  @Override
  public final boolean onNavigationItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      case R.id.drawer_wall:
        showFragment(WallFragment.class);
        break;
      case R.id.drawer_mydatausage:
        // When usage access is missing, the four usage-based entries all redirect to the help
        // screen instead of a screen that needs that access.
        if (usageStatsAccessMissing) {
          startActivityOfClass(UsageStatsAccessHowToActivity.class);
        } else {
          startActivityOfClass(DataUsageActivity.class);
        }
        break;

      case R.id.drawer_mynetwork:
        if (usageStatsAccessMissing) {
          startActivityOfClass(UsageStatsAccessHowToActivity.class);
        } else {
          startActivityOfClass(NetworkActivity.class);
        }
        break;

      case R.id.drawer_speedtest:
        startActivityOfClass(SpeedTestActivity.class);
        break;
      case R.id.drawer_connectivitytest:
        startActivityOfClass(ConnectivityTestActivity.class);
        break;
      case R.id.drawer_myapps:
        if (usageStatsAccessMissing) {
          startActivityOfClass(UsageStatsAccessHowToActivity.class);
        } else {
          startActivityOfClass(MyAppsActivity.class);
        }
        break;
      case R.id.drawer_mydevice:
        if (usageStatsAccessMissing) {
          startActivityOfClass(UsageStatsAccessHowToActivity.class);
        } else {
          startActivityOfClass(MyDeviceActivity.class);
        }
        break;
      case R.id.drawer_map:
        startActivityOfClass(MapActivity.class);
        break;
      case R.id.drawer_feedback:
        startActivityOfClass(FeedbackActivity.class);
        break;
      case R.id.drawer_settings:
        startActivityOfClass(SettingsActivity.class);
        break;
      default:
        showFragment(WallFragment.class);
        break;
    }

    // Every selection closes the drawer, and returning true marks the item as handled.
    drawerLayout.closeDrawers();

    return true;
  }

  @Override
  public void onSuccessfulInitialization(final NxDroid nxDroid) {
    // The whole setup runs on the handler's thread because it touches views, fragments and the
    // action bar.
    handler.post(
      new Runnable() {
        @Override
        public final void run() {
          if (!nxDroid.isImsiAvailable()) {
            ConfirmDialog dialogFragment =
              ConfirmDialog.createCenteredDialog(R.string.no_sim_detected, R.string.ok);

            // Any exception from showing the dialog is ignored so the listener registration below
            // still runs.
            try {
              dialogFragment.show(MainActivity.this.getSupportFragmentManager(), null);
            } catch (Exception ex) {
            }
          }

          NxDroidApp app = (NxDroidApp) MainActivity.this.getApplication();

          // Each helper's listener is a new inner instance bound to that helper and kept on the
          // application, so the registrations outlive this activity.
          app.cacheHelper.cacheListener = app.cacheHelper.new CacheSampleListener();
          NxDroid.sharedInstance().addCacheListener(app.cacheHelper.cacheListener);

          app.speedTestHelper.reportListener = app.speedTestHelper.new ReportListener2();
          NxDroid.sharedInstance().addJobExecutionListener(app.speedTestHelper.reportListener);

          app.connectivityTestHelper.listener = app.connectivityTestHelper.new StateListener((byte) 0);
          NxDroid.sharedInstance().addConnectivityTestListener(app.connectivityTestHelper.listener);

          if (!destroyed) {
            serverCommListener = new UiServerCommListener(handler);
            nxDroid.addServerCommListener(serverCommListener);
          }

          // From here on, a newly created MainActivity skips NxDroid.initialize and shows the wall
          // directly.
          app.initialized.set(true);

          final ServerConfiguration serverConfiguration =
            NxDroid.sharedInstance().getServerConfiguration();

          if (resources != null) {
            String clientId = serverConfiguration.getClientId();
            // A missing id becomes the not-registered text, which is also what gets cached and
            // shown.
            if (clientId == null) {
              clientId = resources.getString(R.string.not_registered);
            }

            AppSettings appSettings = AppSettings.getInstance(MainActivity.this);
            if (appSettings.prefs != null) {
              SharedPreferences.Editor editor = appSettings.prefs.edit();
              editor.putString("drawer_client_id", clientId);
              // commit writes synchronously, so the value is in place before the next onResume
              // reads it.
              editor.commit();
            }

            clientIdView.setText(clientId);
          }

          // The return value is dropped, so usageStatsAccessMissing keeps its onResume value while
          // icons and highlight are refreshed here.
          updateDrawerIcons(getApplicationContext());
          // If the activity is paused at this moment, showFragment places no fragment.
          showFragment(WallFragment.class);

          // With a mocked wall API, a warning view is placed at the end of the toolbar.
          if (nxDroid.getWallAPI().isMockEnabled()) {
            final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
              actionBar.setDisplayShowCustomEnabled(true);
              final LayoutInflater inflater =
                (LayoutInflater)
                  getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
              final View topbarLayout = inflater.inflate(R.layout.topbar_warning_icon, null);
              actionBar.setCustomView(topbarLayout, new ActionBar.LayoutParams(Gravity.END | Gravity.CENTER_VERTICAL));
            }
          }
        }
      }
    );
  }

  @Override
  public void onFailedInitialization() {
    Log.d("NxDroid", "NxDroid initialization failed");

    // Both strings are resolved before posting; the dialog itself is built on the handler's
    // thread.
    final String title = getString(R.string.fatal_error);
    final String text = getString(R.string.could_not_start_service);

    final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        // Closing the dialog also finishes the activity.
        finish();
      }
    };

    handler.post(
      new Runnable() {
        @Override
        public final void run() {
          android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);

          builder.setTitle(title);
          builder.setMessage(text);

          builder.setIcon(android.R.drawable.ic_dialog_alert);
          // Not cancelable, so the Close button, which finishes the activity, is the only way out.
          builder.setCancelable(false);

          String buttonText = getString(R.string.close);
          builder.setPositiveButton(buttonText, dialogListener);

          builder.create().show();
        }
      }
    );
  }

  /**
   * Creates a fresh fragment reflectively, so the class needs an accessible no-argument
   * constructor; commitAllowingStateLoss lets the replacement go through even after state was
   * saved, and a failed instantiation is printed and leaves the container unchanged.
   */
  private void showFragment(Class<?> fragmentClass) {
    if (!paused) {
      try {
        getSupportFragmentManager()
          .beginTransaction()
          .replace(
            R.id.container, (Fragment) fragmentClass.newInstance()
          )
          .commitAllowingStateLoss();
      } catch (InstantiationException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
    }
  }

  private void startActivityOfClass(Class<?> activityClass) {
    Intent intent = new Intent(MainActivity.this, activityClass);
    // If an instance of the target is already in the task, the activities above it are cleared
    // instead of stacking another copy.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    this.startActivity(intent);
  }

  private void handleIntent(Intent intent) {
    if (intent != null) {
      Bundle extras = intent.getExtras();

      // Stays -1 without extras; with extras but no "ACTION" key, getInt yields 0, and only the
      // value 2 triggers anything.
      int action = -1;

      if (extras != null) {
        action = extras.getInt("ACTION");
      }

      switch (action) {
        // open the usage access help
        case 2:
          startActivity(new Intent(this, UsageStatsAccessHowToActivity.class));
          break;
      }
    }
  }

  /**
   * In Android 5.0+ draws the apps usage icons if usage stats access is missing.
   *
   * @param context
   * @return true if we are missing usage stats access
   */
  private boolean updateDrawerIcons(Context context) {
    // Example: required and not granted sets the warning highlight, swaps in the usage-access
    // icons and returns true; granted or not required restores the normal icons and returns false;
    // unavailable changes nothing and returns false.
    if (usageStatsAvailable) {
      MenuItem dataUsage = navigationView.getMenu().findItem(R.id.drawer_mydatausage);
      MenuItem network = navigationView.getMenu().findItem(R.id.drawer_mynetwork);
      MenuItem apps = navigationView.getMenu().findItem(R.id.drawer_myapps);
      MenuItem device = navigationView.getMenu().findItem(R.id.drawer_mydevice);

      AppSettings appSettings = AppSettings.getInstance(context);

      boolean usageStatsAccessRequired =
        UsageStatsPermissions.isUsageStatsSettingRequired(context);

      if (usageStatsAccessRequired && !UsageStatsPermissions.isUsageStatsSettingGranted(context)) {
        appSettings.setHighlightType(HighlightType.AppUsageAccessWarning.value);

        dataUsage.setIcon(R.drawable.ic_data_apps_usage_24dp);
        network.setIcon(R.drawable.ic_network_apps_usage_24dp);
        apps.setIcon(R.drawable.ic_app_apps_usage_24dp);
        device.setIcon(R.drawable.ic_device_apps_usage_24dp);

        return true;
      }

      // Only the usage-access warning is reset to the default; any other highlight type is kept.
      HighlightType highlightType = HighlightType.fromValue(appSettings.getHighlightType());

      if (highlightType == HighlightType.AppUsageAccessWarning) {
        appSettings.setHighlightType(HighlightType.Default.value);
      }

      dataUsage.setIcon(R.drawable.ic_data_24dp);
      network.setIcon(R.drawable.ic_network_24dp);
      apps.setIcon(R.drawable.ic_app_24dp);
      device.setIcon(R.drawable.ic_device_24dp);
    }

    return false;
  }

  /**
   * Only the end of a configuration refresh does work here, repeating the client id update of the
   * success callback; the other callbacks are empty.
   */
  final private class UiServerCommListener extends ServerCommListener {

    private Handler handler;

    public UiServerCommListener(Handler handler) {
      this.handler = handler;
    }

    @Override
    public final void onRefreshingConfigurationStart() {
    }

    @Override
    public final void onRefreshingConfigurationEnd() {
      // The refresh may report from a non-UI thread, so the view update is posted through the
      // activity's handler.
      handler.post(
        new Runnable() {
          @Override
          public final void run() {
            final ServerConfiguration serverConfiguration =
              NxDroid.sharedInstance().getServerConfiguration();

            if (resources != null) {
              String clientId = serverConfiguration.getClientId();
              if (clientId == null) {
                clientId = resources.getString(R.string.not_registered);
              }

              AppSettings appSettings = AppSettings.getInstance(MainActivity.this);
              if (appSettings.prefs != null) {
                SharedPreferences.Editor editor = appSettings.prefs.edit();
                editor.putString("drawer_client_id", clientId);
                editor.commit();
              }

              clientIdView.setText(clientId);
            }
          }
        }
      );
    }

    @Override
    public final void onJobListChange() {
    }

    @Override
    public final void onPacketUploadStart() {
    }

    @Override
    public final void onPacketUploadEnd() {
    }
  }
}
