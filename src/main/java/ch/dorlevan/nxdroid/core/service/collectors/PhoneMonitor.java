/*
 * Gathers radio technology, SIM and network operator codes, cell identity and signal values from
 * TelephonyManager and writes them to core.bufferStore, adding events when roaming, SIM state,
 * mobile data, VPN or tethering flip. The service-state listener registered by the constructor
 * updates serviceStatus, the enabled flag and a queue of service events, and the signal listener
 * caches the latest decoded signal values. A call to onSimChanged takes a snapshot: it runs
 * collectNetworkInfo, which drains that queue, then reportSignalKpis, and both receive the same
 * enabled value. A single-thread executor polls the device toggles every 60 s. Shared state is
 * guarded by this object's lock, listener restarts are posted to a Handler, and a Timer restarts
 * the listeners 60 s after the SIM leaves the absent or unknown state.
 */
package ch.dorlevan.nxdroid.core.service.collectors;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.event.GeneralEvent;
import ch.dorlevan.nxdroid.core.event.GeneralEventType;
import ch.dorlevan.nxdroid.core.event.NetworkEvent;
import ch.dorlevan.nxdroid.core.event.NetworkEventType;
import ch.dorlevan.nxdroid.core.event.ServiceEvent;
import ch.dorlevan.nxdroid.core.model.ConnectivityType;
import ch.dorlevan.nxdroid.core.model.DataTechnology;
import ch.dorlevan.nxdroid.core.model.NetworkType;
import ch.dorlevan.nxdroid.core.model.NetworkType2;
import ch.dorlevan.nxdroid.core.model.ServiceState2;
import ch.dorlevan.nxdroid.core.model.SimState;
import ch.dorlevan.nxdroid.core.service.signal.SignalStrengthReflector;
import ch.dorlevan.nxdroid.core.service.state.ServiceStateProcessor;
import ch.dorlevan.nxdroid.core.service.state.impl.ServiceAndRadioProcessor;
import ch.dorlevan.nxdroid.core.service.location.LocationTracker;
import ch.dorlevan.nxdroid.core.jobs.util.ConnectivityHelper;
import ch.dorlevan.nxdroid.core.util.StringTable;
import ch.dorlevan.nxdroid.core.util.ril.RilServiceConnector;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PhoneMonitor {

	
	/**
	 * Armed only by onSimChanged. It is cancelled and nulled when the radio technology changes to
	 * a known value, when any signal callback arrives, or when the signal listener is
	 * unregistered. If it fires, PhoneListenerResetTask calls restartPhoneListeners.
	 */
	private Timer resetTimer;

	/**
	 * Whether operator and signal values are collected; cleared while there is no service.
	 */
	public volatile boolean enabled = true;

	/**
	 * Known MCC to MNC pairs whose network operator values are ignored.
	 */
	
	private static final HashMap<Integer, Integer> operatorFlags = new HashMap<Integer, Integer>() {
		{
			// Keys are MCCs and values are MNCs, so a HashMap can hold only one ignored MNC per
			// MCC. collectNetworkInfo compares each entry against the parsed network operator
			// pair.
			put(Integer.valueOf(123), Integer.valueOf(1));
			put(Integer.valueOf(0), Integer.valueOf(0));
		}
	};

	// state tracking
	
	private int serviceStatus = ServiceState2.IN_SERVICE;

	/**
	 * For each of these toggles, null means "not sampled yet". The first poll only stores a
	 * baseline, and events are added on later transitions.
	 */
	private Boolean dataEnabled = null;
	private Boolean tetheringEnabled = null;
	/**
	 * Set from connectivityMonitor.isRoaming inside collectNetworkInfo. Its first value is a
	 * baseline, and later differences produce RoamingAttached or RoamingDetached events.
	 */
	private Boolean roamingAttached = null;
	/**
	 * Filled by the periodic poll. While it is still null, collectNetworkInfo runs its roaming
	 * attach check on every call.
	 */
	private Boolean roamingActivated = null;
	
	private Boolean vpnActive = null;

	private StringTable stringUtil = new StringTable();

	
	/**
	 * Written by each collectNetworkInfo call. The signal listener reads it to decide which of its
	 * 2G, 3G or LTE values to keep.
	 */
	private NetworkType radioTechnology = NetworkType.Unknown;

	/**
	 * Has a single thread, so poll runs execute one after another and never overlap.
	 */
	private ScheduledExecutorService executor;
	

	private ScheduledFuture<?> pollTask = null;
	/**
	 * The elapsedRealtime value at the start of the last poll run. It survives stop and start so
	 * that startPeriodicPolling keeps runs roughly 60 s apart.
	 */
	private long lastPollTime = 0;

	
	
	private NxCore core = NxCore.getInstance();

	
	
	/**
	 * The no-argument Handler binds to the looper of the constructing thread, so PhoneMonitor must
	 * be built on a thread that has a Looper. Listener restarts run on that thread.
	 */
	private final Handler handler = new Handler();

	
	/**
	 * When its serviceDetected flag is set, reportSignalKpis switches to asking it for state
	 * updates with a growing interval. In the GSM fallback path, requestState(1) is sent when the
	 * ASU is unknown.
	 */
	private RilServiceConnector kpiSampler = new RilServiceConnector(core.context);

	
	private TelephonyManager telephony = (TelephonyManager) core.context.getSystemService(Context.TELEPHONY_SERVICE);
	private SignalStrengthListener signalListener = new SignalStrengthListener();
	/**
	 * This initial instance is unregistered and replaced by registerServiceListener in the
	 * constructor. The signal listener above stays unregistered until startSignalListener.
	 */
	private ServiceStateListener serviceListener = new ServiceStateListener();

	
	public PhoneMonitor() {
		// The connectivity monitor is initialized first because collectNetworkInfo and the poll
		// both read it.
		core.eventServices.connectivityMonitor.initialize();

		this.executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				return new Thread(runnable);
			}
		});
		// Only service-state updates start here. Signal strength updates begin only after
		// startSignalListener or a listener restart.
		this.registerServiceListener();
	}

	
	/**
	 * Collects operator, SIM and cell values into the buffer store.
	 */
	@SuppressLint("NewApi")
	private synchronized void collectNetworkInfo(boolean enabled) {
		// Each beginEvent/endEvent pair brackets one phase. "Connectivity" is closed before
		// "sim_data" opens, and every exit path below closes "sim_data".
		core.cacheManager.beginEvent("Connectivity");
		int networkType = telephony.getNetworkType();
		NetworkType oldRadioTechnology = this.radioTechnology;
		// The previous value is kept to detect a change. Example: if the type moves from _3g to
		// _4g, both listeners are restarted. A move from _4g to Unknown or None triggers nothing.
		this.radioTechnology = NetworkType.fromRadioType(networkType);

		if (oldRadioTechnology != this.radioTechnology
				&& this.radioTechnology != NetworkType.Unknown && this.radioTechnology != NetworkType.None) {
			this.restartPhoneListeners();
			if (this.resetTimer != null) {
				core.appContext.logger.log("[Radio] Cancel phone listener reset timer: RAT changes");
				// Any pending SIM reset timer is dropped here, because the restart it would
				// perform has just been posted.
				this.resetTimer.cancel();
				this.resetTimer = null;
			}
		}
		
		ConnectivityType activeType = core.eventServices.connectivityMonitor.getNetworkType();
		DataTechnology activeTech = DataTechnology.None, roamingTech = DataTechnology.None;
		// Wifi records Wifi for both types. Mobile derives the first type from the telephony
		// network type and marks the second as Unknown. Any other connectivity leaves both as
		// None.
		if (activeType == ConnectivityType.Wifi) {
			activeTech = DataTechnology.Wifi;
			roamingTech = DataTechnology.Wifi;
		} else if (activeType == ConnectivityType.Mobile) {
			activeTech = DataTechnology.fromAndroidDownlinkType(networkType);
			roamingTech = DataTechnology.Unknown;
		}
		core.cacheManager.endEvent("Connectivity");
		
		core.cacheManager.beginEvent("sim_data");
		try {
			String simOperatorName = telephony.getSimOperatorName();
			// Only a null or zero-length name becomes null. A name made of blanks passes the
			// length check and is stored as an empty string after trim.
			if (simOperatorName != null && simOperatorName.length() > 0)
				core.bufferStore.setSimOperatorName(simOperatorName.trim());
			else
				core.bufferStore.setSimOperatorName((String) null);
			
			Integer homeNetworkMcc = null, homeNetworkMnc = null;
			// Example: "22801" splits into MCC 228 and MNC 1, so "01" and "1" both become 1.
			// Strings of three characters or fewer clear both codes. A code that parses to 0 is
			// stored as null. Non-numeric text throws NumberFormatException, which the outer catch
			// handles, and the fields after it stay unwritten.
			String simOperator = telephony.getSimOperator();

			if (simOperator != null && simOperator.length() > 3) {
				Integer mcc = Integer.valueOf(simOperator.substring(0, 3));
				Integer mnc = Integer.valueOf(simOperator.substring(3));

				homeNetworkMcc = (mcc == 0) ? null : mcc;
				homeNetworkMnc = (mnc == 0) ? null : mnc;

				core.bufferStore.setSimMcc(homeNetworkMcc);
				core.bufferStore.setSimMnc(homeNetworkMnc);
			} else {
				core.bufferStore.setSimMcc((Integer) null);
				core.bufferStore.setSimMnc((Integer) null);
			}
			core.bufferStore.setNetworkType(activeType);
			core.bufferStore.setUploadLimitType(activeTech);
			core.bufferStore.setDownloadLimitType(roamingTech);
			// Hands over the service events queued by the listener and gives it a fresh list. When
			// nothing is queued, drainEvents returns null.
			core.bufferStore.addGpsEntries(this.serviceListener.drainEvents());

			// Stores the ServiceState2 code last set by the service-state listener.
			core.bufferStore.setVersion(this.serviceStatus);

			// if we're disabled
			if (!enabled) {
				// set all kpis to null
				core.bufferStore.setMcc((Integer) null);
				core.bufferStore.setMnc((Integer) null);
				core.bufferStore.setCellId((Integer) null);
				core.bufferStore.setLac((Integer) null);
				core.bufferStore.setPsc((Integer) null);
				core.bufferStore.setOperatorName((String) null);
				// Unknown is written first and then replaced by None unless the radio is off. As a
				// result, power-off reports Unknown and no service reports None. When not roaming,
				// the home codes reported are the bucket's stable SIM codes, which were set just
				// above.
				core.bufferStore.setRadioTechnology(NetworkType.Unknown);
				// with the radio on, report no network and, unless roaming, the stored operator codes
				if (!NxCore.radioOff) {
					core.bufferStore.setRadioTechnology(NetworkType.None);
					if (telephony.isNetworkRoaming() == false) {
						core.bufferStore.setMcc(core.bufferStore.currentBucket.stable.simMcc);
						core.bufferStore.setMnc(core.bufferStore.currentBucket.stable.simMnc);
					}
				}
				// Closed here because the early return skips the endEvent at the end of the
				// method.
				core.cacheManager.endEvent("sim_data");
				return;
			}
			// if we're enabled, continue
			
			String networkOperatorName = telephony.getNetworkOperatorName();
			// Only null is mapped to null. An empty or blank operator name is kept as an empty
			// string.
			if (networkOperatorName != null)
				core.bufferStore.setOperatorName(networkOperatorName.trim());
			else
				core.bufferStore.setOperatorName((String) null);

			Integer networkMcc = null, networkMnc = null;
			String networkOperator = telephony.getNetworkOperator();

			// Parsed like the SIM operator. Example: "00101" gives MCC 0, which fails the non-zero
			// check and clears both codes. A pair equal to an operatorFlags entry is cleared as
			// well.
			if (networkOperator != null && networkOperator.length() > 3) {
				Integer mcc = Integer.valueOf(networkOperator.substring(0, 3));
				Integer mnc = Integer.valueOf(networkOperator.substring(3));

				networkMcc = mcc;
				networkMnc = mnc;

				// zero codes and pairs in the list are not used
				boolean definitelyGT = mcc.intValue() != 0 && mnc.intValue() != 0;

				for (Integer mK : operatorFlags.keySet()) {
					Integer mV = operatorFlags.get(mK);
					if (mK.equals(mcc) && mV.equals(mnc)) {
						definitelyGT = false;
						break;
					}
				}

				if (!definitelyGT) {
					networkMcc = null;
					networkMnc = null;
				}
			}

			if (!(networkMcc == null || networkMnc == null)) {
				if (!NxConfig.EasyTaxiMode) {
					// The attach/detach check runs while roamingActivated has no polled value yet,
					// or when the bucket's stable maxRtt is non-null and the comparison with
					// networkMcc holds. This whole block is skipped when the config flag is set.
					if (this.roamingActivated == null
							|| (core.bufferStore.currentBucket.stable.maxRtt != null && core.bufferStore.currentBucket.stable.maxRtt != networkMcc)) {
						boolean currentRoaming = core.eventServices.connectivityMonitor.isRoaming();
						// NxCore.roamingMode is refreshed on every pass through this block,
						// including the first one.
						NxCore.roamingMode = currentRoaming;

						boolean reportEvent = false;
						LinkedList<NetworkEvent> networkEvents = new LinkedList<NetworkEvent>();

						// Example: a baseline of false followed by true yields a single
						// RoamingAttached event stamped with elapsedRealtime, and roamingAttached
						// becomes true. An unchanged value adds nothing.
						if (this.roamingAttached != null && currentRoaming != this.roamingAttached.booleanValue()) {
							reportEvent = true;
						}

						if (reportEvent) {
							NetworkEventType nEventType = currentRoaming ? NetworkEventType.RoamingAttached
									: NetworkEventType.RoamingDetached;
							NetworkEvent atDetachEvent =  new NetworkEvent(SystemClock.elapsedRealtime(), nEventType);
							networkEvents.add(atDetachEvent);

							core.bufferStore.addEventEntries(networkEvents);
							this.roamingAttached = currentRoaming;
						} else if (this.roamingAttached == null) {
							this.roamingAttached = currentRoaming;
						}
					}
				}
				core.bufferStore.setMcc(networkMcc);
				core.bufferStore.setMnc(networkMnc);
			} else {
				core.bufferStore.setMcc((Integer) null);
				core.bufferStore.setMnc((Integer) null);
			}

			// cell id
			if (this.radioTechnology == NetworkType.Unknown || this.radioTechnology == NetworkType.None) {
				core.bufferStore.setCellId((Integer) null);
				core.bufferStore.setLac((Integer) null);
				core.bufferStore.setPsc((Integer) null);
			} else {
				final LocationTracker locationTracker = NxCore.getInstance().services.locationTracker;
				// When the tracker exists but returns no location, none of cellId, LAC or PSC is
				// written, so the values already in the buffer store stay.
				if (locationTracker != null) {
					CellLocation location = locationTracker.getCellLocation();
					if (location != null) {
						if (location instanceof GsmCellLocation) {
							GsmCellLocation gsmLocation = (GsmCellLocation) location;
							int cellId = gsmLocation.getCid();
							
							// data sanity checks
							if (cellId != -1) {
								// Outside LTE, the value 50594049 and 0xffff are rejected. Other
								// ids keep only their low 16 bits, for example 0x1234ABCD becomes
								// 0xABCD (43981), and a masked result of 0xffff is rejected. LTE
								// ids are kept whole.
								if (this.radioTechnology != NetworkType._4g) {
									if (cellId == 50594049 || (cellId == 0xffff)) {
										cellId = -1;
									} else {
										cellId = cellId & 0xffff;
										if (cellId == 0xffff) {
											cellId = -1;
										}
									}
								}
							}
							int cellLac = gsmLocation.getLac();
							// A positive LAC is masked to 16 bits. Example: 0x1FFFF becomes
							// 0xFFFF, which is mapped to -1. A zero or negative LAC fails the
							// check below.
							if (cellLac > 0) {
								cellLac = cellLac & 0xffff;
								if (cellLac == 0xffff) {
									cellLac = -1;
								}
							}

							// Cell and LAC are written only as a valid pair. Otherwise the
							// previous stored values remain.
							if (cellId != -1 && cellLac > 0) {
								core.bufferStore.setCellId(Integer.valueOf(cellId));
								core.bufferStore.setLac(Integer.valueOf(cellLac));
							}

							try {
								int m3gPsc = gsmLocation.getPsc();
								// LTE never gets a PSC. Values from 0 to 512 are stored.
								// Out-of-range values are stored as null and logged only when
								// positive on a non-2G network, so -1 on 2G is dropped silently.
								if (this.radioTechnology == NetworkType._4g) {
									core.bufferStore.setPsc((Integer) null);
								} else if (m3gPsc < 0 || m3gPsc > 512) {
									core.bufferStore.setPsc((Integer) null);
									if (m3gPsc > 0 && (this.radioTechnology != NetworkType._2g)) {
										core.appContext.logger.log("[Radio] PSC out of range: " + m3gPsc);
									}
								} else {
									core.bufferStore.setPsc((Integer) m3gPsc);
								}
							} catch (NoSuchMethodError e) {
								// older platform doesn't have psc
								core.bufferStore.setPsc((Integer) null);
							}

						} else if (location instanceof CdmaCellLocation) {
							CdmaCellLocation cdmaLocation = (CdmaCellLocation) location;
							// For CDMA, the base station id is used as the cell id and the system
							// id as the LAC, under the same validity rule as GSM.
							int cellId = cdmaLocation.getBaseStationId();
							int cellLac = cdmaLocation.getSystemId();
							if (cellId != -1 && cellLac > 0) {
								core.bufferStore.setCellId(Integer.valueOf(cellId));
								core.bufferStore.setLac(Integer.valueOf(cellLac));
							}
							// cdma does not use psc
							core.bufferStore.setPsc((Integer) null);
						} else {
							// A location type that is neither GSM nor CDMA clears all three cell
							// fields.
							core.bufferStore.setCellId((Integer) null);
							core.bufferStore.setLac((Integer) null);
							core.bufferStore.setPsc((Integer) null);
						}
					}
				} else {
					core.bufferStore.setCellId((Integer) null);
					core.bufferStore.setLac((Integer) null);
					core.bufferStore.setPsc((Integer) null);
				}
			}

			// Reached only on the success path. An exception leaves the radio technology from the
			// previous call.
			core.bufferStore.setRadioTechnology(this.radioTechnology);

		} catch (Exception e) {
			try {
				// A SecurityException naming the coarse-location permission stops the service by
				// its class name. Any failure while stopping or logging is swallowed by the inner
				// catch.
				if (e instanceof SecurityException) {
					if (e.getMessage().contains("android.permission.ACCESS_COARSE_LOCATION")) {
						Intent stopIntent = new Intent();
						stopIntent.setClassName(core.context, "ch.dorlevan.nxdroid.lib.service.NxDroidService");
						core.context.stopService(stopIntent);
					}
				}
				core.appContext.logger.log(e);
			} catch (Exception e2) {
			}
		}

		// Closes "sim_data" both after normal completion and after a caught exception.
		core.cacheManager.endEvent("sim_data");
	}

	/**
	 * The old listener is detached with LISTEN_NONE before a fresh one is attached. Service events
	 * it queued and had not yet drained are dropped, and the new instance starts with a new
	 * ServiceAndRadioProcessor.
	 */
	private synchronized void registerServiceListener() {
		if (this.serviceListener != null) {
			this.telephony.listen(this.serviceListener, PhoneStateListener.LISTEN_NONE);
			this.serviceListener = null;
		}
		
		this.serviceListener = new ServiceStateListener();

		this.telephony.listen(this.serviceListener, PhoneStateListener.LISTEN_SERVICE_STATE);
	}

	/**
	 * A fresh SignalStrengthListener resets every cached signal value, the previous dBm values,
	 * staleAsu and the backoff interval back to 60 s.
	 */
	private synchronized void registerSignalListener() {
		if (this.signalListener != null) {
			this.telephony.listen(this.signalListener, PhoneStateListener.LISTEN_NONE);
			this.signalListener = null;
		}
		
		this.signalListener = new SignalStrengthListener();

		this.telephony.listen(this.signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}

	/**
	 * Returns at once. The work runs later on the Handler's thread while holding this object's
	 * lock. It is called from collectNetworkInfo and from the reset Timer's thread. The unregister
	 * step also cancels the reset timer, and the signal listener is registered again even if it
	 * had been stopped.
	 */
	final void restartPhoneListeners() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (PhoneMonitor.this) {
					core.appContext.logger.log("[Radio] RESTARTING PHONE LISTENER");
					PhoneMonitor.this.unregisterServiceListener();
					PhoneMonitor.this.unregisterSignalListener();

					PhoneMonitor.this.registerServiceListener();
					PhoneMonitor.this.registerSignalListener();
					
				}
			}
		});
	}

	public synchronized void startSignalListener() {
		registerSignalListener();
	}

	/**
	 * Besides detaching the signal listener, this also cancels any pending reset timer.
	 */
	public synchronized void stopSignalListener() {
		unregisterSignalListener();
	}

	
	/**
	 * Skipped when the config flag is set. Otherwise it compares the SIM state saved in
	 * SettingsStore with the current one and, on a difference, stores a SimStatusChanged event
	 * with OLD_STATUS and NEW_STATUS details. The current state is then saved and used as the
	 * bucket type. Operator and then signal values are collected afterwards in every case.
	 */
	public synchronized void onSimChanged() {
		if (!NxConfig.EasyTaxiMode) {
			core.cacheManager.beginEvent("SIMChanged");
			Integer oldSimState = SettingsStore.getLastKnownSimStatus();
			Integer simState = telephony.getSimState();
			if (!oldSimState.equals(simState)) {
				SimState old = SimState.fromInteger(oldSimState);
				SimState newState = SimState.fromInteger(simState);
				core.appContext.logger.log("DETECTED SIM STATUS CHANGED EVENT (" + old + "->" + newState + ")");

				String oldString = old.toString();
				String newString = newState.toString();

				GeneralEvent simStatusChanged = new GeneralEvent(SystemClock.elapsedRealtime(), GeneralEventType.SimStatusChanged);
				simStatusChanged.addDetail("OLD_STATUS", oldString);
				simStatusChanged.addDetail("NEW_STATUS", newString);
				LinkedList<GeneralEvent> gevents = new LinkedList<GeneralEvent>();
				gevents.add(simStatusChanged);
				core.bufferStore.addWifiEntries(gevents);

				// if the SIM was absent or unknown before, reset the phone listeners after 60 seconds
				
				if (old == SimState.Absent || old == SimState.Unknown) {
					if (this.resetTimer != null) {
						this.resetTimer.cancel();
						this.resetTimer = null;
					}
					core.appContext.logger.log("[Radio] Schedule phone listener reset timer");
					// The previous timer is cancelled first, so at most one reset is pending. Each
					// Timer owns its own thread.
					this.resetTimer = new Timer();
					this.resetTimer.schedule(new PhoneListenerResetTask(this), 60000);
				}
			}
			SettingsStore.setLastKnownSimStatus(simState);
			core.bufferStore.setBucketType(simState);
			core.cacheManager.endEvent("SIMChanged");
		}

		// Read once so that both collectors receive the same value.
		boolean enabled = this.enabled;

		core.cacheManager.beginEvent("obtainOperatorKpis");
		collectNetworkInfo(enabled);
		core.cacheManager.endEvent("obtainOperatorKpis");

		core.cacheManager.beginEvent("obtainSignalKpis");
		try {
			// After unregisterSignalListener the field is null. The resulting exception is caught
			// and logged below, and no signal values are written.
			this.signalListener.reportSignalKpis(enabled);
		} catch (Exception ex) {
			try {
				core.appContext.logger.log(ex);
			} catch (Exception e2) {
			}
		}
		core.cacheManager.endEvent("obtainSignalKpis");

	}

	/**
	 * Does nothing if a poll task is already scheduled.
	 */
	public synchronized void startPeriodicPolling() {
		
		if (this.pollTask == null) {
			// Example: if the last poll started 45 s ago, the first run comes after 15 s. With
			// lastPollTime still 0, the delay is 60 s minus the time since boot, clamped to 0.
			long initialDelay = 60000 - (SystemClock.elapsedRealtime() - lastPollTime);
			if (initialDelay < 0)
				initialDelay = 0;

			this.pollTask = this.executor.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					lastPollTime = SystemClock.elapsedRealtime();

					core.cacheManager.beginEvent("Radio-Device events");
					try {
						boolean currentDataEnabled = core.eventServices.connectivityHelper.getMobileDataState();
						// The first sample only sets the baseline. Each later flip stores a
						// DataEnabled or DataDisabled event. Failures here are logged, while
						// failures in the three checks below are ignored silently.
						if ((PhoneMonitor.this.dataEnabled != null && currentDataEnabled != PhoneMonitor.this.dataEnabled)
								|| PhoneMonitor.this.dataEnabled == null) {
							if (PhoneMonitor.this.dataEnabled != null) {
								GeneralEvent dataEvent = currentDataEnabled ? new GeneralEvent(SystemClock.elapsedRealtime(),
										GeneralEventType.DataEnabled) : new GeneralEvent(
										SystemClock.elapsedRealtime(), GeneralEventType.DataDisabled);
								core.appContext.logger.log("DETECTED DATA ENABLE UPDATED EVENT");
								LinkedList<GeneralEvent> gevents = new LinkedList<GeneralEvent>();
								gevents.add(dataEvent);
								core.bufferStore.addWifiEntries(gevents);
							}
							PhoneMonitor.this.dataEnabled = currentDataEnabled;
						}
					} catch (Exception ex) {
						core.appContext.logger.log(ex);
					}

					try {
						boolean currentVpn = ConnectivityHelper.isVpnActive();
						if ((PhoneMonitor.this.vpnActive != null && currentVpn != PhoneMonitor.this.vpnActive) ||
							PhoneMonitor.this.vpnActive == null) {

							if (PhoneMonitor.this.vpnActive != null) {
								GeneralEvent vpnEvent = currentVpn ? 
										new GeneralEvent(SystemClock.elapsedRealtime(), GeneralEventType.VpnActivated) : 
										new GeneralEvent(SystemClock.elapsedRealtime(), GeneralEventType.VpnDeactivated);
							
								core.appContext.logger.log("DETECTED VPN ACTIVATION UPDATED EVENT");
							
								LinkedList<GeneralEvent> gevents = new LinkedList<GeneralEvent>();
								gevents.add(vpnEvent);
								core.bufferStore.addWifiEntries(gevents);
							}
							PhoneMonitor.this.vpnActive = currentVpn;							
						}
					} catch (Exception ex) {
						// ignore
					}
					

					try {
						// Same baseline-then-transition pattern. The INTERFACES detail is a
						// comma-joined list such as "rndis0,bt-pan", or an empty string when the
						// names cannot be listed.
						boolean currentTetheringEnabled = core.eventServices.connectivityHelper.hasActiveInterfaces();
						if ((PhoneMonitor.this.tetheringEnabled != null && currentTetheringEnabled != PhoneMonitor.this.tetheringEnabled)
								|| PhoneMonitor.this.tetheringEnabled == null) {

							if (PhoneMonitor.this.tetheringEnabled != null) {
								GeneralEvent tetheringEvent = currentTetheringEnabled ? new GeneralEvent(
										SystemClock.elapsedRealtime(), GeneralEventType.TetheringEnabled)
										: new GeneralEvent(SystemClock.elapsedRealtime(), GeneralEventType.TetheringDisabled);
								core.appContext.logger.log("DETECTED TETHERING ENABLE UPDATED EVENT");
								List<String> interfaces = tetheredInterfaces();
								StringBuilder if_buff = new StringBuilder();
								if (interfaces != null) {
									for (String iface : interfaces) {
										if (if_buff.length() > 0) {
											if_buff.append(",");
										}
										if_buff.append(iface);
									}
								}
								tetheringEvent.addDetail("INTERFACES", if_buff.toString());
								LinkedList<GeneralEvent> gevents = new LinkedList<GeneralEvent>();

								gevents.add(tetheringEvent);
								core.bufferStore.addWifiEntries(gevents);
							}
							PhoneMonitor.this.tetheringEnabled = currentTetheringEnabled;
						}
					} catch (Exception ex) {
						// ignore
					}

					try {
						// Polled data roaming. It also fills roamingActivated, which ends the
						// every-call roaming check in collectNetworkInfo.
						boolean currentRoaming = core.eventServices.connectivityHelper.isDataRoaming();
						if ((PhoneMonitor.this.roamingActivated != null && currentRoaming != PhoneMonitor.this.roamingActivated)
								|| PhoneMonitor.this.roamingActivated == null) {

							if (PhoneMonitor.this.roamingActivated != null) {
								GeneralEvent roamingEvent = currentRoaming ? new GeneralEvent(
										SystemClock.elapsedRealtime(), GeneralEventType.RoamingActivated)
										: new GeneralEvent(SystemClock.elapsedRealtime(), GeneralEventType.RoamingDeactivated);
								core.appContext.logger.log("DETECTED ROAMING ACTIVATION UPDATED EVENT");

								LinkedList<GeneralEvent> gevents = new LinkedList<GeneralEvent>();
								gevents.add(roamingEvent);
								core.bufferStore.addWifiEntries(gevents);
							}
							PhoneMonitor.this.roamingActivated = currentRoaming;
						}
					} catch (Exception ex) {
						// ignore
					}

					core.cacheManager.endEvent("Radio-Device events");
					
					// When NxCore.coreActive is false, the task cancels itself. cancel(false) lets
					// this current run finish, and startPeriodicPolling can schedule a new task
					// afterwards.
					synchronized (PhoneMonitor.this) {
						if (!NxCore.coreActive) {
							// if the core has been disabled, stop this task
							PhoneMonitor.this.pollTask.cancel(false);
							PhoneMonitor.this.pollTask = null;
						}
					}
				}
			}, initialDelay, 60000, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Cancels without interrupting a run in progress. lastPollTime is kept, so a later start still
	 * waits out the rest of the 60 s.
	 */
	public synchronized void stopPeriodicPolling() {
		if (this.pollTask != null) {
			this.pollTask.cancel(false);
		}
		this.pollTask = null;
	}

	public synchronized void unregisterServiceListener() {
		if (this.serviceListener != null) {
			this.telephony.listen(this.serviceListener, PhoneStateListener.LISTEN_NONE);
			this.serviceListener = null;
		}
	}

	/**
	 * Also cancels the reset timer, because a reset would register the listeners again.
	 */
	public synchronized void unregisterSignalListener() {
		if (this.signalListener != null) {
			this.telephony.listen(this.signalListener, PhoneStateListener.LISTEN_NONE);
			this.signalListener = null;
		}
		if (this.resetTimer != null) {
			this.resetTimer.cancel();
			this.resetTimer = null;
		}
	}

	
	/**
	 * Turns each service-state callback into ServiceEvents queued for collectNetworkInfo, and
	 * updates the outer serviceStatus, the global noService and radioOff flags, and enabled. It
	 * locks the outer instance, so callbacks cannot interleave with a collection.
	 */
	private final class ServiceStateListener extends PhoneStateListener {

		private ServiceStateProcessor stateEventMapper = new ServiceAndRadioProcessor();
		private LinkedList<ServiceEvent> pendingEvents = new LinkedList<ServiceEvent>();

		/**
		 * Returns the collected service events and starts a new list, or null if there are none.
		 */
		public LinkedList<ServiceEvent> drainEvents() {
			// Swaps the list out instead of copying it, so callers own the returned list. An empty
			// queue returns null and keeps the existing list.
			synchronized (PhoneMonitor.this) {
				LinkedList<ServiceEvent> events = null;
				if (this.pendingEvents.size() > 0) {
					events = this.pendingEvents;
					this.pendingEvents = new LinkedList<ServiceEvent>();
				}
				return events;
			}
		}

		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			synchronized (PhoneMonitor.this) {
				core.cacheManager.beginEvent("onServiceStateChanged");
				try {
					// Mapping errors are ignored so that the state flags below are still updated.
					LinkedList<ServiceEvent> events = this.stateEventMapper.buildEvents(serviceState, SystemClock.elapsedRealtime());
					this.pendingEvents.addAll(events);
				} catch (Exception e) {
					// ignore
				}

				// IN_SERVICE clears both flags. OUT_OF_SERVICE and EMERGENCY_ONLY set noService
				// and leave radioOff alone. POWER_OFF sets both. Unknown states change only
				// serviceStatus. Example: after POWER_OFF, radioOff stays true until IN_SERVICE,
				// even through OUT_OF_SERVICE.
				switch (serviceState.getState()) {
				case ServiceState.STATE_IN_SERVICE: {
					core.appContext.logger.log("STATE_IN_SERVICE");
					
					NxCore.noService = false;
					NxCore.radioOff = false;
					PhoneMonitor.this.serviceStatus = ServiceState2.IN_SERVICE;
					break;
				}
				case ServiceState.STATE_OUT_OF_SERVICE: {
					core.appContext.logger.log("STATE_OUT_OF_SERVICE");
					
					NxCore.noService = true;
					PhoneMonitor.this.serviceStatus = ServiceState2.OUT_OF_SERVICE;

					break;
				}
				case ServiceState.STATE_EMERGENCY_ONLY: {
					core.appContext.logger.log("STATE_EMERGENCY_ONLY");
					
					NxCore.noService = true;
					PhoneMonitor.this.serviceStatus = ServiceState2.EMERGENCY_ONLY;

					break;
				}
				case ServiceState.STATE_POWER_OFF: {
					core.appContext.logger.log("STATE_POWER_OFF");
					
					NxCore.noService = true;
					NxCore.radioOff = true;
					PhoneMonitor.this.serviceStatus = ServiceState2.POWER_OFF;

					break;
				}
				default: {
					core.appContext.logger.log("UNKNOWN_STATE_SERVICE");
					
					PhoneMonitor.this.serviceStatus = ServiceState2.UNKNOWN;
					break;
				}
				}

				// enabled is always the inverse of the global noService flag, including after the
				// default case, which keeps the earlier value.
				if (NxCore.noService) {
					PhoneMonitor.this.enabled = false;
				} else {
					PhoneMonitor.this.enabled = true;
				}

				core.cacheManager.endEvent("onServiceStateChanged");
			}
		}
	}

	/**
	 * <p>
	 * Signal strength listener.
	 * </p>
	 */
	private final class SignalStrengthListener extends PhoneStateListener {

		/**
		 * Backoff for kpiSampler requests: 60 s, 120 s, and so on up to 3840 s. The next doubling,
		 * 7680 s, is capped to 7200 s. The interval is never lowered during the lifetime of the
		 * instance.
		 */
		private final int minPollInterval = 60000;
		private final int maxPollInterval = 7200000; // 2 hrs in millis
		private int currentPollInterval = minPollInterval;

		/**
		 * Hold the last reported 2G and 3G dBm values for the -51 filter in reportSignalKpis.
		 */
		private Integer previous2gDbm = null;

		private Integer previous3gDbm = null;

		private AtomicBoolean active = new AtomicBoolean(true);

		private SignalStrengthReflector signalDecoder = new SignalStrengthReflector();

		private Integer signal3gDbm, signal2gDbm;
		private Integer lteRsrq, lteRsrp, lteCqi, lteRssnr, lteDbm;

		/**
		 * lastAsu tracks when gsmAsu last changed, for the backoff. staleAsu is set when gsmAsu
		 * and secondaryLevel disagree, and the next GSM callback consults it.
		 */
		private Integer lastAsu, staleAsu;

		/**
		 * gsmAsu holds the raw ASU from the fallback GSM path. secondaryLevel holds the value read
		 * through lteMethodName in that same path.
		 */
		private Integer gsmAsu, secondaryLevel;

		private long lastIntervalStart = SystemClock.elapsedRealtime();

		/**
		 * Set umts or gsm values
		 */
		private void setUmtsGsmValues(Integer dbm2g, Integer dbm3g, Integer asu, Integer level) {
			this.signal2gDbm = dbm2g;
			this.signal3gDbm = dbm3g;
			this.gsmAsu = asu;
			this.secondaryLevel = level;
		}

		/**
		 * Set lte values
		 */
		private void setLteValues(Integer rsrp, Integer rsrq, Integer rssnr, Integer cqi, Integer dbm) {
			this.lteRsrp = rsrp;
			this.lteRsrq = rsrq;
			this.lteRssnr = rssnr;
			this.lteCqi = cqi;
			this.lteDbm = dbm;
		}

		/**
		 * Synchronized on the listener, not on the outer monitor. When disabled, it writes nulls
		 * for all seven signal fields and keeps the cached values.
		 */
		public synchronized void reportSignalKpis(boolean enabled) {
			if (enabled == false) {

				core.bufferStore.setSignal2gDbm((Integer) null);
				core.bufferStore.setSignal3gDbm((Integer) null);
				core.bufferStore.setLteRsrp((Integer) null);
				core.bufferStore.setLteRsrq((Integer) null);
				core.bufferStore.setLteRssnr((Integer) null);
				core.bufferStore.setLteCqi((Integer) null);
				core.bufferStore.setLteDbm((Integer) null);

			} else {

				if (PhoneMonitor.this.kpiSampler.serviceDetected) {
					
					long timeSinceLastSet = SystemClock.elapsedRealtime();

					// The interval start is reset whenever gsmAsu changes, so a request is sent
					// only after the value has stayed the same for the current interval.
					if (this.lastAsu == null || this.lastAsu != gsmAsu) {
						this.lastAsu = gsmAsu;
						this.lastIntervalStart = timeSinceLastSet;
					}

					// request an update while the value stays the same, doubling the interval each time
					if ((timeSinceLastSet - this.lastIntervalStart) >= this.currentPollInterval) {
						this.currentPollInterval *= 2;
						if (this.currentPollInterval > this.maxPollInterval)
							this.currentPollInterval = this.maxPollInterval;

						PhoneMonitor.this.kpiSampler.requestState(2);
						this.lastIntervalStart = SystemClock.elapsedRealtime();
					}

				} else if (this.secondaryLevel != null && this.gsmAsu != null) {
					// On a mismatch, the 2G dBm, or else the 3G dBm, is replaced by
					// levelToDbm(secondaryLevel), and the ASU is remembered as stale. If the next
					// callback reports the same ASU, it is treated as unknown.
					if (!SignalStrengthReflector.matchesNetworkType(this.gsmAsu, secondaryLevel)) {
						staleAsu = this.gsmAsu;
						if (this.signal2gDbm != null) {
							this.signal2gDbm = SignalStrengthReflector.levelToDbm(secondaryLevel);
						} else if (this.signal3gDbm != null) {
							this.signal3gDbm = SignalStrengthReflector.levelToDbm(secondaryLevel);
						} else if (this.lteRsrp == null && this.lteRsrq == null && this.lteRssnr == null && this.lteCqi == null && this.lteDbm != null) {
						}
					} else {
						staleAsu = null;
					}
				}

				// -51 is dropped unless the previous value was stronger than -60
				if (this.signal2gDbm != null && this.signal2gDbm == -51) {
					if (this.previous2gDbm == null || this.previous2gDbm < -60) {
						this.signal2gDbm = null;
					}
				}
				this.previous2gDbm = this.signal2gDbm;
				if (this.signal3gDbm != null && this.signal3gDbm == -51) {
					if (this.previous3gDbm == null || this.previous3gDbm < -60) {
						this.signal3gDbm = null;
					}
				}
				this.previous3gDbm = this.signal3gDbm;

				// switch by radiotech
				switch (PhoneMonitor.this.radioTechnology) {
				case _2g:
					this.lteCqi = null;
					this.lteDbm = null;
					this.lteRsrq = null;
					this.lteRssnr = null;
					this.lteRsrp = null;

					this.signal3gDbm = null;
					break;
				case _3g:
					this.lteCqi = null;
					this.lteDbm = null;
					this.lteRsrq = null;
					this.lteRssnr = null;
					this.lteRsrp = null;
					this.signal2gDbm = null;
					break;
				case _4g:
					// no cdma and gsm for LTE
					this.signal3gDbm = null;
					this.signal2gDbm = null;
					break;
				default:
					this.lteCqi = null;
					this.lteDbm = null;
					this.lteRsrq = null;
					this.lteRssnr = null;
					this.lteRsrp = null;
					this.signal3gDbm = null;
					this.signal2gDbm = null;
					break;
				}

				core.bufferStore.setSignal2gDbm(this.signal2gDbm);
				core.bufferStore.setSignal3gDbm(this.signal3gDbm);
				core.bufferStore.setLteRsrp(this.lteRsrp);
				core.bufferStore.setLteRsrq(this.lteRsrq);
				core.bufferStore.setLteRssnr(this.lteRssnr);
				core.bufferStore.setLteCqi(this.lteCqi);
				core.bufferStore.setLteDbm(this.lteDbm);
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public synchronized void onSignalStrengthsChanged(SignalStrength signalStrength) {
			core.cacheManager.beginEvent("onSignalStrengthsChanged");
			// The telephony type picks the GSM or CDMA branch. Within GSM, the radioTechnology set
			// by the last collectNetworkInfo picks the 2G/3G decoding or the LTE decoding.
			int netType = telephony.getNetworkType();
			
			NetworkType2 radioType = NetworkType2.fromTelephonyType(netType);
			NetworkType.fromRadioType(netType);

			// Any signal callback drops the pending reset timer, so the timed listener restart no
			// longer happens.
			if (PhoneMonitor.this.resetTimer != null) {
				core.appContext.logger.log("[Radio] Cancel phone listener reset timer: onSignalStrengthsChanged");
				PhoneMonitor.this.resetTimer.cancel();
				PhoneMonitor.this.resetTimer = null;
			}
			if (radioType == NetworkType2.GSM) {

				if (PhoneMonitor.this.radioTechnology == NetworkType._2g
						|| PhoneMonitor.this.radioTechnology == NetworkType._3g) {

					Integer signalStrengthAsiGsm = null, signalStrengthUmtsDbm = null;
					Integer signalStrengthGsmBer = null;
					// On 3G with the reflected GSM getter, its dBm is accepted from -120 to -30
					// and anything else becomes null.
					if (this.signalDecoder.supportsGsmSignal == true && PhoneMonitor.this.radioTechnology == NetworkType._3g) {

						signalStrengthUmtsDbm = this.signalDecoder.invokeIntGetter(signalStrength,
								SignalStrengthReflector.gsmMethodName);
						if (signalStrengthUmtsDbm != null && (signalStrengthUmtsDbm < -120 || signalStrengthUmtsDbm > -30)) {
							signalStrengthUmtsDbm = null;
						}

					} else if (this.signalDecoder.supportsGsmSignal == true
							&& this.signalDecoder.supportsCdmaSignal == true
							&& PhoneMonitor.this.radioTechnology == NetworkType._2g) {
						// On 2G when both reflected getters exist, the CDMA-named getter is used,
						// with an accepted range of -120 to -20.
						signalStrengthUmtsDbm = this.signalDecoder.invokeIntGetter(signalStrength,
								SignalStrengthReflector.cdmaMethodName);
						if (signalStrengthUmtsDbm != null && (signalStrengthUmtsDbm < -120 || signalStrengthUmtsDbm > -20)) {
							signalStrengthUmtsDbm = null;
						}
					} else {

						// Fallback: dBm is 2·ASU−113, so ASU 20 gives -73 and ASU 31 gives -51.
						// ASU 99 means unknown. In that case the sampler is asked for state 1 and
						// the level from the LTE-named getter, if present, is converted by
						// levelToDbm.
						signalStrengthAsiGsm = signalStrength.getGsmSignalStrength();

						if (this.signalDecoder.supportsLteSignal == true) {

							signalStrengthGsmBer = this.signalDecoder.invokeIntGetter(signalStrength,
									SignalStrengthReflector.lteMethodName);
						}
						// an unchanged value after a mismatch counts as unknown
						if (staleAsu != null) {
							// Example: a mismatch in reportSignalKpis marked ASU 15 as stale, and
							// this callback again reads 15, so it becomes 99. staleAsu is cleared
							// either way.
							if (staleAsu.intValue() == signalStrengthAsiGsm.intValue()) {
								signalStrengthAsiGsm = UNKNOWN_SIGNAL_STRENGTH;

							}
							staleAsu = null;
						}

						if (signalStrengthAsiGsm != UNKNOWN_SIGNAL_STRENGTH)
							signalStrengthUmtsDbm = signalStrengthAsiGsm * 2 - 113;
						else {
							PhoneMonitor.this.kpiSampler.requestState(1);
							if (signalStrengthGsmBer != null) {
								signalStrengthUmtsDbm = SignalStrengthReflector.levelToDbm(signalStrengthGsmBer);
							}
						}
						if (signalStrengthUmtsDbm != null && (signalStrengthUmtsDbm < -120 || signalStrengthUmtsDbm > -20))
							signalStrengthUmtsDbm = null;

					}

					// The same decoded value goes to either the 2G or the 3G slot. LTE values are
					// cleared in both cases.
					if (PhoneMonitor.this.radioTechnology == NetworkType._2g) {
						setUmtsGsmValues(signalStrengthUmtsDbm, null, signalStrengthAsiGsm, signalStrengthGsmBer);
					} else if (PhoneMonitor.this.radioTechnology == NetworkType._3g) {
						setUmtsGsmValues(null, signalStrengthUmtsDbm, signalStrengthAsiGsm, signalStrengthGsmBer);
					}
					setLteValues(null, null, null, null, null);

				} else if (PhoneMonitor.this.radioTechnology == NetworkType._4g) {
					// camp to LTE network
					setUmtsGsmValues(null, null, null, null);

					Integer dbRsrp = null;
					// LTE values are read by reflection
					dbRsrp = this.signalDecoder.readIntField(signalStrength, StringTable.lookup(""));
					if (dbRsrp == null || dbRsrp.intValue() == -1 || dbRsrp.intValue() == Integer.MAX_VALUE) {
						dbRsrp = null;
						if (this.signalDecoder.supportsDataSignal) {
							dbRsrp = this.signalDecoder.invokeIntGetter(signalStrength, SignalStrengthReflector.dataMethodName);
							if (dbRsrp == null || dbRsrp.intValue() == -1 || dbRsrp.intValue() == Integer.MAX_VALUE) {
								dbRsrp = null;
							}
						}
					}

					if (dbRsrp != null) {
						// need to normalise before recording
						if (dbRsrp.intValue() > 0) {
							dbRsrp = Integer.valueOf(dbRsrp.intValue() * -1);
						}
						if (dbRsrp.intValue() < -140) {
							dbRsrp = Integer.valueOf(-140);
						} else if (dbRsrp.intValue() > -44) {
							dbRsrp = Integer.valueOf(-44);
						}
					}

					Integer rsrq = null;
					
					rsrq = this.signalDecoder.readIntField(signalStrength, StringTable.lookup(""));
					if (rsrq == null || rsrq.intValue() == -1 || rsrq.intValue() == Integer.MAX_VALUE) {
						rsrq = null;
					} else {
						// need to normalise before recording
						if (rsrq.intValue() > 0) {
							rsrq = Integer.valueOf(rsrq.intValue() * -1);
						}
						if (rsrq.intValue() < -30) {
							rsrq = Integer.valueOf(-30);
						} else if (rsrq.intValue() > 0) {
							rsrq = Integer.valueOf(0);
						}
					}

					Integer rssnr = null;
					
					rssnr = this.signalDecoder.readIntField(signalStrength, StringTable.lookup(""));
					if (rssnr == null || rssnr.intValue() == -1 || rssnr.intValue() == Integer.MAX_VALUE) {
						rssnr = null;
					} else {
						// The raw value is divided by 10 and truncated toward zero. Example: 135
						// becomes 13, and -25 becomes -2.
						rssnr = Integer.valueOf((int) ((float) rssnr / 10));
					}
					Integer cqi = null;
					
					cqi = this.signalDecoder.readIntField(signalStrength, StringTable.lookup(""));
					// CQI is forced into the range 1 to 15. Example: 0 becomes 1 and 20 becomes
					// 15.
					if (cqi == null || cqi.intValue() == -1 || cqi.intValue() == Integer.MAX_VALUE) {
						cqi = null;
					} else {
						// normalise the bad values
						if (cqi.intValue() <= 0) {
							cqi = Integer.valueOf(1);
						} else if (cqi.intValue() > 15) {
							cqi = Integer.valueOf(15);
						}
					}
					Integer lteDbmValue = null;
					
					// Clamped to the range -140 to -44 with no sign change. Example: a positive 50
					// becomes -44.
					lteDbmValue = this.signalDecoder.readIntField(signalStrength, StringTable.lookup(""));
					if (lteDbmValue == null || lteDbmValue.intValue() == -1 || lteDbmValue.intValue() == Integer.MAX_VALUE) {
						lteDbmValue = null;
					} else {
						// need to normalise before recording
						if (lteDbmValue.intValue() < -140) {
							lteDbmValue = Integer.valueOf(-140);
						} else if (lteDbmValue.intValue() > -44) {
							lteDbmValue = Integer.valueOf(-44);
						}
					}
					setLteValues(dbRsrp, rsrq, rssnr, cqi, lteDbmValue);
				} else {
					// unknown radiotech
					setUmtsGsmValues(null, null, null, null);
					// A GSM-family callback with an unknown technology clears every cached value.
					setLteValues(null, null, null, null, null);
				}
			} else if (radioType == NetworkType2.CDMA) {
				// we are using cdma levels(-xx dbm), do not use other values
				Integer strengthAsi1xRttDbm = signalStrength.getCdmaDbm();

				// The raw getCdmaDbm value goes, unfiltered, into the 2G or 3G slot. For other
				// technologies the cached dBm values are left unchanged. Clearing gsmAsu and
				// secondaryLevel keeps the mismatch branch of reportSignalKpis from running.
				NetworkType currentTechnology = PhoneMonitor.this.radioTechnology;
				if (currentTechnology == NetworkType._2g) {
					this.signal2gDbm = strengthAsi1xRttDbm;
					this.signal3gDbm = null;
				} else if (currentTechnology == NetworkType._3g) {
					this.signal2gDbm = null;
					this.signal3gDbm = strengthAsi1xRttDbm;
				}
				this.gsmAsu = null;
				this.secondaryLevel = null;
			}
			core.cacheManager.endEvent("onSignalStrengthsChanged");
		}

		/**
		 * ASU value treated as unknown. It skips the 2·ASU−113 formula and triggers the fallback
		 * level.
		 */
		private static final int UNKNOWN_SIGNAL_STRENGTH = 99;
	}

	/**
	 * The names of the tethering interfaces (USB, Bluetooth or Wi-Fi hotspot) that are up, as
	 * ConnectivityHelper.hasActiveInterfaces sees them; null when the interfaces cannot be listed.
	 */
	private static List<String> tetheredInterfaces() {
		try {
			final List<String> names = new java.util.ArrayList<String>();
			// Any failure here returns null, including SocketException and a null enumeration
			// passed to Collections.list.
			for (java.net.NetworkInterface ni : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
				final String name = ni.getName();
				// Only interfaces that are up and carry one of these prefixes are kept. Example:
				// up interfaces "rndis0" and "wlan0" give just "rndis0".
				if (ni.isUp() && (name.startsWith("rndis") || name.startsWith("usb") || name.startsWith("bt-pan")
						|| name.startsWith("ap") || name.startsWith("softap"))) {
					names.add(name);
				}
			}
			// Returns an empty list when nothing matches, which gives an empty INTERFACES detail.
			return names;
		} catch (Exception e) {
			return null;
		}
	}
}
