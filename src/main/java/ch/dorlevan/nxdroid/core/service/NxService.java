/*
 * Runs the client's background work: log writing, server communication for configuration, jobs and
 * updates, log packet upload, job starts and cleanup of old zips and sessions. The start methods
 * are synchronized, and most of them guard on volatile running flags before spawning their own
 * thread, so that a job, the log writer and log sending exclude each other. After flushing, the
 * log-writing agents start a forced startServerComm when shouldRefreshConfig reports an expired
 * TTL, and its callback then starts startSendingLog; otherwise they start log sending directly.
 * logActiveTasks recomputes from those flags whether the network wake lock is held, and it is
 * called after each change of a network flag.
 */
package ch.dorlevan.nxdroid.core.service;

import ch.dorlevan.nxdroid.core.Constants;
import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.export.AbstractSessionFlusher;
import ch.dorlevan.nxdroid.core.export.ServerSync;
import ch.dorlevan.nxdroid.core.export.SessionCleaner;
import ch.dorlevan.nxdroid.core.http.HttpResponse;
import ch.dorlevan.nxdroid.core.jobs.specs.JobSpec;
import ch.dorlevan.nxdroid.core.jobs.specs.TestSpec;
import ch.dorlevan.nxdroid.core.model.CellInfo;
import ch.dorlevan.nxdroid.core.model.JobTrigger;
import ch.dorlevan.nxdroid.core.model.License2;
import ch.dorlevan.nxdroid.core.net.JobInfo;
import ch.dorlevan.nxdroid.core.net.NetworkException;
import ch.dorlevan.nxdroid.core.persistence.cache.ClientRegistry;
import ch.dorlevan.nxdroid.core.persistence.cache.ConfigCache;
import ch.dorlevan.nxdroid.core.persistence.cache.LogPacketStore;
import ch.dorlevan.nxdroid.core.persistence.cache.SessionManager;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.Config;
import ch.dorlevan.nxdroid.core.persistence.entities.Job;
import ch.dorlevan.nxdroid.core.persistence.entities.LogPacket;
import ch.dorlevan.nxdroid.core.persistence.entities.Session;
import ch.dorlevan.nxdroid.core.subscribers.LogWriterAgentSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.ServerCommSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.UpdateAvailableSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.UploadLogsSubscriber;
import ch.dorlevan.nxdroid.core.util.WakeLockManager;
import ch.dorlevan.persistence.Criterion;
import ch.dorlevan.persistence.Query;
import ch.dorlevan.persistence.sqlite.BaseCacheDao;
import ch.dorlevan.util.Dates;
import ch.dorlevan.util.Strings;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ArrayList;
import java.util.List;

public class NxService {
	/**
	 * All work goes through the shared NxCore instance, whose loggers, persistence caches,
	 * subscribers and services the worker threads reach directly.
	 */
	protected NxCore core = NxCore.getInstance();
	private Thread workerThread;
	private Thread logSendingThread;

	/**
	 * The flags below are set by the synchronized methods and cleared by the worker threads inside
	 * blocks synchronized on core.coreTasks; volatile makes each write visible to the other
	 * threads that read them.
	 */
	protected volatile boolean configUpdatePending = false;
	protected volatile boolean downloadingConfig = false;
	protected volatile boolean serverCommRetry = false;	
	protected volatile boolean serverCommRequested = false;
	protected volatile boolean jobRunning = false;
	/**
	 * Test id of the job most recently started by startJob; it is null until the first job starts.
	 */
	protected volatile Integer currentJobId = null;
	protected volatile boolean zipDeleterRunning = false;
	protected volatile boolean logWriterRunning = false;
	protected volatile boolean passiveSessionActive = false;
	protected volatile boolean zipDeleterPending = false;
	volatile boolean logSendingRunning = false;
	
	/**
	 * Work run on the server-communication thread once its running flags have been reset.
	 */
	private interface ServerCommCallback {
		public void execute();
	}
	
	/**
	 * Every caller of startServerComm shown here passes this callback, so each config refresh is
	 * followed by a log upload when data use is allowed.
	 */
	protected ServerCommCallback networkAvailableCallback = new ServerCommCallback() {
        public void execute() {
            // start sending logs if roaming allows it
            if (core.eventServices.connectivityMonitor.isDataAllowed()) {
                startSendingLog();
            }
        }
    };
	
    /**
     * Flushes session logs on a new thread through flusher.prepareFlush, then decides whether to
     * refresh the config or to upload. It refuses to start while a job, another log writer or log
     * sending is running, and logs the busy tasks instead. When sendAutomatically is false, or the
     * device has no connection or may not use data, nothing is sent and the reason is logged;
     * LOG_WRITER_ENDED is published in every case that reaches the end of the thread.
     */
    public final synchronized void startLogWritingAgent(final AbstractSessionFlusher flusher, final boolean sendAutomatically) {
		core.appContext.logger.log("NxService: startLogWritingAgent");
		if (!jobRunning && !logWriterRunning && !logSendingRunning) {
			// The flag is set before the thread starts, so a second call made in the meantime is
			// rejected; the thread clears it once flushing is over.
			logWriterRunning = true;
			WakeLockManager.acquireCpuWakeLock(core.context, "Log writing agent");
			core.subscribers.logWriterAgentSubscriber.publish(LogWriterAgentSubscriber.Message.MSG_LOG_WRITER_STARTED);
			
			(new Thread(new Runnable() {
				public void run() {
					core.cacheManager.beginEvent("LogWritingAgent");
					// A failing flush is only logged, so the flag reset and the ENDED message
					// below still happen.
					try {
						flusher.prepareFlush();
					} catch (Exception e) {
						try {core.appContext.logger.log(e);} catch (Exception ex) {}
					}
					
					// The decision runs under core.coreTasks, the lock that every worker here uses
					// when it clears its own flag.
					synchronized (core.coreTasks) {
						String reason = null;
						logWriterRunning = false;
						
						boolean networkAvailable = core.eventServices.connectivityMonitor.isConnected();
						boolean roamingAllowed = core.eventServices.connectivityMonitor.isDataAllowed();
						if (networkAvailable && roamingAllowed) {
							if (sendAutomatically) {
								// An expired TTL sets the matching reload flag, so the forced
								// server communication fetches that config part before its
								// callback uploads the logs.
								if (shouldRefreshConfig()) {
									startServerComm(networkAvailableCallback, true); // forced; the callback sends the logs afterwards
								} else {
									startSendingLog();
								}
							} else {
								reason = "sendAutomatically is not enabled";
							}
						} else {
							// Example: the device is connected but may not use data, which gives
							// the second message.
							reason = (!networkAvailable ? "Network unavailable" : "Network is in roaming and isn't allowed to use it or is in passive mode");
						}
						
						if (reason != null) {
							core.appContext.logger.log(String.format("NxService: (%s). Not allow reloading configuration from server or sending logs", reason));
							logActiveTasks();
						}
						
						core.subscribers.logWriterAgentSubscriber.publish(LogWriterAgentSubscriber.Message.MSG_LOG_WRITER_ENDED);
					}
					
					core.cacheManager.endEvent("LogWritingAgent");
				}
			})).start();
		} else {
			logActiveTasks();
			core.appContext.logger.log("NxService: startLogWritingAgent cancelled: Job running or agent already started");	
		}
	}
	
	/**
	 * Runs one server communication on a new thread. It validates the installation, applies the
	 * dynamic config from the reply, fetches the static config and syncs the jobs, then checks for
	 * an app update. An unforced call is skipped while a job, a config download or a log upload is
	 * running; a forced call runs even then. The callback runs last, after the running flags are
	 * updated.
	 */
	public final synchronized void startServerComm(final ServerCommCallback callback, boolean forced) {
		// logActiveTasks also takes or releases the network wake lock, so this check has that
		// effect even when the call is cancelled.
		if (logActiveTasks() && !forced) {
			core.appContext.logger.log("NxService: startServerComm cancelled: Network in use");
			return;
		}
		
		// Set before the thread exists, so isRefreshing and logActiveTasks see the download at
		// once; the second logActiveTasks call then takes the wake lock for it.
		downloadingConfig = true;
		serverCommRetry = false;
		logActiveTasks();

		// workerThread holds the server-comm thread started last; stopServerComm interrupts it.
		// The log-sending thread is kept in logSendingThread.
		workerThread = new Thread(new Runnable() {	
			public void run() {
				core.cacheManager.beginEvent("ServerAgent");
				try {
					// The start and end times of this run are recorded in bufferStore around the
					// whole communication.
					core.bufferStore.setStartTime(System.currentTimeMillis());

					ServerSync serverSync = core.services.networkServices.serverSync;
					
					// updates are only looked for once the jobs have been processed
					boolean lookForUpdates = false;
					try {
						serverSync.core.appContext.logger.log("Start server communication");
						serverSync.core.subscribers.serverCommSubscriber.publish(ServerCommSubscriber.Message.MSG_SERVER_COMM_STARTED);
						Client client = serverSync.core.persistence.clientRegistry.getCurrentClient();
						// Without a current client, only the start and end messages, the end time,
						// the config save and the flag reset below happen.
						if (client != null) {
							try {
								String installId = client.getInstallId();
								// The whole exchange is skipped unless a reload flag is set for at
								// least one config part; shouldRefreshConfig and startRefresh set
								// these flags.
								if (serverSync.core.persistence.configCache.getReloadDynamicConfig2(installId)
										|| serverSync.core.persistence.configCache.getReloadStaticConfig2(installId)) {
									serverSync.core.appContext.logger.log(Strings.format("Processing client: %s, UserID: %s",
											client.getInstallId(), client.getUserId()));
									String clientInstallId = client.getInstallId();
									// The dynamic part is fetched only when its own reload flag is
									// set. Its timestamp is stamped and saved before the request,
									// so a failed request is not retried by shouldRefreshConfig
									// until a full period has passed.
									if (serverSync.core.persistence.configCache.getConfig(clientInstallId).getReloadDynamicConfig()) {
										serverSync.core.persistence.configCache.setDynamicRefreshTimestamp(clientInstallId, System.currentTimeMillis());
										serverSync.core.persistence.configCache.save();
										serverSync.core.appContext.logger.log("Processing dynamic config");
										String configInstallId = client.getInstallId();
										HttpResponse response;
										// A network failure records 0 as the last response code
										// and rethrows, so the handlers after the exchange log it
										// and the rest of the sync is skipped.
										try {
											response = serverSync.core.services.networkServices.requestSender.validateInstallation(client);
											SettingsStore.setLastServerResponseCode(response.statusCode);
										} catch (IOException e) {
											SettingsStore.setLastServerResponseCode(0);
											throw e;
										}
										
										// A positive ttl in seconds from the reply becomes the new
										// dynamic refresh period that shouldRefreshConfig uses;
										// zero or a negative value keeps the old period.
										if (response.ttl > 0) {
											serverSync.core.appContext.logger.log(Strings.format("TTL for %s client: %d secs",
													client.getInstallId(), Integer.valueOf(response.ttl)));
											ConfigCache configCache = serverSync.core.persistence.configCache;
											Integer ttl = response.ttl;
											// Config changes here are made under the
											// persistenceStore lock and written back with
											// configs.cache; the configCache.save call after the
											// status handling persists them.
											synchronized (configCache.core.persistenceStore) {
												if (ttl != null) {
													Config config = configCache.getConfig(configInstallId);
													config.setDynamicRefreshPeriod(ttl);
													configCache.core.persistenceStore.configs.cache(config);
												}
											}
										}
										
										serverSync.core.appContext.logger.log(Strings.format("Last response code: %d for %s client",
												Integer.valueOf(response.statusCode), client.getInstallId()));
										// Status handling: 200 applies the reply. 401, 440, 445,
										// 464, 480 and 481 reset the client to PendingRegister
										// with expected and secured packet ids of 0. 447
										// blacklists the client, 436 issues a new install id, 503
										// aborts through NetworkException, 404 and 500 abort as
										// IOException, and any other status is only logged.
										if (response.statusCode == 200) {
											// A null parse result leaves the config and the client
											// unchanged.
											serverSync.updateInfo = serverSync.core.services.networkServices.holder.responseParser.parseServerInfo(response.body);
											if (serverSync.updateInfo != null) {
												// licenseChanged makes the end of the run publish
												// the license message with this reply's license name
												// and data.
												serverSync.licenseChanged = true;
												String userProfileUrl = serverSync.core.persistence.configCache.getConfig(configInstallId)
														.getUserProfileUrl();
												// Example: a stored URL of null, or a stored "a"
												// with a reply of "b", marks a profile change; a
												// stored URL of length zero never counts as a
												// change.
												if (userProfileUrl == null
														|| (userProfileUrl.length() > 0
														&& !userProfileUrl.equals(serverSync.updateInfo.userProfileUrl))) {
													serverSync.core.appContext.logger.log("User profile changed: Closing session");
													serverSync.userProfileChanged = true;
												}
												
												ConfigCache profileCache = serverSync.core.persistence.configCache;
												String newUserProfileUrl = serverSync.updateInfo.userProfileUrl;
												synchronized (profileCache.core.persistenceStore) {
													Config config = profileCache.getConfig(configInstallId);
													config.setUserProfileUrl(newUserProfileUrl);
													profileCache.core.persistenceStore.configs.cache(config);
												}
												
												ConfigCache clientIdCache = serverSync.core.persistence.configCache;
												String clientId = serverSync.updateInfo.clientId;
												synchronized (clientIdCache.core.persistenceStore) {
													Config config = clientIdCache.getConfig(configInstallId);
													config.setClientId(clientId);
													clientIdCache.core.persistenceStore.configs.cache(config);
												}
												
												ClientRegistry registry = serverSync.core.persistence.clientRegistry;
												CellInfo license = serverSync.updateInfo;
												// The reply's fields are copied onto the client
												// under the store lock, and the clients DAO is
												// flushed right away instead of waiting for a later
												// save.
												synchronized (registry.core.persistenceStore) {
													registry.core.persistenceStore.clients.cacheById(client, client);
													client.setStatus(Client.Status.Registered);
													client.setEsHostingWsUrl(license.esHostingWsUrl);
													client.setEsProcessWsUrl(license.esProcessWsUrl);
													client.setExpectedPacketId(license.expectedPacketId);
													client.setSecuredPacketId(license.securedPacketId);
													client.setServerTimezoneOffset(license.serverTimezoneOffset);
													// A server timezone offset also sets the time zone
													// of the day formatter and is remembered in
													// SettingsStore.
													if (license.serverTimezoneOffset != null) {
														registry.core.eventServices.dayFormat.setTimeZone(Dates.timeZoneOf(license.serverTimezoneOffset));
														SettingsStore.setLastServerTimezoneOffset(license.serverTimezoneOffset.intValue());
													}
													registry.core.persistenceStore.clients.cache(client);
													((BaseCacheDao) registry.core.persistenceStore.clients).flush();
												}
												
												serverSync.core.appContext.logger.log(Strings.format("Client %s hosting: %s",
														client.getInstallId(), client.getEsHostingWsUrl()));
											}
										} else if (response.statusCode == 401) {
											serverSync.core.persistence.clientRegistry.setClientStatus(client, Client.Status.PendingRegister);
											// Both the expected and the secured packet id are set
											// to 0; the result of the first update is passed to
											// the second.
											serverSync.core.persistence.clientRegistry.updateSecuredPacketId(serverSync.core.persistence.clientRegistry.updateExpectedPacketId(client, 0), 0);
											serverSync.core.appContext.logger.log("Unauthorized client");
										} else if (response.statusCode == 440) {
											serverSync.core.persistence.clientRegistry.setClientStatus(client, Client.Status.PendingRegister);
											serverSync.core.persistence.clientRegistry.updateSecuredPacketId(serverSync.core.persistence.clientRegistry.updateExpectedPacketId(client, 0), 0);
											serverSync.core.appContext.logger.log("Too many registered users");
										} else if (response.statusCode == 464) {
											serverSync.core.persistence.clientRegistry.setClientStatus(client, Client.Status.PendingRegister);
											serverSync.core.persistence.clientRegistry.updateSecuredPacketId(serverSync.core.persistence.clientRegistry.updateExpectedPacketId(client, 0), 0);
											serverSync.core.appContext.logger.log("User profile incompatibility");
										} else if (response.statusCode == 447) {
											// Besides blacklisting, the cached user id is cleared,
											// as it is for status 436.
											serverSync.core.persistence.clientRegistry.blacklistClient(client);
											serverSync.core.persistence.clientRegistry.updateSecuredPacketId(serverSync.core.persistence.clientRegistry.updateExpectedPacketId(client, 0), 0);
											serverSync.core.persistence.clientRegistry.setCachedUserId(null);
											serverSync.core.appContext.logger.log(Strings.format("Client %s was blacklisted",
													client.getInstallId()));
										} else if (response.statusCode == 480) {
											serverSync.core.persistence.clientRegistry.setClientStatus(client, Client.Status.PendingRegister);
											serverSync.core.persistence.clientRegistry.updateSecuredPacketId(serverSync.core.persistence.clientRegistry.updateExpectedPacketId(client, 0), 0);
											serverSync.core.appContext.logger.log("Unsupported device");
										} else if (response.statusCode == 481) {
											serverSync.core.persistence.clientRegistry.setClientStatus(client, Client.Status.PendingRegister);
											serverSync.core.persistence.clientRegistry.updateSecuredPacketId(serverSync.core.persistence.clientRegistry.updateExpectedPacketId(client, 0), 0);
											serverSync.core.appContext.logger.log("Unsupported operator");
										} else if (response.statusCode == 445) {
											serverSync.core.persistence.clientRegistry.setClientStatus(client, Client.Status.PendingRegister);
											serverSync.core.persistence.clientRegistry.updateSecuredPacketId(serverSync.core.persistence.clientRegistry.updateExpectedPacketId(client, 0), 0);
											serverSync.core.appContext.logger.log("Company Id not found");
										} else if (response.statusCode == 427) {
											serverSync.core.appContext.errorLogger.log(Strings.format("Error getting dynamic config for client %s: INVALID XML",
													client.getInstallId()));
											if (response.body != null) {
												serverSync.core.appContext.logger.log(response.body);
											}
										} else if (response.statusCode == 436) {
											// The old id is kept only for the log message; the
											// client is stored under a newly built install id and
											// flushed right away.
											String oldInstallId = client.getInstallId();
											ClientRegistry registry = serverSync.core.persistence.clientRegistry;
											synchronized (registry.core.persistenceStore) {
												registry.core.persistenceStore.clients.cacheById(client, client);
												client.setInstallId(ClientRegistry.buildInstallId());
												registry.core.persistenceStore.clients.cache(client);
												((BaseCacheDao) registry.core.persistenceStore.clients).flush();
											}
											serverSync.core.persistence.clientRegistry.setCachedUserId(null);
											serverSync.core.appContext.logger.log(Strings.format("Error getting dynamic config for client %s: INVALID INSTALL ID. Regenerated installId: %s",
													oldInstallId, client.getInstallId()));
											if (response.body != null) {
												serverSync.core.appContext.logger.log(response.body);
											}
										} else {
											// A 503 becomes NetworkException, which is caught
											// after the exchange and logged as a temporary outage;
											// the job sync and the update check of this run are
											// then skipped.
											if (response.statusCode == 503) {
												throw new NetworkException();
											}
											if (response.statusCode == 400) {
												serverSync.core.appContext.errorLogger.log(Strings.format("Error getting dynamic config for client %s: INVALID REQUEST",
														client.getInstallId()));
												if (response.body != null) {
													serverSync.core.appContext.logger.log(response.body);
												}
											} else {
												if (response.statusCode == 404) {
													throw new IOException("Not found");
												}
												if (response.statusCode == 500) {
													throw new IOException("Internal server exception");
												}
												serverSync.core.appContext.errorLogger.log(Strings.format("Unexpected error code %d while getting dynamic config",
														Integer.valueOf(response.statusCode)));
												if (response.body != null) {
													serverSync.core.appContext.logger.log(response.body);
												}
											}
										}
										// Saves the dynamic timestamp and the config changes made
										// above, for every status that did not throw.
										serverSync.core.persistence.configCache.save();
									}
									
									// Any status other than Registered, whether it came from this
									// reply or from before, deletes all of the client's local
									// jobs. Both timestamps are set to now, so TTL expiry does not
									// start another attempt until a period has passed.
									if (client.getStatus() != Client.Status.Registered) {
										for (Job job : serverSync.core.persistence.jobStore.listJobsForClient(client)) {
											serverSync.core.persistence.jobStore.deleteJob(job);
											serverSync.core.appContext.logger.log(Strings.format("Deleted job. Id: %s, Name: %s",
													job.getJobId(), job.getName()));
											serverSync.core.persistenceStore.jobs.discard(job);
										}
										serverSync.core.subscribers.jobListSubscriber.publish();
										serverSync.core.persistence.configCache.setDynamicRefreshTimestamp(clientInstallId, System.currentTimeMillis());
										serverSync.core.persistence.configCache.setStaticRefreshTimestamp(clientInstallId, System.currentTimeMillis());
										serverSync.core.persistence.configCache.save();
										serverSync.core.appContext.logger.log("Client not registered or blacklisted");
									} else if (!Thread.currentThread().isInterrupted()) {
										Config config = serverSync.core.persistence.configCache.getConfig(clientInstallId);
										// The static timestamp is stamped before the fetch, so a
										// failed fetch also waits for a full static period.
										serverSync.core.persistence.configCache.setStaticRefreshTimestamp(clientInstallId, System.currentTimeMillis());
										serverSync.core.persistence.configCache.save();
										serverSync.applyStaticConfig(client, config.getUserProfileUrl());
										if (serverSync.staticConfig == null) {
											serverSync.core.appContext.logger.log(Strings.format("Can not retreive static config"));
										} else if (!Thread.currentThread().isInterrupted()) {
											serverSync.core.appContext.logger.log("Processing Jobs");
											// Local jobs whose ids are missing from the server's
											// list are deleted, and every loaded job is discarded
											// afterwards, whether it was kept or not. Example:
											// server ids {1, 2} with local jobs 1 and 3 delete job
											// 3 only.
											HashSet<Object> serverJobIds = new HashSet<>();
											for (JobInfo jobInfo : serverSync.staticConfig.jobs) {
												serverJobIds.add(jobInfo.id);
											}
											Iterator<Job> iterator = serverSync.core.persistence.jobStore.listJobsForClient(client).iterator();
											boolean jobsDeleted = false;
											while (iterator.hasNext()) {
												Job job = iterator.next();
												if (!serverJobIds.contains(job.getJobId())) {
													serverSync.core.persistence.jobStore.deleteJob(job);
													serverSync.core.appContext.logger.log(Strings.format("Deleted job. Id: %s, Name: %s",
															job.getJobId(), job.getName()));
													jobsDeleted = true;
												}
												serverSync.core.persistenceStore.jobs.discard(job);
											}
											// The non-short-circuit | makes downloadJobs run even
											// when jobs were already deleted.
											boolean jobsChanged = jobsDeleted | serverSync.downloadJobs(client);
											if (!Thread.currentThread().isInterrupted()) {
												if (jobsChanged) {
													serverSync.core.dataStore.scheduler.loadJobs(client);
													serverSync.core.subscribers.jobListSubscriber.publish();
												} else {
													serverSync.core.appContext.logger.log("Nothing to update");
												}
											}
											// The update check below runs only when the job sync
											// got this far.
											lookForUpdates = true;
										}
									}
									
									// A profile change outranks a license change, so only one
									// message is published; both flags are cleared afterwards for
									// the next run.
									if (serverSync.userProfileChanged) {
										serverSync.core.subscribers.serverCommSubscriber.publish(ServerCommSubscriber.Message.MSG_USER_PROFILE_CHANGED,
												client, serverSync.updateInfo.licenseName, serverSync.updateInfo.licenseData);
									} else if (serverSync.licenseChanged) {
										serverSync.core.subscribers.serverCommSubscriber.publish(ServerCommSubscriber.Message.MSG_SERVER_AGENT_LICENSE_CHANGED,
												client, serverSync.updateInfo.licenseName, serverSync.updateInfo.licenseData);
									} else {
										serverSync.core.persistence.configCache.save();
									}
									serverSync.userProfileChanged = false;
									serverSync.licenseChanged = false;
								}
							} catch (NetworkException e) {
								// An exception thrown before the job sync finishes leaves
								// lookForUpdates false, so no update check follows.
								serverSync.core.appContext.logger.log("Communication aborted due to server temporary unavailable");
							} catch (Exception e) {
								serverSync.core.appContext.logger.log(e);
							}
						}
					} catch (Exception e) {
						try {serverSync.core.appContext.errorLogger.log(e);} catch (Exception ex) {}
					}
					
					try {
						serverSync.core.appContext.logger.log("End server communication");
						serverSync.core.subscribers.serverCommSubscriber.publish(ServerCommSubscriber.Message.MSG_SERVER_COMM_ENDED);
					} catch (Exception e) {}
					
					// Compares the configured version with the running one; each is read as up to
					// four dot-separated numbers after dropping everything from the first hyphen.
					if (lookForUpdates) {
						serverSync.core.appContext.logger.log("Looking for updates");
						
						boolean updateAvailable = false;
						Client client = serverSync.core.persistence.clientRegistry.getCurrentClient();
						if (client != null) {
							Config config = serverSync.core.persistence.configCache.getConfig(client.getInstallId());
							
							String newVersionNumber = config.getVersionNumber();
							String versionFileUrl = config.getVersionFileUrl();
							if (newVersionNumber != null && versionFileUrl != null) {
								String oldVersionNumber = NxCore.getVersionWithSuffix();
								
								// remove suffixes
								String[] newNumbers = newVersionNumber.split("-")[0].split("\\.");
								String[] oldNumbers = oldVersionNumber.split("-")[0].split("\\.");
								
								try {
									updateAvailable = Integer.parseInt(newNumbers[0]) >= Integer.parseInt(oldNumbers[0]) &&
											(Integer.parseInt(newNumbers[0]) > Integer.parseInt(oldNumbers[0]) ||
											 Integer.parseInt(newNumbers[1]) >= Integer.parseInt(oldNumbers[1]) &&
											(Integer.parseInt(newNumbers[1]) > Integer.parseInt(oldNumbers[1]) ||
											 Integer.parseInt(newNumbers[2]) >= Integer.parseInt(oldNumbers[2]) &&
											(Integer.parseInt(newNumbers[2]) > Integer.parseInt(oldNumbers[2]) ||
											 Integer.parseInt(newNumbers[3]) > Integer.parseInt(oldNumbers[3]))));
									
									// Do not send event if this version is skipped
									String skipVersion = SettingsStore.getSkipVersion();
									// A version the user chose to skip is not reported; the
									// comparison ignores case and includes the suffix.
									if (updateAvailable && newVersionNumber.equalsIgnoreCase(skipVersion)) {
										updateAvailable = false;
										serverSync.core.appContext.logger.log("Version '" + skipVersion + "' is skipped by user");
									}

									if (updateAvailable) {
										try {
											// Only the content length of the version file is read,
											// and an HTTP connection is closed before that length
											// is used.
											URL versionFileUrlObject = new URL(versionFileUrl);
					    	        		URLConnection con = versionFileUrlObject.openConnection();
					    	        		int size = con.getContentLength();
					    	        		if (con instanceof HttpURLConnection) ((HttpURLConnection) con).disconnect();

					    	        		// A length of 0, or -1 when the length is unknown,
					    	        		// counts as a missing file, and no event is published.
					    	        		if (size > 0) {	
												serverSync.core.appContext.logger.log(Strings.format("New Update Available: '%s' (%.2fKB) at %s",
														config.getVersionNumber(),
														(float) (size / 1024.0f),
														versionFileUrlObject.toString()));
												serverSync.core.subscribers.updateAvailableSubscriber.publish(
														UpdateAvailableSubscriber.Message.MSG_UPDATE_AVAILABLE,
														config.getVersionNumber(),
														config.getVersionFileUrl(),
														size);
											} else {
												serverSync.core.appContext
														.logger.log(Strings.format("Update '%s' found but URL not exists: %s", config.getVersionNumber(), versionFileUrlObject.toString()));
												updateAvailable = false;
											}
										} catch (MalformedURLException e) {
                                            serverSync.core.appContext.logger.log(e);
										} catch (IOException e) {
                                            serverSync.core.appContext.logger.log(e);
                                        }
									}
								} catch (NumberFormatException e) {}
							}
						}
						
						if (!updateAvailable) serverSync.core.appContext.logger.log("No updates available");
					}

					core.bufferStore.setEndTimeValue(System.currentTimeMillis());
					
					Client client = core.persistence.clientRegistry.getCurrentClient();
					if (client != null) {
						// The reload flags take the value of serverCommRequested: a request made
						// during this run keeps them set so the next run reloads both parts, and
						// otherwise they are cleared.
						core.persistence.configCache.setReloadDynamicConfig(client.getInstallId(), serverCommRequested);
						core.persistence.configCache.setReloadStaticConfig(client.getInstallId(), serverCommRequested);
					}
					
					core.persistence.configCache.save();

					// serverCommRetry records whether such a request arrived; logActiveTasks then
					// releases the network wake lock if nothing else is running.
					synchronized (core.coreTasks) {
						downloadingConfig = false;
						if (serverCommRequested) {
							serverCommRequested = false;
							serverCommRetry = true;
						} else {
							serverCommRetry = false;
						}
						
						logActiveTasks();
					}

					// Runs last, on this worker thread, after the flags and the wake lock have
					// been updated.
					if (callback != null) callback.execute();
				} catch (Exception e) {
					// Any failure outside the exchange is logged, and the run still ends its cache
					// event.
					try {core.appContext.logger.log(e);} catch (Exception ex) {}
				}

				core.cacheManager.endEvent("ServerAgent");
			}
		});	
		workerThread.start();
	}
	
	/**
	 * Starts the passive log writing agent unless a job, the log writer or the log sending is running.
	 * Afterwards the config is refreshed or the logs are sent if the network is available.
	 *
	 * @param flusher the flusher that finishes the flush
	 * @return true if the agent was started
	 */
	public final synchronized boolean startPassiveLogWritingAgent(final AbstractSessionFlusher flusher) {
		core.appContext.logger.log("NxService: startPartPassiveLogWritingAgent");		
		if (!jobRunning && !logWriterRunning && !logSendingRunning) {
			logWriterRunning = true;
			WakeLockManager.acquireCpuWakeLock(core.context, "Passive log writing agent");
			core.subscribers.logWriterAgentSubscriber.publish(LogWriterAgentSubscriber.Message.MSG_LOG_WRITER_STARTED);
			
			// The value is fixed to true, so the only case that skips sending is a missing
			// connection.
			final boolean sendAutomatically = true;
			
			(new Thread(new Runnable() {
				public void run() {
					core.cacheManager.beginEvent("PartPassiveLogWritingAgent");
					try {
						
						// This agent calls finishFlush, whereas startLogWritingAgent calls
						// prepareFlush.
						flusher.finishFlush();
					} catch (Exception e) {
						try {core.appContext.logger.log(e);} catch (Exception ex) {}
					}
					
					synchronized (core.coreTasks) {
						String reason = null;
						logWriterRunning = false;
						
						boolean networkAvailable = core.eventServices.connectivityMonitor.isConnected();
						
						// Only connectivity is checked here; whether data use is allowed is
						// checked only inside networkAvailableCallback, not on the direct
						// startSendingLog branch.
						if (sendAutomatically && networkAvailable) {
							if (shouldRefreshConfig()) {
								startServerComm(networkAvailableCallback, true); // forced; the callback sends the logs afterwards
							} else {
								startSendingLog();
							}
						} else {
							reason = "sendAutomatically: " + sendAutomatically + " / network available: " + networkAvailable;
							core.appContext.logger.log("NxService: (" + reason + "). Not allow reloading configuration from server or sending logs");
							logActiveTasks();
						}
						
						core.subscribers.logWriterAgentSubscriber.publish(LogWriterAgentSubscriber.Message.MSG_LOG_WRITER_ENDED);
					}

					core.cacheManager.endEvent("PartPassiveLogWritingAgent");
				}
			})).start();
			
			return true;
		} else {
			core.appContext.logger.log("NxService: startPartPassiveLogWritingAgent cancelled: Job running or agent already started");
			return false;
		}
	}
	
	/**
	 * Starts the job if the job runner is ready.
	 * 
	 * @param spec the job spec
	 * @return true if the job was started
	 */
	public final synchronized boolean startJob(JobSpec spec, JobTrigger trigger) {
		// Don't start jobs when the job runner isn't ready
		if (spec == null || !core.services.jobExecutor.isIdle()) {
			return false;
		}

		// Onebutton runs are QoE, and every other trigger runs as QoS.
		License2 serviceType = License2.QoE;
		if (trigger != JobTrigger.Onebutton) {
			serviceType = License2.QoS;
		}
		
		String installId = null;
		Client client = core.persistence.clientRegistry.getCurrentClient();
		if (client != null) {
			installId = client.getInstallId();
			// Location tracking is started only when a client exists.
			core.services.locationTracker.startIfAllowed(client, trigger);
		}
		
		// The user id comes from the config cache, separate from the client lookup, so a job can
		// start with a null install id.
		String userId = core.persistence.configCache.getClientId2();

		WakeLockManager.acquireScreenWakeLock(core.context);
		core.services.jobExecutor.startJob(serviceType, trigger, spec, installId, userId,
				NxConfig.useTriggerPreconditions, SettingsStore.getTriggerPreconditionCancelJobs());
		// The flag is set after the executor starts; it blocks the log writer and log sending, and
		// logActiveTasks keeps the network wake lock for it.
		jobRunning = true;
		logActiveTasks();
		// The cast requires spec to be a TestSpec.
		currentJobId = ((TestSpec) spec).testId;

		NxCore.updateActiveState();
		
		return true;
	}
	
	/**
	 * Starts a configuration refresh the user asked for: a forced server communication, which
	 * sends the logs afterwards when the network allows it.
	 */
	public final synchronized void startRefresh() {
		// the server communication only fetches the parts of the configuration marked for reload
		Client client = core.persistence.clientRegistry.getCurrentClient();
		if (client != null) {
			core.persistence.configCache.setReloadDynamicConfig(client.getInstallId(), true);
			core.persistence.configCache.setReloadStaticConfig(client.getInstallId(), true);
			core.persistence.configCache.save();
		}
		// Forced, so it runs even while another network task has its flag set.
		startServerComm(networkAvailableCallback, true);
	}

	/** True while the configuration is being downloaded. */
	public final synchronized boolean isRefreshing() {
		return downloadingConfig;
	}

	/**
	 * Interrupts the worker and clears the flags at once; the worker checks interruption only at a
	 * few points in the job sync.
	 */
	public final synchronized void stopServerComm() {
		if (downloadingConfig) {
			workerThread.interrupt();
			downloadingConfig = false;
			serverCommRetry = false;
			serverCommRequested = false;
		}

		logActiveTasks();
	}


	public final synchronized boolean isLogWriterRunning() {
		return logWriterRunning;
	}
	
	/**
	 * Uploads pending log packets on a new thread, after writing out what the log writer and the
	 * reporter still hold. It is refused while a job, the log writer or another upload is running.
	 * Packets are sent in id order, from the client's expected packet id up to but not including
	 * its next packet id, and sending stops at the first failure.
	 */
	public final synchronized void startSendingLog() {
		core.appContext.logger.log("NxService: startSendindLog");
		if (!jobRunning && !logSendingRunning && !logWriterRunning) {
			logSendingRunning = true;
			logActiveTasks();
			
			logSendingThread = new Thread(new Runnable() {	
				public void run() {
					core.cacheManager.beginEvent("SendingLog");
					
					ServerSync serverSync = null;
					try {
						// If either flush throws, serverSync stays null and the upload is skipped
						// entirely.
						core.coreTasks.logWriter.prepareFlush();
						// the test job (active) sessions waiting for their packets are written too
						if (core.dataStore != null && core.dataStore.reporter != null) {
							core.dataStore.reporter.prepareFlush();
						}

						serverSync = core.services.networkServices.serverSync;
					} catch (Exception e) {
						try {core.appContext.logger.log(e);} catch (Exception ex) {}
					}
					
					if (serverSync != null) {
						Client client = null;
						try {
							serverSync
									.core
									.appContext
									.logger.log("Start server uploading");
							
							client = serverSync.core.persistence.clientRegistry.getCurrentClient();
							// A client that is not Registered uploads nothing.
							if (client == null || client.getStatus() != Client.Status.Registered) {
								serverSync.core.appContext.logger.log("Client not registered or blacklisted");
								client = null;
							}
						} catch (Exception e) {
							client = null;
							try {serverSync.core.appContext.errorLogger.log(e);} catch (Exception ex) {}
						}
						
						if (client != null) {
							try {
								// Example: a next id of 12 and an expected id of 9 give 3 pending
								// packets, namely 9, 10 and 11.
								int pendingPackets = client.getNextPacketId() - client.getExpectedPacketId();
								if (pendingPackets > 0) {
									serverSync.core.appContext.logger.log("Number of logs to upload: " + pendingPackets);
									// The loop re-reads the expected id on each pass, so it
									// advances only as far as uploadLogPacket moves the client's
									// expected id; a false result stops it with packets left.
									while (client.getExpectedPacketId() < client.getNextPacketId()) {
										int id = client.getExpectedPacketId();
										if (serverSync.uploadLogPacket(client, id)) pendingPackets--;
										else break;
									}
									// Full success resets the retry interval index to 0; on
									// failure, the message only reports the interval at the
									// current index.
									if (pendingPackets == 0) {
										serverSync.core.appContext.logger.log("Finished logs upload");
										SettingsStore.setPassiveSendLogRetrySecondsArrayIndex(0);
									} else {
										serverSync.core.appContext.logger.log("Failed uploading logs: trying again in " + 
												Constants.retryIntervalsSeconds[SettingsStore.getPassiveSendLogRetrySecondsArrayIndex()] + " seconds");
									}
								}
							} catch (Exception e) {
								try {serverSync.core.appContext.logger.log(e);} catch (Exception ex) {}
							}
						}
						
						try {
							// UPLOAD_ENDED is published whenever serverSync was obtained, even
							// with no client or nothing to send.
							serverSync.core.subscribers.uploadLogsSubscriber.publish(
									UploadLogsSubscriber.Message.MSG_UPLOAD_ENDED, null, null);
							serverSync.core.appContext.logger.log("End server uploading");
						} catch (Exception e) {
						}
					}
					
					synchronized (core.coreTasks) {
						// Cleared under core.coreTasks; logActiveTasks then releases the network
						// wake lock if no job or download is running.
						logSendingRunning = false;
						
						logActiveTasks();
					}
					
					core.cacheManager.endEvent("SendingLog");
				}
			});	
			logSendingThread.start();
		} else {
			core.appContext.logger.log("NxService: startSendingLog cancelled: Job running");		
		}
	}
	
	/**
	 * The flag is cleared without waiting for the thread, and the thread clears it again when it
	 * finishes.
	 */
	public final synchronized void stopSendingLog() {
		if (logSendingRunning) {
			logSendingThread.interrupt();
			logSendingRunning = false;

			logActiveTasks();
		}
	}
	
	public final synchronized boolean isSendingLog() {
	    return logSendingRunning;
	}
	
	/**
	 * Deletes, on a new thread, the zip files and packet records marked for deletion, then trims
	 * the flushed sessions of the current client. Unlike the other agents it runs alongside jobs
	 * and uploads; only a second deleter is refused. Each step catches its own errors, so one
	 * failing packet or session does not stop the rest.
	 */
	public final synchronized void startZipDeleterAgent() {
		if (!zipDeleterRunning) {
			core.appContext.logger.log("NxService: startZipDeleterAgent");
			zipDeleterRunning = true; 
			
			(new Thread(new Runnable() {
				public void run() {
					core.cacheManager.beginEvent("zipDeleterAgent");
					
					try {
						SessionCleaner cleaner = core.services.sessionCleaner;
						
						try {
							LogPacketStore logPacketStore = cleaner.core.persistence.logPacketStore;
							// Finds the packets marked for deletion (LogPacket keeps its column keys
							// private, so the status is compared on the loaded packets).
							List<LogPacket> list = new ArrayList<LogPacket>();
							for (LogPacket candidate : logPacketStore.core.persistenceStore.logPackets.findAll()) {
								if (candidate.getStatus() == LogPacket.PacketStatus.THREE) {
									list.add(candidate);
								}
							}
							// For each packet the file is deleted, then the record, then older
							// sessions are flushed. A failure stops the later steps for that
							// packet but not the loop, and the packet is discarded from the cache
							// either way.
							for (LogPacket logPacket : list) {
								int packetId = logPacket.getPacketId();
								try {
									cleaner.deleteFile(new File(logPacket.getZipPath()));
									cleaner.core.persistenceStore.logPackets.deleteById(logPacket);									
									cleaner.core.persistence.sessionManager.flushOlderSessions(logPacket);
									cleaner.core.appContext.logger.log(
											"Deleted zip: " + packetId);
								} catch (Exception e) {
									try {
										cleaner.core.appContext.logger.log(e);
										cleaner.core.appContext.logger.log(
												Strings.format("Error while deleting zip %d", packetId));
									} catch (Exception ex) {}
								}
								
								cleaner.core.persistenceStore.logPackets.discard(logPacket);
							}
						} catch (Exception e) {
							try {cleaner.core.appContext.logger.log(e);} catch (Exception ex) {}
						}
						
						// remove the session data from the db if there are too many QoS sessions on the db
						try {
							Client client = cleaner.core.persistence.clientRegistry.getCurrentClient();
							if (client != null) {
								// flushed QoS sessions of the client
								SessionManager sessionManager = cleaner.core.persistence.sessionManager;
								String installId = client.getInstallId();
								// The install id and the flushed status are added as
								// and-conditions and the three job triggers as or-conditions;
								// Query decides how they combine.
								Query criterion = new Query();
								Criterion<Session> query = sessionManager.core.persistenceStore.sessions.newCriteria();
								criterion.addAndCondition(query.equalTo(Session.INSTALL_ID, installId));
								criterion.addAndCondition(query.equalTo(Session.STATUS, Integer.valueOf(Session.Status.toCode(Session.Status.Flushed))));
								criterion.addOrCondition(query.equalTo(Session.SESSION_TRIGGER, Integer.valueOf(JobTrigger.toInt(JobTrigger.Onebutton))));
								criterion.addOrCondition(query.equalTo(Session.SESSION_TRIGGER, Integer.valueOf(JobTrigger.toInt(JobTrigger.Manual))));
								criterion.addOrCondition(query.equalTo(Session.SESSION_TRIGGER, Integer.valueOf(JobTrigger.toInt(JobTrigger.Scheduled))));
								List<Session> list = sessionManager.core.persistenceStore.sessions.find(criterion);
								int count = list.size();
								
								// Keeps batchSize sessions. Example: with 25 found and a batchSize
								// of 20, the first 5 in list order are cleaned.
								if (count > cleaner.batchSize) {
									int nSessions = count - cleaner.batchSize;
									cleaner.core.appContext.logger.log("Number of qos sessions to delete from DB: " + nSessions);
									for (int i = 0; i < nSessions; i++) {
										Session session = list.get(i);
										int sessionId = session.getSessionId();
										try {
											cleaner.cleanSession(session);
											cleaner.core.appContext.logger.log(
													"Deleted active session: " + sessionId);
										} catch (Exception e) {
											try {
												cleaner.core.appContext.logger.log(e);
												cleaner.core.appContext.logger.log(
														Strings.format("Error while deleting active session %d", sessionId));
											} catch (Exception ex) {}
										}
									}
								}
								
								// Every session found is discarded from the cache afterwards,
								// whether it was cleaned or not.
								for (Session session : list) {
									cleaner.core.persistenceStore.sessions.discard(session);
								}
								
								// flushed passive, feedback and sms sessions of the client
								SessionManager passiveSessionManager = cleaner.core.persistence.sessionManager;
								String passiveInstallId = client.getInstallId();
								Query passiveCriterion = new Query();
								Criterion<Session> passiveQuery = passiveSessionManager.core.persistenceStore.sessions.newCriteria();
								passiveCriterion.addAndCondition(passiveQuery.equalTo(Session.INSTALL_ID, passiveInstallId));
								passiveCriterion.addAndCondition(passiveQuery.equalTo(Session.STATUS, Integer.valueOf(Session.Status.toCode(Session.Status.Flushed))));
								passiveCriterion.addOrCondition(passiveQuery.equalTo(Session.SESSION_TRIGGER, Integer.valueOf(JobTrigger.toInt(JobTrigger.Feedback))));
								passiveCriterion.addOrCondition(passiveQuery.equalTo(Session.SESSION_TRIGGER, Integer.valueOf(JobTrigger.toInt(JobTrigger.Passive))));
								passiveCriterion.addOrCondition(passiveQuery.equalTo(Session.SESSION_TRIGGER, Integer.valueOf(JobTrigger.toInt(JobTrigger.Sms))));
								List<Session> passiveList = passiveSessionManager.core.persistenceStore.sessions.find(passiveCriterion);
								// Debug builds keep the last three passive sessions. With 5 found,
								// start is 2 and index 2 is removed three times, which leaves the
								// first two to clean; with 3 or fewer, nothing is cleaned.
								if (NxConfig.IsDebugBuild) {
									int lastReserved = 3;
									count = passiveList.size();
									int start = count-lastReserved;
									if (start <= 0) {
										passiveList.clear();
									} else {
										for (int i = start; i < count; i++)
											passiveList.remove(start);
									}
								}
								
								// Outside debug builds, every flushed feedback, passive and SMS
								// session of the client is cleaned, with no batch limit.
								for (Session session : passiveList) {
	                                try {
	                                    cleaner.cleanSession(session);
	                                    if (session.getSessionTrigger() == JobTrigger.Sms)
	                                        cleaner.core.appContext.logger.log("Deleted sms session: " + session.getSessionId());
	                                    else cleaner.core.appContext.logger.log("Deleted passive session: " + session.getSessionId());
	                                } catch (Exception e) {
	                                    try {
	                                        cleaner.core.appContext.logger.log(e);
	                                        cleaner.core.appContext.logger.log(
	                                                Strings.format("Error while deleting qoe session %d", session.getSessionId()));
	                                    } catch (Exception ex) {}
	                                }
	                            }
								
								for (Session session : passiveList) {
									cleaner.core.persistenceStore.sessions.discard(session);
								}
							}
						} catch (Exception e) {
							try {cleaner.core.appContext.logger.log(e);} catch (Exception ex) {}
						}
					} catch (Exception e) {
						try {core.appContext.logger.log(e);} catch (Exception ex) {}
					}
					
					// Cleared under core.coreTasks like the other agents' flags; the deleter does
					// not affect the network wake lock.
					synchronized (core.coreTasks) {
						zipDeleterRunning = false;
						core.appContext.logger.log("NxService: ZipDeleterAgent ended");
					}
					
					core.cacheManager.endEvent("zipDeleterAgent");
				}
			})).start();
		}
	}

	/**
	 * Check TTLs to know if the config should be refreshed (due to its validity)
	 */
	public final synchronized boolean shouldRefreshConfig() {
		boolean shouldRefresh = false;
		
		Client client = core.persistence.clientRegistry.getCurrentClient();
		if (client != null) {
			String installId = client.getInstallId();
			Config config = core.persistence.configCache.getConfig(installId);
			
			long now = System.currentTimeMillis();
			// Timestamps are stored as text in milliseconds, and periods in seconds. Example: a
			// last refresh at 1,000,000 ms with a 3600 s period expires after 4,600,000 ms. The
			// static part is checked only when the dynamic part has not expired.
			if (Long.parseLong(config.getLastDynamicRefreshTimestamp()) + (config.getDynamicRefreshPeriod() * 1000) < now) {
				shouldRefresh = true;
				// The reload flag and the log line are set only once per expiry; later calls just
				// return true.
				if (!core.persistence.configCache.getReloadDynamicConfig2(installId)) {
					core.appContext.logger.log(Strings.format("V TTL for passive client has expired. (%d secs)", config.getDynamicRefreshPeriod()));
					core.persistence.configCache.setReloadDynamicConfig(installId, true);
					core.persistence.configCache.save();
				}
			} else if (Long.parseLong(config.getLastStaticRefreshTimestamp()) + (config.getStaticRefreshPeriod() * 1000) < now) {
				shouldRefresh = true;
				if (!core.persistence.configCache.getReloadStaticConfig2(installId)) {
					core.appContext.logger.log(Strings.format("G TTL for passive client has expired. (%d secs)", config.getStaticRefreshPeriod()));
					core.persistence.configCache.setReloadStaticConfig(installId, true);
					core.persistence.configCache.save();
				}
			}
		}
		
		return shouldRefresh;
	}
	
	/**
	 * Reports whether a job, a config download or a log upload is running, and keeps the network
	 * wake lock in step with that: the lock is acquired with a reason such as "job running,sending
	 * logs" and released otherwise. The log writer alone does not count as an active task.
	 */
	protected final boolean logActiveTasks() {
		boolean activeTask = false;
		
		if (jobRunning || downloadingConfig || logSendingRunning) {
			activeTask = true;
			StringBuilder reason = new StringBuilder();
			if (jobRunning) reason.append("job running,");
			if (downloadingConfig) reason.append("downloading config,");
			if (logSendingRunning) reason.append("sending logs");
			WakeLockManager.acquireNetworkWakeLock(core.context, reason.toString());
		} else {
			WakeLockManager.releaseNetworkWakeLock("Nothing to transmit");
		}
		
		return activeTask;
	}
	
	/**
	 * Takes the network wake lock without checking any flag and always returns true.
	 */
	protected final boolean useNetworkForced() {
		WakeLockManager.acquireNetworkWakeLock(core.context, "Network in use: forced");
		return true;
	}
}
