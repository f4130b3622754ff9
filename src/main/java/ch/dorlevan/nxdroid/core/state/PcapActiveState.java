/*
 * Extends the base component setup with a pcap recorder and a debug log writer, and removes both
 * again on clear. flush flushes the store's tables in five groups, each in its own try, so a
 * failure logs a message naming the lost group and the later groups still run. shutdown closes the
 * store and resets the static instance field.
 */
package ch.dorlevan.nxdroid.core.state;

import ch.dorlevan.nxdroid.core.CoreComponent;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.logging.DebugLogWriter;
import ch.dorlevan.nxdroid.core.logging.PcapRecorder;
import ch.dorlevan.persistence.sqlite.BaseCacheDao;

public final class PcapActiveState extends CoreComponent {

	// ============================================= Instance & Init/State-Methods ==================================================

	public static PcapActiveState instance;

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
		super.collector = new PcapRecorder();
		super.reporter = new DebugLogWriter();
	}

	@Override
	public final void shutdown() {
		super.store.close();
		// Only the store is closed; this object keeps its references after the static field is
		// reset.
		instance = null;
	}

	@Override
	public final void flush() {
		// Within a group, an exception from one table skips the tables listed after it in that
		// group.
		try {
			((BaseCacheDao) super.store.activityPlusTable).flush();
			((BaseCacheDao) super.store.rwinZeroTable).flush();
			((BaseCacheDao) super.store.operatorTable).flush();
		} catch (Exception e) {
			NxCore.getInstance().appContext.logger.log("FlushDaos failed... status active data lost");
		}

		try {
			((BaseCacheDao) super.store.systemTable).flush();
			((BaseCacheDao) super.store.radioTable).flush();
			((BaseCacheDao) super.store.l3InfoTable).flush();
			((BaseCacheDao) super.store.ipTable).flush();
		} catch (Exception e) {
			NxCore.getInstance().appContext.logger.log("FlushDaos failed... second-to-second active data lost");
		}
		// Location and location summary are flushed together, so a failure in the first also skips
		// the summary.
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
		// smsTable is a plain table (no cache), so it is flushed without the cast. A failure in
		// this group skips the flushes after it.
		try {
			((BaseCacheDao) super.store.tcpReportTable).flush();
			((BaseCacheDao) super.store.radioExtendedTable).flush();
			super.store.smsTable.flush();
			((BaseCacheDao) super.store.ipPcapTable).flush();
			((BaseCacheDao) super.store.l3PcapTable).flush();
		} catch (Exception e) {
			NxCore.getInstance().appContext.logger.log("FlushDaos failed... pcap active data lost");
		}
	}

}
