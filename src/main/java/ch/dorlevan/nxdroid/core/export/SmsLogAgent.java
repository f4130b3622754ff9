/*
 * Records SMS-triggered sessions into a per-session log database. A session is opened lazily
 * through startSession, which creates a fresh LogDatabase2, opens a newly numbered sqlite file,
 * and records the start events, device, mobile and NxRay rows. Callers advance time with
 * addElapsedSecs; once the counter reaches the configured SMS session duration, closeSession
 * detaches the database and session and hands the flushing, end events and close to a new thread.
 * A user profile change from the server also closes the session. Subclasses supply the metrics,
 * open and close hooks.
 */
package ch.dorlevan.nxdroid.core.export;

import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.PowerManager;

import ch.dorlevan.nxdroid.core.AppFlavor;
import ch.dorlevan.nxdroid.core.Constants;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.NxEdition;
import ch.dorlevan.nxdroid.core.model.JobTrigger;
import ch.dorlevan.nxdroid.core.model.License2;
import ch.dorlevan.nxdroid.core.model.SessionEvent;
import ch.dorlevan.nxdroid.core.model.TriggerType;
import ch.dorlevan.nxdroid.core.persistence.LogDatabase2;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.Config;
import ch.dorlevan.nxdroid.core.persistence.entities.Session;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogActivity;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogActivityPlus;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogNxRay;
import ch.dorlevan.nxdroid.core.subscribers.ServerCommSubscriber;
import ch.dorlevan.nxdroid.core.util.SessionFiles;
import ch.dorlevan.nxdroid.core.util.WakeLockManager;
import ch.dorlevan.persistence.Repository;
import ch.dorlevan.persistence.sqlite.BaseCacheDao;
import ch.dorlevan.util.DateFormats;
import ch.dorlevan.util.Strings;

import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public abstract class SmsLogAgent extends SessionRecorder {

	/**
	 * Passed to MessageDigest.getInstance. If no provider recognises this name, sha256Hex returns
	 * null.
	 */
	private final String hashAlgorithm = "SHA256";

	/**
	 * SimpleDateFormat is not thread-safe, so the closing thread formats with a clone.
	 */
	final SimpleDateFormat timestampFormat = DateFormats.createFormat("yy-MM-dd HH:mm:ss", Locale.US);
	/**
	 * ReceiveSmsTask holds this lock to check for a session and start one as a single step.
	 */
	final Object sessionLock = new Object();

	/**
	 * A new instance is created by each startSession and the field is set to null by closeSession.
	 * Readers therefore take a local copy before using it.
	 */
	protected LogDatabase2 daos;
	private ServerListener listener;
	/**
	 * The queue is unbounded, so once six threads are busy, further tasks wait in the queue
	 * instead of starting extra threads.
	 */
	public Executor executor = new ThreadPoolExecutor(6, 12, 600, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {

				@Override
				public Thread newThread(Runnable r) {
					return new Thread(r);
				}
			});
	/**
	 * Partial wake lock that keeps the CPU running. Wake locks are reference-counted by default,
	 * so every acquire here is paired with a release in a finally block.
	 */
	PowerManager.WakeLock wakeLock = ((PowerManager) core.context.getSystemService("power")).newWakeLock(
			PowerManager.PARTIAL_WAKE_LOCK, Constants.appName);
	/**
	 * Bound to the main looper; startSession posts its CPU wake-lock request through it.
	 */
	private Handler mainHandler = new Handler(NxCore.getInstance().context.getMainLooper());;

	/**
	 * Reset to 0 when a session starts and increased by addElapsedSecs. It is used as the row
	 * timestamp for received SMS and for the session end events.
	 */
	AtomicLong secsElapsed = new AtomicLong(0);
	/**
	 * Read from the config at session start and compared against secsElapsed in addElapsedSecs.
	 */
	private long sessionLimitSecs;

	/**
	 * The listener stays registered until unsubscribe is called.
	 */
	public SmsLogAgent() {
		listener = new ServerListener();
		core.subscribers.serverCommSubscriber.addListener(listener);
	}

	/**
	 * The SQLiteException is logged and rethrown, so registerSession and startSession stop before
	 * a session is created.
	 */
	private synchronized void openDatabase(LogDatabase2 database, String dbFileName) {
		try {
			database.openLatest(dbFileName);
			database.openLatest(dbFileName);
			log("Opening database: " + dbFileName);
		} catch (SQLiteException e) {
			logError("Exception opening a sms database. ", e);
			throw e;
		}
	}

	void log(String message) {
		core.appContext.errorLogger.log("[#SmsLogAgent] " + message);
	}

	void logError(String msg, Exception e) {
		log(msg + " - Exception: " + e + "\n" + Strings.getStackTrace(e));
	}

	/**
	 * Returns null if the digest is unavailable; callers then leave the body hash unset. Each byte
	 * is appended as two hex digits, as SmsSendTask hashes the sent body.
	 */
	String sha256Hex(String code) {
		try {
			java.security.MessageDigest md = java.security.MessageDigest.getInstance(hashAlgorithm);
			byte[] array = md.digest(code.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i)
				sb.append(String.format("%02x", array[i] & 0xFF));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			log("NoSuchAlgorithmException: " + hashAlgorithm);
		}
		return null;
	}

	/**
	 * Used as the body of an otherwise empty catch in the closing thread.
	 */
	public static void doNothing() {

	}

	/**
	 * Flushes the Plus-edition tables in five groups. Each group has its own try, so a failure is
	 * logged and the later groups are still flushed. The tcpReport table is flushed and then its
	 * cache cleared instead of calling flushAll. The cache-manager event brackets the work even
	 * when daos or its db is null.
	 */
	synchronized void flushAllDaos(LogDatabase2 daos) {
		NxCore core = NxCore.getInstance();
		core.cacheManager.beginEvent("flushDaos");
		if (daos != null && daos.db != null) {
			try {
				((BaseCacheDao) daos.activityPlus).flushAll();
				((BaseCacheDao) daos.operator).flushAll();
			} catch (Exception e) {
				core.appContext.errorLogger.log("FlushDaos failed... status passive data lost");
			}

			try {
				((BaseCacheDao) daos.system).flushAll();
				((BaseCacheDao) daos.radio).flushAll();
				((BaseCacheDao) daos.radioExtended).flushAll();
				((BaseCacheDao) daos.ip).flushAll();
			} catch (Exception e) {
				core.appContext.errorLogger.log("FlushDaos failed... second-to-second passive data lost");
			}

			try {
				((BaseCacheDao) daos.location).flushAll();
				((BaseCacheDao) daos.locationSummary).flushAll();
			} catch (Exception e) {
				core.appContext.errorLogger.log("FlushDaos failed... location passive data lost");
			}

			try {
				((BaseCacheDao) daos.events).flushAll();
				((BaseCacheDao) daos.locatedEvents).flushAll();
			} catch (Exception e) {
				core.appContext.errorLogger.log("FlushDaos failed... events passive data lost");
			}

			try {
				((BaseCacheDao) daos.ipPcap).flushAll();
				((BaseCacheDao) daos.l3Info).flushAll();
				((BaseCacheDao) daos.l3Pcap).flushAll();
				((BaseCacheDao) daos.rwinZero).flushAll();
				((BaseCacheDao) daos.tcpReport).flush(); ((BaseCacheDao) daos.tcpReport).clearCache();
			} catch (Exception e) {
				core.appContext.errorLogger.log("FlushDaos failed... pcap passive data lost");
			}

		}
		core.cacheManager.endEvent("flushDaos");
	}

	/**
	 * Core-edition counterpart of flushAllDaos. It is static and unsynchronized, flushes activity
	 * instead of activityPlus, and has no radioExtended, events or pcap groups.
	 */
	static void flushCoreDaos(LogDatabase2 daos) {
		NxCore core = NxCore.getInstance();
		core.cacheManager.beginEvent("flushDaos");
		if (daos != null && daos.db != null) {
			try {
				((BaseCacheDao) daos.activity).flushAll();
				((BaseCacheDao) daos.operator).flushAll();
			} catch (Exception e) {
				core.appContext.errorLogger.log("FlushDaos failed... status passive data lost");
			}

			try {
				((BaseCacheDao) daos.system).flushAll();
				((BaseCacheDao) daos.radio).flushAll();
				((BaseCacheDao) daos.ip).flushAll();
			} catch (Exception e) {
				core.appContext.errorLogger.log("FlushDaos failed... second-to-second passive data lost");
			}

			try {
				((BaseCacheDao) daos.location).flushAll();
				((BaseCacheDao) daos.locationSummary).flushAll();
			} catch (Exception e) {
				core.appContext.errorLogger.log("FlushDaos failed... location passive data lost");
			}

		}
		core.cacheManager.endEvent("flushDaos");
	}

	final synchronized boolean isLicensed() {
		Client client = NxCore.getInstance().persistence.clientRegistry.getCurrentClient();
		Config config = core.persistence.configCache.getConfig(client.getInstallId());
		// A null active-license flag counts as unlicensed.
		return (config.getActiveLicense() != null && config.getActiveLicense() == true);
	}

	/**
	 * Does nothing if a session already exists. If a step fails before the session field is
	 * assigned, the retry flow is switched off, the error is logged and the field stays null, so
	 * the next SMS tries again.
	 */
	final synchronized void startSession() {
		try {
			if (session == null) {

				sessionLimitSecs = core.persistence.configCache.getSmsSessionDuration2();

				core.coreTasks.serviceLogic.startRetryFlow(true);
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						WakeLockManager.acquireCpuWakeLock(core.context, "Create sms session");
					}
				});
				// Must be created before registerSession, because openDatabase opens this
				// instance.
				daos = new LogDatabase2(NxCore.mode);
				secsElapsed.set(0);
				int sessionNumber = registerSession();

				session = core.persistence.sessionManager.startSession(sessionNumber, License2.QoS, JobTrigger.Sms, false);
				// The start, part-start, connecting and connected events are all recorded at
				// second 0.
				core.persistence.logSessionStore.recordSessionEvent(daos, session, SessionEvent.SessionStart, 0);
				core.persistence.logSessionStore.recordSessionEvent(daos, session, SessionEvent.PartStart, 0);
				core.persistence.logSessionStore.recordSessionEvent(daos, session, SessionEvent.Connecting, 0);
				core.persistence.logSessionStore.recordSessionEvent(daos, session, SessionEvent.Connected, 0);

				recordDevice(daos.device, session);
				recordMobile(daos.mobile, core.persistence.clientRegistry.getCurrentClient(), session);
				logNxRay(daos.nxRay);

				onSessionOpened(session);
				core.persistence.operatorWhiteListCache.loadOperatorWhiteList(session.getInstallId());
				log("SmsB session created. [Session id: " + session.getSessionId() + " dbId: " + session.getDbId()
						+ " dailyTimestamp: "
						+ timestampFormat.format(Long.parseLong(session.getDailyTimestamp()))
						+ " (" + session.getDailyTimestamp() + ") sessionTrigger: "
						+ session.getSessionTrigger() + "]");

				// Used only for the log line; the actual close is triggered by addElapsedSecs. For
				// example, a limit of 300 seconds gives now plus 300000 ms.
				long closeTimestamp = System.currentTimeMillis() + (sessionLimitSecs * 1000);
				log("Close sms [Session id: " + session.getDbId()
						+ "] at: " + timestampFormat.format(new Date(closeTimestamp)));
			}
		} catch (Exception e) {
			core.coreTasks.serviceLogic.startRetryFlow(false);
			logError("Exception creating the database of the SmsB session.", e);
		}
	}

	/**
	 * Only detaching the session and marking it Closing happen under the agent's lock. The flush,
	 * the end events and the database close run on a new thread with local copies.
	 */
	private synchronized void closeSession() {
		if (session != null) {
			try {
				wakeLock.acquire();
				final LogDatabase2 db = daos;
				final Session s = session;
				// With both fields null, a later startSession builds a new database while this
				// thread still works on db and s.
				daos = null;
				session = null;
				final String sessionFile = SessionFiles.sessionFileName(s);
				log("Prepare to close database: " + sessionFile);
				final long secs = secsElapsed.get();
				onSessionClosed(s, secs);
				synchronized (core.persistenceStore) {
					core.persistenceStore.sessions.cacheById(s, s);
					s.setStatus(Session.Status.Closing);
					core.persistenceStore.sessions.cache(s);
				}

				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						// Service logic stays suspended until the finally block at the end of this
						// thread.
						core.coreTasks.serviceLogic.suspend(true);
						WakeLockManager.acquireCpuWakeLock(core.context, "Flush closing sms session");
						core.persistence.sessionManager.setPartTrigger(s, TriggerType.Sms);
						try {
							log("Closing database: " + sessionFile + "(flushing DB)");
							// Cached rows are flushed before the end events are written to the
							// same database.
							if (NxCore.mode == NxEdition.NxDroidPlus) {
								flushAllDaos(db);
							} else {
								flushCoreDaos(db);
							}

						} catch (Exception e) {
							try {
								logError("Error flushing daos", e);
							}
							catch (Exception ex) {
								doNothing();
							}
						}

						try {
							// All four end events use the elapsed seconds captured at close time.
							core.persistence.logSessionStore.recordSessionEvent(db, s, SessionEvent.Disconnecting, secs);
							core.persistence.logSessionStore.recordSessionEvent(db, s, SessionEvent.Disconnected, secs);
							core.persistence.logSessionStore.recordSessionEvent(db, s, SessionEvent.PartEnd, secs);
							core.persistence.logSessionStore.recordSessionEvent(db, s, SessionEvent.SessionEnd, secs);

							core.cacheManager.flush();
							recordOs(db.os, s);

							// These values are cleared so they do not carry over into the next
							// session.
							lastLocation = null;
							lastOperator = null;
							lastLocation = null;
							lastOperator = null;
							lastRadioTechnology = null;
							lastServiceState = null;
							lastConnectivityState = null;
							lastCount = null;

							log("Closing Sms session. [SessionId: " + s.getSessionId()
									+ " dbId: " + s.getDbId() + " dailyTimestamp: "
									+ ((SimpleDateFormat) timestampFormat.clone()).format(Long.parseLong(s.getDailyTimestamp())) + " ("
									+ s.getDailyTimestamp() + ") sessionTrigger: " + s.getSessionTrigger() + "]"
									+ " secsElapsed: " + secs);

							// The status is updated and the cache entry discarded before the
							// database is closed. After that, the log writer is reset and
							// restarted.
							core.persistence.sessionManager.updateStatus(s);
							core.persistenceStore.sessions.discard(s);

							db.close();
							core.coreTasks.logWriter.resetNextSend();
							core.coreTasks.serviceLogic.startLogWritingAgent(core.coreTasks.logWriter, true);

						} catch (Exception e) {
							// If any closing step fails, the session is marked invalidated in the
							// session cache and the database is still closed.
							try {
								core.appContext.errorLogger.log(e);
								synchronized (core.persistenceStore) {
									core.persistenceStore.sessions.cacheById(s, s);
									s.setInvalidated(true);
									core.persistenceStore.sessions.cache(s);
								}
								logError("Invalidate closing session", e);

								db.close();
							} catch (Exception ex) {
								core.appContext.errorLogger.log(ex);
							}
						} finally {
							core.coreTasks.serviceLogic.suspend(false);
						}
					}
				});

				t.start();
			} catch (Exception e) {
				logError("Exception closing SmsB session.", e);
			} finally {
				core.coreTasks.serviceLogic.startRetryFlow(false);
				wakeLock.release();
			}
		}
	}

	/**
	 * A missing client throws IllegalStateException, which the catch in startSession handles. The
	 * file name is built from the install id and the next db id.
	 */
	private synchronized int registerSession() {
		Client client = core.persistence.clientRegistry.getCurrentClient();
		if (client == null) {
			throw new IllegalStateException("[# SmsLogAgent] client not registered");
		}
		int sessionNumber = core.persistence.clientRegistry.nextDbId(client);
		String dbFileName = SessionFiles.smsDbName(client.getInstallId(), sessionNumber);
		openDatabase(daos, dbFileName);
		return sessionNumber;
	}

	final public void unsubscribe() {
		core.subscribers.serverCommSubscriber.removeListener(listener);
	}

	/**
	 * Seconds are added even when no session is open, but startSession resets the counter. With a
	 * limit of 300 and a counter at 290, adding 10 reaches 300 and closes the session.
	 */
	final public void addElapsedSecs(long secs) {
		secsElapsed.addAndGet(secs);
		if (session != null) {
			updateMetrics(secsElapsed.get(), secs);

			if (secsElapsed.get() >= sessionLimitSecs) {
				closeSession();
			}
		}
	}

	/**
	 * Receives the running total and the increment just added.
	 */
	abstract protected void updateMetrics(long secs, long secsAdded);

	abstract protected void onSessionOpened(Session session);

	abstract protected void onSessionClosed(Session session, long secs);

	/**
	 * Of the four callbacks, only a user profile change causes an action.
	 */
	private final class ServerListener implements ServerCommSubscriber.Listener {

		@Override
		public void onServerCommStarted() {

		}

		@Override
		public void onServerAgentLicenseChanged(Client client, Integer noLicenseCode,
				Integer expirationReminderDays) {
			synchronized (SmsLogAgent.this) {
			}
		}

		@Override
		public void onUserProfileChanged(final Client client, Integer profile1, Integer profile2) {
			// The close runs on the executor instead of the callback thread. Because closeSession
			// is synchronized on the agent, it waits for any session start that is in progress.
			synchronized (SmsLogAgent.this) {
				if (executor != null) {
					executor.execute(new Runnable() {
						@Override
						public void run() {
							closeSession();
						}
					});
				}
			}
		}

		@Override
		public void onServerCommEnded() {

		}
	}

	/**
	 * Needs an open session for its session id. It writes one row with every activity flag set,
	 * caches it and then discards the entity.
	 */
	protected final void logActivity(Repository<LogActivity> dao, long secsElapsed) {
		LogActivity log = dao.createEntity();
		log.setSecsElapsed((int) secsElapsed);
		log.setSessionId(session.getSessionId());
		log.setActivityIpUp(true);
		log.setActivityIpDown(true);
		log.setActivityRadioUp(true);
		log.setActivityRadioDown(true);
		log.setUserActivity(true);
		dao.cache(log);
		dao.discard(log);
	}

	/**
	 * Records the version, trigger, license and activity thresholds in effect when the session
	 * opened; startSession calls it once after the device and mobile rows.
	 */
	protected final void logNxRay(Repository<LogNxRay> nxRays) {
		LogNxRay log = nxRays.createEntity();
		log.setInstallId(session.getInstallId());
		log.setSessionId(session.getSessionId());
		log.setVersion(NxCore.getVersionWithSuffix());
		log.setSessionTrigger(session.getSessionTrigger());
		log.setLicense(session.getLicense());

		Config config = core.persistence.configCache.getConfig(session.getInstallId());
		log.setUserProfile(config.getUserProfile());
		log.setActivityRadioUploadThreshold(config.getActivityRadioUploadThreshold());
		log.setActivityRadioDownloadThreshold(config.getActivityRadioDownloadThreshold());
		log.setActivityIpUploadThreshold(config.getActivityIpUploadThreshold());
		log.setActivityIpDownloadThreshold(config.getActivityIpDownloadThreshold());

		nxRays.cache(log);
		nxRays.discard(log);
	}

	/**
	 * Same as logActivity, but writes to the Plus activity table.
	 */
	protected final void logActivityPlus(Repository<LogActivityPlus> dao, long secsElapsed) {
		LogActivityPlus log = dao.createEntity();
		log.setSecsElapsed((int) secsElapsed);
		log.setSessionId(session.getSessionId());
		log.setActivityIpUp(true);
		log.setActivityIpDown(true);
		log.setActivityRadioUp(true);
		log.setActivityRadioDown(true);
		log.setUserActivity(true);
		dao.cache(log);
		dao.discard(log);
	}

}
