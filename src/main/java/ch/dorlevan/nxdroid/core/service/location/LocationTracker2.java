/*
 * Tracks the device position through two sources: the Android passive provider and the Google Play
 * services fused location client, and throttles the fused request by battery, charging state and
 * GPS usage quotas. start() registers the passive listener and builds the Google client, and the
 * GoogleApiCallbacks then request updates with the current LocationRequest. Every fix goes through
 * the mock check and a time/accuracy/provider comparison before it replaces lastLocation, and a
 * timer clears that location intervalMs later. onTimeElapsed is the periodic driver: it charges
 * quotas, checks battery and stillness, and switches between the PRIORITY_NO_POWER request and a
 * PRIORITY_BALANCED_POWER_ACCURACY one. Shared state is guarded by the instance monitor, and
 * cacheManager begin/end pairs mark connection and power mode.
 */
package ch.dorlevan.nxdroid.core.service.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.model.JobTrigger;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.Config;
import ch.dorlevan.nxdroid.core.util.MockLocationChecker;
import ch.dorlevan.nxdroid.core.util.PermissionChecks;
import ch.dorlevan.util.DateFormats;
import ch.dorlevan.util.Strings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public final class LocationTracker2 implements LocationTracker, com.google.android.gms.location.LocationListener {
	/**
	 * Created lazily by getInstance and dropped by reset.
	 */
	private static LocationTracker2 instance;

	// Dependencies
	private Handler handler = new Handler(Looper.getMainLooper());
	private SimpleDateFormat timeFormat = DateFormats.createFormat("MM-dd HH:mm:ss.SSS", Locale.US);

	// Status
	private boolean connected = false; // status of google api connection
	/**
	 * Set once the balanced-power request is in force; startIfAllowed and startHighAccuracy refuse
	 * to run while it is set.
	 */
	private boolean updatesActive = false; // status of google api location updates
	/**
	 * At most one pending stale timer; scheduleStaleTimer cancels the previous one before creating
	 * another.
	 */
	private Timer timer = null;
	/**
	 * Delay before lastLocation is cleared: 11 minutes with low-power settings and 5 minutes in
	 * balanced mode.
	 */
	private int intervalMs = 11 * 60000; // in ms
	private int hourUsage = 0;
	/**
	 * Records which cacheManager event is open, HighPowerGPS when true and LowPowerGPS when false,
	 * so that switches close the right one.
	 */
	private boolean highPowerMode = false;

	// Data store
	private TelephonyManager telephony = (TelephonyManager) NxCore.getInstance().context.getSystemService(Context.TELEPHONY_SERVICE);
	private LocationManager locationManager;
	private Location lastLocation;
	private GoogleApiCallbacks connectionCallbacks;
	private LocationRequest locationRequest;
	private GoogleApiClient googleApi;

	// Dependencies
	private LocationListener locationListener = new LocationListener() {
		@Override
		final public synchronized void onLocationChanged(Location location) {
			if (location != null) {
				if (!isLocationValid(location)) {
					clearLastLocation();
				} else {
					LocationTracker2.this.onLocationChanged(location);
				}
			}
		}

		@Override
		final public void onProviderDisabled(String provider) {}

		@Override
		final public void onProviderEnabled(String provider) {}

		@Override
		final public void onStatusChanged(String provider, int status, Bundle extras) {}
	};
	/**
	 * Reference fix for the stillness check in balanced mode; a later fix within 5 m of it counts
	 * as not moving.
	 */
	private Location lastAcceptedLocation = null;
	/**
	 * lastLocation as it was at the previous tick in the low-power branch, used to skip starting
	 * balanced mode after less than 100 m of movement.
	 */
	private Location previousLocation = null;
	/**
	 * Grows by delta while fixes stay within 5 m; above 300 it triggers a return to low power.
	 */
	private long stillTimeMs = 0;
	private long idleTimeMs = 0;
	/**
	 * Grows only on ticks while updates are inactive; above 3600 it triggers the periodic re-fix
	 * in onTimeElapsed.
	 */
	private long elapsedMs = 0;
	/**
	 * When true, a later tick starts balanced mode once, then clears it.
	 */
	private boolean firstFixPending = true;
	private GregorianCalendar calendar = new GregorianCalendar();
	/**
	 * Set while the battery is at or below the configured threshold, cleared above it.
	 */
	private boolean lowBatteryFlag = false;

	//--------------------------- Ctr

	private NxCore context;
	/**
	 * Private so that getInstance is the only way to build a tracker.
	 */
	private LocationTracker2() {
		super();
		context = NxCore.getInstance();
		locationManager = (LocationManager) context.context.getSystemService(Context.LOCATION_SERVICE);
	}

	//--------------------------- Instance

	public static synchronized LocationTracker2 getInstance() {
		if (instance == null)
			instance = new LocationTracker2();
		return instance;
	}

	@Override
	public void reset() {
		// Only drops the static reference; the next getInstance builds a fresh tracker, and this
		// object's registrations are not touched here.
		instance = null;
	}

	//--------------------------- Actions

	@Override
	public synchronized void onLocationChanged(Location location) {
		// Invalid fixes clear the stored location instead of merely being ignored.
		if (this.isLocationValid(location)) {
			Location methodStoredLocation = this.lastLocation;
			boolean changed;
			String changeReason = "";

			if (location == null) {
				changed = false;
			} else if (methodStoredLocation == null) {
				changed = true;
				changeReason = "(previous null)";
			} else {
				// Example: stored fix at 0 s with 20 m accuracy, new one at 60 s with 30 m from
				// the same provider: not 2 minutes newer, not more accurate, but newer, within 200
				// m worse and same provider, so it is accepted.
				long timeDelta = location.getTime() - methodStoredLocation.getTime();
				boolean isSignificantlyNewer = timeDelta > (1000 * 120);
				boolean isSignificantlyOlder = timeDelta < (-1000 * 120);
				boolean isNewer = timeDelta > 0;
				boolean isMoreAccurate = false;
				boolean isLessAccurate = false;
				// The accuracy difference is truncated to int, so 20.4 m against 20.0 m gives 0
				// and counts as equally accurate.
				int isAccurancyMeasured = (int) (location.getAccuracy() - methodStoredLocation.getAccuracy());

				isMoreAccurate = isAccurancyMeasured < 0;
				isLessAccurate = isAccurancyMeasured > 0;

				boolean isSignificantlyLessAccurate = isAccurancyMeasured > 200;
				String provider1 = location.getProvider();
				String provider2 = methodStoredLocation.getProvider();
				boolean isFromSameProvider;

				// Two fixes without a provider count as coming from the same one.
				if (provider1 == null) {
					isFromSameProvider = provider2 == null;
				} else {
					isFromSameProvider = provider1.equals(provider2);
				}

				// Order matters: a fix more than two minutes newer wins even if far less accurate,
				// and one more than two minutes older loses even if more accurate.
				if (isSignificantlyNewer) {
					changed = true;
					changeReason = "(isSignificantlyNewer)";
				} else if (isSignificantlyOlder) {
					changed = false;
				} else if (isMoreAccurate) {
					changed = true;
					changeReason = "(isMoreAccurate)";
				} else if (isNewer && !isLessAccurate) {
					changed = true;
					changeReason = "(isNewer && !isLessAccurate)";
				} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
					changed = true;
					changeReason = "(isNewer && !isSignificantlyLessAccurate && isFromSameProvider)";
				} else {
					changed = false;
				}
			}

			if (changed) {
				this.lastLocation = location;
			}
			// Rescheduled for every valid fix, accepted or not, so lastLocation lives until
			// intervalMs after the last valid fix arrived.
			this.scheduleStaleTimer();
	    } else {
			this.clearLastLocation();
	    }
    }

	@Override
	public synchronized void startIfAllowed(Client client, JobTrigger jobTrigger) {
		// Needs a Google client, updates not yet active, GPS allowed, an operator supported at the
		// current bucket's RTT and bandwidth, and no Feedback trigger. Passive triggers must also
		// pass the battery and quota check; other triggers start unconditionally.
		if ((googleApi != null) && (updatesActive == false) && SettingsStore.isGpsAllowed() && context.persistence.operatorWhiteListCache.isOperatorSupported(client, context.bufferStore.currentBucket.stable.maxRtt, context.bufferStore.currentBucket.stable.minBw) && jobTrigger != JobTrigger.Feedback) {
			if (jobTrigger == JobTrigger.Passive) {
				Config config = context.persistence.configCache.getConfig(client.getInstallId());

				if (shouldUseHighAccuracy(config))
					startHighAccuracy();
			} else {
				startHighAccuracy();
			}
		}
	}

	@Override
	public synchronized void stopIfNotNeeded(JobTrigger jobTrigger) {
		// Acts only while updates are active and the trigger is Passive or Feedback, the passive
		// module is off or GPS is disallowed. For Passive and Feedback triggers a pending feedback
		// keeps the current updates running.
		if ((googleApi != null) && (updatesActive == true) && (jobTrigger == JobTrigger.Passive || jobTrigger == JobTrigger.Feedback || SettingsStore.isPassiveModule() == false || !SettingsStore.isGpsAllowed()))
			if (jobTrigger == JobTrigger.Passive || jobTrigger == JobTrigger.Feedback ? context.coreTasks.recorder.feedbackPending.get() : false) {
	            // Keep the current updates
			} else {
				// Reverts to the low-power request; the Google client stays connected.
				restartHighAccuracy();
			}
	}

	@Override
	public void onTimeElapsed(long delta, boolean forceUpdate, boolean connected, boolean moving, boolean screenOff) {
		// Without a current client the whole tick is skipped.
		Client client = context.persistence.clientRegistry.getCurrentClient();
		if (client != null) {
			Config config = context.persistence.configCache.getConfig(client.getInstallId());

			// Check GPS usage quotas
			boolean exceeded = false;
			// Quotas are neither charged nor checked while plugged in, so exceeded stays false.
			if (isPowerSaving() == false) {
				this.calendar.setTimeInMillis(System.currentTimeMillis());
				// Day key is year * 1000 + day of year, e.g. day 45 of year Y gives Y*1000+45, so
				// keys grow across year boundaries.
				int day = ((calendar.get(Calendar.YEAR) * 1000) + calendar.get(Calendar.DAY_OF_YEAR));
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int currentDay = SettingsStore.getGpsCurrentDay();
                int currentHour = SettingsStore.getGpsCurrentHour();
                int day_value = SettingsStore.getGpsDailyQuota();
                int hour_value = SettingsStore.getGpsHourlyQuota();

                if (config.getGpsQuotaEnabled()) {
                    // A battery above 90% wipes both usage counters.
                    if (context.eventServices.batteryMonitor.getBatteryLevel() != null && context.eventServices.batteryMonitor.getBatteryLevel() > 90) {
                        hour_value = day_value = 0;
                        SettingsStore.setGpsDailyQuota(day_value);
                        SettingsStore.setGpsHourlyQuota(hour_value);
                    }

                    // A new day resets both counters; otherwise a later hour resets only the
                    // hourly one.
                    if (day > currentDay) {
                        day_value = hour_value = 0;
                        SettingsStore.setGpsCurrentDay(day);
                        SettingsStore.setGpsCurrentHour(hour);
                        SettingsStore.setGpsDailyQuota(day_value);
                        SettingsStore.setGpsHourlyQuota(hour_value);
                    } else {
                        if (hour > currentHour) {
                            hour_value = 0;
                            SettingsStore.setGpsCurrentHour(hour);
                            SettingsStore.setGpsHourlyQuota(hour_value);
                        }
                    }

                    // A missing or non-positive hourly limit and a missing daily limit both become
                    // 0.
                    int hourly = (config.getGpsHourQuota() != null) && (config.getGpsHourQuota() > 0) ? config.getGpsHourQuota() : 0;
                    int daily = config.getGpsDayQuota() != null ? config.getGpsDayQuota() : 0;

                    // Time is charged only while updates are active: first to the hourly budget
                    // until it reaches the limit, then to the daily one. Example: hourly 600,
                    // delta 60: ten ticks fill the hour, later ticks charge the day.
                    if (isUpdatesActive()) {
                        if (hour_value < hourly) {
                            hour_value += (int) delta;
                            SettingsStore.setGpsHourlyQuota(hour_value);
                        } else {
                            if (day_value < daily) {
                                day_value += (int) delta;
                                SettingsStore.setGpsDailyQuota(day_value);
                            }
                        }
                    }

                    // Exceeded only when both counters reach their limits; with both limits 0 this
                    // is true at once.
                    exceeded = (hour_value >= hourly) && (day_value >= daily);
                }
            }

			if (exceeded) {
				Strings.log("> HighAccuracy quota exceeded. Hour: %d, Day: %d", SettingsStore.getGpsHourlyQuota(), SettingsStore.getGpsDailyQuota());
				stopIfNotNeeded(JobTrigger.Passive);
			}

			// A low battery or an exceeded quota both fall back to low power through the Passive
			// trigger, which a pending feedback can still block.
			if (isBatteryOk(config) != true) {
				Strings.log("> Stop HighAccuracy due to low battery: %d", context.eventServices.batteryMonitor.getBatteryLevel());
				stopIfNotNeeded(JobTrigger.Passive);
			}

			// Register running time
			if (!isUpdatesActive())
				elapsedMs += delta;

			//----------- GPS is connected
			if (this.connected) {
				//----------- Idle handling
				if ((connected == false && isPowerSaving() == false) || moving == false) {
					// Within the idle branch only a caller-disconnected, screen-on state stops
					// updates and resets the stillness state.
					if (connected == false && screenOff == false) {
						stopIfNotNeeded(JobTrigger.Passive);
						idleTimeMs = stillTimeMs = 0;
						lastAcceptedLocation = null;
					}
				} else {
					// Low-power branch: a fix better than 100 m is enough and the request is
					// reverted; otherwise balanced mode is started unless the position moved under
					// 100 m since the previous tick.
					if (locationRequest.getPriority() != LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY) {
						//----------- GPS has good fix
						if (lastLocation != null && lastLocation.getAccuracy() < 100) {
							// Available fix is enough, switch off
			        		stopIfNotNeeded(JobTrigger.Passive);
			        		idleTimeMs = stillTimeMs = 0;
			        		lastAcceptedLocation = null;
							elapsedMs = 0;
						} else {
							//----------- No GPS fix yet
							boolean shouldUpdate = true;

							if ((previousLocation != null) && (lastLocation != null))
								shouldUpdate = previousLocation.distanceTo(lastLocation) < 100 ? false : true;

							if (shouldUpdate == true)
								startIfAllowed(client, JobTrigger.Passive);
						}

						// Updated on every tick through this branch, so the 100 m check compares
						// consecutive ticks.
						previousLocation = lastLocation;
					} else if (locationRequest.getPriority() == LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY) {
						// Resets quick collection lock
						elapsedMs = 0;
						boolean shouldStore = true;

						// The reference is cleared after each match and the next tick stores a
						// fresh one, so stillTimeMs grows on every second tick while stationary.
						if ((lastAcceptedLocation != null) && (lastLocation != null) && (lastAcceptedLocation.distanceTo(lastLocation) <= 5)) {
							stillTimeMs += delta;
							// Stop once the position stayed still long enough
							if (stillTimeMs > 270 + 30) {
								stopIfNotNeeded(JobTrigger.Passive);
								stillTimeMs = 0;
							}
							shouldStore = false;
							lastAcceptedLocation = null;
						}

						if (shouldStore == true)
							lastAcceptedLocation = lastLocation;
					}

					isMoving();

					// Missing initial fix handling
					if (firstFixPending == true) {
						if (isUpdatesActive() == false && SettingsStore.isGpsAllowed() && context.persistence.operatorWhiteListCache.isOperatorSupported(client, context.bufferStore.currentBucket.stable.maxRtt, context.bufferStore.currentBucket.stable.minBw)) {
							// A collection request has passed time check
							firstFixPending = false;

							if (shouldUseHighAccuracy(config))
								startHighAccuracy();
						}
					}
				}

				// Location update after 1 hour of movement
				if (moving == true && elapsedMs > (60 * 60)) {
					elapsedMs = 0;
					if (!forceUpdate && !isPowerSaving())
						firstFixPending = true;
					else {
						if ((isUpdatesActive() == false) && SettingsStore.isGpsAllowed() && context.persistence.operatorWhiteListCache.isOperatorSupported(client, context.bufferStore.currentBucket.stable.maxRtt, context.bufferStore.currentBucket.stable.minBw) && shouldUseHighAccuracy(config))
							startHighAccuracy();
					}
				}
			}

			// Caller-disconnected with the screen on tears the Google client down; otherwise it is
			// (re)connected, which does nothing if a client exists.
			if (connected == false && screenOff == false)
				stopLocationUpdates();
			else
				connectGoogleApi();
		}
	}

    //--------------------------- Implementation of google location

    private final class GoogleApiCallbacks implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
		/**
		 * Callback pair for the Google client; each outcome ends the GoogleServicesConnection
		 * event begun in connectGoogleApi.
		 */
		private GoogleApiCallbacks() {}

		@Override
		public final void onConnected(Bundle data) {
			synchronized (LocationTracker2.this) {
				// The null check ignores a connection that completes after stopLocationUpdates
				// dropped the client.
				if (googleApi != null) {
					connected = true;
					// The request starts with low-power settings, so this marks updates active
					// only if startHighAccuracy switched it before the connection completed.
					if (locationRequest.getPriority() == LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
						updatesActive = true;
					if (LocationTracker2.this.context != null && PermissionChecks.hasFineLocationPermission(LocationTracker2.this.context.context))
						LocationServices.FusedLocationApi.requestLocationUpdates(googleApi, locationRequest, LocationTracker2.this);
					else
						stop();
				}
			}
			// Ended outside the lock, on each of the three outcomes.
			context.cacheManager.endEvent("GoogleServicesConnection");
		}

		@Override
		public void onConnectionSuspended(int errorCode) {
			synchronized (LocationTracker2.this) {
				if (googleApi != null) {
					connected = false;
				}
			}
			context.cacheManager.endEvent("GoogleServicesConnection");
		}

		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
			synchronized (LocationTracker2.this) {
				connected = false;
			}
			context.cacheManager.endEvent("GoogleServicesConnection");
		}
	}

    @Override
    public synchronized void start() {
		// Runs only when no Google client exists; the passive listener asks for fixes at most
		// every 1000 ms and 5 m.
		if (googleApi == null) {
			try {
				// Not started, android location API
				if (locationManager == null)
					locationManager = (LocationManager) NxCore.getInstance().context.getSystemService(Context.LOCATION_SERVICE);
				// Without fine-location permission stop() nulls locationManager, so the provider
				// checks in connectGoogleApi fail and no client is built. Any exception from
				// registration is discarded so the connection step still runs.
				if (context != null && PermissionChecks.hasFineLocationPermission(context.context))
					locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 1000, 5, locationListener);
				else
					stop();
			} catch (Exception e) {}

			// Start google API
			connectGoogleApi();
		}
	}

	@Override
	public synchronized void stop() {
		// Google API
		stopLocationUpdates();
		// Android locations API
		if (locationManager != null) {
			// Nulling the manager makes both provider checks return false, so connectGoogleApi
			// builds nothing until start recreates it.
			locationManager.removeUpdates(locationListener);
			locationManager = null;
			updatesActive = false;
		}
	}

	//--------------------------- Utilities

	private synchronized boolean isUpdatesActive() {
		return this.updatesActive;
	}

	@Override
	public synchronized boolean isNetworkProviderEnabled() {
		// Reports false after stop has dropped the manager.
		return locationManager != null ? locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) : false;
	}

	@Override
	public synchronized boolean isGpsProviderEnabled() {
		return locationManager != null ? locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) : false;
	}

	@Override
	public synchronized Location getLastLocation() {
		return this.lastLocation;
	}

	@Override
	public synchronized void clearLastLocation() {
		this.lastLocation = null;
	}

	@Override
	public CellLocation getCellLocation() {
		return this.telephony.getCellLocation();
	}

	/**
	 * Always true while plugged in; otherwise false on low battery, or when quotas are enabled and
	 * both counters have reached their limits.
	 */
	private boolean shouldUseHighAccuracy(Config config) {
		 boolean should = true;

        if ((isPowerSaving() == false)) {
			if (isBatteryOk(config)) {
				should = true;

				// Check for quotas of frequency
				if (config.getGpsQuotaEnabled()) {
					if (SettingsStore.getGpsHourlyQuota() >= (config.getGpsHourQuota() != null ? config.getGpsHourQuota() : 0) && SettingsStore.getGpsDailyQuota() >= (config.getGpsDayQuota() != null ? config.getGpsDayQuota() : 0))
						should = false;
				}
			} else {
				should = false;
			}
		}
		return should;
	}

	/**
	 * Plugged in or unknown level counts as OK; otherwise the level must exceed the configured
	 * value, e.g. with 15, 15% fails and 16% passes.
	 */
	private boolean isBatteryOk(Config config) {
		boolean ok = false;
		if (isPowerSaving() == false) {
			Integer battery = context.eventServices.batteryMonitor.getBatteryLevel();

			if (battery != null) {
				if (battery <= config.getGpsLowBatteryValue()) {
					ok = false;
					if (this.lowBatteryFlag == false)
						this.lowBatteryFlag = true;
				} else {
					ok = true;
					this.lowBatteryFlag = false;
				}
			} else {
				ok = true;
			}
		} else {
			ok = true;
		}

		return ok;
	}

	private boolean isPowerSaving() {
        // True when charging, unless the debug setting asks for quotas to apply while plugged.
        return SettingsStore.isDebugGpsQuotaWhilePlugged() == false && context.eventServices.batteryMonitor.isPlugged();
    }

	private synchronized void connectGoogleApi() {
		// It only happens if GPS or network provider are enabled
		if (isGpsProviderEnabled() || isNetworkProviderEnabled()) {
			// A non-null client means one is connecting or connected, so no second client is
			// built.
			if (googleApi == null) { // May be already in connection
				// Acquire before connection
				context.cacheManager.beginEvent("GoogleServicesConnection");

				connectionCallbacks = new GoogleApiCallbacks();
				GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context.context);
				builder.addApi(LocationServices.API);
				builder.addConnectionCallbacks(connectionCallbacks);
				builder.addOnConnectionFailedListener(connectionCallbacks);
				googleApi = builder.build();

				locationRequest = LocationRequest.create();
				// Apply low power settings, then switch IF needed
				context.cacheManager.beginEvent("LowPowerGPS");
				// Cleared first so applyLowPowerSettings does not end a HighPowerGPS event that
				// this new client never opened.
				highPowerMode = false;
				applyLowPowerSettings();

				googleApi.connect(); // Transition to connection state
			}
		}
	}

	private synchronized void stopLocationUpdates() {
		if (googleApi != null) {
			// When connected, applyLowPowerSettings closes HighPowerGPS and opens LowPowerGPS as
			// needed, which is then ended; when not connected, whichever event is open is ended.
			if (googleApi.isConnected()) {
				// Disable location updates
				applyLowPowerSettings();
				LocationServices.FusedLocationApi.removeLocationUpdates(googleApi, this);
				googleApi.unregisterConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) connectionCallbacks);
				googleApi.unregisterConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) connectionCallbacks);

				if (this.highPowerMode == false)
					context.cacheManager.endEvent("LowPowerGPS");
			} else {
				context.cacheManager.endEvent(this.highPowerMode ? "HighPowerGPS" : "LowPowerGPS");
				this.highPowerMode = false;
			}
			googleApi.disconnect(); // Transition to disconnect state
			googleApi = null;
			connectionCallbacks = null;
			locationRequest = null;
		}
		// Flags are cleared even when no client existed.
		connected = false;
		updatesActive = false;
	}

	private synchronized void startHighAccuracy() {
		// Posted to the main looper, so the conditions are rechecked under the lock when it runs,
		// not when it is called.
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (LocationTracker2.this) {
					if (connected && updatesActive == false) {
						if (highPowerMode == false) {
							context.cacheManager.endEvent("LowPowerGPS");
							context.cacheManager.beginEvent("HighPowerGPS");
							highPowerMode = true;
						}

						// Balanced request: 10 s interval, 1 s fastest, 5 m displacement, with a
						// 5-minute stale delay.
						locationRequest.setInterval(10000);
						locationRequest.setFastestInterval(1000);
						locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
						locationRequest.setSmallestDisplacement(5.0F);
						intervalMs = 5 * 60000;
						scheduleStaleTimer();

						updatesActive = true;

						if (context != null && PermissionChecks.hasFineLocationPermission(context.context))
							LocationServices.FusedLocationApi.requestLocationUpdates(googleApi, locationRequest, LocationTracker2.this);
						else
							stop();
					}
				}
			}
		});
	}

	private synchronized void restartHighAccuracy() {
		// Re-requests with low-power settings on the same request object; updatesActive is cleared
		// even when not connected.
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (LocationTracker2.this) {
					if (connected) {
						applyLowPowerSettings();
						if (context != null && PermissionChecks.hasFineLocationPermission(context.context))
							LocationServices.FusedLocationApi.requestLocationUpdates(googleApi, locationRequest, LocationTracker2.this);
						else
							stop();
					}
					updatesActive = false;
				}
			}
		});
	}

	private synchronized boolean isMoving() {
		return false;
	}

	/**
	 * Needs a non-null locationRequest; callers reach it only while a Google client, built
	 * together with the request, exists.
	 */
	private void applyLowPowerSettings() {
		if (highPowerMode == true) {
			context.cacheManager.endEvent("HighPowerGPS");
			context.cacheManager.beginEvent("LowPowerGPS");
			highPowerMode = false;
		}

		locationRequest.setInterval(10 * 60000);
		locationRequest.setFastestInterval(1 * 60000);
		// PRIORITY_NO_POWER only delivers fixes other clients request; updates are also limited to
		// every 10 minutes and 200 m of movement.
		locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
		locationRequest.setSmallestDisplacement(200.0F);
		// Stale delay is one minute longer than the request interval.
		intervalMs = 11 * 60000;
		scheduleStaleTimer();
	}

	/**
	 * Each call replaces the timer with a new Timer thread.
	 */
	private synchronized void scheduleStaleTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		// Invalidate timer
		timer = new Timer("Invalidate Location");
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				LocationTracker2.this.clearLastLocation();
				// Once stop has nulled locationManager, the first expiry also cancels the timer.
				if (locationManager == null && timer != null) {
					timer.cancel();
					timer = null;
				}
			}
		}, intervalMs);
	}

    private static boolean isLocationValid(Location location) {
        // Valid when mock locations are allowed, or when mock locations are off in settings and
        // the fix is not flagged as mocked; isFromMockProvider is only checked from API 18, where
        // it exists.
        return (SettingsStore.isMockLocationsAllowed() || (MockLocationChecker.isMockLocationEnabled(NxCore.getInstance().context) == false && (Build.VERSION.SDK_INT < 18 || location.isFromMockProvider() == false)));
    }
}
