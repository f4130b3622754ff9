package ch.dorlevan.nxdroid.lib;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.WebView;

import ch.dorlevan.nxdroid.core.NxEdition;
import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.b.NetworkStats2;
import ch.dorlevan.nxdroid.core.connectivity.ConnectivityTest;
import ch.dorlevan.nxdroid.core.connectivity.checks.InternetTest;
import ch.dorlevan.nxdroid.core.connectivity.checks.MobileDataTest;
import ch.dorlevan.nxdroid.core.connectivity.checks.NetworkIdentityTest;
import ch.dorlevan.nxdroid.core.connectivity.tests.ReachabilityTest;
import ch.dorlevan.nxdroid.core.export.ServerSync;
import ch.dorlevan.nxdroid.core.export.UpdateDownloader;
import ch.dorlevan.nxdroid.core.jobs.JobParams;
import ch.dorlevan.nxdroid.core.jobs.specs.CompositeSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.LoopSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.SmsRepeatSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.TestSpec;
import ch.dorlevan.nxdroid.core.model.JobTrigger;
import ch.dorlevan.nxdroid.core.model.License2;
import ch.dorlevan.nxdroid.core.model.ServiceType;
import ch.dorlevan.nxdroid.core.tiles.HeatMapController;
import ch.dorlevan.nxdroid.core.tiles.HeatMapTileProvider;
import ch.dorlevan.nxdroid.core.tiles.SourceFactory;
import ch.dorlevan.nxdroid.core.tiles.TileRenderer;
import ch.dorlevan.nxdroid.core.tiles.TileSource;
import ch.dorlevan.nxdroid.core.tiles.render.BitmapTileRenderer;
import ch.dorlevan.nxdroid.core.coverage.tiles.HeatMapTileLoader;
import ch.dorlevan.nxdroid.core.coverage.heatmap.CoverageLoader;
import ch.dorlevan.nxdroid.core.util.PermissionChecks;
import ch.dorlevan.nxdroid.core.util.PermissionsAssistant;
import ch.dorlevan.nxdroid.lib.events.dispatch.CacheEventDispatcher;
import ch.dorlevan.nxdroid.lib.events.dispatch.ConnectivityEventDispatcher;
import ch.dorlevan.nxdroid.lib.events.dispatch.HeatMapEventDispatcher;
import ch.dorlevan.nxdroid.lib.events.dispatch.JobEventDispatcher;
import ch.dorlevan.nxdroid.lib.events.dispatch.LogWriterEventDispatcher;
import ch.dorlevan.nxdroid.lib.events.dispatch.PermissionEventDispatcher;
import ch.dorlevan.nxdroid.lib.events.dispatch.ReportEventRelay;
import ch.dorlevan.nxdroid.lib.events.dispatch.ServerCommEventRelay;
import ch.dorlevan.nxdroid.lib.events.listener.CacheListener;
import ch.dorlevan.nxdroid.lib.events.listener.ConnectivityTestListener;
import ch.dorlevan.nxdroid.lib.events.listener.HeatMapListener;
import ch.dorlevan.nxdroid.lib.events.listener.InitializationListener;
import ch.dorlevan.nxdroid.lib.events.listener.JobExecutionListener;
import ch.dorlevan.nxdroid.lib.events.listener.LogWriterAgentListener;
import ch.dorlevan.nxdroid.lib.events.listener.PermissionListener;
import ch.dorlevan.nxdroid.lib.events.listener.ReportListener;
import ch.dorlevan.nxdroid.lib.events.listener.ServerCommListener;
import ch.dorlevan.nxdroid.lib.test.Job;
import ch.dorlevan.nxdroid.lib.test.RunningFactory;
import ch.dorlevan.nxdroid.lib.test.RunningJob;
import ch.dorlevan.nxdroid.lib.test.RunningTask;
import ch.dorlevan.nxdroid.wall.IWall;
import ch.dorlevan.nxdroid.wall.WallManager;

import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.youtube.player.YouTubePlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The NxDroid class is the library interface to the internals of the NxDroid
 * SDK.
 */
public class NxDroid {
	static NxDroid instance =  null;
	private final ServiceStateReceiver serviceStateReceiver;
	Context appContext = null;

	/* internal class references */
	private CacheEventDispatcher cacheListeners;
	private ConnectivityEventDispatcher connectivityTestListeners;
	private PermissionEventDispatcher permissionListeners;
	private HeatMapEventDispatcher heatMapListeners;
	private JobEventDispatcher jobExecutionListeners;
	private ReportEventRelay reportListeners;
	private ServerCommEventRelay serverCommListeners;
	private LogWriterEventDispatcher  logWriterAgentListeners;

	private static NxInitializer initTask = null;

	/* One 'HeatMapController' per map, keyed by the hash code of the map. Each
	 * controller manages the tile source and the overlay of its map.
	 * */
	private HashMap<String, HeatMapController> overlays;
	private HashMap<String, com.google.android.gms.maps.model.TileOverlay> tileOverlays;

	/* Listens for the NxService start and stop broadcasts and registers the
	 * listeners again once the NxService has been restarted */
	private final class ServiceStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			try {
				if (intent != null) {
					String packageNameValue = intent.getPackage();
					String action = intent.getAction();
					if (packageNameValue != null && packageNameValue.equals(ctx.getPackageName())) {
						// Only broadcasts addressed to this app's own package are handled.
						if (null != action && action.equals("NxService.NXSERVICE_DESTROYED")) {
							serviceDestroyed = true;
						} else if (null != action && action.equals("NxService.NXSERVICE_STARTED") && serviceDestroyed) {
							serviceDestroyed = false;
							registerListeners();
						}
					}
				}
			} catch (Exception e) {
				// Errors are only printed, so a failure while registering again never escapes
				// onReceive.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Set by the DESTROYED broadcast and cleared by the next STARTED broadcast.
	 */
	private boolean serviceDestroyed = false;

	/**
	 * Sets the overlay type for a specific Google map.
	 * <p/>
	 * Calling this method again for the same map changes the tile source and
	 * clears the tile cache of the existing overlay.
	 *
	 * @param mapView
	 * @param type
	 */
	public void setOverlay(com.google.android.gms.maps.GoogleMap mapView, Types.OverlayType type) {
		// All access to overlays and tileOverlays happens under this lock, which keeps the two
		// maps in step with each other. A null mapView makes this a no-op.
		synchronized (overlays) {
			if (mapView != null) {
				// Maps are told apart only by their hashCode, so two map objects with equal hash
				// codes share one controller and one overlay.
				final String key = String.valueOf(mapView.hashCode());
				
				HeatMapController hmt = overlays.get(key);
				
				if (hmt == null)
				{
					hmt = new HeatMapController();
					overlays.put(key, hmt);
				}
				
				// Prepare to configure the source
				int zoom = 0;
				boolean isGlobalHeatMap = false;
				
				// Select the zoom level and whether the heat map is global
				switch (type) {
				case Local2g:
					zoom = HeatMapController.ZoomLevel.ZOOM_NEAR;
					break;
				case Local3g:
					zoom = HeatMapController.ZoomLevel.ZOOM_MID;
					break;
				case Local4g:
					zoom = HeatMapController.ZoomLevel.ZOOM_FAR;
					break;
				case LocalAggregated:
					zoom = HeatMapController.ZoomLevel.ZOOM_MAX;
					break;
				case Global2g:
					isGlobalHeatMap = true;
					zoom = HeatMapController.ZoomLevel.ZOOM_NEAR;
					break;
				case Global3g:
					isGlobalHeatMap = true;
					zoom = HeatMapController.ZoomLevel.ZOOM_MID;
					break;
				case Global4g:
					isGlobalHeatMap = true;
					zoom = HeatMapController.ZoomLevel.ZOOM_FAR;
					break;
				case GlobalAggregated:
					isGlobalHeatMap = true;
					zoom = HeatMapController.ZoomLevel.ZOOM_MAX;
					break;
				}
				
				// If no case matched, zoom stays 0 and the controller keeps its previous source
				// factory.
				if (zoom != 0) {
					if (isGlobalHeatMap) {
						// zoom is reassigned in the switch, so it is copied into a final local
						// that the anonymous SourceFactory can capture.
						final int zoomLevel = zoom;
						// Global types pair HUE_MODE rendering with HeatMapTileLoader, while local
						// types pair ALPHA_MODE rendering with CoverageLoader. Both use the same
						// zoom level per technology.
						hmt.setSourceFactory(new SourceFactory() {
							
							@Override
							public final TileRenderer createRenderer() {
								return new BitmapTileRenderer(BitmapTileRenderer.ColorMode.HUE_MODE);
							}
							
							@Override
							public final TileSource createSource() {
								return new HeatMapTileLoader(zoomLevel);
							}
						});
					} else {
						final int zoomLevel = zoom;
						hmt.setSourceFactory(new SourceFactory() {
							
							@Override
							public final TileRenderer createRenderer() {
								return new BitmapTileRenderer(BitmapTileRenderer.ColorMode.ALPHA_MODE);
							}
							
							@Override
							public final TileSource createSource() {
								return new CoverageLoader(zoomLevel);
							}
						});
					}
				}
				
				
				com.google.android.gms.maps.model.TileOverlay tileOverlay = tileOverlays.get(key);
				if (tileOverlay == null) {
					/*
					 * Creates an instance of the heat map overlay for the first time and
					 * adds it to the map
					 */
					TileOverlayOptions opts = new TileOverlayOptions();
					// Creates the map's overlay from the controller's provider and keeps the
					// result in both the controller and tileOverlays, so later calls for this map
					// take the cache-clearing branch below.
					HeatMapTileProvider provider = hmt.provider;
					opts.tileProvider(provider);
					tileOverlay = hmt.overlay = mapView.addTileOverlay(opts);
					// A newly attached overlay uses a 60 second interval; releaseMapViewOverlays
					// sets it to Integer.MAX_VALUE when the map is released.
					hmt.clearIntervalSeconds = 60;
					// The cache observer is subscribed at most once per controller, so calling
					// setOverlay again for the same map adds no duplicate cache subscription.
					if (hmt.cacheCleaner == null) {
						hmt.cacheCleaner = hmt.new TileCacheCleaner();
						NxCore.getInstance().subscribers.cacheSubscriber.addListener(hmt.cacheCleaner);
					}

					tileOverlays.put(key, tileOverlay);
				} else if (NxCore.getInstance() != null) {
					/* When the overlay is already instantiated, clear its tile cache */
					Handler mainHandler = new Handler(NxCore.getInstance().context.getMainLooper());
					final com.google.android.gms.maps.model.TileOverlay overlayToClear = tileOverlay;
					Runnable myRunnable = new Runnable() {
						@Override
						public final void run() {
							overlayToClear.clearTileCache();
						}
					};
					mainHandler.post(myRunnable);
				}
			}
		}
	}

	private NxDroid(Context context) {
		// NxCore must be initialized before getInstance is used below. The application context is
		// used rather than the caller's context.
		NxCore initializedCore = NxCore.init(context.getApplicationContext(), NxEdition.NxDroidPassive);
		this.appContext  = context.getApplicationContext();
		initializedCore.ensureClient();
		NxCore core = NxCore.getInstance();
		/* Configure the listeners */
		this.cacheListeners = new CacheEventDispatcher();
		this.reportListeners = new ReportEventRelay();
		this.heatMapListeners = new HeatMapEventDispatcher();
		this.serverCommListeners = new ServerCommEventRelay();
		this.logWriterAgentListeners = new LogWriterEventDispatcher();
		this.jobExecutionListeners = new JobEventDispatcher(core.appContext.logger); 
		this.connectivityTestListeners = new ConnectivityEventDispatcher();
		this.permissionListeners = new PermissionEventDispatcher();
		registerListeners();
		this.overlays = new HashMap<String, HeatMapController>();
		this.tileOverlays = new HashMap<String, com.google.android.gms.maps.model.TileOverlay>();

		// The receiver is registered last, so a service broadcast cannot call registerListeners
		// before the dispatchers exist.
		IntentFilter serviceStateIntentFilter = new IntentFilter();
		serviceStateIntentFilter.addAction("NxService.NXSERVICE_DESTROYED");
		serviceStateIntentFilter.addAction("NxService.NXSERVICE_STARTED");
		this.serviceStateReceiver = new ServiceStateReceiver();
		// The service broadcasts are this app's own: from Android 13 on the receiver says it is
		// not exported, as the platform requires for targetSdk 34.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(this.serviceStateReceiver, serviceStateIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(this.serviceStateReceiver, serviceStateIntentFilter);
		}
	}

	/**
	 * The same server-comm relay listens on three channels, and the job dispatcher listens to both
	 * job execution and general events. This method also runs again after a service restart.
	 */
	private void registerListeners() {
		NxCore core = NxCore.getInstance();
		core.subscribers.serverCommSubscriber.addListener(this.serverCommListeners);
		core.subscribers.jobListSubscriber.addListener(this.serverCommListeners);
		core.subscribers.uploadLogsSubscriber.addListener(this.serverCommListeners);
		core.subscribers.cacheSubscriber.addListener(this.cacheListeners);
		core.subscribers.reportSubscriber.add(this.reportListeners);
		core.subscribers.serverHeatMapsSubscriber.addListener(this.heatMapListeners);
		core.subscribers.jobExecutorAgentSubscriber.add(this.jobExecutionListeners);
		core.subscribers.reportSubscriber.add(this.jobExecutionListeners);
		core.subscribers.logWriterAgentSubscriber.addListener(this.logWriterAgentListeners);
		core.subscribers.connectivityTestSubscriber.addListener(this.connectivityTestListeners);
		core.subscribers.permissionSubscriber.addListener(this.permissionListeners);
	}

	/** Creates the shared instance if it was not created yet. */
	synchronized static void createSharedInstance(Context context) {
		// Only the first context is used; later calls do nothing once the instance exists.
		if (instance == null) {
			instance = new NxDroid(context);
		}
	}

	/**
	 * Initializes NxDroid by running a new initializer that reports to the
	 * given listener.
	 *
	 * @param context
	 *          the application context
	 * @param listener
	 */
	public static synchronized void initialize(Context context, InitializationListener listener) {
		// Each call replaces the previous initializer with a new one and runs it.
		initTask = new NxInitializer(context, listener);
		initTask.run();
	}

	/**
	 * Gets the shared (singleton) NxDroid instance.
	 * <p/>
	 * This object instance handles all listeners
	 * <p/>
	 * <b>Note</b>: The shared instance must have been created before this
	 * method can be called.
	 *
	 * @return the NxDroid instance
	 */
	public static synchronized NxDroid sharedInstance() {
		// Throws IllegalStateException until createSharedInstance has run.
		if (instance != null)
			return instance;
		else {
			throw new IllegalStateException("SharedInstance with the context must be called before getInstance");
		}
	}

	/**
	 * Adds a listener for the cache.
	 *
	 * @param listener
	 *          the listener for the cache.
	 */
	public void addCacheListener(CacheListener listener) {
		// Below SDK 14 the listener is silently ignored. The same rule applies to every add and
		// remove listener method.
		if (NxCore.isSdkAtLeast14()) {
			this.cacheListeners.addListener(listener);
		}
	}

	/**
	 * Adds a listener for the connectivity test results.
	 *
	 * @param listener
	 *          the listener for the connectivity test results.
	 */
	public void addConnectivityTestListener(ConnectivityTestListener listener) {
		if (NxCore.isSdkAtLeast14()) {
			this.connectivityTestListeners.addListener(listener);
		}
	}

	/**
	 * Adds a heat map listener.
	 *
	 * @param listener
	 *          the heat map listener.
	 */
	public void addHeatMapListener(HeatMapListener listener) {
		if (NxCore.isSdkAtLeast14()) {
			this.heatMapListeners.addListener(listener);
		}
	}

	/**
	 * Adds a job execution listener.
	 *
	 * @param listener
	 *          the job execution listener.
	 */
	public void addJobExecutionListener(JobExecutionListener listener) {
		if (NxCore.isSdkAtLeast14()) {
			this.jobExecutionListeners.add(listener);
		}
	}

	/**
	 * Adds a diagnostic log file listener.
	 *
	 * @param listener
	 *          the diagnostic log file listener.
	 */
	public void addLogWriterAgentListener(LogWriterAgentListener listener) {
		if (NxCore.isSdkAtLeast14()) {
			this.logWriterAgentListeners.addListener(listener);
		}
	}

	/**
	 * Adds a permission listener.
	 *
	 * @param listener
	 *          the permission listener
	 */
	public void addPermissionListener(PermissionListener listener) {
		if (NxCore.isSdkAtLeast14()) {
			this.permissionListeners.addListener(listener);
		}
	}

	/**
	 * Adds a test result listener.
	 *
	 * @param listener
	 *          the test result listener.
	 */
	public void addReportListener(ReportListener listener) {
		if (NxCore.isSdkAtLeast14()) {
			this.reportListeners.addListener(listener);
		}
	}

	/**
	 * Adds a server communication listener.
	 *
	 * @param listener
	 *          the server communication listeners
	 */
	public void addServerCommListener(ServerCommListener listener) {
		if (NxCore.isSdkAtLeast14()) {
			this.serverCommListeners.addListener(listener);
		}
	}

	/**
	 * Cancels the configuration refresh.
	 */
	public void cancelRefreshConfig() {
		if (NxCore.isSdkAtLeast14()) {
			NxCore core = NxCore.getInstance();
			if (core != null) {
				core.coreTasks.serviceLogic.stopServerComm();
			}
		}
	}

	/**
	 * Cancels the execution of the current (Job and Task) running in Nxdroid.
	 */
	public void cancelRunningJob(){
		NxCore core = NxCore.getInstance();
		if(core != null){
			// Locks taskManager, which is the same lock used by run and the progress getters, so
			// the running check and the cancel happen together.
			synchronized (core.coreTasks.serviceLogic) {
				if(core.services.jobExecutor != null && core.services.jobExecutor.isRunning()){
					core.services.jobExecutor.cancelJob();
				}
			}
		}
	}
	
	/**
	 * Cancels the update download.
	 */
	public void cancelUpdateDownload(){
		NxCore core = NxCore.getInstance();
		if(core!=null)
		{
			// Only raises the cancel flag. startDownloadingUpdate resets the flag to false when it
			// starts a new download.
			core.services.networkServices.serverSync.cancelled = true;
		}
	};

	/**
	 * Gets the client configured test jobs.
	 *
	 * @return the client configured test jobs.
	 */
	public List<Job> getClientJobs() {
		NxCore core = NxCore.getInstance();
		// Never returns null. The list is empty when NxCore is not initialized, and stored jobs
		// whose spec fails to load are skipped.
		List<Job> result = new LinkedList<Job>();
		if (core != null) {

			List<ch.dorlevan.nxdroid.core.persistence.entities.Job> entities = core.persistence.jobStore.listJobs();
			for (ch.dorlevan.nxdroid.core.persistence.entities.Job entity : entities) {
				TestSpec spec = core.persistence.jobStore.loadJobDocument(entity.getJobId().intValue()); 
				if (null != spec)
					result.add(new Job(spec));
			}
		}

		return result;
	}


	public int getDiagnosticLogs() {
		// Returns 3 when NxCore is not initialized.
		return NxCore.getInstance() != null ? SettingsStore.getDebugLogLevel() : 3;
	}

	/**
	 * Gets the current test job progress as a value between 0.0 and 1.0.
	 *
	 * @return the current test job progress or 0.0f if no job progress is
	 *         available.
	 */
	public float getJobProgress() {
		NxCore core = NxCore.getInstance();
		if (core != null) {
			synchronized (core.coreTasks.serviceLogic) {
				if (core.services.jobExecutor != null) {
					JobParams params = core.services.jobExecutor.snapshot();
					// Progress is computed only when schedule, interval, maxRuns and repetitions are
					// all set; otherwise the method returns 0.0f.
					if (params.schedule != null && params.interval != null && params.maxRuns != null && params.repetitions != null) {
						int repetitions = params.repetitions;

						// For SMS triggers, the count comes from the wrapped LoopSpec's
						// repetitions instead of params.repetitions. In that case the trigger must be an
						// SmsRepeatSpec that wraps a LoopSpec.
						if(params.trigger!=null && params.trigger.getTestTypes().contains(ServiceType.SmsA)){
							repetitions = ((LoopSpec)((SmsRepeatSpec)params.trigger).wrappedSpec).repetitions;	
						}

						// A zero count is reported as complete, which also avoids dividing by
						// zero.
						if (repetitions == 0) {
							return 1.0f;
						} else {
							// Example: interval=4, maxRuns=2, repetitions=5, repetition=3, timeout=1,
							// delay=1 gives 3*(0.2*0.25*0.5) + (0.25*1 + 0.25*0.5*1) = 0.075 +
							// 0.375 = 0.45.
							float intervalFraction = 1.0f / params.interval.intValue();
							float maxRunsFraction = 1.0f / params.maxRuns.intValue();
							float repetitionsFraction = 1.0f / repetitions;
							float timeoutPart = intervalFraction * ((params.timeout != null) ? params.timeout.intValue() : 0);
							float delayPart = intervalFraction * maxRunsFraction * ((params.delay != null) ? params.delay.intValue() : 0);
							return ((params.repetition != null) ? params.repetition.intValue() : 0)
									* (repetitionsFraction * (intervalFraction * maxRunsFraction)) + (timeoutPart + delayPart);
						}
					}
				}
			}
		}
		return 0.0f;
	}

	/**
	 * Gets the latest cache.
	 *
	 * @return the latest cache or null if there is none.
	 */
	public Cache getLatestCache() {
		NxCore core = NxCore.getInstance();
		if (core != null) {
			NetworkStats2.Bucket latest = core.bufferStore.stableBucket;
			if(latest != null){
				// Wraps the latest bucket in a new Cache on every call.
				return new Cache(latest);
			}
		}
		return null;
	}

	/**
	 * Gets the current test running job.
	 *
	 * @return the running test job.
	 */
	public RunningJob getRunningJob() {
		NxCore core = NxCore.getInstance();
		if (core != null) {
			synchronized (core.coreTasks.serviceLogic) {
				if (core.services != null && core.services.jobExecutor != null) {
					JobParams params = core.services.jobExecutor.snapshot();
					if (params.schedule != null) {
						// Returns null when no schedule is set.
						return RunningFactory.createRunningJob(params.schedule, params.timeout);
					}
				}
			}
		}

		return null;
	}

	/**
	 * Gets the current test running task.
	 *
	 * @return the test running task.
	 */
	public RunningTask getRunningTask() {
		NxCore core = NxCore.getInstance();
		if (core != null) {
			synchronized (core.coreTasks.serviceLogic) {
				if (core.services.jobExecutor != null) {
					try {
						JobParams params = core.services.jobExecutor.snapshot();
						if (params.trigger != null) {
							CompositeSpec groupSpec = params.schedule.getNextGroupSpec();
							if (params.delay != null) {
								// params.delay is used as the index into the group's specs. Any
								// exception while resolving the task is logged and the method
								// returns null.
								LoopSpec loopSpec = groupSpec.specs.get(params.delay).getNextLoopSpec();
								return RunningFactory.createRunningTask(params.trigger, loopSpec, params.timeout, params.delay);
							}
						}
					} catch (Exception e) {
						core.appContext.logger.log(e);
						return null;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Gets the server configuration.
	 *
	 * @return the server configuration.
	 */
	public ServerConfiguration getServerConfiguration() {
		if (NxCore.isSdkAtLeast14()) {
			// Returns null below SDK 14.
			return new ServerConfiguration();
		} else {
			return null;
		}
	}
	
	/**
	 * Gets the current task progress as a value between 0.0 and 1.0.
	 *
	 * @return the current task progress or 0.0f if no task progress is
	 *         available.
	 */
	public float getTaskProgress() {
		NxCore core = NxCore.getInstance();
		if (core != null) {
			synchronized (core.coreTasks.serviceLogic) {
				if (core.services.jobExecutor != null) {
					JobParams params = core.services.jobExecutor.snapshot();
					// Only schedule and repetitions are required here; a null repetition counts as 0.
					if (params.schedule != null && params.repetitions != null) {
						int repetitions = params.repetitions;

						if(params.trigger!=null && params.trigger.getTestTypes().contains(ServiceType.SmsA)){
							repetitions = ((LoopSpec)((SmsRepeatSpec)params.trigger).wrappedSpec).repetitions;	
						}

						if (repetitions == 0) {
							return 1.0f;
						} else {
							// Example: repetition=3 with a count of 4 gives 3 * 0.25 = 0.75.
							return (((params.repetition != null) ? params.repetition.intValue() : 0)
									* (1.0f / repetitions));
						}
					}
				}
			}
		}

		return 0.0f;
	}


	/**
	 * Gets the NxWall API
	 *
	 * @return NxWall API
	 */
	public IWall getWallAPI() {
		return WallManager.getInstance();
	}

	/**
	 * Checks if a diagnostic log file is being built.
	 *
	 * @return true if a diagnostic log file is being built, false otherwise.
	 */
	public boolean isBuildingLogFiles() {
		NxCore core = NxCore.getInstance();
		return (core != null && core.services != null) ? core.coreTasks.serviceLogic.isLogWriterRunning() : false;
	}

	/**
	 * Checks if a call is currently in course.
	 *
	 * @return true if a call is currently in course, false otherwise
	 */
	public boolean isCallInCourse() {
		NxCore core = NxCore.getInstance();
		return (core != null && core.services != null && core.services.callMonitor != null) ? core.services.callMonitor.inCall : false;
	}

	/**
	 * Checks if a connectivity test is currently running.
	 *
	 * @return true if a connectivity test is currently running.
	 */
	public boolean isExecutingConnectivityTest() {
		// Returns the value of NxCore.shuttingDown.
		return NxCore.shuttingDown.get();
	}

	/**
	 * Checks if the IMSI is available.
	 *
	 * @return true if the IMSI is available, false otherwise
	 */
	public boolean isImsiAvailable() {
		NxCore core = NxCore.getInstance();
		// Requires NxCore to be initialized; returns false otherwise.
		return (core != null && core.locationProvider.getImsi() != null);
	}

	/**
	 * Checks if the client configuration is being refreshed.
	 *
	 * @return true if the client configuration is being refreshed.
	 */
	public boolean isRefreshingConfig() {
		NxCore core = NxCore.getInstance();
		return (core != null && core.services != null) ? core.coreTasks.serviceLogic.isRefreshing() : false;
	}

	/**
	 * Checks if a diagnostic log file is being sent.
	 *
	 * @return true if a diagnostic log file is being sent, false otherwise.
	 */
	public boolean isSendingLogFiles() {
		NxCore core = NxCore.getInstance();
		return (core != null && core.services != null) ? core.coreTasks.serviceLogic.isSendingLog() : false;
	}

	/**
	 * Checks if the NxDroid's traffic is shown.
	 *
	 * @return true if NxDroid's traffic is shown, false otherwise.
	 */
	public boolean isShowNxDroidTraffic() {
		return NxConfig.showNxDroidTraffic;
	}

	/**
	 * Checks whether the device supports the YouTube player.
	 * @return true if the YouTube player is supported, false otherwise.
	 */
	public boolean isSupportedYoutubePlayer(){
		NxCore core = NxCore.getInstance();
		// Returns false only when NxCore is not initialized.
		return (core != null) ? core.services.stateProbe.isSupported() : false;
	}

	/**
	 * 
	 * Notifies a user event to the system.
	 * 
	 * @param userFeedback
	 *          A enumerator with predefined feedback messages.
	 */
	public void notifyUserEvent(UserFeedback userFeedback){
		NxCore core = NxCore.getInstance();
		// Does nothing when NxCore or the log uploader is not available.
		if(core != null && core.coreTasks.recorder != null)
			core.coreTasks.recorder.logFeedback(userFeedback.value);
	}


	/**
	 * Returns a View object that displays the last sample data collected from
	 * NxDroid, so that the user could see if NxDroid is working as expected.
	 * <p>
	 * Returns null unless the debug log level is 0.
	 *
	 * @param activity
	 * @return
	 */
	public ViewGroup obtainSettingsDebugView(Activity activity) {
		// The view is built only at debug level 0. The IMSI comes from the latest cache when there
		// is one, and is null otherwise.
		if (SettingsStore.getDebugLogLevel() != 0) {
			return null;
		} else {
			Cache latest = getLatestCache();
			if (latest != null) {
				return new DiagnosticsView(activity, latest.getImsi());
			} else {
				return new DiagnosticsView(activity, null);
			}
		}
	}

	/**
	 * Refreshes the client configuration.
	 * <p>
	 * This method can be called multiple times.
	 */
	public void refreshConfig() {
		if (NxCore.isSdkAtLeast14()) {
			NxCore core = NxCore.getInstance();
			if (core != null) {
				core.coreTasks.serviceLogic.startRefresh();

			}
		}
	}

	/**
	 * Releases the overlay resources attached to a specific Google map.
	 * @param mapView
	 */
	public void releaseMapViewOverlays(com.google.android.gms.maps.GoogleMap mapView) {
		synchronized (overlays) {
			// mapView must not be null here, unlike setOverlay, because its hashCode is read
			// without a check.
			final String key = String.valueOf(mapView.hashCode());
			final HeatMapController hmt = overlays.get(key);
			if (hmt != null) {
				hmt.overlay = null;
				// Setting Integer.MAX_VALUE reverses the 60 second interval set when the overlay
				// was created.
				hmt.clearIntervalSeconds = Integer.MAX_VALUE;
				
				// Unsubscribes the cache observer that setOverlay subscribed, then drops both map
				// entries for this key.
				if (hmt.cacheCleaner != null) {
					NxCore.getInstance().subscribers.cacheSubscriber.removeListener(hmt.cacheCleaner);
					hmt.cacheCleaner = null;
				}
				overlays.remove(key);
				tileOverlays.remove(key);
			}
		}
	}

	/**
	 * Removes a listener for the cache.
	 *
	 * @param listener
	 *          the listener for the cache.
	 */
	public void removeCacheListener(CacheListener listener) {
		if (NxCore.isSdkAtLeast14()) {
			this.cacheListeners.removeListener(listener);
		}
	}

	/**
	 * Removes a listener for the connectivity test results.
	 *
	 * @param listener
	 *          the listener for the connectivity test results.
	 */
	public void removeConnectivityTestListener(ConnectivityTestListener listener) {
		if (NxCore.isSdkAtLeast14()) {
			this.connectivityTestListeners.removeListener(listener);
		}
	}

	/**
	 * Removes a heat map listener.
	 *
	 * @param listener
	 *          the heat map listener.
	 */
	public void removeHeatMapListener(HeatMapListener listener) {
		if (NxCore.isSdkAtLeast14()) {
			this.heatMapListeners.removeListener(listener);
		}
	}

	/**
	 * Removes a job execution listener.
	 *
	 * @param listener
	 *          the job execution listener.
	 */
	public void removeJobExecutionListener(JobExecutionListener listener) {
		if (NxCore.isSdkAtLeast14()) {
			this.jobExecutionListeners.remove(listener);
		}
	}

	/**
	 * Removes a diagnostic log file listener.
	 *
	 * @param listener
	 *          the diagnostic file listener.
	 */
	public void removeLogWriterAgentListener(LogWriterAgentListener listener) {
		if (NxCore.isSdkAtLeast14()) {
			this.logWriterAgentListeners.removeListener(listener);
		}
	}

	/**
	 * Removes a permission listener.
	 *
	 * @param listener
	 *          the permission listener
	 */
	public void removePermissionListener(PermissionListener listener) {
		if (NxCore.isSdkAtLeast14()) {
			this.permissionListeners.removeListener(listener);
		}
	}

	/**
	 * Removes a test result listener.
	 *
	 * @param listener
	 *          the test result listener.
	 */
	public void removeReportListener(ReportListener listener) {
		if (NxCore.isSdkAtLeast14()) {
			this.reportListeners.removeListener(listener);
		}
	}

	/**
	 * Removes a server communication listener.
	 *
	 * @param listener
	 *          the server communication listeners
	 */
	public void removeServerCommListener(ServerCommListener listener) {
		if (NxCore.isSdkAtLeast14()) {
			this.serverCommListeners.removeListener(listener);
		}
	}

	/**
	 * Runs a test job configured from the client.
	 *
	 * @param job
	 *          the test job.
	 * @return true if the job was launched successfully false otherwise.
	 */
	public boolean run(Job job) {
		boolean running = false;
		NxCore core = NxCore.getInstance();
		if (core != null && core.services != null) {
			synchronized (core.coreTasks.serviceLogic) {
				// The job id must resolve to a stored spec. QoS specs start with the Manual
				// trigger, and every other spec starts with Onebutton.
				TestSpec spec = core.persistence.jobStore.loadJobDocument(job.getJobId().intValue());
				if (spec == null) {
					return false;
				}
				JobTrigger trigger = JobTrigger.Onebutton;
				
				if(spec.technology == License2.QoS){
					trigger = JobTrigger.Manual;
				}
				
				// Returns whatever startJob reports; the result is false when NxCore or its
				// services are not available.
				running = core.coreTasks.serviceLogic.startJob(spec, trigger);
			}
		}

		return running;
	}

	/**
	 * Starts sending the diagnostic log files to the server.
	 */
	public void sendLogFiles() {
		NxCore core = NxCore.getInstance();
		if (core != null && core.services != null) {
			core.coreTasks.serviceLogic.startSendingLog();
		}
	}

	/**
	 * Requests sending a partial log file.
	 *
	 * @return the result of the request, true if the request failed with an
	 *         IllegalStateException, false if NxDroid is not initialized.
	 */
	public boolean sendPartialLogFile() {
		boolean requestingPartialLog = false;
		NxCore core = NxCore.getInstance();
		if(core != null && core.services != null) {
			if (core.coreTasks != null) {
				// An IllegalStateException is logged and reported as true. Any other exception
				// propagates to the caller.
				try {
					requestingPartialLog = core.coreTasks.recorder.requestReport();
				} catch (IllegalStateException e) {
					core.appContext.logger.log(e);
					requestingPartialLog = true;
				}
			}
		}

		return requestingPartialLog;
	}

	/**
	 * Makes sure that granted permissions will be known to the SDK.
	 *
	 * This method is useful for clients that ask for permissions while the app is
	 * already in foreground to guarantee that if a permission was granted, this
	 * will be seen immediately within the SDK
	 *
	 * Only READ_PHONE_STATE and ACCESS_FINE_LOCATION are recognized.
	 *
	 * If invoked before NxCore is initialized or with grantedPermissions being
	 * null, this method does nothing.
	 */
	public void setGrantedPermissions(String[] grantedPermissions) {
		NxCore core = NxCore.getInstance();
		if (core == null || grantedPermissions == null) {
			return;
		}

		// A listed permission is acted on only if the system confirms it is actually granted.
		List<String> permissions = new ArrayList<String>(Arrays.asList(grantedPermissions));

		if (permissions.contains(Manifest.permission.READ_PHONE_STATE)) {
			if (PermissionChecks.hasReadPhoneStatePermission(appContext)) {
				core.permissions.onPermissionResult(PermissionsAssistant.PermissionKind.readPhoneState);	
			}
		}
		if (permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {			
			if (PermissionChecks.hasFineLocationPermission(appContext)) {
				core.permissions.onPermissionResult(PermissionsAssistant.PermissionKind.location);
			}
		}
	}
	
	/** 
	 * <p>Marks version as skipped.</p>
	 * 
	 * @param versionName the version name to skip
	 */
    public void setSkipUpdate(final String versionName) {
    	SettingsStore.setSkipVersion(versionName);
    }

	/**
	 * Sets the web view to use for running connectivity tests.
	 * <p>
	 * Call <code>webViewNotReady(String)</code> when the web view is no longer
	 * available.
	 *
	 * @param webView
	 *          the web view object used for running the web tests.
	 * @see #webViewNotReady(String)
	 */
	public void setWebView(WebView webView) {
		NxCore core = NxCore.getInstance();
		if (core != null) {
			// Setting a view passes an empty class name; webViewNotReady passes a null view
			// together with the caller's class name.
			core.services.jobExecutor.refreshWebView(webView, "");
		}
	}
	
	/**
	 * Sets the YouTube player to use for running connectivity tests.
	 * <p>
	 * Call <code>youTubePlayerNotReady(String)</code> when the player is no
	 * longer available.
	 *
	 * @param youtubePlayer
	 *          the player used for displaying and playing the YouTube video.
	 * @see #youTubePlayerNotReady(String)
	 */
	public void setYouTubePlayer(com.google.android.youtube.player.YouTubePlayer youtubePlayer){
		NxCore core = NxCore.getInstance();
		if (core != null) {
			core.services.jobExecutor.loadVideo(youtubePlayer, "");
		}
	}

	/**
	 * Performs a connectivity test.
	 *
	 * @return the result of running the tests, or false if NxDroid is not
	 *         initialized.
	 */
	public boolean startConnectivityTest(){
		boolean result = false;
		NxCore core = NxCore.getInstance();

		if (core != null)
		{
			// The checks run in the order they are added: mobile data, network identity,
			// reachability, then internet.
			ConnectivityTest connectivityTest = new ConnectivityTest();
			connectivityTest.addTest(new MobileDataTest());
			connectivityTest.addTest(new NetworkIdentityTest());
			connectivityTest.addTest(new ReachabilityTest());
			connectivityTest.addTest(new InternetTest());

			result = connectivityTest.runTests();
		}

		return result;
	}

	/**
	 * Starts downloading the updated apk to perform a software update and
	 * broadcasts that the update has started.
	 * <p>
	 * A new download is not started while an update download is in progress.
	 * <p>
	 * @param context		A current application context.
	 * @param updateVersion  The version name of the update to download.
	 * @param updateUrl		The url for the download.
	 */
	public void startDownloadingUpdate(Context context, String updateVersion, String updateUrl) {
		NxCore core = NxCore.getInstance();

		if (core != null) {
			ServerSync serverSync = core.services.networkServices.serverSync;
			try {
				serverSync.core.appContext.logger.log("Start downloading update");
				// A download thread is started only when none is marked as downloading. Starting
				// one clears any earlier cancel request.
				if (!serverSync.updating) {
					serverSync.updating = true;
					serverSync.cancelled = false;
					serverSync.workerThread = new Thread(new UpdateDownloader(serverSync, updateUrl, updateVersion));
					serverSync.workerThread.start();
				} else {
					serverSync.core.appContext.logger.log("There is a downloading update in progress");
				}
			} catch (Exception e) {
				// Logging failures are swallowed as well, so this method does not throw from the
				// download start.
				try {
					serverSync.core.appContext.logger.log(e);
				} catch (Exception ignored) {
					// nothing to do
				}
			}
			// The update-started broadcast is sent whether or not a new download thread was
			// started, and it is limited to this app's package.
			Context ctx = this.appContext;
			Intent intent = new Intent();
			intent.setAction("NxService.NXDROID_UPDATE_STARTED");
			intent.setPackage(ctx.getPackageName());
			intent.putExtra("VERSION_NAME", updateVersion);
			intent.putExtra("UPDATE_URL", updateUrl);
			intent.putExtra("UPDATE_PROGRESS", 0);
			ctx.sendBroadcast(intent);
		}
	}

	/**
	 * Cancels the job runner, ignoring any error.
	 */
	public void stop() {
		try {
			NxCore core = NxCore.getInstance();
			if (core != null) {
				// Unlike cancelRunningJob, this takes no lock and does not check isRunning. Any
				// exception, including one caused by a missing job runner, is swallowed.
				core.services.jobExecutor.cancelJob();
			}
		} catch (Exception e) {
			// nothing to do
		}
	}

	/**
	 * Stops the sending of the diagnostic log files.
	 */
	public void stopSendingLogFiles() {
		NxCore core = NxCore.getInstance();
		if (core != null && core.services != null) {
			// Does nothing when NxCore or its services are not available.
			core.coreTasks.serviceLogic.stopSendingLog();
		}
	}

	/**
	 * Notify NxDroid's sdk when your web view is no longer available.
	 * <p>
	 * 
	 * <b>NOTE</b> This method is necessary only if you previously had notified
	 * NxDroid by setting a WebView with setWebView.
	 * <p>
	 * 
	 * <pre>
	 * NxDroid.sharedInstance().webViewNotReady(this.getClass().getName());
	 * </pre>
	 * <p>
	 * 
	 * @see #setWebView(WebView)
	 */
	public void webViewNotReady(String className) {
		NxCore core = NxCore.getInstance();
		if (core != null) {
			core.services.jobExecutor.refreshWebView((WebView) null, className);
		}
	}
	
	/**
	 *  Notify NxDroid's sdk when your YouTube player is no longer available.
	 * <p>
	 * 
	 * <b>NOTE</b> This method is necessary only if you previously had notified
	 * NxDroid by setting a player with setYouTubePlayer.
	 * <p>
	 * 
	 * <pre>
	 * NxDroid.sharedInstance().youTubePlayerNotReady(this.getClass().getName());
	 * </pre>
	 * @param className
	 *          the activity or fragment className to which the player has been
	 *          attached.
	 * 
	 * @see #setYouTubePlayer(YouTubePlayer)
	 */
	public void youTubePlayerNotReady(String className) {
		NxCore core = NxCore.getInstance();
		if (core != null) {
			core.services.jobExecutor.loadVideo((YouTubePlayer) null, className);
		}
	}
}
