/*
 * Swaps a session recorder and a persisted log writer into the base component setup, and drops
 * both again on clear. flush flushes the store's cached tables in four groups, each in its own
 * try, so a failure is logged with the group's name and the later groups still run. shutdown
 * closes the store and the repository, then resets the static instance field.
 */
package ch.dorlevan.nxdroid.core.state;

import ch.dorlevan.nxdroid.core.CoreComponent;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.logging.PersistedLogWriter;
import ch.dorlevan.nxdroid.core.logging.SessionRecorder;
import ch.dorlevan.persistence.sqlite.BaseCacheDao;

public final class ActiveState extends CoreComponent {

	// ============================================= Instance & Init/State-Methods ==================================================

	public static ActiveState instance;

	@Override
	public final void clear() {
		super.collector = null;
		super.reporter = null;
	}

	@Override
	public final void init() {
		// The base init runs first, so any collector or reporter it sets is overwritten by the two
		// assignments below.
		super.init();
		super.collector = new SessionRecorder();
		super.reporter = new PersistedLogWriter();
	}

	@Override
	public final void shutdown() {
		super.store.close();
		super.repository.close();
		// Only the static field is reset; this object still holds the store and repository it just
		// closed.
		instance = null;
	}

	@Override
	public final void flush() {
		// Within a group, an exception from one table skips the tables after it in that group, and
		// the logged message names which group's data was lost.
		try {
			((BaseCacheDao) super.store.activityTable).flush();
			((BaseCacheDao) super.store.operatorTable).flush();
		} catch (Exception e) {
			NxCore.getInstance().appContext.logger.log("FlushDaos failed... status active data lost");
		}

		try {
			((BaseCacheDao) super.store.systemTable).flush();
			((BaseCacheDao) super.store.radioTable).flush();
			((BaseCacheDao) super.store.ipTable).flush();
		} catch (Exception e) {
			NxCore.getInstance().appContext.logger.log("FlushDaos failed... second-to-second active data lost");
		}
		try {
			((BaseCacheDao) super.store.locationTable).flush();
			((BaseCacheDao) super.store.locationSummaryTable).flush();
		} catch (Exception e) {
			NxCore.getInstance().appContext.logger.log("FlushDaos failed... location active data lost");
		}
		try {
			((BaseCacheDao) super.store.eventsTable).flush();
			((BaseCacheDao) super.store.locatedEventsTable).flush();
		} catch (Exception e) {
			NxCore.getInstance().appContext.logger.log("FlushDaos failed... events active data lost");
		}
	}

}
