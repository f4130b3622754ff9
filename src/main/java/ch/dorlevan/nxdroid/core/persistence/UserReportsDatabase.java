/*
 * Manages the user-report database with two SqliteTable repositories, day call results and
 * feedback reports. openUserReports passes a fixed file name and version 6004000 to openDatabase.
 * onCreate stores the handle and resets both repositories. onUpgrade runs steps whose thresholds
 * come from toVersionCode, and on any exception it rebuilds both repositories and calls onCreate.
 */
package ch.dorlevan.nxdroid.core.persistence;

import android.database.sqlite.SQLiteDatabase;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.persistence.entities.DayCallResults;
import ch.dorlevan.nxdroid.core.persistence.entities.FeedbackReport;
import ch.dorlevan.persistence.Repository;
import ch.dorlevan.persistence.ReflectiveDefinition;
import ch.dorlevan.persistence.sqlite.Database;
import ch.dorlevan.persistence.sqlite.SizedCachedDao;
import ch.dorlevan.persistence.sqlite.SqliteTable;

public final class UserReportsDatabase extends Database {
	/**
	 * These initializers run after Database's constructor returns, so this is already built as a
	 * Database when passed in.
	 */
	public Repository<DayCallResults> dayCallResult = new SqliteTable<DayCallResults>(this,
		new ReflectiveDefinition<DayCallResults>(DayCallResults.class));

	public Repository<FeedbackReport> feedback = new SqliteTable<FeedbackReport>(this,
		new ReflectiveDefinition<FeedbackReport>(FeedbackReport.class));

	public UserReportsDatabase() {
		super(NxCore.getInstance().context);
	}

	/**
	 * Packs three parts into one int: toVersionCode(4, 0, 10) gives 4000010 and toVersionCode(6,
	 * 4, 0) gives 6004000, the value openUserReports passes. minor and fix must stay below 1000,
	 * or codes overlap; for example, (4, 1000, 0) equals (5, 0, 0).
	 */
	private static int toVersionCode(final int major, final int minor, final int fix) {
		return major * 1000000 + minor * 1000 + fix;
	}

	public void openUserReports() {
		openDatabase("NxDroidUserReports.sqlite", 6004000);
	}

	@Override
	public void onCreate(final SQLiteDatabase database) {
		db = database;
		dayCallResult.reset();
		feedback.reset();
	}

	@Override
	public void onUpgrade(final SQLiteDatabase database, final String dbPath, final int oldVersion, final int newVersion) {
		final NxCore core = NxCore.getInstance();
		core.appContext.logger.log(
			"Upgrading " + dbPath + " database from version " + oldVersion + " to " + newVersion);
		db = database;
		try {
			if (oldVersion < toVersionCode(4, 0, 10)) {
				core.appContext.logger.log("Upgrading to " + toVersionCode(4, 0, 10));
				final SizedCachedDao<DayCallResults> cache = new SizedCachedDao<DayCallResults>(this,
					new ReflectiveDefinition<DayCallResults>(DayCallResults.class), 100);
				cache.flush();
				// Every existing row gets retDurationForMyUsage copied from retDuration, and a
				// single flushAll follows the loop.
				for (final DayCallResults c : cache.findAll()) {
					c.setRetDurationForMyUsage(c.getRetDuration());
					cache.cache(c);
				}
				cache.flushAll();
			}

			if (oldVersion < toVersionCode(4, 0, 11)) {
				core.appContext.logger.log("Upgrading to " + toVersionCode(4, 0, 11));
				new SizedCachedDao<DayCallResults>(this, new ReflectiveDefinition<DayCallResults>(
					DayCallResults.class), 100).flush();
				new SizedCachedDao<FeedbackReport>(this, new ReflectiveDefinition<FeedbackReport>(
					FeedbackReport.class), 100).flush();
			}

			if (oldVersion < toVersionCode(6, 4, 0)) {
				core.appContext.logger.log("Upgrading to " + toVersionCode(6, 4, 0));
				new SizedCachedDao<FeedbackReport>(this, new ReflectiveDefinition<FeedbackReport>(
					FeedbackReport.class), 100).flush();
			}
		} catch (final Exception ex) {
			core.appContext.logger.log(ex);
			dayCallResult.rebuild();
			feedback.rebuild();
			onCreate(database);
		}
	}
}
