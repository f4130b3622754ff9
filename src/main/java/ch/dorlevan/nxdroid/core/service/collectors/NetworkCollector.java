package ch.dorlevan.nxdroid.core.service.collectors;

import android.os.Handler;
import android.os.Looper;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.event.GeneralEvent;
import ch.dorlevan.nxdroid.core.event.PdpEvent;
import ch.dorlevan.nxdroid.core.service.connection.ConnectionSource;
import ch.dorlevan.nxdroid.core.service.connection.pdp.DataConnectionMonitor;
import ch.dorlevan.nxdroid.core.util.ProviderMonitor;

import java.util.LinkedList;

/**
 * Network side of the service bundle: follows the data connection (PDP) sessions of the device.
 * start() attaches a data connection source — polling the RIL provider's pdpstate table when a
 * provider is installed, otherwise listening to the telephony data connection callbacks — and
 * collect() hands the data session events gathered since the last tick to the buffer store, where
 * they become the data session entries of the current bucket. Connectivity itself is read through
 * core.eventServices.
 */
public final class NetworkCollector {
	public NxCore core;
	public ConnectionSource connections = null;
	// True while the source polls the provider (the only mode that can fall back).
	private boolean polling = false;

	public NetworkCollector() {
		this.core = NxCore.getInstance();
	}

	/**
	 * Attaches the data connection source; must run on a thread with a Looper (the telephony
	 * listener is bound to it). Does nothing when a source is attached already.
	 */
	public final synchronized void start() {
		if (connections != null) {
			return;
		}
		final ProviderMonitor providers = core.monitorStore;
		final String authority = providers != null ? providers.getProvider() : null;
		polling = authority != null;
		// A monitor that fails to set up (e.g. its string table lacks an entry) is logged and left
		// out: no data session events are recorded, the rest of the service runs on.
		try {
			connections = new DataConnectionMonitor(authority, new ProviderMonitor.RetryCallback() {
				@Override
				public void onRetry() {
					fallBackToListener();
				}
			});
		} catch (Exception e) {
			connections = null;
			polling = false;
			core.appContext.logger.log(e);
		}
	}

	/**
	 * The provider's pdpstate table is not available: switch to the telephony callbacks, on the
	 * main thread (the poller calls this from its own thread, which has no Looper).
	 */
	private void fallBackToListener() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				synchronized (NetworkCollector.this) {
					// Only the first retry switches; the poller keeps calling until it is stopped.
					if (connections != null && polling) {
						polling = false;
						connections.stop();
						try {
							connections = new DataConnectionMonitor(null, null);
						} catch (Exception e) {
							connections = null;
							core.appContext.logger.log(e);
						}
					}
				}
			}
		});
	}

	/** Moves the pending data session events and status updates into the buffer store. */
	public final synchronized void collect() {
		if (connections == null || core.bufferStore == null) {
			return;
		}
		final LinkedList<PdpEvent> events = connections.getConnections();
		if (events != null && !events.isEmpty()) {
			core.bufferStore.addRawEntries(events);
		}
		final LinkedList<GeneralEvent> updates = connections.getStatusUpdates();
		if (updates != null && !updates.isEmpty()) {
			core.bufferStore.addWifiEntries(updates);
		}
	}

	/** Detaches the data connection source; no more events follow. */
	public final synchronized void stop() {
		if (connections != null) {
			connections.stop();
			connections = null;
		}
		polling = false;
	}
}
