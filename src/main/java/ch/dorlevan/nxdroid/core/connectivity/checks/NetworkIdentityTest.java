/*
 * Checks network availability and identity for the run. It waits until the listener has collected
 * taskId buckets, then examines each one. On Wifi it checks the supplicant state and SSID;
 * otherwise it checks manual network selection, the operator name and the service state. After the
 * loop, on networks other than Wifi, the SIM state is taken from the last bucket. Findings go out
 * as MSG_TASK_END with a bundle holding the SSID or operator names. start only adds the listener
 * and clears nothing, so state from an earlier run on the same instance remains.
 */
package ch.dorlevan.nxdroid.core.connectivity.checks;

import android.net.wifi.WifiInfo;
import android.os.Bundle;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.b.NetworkStats2;
import ch.dorlevan.nxdroid.core.connectivity.ConnectivityCheck;
import ch.dorlevan.nxdroid.core.connectivity.ConnectivityError;
import ch.dorlevan.nxdroid.core.connectivity.ConnectivityWarning;
import ch.dorlevan.nxdroid.core.connectivity.CoreConnectivityTask;
import ch.dorlevan.nxdroid.core.model.ConnectivityType;
import ch.dorlevan.nxdroid.core.model.ServiceState2;
import ch.dorlevan.nxdroid.core.subscribers.CacheSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.ConnectivityTestSubscriber;
import ch.dorlevan.sync.BlockingValue;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public final class NetworkIdentityTest implements ConnectivityCheck {

	NxCore core = NxCore.getInstance();
	CacheListener2 listener = new CacheListener2();
	ConnectivityType networkType;

	HashSet<ConnectivityWarning> warnings = new HashSet<ConnectivityWarning>();
	HashSet<ConnectivityError> errors = new HashSet<ConnectivityError>();
	BlockingValue<Boolean> ready = new BlockingValue<Boolean>();
	LinkedList<NetworkStats2.Bucket> cachedResults = new LinkedList<NetworkStats2.Bucket>();

	/**
	 * Three buckets are collected; run proceeds after the third publication.
	 */
	public static int taskId = 3;

	@Override
	public final void start() {
		core.subscribers.cacheSubscriber.addListener(listener);
	}

	final class CacheListener2 implements CacheSubscriber.Listener {
		@Override
		public final void onCachePublished(NetworkStats2.Bucket cache) {
			NetworkIdentityTest.this.onCachePublished(cache);
		}
	}

	/**
	 * Keeps only the first taskId buckets; the one that brings the count to taskId releases run.
	 */
	public final synchronized void onCachePublished(NetworkStats2.Bucket cache) {
		if (cachedResults.size() < taskId) {
			cachedResults.add(new NetworkStats2.Bucket(cache));
			if (cachedResults.size() >= taskId) {
				ready.setValue(true);
			}
		}
	}

	@Override
	public final void setNetworkType(ConnectivityType networkType) {
		this.networkType = networkType;
	}

	@Override
	public final void run() throws InterruptedException {
		core.subscribers.connectivityTestSubscriber.publish(ConnectivityTestSubscriber.Message.MSG_TASK_START, CoreConnectivityTask.NETWORK_AVAILABILITY);

		/** Wifi, Operator, service state and SIM checks */
		ready.awaitValue();

		// This runs after awaitValue, so each of the taskId indexes is filled.
		Bundle bundle = new Bundle();

		for (int i = 0; i < taskId; ++i) {
			NetworkStats2.Bucket cache;
			synchronized (this) {
				cache = cachedResults.get(i);
			}

			// The Wifi checks query WifiManager directly rather than the bucket, so each iteration
			// repeats them and overwrites the SSID in the bundle.
			if (networkType == ConnectivityType.Wifi) {
				WifiInfo wifiInfo = core.eventServices.connectivityMonitor.wifiManager.getConnectionInfo();

				boolean wifiEstablished = false;
				// Only ASSOCIATED or COMPLETED counts as established; any other supplicant state,
				// such as SCANNING, adds ErrorNoWifiEstablish.
				switch (wifiInfo.getSupplicantState()) {
				case ASSOCIATED:
				case COMPLETED:
					wifiEstablished = true;
					break;
				default:
					break;
				}
				if (!wifiEstablished) {
					addError(ConnectivityError.ErrorNoWifiEstablish);
				}

				String SSID = null;
				SSID = core.eventServices.connectivityMonitor.wifiManager.getConnectionInfo().getSSID();
				if (SSID == null || SSID.equals(""))
					addError(ConnectivityError.ErrorNoWifiSSIDDetected);
				else {
					bundle.putString("SSID", SSID);
				}
			} else {
				// Added straight to the set, which has the same effect as going through a helper.
				if (core.eventServices.connectivityMonitor.manualSelection.get())
					warnings.add(ConnectivityWarning.WarningNetworkSelectionManual);

				// Only null counts as missing here, so an empty operator name still goes into the
				// bundle.
				if (cache.stable.operatorName == null)
					addError(ConnectivityError.ErrorNoNetOperatorName);
				else {
					bundle.putString("OPERATOR_NAME", cache.stable.operatorName);

					if (cache.stable.simOperatorName != null) {
						bundle.putString("SIM_OPERATOR_NAME", cache.stable.simOperatorName);
					}

				}

				// The service state is read from the version field. The two checks are
				// independent, and each adds its own error.
				if (cache.stable.version == ServiceState2.EMERGENCY_ONLY) {
					addError(ConnectivityError.ErrorEmergencyOnly);
				}
				if (cache.stable.version == ServiceState2.NO_SERVICE) {
					addError(ConnectivityError.ErrorNoService);
				}
			}
		}

		if (networkType != ConnectivityType.Wifi) {
			// The SIM state comes from the last bucket only, which is index 2 with taskId 3. A
			// null bucketType, or any state not listed, adds no error.
			NetworkStats2.Bucket cache = cachedResults.get(cachedResults.size() - 1);
			if (cache.stable.bucketType != null)
				switch (cache.stable.bucketType) {
				case Absent:
					addError(ConnectivityError.ErrorNoSim);
					break;
				case Unknown:
					addError(ConnectivityError.ErrorSimStatusUnknown);
					break;
				case NetworkLocked:
					addError(ConnectivityError.ErrorSimLocked);
					break;
				case PinRequired:
					addError(ConnectivityError.ErrorSimPinRequired);
					break;
				case PukRequired:
					addError(ConnectivityError.ErrorSimPukRequired);
					break;
				default:
					break;
				}
		}

		core.subscribers.connectivityTestSubscriber.publish(ConnectivityTestSubscriber.Message.MSG_TASK_END, CoreConnectivityTask.NETWORK_AVAILABILITY, new LinkedList<ConnectivityWarning>(warnings), getErrors(), bundle);
	}

	@Override
	public final void stop() {
		core.subscribers.cacheSubscriber.removeListener(listener);
	}

	@Override
	public final List<ConnectivityError> getErrors() {
		// Returns a new list built from the set, so callers cannot change errors.
		return new LinkedList<ConnectivityError>(errors);
	}

	private void addError(ConnectivityError error) {
		errors.add(error);
	}
}
