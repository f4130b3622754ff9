/*
 * Runs the app's background measuring core as an Android service that goes foreground on Android O
 * and later and keeps a permanent notification. All startup work is posted to a worker handler
 * thread. It initializes the NxCore singleton, reconciles the stored server end point with
 * NxConfig, starts monitors, receivers and the card wall, and registers listeners that relay core
 * events as broadcasts limited to this package. onStartCommand posts to the same worker thread and
 * reads the first start intent's power-on or wake-up extras once per setup. onDestroy tears
 * everything down only when setup got past the end point check, which is when the core field is
 * non-null.
 */
package ch.dorlevan.nxdroid.lib.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.UserHandle;

import ch.dorlevan.util.FileCache;
import ch.dorlevan.nxdroid.core.LoggerRegistry;
import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.CoreThreadFactory;
import ch.dorlevan.nxdroid.core.NxEdition;
import ch.dorlevan.nxdroid.core.multisdk.MultiSdkChecker;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.model.PermanentNotificationType;
import ch.dorlevan.nxdroid.core.persistence.entities.ReportEvent;
import ch.dorlevan.nxdroid.core.persistence.entities.ReportTask;
import ch.dorlevan.nxdroid.core.service.collectors.SystemKpisTask;
import ch.dorlevan.nxdroid.core.service.location.GpsLocationTracker;
import ch.dorlevan.nxdroid.core.service.location.NoopLocationProvider;
import ch.dorlevan.nxdroid.core.subscribers.AppSettingsSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.BackgroundMonitoringSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.ContentProviderSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.PackageEventsSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.PermissionSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.ReportSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.UpdateAvailableSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.UsageStatsSubscriber;
import ch.dorlevan.nxdroid.core.util.AppOpsWatcher;
import ch.dorlevan.nxdroid.core.util.PermissionChecks;
import ch.dorlevan.nxdroid.core.util.WakeLockManager;
import ch.dorlevan.nxdroid.core.util.monitors.BatteryMonitor;
import ch.dorlevan.nxdroid.core.util.monitors.ConnectivityMonitor;
import bo.com.viva.velocimetro.R;
import ch.dorlevan.nxdroid.lib.notification.BaseNotification;
import ch.dorlevan.nxdroid.lib.notification.DataPlanNotification;
import ch.dorlevan.nxdroid.lib.notification.EmptyNotification;
import ch.dorlevan.nxdroid.lib.remotenotifications.PushTopicSync;
import ch.dorlevan.nxdroid.lib.reports.EventReport;
import ch.dorlevan.nxdroid.lib.reports.ReportFactory;
import ch.dorlevan.nxdroid.wall.WallManager;
import ch.dorlevan.nxdroid.wall.connector.impl.AbstractConnector;
import ch.dorlevan.nxdroid.wall.logic.CardAgent;
import ch.dorlevan.nxdroid.wall.scheduling.TaskKillerUpdater;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

/**
 * Started-only service: onBind returns null, and the core field stays null until the worker-thread
 * setup finds a configured end point.
 */
public class NxDroidService extends Service {

	/**
	 * The single notification slot used by startForeground, notify, notifyAsUser and cancel, so
	 * each update replaces the previous permanent notification.
	 */
	public static final int NOTIFICATION_ID = 666;

	/**
	 * Broadcast to this package once the end point check passes, before the core is initialized.
	 */
	public static final String NXSERVICE_PERMISSIONS = "NxService.NXSERVICE_PERMISSIONS";
	/**
	 * Broadcast from the worker thread on every start command, whether or not the core exists.
	 */
	public static final String NXSERVICE_STARTED = "NxService.NXSERVICE_STARTED";
	/**
	 * Broadcast at the end of onDestroy, and only when a core was set up.
	 */
	public static final String NXSERVICE_DESTROYED = "NxService.NXSERVICE_DESTROYED";
	/**
	 * Handled by PersistentNotificationReceiver, which re-shows the notification now and again
	 * after ten seconds.
	 */
	public static final String NXSERVICE_FOREGROUND = "NxService.NXSERVICE_FOREGROUND";
	/**
	 * Handled by PersistentNotificationReceiver and also fired every five minutes by the data plan
	 * alarm set in buildNotification.
	 */
	public static final String NXSERVICE_PERSISTENT_NOTIFICATION = "NxService.PERSISTENT_NOTIFICATION";

	/**
	 * Set only when the manifest meta-data enables updates, so it stays null otherwise and
	 * onDestroy checks it before removing it.
	 */
	private UpdateListener updateListener;
	/**
	 * Listener instances are kept in fields so onDestroy can remove the same objects it added to
	 * the subscribers.
	 */
	private ReportListener2 reportListener;
	private ContentProviderListener contentProviderListener;
	private PermissionListener2 permissionListener;
	private UsageStatsListener usageStatsListener;
	private AppSettingsListener appSettingsListener;


	/**
	 * Both receivers stay null when setup stops early; onDestroy unregisters only the ones that
	 * were registered.
	 */
	private PersistentNotificationReceiver persistentReceiver;
	private BroadcastReceiver packageReceiver;
	/**
	 * Set only in the data plan branch of buildNotification; the default branch uses them to
	 * cancel the repeating alarm.
	 */
	private AlarmManager alarmManager;
	private PendingIntent alarmIntent;
	/**
	 * Runs the onCreate setup runnable and every onStartCommand runnable, so startIntentPending is
	 * only touched on this thread.
	 */
	private NxHandlerThread workerThread = new NxHandlerThread();

	/** core instance */
	private NxCore core = null;

	/**
	 * Restarts the foreground notification when background monitoring starts or stops.
	 */
	private BackgroundMonitoringListener backgroundListener = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * On Android O and later the service enters the foreground at once with a bare notification on
	 * a low-importance channel. If the notification manager is unavailable, no foreground call is
	 * made here. The rest of the setup is posted to the worker thread.
	 */
	@SuppressLint("InlinedApi")
	@Override
	public void onCreate() {
		super.onCreate();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final String id = "NXDROID_SERVICE_CHANNEL_ID";
			final String name = "Default";

			final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				final NotificationChannel notificationChannel = new NotificationChannel(id, name,
						NotificationManager.IMPORTANCE_LOW);
				notificationManager.createNotificationChannel(notificationChannel);
				// Placeholder with no content; restartForeground later replaces it under the same
				// NOTIFICATION_ID.
				final Notification notification = new Notification.Builder(this, id)
						.setAutoCancel(true)
						.build();
				startForeground(NOTIFICATION_ID, notification);
			}
		}

		// The thread is started before its looper is read, and its handler is assigned before the
		// first sendMessage call posts the setup runnable.
		workerThread.start();
		workerThread.handler = new Handler(workerThread.getLooper(), new NxHandlerCallback(workerThread));
		workerThread.sendMessage(new Runnable() {

			@Override
			public void run() {
				// check if at least an endpoint has been chosen
				boolean endPointDefined =
						getSharedPreferences("NxSettingsPrefs", 0).getString("server_end_point", null) != null;

				if (!endPointDefined) {
					// we have no configuration - stop here
					stopSelf();
					return;
				} else {
					// broadcast that permissions have to be checked
					Intent serviceStartedIntent = new Intent();
					// setPackage keeps the broadcast inside this app, as with every broadcast this
					// service sends.
					serviceStartedIntent.setAction(NXSERVICE_PERMISSIONS);
					serviceStartedIntent.setPackage(getApplicationContext().getPackageName());
					sendBroadcast(serviceStartedIntent);

					// The singleton is initialized in the passive edition before getInstance is
					// called.
					NxCore.init(getApplicationContext(), NxEdition.NxDroidPassive);
					core = NxCore.getInstance();
					core.appContext.logger.log("nxService: onCreate");

					// On an incompatible device the runnable returns with core set, but with no
					// listeners, receivers or core tasks started.
					if (!NxCore.isSdkAtLeast14()) {
						core.appContext.logger.log("nxService abort: device not compatible");
						// device not compatible
						return;
					} else {
						// The update listener is added only when the manifest's updateSystem
						// meta-data is true; the other listeners are always added.
						if (isUpdateSystemEnabled()) {
							updateListener = new UpdateListener();
							core.subscribers.updateAvailableSubscriber.addListener(updateListener);
						}
						reportListener = new ReportListener2();
						core.subscribers.reportSubscriber.add(reportListener);
						contentProviderListener = new ContentProviderListener();
						core.subscribers.contentProviderSubscriber.addListener(contentProviderListener);
						permissionListener = new PermissionListener2();
						core.subscribers.permissionSubscriber.addListener(permissionListener);
						usageStatsListener = new UsageStatsListener();
						core.subscribers.usageStatsSubscriber.addListener(usageStatsListener);
						backgroundListener = new BackgroundMonitoringListener();
						core.subscribers.backgroundMonitoringSubscriber.addListener(backgroundListener);
						appSettingsListener = new AppSettingsListener();
						core.subscribers.appSettingsSubscriber.addListener(appSettingsListener);


						// The CPU wake lock taken here is released in onDestroy.
						WakeLockManager.acquireCpuWakeLock(NxDroidService.this,
								"Service onCreate");

						// set up the core services for this service instance
						NxCore nxCore = core;
						// A fresh Services object bound to this service instance, plus a
						// single-threaded scheduler, are installed on the core before anything
						// uses them.
						nxCore.services = nxCore.new Services();
						nxCore.services.service = NxDroidService.this;
						nxCore.scheduler = Executors.newSingleThreadScheduledExecutor(new CoreThreadFactory(nxCore));
						nxCore.appContext.logger.log("NxDroid version number: " + NxCore.getVersionString());
						// Plus editions always use the GPS tracker. Other editions get the no-op
						// provider unless fine location permission is granted, in which case the
						// core picks its provider.
						if (NxCore.mode != NxEdition.NxDroidPlus && NxCore.mode != NxEdition.NxDroidPlusDebug) {
							if (!PermissionChecks.hasFineLocationPermission(nxCore.context)) {
								nxCore.services.locationTracker = NoopLocationProvider.getInstance();
								nxCore.appContext.logger.log("Location permissions not granted");
							} else {
								nxCore.updateLocationProvider();
							}
						} else {
							nxCore.services.locationTracker = GpsLocationTracker.getInstance();
							nxCore.appContext.logger.log("NxDroid+ use standard location");
						}

						// Under NxCore.lock, the stored end point is reconciled with NxConfig.
						// Example: last recorded config end point "A", config now "B": zips and
						// databases are deleted and legacy keys removed, then "B" and the config
						// company id are written and "B" becomes the last recorded value. On a
						// first run the last value is null, so nothing is wiped. When the config
						// end point is empty, the stored end point and company id (default 0) are
						// written back unchanged.
						synchronized (NxCore.lock) {
							SharedPreferences sharedPreferences =
									nxCore.services.service.getSharedPreferences("NxSettingsPrefs", 0);
							SharedPreferences.Editor editor = sharedPreferences.edit();
							boolean configHasEndPoint = !NxConfig.ServerEndPoint.equals("");
							String storedEndPoint = sharedPreferences.getString("server_end_point", null);
							int storedCompanyId = sharedPreferences.getInt("server_company_id", 0);
							String configEndPoint = NxConfig.ServerEndPoint;
							String lastConfigEndPoint =
									sharedPreferences.getString("last_server_end_point_in_nxconfig", null);
							// stored data belongs to another end point: wipe it
							if (lastConfigEndPoint != null && !lastConfigEndPoint.equals(configEndPoint)) {
								nxCore.appContext.logger.log(
										"Universal NxCore: EndPoint change detected. The databases will be deleted.");
								File zipsDir = nxCore.services.service.getDir("zips", 0);
								// The databases directory is taken as the sibling of the files
								// directory: the parent of getFilesDir() plus "/databases".
								File databasesDir = new File(
										nxCore.services.service.getFilesDir().getParent() + "/databases");
								nxCore.deleteFiles(zipsDir);
								nxCore.deleteFiles(databasesDir);
								SettingsStore.removeLegacyKeys(editor);
							}
							if (configHasEndPoint) {
								editor.putString("server_end_point", NxConfig.ServerEndPoint);
								editor.putInt("server_company_id", NxConfig.ServerCompanyId);
							} else {
								editor.putString("server_end_point", storedEndPoint);
								editor.putInt("server_company_id", storedCompanyId);
							}
							editor.putString("last_server_end_point_in_nxconfig", NxConfig.ServerEndPoint);
							// commit writes synchronously, so the settings are on disk before the
							// persistence store is opened below.
							editor.commit();
						}

						// Persistence is opened before the client, core tasks and data store are
						// initialized, and all of these run before any monitor or receiver is
						// registered.
						nxCore.persistenceStore.open();
						nxCore.ensureClient();
						nxCore.coreTasks.init();
						nxCore.dataStore.init();

						ConnectivityMonitor connectivityMonitor = nxCore.eventServices.connectivityMonitor;
						// Registered on the core's context; onDestroy undoes this through
						// connectivityMonitor.unregister().
						IntentFilter connectivityFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
						connectivityMonitor.core.context.registerReceiver(connectivityMonitor, connectivityFilter);

						// Battery monitoring and KPI collection are skipped when
						// NxConfig.EasyTaxiMode is set.
						if (!NxConfig.EasyTaxiMode) {
							SystemKpisTask systemKpisTask = nxCore.services.bundle.systemKpisTask;
							// Stopping before starting restarts a collector left from an earlier
							// run instead of starting it twice; it is skipped when no collector
							// exists.
							if (systemKpisTask.kpiCollector != null) {
								systemKpisTask.kpiCollector.stop();
								systemKpisTask.kpiCollector.start();
							}

							BatteryMonitor batteryMonitor = nxCore.eventServices.batteryMonitor;
							// The battery receiver takes power connect and disconnect, battery
							// changed, and its own drainage action.
							IntentFilter batteryFilter = new IntentFilter();
							batteryFilter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
							batteryFilter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
							batteryFilter.addAction("com.swissmobilitysolutions.batterydrainage");
							batteryFilter.addAction("android.intent.action.BATTERY_CHANGED");
							batteryMonitor.context.registerReceiver(batteryMonitor.receiver, batteryFilter);
							// Drainage samples start empty on every setup.
							batteryMonitor.drainageWindow = new LinkedList<>();
							Intent drainageIntent = new Intent("com.swissmobilitysolutions.batterydrainage");
							drainageIntent.setPackage(batteryMonitor.context.getPackageName());
							// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for
							// this package. cancelAlarm is called before startAlarm so that, after
							// reading the current battery state, only one drainage alarm is
							// active.
							batteryMonitor.alarmIntent = PendingIntent.getBroadcast(batteryMonitor.context, 0,
									drainageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
							batteryMonitor.cancelAlarm();
							batteryMonitor.readBatteryState(batteryMonitor.context);
							batteryMonitor.startAlarm();
						}

						AppOpsWatcher appOpsWatcher = nxCore.eventServices.appOpsWatcher;
						// App-op watching needs Lollipop or later. It watches the usage-stats op
						// for this package and reports through the watcher's listener.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							Context watcherContext = appOpsWatcher.core.context;
							((AppOpsManager) watcherContext.getSystemService(Context.APP_OPS_SERVICE))
									.startWatchingMode("android:get_usage_stats", watcherContext.getPackageName(),
											appOpsWatcher.listener);
						}

						nxCore.coreTasks.services.networkService.init();

						// The conflicting-app check is only logged, and only when a current client
						// is registered; otherwise the skip is logged.
						if (nxCore.persistence.clientRegistry.getCurrentClient() != null) {
							nxCore.appContext.logger.log("Slave check: conflicting SDK app installed: " + MultiSdkChecker.hasConflictingApp(nxCore.context));
						} else {
							nxCore.appContext.logger.log("Slave Check cant not be done!! Client is not available yet!");
						}

						// The card wall is built from the raw card_preferences resource read as
						// text.
						WallManager.create(core, readRawResource(core.context, R.raw.card_preferences));

						persistentReceiver = new PersistentNotificationReceiver();
						IntentFilter receiverFilter = new IntentFilter();
						receiverFilter.addAction(NXSERVICE_PERSISTENT_NOTIFICATION);
						receiverFilter.addAction(NXSERVICE_FOREGROUND);
						// The receiver also checks that each intent names this package explicitly.
						registerReceiver(persistentReceiver, receiverFilter);

						// The phone's package broadcasts feed the package events. An update also
						// sends a removal and an addition marked as replacing: it counts once, as
						// updated (a null message publishes nothing).
						packageReceiver = new BroadcastReceiver() {
							@Override
							public void onReceive(Context context, Intent intent) {
								// Example: data "package:com.example.app" gives the package name
								// "com.example.app" as its scheme-specific part. An install that
								// is not replacing publishes ADDED, and an uninstall that is not
								// replacing publishes REMOVED.
								String action = intent.getAction();
								core.subscribers.packageEventsSubscriber.publish(
										Intent.ACTION_PACKAGE_REPLACED.equals(action) ? PackageEventsSubscriber.Message.UPDATED
												: intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) ? null
												: Intent.ACTION_PACKAGE_ADDED.equals(action) ? PackageEventsSubscriber.Message.ADDED
												: PackageEventsSubscriber.Message.REMOVED,
										intent.getData().getSchemeSpecificPart());
							}
						};
						IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
						packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
						packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
						// These package broadcasts carry package: URIs, so without this data
						// scheme the filter would match none of them.
						packageFilter.addDataScheme("package");
						registerReceiver(packageReceiver, packageFilter);

						core.services.service = NxDroidService.this;

						// Replaces the bare O+ notification with the configured one, now and again
						// after ten seconds.
						restartForeground();

						startCore();

						// Lets the next start command handled on the worker thread read the start
						// intent's extras once.
						startIntentPending = true;

						PushTopicSync.syncTopics();
					}
				}
			}
		});

	}

	/**
	 * Written and read only inside worker-thread runnables.
	 */
	private boolean startIntentPending = false;

	@Override
	public void onDestroy() {
		if (core != null) {

			// Uses the same monitor as restartForeground, so the timer is not replaced while it is
			// being cancelled and no delayed update fires after teardown.
			synchronized (this) {
				if (foregroundTimer != null) {
					foregroundTimer.cancel();
					foregroundTimer = null;
				}
			}

			NotificationManager notificationManager =
				(NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
			// Cancels every notification of this app, not only NOTIFICATION_ID.
			if (notificationManager != null) {
				notificationManager.cancelAll();
			}

			core.appContext.logger.log("nxService: stop");


			core.scheduleCoreTick();
			core.appContext.logger.log("nxService: onDestroy");
			// Each listener added in setup is removed using the instance kept in its field.
			core.subscribers.backgroundMonitoringSubscriber.removeListener(backgroundListener);

			core.subscribers.reportSubscriber.remove(reportListener);
			core.subscribers.contentProviderSubscriber.removeListener(contentProviderListener);
			core.subscribers.permissionSubscriber.removeListener(permissionListener);
			core.subscribers.usageStatsSubscriber.removeListener(usageStatsListener);
			core.subscribers.appSettingsSubscriber.removeListener(appSettingsListener);


			// Null checks cover setups that returned before the receivers were registered.
			if (persistentReceiver != null) {
				unregisterReceiver(persistentReceiver);
			}
			if (packageReceiver != null) {
				unregisterReceiver(packageReceiver);
			}

			if (updateListener != null) {
				// unregister this listener only if it was previously defined!
				core.subscribers.updateAvailableSubscriber.removeListener(updateListener);
			}

			core.stopAll();

			// release the card wall
			WallManager wallManager = WallManager.getInstance();
			if (wallManager != null) {
				CardAgent cardAgent = wallManager.logicManager;
				cardAgent.scheduler.shutdown();
				cardAgent.scheduler.purge();
				cardAgent.cards.clear();
				cardAgent.periodics.clear();
				wallManager.executor.shutdown();
				wallManager.executor.purge();
				wallManager.cardExecutor.shutdown();
				wallManager.cardExecutor.purge();
				wallManager.purgeTimer.cancel();
				wallManager.purgeTimer.purge();
				wallManager.purgeTimer = null;
				wallManager.coreContext.subscribers.packageEventsSubscriber.removeListener(wallManager.packageTracker);
				TaskKillerUpdater taskKillerUpdater = wallManager.scheduler;
				// The task killer timer may never have been created, so it is cancelled only when
				// present.
				if (taskKillerUpdater.timer != null) {
					taskKillerUpdater.timer.cancel();
					taskKillerUpdater.timer.purge();
					taskKillerUpdater.timer = null;
				}
				wallManager.scheduler = null;
				// Each connector is stopped before the map is cleared and dropped.
				for (AbstractConnector connector : wallManager.monitors.values()) {
					connector.stop();
				}
				wallManager.monitors.clear();
				wallManager.monitors = null;
				wallManager.cardLogics.clear();
				wallManager.cardLogics = null;
				wallManager.cardDbLogics.clear();
				wallManager.cardDbLogics = null;
				wallManager.logicManager = null;
				WallManager.instance = null;
			}

			// release the core singleton
			NxCore releasedCore = core;
			try {
				releasedCore.appContext.logger.log("Releasing singleton");
				releasedCore.eventServices.connectivityMonitor.unregister();
				releasedCore.persistenceStore.close();
				releasedCore.coreTasks.clear();
				releasedCore.cacheManager.disable();
				NxCore.Subscribers subscribers = releasedCore.subscribers;
				subscribers.serverCommSubscriber.clearListeners();
				subscribers.cacheSubscriber.clearListeners();
				subscribers.connectivityTestSubscriber.clearListeners();
				subscribers.jobListSubscriber.clearListeners();
				subscribers.uploadLogsSubscriber.clearListeners();
				subscribers.serverHeatMapsSubscriber.clearListeners();
				subscribers.backgroundMonitoringSubscriber.clearListeners();
				subscribers.updateAvailableSubscriber.clearListeners();
				subscribers.processSubscriber.clearListeners();
				subscribers.contentProviderSubscriber.clearListeners();
				subscribers.jobExecutorAgentSubscriber.clear();
				subscribers.reportSubscriber.clear();
				subscribers.permissionSubscriber.clearListeners();
				subscribers.appSettingsSubscriber.clearListeners();
				subscribers.logAgentSubscriber.clear();
				subscribers.usageStatsSubscriber.clearListeners();
				releasedCore.monitorStore.cancelScheduledNotifications();
				releasedCore.log.applySettings(false, false);
				FileCache fileCache = releasedCore.eventServices.fileCache;
				// Each cached file is closed while holding the map's lock. Errors are ignored per
				// file, so one failing close does not stop the others.
				synchronized (fileCache.files) {
					for (RandomAccessFile file : fileCache.files.values()) {
						if (file != null) {
							try {
								file.close();
							} catch (Exception e) {
							}
						}
					}
				}
				// Loggers are closed last in the try, after logging settings were applied with
				// both flags false.
				LoggerRegistry appContext = releasedCore.appContext;
				appContext.mainLogger.close();
				appContext.qcDiagLogger.close();
				appContext.qcDiagDecoderLogger.close();
				appContext.locationLogger.close();
				appContext.radioLogger.close();
				appContext.pcapLogger.close();
				appContext.cdmaLogger.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				releasedCore.scheduler = null;
				releasedCore.services.locationTracker = null;
				releasedCore.services = null;
				releasedCore.eventServices = null;
				releasedCore.cacheManager = null;
				releasedCore.permissions = null;
				releasedCore.persistence = null;
				releasedCore.subscribers = null;
				releasedCore.monitorStore = null;
				releasedCore.log = null;
				releasedCore.context = null;
				releasedCore.appContext = null;
				// Clears the static singleton so the next onCreate runs NxCore.init against a
				// fresh state.
				NxCore.instance = null;
				WakeLockManager.reset();
				WakeLockManager.releaseCpuWakeLock("Releasing singleton");
			}

			// Later runnables then see no core, and onStartCommand skips its work.
			core = null;

			// broadcast that the service was destroyed
			Intent stopIntent = new Intent();
			stopIntent.setAction(NXSERVICE_DESTROYED);
			stopIntent.setPackage(getApplicationContext().getPackageName());
			sendBroadcast(stopIntent);
		}

		// These steps run even when no core was set up: the worker looper stops and the wake lock
		// is released.
		workerThread.quit();
		WakeLockManager.releaseCpuWakeLock("NxDroidService destroyed!");

		super.onDestroy();
	}

	/**
	 * All work is posted to the worker thread. START_STICKY asks the system to recreate the
	 * service after it is killed, in which case startIntent may be null.
	 */
	@Override
	public int onStartCommand(final Intent startIntent, final int flags, final int startId) {

		workerThread.sendMessage(new Runnable() {

			@Override
			public void run() {
				// broadcast
				Intent serviceStartedIntent = new Intent();
				serviceStartedIntent.setPackage(getPackageName());
				serviceStartedIntent.setAction(NXSERVICE_STARTED);
				sendBroadcast(serviceStartedIntent);

				if (core != null) {
					// Example: after setup, extras {"poweron": true} log the event and resume the
					// recorder after shutdown, while {"wakeup": true} only logs. When both keys
					// are present, only poweron is checked. A null intent or an intent without
					// extras still clears the flag.
					if (startIntentPending) {
						if (startIntent != null) {
							Bundle bundle = startIntent.getExtras();
							if (bundle != null) {
								if (bundle.containsKey("poweron")) {
									if (bundle.getBoolean("poweron") == true) {
										core.appContext.logger.log("SYSTEM POWER ON detected");
										core.coreTasks.recorder.resumeAfterShutdown();
									}
								} else if (bundle.containsKey("wakeup")) {
									if (bundle.getBoolean("wakeup") == true) {
										core.appContext.logger.log("Remote WAKE UP detected");
									}
								}
							}

						}
						startIntentPending = false;

					}
					// Runs on every start command once a core exists, not only on the first.
					NxCore.updateActiveState();

				}
			}
		});

		return Service.START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@SuppressWarnings("deprecation")
	final void showNotification(Notification notification) {
		final NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (notification != null) {
			if (useNotifyAsUser) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					try {
						final Class NotificationManagerClass = Class
								.forName("android.app.NotificationManager");
						final java.lang.reflect.Method method = NotificationManagerClass.getMethod(
								"notifyAsUser", String.class, int.class, Notification.class,
								UserHandle.class);
						method.invoke(notificationManager, null, NOTIFICATION_ID, notification,
								android.os.Process.myUserHandle());
					} catch (Exception e) {
						useNotifyAsUser = false;
						core.appContext.logger.log("Permanent Notification method 1 failed");
					}
				} else {
					useNotifyAsUser = false;
				}
			}
			if (!useNotifyAsUser) {
				try {
					notificationManager.notify(NOTIFICATION_ID, notification);
				} catch (Exception e) {
					core.appContext.logger.log("Permanent Notification method 2 failed");
					// If plain notify throws, the service leaves the foreground and cancels the
					// slot. It re-enters the foreground only when foreground priority and passive
					// module are both still set.
					try {
						stopForeground(true);
						notificationManager.cancel(NOTIFICATION_ID);
						if (SettingsStore.getStartServiceWithForegroundPriority(this)
								&& SettingsStore.isPassiveModule(this)) {
							startForeground(NOTIFICATION_ID, notification);
						}
					} catch (Exception e2) {
						core.appContext.logger.log("Permanent Notification method 3 failed");
					}
				}
			}
		} else {
			notificationManager.cancel(NOTIFICATION_ID);
		}
	}

	/**
	 * Starts true; once cleared it stays false for this service instance.
	 */
	private boolean useNotifyAsUser = true;

	/**
	 * Returns null after stopForeground(true) unless foreground priority and passive module are
	 * both set, and showNotification then cancels the slot. Otherwise the permanent notification
	 * type picks the builder, and the service goes foreground with the result.
	 */
	final Notification buildNotification() {
		Notification notification = null;
		if (SettingsStore.getStartServiceWithForegroundPriority(this)
				&& SettingsStore.isPassiveModule(this)) {
			int permanentNotificationId = SettingsStore.getPermanentNotification();
			BaseNotification builder = null;
			switch (permanentNotificationId) {
			// Any type other than PermanentNotificationType.two shows the empty notification and
			// cancels a data plan alarm set earlier.
			default:
				// Cancel DataPlanNotification
				if (alarmManager != null && alarmIntent != null) {
					alarmManager.cancel(alarmIntent);
				}
				builder = new EmptyNotification(this);
				break;
			case PermanentNotificationType.two:
				// Start DataPlanNotification
				builder = new DataPlanNotification(this);
				alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
				Intent intent = new Intent(NXSERVICE_PERSISTENT_NOTIFICATION);
				intent.setPackage(getPackageName());
				// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on each
				// call, so setting the alarm again replaces the previous one rather than adding a
				// second.
				alarmIntent = PendingIntent.getBroadcast(this, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				// 5 * 60 * 1000 = 300000 ms. The first trigger is 300000 ms after now on the
				// elapsed clock, then it repeats inexactly. ELAPSED_REALTIME does not wake the
				// device.
				long interval = 5 * 60 * 1000;// 5min
				long triggerTime = SystemClock.elapsedRealtime() + interval;
				alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, triggerTime,
						interval, alarmIntent);
				break;
			}

			notification = builder.build();
			startForeground(NOTIFICATION_ID, notification);
		} else {
			stopForeground(true);
		}

		return notification;
	}

	public final void updateNotification() {
		// Rebuilds and shows the notification once, with no delayed repeat; used by the alarm
		// receiver and the settings listener.
		showNotification(buildNotification());
	}

	/**
	 * Guarded by this service's monitor in restartForeground and onDestroy.
	 */
	private Timer foregroundTimer = null;

	// shows the notification now and once more after 10 seconds
	private synchronized void restartForeground() {
		// Called from the setup runnable, the persistent receiver and the background monitoring
		// listener; synchronized so concurrent calls do not leave two timers.
		showNotification(buildNotification());

		// A new Timer is made on each call, replacing the previous one. The delayed update runs on
		// that timer's thread, not on the worker thread.
		if (foregroundTimer != null) {
			foregroundTimer.cancel();
		}
		foregroundTimer = new Timer();
		foregroundTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				showNotification(buildNotification());
			}
		}, 10 * 1000);
	}

	/**
	 * Requires core to be set: starts the core's alarm service, then refreshes the active state.
	 */
	private void startCore() {
		core.appContext.logger.log("nxService: start");
		core.coreTasks.services.alarmService.start();
		NxCore.updateActiveState();
	}

	/**
	 * Reads the resource line by line, appending '\n' after each line. Example: contents "a\nb"
	 * give "a\nb\n". If an IOException occurs, the text read so far is returned.
	 */
	private static String readRawResource(Context context, int resourceID) {
		InputStream inputStream = context.getResources().openRawResource(resourceID);
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

		StringBuilder sb = new StringBuilder();

		String line = null;

		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
		} catch (IOException e) {
			// okay
		}

		return sb.toString();
	}

	/**
	 * Reads the manifest meta-data flag updateSystem for this package. A missing meta-data bundle,
	 * a missing key or an unknown package all yield false.
	 */
	private boolean isUpdateSystemEnabled() {

		try {
			ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);

			Bundle bundle = app.metaData;

			Boolean updateSystem = bundle != null && bundle.getBoolean("updateSystem");

			return (updateSystem != null) ? updateSystem : false;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}

	}

	/**
	 * Acts only on intents that explicitly name this package and carry an action; intents sent
	 * without setPackage are ignored. The data plan alarm intent sets the package, so it passes.
	 */
	public class PersistentNotificationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String pack = intent.getPackage();
			if (pack != null && context.getPackageName().equals(pack) && action != null) {
				if (action.equals(NXSERVICE_PERSISTENT_NOTIFICATION)) {
					updateNotification();
				} else if (action.equals(NXSERVICE_FOREGROUND)) {
					restartForeground();
				}
			}
		}
	};

	/**
	 * Every settings callback refreshes the notification, whatever value or type changed.
	 */
	public final class AppSettingsListener implements AppSettingsSubscriber.Listener {

		@Override
		public void onValueChanged(long value, int type) {
			updateNotification();
		}

		@Override
		public void onSettingsChanged() {
			updateNotification();
		}

		@Override
		public void onSettingsReset() {
			updateNotification();
		}
	}

	/**
	 * Both a start and a stop of background monitoring show the notification now and again after
	 * ten seconds.
	 */
	private final class BackgroundMonitoringListener implements BackgroundMonitoringSubscriber.Listener {

		@Override
		public void onBackgroundMonitoringStarted() {
			restartForeground();
		}

		@Override
		public void onBackgroundMonitoringStopped() {
			restartForeground();
		}

	}

	/**
	 * Relays the provider result string to this package under the PROVIDER_URI extra.
	 */
	private final class ContentProviderListener implements
			ContentProviderSubscriber.Listener {

		@Override
		public void onContentProviderAvailable(String contentProviderAvailableResult) {

			Context context = getApplicationContext();

			Intent intent = new Intent();
			intent.setAction("NxService.NXDROID_CONTENT_PROVIDER_AVAILABLE");
			intent.setPackage(context.getPackageName());
			intent.putExtra("PROVIDER_URI", contentProviderAvailableResult);
			context.sendBroadcast(intent);

		}

	}

	/**
	 * Relays the requested manifest permissions array to this package under the PERMISSION_TYPE
	 * extra.
	 */
	private final class PermissionListener2 implements PermissionSubscriber.Listener {

		@Override
		public void onPermissionsResult(String[] manifestPermission) {

			Context context = getApplicationContext();

			Intent intent = new Intent();
			intent.putExtra("PERMISSION_TYPE", manifestPermission);
			intent.setAction("NxService.NXDROID_PERMISSION_REQUEST");
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);

		}
	}

	/**
	 * Only event reports are forwarded, converted by ReportFactory and sent under EVENT_REPORT;
	 * the other callbacks do nothing.
	 */
	private final class ReportListener2 implements ReportSubscriber.Listener {

		@Override
		public void onJobListChanged() {
		}

		@Override
		public void onCallListChanged() {
		}

		@Override
		public void onEventReport(ReportEvent event) {

			Context context = getApplicationContext();

			EventReport eventReport = ReportFactory.createEventReport(event);

			// Broadcasting
			Intent intent = new Intent();
			intent.setAction("NxService.NXDROID_NEW_EVENT");
			intent.setPackage(context.getPackageName());
			intent.putExtra("EVENT_REPORT", eventReport);

			// Forward report to receiver
			context.sendBroadcast(intent);
		}

		@Override
		public void onTaskReport(ReportTask reportTask) {
		}

		@Override
		public void onFeedbackListChanged() { }

	}

	/**
	 * Relays each update lifecycle step to this package as its own broadcast action.
	 */
	private final class UpdateListener implements UpdateAvailableSubscriber.Listener {

		@Override
		public void onUpdateAvailable(String version, String url, Integer size) {

			Context context = getApplicationContext();
			// size is unboxed to int, so callers must pass a non-null size.
			int updateSize = size;

			Intent intent = new Intent();
			intent.setAction("NxService.NXDROID_UPDATE_AVAILABLE");
			intent.setPackage(context.getPackageName());
			intent.putExtra("VERSION_NAME", version);
			intent.putExtra("UPDATE_URL", url);
			intent.putExtra("UPDATE_SIZE", updateSize);
			context.sendBroadcast(intent);

		}

		@Override
		public void onUpdateFailed(String error) {

			Context context = getApplicationContext();

			Intent intent = new Intent();
			intent.setAction("NxService.NXDROID_UPDATE_FAILED");
			intent.setPackage(context.getPackageName());
			// The failure text is sent under the VERSION_NAME key.
			intent.putExtra("VERSION_NAME", error);
			context.sendBroadcast(intent);

		}

		@Override
		public void onUpdateReady(String version, String filename) {

			Context context = getApplicationContext();

			Intent intent = new Intent();
			intent.setAction("NxService.NXDROID_UPDATE_READY");
			intent.setPackage(context.getPackageName());
			intent.putExtra("VERSION_NAME", version);
			intent.putExtra("UPDATE_FILENAME", filename);
			context.sendBroadcast(intent);

			// flush any pending reports
			try {
				// Pending work is flushed through the singleton after the ready broadcast is sent.
				// A failure is only logged, so the broadcast stands either way.
				NxCore.getInstance().coreTasks.flush();
			} catch (Exception e) {
				NxCore.getInstance().appContext.logger
						.log("Exception flushing daos because of an update: " + e);
			}

		}

		@Override
		public void onDownloadProgress(String version, Integer size, Integer progress) {

			Context context = getApplicationContext();
			// size and progress are both unboxed, so neither may be null.
			int updateSize = size;
			int updateProgress = progress;

			Intent intent = new Intent();
			intent.setAction("NxService.NXDROID_UPDATE_PROGRESS");
			intent.setPackage(context.getPackageName());
			intent.putExtra("VERSION_NAME", version);
			intent.putExtra("UPDATE_SIZE", updateSize);
			intent.putExtra("UPDATE_PROGRESS", updateProgress);
			context.sendBroadcast(intent);

		}

	}

	private final class UsageStatsListener implements UsageStatsSubscriber.Listener {
		/**
		 * Relays the package whose usage stats changed to this package under PACKAGE_NAME.
		 */
		@Override
		public void onUsageStatsChanged(String packageName) {
			Context context = getApplicationContext();
			Intent intent = new Intent();
			intent.setAction("NxService.NXDROID_USAGE_STATS");
			intent.putExtra("PACKAGE_NAME", packageName);
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}
	}


}
