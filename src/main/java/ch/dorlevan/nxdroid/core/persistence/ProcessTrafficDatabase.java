/*
 * Keeps per-process traffic counters in a SQLite file with three tables, one for each entity class
 * (day, kernel, bucket), each described by reflecting over that class. open() opens the file at
 * schema version 6003000. A new file gets all three tables from onCreate, while an older file goes
 * through onUpgrade. onUpgrade runs every migration step whose threshold is above the stored
 * version, in ascending order. Most steps read the day rows, rewrite some fields, cache the rows
 * in a sized DAO and flush them. Any exception during the upgrade stops the remaining steps and
 * falls back to rebuilding the tables.
 */
package ch.dorlevan.nxdroid.core.persistence;

import android.database.sqlite.SQLiteDatabase;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.persistence.entities.DayProcessTraffic;
import ch.dorlevan.nxdroid.core.persistence.entities.KernelProcessTraffic;
import ch.dorlevan.nxdroid.core.persistence.entities.LegacyTrafficRecord;
import ch.dorlevan.nxdroid.core.persistence.entities.ProcessBucketTraffic;
import ch.dorlevan.persistence.Repository;
import ch.dorlevan.persistence.ReflectiveDefinition;
import ch.dorlevan.persistence.sqlite.Database;
import ch.dorlevan.persistence.sqlite.SizedCachedDao;
import ch.dorlevan.persistence.sqlite.SqliteTable;

import java.util.List;

public final class ProcessTrafficDatabase extends Database {

	/**
	 * Each public repository is a SizedCachedDao over a reflective definition of its entity and is
	 * one of the three tables onCreate creates. Their last argument is 0, while the DAOs built
	 * inside the migration steps pass 20 or 100.
	 */
	public Repository<DayProcessTraffic> dayTraffic = new SizedCachedDao<DayProcessTraffic>(this, new ReflectiveDefinition<DayProcessTraffic>(DayProcessTraffic.class), 0);
	public Repository<KernelProcessTraffic> kernelTraffic = new SizedCachedDao<KernelProcessTraffic>(this, new ReflectiveDefinition<KernelProcessTraffic>(KernelProcessTraffic.class), 0);
	public Repository<ProcessBucketTraffic> bucketTraffic = new SizedCachedDao<ProcessBucketTraffic>(this, new ReflectiveDefinition<ProcessBucketTraffic>(ProcessBucketTraffic.class), 0);

	/**
	 * The context comes from the NxCore singleton, so NxCore must be set up before this database
	 * is constructed.
	 */
	public ProcessTrafficDatabase() {
		super(NxCore.getInstance().context);
	}

	public void open() {
		// This version number equals the last threshold in onUpgrade, so a new migration step
		// needs both a new block there and a higher number here.
		openDatabase("NxDroidProcess.sqlite", 6003000);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The handle is stored before the createTable calls, because the repositories were built
		// with this Database instance.
		this.db = db;
		this.dayTraffic.createTable();
		this.kernelTraffic.createTable();
		this.bucketTraffic.createTable();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, String path, int oldVersion, int newVersion) {
		NxCore core = NxCore.getInstance();
		core.appContext.logger.log("Upgrading " + path + " database from version " + oldVersion + " to " + newVersion);
		
		// The handle is stored here as well, because the migration DAOs and the recovery call to
		// onCreate are all built on this instance.
		this.db = db;
		
		// The thresholds are checked one after another, not as alternatives. For example, a stored
		// version of 4000030 skips the first two blocks and runs every block from 4000035 onward.
		try {
			if(oldVersion < 4000000) {
				// For the oldest files, the day table and the legacy record table are rebuilt, and
				// the day repository is then reset.
				this.dayTraffic.rebuild();
				new SqliteTable<LegacyTrafficRecord>(this, new ReflectiveDefinition<LegacyTrafficRecord>(LegacyTrafficRecord.class)).rebuild();
				this.dayTraffic.reset();
			}
			
			if(oldVersion < 4000020) {
				core.appContext.logger.log("Upgrading to 4000020");
				
				// All day rows are read through a plain SqliteTable here, while the later steps
				// read through findAll.
				List<DayProcessTraffic> trafficList = new SqliteTable<DayProcessTraffic>(this, new ReflectiveDefinition<DayProcessTraffic>(DayProcessTraffic.class)).readAll();			
				
				SizedCachedDao<DayProcessTraffic> traffic = new SizedCachedDao<DayProcessTraffic>(this, new ReflectiveDefinition<DayProcessTraffic>(DayProcessTraffic.class), 100);
				traffic.flush();
				
				for(DayProcessTraffic record : trafficList) {
					DayProcessTraffic newRecord = traffic.newEntity();
					// The key joins install, day and uid, then the roaming value, which is fixed
					// at 0 in this step. For example, install 7, day 100 and uid 10050 give
					// "7/100/10050/0".
					newRecord.setKey(record.getInstallId() + "/" + record.getDayId() + "/" + record.getUid() + "/0");
					newRecord.setInstallId(record.getInstallId());
					newRecord.setDayId(record.getDayId());
					newRecord.setUid(record.getUid());
					newRecord.setRoaming(0);
					newRecord.setPackageName(record.getPackageName());
					newRecord.setWifiUp(record.getWifiUp());
					newRecord.setWifiDown(record.getWifiDown());
					newRecord.set3gUp(record.get3gUp());
					newRecord.set3gDown(record.get3gDown());
					newRecord.set2gUp(record.get2gUp());
					newRecord.set2gDown(record.get2gDown());
					newRecord.set4gUp(record.get4gUp());
					newRecord.set4gDown(record.get4gDown());					
					traffic.cache(newRecord);
				}
				
				// This final flush writes whatever the cache still holds after the loop.
				traffic.flush();
			}
			
			if(oldVersion < 4000035) {
				core.appContext.logger.log("Upgrading to 4000035");
				
				List<DayProcessTraffic> trafficList = new SqliteTable<DayProcessTraffic>(this, new ReflectiveDefinition<DayProcessTraffic>(DayProcessTraffic.class)).findAll();			
				
				SizedCachedDao<DayProcessTraffic> traffic = new SizedCachedDao<DayProcessTraffic>(this, new ReflectiveDefinition<DayProcessTraffic>(DayProcessTraffic.class), 100);
				traffic.flush();
				
				for(DayProcessTraffic record : trafficList) {
					DayProcessTraffic newRecord = traffic.newEntity();
					newRecord.setKey(record.getKey());
					newRecord.setInstallId(record.getInstallId());
					newRecord.setDayId(record.getDayId());
					newRecord.setUid(record.getUid());
					newRecord.setRoaming(record.getRoaming());
					newRecord.setPackageName(record.getPackageName());
					
					// A null counter becomes 0 and a negative counter becomes Integer.MAX_VALUE.
					// For example, a stored -5 is written back as 2147483647, and the same rule is
					// repeated for all eight counters below.
					long value = record.getWifiUp() != null ? record.getWifiUp() : 0;
					if(value < 0) {
						value = Integer.MAX_VALUE;
					}					
					newRecord.setWifiUp(value);
					
					value = record.getWifiDown() != null ? record.getWifiDown() : 0;
					if(value < 0) {
						value = Integer.MAX_VALUE;
					}					
					newRecord.setWifiDown(value);
					
					value = record.get3gUp() != null ? record.get3gUp() : 0;
					if(value < 0) {
						value = Integer.MAX_VALUE;
					}						
					newRecord.set3gUp(value);
					
					value = record.get3gDown() != null ? record.get3gDown() : 0;
					if(value < 0) {
						value = Integer.MAX_VALUE;
					}						
					newRecord.set3gDown(value);
					
					value = record.get2gUp() != null ? record.get2gUp() : 0;
					if(value < 0) {
						value = Integer.MAX_VALUE;
					}						
					newRecord.set2gUp(value);
					
					value = record.get2gDown() != null ? record.get2gDown() : 0;
					if(value < 0) {
						value = Integer.MAX_VALUE;
					}						
					newRecord.set2gDown(value);
					
					value = record.get4gUp() != null ? record.get4gUp() : 0;
					if(value < 0) {
						value = Integer.MAX_VALUE;
					}						
					newRecord.set4gUp(value);
					
					value = record.get4gDown() != null ? record.get4gDown() : 0;
					if(value < 0) {
						value = Integer.MAX_VALUE;
					}						
					newRecord.set4gDown(value);
					
					traffic.cache(newRecord);
				}
				
				traffic.flush();
			}
			
			if(oldVersion < 5000000) {
				core.appContext.logger.log("Upgrading to 5000000");
				// This step uses a cache size of 20, unlike the 100 used by the other migration
				// DAOs.
				SizedCachedDao<DayProcessTraffic> traffic = new SizedCachedDao<DayProcessTraffic>(this, new ReflectiveDefinition<DayProcessTraffic>(DayProcessTraffic.class), 20);
				traffic.flush();
				
				for(DayProcessTraffic record : traffic.findAll()) {
					long value = 0;
					
					// The 2g, 3g and 4g upload counters are summed into the foreground cellular
					// field, with nulls counted as 0. For example, 100, 200 and null give 300, and
					// the background cellular field is set to 0.
					value += record.get2gUp() != null ? record.get2gUp() : 0;
					value += record.get3gUp() != null ? record.get3gUp() : 0;
					value += record.get4gUp() != null ? record.get4gUp() : 0;
				
					record.setBytesUpForegroundCellular(value);
					record.setBytesUpBackgroundCellular(0L);
					
					
					value = 0;
					
					// The download counters follow the same rule, summed into the foreground field
					// with the background field set to 0.
					value += record.get2gDown() != null ? record.get2gDown() : 0;
					value += record.get3gDown() != null ? record.get3gDown() : 0;
					value += record.get4gDown() != null ? record.get4gDown() : 0;
					
					record.setBytesDownForegroundCellular(value);
					record.setBytesDownBackgroundCellular(0L);
					
					traffic.cache(record);
				}
				
				traffic.flush();
			}
			
			if(oldVersion < 5002000) {
				core.appContext.logger.log("Upgrading to 5002000");
				SqliteTable<DayProcessTraffic> traffic = new SqliteTable<DayProcessTraffic>(this, new ReflectiveDefinition<DayProcessTraffic>(DayProcessTraffic.class));
				// This step only flushes a bare SqliteTable and does not read or change any rows.
				traffic.flush();
			}
			
			if(oldVersion < 5002001) {
				core.appContext.logger.log("Upgrading to 5002001");
				SizedCachedDao<DayProcessTraffic> traffic = new SizedCachedDao<DayProcessTraffic>(this, new ReflectiveDefinition<DayProcessTraffic>(DayProcessTraffic.class), 100);
				traffic.flush();
				
				List<DayProcessTraffic> list = traffic.findAll();
				// For a null or empty row list, no total row is written.
				if(list != null && list.size() > 0) {
					// The first total is seeded from the first row's install, day and roaming
					// values, with -1 in the uid slot of the key. For example, "7/100/-1/0".
					DayProcessTraffic record = traffic.newEntity();
					record.setKey(list.get(0).getInstallId() + "/" + list.get(0).getDayId() + "/" + "-1" + "/" + list.get(0).getRoaming());
					record.setInstallId(list.get(0).getInstallId());
					record.setDayId(list.get(0).getDayId());
					record.setUid(-1);
					record.setRoaming(list.get(0).getRoaming());
					record.setPackageName("");
					
					// Sum all rows of the same install, day and roaming state into one record with uid -1
					for(DayProcessTraffic current : list) {
						// A new total starts only when install, day or roaming differs from the
						// current total, so the check compares each row with the one before it.
						// The first row matches its own seed, so it is summed into that seed.
						if(current.getDayId().equals(record.getDayId()) == false || current.getInstallId().equals(record.getInstallId()) == false || current.getRoaming().equals(record.getRoaming()) == false) {
							// The finished total is cached before the code switches to the next
							// group.
							traffic.cache(record);
							
							DayProcessTraffic newRecord = traffic.newEntity();
							newRecord.setKey(current.getInstallId() + "/" + current.getDayId() + "/" + "-1" + "/" + current.getRoaming());
							// When a group appears again after other rows, findOrLoad can return
							// the total already cached under that key. Summing then continues on
							// top of it, after its identity fields are reset. When it returns
							// null, the fresh entity with null counters is used instead.
							record = traffic.findOrLoad(newRecord);
							
							if(record != null) {
								record.setInstallId(current.getInstallId());
								record.setDayId(current.getDayId());
								record.setUid(-1);
								record.setRoaming(current.getRoaming());
								record.setPackageName("");
							} else {
								record = newRecord;
							}
						}
						
						// A null field on the running record takes the current row's value.
						// The current row's field is unboxed, so a null there throws and
						// sends the upgrade into the catch block below.
						record.setWifiUp(record.getWifiUp() != null  ? record.getWifiUp() + current.getWifiUp() : current.getWifiUp());
						record.set2gUp(record.get2gUp() != null  ? record.get2gUp() + current.get2gUp() : current.get2gUp());
						record.set3gUp(record.get3gUp() != null  ? record.get3gUp() + current.get3gUp() : current.get3gUp());
						record.set4gUp(record.get4gUp() != null  ? record.get4gUp() + current.get4gUp() : current.get4gUp());
						
						
						record.setWifiDown(record.getWifiDown() != null  ? record.getWifiDown() + current.getWifiDown() : current.getWifiDown());
						record.set2gDown(record.get2gDown() != null  ? record.get2gDown() + current.get2gDown() : current.get2gDown());
						record.set3gDown(record.get3gDown() != null  ? record.get3gDown() + current.get3gDown() : current.get3gDown());
						record.set4gDown(record.get4gDown() != null  ? record.get4gDown() + current.get4gDown() : current.get4gDown());						
						
						record.setBytesUpForegroundWifi(record.getBytesUpForegroundWifi() != null  ? record.getBytesUpForegroundWifi() + current.getBytesUpForegroundWifi() : current.getBytesUpForegroundWifi());
						record.setBytesUpForegroundCellular(record.getBytesUpForegroundCellular() != null  ? record.getBytesUpForegroundCellular() + current.getBytesUpForegroundCellular() : current.getBytesUpForegroundCellular());
						record.setBytesUpBackgroundWifi(record.getBytesUpBackgroundWifi() != null  ? record.getBytesUpBackgroundWifi() + current.getBytesUpBackgroundWifi() : current.getBytesUpBackgroundWifi());
						record.setBytesUpBackgroundCellular(record.getBytesUpBackgroundCellular() != null  ? record.getBytesUpBackgroundCellular() + current.getBytesUpBackgroundCellular() : current.getBytesUpBackgroundCellular());						
						
						record.setBytesDownForegroundWifi(record.getBytesDownForegroundWifi() != null  ? record.getBytesDownForegroundWifi() + current.getBytesDownForegroundWifi() : current.getBytesDownForegroundWifi());
						record.setBytesDownForegroundCellular(record.getBytesDownForegroundCellular() != null  ? record.getBytesDownForegroundCellular() + current.getBytesDownForegroundCellular() : current.getBytesDownForegroundCellular());
						record.setBytesDownBackgroundWifi(record.getBytesDownBackgroundWifi() != null  ? record.getBytesDownBackgroundWifi() + current.getBytesDownBackgroundWifi() : current.getBytesDownBackgroundWifi());
						record.setBytesDownBackgroundCellular(record.getBytesDownBackgroundCellular() != null  ? record.getBytesDownBackgroundCellular() + current.getBytesDownBackgroundCellular() : current.getBytesDownBackgroundCellular());								
					}
					
					// The last group's total is never cached inside the loop, so it is cached here
					// before the flush.
					traffic.cache(record);
					traffic.flush();
				}
			}
			
			if(oldVersion < 6000000) {
				core.appContext.logger.log("Upgrading to 6000000");
				
				SizedCachedDao<DayProcessTraffic> traffic = new SizedCachedDao<DayProcessTraffic>(this, new ReflectiveDefinition<DayProcessTraffic>(DayProcessTraffic.class), 100);
				traffic.flush();				
				
				// Every day row gets its foreground cellular and wifi seconds set to 0.
				for(DayProcessTraffic current : traffic.findAll()) {
					current.setSecondsForegroundCellular(0);
					current.setSecondsForegroundWifi(0);
					
					traffic.cache(current);
				}
				
				traffic.flush();
			}
			
			if(oldVersion < 6001002) {
				core.appContext.logger.log("Upgrading to 6001002");
				SizedCachedDao<KernelProcessTraffic> kernelTrafficRepository = new SizedCachedDao<KernelProcessTraffic>(this, new ReflectiveDefinition<KernelProcessTraffic>(KernelProcessTraffic.class), 100);
				// The kernel table is created here because onCreate only runs for a new file, so
				// older files would otherwise lack it.
				kernelTrafficRepository.createTable();
				
				SizedCachedDao<DayProcessTraffic> traffic = new SizedCachedDao<DayProcessTraffic>(this, new ReflectiveDefinition<DayProcessTraffic>(DayProcessTraffic.class), 100);
				traffic.flush();				
				
				for(DayProcessTraffic current : traffic.findAll()) {
					// Every day row gets its unknown upload and download counters set to 0.
					current.setUnknownDown(0L);
					current.setUnknownUp(0L);
					
					traffic.cache(current);
				}
				
				traffic.flush();
			}
			
			if(oldVersion < 6003000) {
				core.appContext.logger.log("Upgrading to 6003000");
				SizedCachedDao<ProcessBucketTraffic> bucketTrafficRepository = new SizedCachedDao<ProcessBucketTraffic>(this, new ReflectiveDefinition<ProcessBucketTraffic>(ProcessBucketTraffic.class), 100);
				// The bucket table is created for files older than 6003000, for the same reason as
				// the kernel table above.
				bucketTrafficRepository.createTable();
			}
		} catch(Exception e) {
			// After logging, the day and legacy tables are rebuilt and onCreate creates all three
			// tables. Steps after the failing one never run.
			core.appContext.logger.log(e);
			this.dayTraffic.rebuild();
			new SqliteTable<LegacyTrafficRecord>(this, new ReflectiveDefinition<LegacyTrafficRecord>(LegacyTrafficRecord.class)).rebuild();
			this.onCreate(db);
		}
	}
}
