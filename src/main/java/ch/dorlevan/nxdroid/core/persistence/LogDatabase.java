package ch.dorlevan.nxdroid.core.persistence;

import android.database.sqlite.SQLiteDatabase;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogActiveCall;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogActivity;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogActivityPlus;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogDevice;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogEvents;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogFtp;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogHttp;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogIp;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogIpPcap;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogL3Info;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogL3Pcap;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogLocatedEvents;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogLocation;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogLocationSummary;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogMobile;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogNxRay;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogOperator;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogOs;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogPing;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogRadio;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogRadioExtended;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogRwinZero;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogSession;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogSmsA;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogSystem;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogTcpReport;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogUdp;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogVideoStreaming;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogWebBrowsing;
import ch.dorlevan.persistence.ReflectiveDefinition;
import ch.dorlevan.persistence.Repository;
import ch.dorlevan.persistence.sqlite.Database;
import ch.dorlevan.persistence.sqlite.SizedCachedDao;
import ch.dorlevan.persistence.sqlite.SqliteTable;

import java.util.ArrayList;
import java.util.List;

/**
 * The database of one job session (file SessionFiles.jobDbName): the session tables the passive
 * log also has (same entities, so the same table names as LogDatabase2) plus one table per job
 * result type. A single instance is opened per job session with openDatabase(name) and closed
 * with close(). Every repository is created in the constructor, before any open call, because
 * onCreate and onUpgrade use these fields directly.
 */
@SuppressWarnings({ "PMD.ExcessiveImports" })
public final class LogDatabase extends Database {
	/**
	 * Version of a job session file. A file of an older version is rebuilt empty.
	 */
	public static final int VERSION = 6003000;

	// Session tables
	public Repository<LogNxRay> nxRayTable = null;
	public Repository<LogSession> sessionTable = null;
	public Repository<LogActivity> activityTable = null;
	public Repository<LogActivityPlus> activityPlusTable = null;
	public Repository<LogOperator> operatorTable = null;
	public Repository<LogDevice> deviceTable = null;
	public Repository<LogOs> osTable = null;
	public Repository<LogSystem> systemTable = null;
	public Repository<LogMobile> mobileTable = null;
	public Repository<LogRadio> radioTable = null;
	public Repository<LogRadioExtended> radioExtendedTable = null;
	public Repository<LogIp> ipTable = null;
	public Repository<LogLocation> locationTable = null;
	public Repository<LogLocationSummary> locationSummaryTable = null;
	public Repository<LogLocatedEvents> locatedEventsTable = null;
	public Repository<LogEvents> eventsTable = null;
	public Repository<LogIpPcap> ipPcapTable = null;
	public Repository<LogL3Info> l3InfoTable = null;
	public Repository<LogL3Pcap> l3PcapTable = null;
	public Repository<LogRwinZero> rwinZeroTable = null;
	public Repository<LogTcpReport> tcpReportTable = null;

	// Job result tables
	public Repository<LogPing> pingTable = null;
	public Repository<LogFtp> ftpTable = null;
	public Repository<LogHttp> httpTable = null;
	public Repository<LogUdp> udpTable = null;
	public Repository<LogSmsA> smsTable = null;
	public Repository<LogVideoStreaming> videoStreamingTable = null;
	public Repository<LogWebBrowsing> webBrowsingTable = null;
	public Repository<LogActiveCall> activeCallTable = null;

	/**
	 * Every repository above, in creation order, for onCreate and rebuild.
	 */
	private final List<Repository<?>> all = new ArrayList<Repository<?>>();

	public LogDatabase() {
		super(NxCore.getInstance().context);

		nxRayTable = add(new SqliteTable<LogNxRay>(this, new ReflectiveDefinition<LogNxRay>(LogNxRay.class)));
		sessionTable = add(new SqliteTable<LogSession>(this, new ReflectiveDefinition<LogSession>(LogSession.class)));
		activityTable = add(new SizedCachedDao<LogActivity>(this, new ReflectiveDefinition<LogActivity>(LogActivity.class), 20));
		activityPlusTable = add(new SizedCachedDao<LogActivityPlus>(this, new ReflectiveDefinition<LogActivityPlus>(
			LogActivityPlus.class), 20));
		operatorTable = add(new SizedCachedDao<LogOperator>(this, new ReflectiveDefinition<LogOperator>(LogOperator.class), 20));
		deviceTable = add(new SqliteTable<LogDevice>(this, new ReflectiveDefinition<LogDevice>(LogDevice.class)));
		osTable = add(new SqliteTable<LogOs>(this, new ReflectiveDefinition<LogOs>(LogOs.class)));
		systemTable = add(new SizedCachedDao<LogSystem>(this, new ReflectiveDefinition<LogSystem>(LogSystem.class), 300));
		mobileTable = add(new SqliteTable<LogMobile>(this, new ReflectiveDefinition<LogMobile>(LogMobile.class)));
		radioTable = add(new SizedCachedDao<LogRadio>(this, new ReflectiveDefinition<LogRadio>(LogRadio.class), 300));
		radioExtendedTable = add(new SizedCachedDao<LogRadioExtended>(this, new ReflectiveDefinition<LogRadioExtended>(
			LogRadioExtended.class), 600));
		ipTable = add(new SizedCachedDao<LogIp>(this, new ReflectiveDefinition<LogIp>(LogIp.class), 300));
		locationTable = add(new SizedCachedDao<LogLocation>(this, new ReflectiveDefinition<LogLocation>(LogLocation.class), 10));
		locationSummaryTable = add(new SizedCachedDao<LogLocationSummary>(this, new ReflectiveDefinition<LogLocationSummary>(
			LogLocationSummary.class), 300));
		locatedEventsTable = add(new SizedCachedDao<LogLocatedEvents>(this, new ReflectiveDefinition<LogLocatedEvents>(
			LogLocatedEvents.class), 20));
		eventsTable = add(new SizedCachedDao<LogEvents>(this, new ReflectiveDefinition<LogEvents>(LogEvents.class), 20));
		ipPcapTable = add(new SizedCachedDao<LogIpPcap>(this, new ReflectiveDefinition<LogIpPcap>(LogIpPcap.class), 100));
		l3InfoTable = add(new SizedCachedDao<LogL3Info>(this, new ReflectiveDefinition<LogL3Info>(LogL3Info.class), 100));
		l3PcapTable = add(new SizedCachedDao<LogL3Pcap>(this, new ReflectiveDefinition<LogL3Pcap>(LogL3Pcap.class), 100));
		rwinZeroTable = add(new SizedCachedDao<LogRwinZero>(this, new ReflectiveDefinition<LogRwinZero>(LogRwinZero.class), 100));
		tcpReportTable = add(new SizedCachedDao<LogTcpReport>(this, new ReflectiveDefinition<LogTcpReport>(
			LogTcpReport.class), 2));

		// One row per repetition; written as the results arrive.
		pingTable = add(new SqliteTable<LogPing>(this, new ReflectiveDefinition<LogPing>(LogPing.class)));
		ftpTable = add(new SqliteTable<LogFtp>(this, new ReflectiveDefinition<LogFtp>(LogFtp.class)));
		httpTable = add(new SqliteTable<LogHttp>(this, new ReflectiveDefinition<LogHttp>(LogHttp.class)));
		udpTable = add(new SqliteTable<LogUdp>(this, new ReflectiveDefinition<LogUdp>(LogUdp.class)));
		smsTable = add(new SqliteTable<LogSmsA>(this, new ReflectiveDefinition<LogSmsA>(LogSmsA.class)));
		videoStreamingTable = add(new SqliteTable<LogVideoStreaming>(this, new ReflectiveDefinition<LogVideoStreaming>(
			LogVideoStreaming.class)));
		webBrowsingTable = add(new SqliteTable<LogWebBrowsing>(this, new ReflectiveDefinition<LogWebBrowsing>(
			LogWebBrowsing.class)));
		activeCallTable = add(new SqliteTable<LogActiveCall>(this, new ReflectiveDefinition<LogActiveCall>(
			LogActiveCall.class)));
	}

	private <T> Repository<T> add(final Repository<T> repository) {
		all.add(repository);
		return repository;
	}

	/**
	 * Opens (creating if needed) the job session file of the given name at VERSION.
	 */
	public void openDatabase(final String name) {
		openDatabase(name, VERSION);
	}

	@Override
	public void onCreate(final SQLiteDatabase database) {
		// Assigned before any reset so the repositories below use the connection being created.
		this.db = database;
		for (final Repository<?> repository : all) {
			repository.reset();
		}
	}

	/**
	 * A job session file lives only until its session is exported, so an older file is not
	 * migrated: every table is dropped and created again, empty.
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase database, final String dbPath, final int oldVersion, final int newVersion) {
		NxCore.getInstance().appContext.logger.log(
			"Upgrading " + dbPath + " database from version " + oldVersion + " to " + newVersion);
		this.db = database;
		for (final Repository<?> repository : all) {
			repository.rebuild();
		}
		onCreate(database);
	}
}
