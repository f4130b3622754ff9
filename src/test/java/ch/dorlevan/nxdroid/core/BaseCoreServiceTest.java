package ch.dorlevan.nxdroid.core;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Map;

import ch.dorlevan.nxdroid.EngineRun;
import ch.dorlevan.nxdroid.core.persistence.entities.Session;

import static org.junit.Assert.assertNull;

/**
 * A battery change that arrives while the tick closes the passive session: the battery thread
 * flushes the session's logs while the tick, holding the session recorder, detaches the closing
 * store. Both finish and the engine goes on with a new session.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseCoreServiceTest {

	private static final ThreadMXBean DEADLOCKS = ManagementFactory.getThreadMXBean();

	@Rule
	public final EngineRun run = new EngineRun();

	@Test
	public void batteryChangeWhileTheSessionClosesLeavesTheEngineRunning() throws Exception {
		final NxCore core = run.start().core;
		final Session closing = run.waitFor("a passive session logging for 2 s", () -> logging(core, 0));

		// Closing a session purges old call data under this lock: holding it keeps the tick inside
		// closeSession (with the recorder's lock) until the battery change has come in.
		synchronized (core.coreTasks.userReportsDaos) {
			// the diagnostics screen's "expire session": the next tick closes the session
			core.persistence.sessionManager.setForceExpire(true);
			run.waitFor("the tick closing the session", () -> blockedIn("CoreTick", "closeSession"));
			run.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
					.putExtra("level", 57).putExtra("scale", 100).putExtra("plugged", 0));
			run.waitFor("the battery change flushing the session", () -> blockedIn(null, "stopDataCollection"));
		}

		run.waitFor("a new passive session", () -> {
			assertNull("deadlocked threads", DEADLOCKS.findDeadlockedThreads());
			return logging(core, closing.getSessionId());
		});
	}

	/** A passive session after afterId that logs and has logged 2 s, or null. */
	private static Session logging(NxCore core, int afterId) {
		synchronized (core.persistenceStore) {
			for (Session s : core.persistenceStore.sessions.findAll()) {
				if (s.getStatus() == Session.Status.Logging && !s.getInvalidated() && s.getSessionId() > afterId
						&& s.getLastTimeFlushed() != null && s.getLastTimeFlushed() >= 2) {
					return s;
				}
			}
		}
		return null;
	}

	/** Whether a thread (of that name, or any) waits for a lock with the method on its stack. */
	private static boolean blockedIn(String threadName, String method) {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if ((threadName == null || threadName.equals(t.getKey().getName()))
					&& t.getKey().getState() == Thread.State.BLOCKED) {
				for (StackTraceElement frame : t.getValue()) {
					if (frame.getMethodName().equals(method)) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
