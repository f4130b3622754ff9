/*
 * Builds the log database: one repository per log entity, some as plain SqliteTable objects and
 * others as SizedCachedDao objects with a per-entity integer, plus seven more created only for the
 * NxDroidPlus edition. onCreate stores the SQLiteDatabase handle and calls reset on every
 * repository that exists. openLatest passes a file name and version 6003000 to openDatabase.
 * onUpgrade moves an older file forward through steps guarded by oldVersion thresholds. If any
 * step throws, onUpgrade rebuilds every repository and then runs onCreate on the same handle.
 */
package ch.dorlevan.nxdroid.core.persistence;

import android.database.sqlite.SQLiteDatabase;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.NxEdition;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogActivity;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogActivityPlus;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogCall;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogDevice;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogEvents;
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
import ch.dorlevan.nxdroid.core.persistence.logentities.LogProcessTraffic;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogRadio;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogRadioExtended;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogRwinZero;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogSession;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogSmsB;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogSystem;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogTcpReport;
import ch.dorlevan.persistence.ReflectiveDefinition;
import ch.dorlevan.persistence.Repository;
import ch.dorlevan.persistence.sqlite.Database;
import ch.dorlevan.persistence.sqlite.SizedCachedDao;
import ch.dorlevan.persistence.sqlite.SqliteTable;

import java.util.List;

@SuppressWarnings({ "PMD.ExcessiveImports" })
public final class LogDatabase2 extends Database {
	// Each field starts as null and the constructor assigns it. nxRay is one of the repositories
	// built as a plain SqliteTable rather than a SizedCachedDao.
	public Repository<LogNxRay> nxRay = null;

	public Repository<LogActivity> activity = null;
	public Repository<LogOperator> operator = null;
	public Repository<LogDevice> device = null;
	public Repository<LogOs> os = null;
	public Repository<LogSystem> system = null;
	public Repository<LogMobile> mobile = null;
	public Repository<LogSession> session = null;
	public Repository<LogRadio> radio = null;
	public Repository<LogIp> ip = null;

	public Repository<LogLocation> location = null;
	public Repository<LogLocationSummary> locationSummary = null;
	public Repository<LogLocatedEvents> locatedEvents = null;

	public Repository<LogEvents> events = null;
	public Repository<LogCall> call = null;
	public Repository<LogSmsB> smsb = null;
	public Repository<LogProcessTraffic> processTraffic = null;
	// activityPlus, ipPcap, l3Info, l3Pcap, rwinZero, tcpReport and radioExtended are assigned
	// only for the NxDroidPlus edition and otherwise stay null. Any code using them must check for
	// null first, as onCreate and onUpgrade do.
	public Repository<LogActivityPlus> activityPlus = null;
	public Repository<LogIpPcap> ipPcap = null;
	public Repository<LogL3Info> l3Info = null;
	public Repository<LogL3Pcap> l3Pcap = null;
	public Repository<LogRwinZero> rwinZero = null;
	public Repository<LogTcpReport> tcpReport = null;
	public Repository<LogRadioExtended> radioExtended = null;

	// The Database context comes from the NxCore singleton, and onUpgrade later takes its logger
	// from there too. The integer given to each SizedCachedDao is set per entity, from 2 for
	// tcpReport up to 600 for radioExtended. SqliteTable repositories take no such number.
	public LogDatabase2(final NxEdition nxedition) {
		super(NxCore.getInstance().context);

		nxRay = new SqliteTable<LogNxRay>(this, new ReflectiveDefinition<LogNxRay>(LogNxRay.class));

		activity = new SizedCachedDao<LogActivity>(this, new ReflectiveDefinition<LogActivity>(LogActivity.class), 20);
		operator = new SizedCachedDao<LogOperator>(this, new ReflectiveDefinition<LogOperator>(LogOperator.class), 20);
		device = new SqliteTable<LogDevice>(this, new ReflectiveDefinition<LogDevice>(LogDevice.class));
		os = new SqliteTable<LogOs>(this, new ReflectiveDefinition<LogOs>(LogOs.class));
		system = new SizedCachedDao<LogSystem>(this, new ReflectiveDefinition<LogSystem>(LogSystem.class), 300);
		mobile = new SqliteTable<LogMobile>(this, new ReflectiveDefinition<LogMobile>(LogMobile.class));
		session = new SqliteTable<LogSession>(this, new ReflectiveDefinition<LogSession>(LogSession.class));
		radio = new SizedCachedDao<LogRadio>(this, new ReflectiveDefinition<LogRadio>(LogRadio.class), 300);
		ip = new SizedCachedDao<LogIp>(this, new ReflectiveDefinition<LogIp>(LogIp.class), 300);

		location = new SizedCachedDao<LogLocation>(this, new ReflectiveDefinition<LogLocation>(LogLocation.class), 10);
		locationSummary = new SizedCachedDao<LogLocationSummary>(this, new ReflectiveDefinition<LogLocationSummary>(
			LogLocationSummary.class), 300);
		locatedEvents = new SizedCachedDao<LogLocatedEvents>(this, new ReflectiveDefinition<LogLocatedEvents>(
			LogLocatedEvents.class), 20);

		events = new SizedCachedDao<LogEvents>(this, new ReflectiveDefinition<LogEvents>(LogEvents.class), 20);
		call = new SqliteTable<LogCall>(this, new ReflectiveDefinition<LogCall>(LogCall.class));
		processTraffic = new SizedCachedDao<LogProcessTraffic>(this, new ReflectiveDefinition<LogProcessTraffic>(
			LogProcessTraffic.class), 100);

		smsb = new SqliteTable<LogSmsB>(this, new ReflectiveDefinition<LogSmsB>(LogSmsB.class));
		// The edition is compared by identity, so for any other value, including null, the seven
		// edition-only fields below remain null.
		if (nxedition == NxEdition.NxDroidPlus) {
			activityPlus = new SizedCachedDao<LogActivityPlus>(this, new ReflectiveDefinition<LogActivityPlus>(
				LogActivityPlus.class), 20);
			ipPcap = new SizedCachedDao<LogIpPcap>(this, new ReflectiveDefinition<LogIpPcap>(LogIpPcap.class), 100);
			l3Info = new SizedCachedDao<LogL3Info>(this, new ReflectiveDefinition<LogL3Info>(LogL3Info.class), 100);
			l3Pcap = new SizedCachedDao<LogL3Pcap>(this, new ReflectiveDefinition<LogL3Pcap>(LogL3Pcap.class), 100);
			rwinZero = new SizedCachedDao<LogRwinZero>(this,
				new ReflectiveDefinition<LogRwinZero>(LogRwinZero.class), 100);
			tcpReport = new SizedCachedDao<LogTcpReport>(this, new ReflectiveDefinition<LogTcpReport>(
				LogTcpReport.class), 2);
			radioExtended = new SizedCachedDao<LogRadioExtended>(this, new ReflectiveDefinition<LogRadioExtended>(
				LogRadioExtended.class), 600);
		}
	}

	// Missing counters count as zero, negative ones are capped at Integer.MAX_VALUE.
	private static long nonNegativeOrMax(final Long value) {
		// Worked values: null gives 0, -1 gives 2147483647, and 500 stays 500.
		final long longValue = value != null ? value : 0L;
		return longValue < 0L ? Integer.MAX_VALUE : longValue;
	}

	// The version passed here, 6003000, equals the threshold of the final step in onUpgrade.
	public void openLatest(final String file) {
		openDatabase(file, 6003000);
	}

	@Override
	public void onCreate(final SQLiteDatabase database) {
		this.db = database;
		nxRay.reset();
		activity.reset();
		operator.reset();
		device.reset();
		os.reset();
		system.reset();
		mobile.reset();
		session.reset();
		radio.reset();
		ip.reset();
		location.reset();
		locationSummary.reset();
		smsb.reset();
		locatedEvents.reset();
		events.reset();
		call.reset();
		processTraffic.reset();

		// The edition-only repositories are reset only when the constructor created them.
		if (activityPlus != null) {
			activityPlus.reset();
		}
		if (ipPcap != null) {
			ipPcap.reset();
		}
		if (l3Info != null) {
			l3Info.reset();
		}
		if (l3Pcap != null) {
			l3Pcap.reset();
		}
		if (rwinZero != null) {
			rwinZero.reset();
		}
		if (tcpReport != null) {
			tcpReport.reset();
		}
		if (radioExtended != null) {
			radioExtended.reset();
		}
	}

	// Each step is a separate if on oldVersion, not an else-if chain, so every step whose
	// threshold exceeds oldVersion runs, in ascending order. For example, with oldVersion 4001000
	// the first step taken is the 4001001 one, and all later ones follow. newVersion is used only
	// in the log message.
	@Override
	public void onUpgrade(final SQLiteDatabase database, final String dbPath, final int oldVersion, final int newVersion) {
		final NxCore core = NxCore.getInstance();
		core.appContext.logger.log(
			"Upgrading " + dbPath + " database from version " + oldVersion + " to " + newVersion);
		this.db = database;
		try {
			if (oldVersion < 3002000) {
				core.appContext.logger.log("Upgrading to 3002000");
				// Several steps build a fresh SqliteTable over an entity class instead of using
				// the matching field, even where that field is a SizedCachedDao, as with
				// LogOperator here.
				new SqliteTable<LogOperator>(this, new ReflectiveDefinition<LogOperator>(LogOperator.class)).flush();
			}

			if (oldVersion < 3003000) {
				core.appContext.logger.log("Upgrading to 3003000");
				// rwinZero and tcpReport exist only in the NxDroidPlus edition, so other editions
				// skip these resets.
				if (rwinZero != null) {
					rwinZero.reset();
				}
				if (tcpReport != null) {
					tcpReport.reset();
				}
				new SqliteTable<LogLocationSummary>(this, new ReflectiveDefinition<LogLocationSummary>(
					LogLocationSummary.class)).flush();
				new SqliteTable<LogRadio>(this, new ReflectiveDefinition<LogRadio>(LogRadio.class)).flush();
				new SqliteTable<LogSystem>(this, new ReflectiveDefinition<LogSystem>(LogSystem.class)).flush();
			}

			if (oldVersion < 4000000) {
				core.appContext.logger.log("Upgrading to 4000000");
				// This step calls rebuild and then reset on the locationSummary field itself, in
				// that order.
				locationSummary.rebuild();
				locationSummary.reset();
				new SqliteTable<LogProcessTraffic>(this, new ReflectiveDefinition<LogProcessTraffic>(
					LogProcessTraffic.class)).flush();
			}

			if (oldVersion < 4000035) {
				core.appContext.logger.log("Upgrading to 4000035");
				// All old process-traffic rows are read into this list before cache.flush() is
				// called on the same entity. The copy loop then reads only from the list.
				final List<LogProcessTraffic> oldPt = new SqliteTable<LogProcessTraffic>(this,
					new ReflectiveDefinition<LogProcessTraffic>(LogProcessTraffic.class)).readAll();
				final SizedCachedDao<LogProcessTraffic> cache = new SizedCachedDao<LogProcessTraffic>(this,
					new ReflectiveDefinition<LogProcessTraffic>(LogProcessTraffic.class), 100);
				cache.flush();
				for (final LogProcessTraffic old : oldPt) {
					// Each row is recreated through cache.newEntity(). Seconds, session, uid and
					// package name are copied as they are, while every byte counter goes through
					// nonNegativeOrMax, so a null counter becomes 0 and a negative one becomes
					// Integer.MAX_VALUE.
					final LogProcessTraffic n = cache.newEntity();
					n.setSecsElapsed(old.getSecsElapsed());
					n.setSessionId(old.getSessionId());
					n.setUid(old.getUid());
					n.setPackageName(old.getPackageName());
					n.setWifiUp(nonNegativeOrMax(old.getWifiUp()));
					n.setWifiDown(nonNegativeOrMax(old.getWifiDown()));
					n.set3gUp(nonNegativeOrMax(old.get3gUp()));
					n.set3gDown(nonNegativeOrMax(old.get3gDown()));
					n.set2gUp(nonNegativeOrMax(old.get2gUp()));
					n.set2gDown(nonNegativeOrMax(old.get2gDown()));
					n.set4gUp(nonNegativeOrMax(old.get4gUp()));
					n.set4gDown(nonNegativeOrMax(old.get4gDown()));

					n.setSecsForegroundWifi(old.getSecsForegroundWifi());
					n.setBytesDownForegroundWifi(nonNegativeOrMax(old
						.getBytesDownForegroundWifi()));
					n.setByteUpForegroundWifi(nonNegativeOrMax(old
						.getBytesUpForegroundWifi()));
					n.setBytesDownBackgroundWifi(nonNegativeOrMax(old
						.getBytesDownBackgroundWifi()));
					n.setByteUpBackgroundWifi(nonNegativeOrMax(old
						.getBytesUpBackgroundWifi()));

					n.setSecsForegroundCellular(old.getSecsForegroundCellular());
					n.setBytesDownForegroundCellular(nonNegativeOrMax(old
						.getBytesDownForegroundCellular()));
					n.setByteUpForegroundCellular(nonNegativeOrMax(old
						.getBytesUpForegroundCellular()));
					n.setBytesDownBackgroundCellular(nonNegativeOrMax(old
						.getBytesDownBackgroundCellular()));
					n.setByteUpBackgroundCellular(nonNegativeOrMax(old
						.getBytesUpBackgroundCellular()));

					cache.cache(n);
				}
				// flushAll runs once, after every copied row has been passed to cache().
				cache.flushAll();
			}

			if (oldVersion < 4001000) {
				core.appContext.logger.log("Upgrading to 4001000");
				new SqliteTable<LogOs>(this, new ReflectiveDefinition<LogOs>(LogOs.class)).flush();
				core.appContext.logger.log("Upgrading to 4001000");
				new SqliteTable<LogNxRay>(this, new ReflectiveDefinition<LogNxRay>(LogNxRay.class)).flush();
			}

			if (oldVersion < 4001001) {
				core.appContext.logger.log("Upgrading to 4001001");
				new SqliteTable<LogProcessTraffic>(this, new ReflectiveDefinition<LogProcessTraffic>(
					LogProcessTraffic.class)).flush();
			}

			if (oldVersion < 4001002) {
				core.appContext.logger.log("Upgrading to 4001002");
				new SqliteTable<LogNxRay>(this, new ReflectiveDefinition<LogNxRay>(LogNxRay.class)).flush();
			}

			if (oldVersion < 4001003) {
				core.appContext.logger.log("Upgrading to 4001013");
				radio.flush();
			}

			if (oldVersion < 4002000) {
				core.appContext.logger.log("Upgrading to 4002000");
				new SqliteTable<LogCall>(this, new ReflectiveDefinition<LogCall>(LogCall.class)).flush();
			}

			if (oldVersion < 4003001) {
				core.appContext.logger.log("Upgrading to 4003001");
				radio.flush();
			}

			if (oldVersion < 5000000) {
				core.appContext.logger.log("Upgrading to 5000000");
				new SqliteTable<LogProcessTraffic>(this, new ReflectiveDefinition<LogProcessTraffic>(
					LogProcessTraffic.class)).flush();
				new SqliteTable<LogDevice>(this, new ReflectiveDefinition<LogDevice>(LogDevice.class)).flush();
				new SqliteTable<LogEvents>(this, new ReflectiveDefinition<LogEvents>(LogEvents.class)).flush();
				new SqliteTable<LogLocatedEvents>(this, new ReflectiveDefinition<LogLocatedEvents>(
					LogLocatedEvents.class)).flush();
				// radioExtended exists only in the NxDroidPlus edition.
				if (radioExtended != null) {
					radioExtended.reset();
				}
			}

			if (oldVersion < 5000002) {
				core.appContext.logger.log("Upgrading to 5000002");
				radio.flush();
			}

			if (oldVersion < 5002000) {
				core.appContext.logger.log("Upgrading to 5002000");
				final List<LogProcessTraffic> oldPt = new SqliteTable<LogProcessTraffic>(this,
					new ReflectiveDefinition<LogProcessTraffic>(LogProcessTraffic.class)).readAll();
				final SizedCachedDao<LogProcessTraffic> cache = new SizedCachedDao<LogProcessTraffic>(this,
					new ReflectiveDefinition<LogProcessTraffic>(LogProcessTraffic.class), 100);

				// rebuild and reset are called only after the rows are already held in oldPt.
				cache.rebuild();
				cache.reset();

				for (final LogProcessTraffic old : oldPt) {
					// The key is set from secsElapsed, sessionId and uid, and the row is cached
					// again. The loop changes nothing else on the rows read from the list.
					old.setKey(old.getSecsElapsed(), old.getSessionId(), old.getUid());
					cache.cache(old);
				}
				cache.flushAll();
			}

			if (oldVersion < 5002001) {
				core.appContext.logger.log("Upgrading to 5002001");
				call.flush();
				processTraffic.flush();
			}

			if (oldVersion < 5005000) {
				core.appContext.logger.log("Upgrading to 5005000");
				new SqliteTable<LogSystem>(this, new ReflectiveDefinition<LogSystem>(LogSystem.class)).flush();
			}

			if (oldVersion < 6000000) {
				core.appContext.logger.log("Upgrading to 6000000");
				smsb.reset();
			}

			if (oldVersion < 6001002) {
				core.appContext.logger.log("Upgrading to 6001002");
				events.flush();

				final SizedCachedDao<LogProcessTraffic> cache = new SizedCachedDao<LogProcessTraffic>(this,
					new ReflectiveDefinition<LogProcessTraffic>(LogProcessTraffic.class), 100);
				cache.flush();

				// Every row returned by findAll gets both unknown counters set to 0L and is passed
				// back to cache. A single flushAll follows the loop.
				for (final LogProcessTraffic c : cache.findAll()) {
					c.setUnknownDown(0L);
					c.setUnknownUp(0L);
					cache.cache(c);
				}
				cache.flushAll();
			}

			// This is the last step; its threshold matches the version openLatest passes.
			if (oldVersion < 6003000) {
				core.appContext.logger.log("Upgrading to 6003000");
				events.flush();
				locatedEvents.flush();
			}
		} catch (final Exception ex) {
			// An exception from any step lands here. It is logged, then every repository is
			// rebuilt, with the edition-only ones rebuilt only when non-null.
			core.appContext.logger.log(ex);
			nxRay.rebuild();
			activity.rebuild();
			operator.rebuild();
			device.rebuild();
			os.rebuild();
			system.rebuild();
			mobile.rebuild();
			session.rebuild();
			radio.rebuild();
			ip.rebuild();
			location.rebuild();
			locationSummary.rebuild();
			locatedEvents.rebuild();
			events.rebuild();
			call.rebuild();
			processTraffic.rebuild();
			smsb.rebuild();
			if (activityPlus != null) {
				activityPlus.rebuild();
			}
			if (ipPcap != null) {
				ipPcap.rebuild();
			}
			if (l3Info != null) {
				l3Info.rebuild();
			}
			if (l3Pcap != null) {
				l3Pcap.rebuild();
			}
			if (rwinZero != null) {
				rwinZero.rebuild();
			}
			if (tcpReport != null) {
				tcpReport.rebuild();
			}
			if (radioExtended != null) {
				radioExtended.rebuild();
			}
			// onCreate then stores the handle again and resets every repository after the
			// rebuilds.
			onCreate(database);
		}
	}
}
