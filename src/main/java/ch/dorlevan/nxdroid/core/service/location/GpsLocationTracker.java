/*
 * Tracks the device's location by merging passive, network and GPS fixes into one best fix, and
 * limits GPS use by battery level and by hourly and daily usage quotas. The passive listener
 * forwards fixes to the network and GPS listeners. Those listeners compare each fix with the
 * stored one through isBetterLocation, and timers later clear the stored fixes. GGA sentences from
 * the NMEA listener set a satellite count and an accuracy limit, and the GPS listener applies both
 * before it accepts a fix. A periodic onTimeElapsed call charges the quota and tracks stationary,
 * weak-signal and GPS-off time to decide when to start or stop GPS and network updates. The start
 * helpers do nothing until start() has set started, and the shared state is guarded by this
 * object's monitor, which `lock` also names.
 */
package ch.dorlevan.nxdroid.core.service.location;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;

import ch.dorlevan.util.DateFormats;
import ch.dorlevan.util.Strings;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.model.JobTrigger;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton implementation of LocationTracker; callers get it through getInstance, never through
 * the constructor.
 */
public final class GpsLocationTracker implements LocationTracker{
	
	/**
	 * Created lazily by getInstance and dropped by reset; the next getInstance then builds a new
	 * tracker with new listeners and empty state.
	 */
	private static GpsLocationTracker instance = null;

	/**
	 * Atomic so that start() can use getAndSet: the passive listener is registered once per
	 * start/stop cycle even if start() is called repeatedly.
	 */
	private AtomicBoolean started;
	
	/**
	 * Current best fix from any provider. It is replaced only when isBetterLocation accepts a
	 * newer candidate, and it is cleared by the five-minute timer, by stop() and by
	 * clearLastLocation.
	 */
	private Location bestLocation;
	/**
	 * Latest accepted network fix, used by the GPS listener as a reference for fixes with few
	 * satellites; the one-minute timer clears it.
	 */
	private Location networkLocation;
	
	/**
	 * Bound to the main looper, so the posted runnables register listeners on a thread that has a
	 * Looper; the listener form of requestLocationUpdates delivers callbacks on the calling
	 * thread's looper.
	 */
	private Handler handler;	
	/**
	 * True while this tracker holds a GPS registration; it stops double registration and gates
	 * stopIfNotNeeded and stop().
	 */
	private boolean gpsRequested;
	/**
	 * Same role as gpsRequested for the network provider registration.
	 */
	private boolean networkRequested;
	
	/**
	 * Timer that clears bestLocation; it is replaced on every schedule so the window restarts.
	 */
	private Timer invalidateTimer;
	/**
	 * Timer that clears networkLocation one minute after the last network update or start().
	 */
	private Timer networkInvalidateTimer; 
	
	/**
	 * Same object as this, so synchronized(lock) blocks in inner classes and timer tasks share one
	 * monitor with the synchronized methods.
	 */
	private final GpsLocationTracker lock = this;
	
	/**
	 * Allocated on the first GGA sentence and then refilled in place by getGpsStatus on later
	 * sentences.
	 */
	private GpsStatus gpsStatus;
	/**
	 * Gate for the GPS listener. The NMEA listener and passive GPS fixes set it; the GPS listener
	 * clears it after evaluating one fix, so each approval covers a single fix.
	 */
	private boolean gpsFixPending;
	/**
	 * Null while GPS is not requested, 0 right after GPS updates start, otherwise the smaller of
	 * the satellites used in the fix and the count in the last GGA sentence.
	 */
	private Integer satelliteCount;
	/**
	 * Accuracy in meters to write into the next GPS fix when above 0; 0 keeps the receiver's own
	 * accuracy.
	 */
	private int accuracyLimit;
	private int sampleCount;
	
	/**
	 * Used only by getCellLocation.
	 */
	private TelephonyManager telephony;
	
	/**
	 * Label of the rule that accepted the last candidate in isBetterLocation; reset to empty on
	 * every call.
	 */
	private String lastReason;
	/**
	 * Label of the rule that rejected the last candidate; empty when none of the labelled reject
	 * rules fired.
	 */
	private String rejectReason;
	
	private NxCore app;
	
	/**
	 * Private, so the only instance comes from getInstance; NxCore must already hold a context,
	 * because the constructor reads it for the telephony service.
	 */
	private GpsLocationTracker() {
		
		app = NxCore.getInstance();
		
		bestLocation = null;
		networkLocation = null;
		
		handler = new Handler(Looper.getMainLooper()); 
		
		started = new AtomicBoolean(false);
		
		gpsRequested = false;
		networkRequested = false;
		
		invalidateTimer = null;
		networkInvalidateTimer = null;
		
		gpsStatus = null;
		gpsFixPending = false;
		
		satelliteCount = null;
		
		accuracyLimit = 0;
		
		sampleCount = 0;
		
		telephony = (TelephonyManager)app.context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Synchronized on the class so that concurrent first calls still create exactly one tracker.
	 */
	public static synchronized GpsLocationTracker getInstance() {
		if (instance == null)
			instance = new GpsLocationTracker();
		
		return instance;
	}
	
	/**
	 * The first argument is the reference fix (callers pass the network fix) and the second is the
	 * candidate. It accepts when there is no reference, when the reference is better than 200 m,
	 * or when the candidate lies within 1.5 times the reference accuracy. Example: a reference of
	 * 400 m with a candidate 500 m away gives 500 < 600, so true; a candidate 700 m away gives
	 * false.
	 */
	static boolean isWithinAccuracy(Location newLocation, Location oldLocation) {
		
		// Without a reference fix there is nothing to check the candidate against, so it is
		// accepted.
		if (newLocation == null)
			return true;
		
		// A reference this accurate is not used as a filter, and the candidate passes unchecked.
		if (newLocation.getAccuracy() < 200)
			return true;
		
		float[] result = new float[3];
		
		Location.distanceBetween(newLocation.getLatitude(), newLocation.getLongitude(),
		                         oldLocation.getLatitude(), oldLocation.getLongitude(), result);
		
		if (result[0] < newLocation.getAccuracy() * 1.5D)
			return true;

		return false;
	}
	
	// Passive listener. Listen for both Network and GPS and pass updates to those listener. 
	private LocationListener passiveListener = new LocationListener() {

		// Tags each passive fix with a "Passive" extra, replacing its extras bundle, and routes it
		// by provider to the network or GPS listener; fixes from other providers are ignored.
		@Override
		public synchronized void onLocationChanged(Location location) {
			
			if (location != null) {
				if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
					Bundle bundle = new Bundle(1);
					bundle.putBoolean("Passive", true);
					
					location.setExtras(bundle);
					
					// If activated push updates to the network location listener.
					if (GpsLocationTracker.this.networkListener != null) {
						GpsLocationTracker.this.networkListener.onLocationChanged(location);
					}
				} else if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
					Bundle bundle = new Bundle(1);
					bundle.putBoolean("Passive", true);
					
					location.setExtras(bundle);
					
					// If activated push updates to the GPS location listener.
					GpsLocationTracker.this.gpsFixPending = true;
					// A passive GPS fix bypasses the NMEA gate: it is marked pending and keeps the
					// receiver's accuracy, so the GPS listener evaluates it even without a fresh
					// GGA sentence.
					GpsLocationTracker.this.accuracyLimit = 0;
					
					if (GpsLocationTracker.this.gpsListener != null) {
						GpsLocationTracker.this.gpsListener.onLocationChanged(location);
					}
				}
			}
		}
		
		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}		
	};
	
	// Network location listener, which validates the location and sets the best location.
	private LocationListener networkListener = new LocationListener() {

		// Runs under the shared lock. A null fix is rejected by isBetterLocation, yet both
		// invalidation timers are still restarted on every callback, including rejected fixes.
		@Override
		public synchronized void onLocationChanged(Location location) {
			
			synchronized (GpsLocationTracker.this.lock) {
			if (location != null) {
				Bundle extras = location.getExtras();
				
				if (extras != null) {
					extras.getBoolean("Passive");
				}
			}
			
			if (GpsLocationTracker.this.isBetterLocation(GpsLocationTracker.this.bestLocation, location)) {	
				GpsLocationTracker.this.bestLocation = location;
			}
			
			// Validate the last network location as well.
			if (GpsLocationTracker.this.isBetterLocation(GpsLocationTracker.this.networkLocation, location)) {
				// The network fix is tracked apart from bestLocation so that a better GPS fix does
				// not hide the network reference used by isWithinAccuracy.
				GpsLocationTracker.this.networkLocation = location;
			}
			
			// Schedule the invalidation of the locations.
			GpsLocationTracker.this.scheduleInvalidateLocation();
			GpsLocationTracker.this.scheduleInvalidateNetworkLocation();
			}
		}
		
		@Override
		public synchronized void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}; 
	
	// The GPS location listener
	private LocationListener gpsListener = new LocationListener() {

		// Evaluates a fix only while gpsFixPending is set. Unapproved fixes, for example after a
		// GGA sentence with too few satellites, are dropped without restarting the timer.
		@Override
		public synchronized void onLocationChanged(Location location) {
			
			synchronized (GpsLocationTracker.this.lock) {
			if (location != null && location.getExtras() != null) {
				location.getExtras().getBoolean("Passive");
			} 
			
			if (GpsLocationTracker.this.gpsFixPending) {
				
				// Reduce accuracy based on HDOP and #sats
				if (GpsLocationTracker.this.accuracyLimit > 0) {
					if (location != null) {
						// Overwrites the receiver's accuracy with the value from the HDOP table.
						// Example: with three satellites and HDOP 4.2 the index is 4, so the fix
						// is treated as 100 m.
						location.setAccuracy(GpsLocationTracker.this.accuracyLimit);
					}
				}  
				
				// After passing isBetterLocation, the fix is stored directly when the satellite
				// count is unknown or at least 4. With 2 or 3 satellites it must also fall inside
				// the network fix's accuracy window, or there must be no network fix.
				if (GpsLocationTracker.this.isBetterLocation(GpsLocationTracker.this.bestLocation, location)) {
					
					// If the obtained fix is poor, then validate that it is within network accuracy
					if (GpsLocationTracker.this.satelliteCount == null
							|| GpsLocationTracker.this.satelliteCount >= 4
							|| GpsLocationTracker.isWithinAccuracy(GpsLocationTracker.this.networkLocation, location))
						GpsLocationTracker.this.bestLocation = location;
				}
				
				// Schedule the invalidation of the location.
				GpsLocationTracker.this.scheduleInvalidateLocation();
				
				// Cleared whether or not the fix was stored, so the next fix waits for another
				// approving GGA sentence or passive GPS fix.
				GpsLocationTracker.this.gpsFixPending = false;
			}
			}
		}
		
		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}		
	};

	// This is invoked by each visible/invisible GPS state change or if tracking has stopped.
	private GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
		// Registered and removed together with GPS updates; its callback does nothing.
		@Override
		public void onGpsStatusChanged(int event) {
		}
	};
	
	private final int one = 1;
	private final int two = 2;
	private final int three = 3;
	private final int four = 4;
	private final int five = 5;
	private final int six = 6;
	private final int seven = 7;
	private final int eight = 8;
	private final int nine = 9;
	private final int ten = 10;
	private final int eleven = 11;
	private final int twelve = 12;
	private final int thirteen = 13;
	private final int fourteen = 14;
	
	// Accuracy per HDOP value.
	private final int[] hdopAccuracy = new int[] { 0, 0, 50, 60, 100, 125, 150, 350, 400, 500, 525, 550, 575, 600, 625, 750, 800, 850, 900, 1000 };
	/**
	 * HDOP-to-meters tables indexed by the truncated HDOP: the first is used with three
	 * satellites, and this one with exactly two. An HDOP at or past the table length (20 or 11)
	 * rejects the fix, and index 0 maps to 0, which keeps the receiver's accuracy. Example: two
	 * satellites with HDOP 2.6 give index 2, so 350 m.
	 */
	private final int[] hdopAccuracyFew = new int[] { 0, 100, 350, 400, 500, 525, 550, 750, 800, 900, 1000 };
	
	// This is invoked with the NMEA data retrieved from the GPS receiver. 
	private GpsStatus.NmeaListener nmeaListener = new GpsStatus.NmeaListener() {
		// Handles only sentences that start with $GPGGA. It sets satelliteCount, accuracyLimit and
		// gpsFixPending, which the GPS listener reads for the next fix.
		@Override
		public synchronized void onNmeaReceived(long timestamp, String nmea) {

			int satCount = 0;
			
			// Looked up on each sentence; with no location manager the sentence is ignored and the
			// previous gate state remains.
			LocationManager locationManager = (LocationManager) NxCore.getInstance().context.getSystemService(Context.LOCATION_SERVICE);
						
			if (locationManager != null) {
				
				if (nmea != null) {
					if (nmea.indexOf("$GPGGA") == 0) {
						// Get the number of satellites in use.
						if (GpsLocationTracker.this.gpsStatus == null)
							GpsLocationTracker.this.gpsStatus = locationManager.getGpsStatus(null);
						else
							locationManager.getGpsStatus(GpsLocationTracker.this.gpsStatus);
						
						// Counts only the satellites the receiver reports as used in the current
						// fix.
						for (GpsSatellite satellite : GpsLocationTracker.this.gpsStatus.getSatellites()) {
							satCount += satellite.usedInFix() ? 1 : 0;
						}
						
						// Use the smaller of the $GPGGA satellite count and the satellites in use.
						String[] tokens = nmea.split(",");
						
						int satsInSentence = 0;
						
						// Reset to 0 before parsing, so an unreadable satellite field (caught
						// below) leaves 0 and the fix is discarded by the fewer-than-two rule.
						GpsLocationTracker.this.satelliteCount = 0;
						
						try {
							// GGA field 7 is the satellite count. Example: 5 used in the fix and 7
							// in the sentence give min(5, 7) = 5.
							satsInSentence = Integer.parseInt(tokens[7]);
							
							Integer s = Math.min(satCount, satsInSentence);
							
							if (s != null) {
								 GpsLocationTracker.this.satelliteCount = s;
							}
						} catch (Exception ex) {}
						
						// With fewer than two satellites discard the fix.
						if (GpsLocationTracker.this.satelliteCount < 2) {
							// Zero or one satellite: no fix is approved until a later sentence
							// reports more.
							GpsLocationTracker.this.gpsFixPending = false;
						// For two satellites map the HDOP to an accuracy.
						} else if (GpsLocationTracker.this.satelliteCount < 3) {
							// An unparsable HDOP field leaves 100, which lies beyond both tables
							// and past the limit of 20, so the fix is rejected.
							float hdop = 100;
							try {
								hdop = Float.parseFloat(tokens[8]);
							} catch (NumberFormatException ex) {
							}

							// Example: HDOP 3.5 truncates to index 3, so accuracyLimit becomes 400
							// m; HDOP 11.0 or more rejects the fix.
							if ((int)hdop >= GpsLocationTracker.this.hdopAccuracyFew.length) {
								GpsLocationTracker.this.gpsFixPending = false;
							} else {
								GpsLocationTracker.this.accuracyLimit = GpsLocationTracker.this.hdopAccuracyFew[(int)hdop];
								GpsLocationTracker.this.gpsFixPending = true;
							}
								
						// For three satellites map the HDOP to an accuracy.
						} else if (GpsLocationTracker.this.satelliteCount < 4) {
							float hdop = 100;
							try {
								hdop = Float.parseFloat(tokens[8]);
							} catch (NumberFormatException ex) {
							}

							if ((int)hdop >= GpsLocationTracker.this.hdopAccuracy.length) {
								GpsLocationTracker.this.gpsFixPending = false;
							} else {
								// Example: HDOP 2.9 gives index 2, so 50 m; HDOP 1.5 gives index
								// 1, so 0, meaning the receiver accuracy is kept.
								GpsLocationTracker.this.accuracyLimit = GpsLocationTracker.this.hdopAccuracy[(int)hdop];
								GpsLocationTracker.this.gpsFixPending = true;
							}
						// For more satellites check high accuracy
						} else {
							float hdop = 100;
							try {
								hdop = Float.parseFloat(tokens[8]);
							} catch (NumberFormatException ex) {
							}

							// With four or more satellites any HDOP below 20 is accepted at the
							// receiver's own accuracy.
							if (hdop >= 20) {
								GpsLocationTracker.this.gpsFixPending = false;
							} else {
								GpsLocationTracker.this.accuracyLimit = 0;
								GpsLocationTracker.this.gpsFixPending = true;
							}
						}						
					}
			    }
			}
		}
	};
	
	/**
	 * Decides whether newLocation should replace previousLocation, checking age first and then
	 * accuracy. Example: previous 30 m, new 80 m from the same provider 30 s later gives a delta
	 * of 50, less accurate but not significantly, and newer, so it is accepted; from a different
	 * provider it is rejected.
	 */
	private boolean isBetterLocation(Location previousLocation, Location newLocation) {
		
		this.lastReason = "";
		this.rejectReason = "";
		
		// Two minutes in milliseconds, compared with differences of Location.getTime().
		final int TWO_MINUTES = 1000 * 60 * 2;
				
		if (newLocation == null) { 
			return false;
		}
		
		// Any non-null fix beats having none.
		if (previousLocation == null) {
			this.lastReason = "(previous null)";
			return true;
		}
	
		// Check whether the new location fix is newer or older
		long timeDelta = newLocation.getTime() - previousLocation.getTime();
		// Beyond two minutes in either direction, age alone decides; inside that window accuracy
		// decides.
		boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		boolean isNewer = timeDelta > 0;
	
		// If it's been more than two minutes since the current location, use the new location
		// because the user has likely moved.
		if (isSignificantlyNewer) {
			this.lastReason = "(isSignificantlyNewer)";
			return true;
		// If the new location is more than two minutes older, it must be worse
		} else if (isSignificantlyOlder) {
			this.rejectReason = "(isSignificantlyOlder)";
			return false;
		}
	
		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (newLocation.getAccuracy() - previousLocation.getAccuracy());
		// The cast truncates toward zero, so a new fix only 0.6 m better gives a delta of 0 and
		// counts as neither more nor less accurate.
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;
	
				// Check if the old and new location are from the same provider
				String provider1 = newLocation.getProvider();
				// The provider names decide whether a slightly less accurate but newer fix may
				// still win.
				String provider2 = previousLocation.getProvider();
				
				boolean isFromSameProvider;
				
				// Two null providers count as the same provider; a null beside a non-null provider
				// counts as different.
				if (provider1 == null)
					isFromSameProvider = provider2 == null;
				else
					isFromSameProvider = provider1.equals(provider2);
	
		// Determine location quality using a combination of timeliness and accuracy
		if (isMoreAccurate) {
			// A more accurate fix wins even if it is up to two minutes older.
			this.lastReason = "(isMoreAccurate)";
			return true;
		} else if (isNewer && !isLessAccurate) {
			this.lastReason = "(isNewer && !isLessAccurate)";
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			this.lastReason = "(isNewer && !isSignificantlyLessAccurate && isFromSameProvider)";
			return true;
		}

		// Reached, for example, by an older fix that is no more accurate, or by a newer fix over
		// 200 m less accurate.
		return false;
	}
	
	/**
	 * Reused on each tick to split the current time into a day key and an hour.
	 */
	private GregorianCalendar calendar = new GregorianCalendar();
	
	/**
	 * True while the last check found the battery at or below the configured threshold.
	 */
	private boolean lowBattery = false;
	
	/**
	 * Returns true while plugged in, or when the battery level is unknown; otherwise it requires
	 * the level to be above gpsLowBatteryValue. Example: a threshold of 20 gives false at 20% and
	 * true at 21%.
	 */
	private boolean isBatteryOk(final Config config) {

		// Check the battery status.
		if (!isGpsBlocked()) {
			Integer battery = this.app.eventServices.batteryMonitor.getBatteryLevel();
			
			if (battery != null) {
				if (battery <= config.getGpsLowBatteryValue()) {
					if (!this.lowBattery) {
						this.lowBattery = true;
					}
					
					return false;		
				} else {
					this.lowBattery = false;
					
					return true;
				}
			} 
		} 
		
		return true;
	}
	
	/**
	 * Needs started and no network registration yet. It posts the registration to the main thread,
	 * opens the LowPowerGPS cache event and seeds both stored fixes with the last known network
	 * fix, which may be null and is then rejected.
	 */
	private synchronized void startNetworkUpdates() {
		if (this.started.get() && !this.networkRequested) {
			if (isNetworkProviderEnabled()) {
				this.handler.post(new Runnable() {
					public void run() {
						synchronized(GpsLocationTracker.this.lock) {
							try {
								app.cacheManager.beginEvent("LowPowerGPS");
									
								LocationManager locationManager = (LocationManager) NxCore.getInstance().context.getSystemService(Context.LOCATION_SERVICE);
								// Updates at most every 1000 ms and only after 5 m of movement.
								locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000l, 5.0f, GpsLocationTracker.this.networkListener);
								
								GpsLocationTracker.this.networkRequested = true;
								
								Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
								
								if (GpsLocationTracker.this.isBetterLocation(GpsLocationTracker.this.bestLocation, location)) {
									GpsLocationTracker.this.bestLocation = location;
								}
								
								if (GpsLocationTracker.this.isBetterLocation(GpsLocationTracker.this.networkLocation, location)) {
									GpsLocationTracker.this.networkLocation = location;
								}
							} catch (Exception ex) {
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Removes only the network listener; the passive listener stays registered until stop().
	 */
	private synchronized void stopNetworkUpdates() {
		if (this.started.get() && this.networkRequested) {
			try {
				LocationManager locationManager = (LocationManager) NxCore.getInstance().context.getSystemService(Context.LOCATION_SERVICE);
				locationManager.removeUpdates(this.networkListener);
				
				this.networkRequested = false;
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Posts the GPS registration to the main thread. gpsRequested is checked again under the lock,
	 * so posts queued more than once register only once. The runnable swaps the LowPowerGPS cache
	 * event for HighPowerGPS and adds the status and NMEA listeners.
	 */
	private synchronized void startGpsUpdates() {
		if (started.get()) {
			handler.post(new Runnable() {
				public void run() {
					try {
						synchronized(GpsLocationTracker.this.lock) {
							if (!GpsLocationTracker.this.gpsRequested) {
								if (GpsLocationTracker.this.isGpsProviderEnabled()) {
									app.cacheManager.endEvent("LowPowerGPS");
									app.cacheManager.beginEvent("HighPowerGPS");
									
									// Does work only if stop() ran after this runnable was posted;
									// otherwise started is already set and start() returns at
									// once.
									GpsLocationTracker.this.start();
									
									LocationManager locationManager = (LocationManager) NxCore.getInstance().context.getSystemService(Context.LOCATION_SERVICE);
									locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000l, 5.0f, GpsLocationTracker.this.gpsListener);
									
									GpsLocationTracker.this.gpsRequested = true;
									
									locationManager.addGpsStatusListener(GpsLocationTracker.this.gpsStatusListener);
									locationManager.addNmeaListener(GpsLocationTracker.this.nmeaListener);
									
									// 0 instead of null makes hasPoorSatellites true until a GGA
									// sentence reports more satellites, so weak-signal time counts
									// from the start.
									GpsLocationTracker.this.satelliteCount = 0;
								}
							}
						}
					} catch (Exception ex) {
					}
				}
			});
		}
	}
	
	/**
	 * Runs whenever the tracker is started, even without a GPS registration. Setting
	 * satelliteCount to null afterwards turns hasPoorSatellites off.
	 */
	private synchronized void stopGpsUpdates() {
		
		if (started.get()) {
			try {
				app.cacheManager.endEvent("HighPowerGPS");
				
				LocationManager locationManager = (LocationManager) NxCore.getInstance().context.getSystemService(Context.LOCATION_SERVICE);
				locationManager.removeUpdates(this.gpsListener);
				
				gpsRequested = false;
				
				locationManager.removeGpsStatusListener(this.gpsStatusListener);
				locationManager.removeNmeaListener(this.nmeaListener);
				
				this.satelliteCount = null;
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Synchronized so that onTimeElapsed, which is not synchronized, reads the flag under the same
	 * monitor that writes it.
	 */
	private synchronized boolean isGpsRequested() {
		return gpsRequested;
	}

	/**
	 * Reference fixes for movement detection in onTimeElapsed; a null reference means the next fix
	 * counts as moved.
	 */
	private Location lastGpsLocation = null;
	private Location lastNetworkLocation = null;
	
	/**
	 * Seconds accumulated across ticks, compared with the thresholds below.
	 */
	private long stationarySeconds = 0;
	private long weakSignalSeconds = 0;
	private long gpsOffSeconds = 0;
	
	/**
	 * Starts true so that the first active tick may request GPS once; the GPS-off check sets it
	 * again after each hour without a fix.
	 */
	private boolean gpsRetryPending = true;
	
	/**
	 * Time thresholds in seconds: 300 stationary, 50 with poor satellites, 3600 without GPS.
	 */
	private static final long STATIONARY_THREASHOLD = 300;
	private static final long NO_FIX_THREASHOLD = 50;
	private static final long GPS_OFF_THREASHOLD = 1 * 60 * 60;
	/**
	 * Distances in meters: GPS movement of 5 m or less counts as stationary, and network movement
	 * needs 100 m.
	 */
	private static final float GPS_LOCATION_DELTA = 5;
	private static final float NETWORK_LOCATION_DELTA = 100;
	/**
	 * A network fix better than this, in meters, is good enough to turn GPS off.
	 */
	private static final float GOOD_NETWORK_ACCURACY = 100;
	
	/**
	 * While plugged in, GPS is allowed with no battery or quota check. Otherwise the battery must
	 * be ok, and with the quota enabled GPS is refused only when both the hourly and the daily
	 * usage have reached their limits. Example: quotas of 600 and 3600 with usage at 600 and 1200
	 * still allow GPS.
	 */
	private boolean shouldRequestGps(Config description) {
		
		if (!isGpsBlocked()) {
			if (!isBatteryOk(description))
				return false;
			
			if (description.getGpsQuotaEnabled()) {
				// If the hour quota has expired and the daily quota has expired, do not start the GPS.
				if (SettingsStore.getGpsHourlyQuota() >= description.getGpsHourQuota() && SettingsStore.getGpsDailyQuota() >= description.getGpsDayQuota()) {
					return false;
				}
			}
		}
		return true;		
	}

	/**
	 * Null means GPS is not requested, which is not counted as poor; 0 to 2 satellites are poor.
	 */
	private synchronized boolean hasPoorSatellites() {
		return this.satelliteCount != null && this.satelliteCount <= 2;
	}
	
	/**
	 * True means the device is plugged in, and callers then skip the battery and quota checks; the
	 * debug setting returns false so the quota also applies while plugged.
	 */
	private boolean isGpsBlocked() {
		
		if (SettingsStore.isDebugGpsQuotaWhilePlugged()) {
			return false;
		}
		
		return app.eventServices.batteryMonitor.isPlugged();
	}
	
	/**
	 * Periodic tick. It rolls over and charges the GPS quota, stops GPS on quota or low battery,
	 * decides on GPS from the best fix's provider, accuracy and movement, counts weak-signal and
	 * GPS-off time, and finally turns network updates on or off.
	 */
	@Override
	public void onTimeElapsed(long elapsedSeconds, boolean inStandby, boolean alwaysOn, boolean active, boolean passive) {
		
		boolean quotaExceeded = false;

		// Without a current client the tick does nothing at all, not even network on/off handling.
		Client client = app.persistence.clientRegistry.getCurrentClient();
		
		if (client == null)
			return;
				
		Config config = app.persistence.configCache.getConfig(client.getInstallId());
		
		int seconds = (int)elapsedSeconds;
		
		if (!isGpsBlocked()) {
			calendar.setTimeInMillis(System.currentTimeMillis());
			
			// Day key of year * 1000 + day of year; since the day of year stays below 1000, a
			// later day always compares larger, across year ends too.
			int currentDay = (calendar.get(Calendar.YEAR) * 1000) + calendar.get(Calendar.DAY_OF_YEAR);
			int currentHour = calendar.get(Calendar.HOUR_OF_DAY); 
			
			int gpsDay = SettingsStore.getGpsCurrentDay();
			int gpsHour = SettingsStore.getGpsCurrentHour();
			int gpsDaily = SettingsStore.getGpsDailyQuota();
			int gpsHourly = SettingsStore.getGpsHourlyQuota();
			
			Integer percentBattery = app.eventServices.batteryMonitor.getBatteryLevel(); 
	
			// Reset the quota, when the battery passes 90%
			if (percentBattery != null && percentBattery > 90) {
				// Above 90% battery both counters are zeroed on every tick, so no quota builds up
				// while charged.
				gpsDaily = 0;
				gpsHourly = 0;
				
				SettingsStore.setGpsDailyQuota(gpsDaily);
				SettingsStore.setGpsHourlyQuota(gpsHourly);
			}
			
			// Reset the quota, when a new day starts or increment the hour depending on the 
			// current hour.
			if (currentDay > gpsDay) {
				// A new day zeroes both counters; a later hour of the same day zeroes only the
				// hourly one.
				gpsDaily = 0;
				gpsHourly = 0;
				
				SettingsStore.setGpsCurrentDay(currentDay);
				SettingsStore.setGpsCurrentHour(currentHour);
				SettingsStore.setGpsDailyQuota(gpsDaily);
				SettingsStore.setGpsHourlyQuota(gpsHourly);
			} else if (currentHour > gpsHour) {
				gpsHourly = 0;
				
				SettingsStore.setGpsCurrentHour(currentHour);
				SettingsStore.setGpsHourlyQuota(gpsHourly);
			}
						
			// Charges the elapsed seconds to the hourly counter until it reaches its limit, then
			// to the daily one. Example: hour quota 600, hourly 590, a 30 s tick gives 620, and
			// the next tick charges the daily counter.
			if (isGpsRequested()) {
				if (gpsHourly < config.getGpsHourQuota()) {
					gpsHourly += seconds;
					SettingsStore.setGpsHourlyQuota(gpsHourly);
				} else if (gpsDaily < config.getGpsDayQuota()) {
					gpsDaily += seconds;
					SettingsStore.setGpsDailyQuota(gpsDaily);
				}
			}
	
			// Exceeded only when both counters are at their limits, matching shouldRequestGps.
			if (gpsHourly >= config.getGpsHourQuota() && gpsDaily >= config.getGpsDayQuota()) {
				quotaExceeded = true;
			}
		}
		
		// Stop when the quota has been exceeded
		if (quotaExceeded) {
			Strings.log("GPS quota exceeded. Hour: %d, Day: %d", SettingsStore.getGpsHourlyQuota(), SettingsStore.getGpsDailyQuota());
			
			// With the Passive trigger GPS keeps running while the job executor is busy.
			stopIfNotNeeded(JobTrigger.Passive);
		}
				
		// Stop when the battery passes a threshold.
		if (!isBatteryOk(config)) {
			Strings.log("Stop GPS due to low battery: %d", app.eventServices.batteryMonitor.getBatteryLevel());
			
			stopIfNotNeeded(JobTrigger.Passive);
		}
		
		// Increment the number of seconds without gps, when no fix is requested.
		if (!isGpsRequested()) {
			// Grows only while no GPS registration is held; a GPS fix resets it below.
			gpsOffSeconds += elapsedSeconds;
		}
		
		// The stop branch runs when the tracker is not active, or when neither alwaysOn nor
		// plugged in; even then GPS is stopped and the trackers reset only when neither alwaysOn
		// nor passive is set.
		if (!(alwaysOn || isGpsBlocked()) || !active) {
			if (!alwaysOn && !passive) {
				stopIfNotNeeded(JobTrigger.Passive);
				
				this.weakSignalSeconds = 0;
				this.stationarySeconds = 0;
				this.lastGpsLocation = null;
			}
		} else {
			// Uses the best fix of any provider, so the branches below depend on which provider
			// supplied it.
			Location location = this.getLastLocation();
			
			if (location != null) {
				
				String provider = location.getProvider();
				
				// Start GPS updates when we have a bad fix from the network
				if (provider.equals(LocationManager.NETWORK_PROVIDER) || provider.equals(LocationManager.PASSIVE_PROVIDER)) {
					// If the network fix is good stop the GPS.
					if (location.getAccuracy() < GOOD_NETWORK_ACCURACY) {
						// A network or passive-provider fix better than 100 m makes GPS
						// unnecessary, and every movement and time counter restarts.
						stopIfNotNeeded(JobTrigger.Passive);
						
						this.weakSignalSeconds = 0;
						this.stationarySeconds = 0;
						this.lastGpsLocation = null;
						this.gpsOffSeconds = 0;
					} else {
						
						// A poor network fix starts GPS only after the network position has moved
						// 100 m or more since the last tick, or on the first such fix.
						boolean moved = this.lastNetworkLocation == null || this.lastNetworkLocation.distanceTo(location) >= NETWORK_LOCATION_DELTA;
						
						if (moved) {
							startIfAllowed(client, JobTrigger.Passive);	
						}

					}
						
					// Updated on every tick that has a network or passive-provider best fix, so
					// movement is measured tick to tick.
					this.lastNetworkLocation = location;
				}
				
				// If a GPS fix has been obtained, then check for movement
				if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
					
					// Reset the time without GPS, since a GPS fix has been obtained.
					this.gpsOffSeconds = 0;
					
					// Without a reference, the fix counts as moved and becomes the reference.
					boolean moved = true;
					
					if (this.lastGpsLocation != null) {
						float distance = this.lastGpsLocation.distanceTo(location);
						
						// Within 5 m counts as stationary; any larger move resets the stationary
						// time.
						if (distance <= GPS_LOCATION_DELTA) {
							moved = false;
						} else {
							this.stationarySeconds = 0;
						}
					}
					
					if (!moved) {
						// Once the accumulated stationary time exceeds 300 s, GPS is stopped and
						// the count starts over.
						this.stationarySeconds += elapsedSeconds;

						if (this.stationarySeconds > STATIONARY_THREASHOLD) {
							stopIfNotNeeded(JobTrigger.Passive);      

							this.stationarySeconds = 0;
						}
						
						// Clearing the reference makes the next tick treat its fix as moved and
						// take it as the new reference, without resetting stationarySeconds.
						this.lastGpsLocation = null;
					} else {
						this.lastGpsLocation = location;
					}
				}
									
			} 
			
			// Poor satellites can only be true while GPS is requested; more than 50 s of them
			// stops GPS.
			if (hasPoorSatellites()) {
				this.weakSignalSeconds += elapsedSeconds;
				
				if (this.weakSignalSeconds > NO_FIX_THREASHOLD) {
					stopIfNotNeeded(JobTrigger.Passive);				
					this.weakSignalSeconds = 0;
				}
				
				this.lastGpsLocation = null;
			}
			
			// One attempt per arming: it also needs GPS allowed in settings and the operator check
			// on the current bucket's round-trip and bandwidth figures to pass.
			if (this.gpsRetryPending && !isGpsRequested() && SettingsStore.isGpsAllowed() && app.persistence.operatorWhiteListCache.isOperatorSupported(client, app.bufferStore.currentBucket.stable.maxRtt, app.bufferStore.currentBucket.stable.minBw)) {
				
				// Cleared before the quota check, so a request refused for battery or quota is not
				// retried until the GPS-off check sets the flag again.
				this.gpsRetryPending = false;
				
				// Check if we have quota left
				if (shouldRequestGps(config)) {
					startGpsUpdates();
				}					
			}
		}
		
		// Start GPS updates when no GPS updates have been received for more than one hour (defined at the top). Ensures that there is only
		// one hourly update and not multiple ones. 
		if (active && gpsOffSeconds > GPS_OFF_THREASHOLD) {
			// Reset here, so at most one hourly retry is triggered however long GPS stays off.
			gpsOffSeconds = 0;
			
			// In standby or while plugged in GPS is requested now; otherwise the active branch of
			// a later tick makes the attempt.
			if (inStandby || isGpsBlocked()) {
				if (!isGpsRequested() && SettingsStore.isGpsAllowed() && app.persistence.operatorWhiteListCache.isOperatorSupported(client, app.bufferStore.currentBucket.stable.maxRtt, app.bufferStore.currentBucket.stable.minBw)) {
					if (shouldRequestGps(config)) {
						startGpsUpdates();		
					}
				}		
			} else {
				gpsRetryPending = true;
			}
		}	
		
		if (alwaysOn || passive) {
			// Network updates follow alwaysOn or passive on every tick; startNetworkUpdates is a
			// no-op while already registered.
			this.startNetworkUpdates();
		} else {
			this.stopNetworkUpdates();
		}
	}
	
	/**
	 * Acts only while GPS is requested. Passive and Feedback triggers stop GPS unless the job
	 * executor is running; other triggers stop it unless the passive module is on and GPS is
	 * allowed.
	 */
	@Override
	public synchronized void stopIfNotNeeded(JobTrigger jobTrigger) {
		if (this.gpsRequested) {
			if (jobTrigger == JobTrigger.Passive || jobTrigger == JobTrigger.Feedback) {
				if (!app.services.jobExecutor.isRunning()) {
					stopGpsUpdates();
				}
			} else {
				if (!SettingsStore.isPassiveModule() || !SettingsStore.isGpsAllowed())
					stopGpsUpdates();
			}
		}
	}

	/**
	 * Starts GPS only if it is not yet requested, is allowed in settings, the operator check
	 * passes and the trigger is not Feedback; only the Passive trigger also applies the battery
	 * and quota rules.
	 */
	@Override
	public synchronized void startIfAllowed(Client client, JobTrigger triggerType) {
		if (!this.gpsRequested && SettingsStore.isGpsAllowed() && app.persistence.operatorWhiteListCache.isOperatorSupported(client, app.bufferStore.currentBucket.stable.maxRtt, app.bufferStore.currentBucket.stable.minBw) && triggerType != JobTrigger.Feedback) {
			if (triggerType == JobTrigger.Passive) {
				// Check battery and GPS quota.
				Config description = app.persistence.configCache.getConfig(client.getInstallId());			
				
				if (shouldRequestGps(description))	
					startGpsUpdates();
			} else {
				startGpsUpdates();
			}
		}
	}

	// Drop the singleton instance of this location tracker.
	@Override
	public void reset() {
		// Only the static reference is cleared; this object's registrations and timers remain
		// until its stop() is called.
		instance = null;
	}
	
	/**
	 * getAndSet makes repeated calls register the passive listener once. Its 1000 ms / 5 m updates
	 * feed both other listeners, and the last known passive fix seeds bestLocation.
	 */
	@Override
	public synchronized void start() {
		try {
			if (!this.started.getAndSet(true)) {
				LocationManager locationManager = (LocationManager) NxCore.getInstance().context.getSystemService(Context.LOCATION_SERVICE);
				
				try {
					locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 1000l, 5.0f, this.passiveListener);
					
					Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
					
					if (location != null) {
						if (GpsLocationTracker.this.isBetterLocation(GpsLocationTracker.this.bestLocation, location)) {
							GpsLocationTracker.this.bestLocation = location;
						}
					}
				} catch (Exception ex) {
				}

				// Unknown satellite count, so hasPoorSatellites stays false until GPS updates
				// start.
				this.satelliteCount = null;

				// Schedule the invalidation of the locations.
				this.scheduleInvalidateLocation();	
				// Both timers start even without a fix, so a seeded fix expires after five minutes
				// unless new fixes arrive.
				this.scheduleInvalidateNetworkLocation();	
			} 
		} catch (Exception ex) {
		}
	}
	
	@Override
	public synchronized void stop() {
		
		if (this.started.get()) {
			try {
				if (this.gpsRequested) {
					// Also ends the HighPowerGPS cache event and removes the status and NMEA
					// listeners, which removeUpdates below does not cover.
					stopGpsUpdates();
				}
				
				LocationManager locationManager = (LocationManager) NxCore.getInstance().context.getSystemService(Context.LOCATION_SERVICE);
				locationManager.removeUpdates(this.passiveListener);
				locationManager.removeUpdates(this.networkListener);
				locationManager.removeUpdates(this.gpsListener);
				
				this.gpsRequested = false;
				this.networkRequested = false;
				this.started.set(false);
				this.bestLocation = null;
				this.satelliteCount = null;
				
				if (this.invalidateTimer != null) {
					this.invalidateTimer.cancel();
					this.invalidateTimer = null;
				}
				
				if (this.networkInvalidateTimer != null) {
					this.networkInvalidateTimer.cancel();
					this.networkInvalidateTimer = null;
				}
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Reads the provider's current setting from LocationManager on every call.
	 */
	@Override
	public synchronized boolean isNetworkProviderEnabled() {
		LocationManager locationManager = (LocationManager) NxCore.getInstance().context.getSystemService(Context.LOCATION_SERVICE);
		
		return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
	
	@Override
	public synchronized boolean isGpsProviderEnabled() {
		LocationManager locationManager = (LocationManager) NxCore.getInstance().context.getSystemService(Context.LOCATION_SERVICE);
		
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	private SimpleDateFormat dateFormat = DateFormats.createFormat("MM-dd HH:mm:ss.SSS", Locale.US);
	
	/**
	 * May return null before any accepted fix, or after the five-minute timer or stop() cleared
	 * it.
	 */
	@Override
	public synchronized Location getLastLocation() {
		return this.bestLocation;
	}
	
	@Override
	public synchronized void clearLastLocation() {
		this.bestLocation = null;
	}
	
	/**
	 * Called from start() and both location listeners. Canceling the previous timer restarts the
	 * five-minute window on each call, and each call creates a new Timer with its own thread.
	 */
	private void scheduleInvalidateLocation() {
		if (this.invalidateTimer != null) {
			this.invalidateTimer.cancel();
			this.invalidateTimer = null;
		}
		
		// The location is only valid for 5 minutes. 
		this.invalidateTimer = new Timer("Invalidate Location");
		this.invalidateTimer.schedule(new TimerTask(){
			@Override
			public void run() {
				GpsLocationTracker.this.clearLastLocation();
			}
			
		}, 5 * 60 * 1000);
	}
	
	/**
	 * Same restart scheme as scheduleInvalidateLocation, but it clears only networkLocation, under
	 * the shared lock, after one minute.
	 */
	private void scheduleInvalidateNetworkLocation() {
		if (this.networkInvalidateTimer != null) {
			this.networkInvalidateTimer.cancel();
			this.networkInvalidateTimer = null;
		}
		
		// The network location is only valid for 1 minute. 
		this.networkInvalidateTimer = new Timer("Invalidate Network Location");
		this.networkInvalidateTimer.schedule(new TimerTask(){
			@Override
			public void run() {
				try {
					synchronized(GpsLocationTracker.this.lock) {
						GpsLocationTracker.this.networkLocation = null;
					}
				} catch (Exception ex) {
				}
			}
			
		}, 1 * 60 * 1000);
	}
	
	/**
	 * Delegates to TelephonyManager.getCellLocation without caching the result.
	 */
	@Override
	public CellLocation getCellLocation() {
		return this.telephony.getCellLocation();
	}
	
}
