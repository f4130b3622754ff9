/*
 * Opens a per-user SQLite file holding level indexes and 2G, 3G and 4G coverage records, each
 * exposed as a cached repository built on this database object. Nothing is opened until open()
 * runs, and open() does nothing when there is no current client. On first creation every
 * repository is reset. On upgrade only the version change is logged and the new handle is kept.
 */
package ch.dorlevan.nxdroid.core.persistence;

import android.database.sqlite.SQLiteDatabase;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.Coverage2g;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.Coverage3g;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.Coverage4g;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.LevelIndex;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.persistence.Repository;
import ch.dorlevan.persistence.ReflectiveDefinition;
import ch.dorlevan.persistence.sqlite.Database;
import ch.dorlevan.persistence.sqlite.SizedCachedDao;

public final class CoverageDatabase extends Database {

	/**
	 * Set only by open() once a current client exists; otherwise it stays null.
	 */
	private String	coverageDbName;
	
	public CoverageDatabase() {
		super(NxCore.getInstance().context);
	}
	
	/**
	 * Field initializers run after the super constructor returns, so these repositories exist
	 * before open() can be called; the last argument is 50 here and 500 for each coverage table.
	 */
	public		Repository< LevelIndex >	levelIndexes	= new SizedCachedDao< LevelIndex >	(this, new ReflectiveDefinition< LevelIndex >	(LevelIndex	.class),	50	);
	public		Repository< Coverage2g >	coverage2gs		= new SizedCachedDao< Coverage2g >	(this, new ReflectiveDefinition< Coverage2g >	(Coverage2g	.class),	500	);
	public		Repository< Coverage3g >	coverage3gs		= new SizedCachedDao< Coverage3g >	(this, new ReflectiveDefinition< Coverage3g >	(Coverage3g	.class),	500	);
	public		Repository< Coverage4g >	coverage4gs		= new SizedCachedDao< Coverage4g >	(this, new ReflectiveDefinition< Coverage4g >	(Coverage4g	.class),	500	);
	
	public final void open() {
		Client c = NxCore.getInstance().persistence.clientRegistry.getCurrentClient();
		if(c != null) {
			// A user id of 42, for example, yields "NxDroidCoverage-42.sqlite", so each client
			// gets its own file.
			coverageDbName = "NxDroidCoverage-" + c.getUserId() + ".sqlite";
			NxCore.getInstance().appContext.logger.log("Opened coverage DB: " + coverageDbName);
			openDatabase(coverageDbName, 3002000);
		}
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// Assigned ahead of the resets, which run on repositories built over this object.
		this.db = db;
		coverage2gs		.reset();
		coverage3gs		.reset();
		coverage4gs		.reset();
		levelIndexes	.reset();
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, String dbName, int currentVersion, int targetVersion) {
		NxCore.getInstance().appContext.logger.log("Upgrading " + dbName + " database from version " + currentVersion + " to " + targetVersion);
		this.db = db;
	}

}
