/*
 * A diagnostics panel built entirely in code as a vertical list of label and value rows, action
 * buttons and checkbox toggles. The label rows show device identity, build flags and server
 * status. Two AsyncTasks copy the app's databases and private folders out to external storage, or
 * pull them back in. After a pull, the user ids of registered clients and the data plan IMSIs are
 * rewritten, and the user is asked to restart. refreshStatus fills the status rows by finding the
 * value view with id 20. It runs once during construction and again on the UI thread whenever the
 * server listener reports that an upload or a configuration refresh has ended. Both listeners are
 * registered in the constructor and removed in onDetachedFromWindow.
 */
package ch.dorlevan.nxdroid.lib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ch.dorlevan.nxdroid.core.Constants;
import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.model.TriggerType;
import ch.dorlevan.nxdroid.core.persistence.MainDatabase;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.Client.Status;
import ch.dorlevan.nxdroid.core.persistence.entities.Config;
import ch.dorlevan.nxdroid.core.persistence.entities.Session;
import ch.dorlevan.nxdroid.core.service.CoreServiceLogic;
import ch.dorlevan.nxdroid.core.util.FileStore;
import ch.dorlevan.nxdroid.lib.events.listener.LogWriterAgentListener;
import ch.dorlevan.nxdroid.lib.events.listener.ServerCommListener;
import ch.dorlevan.nxdroid.wall.persistence.CardDatabase;
import ch.dorlevan.nxdroid.wall.persistence.entity.card.ConfigureDataPlanEntity;
import ch.dorlevan.persistence.ReflectiveDefinition;
import ch.dorlevan.persistence.Repository;
import ch.dorlevan.persistence.sqlite.SqliteTable;
import ch.dorlevan.util.Strings;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Package-private LinearLayout that builds all of its children in the constructor; there is no XML
 * layout behind it.
 */
final class DiagnosticsView extends LinearLayout {

	/**
	 * Core singleton captured when the view is created; the tasks, listeners and buttons reach all
	 * app state through it.
	 */
	private NxCore core = NxCore.getInstance();

	/**
	 * Used to build every child view. It is also cast to Activity for permission requests and for
	 * the restart dialog, so those paths need an Activity context.
	 */
	Context context;
	/**
	 * Indeterminate spinner, shown only while the log writer agent is running.
	 */
	private ProgressBar progressBar;
	private LogWriterListener logWriterListener;
	private ServerRefreshListener serverCommListener;
	/**
	 * Status rows are kept in fields so refreshStatus can rewrite their value text in place
	 * instead of rebuilding them.
	 */
	private ViewGroup nextSendView, lastResponseView, timezoneView, lastAttemptView, nextRetryView, passiveSessionsView,
			feedbackSessionsView, oneButtonSessionsView, qosSessionsView, serverVTtlView, serverGTtlView,
			nextScheduledVView, nextScheduledGView;

	/**
	 * Restores data from external storage. pullDatabases runs on a background thread, and
	 * onPostExecute then offers a restart on the UI thread.
	 */
	final class PullDatabasesTask extends AsyncTask<Object, Void, Boolean> {

		/**
		 * Returns true only if the user id resolves and every copy step succeeds; the client and
		 * data plan rewrites that follow do not change the result.
		 */
		final private Boolean pullDatabases() {

			boolean successf = false;
			// A core tick is requested and then a one-second pause passes before the persistence
			// store is closed; an interrupted sleep is only logged and the pull continues.
			core.scheduleCoreTick();
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				core.appContext.debugLog.log(e);
			}
			core.persistenceStore.close();
			// get userid
			String newUserId = core.persistence.clientRegistry
					.resolveUserId(NxCore.getInstance().locationProvider.getImsi());
			// A null user id from the IMSI lookup skips all copying, logs a missing SIM to the
			// status log and returns false.
			if (newUserId != null) {

				FileStore fs = new FileStore(Constants.appName);

				Context c = DiagnosticsView.this.context;

				boolean success = false;
				// If external storage is not writable, success stays false and the error branch
				// below is taken.
				if (FileStore.isExternalStorageWritable(c)) {

					// databases
					File targetPath = new File(Environment.getExternalStorageDirectory(),
							fs.folderName + File.separator + "databases");

					// list returns null when the folder is absent. The loop is then skipped,
					// success stays false, and the whole pull fails even if the later folder
					// copies succeed. An empty folder also leaves success false.
					String[] files = targetPath.list(fs.new ExtensionFilter("sqlite"));

					String nxOldName = null;
					if (files != null) {
						for (String fileName : files) {
							String newName = fileName;
							// Only the first coverage file is re-keyed. For example,
							// NxDroidCoverage-123.sqlite with user id 456 is backed up as
							// original_NxDroidCoverage-123.sqlite and renamed to
							// NxDroidCoverage-456.sqlite, then copied under that name. The backup
							// is not visited because files was listed before it was created.
							if (nxOldName == null && fileName.startsWith("NxDroidCoverage-")) {

								// keep a copy of the original and import it under the current user id
								fs.copyFile(targetPath, targetPath, fileName, "original_" + fileName);
								newName = "NxDroidCoverage-" + newUserId + ".sqlite";
								File oldFile = new File(targetPath, fileName);
								File targetFile = new File(targetPath, newName);
								oldFile.renameTo(targetFile);
								nxOldName = newName;
							}
							// Each file is copied into the app's database area under newName. The
							// first failed copy ends the loop and leaves success false.
							success = fs.new DatabaseCopier(c, newName).copyTo(targetPath);
							if (!success) {
								break;
							}
						}

						// The renamed copy on external storage is deleted and the original_ backup
						// is renamed back. Continuing the example, the folder again holds
						// NxDroidCoverage-123.sqlite.
						if (nxOldName != null) {
							// rename it
							String[] files2 = targetPath.list(fs.new ExtensionFilter("sqlite"));

							if (files2 != null) {
								for (String fileName : files2) {
									if (fileName.equalsIgnoreCase(nxOldName)) {
										File oldFile = new File(targetPath, fileName);
										oldFile.delete();
									} else if (fileName.startsWith("original_NxDroidCoverage-")) {
										File oldFile = new File(targetPath, fileName);
										File targetFile = new File(targetPath,
												fileName.replace("original_", ""));
										oldFile.renameTo(targetFile);
									}
								}
							}
						}
					}

					// Zip files go into the private "zips" directory, which getDir creates if
					// needed. The logs and shared_prefs copies below pass a null filter instead of
					// an extension.
					File targetPath2 = c.getDir("zips", Context.MODE_PRIVATE);
					boolean success2 = fs.copyDirectory(
							new File(Environment.getExternalStorageDirectory(),
									fs.folderName + File.separator + "zips"),
							targetPath2, "zip");

					File targetPath3 = c.getDir("logs", Context.MODE_PRIVATE);
					boolean success3 = fs.copyDirectory(
							new File(Environment.getExternalStorageDirectory(),
									fs.folderName + File.separator + "logs"),
							targetPath3, null);

					// shared_prefs sits beside the files directory, inside the app's data
					// directory.
					File targetPath4 = new File(c.getFilesDir().getParentFile().getPath(), "shared_prefs");
					boolean success4 = fs.copyDirectory(
							new File(Environment.getExternalStorageDirectory(),
									fs.folderName + File.separator + "shared_prefs"),
							targetPath4, null);

					// The pull counts as successful only when the database loop and all three
					// folder copies succeed.
					success = success && success2 && success3 && success4;
				}

				// The copied main database is opened and every client with status Registered gets
				// the new user id. Clients with any other status are logged and left unchanged.
				if (success) {
					core.appContext.debugLog.log("Databases copied from SD card");

					// correct user id of all registered clients!
					String imsi2 = newUserId;

					MainDatabase mdb = new MainDatabase();
					mdb.open();

					Repository<Client> clientTable = new SqliteTable<Client>(mdb,
							new ReflectiveDefinition<Client>(Client.class));

					List<Client> clients = clientTable.findAll();
					for (Client client : clients) {
						String userId = client.getUserId();

						if (client.getStatus() == Client.Status.Registered) {
							client.setUserId(imsi2);
							clientTable.cache(client);

							core.appContext.debugLog.log(
									String.format("Updated client %s -> %s", new Object[] { userId, imsi2 }));
						} else {
							core.appContext.debugLog
									.log(String.format("Skipped client %s (status %s)",
											new Object[] { userId, client.getStatus().toString() }));
						}
					}

					mdb.onOpen();

					CardDatabase cardDb = new CardDatabase(DiagnosticsView.this.context);
					cardDb.openDatabase();
					Repository<ConfigureDataPlanEntity> dataplansTable = new SqliteTable<ConfigureDataPlanEntity>(
							cardDb, new ReflectiveDefinition<ConfigureDataPlanEntity>(ConfigureDataPlanEntity.class));

					// SIMIdent is set only when the IMSI is null or at least 14 characters long.
					// Any shorter IMSI leaves it null, and the data plans are left untouched.
					String IMSI = core.locationProvider.getImsi();
					String SIMIdent = null;
					if (IMSI == null || IMSI.length() >= 14) {
						SIMIdent = Strings.normalize(IMSI);

					}

					if (SIMIdent != null) {
						List<ConfigureDataPlanEntity> findAll = dataplansTable.findAll();
						// Only data plans that already carry a non-empty IMSI are overwritten with
						// SIMIdent; entries without one keep their empty or null value.
						for (ConfigureDataPlanEntity entity : findAll) {
							String IMSI2 = entity.getIMSI();
							if (IMSI2 != null && IMSI2.length() > 0) {
								entity.setIMSI(SIMIdent);
								dataplansTable.cache(entity);

								core.appContext.debugLog
								.log(String.format("Updated dataplan IMSI %s -> %s", new Object[] { IMSI2, SIMIdent }));

							}
						}

					}

					// Reached only after a fully successful copy; the rewrite loops above do not
					// affect this flag.
					successf = true;

				} else {
					core.appContext.debugLog.log("Error while pulling databases");
				}

			} else {
				core.appContext.statusLog.log("Error: SIM card not detected");
			}

			return successf;
		}

		/**
		 * Logs the outcome to the status log. On success it shows a dialog whose Restart button
		 * finishes the task's activities and exits the process with code 0. finishAffinity is used
		 * from API 16 and finish on older versions.
		 */
		@Override
		public final void onPostExecute(Boolean result) {

			// Unboxing is safe here because pullDatabases always returns a boxed primitive, never
			// null.
			boolean copied = result;
			if (copied == false) {
				DiagnosticsView.this.core.appContext.statusLog.log("Error while pulling databases");
			} else {
				DiagnosticsView.this.core.appContext.statusLog.log("Databases copied from SD card");
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(DiagnosticsView.this.context)
						.setTitle("Restart required").setMessage("NxDroid needs to restart to reload Databases");
				DialogInterface.OnClickListener restartListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							((Activity) DiagnosticsView.this.context).finishAffinity();
						} else {
							((Activity) DiagnosticsView.this.context).finish();
						}
						Runtime.getRuntime().exit(0);

					}

				};
				builder.setPositiveButton("Restart", restartListener);

				builder.create().show();
			}
		}

		/**
		 * Runs the whole pull off the UI thread; pullDatabases sleeps and does file and database
		 * work.
		 */
		@Override
		public final Boolean doInBackground(Object... params) {

			return pullDatabases();

		}

		/**
		 * Announces the pull on the UI thread before the background work starts.
		 */
		@Override
		public final void onPreExecute() {
			DiagnosticsView.this.core.appContext.statusLog.log("Pulling database...");
		}
	}

	/**
	 * Counterpart to the pull: copies the app's databases, private folders and shared preferences
	 * out to external storage.
	 */
	private final class DumpDatabasesTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		public final Boolean doInBackground(Void... params) {

			FileStore fs = new FileStore(Constants.appName);

			Context c = DiagnosticsView.this.context;

			boolean success = false;
			// If external storage is not writable, nothing is copied and false is returned.
			if (FileStore.isExternalStorageWritable(c)) {
				// databases
				File targetPath = new File(Environment.getExternalStorageDirectory(),
						fs.folderName + File.separator + "databases");

				// Copies the whole database directory, taken as the parent of NxDroid.sqlite,
				// filtering on the sqlite extension.
				success = fs.copyDirectory(
						c.getDatabasePath("NxDroid.sqlite").getParentFile(),
						targetPath, "sqlite");

				// The zips, logs, dump and profiling folders are handed to backupDirectory. The
				// pull task brings back only databases, zips, logs and shared_prefs.
				boolean success2 = fs.backupDirectory(c, "zips");
				boolean success3 = fs.backupDirectory(c, "logs");
				boolean success4 = fs.backupDirectory(c, "dump");
				boolean success5 = fs.backupDirectory(c, "profiling");
				boolean success6 = fs.copyDirectory(
						new File(c.getFilesDir().getParentFile().getPath(), "shared_prefs"),
						new File(Environment.getExternalStorageDirectory(),
								fs.folderName + File.separator + "shared_prefs"),
						null);

				// Every step has already run before they are combined, so a failed early copy does
				// not stop the later ones; the result is true only if all six succeeded.
				success = success && success2 && success3 && success4 && success5 && success6;
			}

			return success;

		}

		/**
		 * Reports the dump result on the UI thread; unlike the pull, it asks for no restart.
		 */
		@Override
		public final void onPostExecute(Boolean result) {

			boolean copied = result;
			if (copied == false) {
				DiagnosticsView.this.core.appContext.statusLog.log("Error while copying databases");
			} else {
				DiagnosticsView.this.core.appContext.statusLog.log("Databases copied to SD card");
			}
		}

		@Override
		public final void onPreExecute() {
			DiagnosticsView.this.core.appContext.statusLog.log("Dumping databases...");
		}
	}

	/**
	 * Shows the spinner while the log writer agent is active. Both changes are posted through the
	 * progress bar so they run on the UI thread whatever thread calls back.
	 */
	private final class LogWriterListener extends LogWriterAgentListener {

		@Override
		public final void onLogWritingAgentEnded() {

			DiagnosticsView.this.progressBar.post(new Runnable() {

				@Override
				public void run() {

					DiagnosticsView.this.progressBar.setVisibility(View.INVISIBLE);
				}

			});
		}

		@Override
		public final void onLogWritingAgentStarted() {

			DiagnosticsView.this.progressBar.post(new Runnable() {

				@Override
				public void run() {

					DiagnosticsView.this.progressBar.setVisibility(View.VISIBLE);
				}

			});
		}
	}

	/**
	 * Only the end of a packet upload and the end of a configuration refresh trigger a redraw; the
	 * start and job list callbacks are empty.
	 */
	private final class ServerRefreshListener extends ServerCommListener {

		@Override
		public final void onJobListChange() {
		}

		@Override
		public final void onPacketUploadEnd() {
			// refreshStatus touches views, so it is posted to this view's UI thread.
			DiagnosticsView.this.post(new Runnable() {

				@Override
				public void run() {

					refreshStatus();
				}
			});

		}

		@Override
		public final void onPacketUploadStart() {
		}

		@Override
		public final void onRefreshingConfigurationEnd() {
			DiagnosticsView.this.post(new Runnable() {

				@Override
				public void run() {
					refreshStatus();
				}
			});

		}

		@Override
		public final void onRefreshingConfigurationStart() {
		}
	}

	/**
	 * Builds the rows in a fixed order: identity, build flags, status rows, action buttons,
	 * spinner, then toggles. The body sits in a try with an empty catch, so any exception stops
	 * construction at that row without a log. Later fields such as progressBar then stay null.
	 */
	DiagnosticsView(Context context, String currentIMSI) {
		super(context);

		try {

			this.context = context;

			// 16dp converted to pixels for the panel padding; at a density of 2.0 this gives 32
			// pixels on each side.
			final int unit = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
			setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			setOrientation(LinearLayout.VERTICAL);

			setPadding(unit, unit, unit, unit);
			setGravity(Gravity.CENTER);

			addView(createKeyValueRow("IMSI:", currentIMSI));
			addView(createKeyValueRow("IMEI:", core.bufferStore.deviceInfo.imei));
			addView(createKeyValueRow("Client ID:", NxDroid.sharedInstance().getServerConfiguration().getClientId()));
			addView(createKeyValueRow("User ID:", NxDroid.sharedInstance().getServerConfiguration().getUserId()));
			String method;
			// Maps the configured user id method codes 0 to 5 to labels; any other value shows as
			// "other".
			switch (NxConfig.UserIdMethod) {
			case 0:
				method = "IMSI";
				break;
			case 1:
				method = "random";
				break;
			case 2:
				method = "IMSI hash";
				break;
			case 3:
				method = "IMEI hash";
				break;
			case 4:
				method = "platform";
				break;
			case 5:
				method = "serial number";
				break;
			default:
				method = "other";
			}
			addView(createKeyValueRow("User id method:", method));

			addView(createKeyValueRow("Package name:", this.context.getPackageName()));

			// Rows keyed "---" with an empty value act as visual separators.
			addView(createKeyValueRow("---", ""));

			addView(createKeyValueRow("Android version:", core.bufferStore.deviceInfo.androidVersion));
			addView(createKeyValueRow("Model:", core.bufferStore.deviceInfo.model));
			// Joins the four version parts; for example 3, 1, 7 and "beta" give "3.1.7-beta".
			addView(createKeyValueRow("Version:", NxConfig.appVersion + "." + NxConfig.revisionVersion + "." + NxConfig.buildVersion + "-" + NxConfig.versionTag));

			addView(createKeyValueRow("Server endpoint:", SettingsStore.getServerEndPoint()));
			addView(createKeyValueRow("Company Id:", String.valueOf(SettingsStore.getServerCompanyId())));
			addView(createKeyValueRow("QoS allowed:", String.valueOf(NxConfig.QoS_Allowed)));
			addView(createKeyValueRow("QoE allowed:", String.valueOf(NxConfig.QoE_Allowed)));
			addView(createKeyValueRow("Crash monitoring:", Boolean.toString(NxConfig.EnableCrashMonitoring)));
			addView(createKeyValueRow("Use super user when needed:", Boolean.toString(NxConfig.UseSuperUserWhenNeeded)));
			addView(createKeyValueRow("Start service with foreground priority:", Boolean.toString(NxConfig.StartServiceWithForegroundPriority)));
			addView(createKeyValueRow("Easy Taxi Mode:", Boolean.toString(NxConfig.EasyTaxiMode)));

			addView(createKeyValueRow("---", ""));
			addView(createKeyValueRow("Display gps warning:", Boolean.toString(NxConfig.displayGpsWarning)));
			addView(createKeyValueRow("Permanent notification type:", Settings.getPersistentNotificationType(this.context).toString()));
			addView(createKeyValueRow("Triggers enabled on passive by default:", Boolean.toString(NxConfig.TriggersEnabledOnPassiveByDefault)));

			addView(createKeyValueRow("Show server error description:", Boolean.toString(NxConfig.ShowServerErrorDescription)));
			addView(createKeyValueRow("Operator data plan counts upload:", Boolean.toString(NxConfig.operatorDataPlanCountsUpload)));
			addView(createKeyValueRow("Use trigger preconditions:", Boolean.toString(NxConfig.useTriggerPreconditions)));
			addView(createKeyValueRow("Enable notifications by default:", Boolean.toString(NxConfig.enableNotificationsByDefault)));
			addView(createKeyValueRow("Hide technology tab on my network:", Boolean.toString(NxConfig.hideTechnologyTabOnMyNetwork)));
			addView(createKeyValueRow("Hide all map views:", Boolean.toString(NxConfig.hideAllMapViews)));
			addView(createKeyValueRow("Zip files under wifi:", Boolean.toString(NxConfig.zipFilesUnderWifi)));
			addView(createKeyValueRow("Hours per passive part:", Integer.toString(NxConfig.hoursPerPassivePart)));
			addView(createKeyValueRow("Heat map green threshold:", Integer.toString(NxConfig.HeatMapGreenThreshold)));
			addView(createKeyValueRow("Heat map red threshold:", Integer.toString(NxConfig.HeatMapRedThreshold)));
			addView(createKeyValueRow("Connectivity test RSSI threshold:", Integer.toString(NxConfig.connectivityTestRSSIThreshold)));
			addView(createKeyValueRow("Connectivity test RSCP threshold:", Integer.toString(NxConfig.connectivityTestRSCPThreshold)));
			addView(createKeyValueRow("Connectivity test RSRP threshold:", Integer.toString(NxConfig.connectivityTestRSRPThreshold)));
			addView(createKeyValueRow("Connectivity test RXLEV threshold:", Integer.toString(NxConfig.connectivityTestRXLEVThreshold)));

			String verb;
			// Only verbosity 0 and 1 have names; every other level shows as "other".
			switch (NxConfig.Verbosity) {
			case 0:
				verb = "none";
				break;
			case 1:
				verb = "default";
				break;
			default:
				verb = "other";
			}
			addView(createKeyValueRow("Verbosity level:", verb));
			addView(createKeyValueRow("---", ""));

			// Status rows start with empty values and get filled by refreshStatus.
			nextSendView = createKeyValueRow("Next send scheduled at: ", "");
			addView(nextSendView);

			lastResponseView = createKeyValueRow("Last server response: ", "");
			addView(lastResponseView);

			timezoneView = createKeyValueRow("Server timezone offset: ", "");
			addView(timezoneView);

			lastAttemptView = createKeyValueRow("Last sent attempt: ", "");
			addView(lastAttemptView);

			nextRetryView = createKeyValueRow("Next retry upload: ", "");
			addView(nextRetryView);

			passiveSessionsView = createKeyValueRow("Passive sessions:", "");
			addView(passiveSessionsView);

			feedbackSessionsView = createKeyValueRow("Feedback sessions:", "");
			addView(feedbackSessionsView);

			oneButtonSessionsView = createKeyValueRow("One button sessions:", "");
			addView(oneButtonSessionsView);

			qosSessionsView = createKeyValueRow("QoS sessions:", "");
			addView(qosSessionsView);

			serverVTtlView = createKeyValueRow("Server V TTL:", "");
			addView(serverVTtlView);

			serverGTtlView = createKeyValueRow("Server G TTL:", "");
			addView(serverGTtlView);

			nextScheduledVView = createKeyValueRow("Next scheduled V:", "");
			addView(nextScheduledVView);

			nextScheduledGView = createKeyValueRow("Next scheduled G:", "");
			addView(nextScheduledGView);

			// This must run after every status row field above is assigned, because refreshStatus
			// looks each one up. An earlier call would hit a null field and its catch would leave
			// the rows blank.
			refreshStatus();

			addView(createButtonRow("Dump database to SD", new Runnable() {

				@Override
				public void run() {

					// The dump starts only if write permission is already granted. Otherwise this
					// tap only sends a permission request through the hosting Activity, and the
					// user must tap again.
					if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
						new DumpDatabasesTask().execute();
					} else {
						ActivityCompat.requestPermissions((Activity) context, new String[] {}, 0);
					}

				}

			}));

			addView(createButtonRow("Pull databases from SD", new Runnable() {

				@Override
				public void run() {

					// Same permission gate as the dump button, in front of the pull task.
					if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
						new PullDatabasesTask().execute();
					} else {
						ActivityCompat.requestPermissions((Activity) context, new String[] {}, 0);
					}

				}

			}));

			addView(createButtonRow("Expire random secs to upload", new Runnable() {

				@Override
				public void run() {

					// Stores the current time as the next send time. The "Next send" row is not
					// refreshed here, so it changes only on the next refreshStatus.
					SettingsStore.setNextSendTimeMillis(System.currentTimeMillis());

					// also clear the value held by the running service logic
					try {
						Field f = CoreServiceLogic.class.getDeclaredField("");
						f.setAccessible(true);
						f.setLong(core.coreTasks.serviceLogic, 0);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}));

			addView(createButtonRow("Force passive session expire", new Runnable() {

				@Override
				public void run() {

					// Both passive buttons need a current client and background monitoring turned
					// on; otherwise they only log why they did nothing.
					Client currentClient = DiagnosticsView.this.core.persistence.clientRegistry.getCurrentClient();
					if (currentClient == null) {
						DiagnosticsView.this.core.appContext.statusLog.log("No SIM detected");
					} else if (Settings.getBackgroundMonitoring(DiagnosticsView.this.context)) {
						DiagnosticsView.this.core.appContext.statusLog.log("Forcing passive session expire...");
						// The session manager expires the current passive session and the engine opens
						// the next one.
						DiagnosticsView.this.core.persistence.sessionManager.setForceExpire(true);
					} else {
						DiagnosticsView.this.core.appContext.statusLog.log("Enable passive module first");
					}
				}

			}));

			addView(createButtonRow("Force passive part session", new Runnable() {

				@Override
				public void run() {

					Client currentClient = DiagnosticsView.this.core.persistence.clientRegistry.getCurrentClient();
					if (currentClient == null) {
						DiagnosticsView.this.core.appContext.statusLog.log("No SIM detected");
					} else if (Settings.getBackgroundMonitoring(DiagnosticsView.this.context)) {
						DiagnosticsView.this.core.appContext.statusLog
								.log("Forcing passive part session expire...");
						// Asks the session manager to expire only the current passive part.
						DiagnosticsView.this.core.persistence.sessionManager.requestPartExpiry();
					} else {
						DiagnosticsView.this.core.appContext.statusLog.log("Enable passive module first");
					}

				}

			}));

			// Starts invisible; LogWriterListener shows and hides it.
			progressBar = new ProgressBar(this.context);
			progressBar.setIndeterminate(true);
			progressBar.setVisibility(View.INVISIBLE);

			addView(progressBar);

			logWriterListener = new LogWriterListener();
			serverCommListener = new ServerRefreshListener();

			// Registration on the shared NxDroid instance must be balanced by the removals in
			// onDetachedFromWindow, or the singleton keeps calling back into this view.
			final NxDroid indroid = NxDroid.sharedInstance();
			indroid.addLogWriterAgentListener(logWriterListener);
			indroid.addServerCommListener(serverCommListener);

			// Every toggle first stores the new state and then recolours the checkbox blue when
			// checked or black when not, matching the initial colour set by createCheckRow.
			addView(createCheckRow("Save radio log (use it briefly):", new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					SettingsStore.setSaveRadioLog(isChecked);

					// The radio log output is redirected only when a data collector and its logcat
					// reader exist. If they are missing, checking still stores the setting but
					// leaves the colour unchanged.
					if (isChecked) {

						if (core.coreTasks.dataCollector != null && core.coreTasks.dataCollector.logcatReader != null) {
							core.coreTasks.dataCollector.logcatReader.setOutput(core.appContext.radioLogOutput);
							buttonView.setBackgroundColor(Color.rgb(33, 150, 243));
						}

					} else {

						if (core.coreTasks.dataCollector != null && core.coreTasks.dataCollector.logcatReader != null) {
							core.coreTasks.dataCollector.logcatReader.setOutput(null);
						}

						buttonView.setBackgroundColor(Color.BLACK);
					}

				}

			}, SettingsStore.isSaveRadioLog()));

			addView(createCheckRow("Zip job files under Wifi:", new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					SettingsStore.setZipUnderWifi(isChecked);

					if (isChecked) {
						buttonView.setBackgroundColor(Color.rgb(33, 150, 243));
					} else {
						buttonView.setBackgroundColor(Color.BLACK);
					}

				}

			}, SettingsStore.isZipUnderWifi()));

			addView(createCheckRow("Enable GPS quota usage while plugged:", new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					SettingsStore.setDebugGpsQuotaWhilePlugged(isChecked);

					if (isChecked) {
						buttonView.setBackgroundColor(Color.rgb(33, 150, 243));
					} else {
						buttonView.setBackgroundColor(Color.BLACK);
					}

				}

			}, SettingsStore.isDebugGpsQuotaWhilePlugged()));

			addView(createCheckRow("Enable battery profiling", new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					SettingsStore.setProfileActivated(isChecked);

					if (isChecked) {
						buttonView.setBackgroundColor(Color.rgb(33, 150, 243));
						// Battery profiling also switches the core cache manager on or off
						// together with the stored flag.
						core.cacheManager.setEnabled(true);
					} else {
						buttonView.setBackgroundColor(Color.BLACK);
						core.cacheManager.setEnabled(false);
					}

				}

			}, SettingsStore.getProfileActivated()));

			addView(createCheckRow("Enable mock locations", new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					SettingsStore.setMockLocationsAllowed(isChecked);

					try {
						core.appContext.debugLog.log("Invalidating location from settings...");
					} catch (Exception e) {
					}
					// On every change, checked or unchecked, the buffered location is dropped and
					// the location tracker is reset and restarted.
					DiagnosticsView.this.core.bufferStore.setLocation(null);
					DiagnosticsView.this.core.services.locationTracker.reset();
					DiagnosticsView.this.core.services.locationTracker.start();

					if (isChecked) {
						buttonView.setBackgroundColor(Color.rgb(33, 150, 243));
					} else {
						buttonView.setBackgroundColor(Color.BLACK);
					}

				}

			}, SettingsStore.isMockLocationsAllowed()));

			addView(createCheckRow("Background monitoring", new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					// Turning background monitoring off also shows a toast; the passive session
					// buttons above check this same setting.
					Settings.setBackgroundMonitoring(isChecked, context);

					if (isChecked) {
						buttonView.setBackgroundColor(Color.rgb(33, 150, 243));
					} else {
						buttonView.setBackgroundColor(Color.BLACK);
						Toast.makeText(context,
								"Some menus will stop working with this option disabled, such as the history of data usage and apps.",
								Toast.LENGTH_SHORT).show();
					}

				}

			}, Settings.getBackgroundMonitoring(context)));

			addView(createCheckRow("Data plan status bar", new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					// Checked maps to DataPlanUsage and unchecked maps to None. The box starts
					// checked for any type other than None, so unchecking it replaces that type
					// with None.
					if (isChecked) {
						Settings.setPersistentNotificationType(Types.PersistentNotificationType.DataPlanUsage,
								context);
					} else {
						Settings.setPersistentNotificationType(Types.PersistentNotificationType.None, context);
					}

					if (isChecked) {
						buttonView.setBackgroundColor(Color.rgb(33, 150, 243));
					} else {
						buttonView.setBackgroundColor(Color.BLACK);
					}

				}

			}, Settings.getPersistentNotificationType(context) != Types.PersistentNotificationType.None));

			addView(createCheckRow("Service with foreground priority", new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					Settings.setStartServiceWithForegroundPriority(isChecked, context);

					if (isChecked) {
						buttonView.setBackgroundColor(Color.rgb(33, 150, 243));
					} else {
						buttonView.setBackgroundColor(Color.BLACK);
					}

				}

			}, Settings.getStartServiceWithForegroundPriority(context)));

		} catch (Exception ex) {
		}

	}

	/**
	 * A horizontal row holding a label with weight 1, which pushes the checkbox to the right edge.
	 * Padding is 8dp at the sides and 4dp at the top and bottom.
	 */
	private ViewGroup createCheckRow(String title, OnCheckedChangeListener listener, boolean isSelected) {

		int unit = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());

		LinearLayout linearLayout = new LinearLayout(this.context);
		linearLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setPadding(2 * unit, unit, 2 * unit, unit);

		LinearLayout.LayoutParams flt1Params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, 1f);

		TextView keyView = new TextView(this.context);
		keyView.setGravity(Gravity.LEFT);
		keyView.setText(title);
		keyView.setLayoutParams(flt1Params);
		keyView.setTextSize(13);
		keyView.setTextColor(Color.BLACK);
		keyView.setId(10);

		CheckBox valueView = new CheckBox(this.context);
		valueView.setId(30);
		valueView.setChecked(isSelected);
		// The listener is attached after setChecked, so setting the initial state does not fire it
		// or write the setting again.
		valueView.setOnCheckedChangeListener(listener);
		valueView.setGravity(Gravity.RIGHT);

		if (isSelected) {
			valueView.setBackgroundColor(Color.rgb(33, 150, 243));
		} else {
			valueView.setBackgroundColor(Color.BLACK);
		}

		linearLayout.addView(keyView);
		linearLayout.addView(valueView);

		return linearLayout;

	}

	/**
	 * A white outer layout contains a black inner layout with a 1dp margin, so a thin white frame
	 * shows around the button. The inner layout gets both the click and the touch handling.
	 */
	private ViewGroup createButtonRow(String title, final Runnable action) {

		Resources resources = getResources();
		int border = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics());
		int unit = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, resources.getDisplayMetrics());
		int unit2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, resources.getDisplayMetrics());

		LinearLayout outerLayout = new LinearLayout(this.context);
		outerLayout.setOrientation(LinearLayout.HORIZONTAL);
		outerLayout.setBackgroundColor(Color.WHITE);
		LinearLayout.LayoutParams outerParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		outerParams.setMargins(unit2, unit2, unit2, unit2);
		outerLayout.setLayoutParams(outerParams);

		// border layout
		LinearLayout borderLayout = new LinearLayout(this.context);
		LinearLayout.LayoutParams borderParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		borderParams.setMargins(border, border, border, border);
		borderLayout.setLayoutParams(borderParams);
		borderLayout.setOrientation(LinearLayout.HORIZONTAL);
		borderLayout.setPadding(unit * 3, unit * 2, unit * 3, unit * 2);
		borderLayout.setBackgroundColor(Color.BLACK);
		borderLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A null action makes the button do nothing.
				if (action != null) {
					action.run();
				}

			}

		});
		// Turns the button blue on press and back to black on release or cancel. Returning false
		// lets the click listener still receive the gesture.
		borderLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(android.view.View view, android.view.MotionEvent motionEvent) {

				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					view.setBackgroundColor(Color.rgb(33, 150, 243));
					view.invalidate();
				} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) { // change color back
					view.setBackgroundColor(Color.BLACK);
					view.invalidate();
				} else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
					view.setBackgroundColor(Color.BLACK);
					view.invalidate();
				}
				return false; // return false to let the touch event also be handled by the click listener
			}

		});
		outerLayout.addView(borderLayout);

		TextView valueView = new TextView(this.context);
		valueView.setText(title);
		valueView.setGravity(Gravity.CENTER);
		valueView.setTextColor(Color.WHITE);
		valueView.setTextSize(15);
		borderLayout.addView(valueView);

		return outerLayout;

	}

	/**
	 * The label gets id 10 and the value gets id 20; refreshStatus relies on id 20 to find the
	 * value. Both views share one weight 1 parameter object, so they split the width equally.
	 */
	private ViewGroup createKeyValueRow(String key, String value) {

		int unit = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());

		LinearLayout linearLayout = new LinearLayout(this.context);
		linearLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		// The later horizontal setting overrides the vertical one just above.
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setPadding(2 * unit, unit, 2 * unit, unit);

		LinearLayout.LayoutParams flt1Params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, 1f);

		TextView keyView = new TextView(this.context);
		keyView.setGravity(Gravity.LEFT);
		keyView.setText(key);
		keyView.setLayoutParams(flt1Params);
		keyView.setTextSize(13);
		keyView.setTextColor(Color.BLACK);
		keyView.setId(10);

		TextView valueView = new TextView(this.context);
		valueView.setGravity(Gravity.RIGHT);
		valueView.setText(value);
		valueView.setLayoutParams(flt1Params);
		valueView.setTextSize(11);
		valueView.setTextColor(Color.rgb(33, 150, 243));
		valueView.setId(20);

		linearLayout.addView(keyView);
		linearLayout.addView(valueView);

		return linearLayout;

	}

	/**
	 * Every value starts as null. A Blacklisted client fills them all, a Registered client fills
	 * them from its config, and any other status or no current client falls through to the
	 * defaults below.
	 */
	private void refreshStatus() {

		try {
			String passiveValue = null;
			String feedbackValue = null;
			String oneButtonValue = null;
			String qosValue = null;
			String vTllValue = null;
			String gTllValue = null;
			String nextVValue = null;
			String nextGValue = null;

			Client client = core.persistence.clientRegistry.getCurrentClient();

			if (client != null) {

				Status status = client.getStatus();

				switch (status) {
				case Blacklisted:
					// Blacklisted clients show "Blacklisted" for every session type and "-" for
					// the time and period rows.
					passiveValue = feedbackValue = oneButtonValue = qosValue = "Blacklisted";
					vTllValue = gTllValue = nextVValue = nextGValue = "-";
					break;
				case Registered:
					Config conf = core.persistence.configCache
							.getConfig(client.getInstallId());

					passiveValue = conf.getPassiveSessionsAllowed() ? "Allowed" : "Not allowed";
					feedbackValue = conf.getFeedbackSessionsAllowed() ? "Allowed" : "Not allowed";
					oneButtonValue = conf.getOneButtonTestAllowed() ? "Allowed" : "Not allowed";
					qosValue = conf.getActiveTestAllowed() ? "Allowed" : "Not allowed";

					// Periods are in seconds and timestamps in milliseconds. The next refresh is
					// last plus period times 1000; for example 1,000,000 plus 60 seconds gives
					// 1,060,000.
					vTllValue = conf.getDynamicRefreshPeriod() + " seconds";
					gTllValue = conf.getStaticRefreshPeriod() + " seconds";
					nextVValue = core.eventServices.dateTimeFormat
							.format(Long.parseLong(conf.getLastDynamicRefreshTimestamp())
									+ (conf.getDynamicRefreshPeriod() * 1000))
							+ " (GMT)";
					nextGValue = core.eventServices.dateTimeFormat
							.format(Long.parseLong(conf.getLastStaticRefreshTimestamp())
									+ (conf.getStaticRefreshPeriod() * 1000))
							+ " (GMT)";
				default:

				}

			}

			if (passiveValue == null) {
				passiveValue = "Not registered";
			}
			if (feedbackValue == null) {
				feedbackValue = "Not registered";
			}
			if (oneButtonValue == null) {
				oneButtonValue = "Not registered";
			}

			if (qosValue == null) {
				qosValue = "Not registered";
			}
			// The four time and period values are always set together, so checking one is enough
			// to default all four.
			if (vTllValue == null) {
				vTllValue = gTllValue = nextVValue = nextGValue = "-";
			}

			TextView passiveSessionsTextView = (TextView) passiveSessionsView.findViewById(20);
			passiveSessionsTextView.setText(passiveValue);

			((TextView) feedbackSessionsView.findViewById(20)).setText(feedbackValue);
			((TextView) oneButtonSessionsView.findViewById(20)).setText(oneButtonValue);
			((TextView) qosSessionsView.findViewById(20)).setText(qosValue);
			((TextView) serverVTtlView.findViewById(20)).setText(vTllValue);
			((TextView) serverGTtlView.findViewById(20)).setText(gTllValue);
			((TextView) nextScheduledVView.findViewById(20)).setText(nextVValue);
			((TextView) nextScheduledGView.findViewById(20)).setText(nextGValue);
			((TextView) nextSendView.findViewById(20)).setText(core.eventServices.dateTimeFormat
					.format(SettingsStore.getNextSendTimeMillis()) + " (GMT)");

			// The timezone offset is shown as milliseconds divided by 1000 with integer division,
			// so 3,600,500 becomes 3600. The retry row indexes retryIntervalsSeconds with the
			// stored index. Any exception, such as an unparsable timestamp, skips the remaining
			// rows silently.
			int code = SettingsStore.getLastServerResponseCode();
			((TextView) lastResponseView.findViewById(20)).setText(Integer.valueOf(code).toString());

			((TextView) timezoneView.findViewById(20))
					.setText(SettingsStore.getLastServerTimezoneOffset() / 1000 + " seconds");
			((TextView) lastAttemptView.findViewById(20)).setText(core.eventServices.dateTimeFormat
					.format((SettingsStore.getLastSendLogCheck())) + " (GMT)");
			((TextView) nextRetryView.findViewById(20))
					.setText(Constants.retryIntervalsSeconds[SettingsStore.getPassiveSendLogRetrySecondsArrayIndex()]
							+ " seconds");

			// Requests a redraw; postInvalidate can be called from any thread.
			this.postInvalidate();
		} catch (Exception ex) {

		}

	}

	/**
	 * Unregisters both listeners when the view leaves the window. They are registered only in the
	 * constructor, so a view that is attached again receives no further callbacks.
	 */
	@Override
	public final void onDetachedFromWindow() {

		super.onDetachedFromWindow();

		NxDroid indroid = NxDroid.sharedInstance();
		indroid.removeLogWriterAgentListener(logWriterListener);
		indroid.removeServerCommListener(serverCommListener);
	}

}
