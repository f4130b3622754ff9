/*
 * Checks data transfer for one run. It downloads the configured check URL, then waits until the
 * listener has collected taskId cache buckets. Those buckets are inspected for data technology,
 * PDP drop and fail events, and an allocated IP address for the current network type. start clears
 * the buckets, the ready value, the errors and the IP, and then adds the listener, so it must come
 * before run. stop removes the listener. The result goes out as MSG_TASK_END with the errors and
 * the last IP read.
 */
package ch.dorlevan.nxdroid.core.connectivity.checks;

import ch.dorlevan.nxdroid.core.NxConfig;
import android.os.Bundle;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.b.NetworkStats2;
import ch.dorlevan.nxdroid.core.connectivity.ConnectivityCheck;
import ch.dorlevan.nxdroid.core.connectivity.ConnectivityError;
import ch.dorlevan.nxdroid.core.connectivity.ConnectivityWarning;
import ch.dorlevan.nxdroid.core.connectivity.CoreConnectivityTask;
import ch.dorlevan.nxdroid.core.event.PdpEvent;
import ch.dorlevan.nxdroid.core.event.PdpEventType;
import ch.dorlevan.nxdroid.core.model.ConnectivityType;
import ch.dorlevan.nxdroid.core.model.DataTechnology;
import ch.dorlevan.nxdroid.core.subscribers.CacheSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.ConnectivityTestSubscriber;
import ch.dorlevan.util.Strings;
import ch.dorlevan.sync.BlockingValue;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public final class InternetTest implements ConnectivityCheck {

	NxCore core = NxCore.getInstance();
	CacheListener2 listener = new CacheListener2();
	ConnectivityType networkType;

	HashSet<ConnectivityWarning> warnings = new HashSet<ConnectivityWarning>();
	HashSet<ConnectivityError> errors = new HashSet<ConnectivityError>();
	BlockingValue<Boolean> ready = new BlockingValue<Boolean>();
	/**
	 * Written by the listener thread and read by run, so every access goes through the monitor of
	 * this object.
	 */
	LinkedList<NetworkStats2.Bucket> cachedResults = new LinkedList<NetworkStats2.Bucket>();

	/**
	 * Number of published buckets to collect before run continues; with 3, run proceeds after the
	 * third publication.
	 */
	public static int taskId = 3;

	String ipAddress = null;

	@Override
	public final void start() {
		// The reset is done under the monitor because onCachePublished is synchronized on this
		// object. The listener is added only afterwards, so no bucket lands in the old list.
		synchronized (this) {
			cachedResults.clear();
			ready = new BlockingValue<Boolean>();
			warnings.clear();
			errors.clear();
			ipAddress = null;
		}
		core.subscribers.cacheSubscriber.addListener(listener);
	}

	final class CacheListener2 implements CacheSubscriber.Listener {
		@Override
		public final void onCachePublished(NetworkStats2.Bucket cache) {
			InternetTest.this.onCachePublished(cache);
		}
	}

	public final synchronized void onCachePublished(NetworkStats2.Bucket cache) {
		// Only the first taskId buckets are kept. With 3, the first two are stored, the third is
		// stored and releases run, and the fourth onward are ignored.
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
		core.subscribers.connectivityTestSubscriber.publish(ConnectivityTestSubscriber.Message.MSG_TASK_START, CoreConnectivityTask.DATA_TRANSFER);
		/** Data transfer check */
		HttpURLConnection connection = null;
		try {
			// If creating the connection fails, the outer handler catches it and adds no error.
			// Only failures from setting timeouts or reading onward add ErrorDataTransfer.
			connection = (HttpURLConnection) (new URL(NxConfig.InternetCheckUrl)).openConnection();
			try {
				// 20-second connect and read timeouts, so a server that stalls ends in
				// ErrorDataTransfer instead of blocking run.
				connection.setConnectTimeout(20 * 1000);
				connection.setReadTimeout(20 * 1000);

				InputStream in = new BufferedInputStream(connection.getInputStream());
				// The body is read to the end and discarded; only whether the read succeeds
				// matters.
				Strings.readFully(in);
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
				addError(ConnectivityError.ErrorDataTransfer);
			}
		} catch (Exception e) {
		} finally {
			try {
				if (connection != null)
					connection.disconnect();
			} catch (Exception e) {
			}
		}

		// Blocks until the listener has stored taskId buckets, so get(i) below finds each index
		// filled.
		ready.awaitValue();

		boolean dataTechUsed = false;
		for (int i = 0; i < taskId; ++i) {
			NetworkStats2.Bucket cache;
			synchronized (this) {
				cache = cachedResults.get(i);
			}
			// One bucket with either upload or download technology other than None is enough to
			// avoid ErrorNoDataTechnologyDetected.
			if (cache.stable.uploadLimitType != DataTechnology.None || cache.stable.downloadLimitType != DataTechnology.None)
				dataTechUsed = true;
		}

		if (!dataTechUsed)
			addError(ConnectivityError.ErrorNoDataTechnologyDetected);

		for (int i = 0; i < taskId; ++i) {
			/** PDP drops, fails and no IP checks */
			NetworkStats2.Bucket cache;
			synchronized (this) {
				cache = cachedResults.get(i);
			}
			// Every timed entry's event is cast to PdpEvent. A Drop or Fail in any bucket adds the
			// matching error, and because errors is a set, repeats collapse to one.
			if (cache.timedRawEntries != null)
				for (int j = 0; j < cache.timedRawEntries.size(); j++) {
					PdpEvent pdpEvent = (PdpEvent) cache.timedRawEntries.get(j).getEvent();

					if (pdpEvent.type == PdpEventType.Drop) {
						addError(ConnectivityError.ErrorPdpDrop);
					} else if (pdpEvent.type == PdpEventType.Fail) {
						addError(ConnectivityError.ErrorPdpFail);
					}
				}

			// The IP is read again for each bucket, and the last read is what goes into the
			// bundle. Any type other than Mobile or Wifi, including null, adds
			// ErrorNoConnectivity.
			if (networkType == ConnectivityType.Mobile) {
				ipAddress = core.eventServices.connectivityMonitor.localIp;
				if (ipAddress == null || ipAddress.equals(""))
					addError(ConnectivityError.ErrorNoIpAllocated);
			} else if (networkType == ConnectivityType.Wifi) {
				ipAddress = core.eventServices.connectivityMonitor.getWifiIpAddress();
				if (ipAddress == null || ipAddress.equals("")) {
					addError(ConnectivityError.ErrorNoIpAllocated);
				}
			} else {
				/** No Connectivity */
				addError(ConnectivityError.ErrorNoConnectivity);
			}
		}

		Bundle bundle = new Bundle();

		// The value may be null when no address was found.
		bundle.putString("IP_KEY", ipAddress);

		core.subscribers.connectivityTestSubscriber.publish(ConnectivityTestSubscriber.Message.MSG_TASK_END, CoreConnectivityTask.DATA_TRANSFER, new LinkedList<ConnectivityWarning>(warnings), getErrors(), bundle);
	}

	@Override
	public final void stop() {
		core.subscribers.cacheSubscriber.removeListener(listener);
	}

	@Override
	public final List<ConnectivityError> getErrors() {
		// Returns a new list built from the set, so callers cannot change errors; the order
		// follows HashSet iteration.
		return new LinkedList<ConnectivityError>(errors);
	}

	private void addError(ConnectivityError error) {
		errors.add(error);
	}
}
