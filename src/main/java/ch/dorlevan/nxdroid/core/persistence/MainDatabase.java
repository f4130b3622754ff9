/*
 * Holds the application's main SQLite file with ten entity repositories: two ReferencedDao
 * instances for clients and configs, and plain tables for the rest. open() opens the file at
 * version 6.3.0 packed into one integer, and onCreate resets every repository. onUpgrade walks a
 * chain of version checks in ascending order, so an old file receives every later migration in
 * turn. Any exception in that chain is logged, all ten repositories are rebuilt, and onCreate
 * runs. onOpen calls resetCache on the two ReferencedDao repositories each time the file is
 * opened.
 */
package ch.dorlevan.nxdroid.core.persistence;

import android.database.sqlite.SQLiteDatabase;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.jobs.specs.SpecParser;
import ch.dorlevan.nxdroid.core.jobs.specs.TestSpec;
import ch.dorlevan.nxdroid.core.model.PermanentNotificationType;
import ch.dorlevan.nxdroid.core.model.ServiceType;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.Config;
import ch.dorlevan.nxdroid.core.persistence.entities.Job;
import ch.dorlevan.nxdroid.core.persistence.entities.LogPacket;
import ch.dorlevan.nxdroid.core.persistence.entities.OperatorWhiteList;
import ch.dorlevan.nxdroid.core.persistence.entities.ReportEvent;
import ch.dorlevan.nxdroid.core.persistence.entities.ReportSession;
import ch.dorlevan.nxdroid.core.persistence.entities.ReportTask;
import ch.dorlevan.nxdroid.core.persistence.entities.Session;
import ch.dorlevan.nxdroid.core.persistence.entities.SessionPart;
import ch.dorlevan.persistence.Repository;
import ch.dorlevan.persistence.ReflectiveDefinition;
import ch.dorlevan.persistence.sqlite.BaseCacheDao;
import ch.dorlevan.persistence.sqlite.Database;
import ch.dorlevan.persistence.sqlite.ReferencedDao;
import ch.dorlevan.persistence.sqlite.SizedCachedDao;
import ch.dorlevan.persistence.sqlite.SqliteTable;

import java.io.File;

public final class MainDatabase extends Database {

	public MainDatabase() {
		super(NxCore.getInstance().context);
	}
	
	/* ********* Encoding user versions ********* */
	
	private static int encodeVersion(int major, int minor, int patch) {
		// Packs a version into one comparable integer: 6, 3, 0 gives 6003000 and 4, 1, 15 gives
		// 4001015; the ordering holds only while minor and patch stay below 1000.
		return major * 1000000 + minor * 1000 + patch;
	}
	
	/* ********* Actual DB ********* */
	
	public	Repository< Client >				clients				= new ReferencedDao		< Client >				(this, new ReflectiveDefinition< Client >				(Client					.class));
	public	Repository< Config >				configs				= new ReferencedDao		< Config >				(this, new ReflectiveDefinition< Config >				(Config					.class));
	public	Repository< Job >					jobs				= new SqliteTable		< Job >					(this, new ReflectiveDefinition< Job >					(Job					.class));
	public	Repository< Session >				sessions			= new SqliteTable		< Session >				(this, new ReflectiveDefinition< Session >				(Session				.class));
	public	Repository< SessionPart >			sessionParts		= new SqliteTable		< SessionPart >			(this, new ReflectiveDefinition< SessionPart >			(SessionPart			.class));
	public	Repository< LogPacket >				logPackets			= new SqliteTable		< LogPacket >			(this, new ReflectiveDefinition< LogPacket >			(LogPacket				.class));
	public	Repository< ReportSession >			reportSessions		= new SqliteTable		< ReportSession >		(this, new ReflectiveDefinition< ReportSession >		(ReportSession			.class));
	public 	Repository< ReportTask >			reportTasks			= new SqliteTable		< ReportTask >			(this, new ReflectiveDefinition< ReportTask >			(ReportTask				.class));
	public 	Repository< ReportEvent >			reportEvents		= new SqliteTable		< ReportEvent >			(this, new ReflectiveDefinition< ReportEvent >			(ReportEvent			.class));
	public	Repository< OperatorWhiteList >		operatorWhiteLists	= new SqliteTable		< OperatorWhiteList >	(this, new ReflectiveDefinition< OperatorWhiteList >	(OperatorWhiteList		.class));
	
	/* ********* Lifecycle management ********* */
	
	public	boolean	initialOpen = true;
	
	/**
	 * initialOpen is set false here after openDatabase returns, while onOpen sets it true again.
	 */
	public final void open() {
		openDatabase("NxDroid.sqlite", encodeVersion(6, 3, 0));
		initialOpen = false;
	}
	
	@Override
	public final void onCreate(SQLiteDatabase db) {
		
		// Assigned first, ahead of the resets that run on repositories built over this object.
		this.db = db;
		
		clients				.reset();
		jobs				.reset();
		configs				.reset();
		sessions			.reset();
		sessionParts		.reset();
		logPackets			.reset();
		reportSessions		.reset();
		reportTasks			.reset();
		reportEvents		.reset();
		operatorWhiteLists	.reset();
		
	}
	
	@Override
	public final void onUpgrade(SQLiteDatabase db, String dbName, int currentVersion, int targetVersion) {
		
		NxCore core = NxCore.getInstance();
		
		core.appContext.logger.log(
				"Upgrading " + dbName + " database from version " + currentVersion + " to " + targetVersion);
		
		this.db = db;
		
		// Each check compares the stored version with a threshold. A file at 4001002 (4.1.2) skips
		// every block up to and including 4.1.2 and runs those from 4.1.15 onward. rebuildVersion
		// is reassigned inside each condition, so the log shows the threshold being applied.
		try {
			
			int rebuildVersion = encodeVersion(3, 2, 0);
			if(currentVersion < rebuildVersion) {
				core.appContext.logger.log("Upgrading to " + rebuildVersion);
				// New SqliteTable instances over the same entity definitions are flushed here, not
				// the repository fields.
				new SqliteTable			< ReportTask >		(this, new ReflectiveDefinition	< ReportTask >		(ReportTask				.class)).flush();
				new SqliteTable			< Client >			(this, new ReflectiveDefinition	< Client >			(Client					.class)).flush();
				new SqliteTable			< Config >			(this, new ReflectiveDefinition	< Config >			(Config					.class)).flush();
				new SqliteTable			< Job >				(this, new ReflectiveDefinition	< Job >				(Job					.class)).flush();
			}
			
			int reportVersion = encodeVersion(3, 3, 0);
			if(currentVersion < reportVersion) {
				core.appContext.logger.log("Upgrading to " + reportVersion);
				new SqliteTable			< ReportTask >		(this, new ReflectiveDefinition	< ReportTask >		(ReportTask				.class)).flush();
			}
			
			if(currentVersion < (rebuildVersion = encodeVersion(3, 3, 4))) {
				core.appContext.logger.log("Upgrading to " + rebuildVersion);
				// This local jobs shadows the field; findAll results are updated through cache()
				// and written back by flushAll() after the loop.
				SizedCachedDao<Job> jobs = new SizedCachedDao<Job>(this, new ReflectiveDefinition< Job >(Job.class), 20);
				jobs.flush();
				SpecParser sp = new SpecParser(core.appContext.logger);
				for(Job j : jobs.findAll()) {
					// A job is call-only when its spec parses to non-null and every test type is
					// MOCall or MTCall. A null spec or a parse exception gives false, an empty
					// type list leaves true, and an exception while iterating keeps the value
					// reached so far.
					boolean callOnly = false;
					try {
						TestSpec tc = sp.parse(j.getXmlDocument());
						if(tc == null) {
							callOnly = false;
						}
						else {
							callOnly = true;
							try {
								for(ServiceType tt : tc.getTestTypes()) {
									callOnly = callOnly && (tt == ServiceType.MOCall || tt == ServiceType.MTCall);
								}
							}
							catch(Exception ex) {}
						}
					}
					catch(Exception ex) {}
					j.setOnlyCallTask(callOnly);
					jobs.cache(j);
				}
				jobs.flushAll();
				
				BaseCacheDao<Session> sessions = new SizedCachedDao<Session>(this, new ReflectiveDefinition< Session >(Session.class), 100);
				sessions.flush();
				// Every session gets false here, whatever its content.
				for(Session s : sessions.findAll()) {
					boolean callOnly = false;
					s.setOnlyCallTask(callOnly);
					sessions.cache(s);
				}
				sessions.flushAll();
			}
			
			if(currentVersion < (rebuildVersion = encodeVersion(4, 0, 0))) {
				core.appContext.logger.log("Upgrading to " + rebuildVersion);
				// Eight repositories are rebuilt and then reset; sessionParts and reportEvents are
				// not in this list.
				clients				.rebuild();
				jobs				.rebuild();
				configs				.rebuild();
				sessions			.rebuild();
				logPackets			.rebuild();
				reportSessions		.rebuild();
				reportTasks			.rebuild();
				operatorWhiteLists	.rebuild();
				clients				.reset();
				jobs				.reset();
				configs				.reset();
				sessions			.reset();
				logPackets			.reset();
				reportSessions		.reset();
				reportTasks			.reset();
				operatorWhiteLists	.reset();
				// getParentFile gives the database directory. Every entry there whose name differs
				// from dbName is deleted. list() returns null when the directory cannot be read,
				// which skips the loop.
				File currentDatabaseFile = core.context.getDatabasePath("NxDroid.sqlite").getParentFile();
				String[] names = currentDatabaseFile.list();
				if(names != null) {
					for(String name : names) {
						if(!name.equals(dbName)) {
							new File(currentDatabaseFile, name).delete();
						}
					}
				}
			}
			
			if(currentVersion < (rebuildVersion = encodeVersion(4, 0, 24))) {
				core.appContext.logger.log("Upgrading to " + rebuildVersion);
				new SqliteTable			< ReportTask >		(this, new ReflectiveDefinition	< ReportTask >		(ReportTask				.class)).flush();
			}
			
			if(currentVersion < (rebuildVersion = encodeVersion(4, 0, 32))) {
				core.appContext.logger.log("Upgrading to " + rebuildVersion);
				// Files older than 4.0.32 get createTable on sessionParts rather than the rebuild
				// and reset the other repositories received at 4.0.0.
				sessionParts.createTable();
				sessions.flush();
			}
			
			if(currentVersion < (rebuildVersion = encodeVersion(4, 1, 0))) {
				core.appContext.logger.log("Upgrading to " + rebuildVersion);
				configs				.flush();
				sessions			.flush();
				logPackets			.flush();
			}
			
			if(currentVersion < (rebuildVersion = encodeVersion(4, 1, 2))) {
				core.appContext.logger.log("Upgrading to " + rebuildVersion);
				configs				.flush();
			}
			
			if(currentVersion < (rebuildVersion = encodeVersion(4, 1, 15))) {
				core.appContext.logger.log("Upgrading to " + rebuildVersion);
				SizedCachedDao<Job> jobs = new SizedCachedDao<Job>(this, new ReflectiveDefinition< Job >(Job.class), 20);
				jobs.flush();
				SpecParser sp = new SpecParser(core.appContext.logger);
				for(Job j : jobs.findAll()) {
					// Copies the parsed spec's startPassiveSession into the job's upload
					// permission; a null spec or a parse exception leaves it false.
					boolean passiveSession = false;
					try {
						TestSpec tc = sp.parse(j.getXmlDocument());
						if(tc == null) {
							passiveSession = false;
						}
						else {
							passiveSession = tc.startPassiveSession;
						}
					}
					catch(Exception ex) {}
					j.setPermissionToUpload(passiveSession);
					jobs.cache(j);
				}
				jobs.flushAll();
			}
			
			if(currentVersion < (rebuildVersion = encodeVersion(4, 2, 0))) {
				core.appContext.logger.log("Upgrading to " + rebuildVersion);
				reportSessions		.flush();
				logPackets			.flush();
				sessionParts		.flush();
			}
			
			if(currentVersion < (rebuildVersion = encodeVersion(4, 3, 0))) {
				core.appContext.logger.log("Upgrading to " + rebuildVersion);
				// Each config is stamped with the current version string and the server version
				// tag from SettingsStore before flushAll() writes them back.
				SizedCachedDao<Config> configs = new SizedCachedDao<Config>(this, new ReflectiveDefinition< Config >(Config.class), 20);
				configs.flush();
				for(Config c : configs.findAll()) {
					c.setVersionNumber(NxCore.getVersionString());
					c.setVersionMetadata(SettingsStore.getServerVersionTag());
					configs.cache(c);
				}
				configs.flushAll();
			}
			
			if(currentVersion < (rebuildVersion = encodeVersion(5, 0, 0))) {
				core.appContext.logger.log("Upgrading to " + rebuildVersion);
				reportEvents.reset();
			}
			
			if(currentVersion < (rebuildVersion = encodeVersion(5, 1, 1))) {
				core.appContext.logger.log("Upgrading to " + rebuildVersion);
				// reportEvents is rebuilt and reset, then each session is stamped with the last
				// known version from SettingsStore; when that is null, sessions are left as they
				// are.
				reportEvents.rebuild();
				reportEvents.reset();
				sessions.flush();
				String lastKnownVersion = SettingsStore.getLastKnownVersion();
				if(lastKnownVersion != null) {
					for(Session s : sessions.findAll()) {
						s.setNxDroidVersion(lastKnownVersion);
						sessions.cache(s);
					}
				}
			}
			
			if(currentVersion < (rebuildVersion = encodeVersion(5, 2, 0))) {
				core.appContext.logger.log("Upgrading to " + rebuildVersion);
				SettingsStore.resetDataPlan();
			}
			
			if(currentVersion < (rebuildVersion = encodeVersion(5, 2, 1))) {
				core.appContext.logger.log("Upgrading to " + rebuildVersion);
				new SizedCachedDao		< Session >			(this, new ReflectiveDefinition	< Session >			(Session				.class), 100).flush();
			}
			
			if(currentVersion < (rebuildVersion = encodeVersion(5, 2, 2))) {
				core.appContext.logger.log("Upgrading to " + rebuildVersion);
				reportEvents.flush();
			}
			
			if(currentVersion < (rebuildVersion = encodeVersion(6, 1, 0))) {
				core.appContext.logger.log("Upgrading to " + rebuildVersion);
				new SqliteTable			< Config >			(this, new ReflectiveDefinition	< Config >			(Config					.class)).flush();
			}
			
			if(currentVersion < (rebuildVersion = encodeVersion(6, 1, 2))) {
				core.appContext.logger.log("Upgrading to " + rebuildVersion);
				new SqliteTable			< Session >			(this, new ReflectiveDefinition	< Session >			(Session				.class)).flush();
			}
			
			// Touches settings, not tables: the permanent notification switches to type two only
			// when foreground priority is enabled, and either branch is logged.
			if(currentVersion < encodeVersion(6, 3, 0)) {
				if(SettingsStore.getStartServiceWithForegroundPriority()) {
					core.appContext.logger.log("Forcing the Persistent Notification to appear");
					SettingsStore.setPermanentNotification(PermanentNotificationType.two);
				}
				else {
					core.appContext.logger.log("The Persistent Notification has not been forced because the foreground priority is disabled");
				}
			}
			
		}
		catch(Exception ex) {
			// Whichever steps ran before the failure, all ten repositories are rebuilt and
			// onCreate then resets them on the same handle.
			core.appContext.logger.log(ex);
			
			clients				.rebuild();
			jobs				.rebuild();
			configs				.rebuild();
			sessions			.rebuild();
			sessionParts		.rebuild();
			logPackets			.rebuild();
			reportSessions		.rebuild();
			reportTasks			.rebuild();
			reportEvents		.rebuild();
			operatorWhiteLists	.rebuild();
			
			onCreate(db);
		}
		
	}

	/**
	 * After the superclass onOpen, resetCache is called on clients and configs; the casts depend
	 * on these public fields still holding the ReferencedDao instances assigned above.
	 */
	@Override
	public final void onOpen() {
		initialOpen = true; // will be set later on in regular open()
		super.onOpen();
		((ReferencedDao<Client>) clients).resetCache();
		((ReferencedDao<Config>) configs).resetCache();
	}
	
}
