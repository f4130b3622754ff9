/*
 * Defines the coverage SQLite store as a Database subclass that exposes thirteen public
 * repositories built from reflective entity definitions: twelve CachedDao instances for the
 * coverage entity classes and one SizedCachedDao for heat map tiles. The constructor builds every
 * repository and adds four column indexes to each coverage one, but opens nothing;
 * openCoverageDatabase opens the file under a fixed name and version. Both onCreate and onUpgrade
 * store the handle they receive in the inherited db field; onCreate then resets every repository,
 * while onUpgrade only logs the version change.
 */
package ch.dorlevan.nxdroid.core.persistence;

import android.database.sqlite.SQLiteDatabase;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobal2g1000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobal2g64000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobal2g8000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobal3g1000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobal3g64000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobal3g8000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobal4g1000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobal4g64000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobal4g8000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobalAggregated1000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobalAggregated64000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.CoverageGlobalAggregated8000;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.HeatMapTileEntity;
import ch.dorlevan.persistence.ReflectiveDefinition;
import ch.dorlevan.persistence.Repository;
import ch.dorlevan.persistence.sqlite.CachedDao;
import ch.dorlevan.persistence.sqlite.Database;
import ch.dorlevan.persistence.sqlite.SizedCachedDao;

/**
 * Final, and so are its methods, so subclassing cannot change the set of repositories or the
 * callbacks below.
 */
public final class CoverageDatabase2 extends Database {
	/**
	 * Each repository is declared as Repository but built as CachedDao, which is why the
	 * constructor casts back to CachedDao to reach createIndex; building one of these as another
	 * Repository type would make its cast fail at run time with ClassCastException. Java runs
	 * these initializers after super(context) returns and before the constructor body, so each DAO
	 * receives a this whose Database part is already set up.
	 */
	public Repository<CoverageGlobal2g1000> coverage2g1000 = new CachedDao<CoverageGlobal2g1000>(this, new ReflectiveDefinition<CoverageGlobal2g1000>(CoverageGlobal2g1000.class));
	public Repository<CoverageGlobal2g8000> coverage2g8000 = new CachedDao<CoverageGlobal2g8000>(this, new ReflectiveDefinition<CoverageGlobal2g8000>(CoverageGlobal2g8000.class));
	public Repository<CoverageGlobal2g64000> coverage2g64000 = new CachedDao<CoverageGlobal2g64000>(this, new ReflectiveDefinition<CoverageGlobal2g64000>(CoverageGlobal2g64000.class));
	public Repository<CoverageGlobal3g1000> coverage3g1000 = new CachedDao<CoverageGlobal3g1000>(this, new ReflectiveDefinition<CoverageGlobal3g1000>(CoverageGlobal3g1000.class));
	public Repository<CoverageGlobal3g8000> coverage3g8000 = new CachedDao<CoverageGlobal3g8000>(this, new ReflectiveDefinition<CoverageGlobal3g8000>(CoverageGlobal3g8000.class));
	public Repository<CoverageGlobal3g64000> coverage3g64000 = new CachedDao<CoverageGlobal3g64000>(this, new ReflectiveDefinition<CoverageGlobal3g64000>(CoverageGlobal3g64000.class));
	public Repository<CoverageGlobal4g1000> coverage4g1000 = new CachedDao<CoverageGlobal4g1000>(this, new ReflectiveDefinition<CoverageGlobal4g1000>(CoverageGlobal4g1000.class));
	public Repository<CoverageGlobal4g8000> coverage4g8000 = new CachedDao<CoverageGlobal4g8000>(this, new ReflectiveDefinition<CoverageGlobal4g8000>(CoverageGlobal4g8000.class));
	public Repository<CoverageGlobal4g64000> coverage4g64000 = new CachedDao<CoverageGlobal4g64000>(this, new ReflectiveDefinition<CoverageGlobal4g64000>(CoverageGlobal4g64000.class));
	public Repository<CoverageGlobalAggregated1000> coverageAggregated1000 = new CachedDao<CoverageGlobalAggregated1000>(this, new ReflectiveDefinition<CoverageGlobalAggregated1000>(CoverageGlobalAggregated1000.class));
	public Repository<CoverageGlobalAggregated8000> coverageAggregated8000 = new CachedDao<CoverageGlobalAggregated8000>(this, new ReflectiveDefinition<CoverageGlobalAggregated8000>(CoverageGlobalAggregated8000.class));
	public Repository<CoverageGlobalAggregated64000> coverageAggregated64000 = new CachedDao<CoverageGlobalAggregated64000>(this, new ReflectiveDefinition<CoverageGlobalAggregated64000>(CoverageGlobalAggregated64000.class));
	/**
	 * The heat map tile repository is a SizedCachedDao given the extra argument 1000, and unlike
	 * the coverage repositories it gets no indexes in the constructor; onCreate still resets it,
	 * and resets it first.
	 */
	public Repository<HeatMapTileEntity> heatMapTiles = new SizedCachedDao<HeatMapTileEntity>(this, new ReflectiveDefinition<HeatMapTileEntity>(HeatMapTileEntity.class), 1000);

	/**
	 * Adds an index on LEFT, RIGHT, TOP and BOTTOM for each of the twelve coverage repositories,
	 * 48 createIndex calls in all; every coverage entity class supplies the same four column
	 * constants, so a new coverage entity needs its own cast and four calls added here.
	 */
	public CoverageDatabase2() {
		// The context is read from the NxCore singleton at construction time, so it must already
		// hold a usable context; the field initializers run after this call and before the
		// createIndex calls, so all thirteen repositories exist by then.
		super(NxCore.getInstance().context);
		
		((CachedDao<CoverageGlobal2g1000>)coverage2g1000).createIndex(CoverageGlobal2g1000.LEFT);
		((CachedDao<CoverageGlobal2g1000>)coverage2g1000).createIndex(CoverageGlobal2g1000.RIGHT);
		((CachedDao<CoverageGlobal2g1000>)coverage2g1000).createIndex(CoverageGlobal2g1000.TOP);
		((CachedDao<CoverageGlobal2g1000>)coverage2g1000).createIndex(CoverageGlobal2g1000.BOTTOM);
		
		((CachedDao<CoverageGlobal2g8000>)coverage2g8000).createIndex(CoverageGlobal2g8000.LEFT);
		((CachedDao<CoverageGlobal2g8000>)coverage2g8000).createIndex(CoverageGlobal2g8000.RIGHT);
		((CachedDao<CoverageGlobal2g8000>)coverage2g8000).createIndex(CoverageGlobal2g8000.TOP);
		((CachedDao<CoverageGlobal2g8000>)coverage2g8000).createIndex(CoverageGlobal2g8000.BOTTOM);
		
		((CachedDao<CoverageGlobal2g64000>)coverage2g64000).createIndex(CoverageGlobal2g64000.LEFT);
		((CachedDao<CoverageGlobal2g64000>)coverage2g64000).createIndex(CoverageGlobal2g64000.RIGHT);
		((CachedDao<CoverageGlobal2g64000>)coverage2g64000).createIndex(CoverageGlobal2g64000.TOP);
		((CachedDao<CoverageGlobal2g64000>)coverage2g64000).createIndex(CoverageGlobal2g64000.BOTTOM);
		
		((CachedDao<CoverageGlobal3g1000>)coverage3g1000).createIndex(CoverageGlobal3g1000.LEFT);
		((CachedDao<CoverageGlobal3g1000>)coverage3g1000).createIndex(CoverageGlobal3g1000.RIGHT);
		((CachedDao<CoverageGlobal3g1000>)coverage3g1000).createIndex(CoverageGlobal3g1000.TOP);
		((CachedDao<CoverageGlobal3g1000>)coverage3g1000).createIndex(CoverageGlobal3g1000.BOTTOM);
		
		((CachedDao<CoverageGlobal3g8000>)coverage3g8000).createIndex(CoverageGlobal3g8000.LEFT);
		((CachedDao<CoverageGlobal3g8000>)coverage3g8000).createIndex(CoverageGlobal3g8000.RIGHT);
		((CachedDao<CoverageGlobal3g8000>)coverage3g8000).createIndex(CoverageGlobal3g8000.TOP);
		((CachedDao<CoverageGlobal3g8000>)coverage3g8000).createIndex(CoverageGlobal3g8000.BOTTOM);
		
		((CachedDao<CoverageGlobal3g64000>)coverage3g64000).createIndex(CoverageGlobal3g64000.LEFT);
		((CachedDao<CoverageGlobal3g64000>)coverage3g64000).createIndex(CoverageGlobal3g64000.RIGHT);
		((CachedDao<CoverageGlobal3g64000>)coverage3g64000).createIndex(CoverageGlobal3g64000.TOP);
		((CachedDao<CoverageGlobal3g64000>)coverage3g64000).createIndex(CoverageGlobal3g64000.BOTTOM);
		
		((CachedDao<CoverageGlobal4g1000>)coverage4g1000).createIndex(CoverageGlobal4g1000.LEFT);
		((CachedDao<CoverageGlobal4g1000>)coverage4g1000).createIndex(CoverageGlobal4g1000.RIGHT);
		((CachedDao<CoverageGlobal4g1000>)coverage4g1000).createIndex(CoverageGlobal4g1000.TOP);
		((CachedDao<CoverageGlobal4g1000>)coverage4g1000).createIndex(CoverageGlobal4g1000.BOTTOM);
		
		((CachedDao<CoverageGlobal4g8000>)coverage4g8000).createIndex(CoverageGlobal4g8000.LEFT);
		((CachedDao<CoverageGlobal4g8000>)coverage4g8000).createIndex(CoverageGlobal4g8000.RIGHT);
		((CachedDao<CoverageGlobal4g8000>)coverage4g8000).createIndex(CoverageGlobal4g8000.TOP);
		((CachedDao<CoverageGlobal4g8000>)coverage4g8000).createIndex(CoverageGlobal4g8000.BOTTOM);
		
		((CachedDao<CoverageGlobal4g64000>)coverage4g64000).createIndex(CoverageGlobal4g64000.LEFT);
		((CachedDao<CoverageGlobal4g64000>)coverage4g64000).createIndex(CoverageGlobal4g64000.RIGHT);
		((CachedDao<CoverageGlobal4g64000>)coverage4g64000).createIndex(CoverageGlobal4g64000.TOP);
		((CachedDao<CoverageGlobal4g64000>)coverage4g64000).createIndex(CoverageGlobal4g64000.BOTTOM);
		
		((CachedDao<CoverageGlobalAggregated1000>)coverageAggregated1000).createIndex(CoverageGlobalAggregated1000.LEFT);
		((CachedDao<CoverageGlobalAggregated1000>)coverageAggregated1000).createIndex(CoverageGlobalAggregated1000.RIGHT);
		((CachedDao<CoverageGlobalAggregated1000>)coverageAggregated1000).createIndex(CoverageGlobalAggregated1000.TOP);
		((CachedDao<CoverageGlobalAggregated1000>)coverageAggregated1000).createIndex(CoverageGlobalAggregated1000.BOTTOM);
		
		((CachedDao<CoverageGlobalAggregated8000>)coverageAggregated8000).createIndex(CoverageGlobalAggregated8000.LEFT);
		((CachedDao<CoverageGlobalAggregated8000>)coverageAggregated8000).createIndex(CoverageGlobalAggregated8000.RIGHT);
		((CachedDao<CoverageGlobalAggregated8000>)coverageAggregated8000).createIndex(CoverageGlobalAggregated8000.TOP);
		((CachedDao<CoverageGlobalAggregated8000>)coverageAggregated8000).createIndex(CoverageGlobalAggregated8000.BOTTOM);
		
		((CachedDao<CoverageGlobalAggregated64000>)coverageAggregated64000).createIndex(CoverageGlobalAggregated64000.LEFT);
		((CachedDao<CoverageGlobalAggregated64000>)coverageAggregated64000).createIndex(CoverageGlobalAggregated64000.RIGHT);
		((CachedDao<CoverageGlobalAggregated64000>)coverageAggregated64000).createIndex(CoverageGlobalAggregated64000.TOP);
		((CachedDao<CoverageGlobalAggregated64000>)coverageAggregated64000).createIndex(CoverageGlobalAggregated64000.BOTTOM);
	}
	
	/**
	 * The constructor does not open the file; this is the step that passes the fixed file name and
	 * version number to the inherited openDatabase.
	 */
	public final void openCoverageDatabase() {
		openDatabase("NxDroidCoverageGlobal.sqlite", 3002000);
	}
	
	@Override
	public final void onCreate(final SQLiteDatabase d) {
		// db is assigned before any reset, so any read of the field during those calls sees the
		// handle passed to this callback rather than an earlier or null value.
		this.db = d;
		
		// All thirteen repositories are reset here, heat map tiles first and then the coverage
		// repositories in field order; a newly added repository field needs its own reset line, or
		// this callback will not reset it.
		heatMapTiles.reset();
		coverage2g1000.reset();
		coverage2g8000.reset();
		coverage2g64000.reset();
		coverage3g1000.reset();
		coverage3g8000.reset();
		coverage3g64000.reset();
		coverage4g1000.reset();
		coverage4g8000.reset();
		coverage4g64000.reset();
		coverageAggregated1000.reset();
		coverageAggregated8000.reset();
		coverageAggregated64000.reset();
	}

	/**
	 * Receives the stored version and the client version; apart from logging, it only replaces the
	 * db handle, so this method resets no repository and alters no table during an upgrade.
	 */
	@Override
	public final void onUpgrade(final SQLiteDatabase d, final String databaseName, final int oldVersion, final int clientVersion) {
		// Logs through the logger reached via the same NxCore singleton the constructor uses,
		// naming the database and both version numbers.
		NxCore.getInstance().appContext.logger.log("Upgrading " + databaseName + " database from version " + oldVersion + " to " + clientVersion);
		
		// Keeps the field in step with the handle given to this callback, as onCreate does.
		this.db = d;
	}
}
