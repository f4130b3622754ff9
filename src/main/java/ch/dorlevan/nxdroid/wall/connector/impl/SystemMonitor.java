/*
 * Watches SIM, radio technology, cellular service, Wi-Fi and airplane mode, and emits card events
 * when they change. Cache buckets drive the SimCardChanged and 4G events through fields that
 * remember the last network id and whether Lte was seen. A telephony listener and two broadcast
 * receivers send ServiceStateChanged events whose SERVICE_STATE value is a MonitorStateCode.
 * Receiver events are dispatched from a single-thread executor.
 */
package ch.dorlevan.nxdroid.wall.connector.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.b.NetworkStats2;
import ch.dorlevan.nxdroid.core.model.ConnectivityType;
import ch.dorlevan.nxdroid.core.model.DataTechnology;
import ch.dorlevan.nxdroid.core.subscribers.CacheSubscriber;
import ch.dorlevan.nxdroid.wall.logic.CardEvent;
import ch.dorlevan.nxdroid.wall.logic.EventType;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class SystemMonitor extends AbstractConnector implements CacheSubscriber.Listener {
	
	private NxCore coreContext;
	
	/**
	 * Network id from the previous bucket; it starts null, so the first bucket with a non-null id
	 * counts as a change.
	 */
	private String currentImsi = null;
	/**
	 * True after _4gReached and false again after OutOf4g, so each transition is reported once
	 * rather than on every bucket.
	 */
	private boolean lteActive = false;
	private RadioStateListener phoneStateListener = null;
	private WifiMonitor wifiMonitor = null;
	private AirplaneModeMonitor airplaneModeMonitor = null;
	private TelephonyManager telephonyManager = null;
	/**
	 * One worker thread runs receiver tasks in the order they are queued, so Wi-Fi and airplane
	 * mode events keep their broadcast order.
	 */
	private Executor executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public final Thread newThread(Runnable runnable) {
			return new Thread(runnable);
		}
	});

	public SystemMonitor(EventSink sink, NxCore coreContext2) {
		super(sink);
		this.coreContext = coreContext2;
		this.phoneStateListener = new RadioStateListener();
		// Building the two receivers dispatches their current states at once, so the sink already
		// receives events during this constructor.
		this.wifiMonitor = new WifiMonitor();
		this.airplaneModeMonitor = new AirplaneModeMonitor();
		this.telephonyManager = (TelephonyManager) coreContext.context.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	public final void onCachePublished(NetworkStats2.Bucket bucket) {
		boolean differentImsi;
		// A null network id never counts as a change but still overwrites currentImsi below; for
		// example, ids A, null, A give SimCardChanged for the first A and again for the second.
		if(bucket.networkId != null && !bucket.networkId.equals(currentImsi)) {
			differentImsi = true;
		} else {
			differentImsi = false;
		}
		if (differentImsi) {
			Bundle params = new Bundle();
			if(bucket.networkId != null) {
				params.putString("CURR_IMSI", bucket.networkId);
			}
			dispatch(new CardEvent(EventType.SimCardChanged, params));
		}
		currentImsi = bucket.networkId;
		
		// Buckets without a stable part or technology leave lteActive unchanged; technologies Lte,
		// Lte, then a non-Lte value give _4gReached, nothing, then OutOf4g.
		if (bucket.stable != null && bucket.stable.downloadLimitType != null) {
			if (lteActive == false && bucket.stable.downloadLimitType.equals(DataTechnology.Lte)) {
				dispatch(new CardEvent(EventType._4gReached, null));
				lteActive = true;
			}
			else if(lteActive == true && !bucket.stable.downloadLimitType.equals(DataTechnology.Lte)) {
				dispatch(new CardEvent(EventType.OutOf4g, null));
				lteActive = false;
			}
		}
	}

	public void start() {
		coreContext.subscribers.cacheSubscriber.addListener(this);
		// Any earlier listener is detached first, so a repeated start does not leave two listeners
		// registered with the telephony manager.
		if (phoneStateListener != null) {
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			phoneStateListener = null;
		}
		phoneStateListener = new RadioStateListener();
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
		
		IntentFilter wifiIntentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		coreContext.context.registerReceiver(wifiMonitor, wifiIntentFilter);
		
		IntentFilter airplaneModeIntentFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		coreContext.context.registerReceiver(airplaneModeMonitor, airplaneModeIntentFilter);
	}

	public void stop() {
		coreContext.subscribers.cacheSubscriber.removeListener(this);
		// Clearing the field makes the next start create a fresh RadioStateListener with no last
		// state, so the first state after a restart is always reported.
		if(phoneStateListener != null) {
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			phoneStateListener = null;
		}
		// The receivers stay assigned after stop, and unregisterReceiver throws
		// IllegalArgumentException for an unregistered receiver, so each stop needs a prior start.
		if(wifiMonitor != null) {
			coreContext.context.unregisterReceiver(wifiMonitor);
		}
		if(airplaneModeMonitor != null) {
			coreContext.context.unregisterReceiver(airplaneModeMonitor);
		}
	}
	
	/**
	 * Each source, radio, Wi-Fi or airplane mode, has its own pair of codes, so the code alone
	 * tells which one changed.
	 */
	public enum MonitorStateCode {
		RADIO_IN_SERVICE(1),
		RADIO_OUT_OF_SERVICE(2),
		WIFI_CONNECTED(3),
		WIFI_NOT_CONNECTED(4),
		AIRPLANE_MODE_DISABLED(5),
		AIRPLANE_MODE_ENABLED(6);
		
		public final Integer code;
		
		private MonitorStateCode(Integer code) {
			this.code = code;
		}
	}

    //
    // ---------- internal classes ----------
    //
	
	private final class RadioStateListener extends PhoneStateListener {
		/**
		 * Compared with equals, so repeated identical callbacks produce no event.
		 */
		private ServiceState lastServiceState = null;

		public RadioStateListener() {
		}

		public final synchronized void onServiceStateChanged(ServiceState serviceState) {
			if(this.lastServiceState == null || !this.lastServiceState.equals(serviceState)) {
				this.lastServiceState = serviceState;

				Bundle params = new Bundle();
				// Every state other than STATE_IN_SERVICE, including emergency-only and power off,
				// maps to RADIO_OUT_OF_SERVICE.
				params.putInt("SERVICE_STATE", serviceState.getState()==ServiceState.STATE_IN_SERVICE ? MonitorStateCode.RADIO_IN_SERVICE.code : MonitorStateCode.RADIO_OUT_OF_SERVICE.code);
				CardEvent cardEvent = new CardEvent(EventType.ServiceStateChanged, params);
				dispatch(cardEvent);
			}
		}
	}
	
	public class WifiMonitor extends BroadcastReceiver {
		/**
		 * Dispatches the current Wi-Fi state on the constructing thread, using the connection type
		 * from the core's connectivity helper.
		 */
		public WifiMonitor() {
			Bundle params = new Bundle();
			params.putInt("SERVICE_STATE", coreContext.eventServices.connectivityHelper.getConnectionType() == ConnectivityType.Wifi ? MonitorStateCode.WIFI_CONNECTED.code : MonitorStateCode.WIFI_NOT_CONNECTED.code);
			dispatch(new CardEvent(EventType.ServiceStateChanged, params));
		}
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				// Broadcasts without network info are ignored; intermediate states are not
				// isConnected, so they are reported as not connected.
				final NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if(networkInfo != null) {
					if(executor != null) {	
						executor.execute(new Runnable() {
							public final void run() {
								Bundle params = new Bundle();
								params.putInt("SERVICE_STATE", networkInfo.isConnected() ? MonitorStateCode.WIFI_CONNECTED.code : MonitorStateCode.WIFI_NOT_CONNECTED.code);
								CardEvent cardEvent = new CardEvent(EventType.ServiceStateChanged, params);
								dispatch(cardEvent);
							}
						});
					}
				}
			}
		}
	}

	public class AirplaneModeMonitor extends BroadcastReceiver {
		/**
		 * Reports the current airplane mode at construction; a null or false answer from the
		 * helper is reported as disabled.
		 */
		public AirplaneModeMonitor() {
			Bundle params = new Bundle();
			params.putInt("SERVICE_STATE", Boolean.TRUE.equals(coreContext.eventServices.connectivityHelper.isAirplaneModeOn()) ? MonitorStateCode.AIRPLANE_MODE_ENABLED.code : MonitorStateCode.AIRPLANE_MODE_DISABLED.code);
			dispatch(new CardEvent(EventType.ServiceStateChanged, params));
		}
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
				// A missing state extra reads as false and is reported as disabled.
				final boolean airplaneModeOn = intent.getBooleanExtra("state", false);
				if(executor != null) {	
					executor.execute(new Runnable() {
						public final void run() {
							Bundle params = new Bundle();
							params.putInt("SERVICE_STATE", airplaneModeOn ? MonitorStateCode.AIRPLANE_MODE_ENABLED.code : MonitorStateCode.AIRPLANE_MODE_DISABLED.code);
							CardEvent cardEvent = new CardEvent(EventType.ServiceStateChanged, params);
							dispatch(cardEvent);
						}
					});
				}
			}
		}
	}

}
