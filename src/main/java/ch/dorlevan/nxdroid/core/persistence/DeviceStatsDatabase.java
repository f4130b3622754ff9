/*
 * Keeps device statistics in one SQLite file with a fixed name, through three repositories: plain
 * tables for overall and hourly stats, and a sized cached one, given 120, for per-second stats.
 * Creation resets all three. Upgrade tries the same resets and, if any of them throws, rebuilds
 * all three and then runs onCreate.
 */
package ch.dorlevan.nxdroid.core.persistence;

import android.database.sqlite.SQLiteDatabase;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.persistence.entities.DeviceStats;
import ch.dorlevan.nxdroid.core.persistence.entities.HourlyDeviceStats;
import ch.dorlevan.nxdroid.core.persistence.entities.SecondsDeviceStats;
import ch.dorlevan.persistence.Repository;
import ch.dorlevan.persistence.ReflectiveDefinition;
import ch.dorlevan.persistence.sqlite.Database;
import ch.dorlevan.persistence.sqlite.SizedCachedDao;
import ch.dorlevan.persistence.sqlite.SqliteTable;

public final class DeviceStatsDatabase extends Database {

	public DeviceStatsDatabase() {
		super(NxCore.getInstance().context);
	}
	
	public		Repository< DeviceStats >			deviceStats				= new SqliteTable		< DeviceStats >				(this, new ReflectiveDefinition< DeviceStats >			(DeviceStats		.class));
	public		Repository< HourlyDeviceStats >		hourlyDeviceStats		= new SqliteTable		< HourlyDeviceStats >		(this, new ReflectiveDefinition< HourlyDeviceStats >	(HourlyDeviceStats	.class));
	public		Repository< SecondsDeviceStats >	secondsDeviceStats		= new SizedCachedDao	< SecondsDeviceStats >		(this, new ReflectiveDefinition< SecondsDeviceStats >	(SecondsDeviceStats	.class), 120);
	
	public final void open() {
		openDatabase("NxDroidDeviceStats.sqlite", 5002000);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// Assigned ahead of the resets, which run on repositories built over this object.
		this.db = db;
		deviceStats				.reset();
		hourlyDeviceStats		.reset();
		secondsDeviceStats		.reset();
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, String dbName, int currentVersion, int targetVersion) {
		NxCore.getInstance().appContext.logger.log("Upgrading " + dbName + " database from version " + currentVersion + " to " + targetVersion);
		this.db = db;
		
		// The resets run in order, so a failure on the second leaves the first already reset; the
		// catch still rebuilds every table.
		try {
			deviceStats				.reset();
			hourlyDeviceStats		.reset();
			secondsDeviceStats		.reset();
		}
		catch(Exception ex) {
			
			deviceStats				.rebuild();
			hourlyDeviceStats		.rebuild();
			secondsDeviceStats		.rebuild();
			
			// onCreate stores the handle again and resets the three rebuilt repositories.
			onCreate(db);
			
		}
		
	}

}
