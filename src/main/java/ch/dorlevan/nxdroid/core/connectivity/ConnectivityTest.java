/*
 * Runs the registered checks one after another and reports progress through the connectivity test
 * subscriber. runTests sets the shared NxCore.shuttingDown flag, or returns false at once if it is
 * already set. It then registers this object as a cache listener and blocks until the first
 * published cache gives the network type. Each check then runs in turn, with start, run and stop.
 * The loop ends early when a check reports errors, or when onCachePublished sees a later cache
 * whose network type differs from the first. MSG_START and MSG_END frame the run, and the flag is
 * cleared at the end.
 */
package ch.dorlevan.nxdroid.core.connectivity;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.b.NetworkStats2;
import ch.dorlevan.nxdroid.core.model.ConnectivityType;
import ch.dorlevan.nxdroid.core.subscribers.CacheSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.ConnectivityTestSubscriber;
import ch.dorlevan.sync.BlockingValue;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ConnectivityTest implements CacheSubscriber.Listener {

	NxCore core = NxCore.getInstance();
	List<ConnectivityCheck> tests = new LinkedList<ConnectivityCheck>();
	BlockingValue<ConnectivityType> results = new BlockingValue<ConnectivityType>();
	int phase = TestPhase.IDLE;
	AtomicBoolean statusChanged = new AtomicBoolean(false);

	@Override
	public final void onCachePublished(NetworkStats2.Bucket cache) {
		ConnectivityType currentNetworkType = cache.stable.networkType;
		// While IDLE, each cache just sets the value that runTests is waiting on.
		if (phase == TestPhase.IDLE) {
			results.setValue(currentNetworkType);
			return;
		} else {
			try {
				// While RUNNING the value is already set, so this returns the first type at once
				// and compares the current type against it.
				ConnectivityType firstNetworkType = results.awaitValue();
				if (firstNetworkType != currentNetworkType) {
					core.subscribers.connectivityTestSubscriber.publish(ConnectivityTestSubscriber.Message.MSG_ON_NETWORK_CONDITION_STATUS_CHANGED, currentNetworkType);
					statusChanged.set(true);
				}
			} catch (InterruptedException e) {
				core.appContext.errorLogger.log("Exception in onCachePublished of Connectivity Test class: " + e);
			}
		}
	}

	public final synchronized void addTest(ConnectivityCheck test) {
		tests.add(test);
	}

	public final synchronized boolean runTests() {
		if (NxCore.shuttingDown.getAndSet(true)) {
			return false;
		}

		// A fresh value, so awaitValue below waits for a cache published to this run's listener
		// rather than reusing a type from an earlier run.
		results = new BlockingValue<ConnectivityType>();
		core.subscribers.cacheSubscriber.addListener(ConnectivityTest.this);

		try {
			ConnectivityType type = results.awaitValue();

			core.subscribers.connectivityTestSubscriber.publish(ConnectivityTestSubscriber.Message.MSG_START, type);

			// The flag is reset before the phase becomes RUNNING, so a change seen in an earlier
			// run cannot end this one.
			statusChanged.set(false);
			phase = TestPhase.RUNNING;

			for (ConnectivityCheck test : tests) {
				test.setNetworkType(type);

				test.start();
				try {
					test.run();
				} finally {
					test.stop();
				}

				// The first failing check ends the run. For example, with three checks, if the
				// second reports errors, the third never starts.
				if (test.getErrors().size() > 0 || statusChanged.get()) {
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			core.appContext.errorLogger.log("Exception in connectivity test: " + e);
		} finally {
			// The listener is removed and the phase reset even after an exception, so later caches
			// are no longer compared against this run's type.
			core.subscribers.cacheSubscriber.removeListener(this);
			phase = TestPhase.IDLE;
		}

		core.subscribers.connectivityTestSubscriber.publish(ConnectivityTestSubscriber.Message.MSG_END);
		// Clearing the flag lets the next runTests call proceed.
		NxCore.shuttingDown.set(false);
		return true;
	}

	/**
	 * Integer phase constants read by onCachePublished to pick between recording the first type
	 * and watching for changes.
	 */
	public static final class TestPhase {
		public static final int IDLE = 1;
		public static final int RUNNING = 2;

		private static final int[] PHASES = { IDLE, RUNNING };

		protected TestPhase() {

		}

	}
}
