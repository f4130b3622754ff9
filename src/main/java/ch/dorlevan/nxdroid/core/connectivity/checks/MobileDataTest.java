/*
 * Checks mobile settings for the run. On Wifi it only verifies that a Wifi IP exists and never
 * waits on the cache. Otherwise it reads airplane mode, the mobile data setting and telephony
 * roaming, then waits for the first published bucket. From that bucket it derives roaming
 * warnings, the radio technology label, the APN and the 2G warning. Hotspot, tethering and VPN
 * warnings are checked on every network type. start does not clear the bucket, the ready value,
 * errors or warnings, so a second run on the same instance reuses the first bucket and keeps
 * earlier findings.
 */
package ch.dorlevan.nxdroid.core.connectivity.checks;

import android.os.Bundle;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.b.NetworkStats2;
import ch.dorlevan.nxdroid.core.connectivity.ConnectivityCheck;
import ch.dorlevan.nxdroid.core.connectivity.ConnectivityError;
import ch.dorlevan.nxdroid.core.connectivity.ConnectivityWarning;
import ch.dorlevan.nxdroid.core.connectivity.CoreConnectivityTask;
import ch.dorlevan.nxdroid.core.model.ConnectivityType;
import ch.dorlevan.nxdroid.core.model.DataTechnology;
import ch.dorlevan.nxdroid.core.model.NetworkType;
import ch.dorlevan.nxdroid.core.subscribers.CacheSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.ConnectivityTestSubscriber;
import ch.dorlevan.nxdroid.core.jobs.util.ConnectivityHelper;
import ch.dorlevan.sync.BlockingValue;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * The mobile data test checks if the data technology detected matches with the information from the cache and gives some warnings in case of possible conflicts detection.
 */

public final class MobileDataTest implements ConnectivityCheck {

	/**
	 * Only one bucket is collected: the first publication after start releases run.
	 */
	public static int taskId = 1;
	NxCore core = NxCore.getInstance();
	CacheListener2 listener = new CacheListener2();
	ConnectivityType networkType;
	BlockingValue<Boolean> ready = new BlockingValue<Boolean>();
	LinkedList<NetworkStats2.Bucket> cachedResults = new LinkedList<NetworkStats2.Bucket>();
	HashSet<ConnectivityError> errors = new HashSet<ConnectivityError>();
	HashSet<ConnectivityWarning> warnings = new HashSet<ConnectivityWarning>();

	@Override
	public final void start() {
		core.subscribers.cacheSubscriber.addListener(listener);

		core.eventServices.connectivityMonitor.updateApn();
	}

	final class CacheListener2 implements CacheSubscriber.Listener {
		@Override
		public final void onCachePublished(NetworkStats2.Bucket cache) {
			MobileDataTest.this.onCachePublished(cache);
		}
	}

	/**
	 * With taskId 1, the first cache is stored and releases ready, and every later cache is
	 * ignored.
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
		core.subscribers.connectivityTestSubscriber.publish(ConnectivityTestSubscriber.Message.MSG_TASK_START, CoreConnectivityTask.MOBILE_SETTINGS);

		boolean dataTechUsed = false;

		Bundle bundle = new Bundle();

		// The Wifi branch skips all cache-based and telephony checks and never waits on ready.
		if (networkType == ConnectivityType.Wifi) {
			String ip = core.eventServices.connectivityMonitor.getWifiIpAddress();
			if (ip == null || ip.equals("")) {
				addError(ConnectivityError.ErrorNoIpAllocated);
			}
		} else {
			// These helpers return Boolean, and null counts as unknown and adds nothing.
			Boolean isAirplaneOn = core.eventServices.connectivityHelper.isAirplaneModeOn();
			if (isAirplaneOn != null && isAirplaneOn)
				addError(ConnectivityError.ErrorAirplaneMode);

			Boolean mIsDataEnable = core.eventServices.connectivityHelper.getMobileDataState();
			if (mIsDataEnable != null && !mIsDataEnable)
				addError(ConnectivityError.ErrorDataDisabled);

			// Telephony's roaming flag selects which roaming rule below applies.
			boolean roaming = core.eventServices.connectivityMonitor.telephonyManager.isNetworkRoaming();

			// Wait for the cached network state
			ready.awaitValue();
			if (cachedResults.size() > 0) {
				NetworkStats2.Bucket cache = cachedResults.get(0);

				final String simOperator = cache.stable.simOperatorName;
				final String networkOperator = cache.stable.operatorName;

				Boolean mIsRoamingEnable = core.eventServices.connectivityHelper.isDataRoaming();
				// When not roaming, operator names are compared case-insensitively and only when
				// both are non-empty. For example, "Alpha" and "ALPHA" do not count as a mismatch.
				if (!roaming) {
					boolean simOperatorExists = simOperator != null && simOperator.length() > 0;
					boolean networkOperatorExists = networkOperator != null && networkOperator.length() > 0;

					boolean operatorMismatch = simOperatorExists && networkOperatorExists && !networkOperator.toLowerCase().equals(simOperator.toLowerCase());

					/*
					 * The phone counts as roaming when the registered network
					 * differs from the home network, either by operator name
					 * or by network code.
					 */
					boolean registered = cache.stable.simMnc != null;
					// Both codes must be non-null. For example, simMcc 5 and simMnc 7 give roam
					// true, while equal values give false.
					boolean roam = cache.stable.simMcc != null && registered && cache.stable.simMcc.intValue() != cache.stable.simMnc.intValue();

					if (operatorMismatch || roam) {
						// The warning is added only when the data roaming setting is known to be
						// off.
						if (mIsRoamingEnable != null && !mIsRoamingEnable)
							addWarning(ConnectivityWarning.WarningDataRoamingDisabled);
					}

				} else { // Roaming
					// Telephony reports roaming and data roaming is known to be on.
					if (mIsRoamingEnable != null && mIsRoamingEnable)
						addWarning(ConnectivityWarning.WarningDataRoamingDetected);
				}

				// Here both upload and download must differ from None, which is stricter than
				// InternetTest, where either one suffices.
				dataTechUsed = cache.stable.uploadLimitType != DataTechnology.None && cache.stable.downloadLimitType != DataTechnology.None;

				String rat = "unknown";
				// Any NetworkType not listed leaves the lowercase label "unknown", while the
				// Unknown case gives "Unknown".
				switch (cache.stable.radioTechnology) {
				case _3g:
					rat = "3G";
					break;
				case _2g:
					rat = "2G";
					break;
				case Unknown:
					rat = "Unknown";
					break;
				case None:
					rat = "None";
					break;
				case _4g:
					rat = "4G";
					break;
				default:
					break;
				}

				bundle.putString("RAT_KEY", rat);

				String apn = cache.stable.tag;
				if (apn != null && !apn.equals(""))
					bundle.putString("APN_KEY", apn);
				else {
					// A missing APN is warned about unless data technology is in use and no error
					// or warning has been added so far. Warnings added later, such as 2G, hotspot
					// or VPN, do not affect this. For example, with data in use but airplane mode
					// reported, the warning is added.
					if (!(dataTechUsed && errors.size() == 0 && warnings.size() == 0))
						addWarning(ConnectivityWarning.WarningNoApnDetected);
				}

				if (cache.stable.radioTechnology.equals(NetworkType._2g)) {
					addWarning(ConnectivityWarning.Warning2gDetected);
				}
			}
		}

		// Hotspot takes precedence: tethering is only queried when the hotspot is not reported
		// enabled.
		if (core.eventServices.connectivityMonitor.isWifiApEnabled())
			addWarning(ConnectivityWarning.WarningWifiHotSpotDetected);
		else {
			Boolean isTethering = core.eventServices.connectivityHelper.hasActiveInterfaces();
			if (isTethering != null && isTethering)
				addWarning(ConnectivityWarning.WarningTetheringEnabled);
		}

		NxCore.Utilities eventServices = core.eventServices;
		if (ConnectivityHelper.isVpnActive())
			addWarning(ConnectivityWarning.WarningVpnDetected);

		core.subscribers.connectivityTestSubscriber.publish(ConnectivityTestSubscriber.Message.MSG_TASK_END, CoreConnectivityTask.MOBILE_SETTINGS, new LinkedList<ConnectivityWarning>(warnings), getErrors(), bundle);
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

	private void addWarning(ConnectivityWarning warning) {
		warnings.add(warning);
	}

}
