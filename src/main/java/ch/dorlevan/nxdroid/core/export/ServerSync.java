/*
 * Synchronizes one client with the server through three steps that share the `staticConfig` field.
 * `applyStaticConfig` requests the client configuration, copies its thresholds, licenses, quotas
 * and debug settings into the cached Config, and rebuilds the operator white list. `downloadJobs`
 * walks the jobs listed in that same `staticConfig`, so it can only run after a successful
 * `applyStaticConfig`. It fetches newer jobs over HTTP, or from bundled XML assets for negative
 * ids. `uploadLogPacket` either uploads one stored log packet or tells the server it cannot be
 * sent, and updates the client's expected and secured packet counters from the reply. The volatile
 * flags and `deleteUpdates` are also used by `UpdateDownloader`, which reads `cancelled`, clears
 * `updating` and removes old .apk files before writing a new one.
 */
package ch.dorlevan.nxdroid.core.export;

import android.content.res.AssetManager;

import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.model.CellInfo;
import ch.dorlevan.nxdroid.core.model.ConfigSettings;
import ch.dorlevan.nxdroid.core.model.JobTrigger;
import ch.dorlevan.nxdroid.core.model.TriggerType;
import ch.dorlevan.nxdroid.core.net.JobInfo;
import ch.dorlevan.nxdroid.core.net.NetworkException;
import ch.dorlevan.nxdroid.core.net.OperatorInfo;
import ch.dorlevan.nxdroid.core.net.PacketInfo;
import ch.dorlevan.nxdroid.core.net.QueueStatus;
import ch.dorlevan.nxdroid.core.http.HttpResponse;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.Config;
import ch.dorlevan.nxdroid.core.persistence.entities.Job;
import ch.dorlevan.nxdroid.core.persistence.entities.LogPacket;
import ch.dorlevan.nxdroid.core.persistence.entities.OperatorWhiteList;
import ch.dorlevan.nxdroid.core.persistence.entities.Session;
import ch.dorlevan.nxdroid.core.persistence.entities.SessionPart;
import ch.dorlevan.nxdroid.core.subscribers.UploadLogsSubscriber;
import ch.dorlevan.persistence.Criterion;
import ch.dorlevan.persistence.Query;
import ch.dorlevan.util.Strings;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public final class ServerSync {
	public NxCore core;
	
	public CellInfo updateInfo = null;
	/** Set by a server communication when the license or the user profile changed. */
	public boolean licenseChanged = false;
	public boolean userProfileChanged = false;
	/**
	 * Last configuration parsed by `applyStaticConfig`. It stays null until a 200 reply parses to
	 * a non-null result, and `downloadJobs` iterates its jobs list directly.
	 */
	public ConfigSettings staticConfig = null;
		
	public Thread workerThread = null;
	
	/**
	 * Read by `UpdateDownloader` after every written chunk. Once true, the copy loop stops and
	 * neither a ready nor a fail message is published.
	 */
	public volatile boolean cancelled = false;		
	public volatile boolean uploading = false;
	
	/**
	 * Set back to false by `UpdateDownloader.run` when it ends, whatever the outcome of the
	 * download.
	 */
	public volatile boolean updating = false;
	
	public volatile boolean stopped = false;
	
	/**
	 * Accepts names ending in a dot plus the given extension. With "apk", "x.apk" matches, but
	 * "apk" alone and "x.apks" do not.
	 */
	private final class ExtensionFilter implements FilenameFilter {
		  String extension = null;

		  public ExtensionFilter(String extension) {
		    this.extension = "." + extension;
		  }

		  @Override
		public final boolean accept(File directory, String name) {
		    return name.endsWith(extension);
		  }
	}

	
	public ServerSync() {
		this.core = NxCore.getInstance();	
	}
	
	// Removes previously downloaded update packages from the given directory
	void deleteUpdates(File dataDir) {
		try {
			// Only names ending in ".apk" are listed. `list` returns null when `dataDir` is not a
			// readable directory, and that case is skipped below.
			String[] files = dataDir.list(new ExtensionFilter("apk"));
			
			if(files != null) {
				for(String file : files) {
					 core.appContext.logger.log("Delete update: " + file);
					 // The boolean from `delete` is not checked, and the log line is written
					 // before the attempt.
					 new File(dataDir, file).delete();
				}
			}
		}
		catch(Exception e)
		{
			// Logging the exception can itself throw. That second failure is swallowed, so
			// `deleteUpdates` never passes an exception to its caller.
			try { core.appContext.logger.log(e); } catch (Exception ex) {}
		}
	}
	
	/**
	 * Sends the request for `nr`, records the status code, and only on 200 parses the body into
	 * `staticConfig`. A parse that yields null leaves every stored setting unchanged. Any other
	 * status is only written to the error log, and an IOException from sending propagates to the
	 * caller.
	 */
	public final void applyStaticConfig(Client forClient, String nr) throws IOException {
		core.appContext.logger.log("Processing static config");		
		String installId = forClient.getInstallId();
		
		HttpResponse response = core.services.networkServices.requestSender
				.sendRequest(nr);
		
		// The code is stored before it is checked, so failed replies are recorded as well.
		SettingsStore.setLastServerResponseCode(response.statusCode);		
		
		if (response.statusCode == 200) {
			staticConfig = core.services.networkServices.holder.responseParser.parseClientConfig(response.body);
			if (staticConfig != null) {
				// All settings are written onto the cached Config for this install id and
				// persisted together after every field has been set.
				Config config = core.persistence.configCache.getConfig(installId);
				config.setStaticRefreshPeriod(staticConfig.staticRefreshPeriod);
				
				Integer newRadioUploadThreshold = staticConfig.radioUploadThreshold;
				
				Integer newRadioDownloadThreshold = staticConfig.radioDownloadThreshold;
				
				Integer newIpDownloadThreshold = staticConfig.ipDownloadThreshold;
				
				Integer newIpUploadThreshold = staticConfig.ipUploadThreshold;
						
				// License-change handling only runs when both stored licenses are already set, and
				// then only when either one differs from the value in the new static config.
				if(config.getActiveLicense() != null && config.getPassiveLicense() != null)
					if (config.getActiveLicense() != staticConfig.activeLicense
							|| config.getPassiveLicense() != staticConfig.passiveLicense) {
						
						// The passive session is tagged with ChangeLicense only when the stored
						// last known version is non-empty and equals the running version string.
						// When no version is stored yet, or the stored one differs from the
						// running version, nothing is tagged.
						String lastKnownVersion = SettingsStore.getLastKnownVersion();
						if (lastKnownVersion != null
								&& lastKnownVersion.length() > 0
								&& SettingsStore.getLastKnownVersion().equals(NxCore.getVersionString())) {
							
							// A failure while tagging is logged and does not stop the rest of the
							// config from being applied.
							try {
								Session session = core.persistence.sessionManager
										.claimPassiveSession();
																
								core.persistence.sessionManager.setPartTrigger(
										session, 
										TriggerType.ChangeLicense);
	
							} catch (Exception ex) {
								core.appContext.logger.log(ex);

							}
						}
					}
					
				// GENERAL 
				config.setActivityRadioUploadThreshold(newRadioUploadThreshold);
				config.setActivityRadioDownloadThreshold(newRadioDownloadThreshold);
				config.setActivityIpUploadThreshold(newIpUploadThreshold);
				config.setActivityIpDownloadThreshold(newIpDownloadThreshold);
				
				config.setActiveLicense(staticConfig.activeLicense);
				config.setActiveIpPcap(staticConfig.activeIpPcap);
				config.setActiveLayer3Pcap(staticConfig.activeLayer3Pcap);
				config.setPassiveLicense(staticConfig.passiveLicense);
				// `automaticUpdate` is stored as its string form, or as null when the server sent
				// none.
				config.setVersionMetadata(staticConfig.automaticUpdate != null ? staticConfig.automaticUpdate.toString() : null);
				config.setVersionFileUrl(staticConfig.versionFileUrl);
				config.setVersionNumber(staticConfig.version);
				
				// Gps quota settings
				Boolean gpsQuotaEnabled = staticConfig.gpsQuotaEnabled;
				Integer hourQuota = staticConfig.gpsHourQuota;
				Integer dayQuota = staticConfig.gpsDayQuota;
				Integer lowBatteryModeValue = staticConfig.gpsLowBatteryValue;
				config.setGpsQuotaEnabled(gpsQuotaEnabled);
				config.setGpsHourQuota(hourQuota);
				config.setGpsDayQuota(dayQuota);
				config.setGpsLowBatteryValue(lowBatteryModeValue);
				
				// Heat map requests parameters
				config.setAllowHeatMapRequests(staticConfig.allowHeatMapRequests);
								
				// User profile and battery drain event params
				config.setUserProfile(String.valueOf(staticConfig.userProfile));
				config.setBatteryDrainageEventPercentage(staticConfig.batteryDrainageEventPercentage);
				config.setBatteryDrainageEventPeriod(staticConfig.batteryDrainageEventPeriod);
				
				// SMS control
				config.setSmsSessionDuration(staticConfig.smsSessionDuration);
								
				core.persistenceStore.configs.cache(config);
				core.persistence.configCache.save();
				
				// Server debug settings are applied only when the local debug level is non-zero.
				// At level 0 the server value is ignored and only a log line records that.
				int currentDl = SettingsStore.getDebugLogLevel();
				if (currentDl != 0) {
					// When the server sends a different level, logging, file logging, debug logs,
					// the cache manager and profile activation are all switched off first. Only
					// then is the new level stored, so the level branches below start from that
					// reset state.
					if (staticConfig.debugLevel != null && staticConfig.debugLevel.intValue() != SettingsStore.getDebugLogLevel()) {
						// just flush everything and reset config
						core.log.applySettings(false, false);
						core.appContext.setFileLoggingEnabled(false);
						SettingsStore.setDebugLogs(false);
						core.cacheManager.setEnabled(false);
						SettingsStore.setProfileActivated(false);
						
						SettingsStore.setDebugLogLevel(staticConfig.debugLevel.intValue());
					}
					
					// Level 1 turns file logging on. If the server sent a profile flag, it stores
					// that flag and enables the cache manager to match it.
					if(SettingsStore.getDebugLogLevel() == 1) {
						
						if(staticConfig.profileActivated != null) {
							SettingsStore.setProfileActivated(staticConfig.profileActivated);
							core.cacheManager.setEnabled(SettingsStore.getProfileActivated());
						}
						
						core.appContext.setFileLoggingEnabled(true);
					}
					
					// Level 2 only stores the default profile flag and the diagnostic log
					// duration, each when present. File logging is not touched on this path.
					if (SettingsStore.getDebugLogLevel() == 2) {
						if(staticConfig.profileActivated != null) {
							SettingsStore.setProfileDefaultActivated(staticConfig.profileActivated);
						}
						
						if(staticConfig.diagnosticLogSeconds != null) {
							SettingsStore.setDiagnosticLogSeconds(staticConfig.diagnosticLogSeconds.longValue());
						}
					}
				} else {
					core.appContext.logger.log(
							String.format(
									"DEBUG_LEVEL server update avoided because current level is %s",
									NxConfig.debugLevelToString(0)));
				}
				
				core.appContext.logger.log("Processing operator white list");
				// Holding the store lock makes removing the old list and inserting the new one a
				// single step for any other code that synchronizes on `persistenceStore`.
				synchronized (core.persistenceStore) {
					String thisInstallId = forClient.getInstallId();
					
					// Remove old list
					OperatorWhiteList clearWhiteList = core.persistenceStore.operatorWhiteLists
							.createEntity();
					clearWhiteList.setInstallId(thisInstallId);

					List<OperatorWhiteList> oldWhiteList = core.persistenceStore.operatorWhiteLists
							.findReferences(clearWhiteList);

					for (OperatorWhiteList o : oldWhiteList) {
						core.persistenceStore.operatorWhiteLists
								.deleteById(o);
					}

					core.persistenceStore.operatorWhiteLists
							.discard(clearWhiteList);
					
					// Fill new list
					Boolean gotList = staticConfig.operatorWhiteListEnabled;
					// The enabled flag is stored even when it is false, while the list below is
					// filled only when it is true.
					core.persistence.configCache.setOperatorWhiteList(thisInstallId, gotList);
					
					if(gotList) {
						for (OperatorInfo nwInfo : staticConfig.operators) {
							OperatorWhiteList allow = core.persistenceStore.operatorWhiteLists
									.createEntity();
	
							allow.setInstallId(thisInstallId);
							allow.setResourceId(nwInfo.id);
							allow.setOperatorDisplayName(nwInfo.displayName);
							// MCC and MNC arrive as strings and are parsed with `Integer.valueOf`.
							// A non-numeric value throws NumberFormatException out of
							// `applyStaticConfig`, while the lock is released as the exception
							// leaves the block.
							allow.setMcc(Integer.valueOf(nwInfo.operatorCountry));
							allow.setMnc(Integer.valueOf(nwInfo.operatorCode));
							allow.setOperatorFullName(nwInfo.fullName);
	
							core.persistenceStore.operatorWhiteLists
									.cache(allow);
							core.persistenceStore.operatorWhiteLists
									.discard(allow);
						}
					}
					
					// Reset network id cache
					core.persistence.operatorWhiteListCache.loadOperatorWhiteList(thisInstallId);
				}
			}
		} else {
			// Every non-200 code, 503 included, is only logged here, and `staticConfig` keeps its
			// previous value.
			core.appContext.errorLogger.log(Strings.format(
					"Unexpected error code %d while getting static config",
					response.statusCode));

			if (response.body != null) {
				core.appContext.errorLogger.log(response.body);

			}
		}
	}
	
		
	/**
	 * Fetches each job from `staticConfig.jobs` that is missing locally or whose server
	 * `lastUpdate` sorts after the stored timestamp. Returns true when at least one job was due,
	 * even if its download then failed. Returns false as soon as the thread is found interrupted.
	 */
	public final boolean downloadJobs(Client forClient) {
		boolean somethingChanged = false;
		
		for(JobInfo job : staticConfig.jobs) {
			Job jobFilter = core.persistenceStore.jobs.createEntity();												
			jobFilter.setInstallId(forClient.getInstallId());
			
			jobFilter.setJobId(job.id);								
			
			Job oldJob = core.persistenceStore.jobs.findById(jobFilter);
			
			if(oldJob != null) {											
				String oldTimestamp = oldJob.getTimestamp();										
				String newTimestamp = job.lastUpdate;
				
				// The timestamps are compared as strings with `compareTo`, so "0009" sorts before
				// "0010", but "9" sorts after "10". Both sides need the same fixed-width format
				// for the order to hold.
				boolean shouldUpdate = oldTimestamp.compareTo(newTimestamp) < 0;
				
				core.appContext.logger.log(Strings.format("%s %s <-> %s - Update job: %s", 
						oldJob.getName(), 
						oldTimestamp, 
						newTimestamp, 
						shouldUpdate));
			}
						
			// Same test as `shouldUpdate` above, extended to the case where no job is stored yet.
			if (oldJob == null || oldJob.getTimestamp().compareTo(job.lastUpdate) < 0) {
				somethingChanged = true;
				
				try {
					
					HttpResponse jobResponse;
					
					// Non-negative ids are fetched from the server with the client's
					// authorization. Negative ids name a bundled asset: id -3 reads "job_-3.xml".
					if(job.id >= 0) {
						jobResponse = core.services.networkServices.requestSender.sendAuthorizedRequest(forClient, job.jobDetailsUrl);
					}
					else {
						// Load job from assets
						// Fake an empty response 
						jobResponse = new HttpResponse();
						// Only a successful parse sets the status to 200. After a parse or
						// transform failure, which is logged, the response falls through to the
						// branches below with whatever status it was created with.
						try {
							String assetJobName = "job_" + job.id + ".xml";
							AssetManager as = core.context.getAssets();
														
							
							DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
							// A missing asset makes `open` throw IOException, which skips this job
							// through the outer catch. The finally closes the stream even when
							// parsing fails.
							InputStream assetStream = as.open(assetJobName);
							Document document;
							try {
								document = factory.newDocumentBuilder().parse(assetStream);
							} finally {
								assetStream.close();
							}
							
							// The parsed asset is serialized back to a string through a default
							// Transformer, so `buildJob` receives an XML string body just as it
							// does for a server reply.
							Transformer transformer = TransformerFactory.newInstance().newTransformer();
							StringWriter writer = new StringWriter();
							StreamResult result = new StreamResult(writer);
							
							transformer.transform(new DOMSource(document), result);	
							
							jobResponse.statusCode = 200;
							jobResponse.body = result.getWriter().toString();
						}
						catch(SAXException ex1) {
							try { core.appContext.logger.log(ex1); } catch (Exception ex2) {}
						}
						catch(ParserConfigurationException ex1) {
							try { core.appContext.logger.log(ex1); } catch (Exception ex2) {}
						}
						catch(TransformerConfigurationException ex1) {
							try { core.appContext.logger.log(ex1); } catch (Exception ex2) {}
						}
						catch(TransformerFactoryConfigurationError ex1) {
							try { core.appContext.logger.log(ex1); } catch (Exception ex2) {}
						}
						catch(TransformerException ex1) {
							try { core.appContext.logger.log(ex1); } catch (Exception ex2) {}
						}
						
					}
										
					if(jobResponse.statusCode == 200) {
						Job newJob = core.services.networkServices.holder.jobFactory.buildJob(forClient, job, jobResponse.body);
						if(newJob != null) {
							core.appContext.logger.log("Downloaded job " + newJob.getJobId() + ": " + newJob.getName());
						}
						
						core.persistenceStore.jobs.discard(newJob);
						
					}
					else if(jobResponse.statusCode == 503) {					
						throw new NetworkException();
					}
					else {
						core.appContext.errorLogger.log("Unexpected error code downloading job: " + jobResponse.statusCode);					
					}
					
				} catch (IOException e) {
					// An IOException for one job is logged by id, and the loop moves on to the
					// next job.
					core.appContext.logger
							.log(Strings.format(
									"Error downloading job %d",
									job.id));
				}
			}					
			
			// The lookup entities are discarded on every iteration, including those where nothing
			// was downloaded.
			core.persistenceStore.jobs.discard(jobFilter);
			if(oldJob != null) {
				core.persistenceStore.jobs.discard(oldJob);
			}					
			
			// Interruption is checked once per job, after that job is fully handled. The early
			// exit reports false even if earlier jobs changed.
			if (Thread.currentThread().isInterrupted()) {
				return false;
			}
		}
		
		return somethingChanged;
	}
	
	/**
	 * Loads the stored packet for `packetId` and drops it as invalid when its trigger type is
	 * disallowed by the config or one of its session parts ends before it starts. It then either
	 * uploads the zip and notifies the server (status ONE or TWO), or tells the server the packet
	 * is unrecoverable (missing, THREE or FOUR). Exceptions are caught and logged, and the ended
	 * message is published on every path. Returns true when a notice got a 200 or 442 reply.
	 */
	public final boolean uploadLogPacket(Client forClient, final int packetId) {
		boolean anythingSent = false;
		// Stays Unknown when no packet is stored. It is the trigger reported in both subscriber
		// messages.
		JobTrigger sessionTrigger = JobTrigger.Unknown;
		
		core.appContext.logger.log(Strings.format(
			    "Starting log upload: %d",
			    packetId));
		
		// Load packet info
		LogPacket packet = core.persistenceStore.logPackets.createEntity();
		packet.setInstallId(forClient.getInstallId());
		packet.setPacketId(packetId);
		// The entity holding the install id and packet id acts as the lookup key. A null result
		// means no stored packet, which leads to the unrecoverable notice below.
		packet = core.persistenceStore.logPackets.findById(packet);
					
		if (packet != null) {
			sessionTrigger = packet.getSessionTrigger();
		}
		
		core.subscribers.uploadLogsSubscriber.publish(UploadLogsSubscriber.Message.MSG_UPLOAD_STARTED, sessionTrigger, 1);
		
		try {
			
			Config config = core.persistence.configCache.getConfig(forClient.getInstallId());
			
			boolean passivesAllowed = config.getPassiveSessionsAllowed();
			boolean feedbackAllowed = config.getFeedbackSessionsAllowed();
			boolean onebuttonAllowed = config.getOneButtonTestAllowed();															
			
			// should delete only if packet information is available
			boolean isDataValid = true;
			
			// Validation runs only for an existing packet that is not already in THREE and whose
			// user profile compares equal, using ==, to the config's user profile url. Otherwise
			// `isDataValid` stays true.
			if (packet != null && packet.getStatus() != LogPacket.PacketStatus.THREE && //if is already waiting for delete don't do it again
					packet.getUserProfile() == config.getUserProfileUrl()) {

				if (packet.getSessionTrigger() == JobTrigger.Passive && !passivesAllowed) {
					core.appContext.logger.log(
							Strings.format( "Passive sessions not allowed in this mode"));
					isDataValid = false;
				}

				if (packet.getSessionTrigger() == JobTrigger.Feedback && !feedbackAllowed) {
					core.appContext.logger.log(
							Strings.format( "Feedback sessions not allowed in this mode"));
					isDataValid = false;
				}
				
				if (packet.getSessionTrigger() == JobTrigger.Onebutton && !onebuttonAllowed) {
					core.appContext.logger.log(
							Strings.format( "One button sessions not allowed in this mode"));
					isDataValid = false;
				}
			
				// Selects the session's parts whose status is not Logging. A single part with
				// start after end, for example 120 to 90, marks the whole packet invalid.
				Query partQuery = new Query();
				Criterion<SessionPart> criterion = core.persistenceStore.sessionParts.newCriteria();
				partQuery.addAndCondition(criterion.equalTo(SessionPart.INSTALL_ID, packet.getInstallId()));
				partQuery.addAndCondition(criterion.equalTo(SessionPart.SESSION_ID, packet.getSessionId()));
				partQuery.addAndCondition(criterion.notEqualTo(SessionPart.STATUS, Integer.valueOf(Session.Status.toCode(Session.Status.Logging))));

				boolean hasInvalidPart = false;
				Iterator<SessionPart> parts = core.persistenceStore.sessionParts.find(partQuery).iterator();
				while (parts.hasNext()) {
					SessionPart part = parts.next();
					// Validate packet time range
					if (part.getStartSec() > part.getEndSec()) {
						// there is an invalid part inside this session
						hasInvalidPart = true;
						
						break;
					}
				}
				
				if(hasInvalidPart){
					core.appContext.logger.log(
							Strings.format( "PacketId: %d from and invalid session %d part FROM %s - %s",									
									packetId,
									packet.getSessionId(),
									packet.getBeginTimestamp(),
									packet.getEndTimestamp()));
					isDataValid = false;
				}
			}
			
			boolean shouldDelete = !isDataValid;			
			
			//
			// Invalid data detected
			//
			if (shouldDelete) {					
				core.appContext.logger.log(
						Strings.format( "Promoting log packet to waitingZipDelete. PacketId: %d - SessionTrigger: %s", 
								packetId, 
								JobTrigger.toLabel(packet.getSessionTrigger())));
				
				// An invalid packet is not sent. At most one matching row in status ONE and one in
				// TWO are moved to THREE. `packet` is then cleared, so the status below reads 0
				// and the server receives an unrecoverable notice instead.
				synchronized (core.persistenceStore) {
					// mark packet to delete
					LogPacket firstFilter = core.persistenceStore.logPackets.createEntity();
					firstFilter.setStatus(LogPacket.PacketStatus.ONE);
					firstFilter.setInstallId(forClient.getInstallId());
					firstFilter.setPacketId(packetId);
					List<LogPacket> firstMatches = core.persistenceStore.logPackets.findReferences(firstFilter);
					// Only the first match is changed, and the filter entity is discarded whether
					// or not a row matched.
					if (firstMatches.size() > 0) {
						LogPacket toDelete = firstMatches.get(0);
						core.appContext.logger.log("Marked for deletion: " + toDelete.getZipPath());
						toDelete.setStatus(LogPacket.PacketStatus.THREE);
						core.persistenceStore.logPackets.cache(toDelete);
					}
					core.persistenceStore.logPackets.discard(firstFilter);
									
					// if there is other track with same id mark that too
					LogPacket secondFilter = core.persistenceStore.logPackets.createEntity();
					secondFilter.setStatus(LogPacket.PacketStatus.TWO);
					secondFilter.setInstallId(forClient.getInstallId());
					secondFilter.setPacketId(packetId);
					List<LogPacket> secondMatches = core.persistenceStore.logPackets.findReferences(secondFilter);
					if (secondMatches.size() > 0) {
						LogPacket toDelete = secondMatches.get(0);
						core.appContext.logger.log("Marked for deletion: " + toDelete.getZipPath());
						toDelete.setStatus(LogPacket.PacketStatus.THREE);
						core.persistenceStore.logPackets.cache(toDelete);
					}
					core.persistenceStore.logPackets.discard(secondFilter);
					
					packet = null;
				}
			}
								
			// A missing or dropped packet counts as status 0.
			int status = packet != null ? packet.getStatus() : 0;
			
			if (status == 0 ||
				status == LogPacket.PacketStatus.THREE ||
				status == LogPacket.PacketStatus.FOUR) {
				
				// If there's no entry or the status has the "0/3/4" values,
				// inform server that the packet won't be transferred
				core.appContext.logger.log("Starting notification of unrecoverable packet");

				// Without a packet, only the id and `recoverable=false` are sent. License, session
				// type and part trigger stay unset, and both name fields are sent empty.
				PacketInfo packetInfo = new PacketInfo();
				packetInfo.packetId = packetId;
				packetInfo.recoverable = false;

				if (packet != null) {
					packetInfo.license = packet.getLicense();
					packetInfo.sessionType = packet.getSessionTrigger();
					// The part trigger is mapped between the two enum types by constant name. A
					// name missing from TriggerType makes `valueOf` throw
					// IllegalArgumentException, which the general catch logs.
					packetInfo.partTrigger = packet.getPartTrigger() != null ? TriggerType.valueOf(packet.getPartTrigger().name()) : null;
				}
				packetInfo.sessionTypeName = "";
				packetInfo.sessionTriggerName = "";

				HttpResponse notifyResponse = core.services.networkServices.requestSender.sendPacket(forClient, packetInfo);

				// On 200, the queue status in the reply updates the client's expected and secured
				// packet ids. `forClient` is replaced by what the registry returns, so later log
				// lines read the new values.
				if (notifyResponse.statusCode == 200) {
					QueueStatus status1 = core.services.networkServices.holder.queueStatusParser.parseQueueStatus(notifyResponse.body);

					forClient = core.persistence.clientRegistry
							.updateExpectedPacketId(forClient, status1.expectedMsgIdInQueue
									.intValue());

					forClient = core.persistence.clientRegistry
							.updateSecuredPacketId(forClient, status1.securedMsgCount
									.intValue());

					core.appContext.logger
							.log(Strings.format(
									"Notified unrecoverable packet. Id: %s",
									packetId));
				} else if (notifyResponse.statusCode == 503) {
					throw new NetworkException();
				} else if (notifyResponse.statusCode == 442) {
		    		 QueueStatus status1 = core.services.networkServices.holder.queueStatusParser.parseQueueStatus(notifyResponse.body);
		    		 
		    		 forClient = core.persistence.clientRegistry.updateExpectedPacketId(forClient, status1.expectedMsgIdInQueue.intValue());
		    		 forClient = core.persistence.clientRegistry.updateSecuredPacketId(forClient, status1.securedMsgCount.intValue());
		    		 
		    		 core.appContext.logger.log(Strings.format( "Unexpected unrecoverable package: %d, ExpectedPacket: %d, SecuredPacket: %d", packetId, forClient.getExpectedPacketId(), forClient.getSecuredPacketId()));
		    		 		                         
		                if(notifyResponse.body != null)
		                {
		                	core.appContext.logger.log(notifyResponse.body);
		                }
			    } 
				else if(notifyResponse.statusCode == 447){
					// A 447 reply blacklists the client, starts the zip deleter agent and then
					// leaves through an IOException that the outer catch only logs.
					core.persistence.clientRegistry.blacklistClient(forClient);					
					
					core.coreTasks.serviceLogic.startZipDeleterAgent();
					
					throw new IOException(Strings.format("Client %s was blacklisted", forClient.getInstallId()));					
				}
				else {
					throw new IOException(Strings.format(
							"Unexpected result code notifying unrecoverable packet: %s",
							notifyResponse.statusCode));
				}
				
				core.appContext.logger.log("Finished notification of unrecoverable packet");
				anythingSent = true;
			}
			//
			// Packets with status ONE or TWO are uploaded again
			else if (status == LogPacket.PacketStatus.ONE
					|| status == LogPacket.PacketStatus.TWO) {
				core.appContext.logger.log("Starting packet upload");
				
				// First upload the packet data
				HttpResponse uploadResponse = core.services.networkServices.requestSender
						.uploadLogs(forClient, packet, new File(packet.getZipPath()));

				if (uploadResponse.statusCode != 200) {
					// A 413 reply moves the packet to THREE, so the next attempt for this id sends
					// an unrecoverable notice instead of uploading again.
					if (uploadResponse.statusCode == 413) {
						// mark packet to delete
						core.persistence.logPacketStore.setPacketStatus(packet, LogPacket.PacketStatus.THREE);						
					}

					throw new IOException(Strings
							.format(
									"Error %s uploading log packet",
									uploadResponse.statusCode));
				}

				// Now notify server about the upload
				PacketInfo packetInfo = new PacketInfo();
				packetInfo.packetId = packet.getPacketId();
				packetInfo.recoverable = true;
				packetInfo.sessionType = packet.getSessionTrigger();
				packetInfo.license = packet.getLicense();
				packetInfo.partTrigger = packet.getPartTrigger() != null ? TriggerType.valueOf(packet.getPartTrigger().name()) : null;

				// The begin and end timestamps are stored as millisecond strings and formatted
				// with `dateTimeFormat` into the two name fields. A non-numeric value throws
				// NumberFormatException, which the general catch logs.
				Long timestamp = Long.parseLong(packet
						.getBeginTimestamp());
				packetInfo.sessionTypeName = core.eventServices.dateTimeFormat
						.format(new Date(timestamp.longValue()));

				timestamp = Long.parseLong(packet.getEndTimestamp());

				packetInfo.sessionTriggerName = core.eventServices.dateTimeFormat
						.format(new Date(timestamp.longValue()));

				core.appContext.logger.log("Starting packet notification");
				HttpResponse notifyResponse = core.services.networkServices.requestSender.sendPacket(forClient, packetInfo);

				if (notifyResponse.statusCode == 200) {

					QueueStatus status1 = core.services.networkServices.holder.queueStatusParser.parseQueueStatus(notifyResponse.body);
					
					// Only a 200 reply moves the packet to TWO. After a 442 reply the packet keeps
					// its current status.
					core.persistence.logPacketStore.setPacketStatus(packet, 
							LogPacket.PacketStatus.TWO);						
					
					forClient = core.persistence.clientRegistry.updateExpectedPacketId(forClient, status1.expectedMsgIdInQueue
									.intValue());
		
					forClient = core.persistence.clientRegistry.updateSecuredPacketId(forClient, status1.securedMsgCount.intValue());
					
					core.appContext.logger.log(Strings.format( "Uploaded packet to server. InstallId: %s, UserID: %s, PacketId: %d, ExpectedPacket: %d, SecuredPacket: %d",
		                    packet.getInstallId(),
		                    forClient.getUserId(),
		                    packet.getPacketId(),
		                    forClient.getExpectedPacketId(),
		                    forClient.getSecuredPacketId()));
				} else if (notifyResponse.statusCode == 503) {
					if (notifyResponse.body != null) {
						core.appContext.logger.log(notifyResponse.body);

					}

					throw new NetworkException();
				} else if (notifyResponse.statusCode == 442) {
					QueueStatus status1 = core.services.networkServices.holder.queueStatusParser.parseQueueStatus(notifyResponse.body);

					forClient = core.persistence.clientRegistry
							.updateExpectedPacketId(forClient, status1.expectedMsgIdInQueue
									.intValue());
					forClient = core.persistence.clientRegistry
							.updateSecuredPacketId(forClient, status1.securedMsgCount
									.intValue());

					core.appContext.logger
							.log(Strings
									.format(
											"Uploaded packet but was unexpected: %d, ExpectedPacket: %d, SecuredPacket: %d",
											packet.getPacketId(), forClient
													.getExpectedPacketId(),
											forClient.getSecuredPacketId()));
					if (notifyResponse.body != null) {
						core.appContext.logger.log(notifyResponse.body);
					}
				} else {
					if (notifyResponse.body != null) {
						core.appContext.logger.log(notifyResponse.body);
					}
					
					throw new IOException(Strings.format(
							"Unexpected result code: %s",
							notifyResponse.statusCode));
				}

				core.appContext.logger.log("Finished packet upload");											
				anythingSent = true;
			}
												
		} catch (NetworkException ex) {
			// A NetworkException, raised on 503 replies, is logged as the server being temporarily
			// unavailable. IOExceptions and other exceptions are logged with logger failures
			// ignored, so the method itself does not throw them.
			core.appContext.logger
					.log("Communication aborted due to server temporary unavailable");
		} catch (IOException ex) {
			try {
				core.appContext.logger.log(ex);
			} catch (Exception logEx) {
			}
		} catch (Exception ex) {
			try {
				core.appContext.logger.log(ex);
			} catch (Exception logEx) {
			}
		}		
		
		// Published after every path, including the catches, so listeners always see the end of an
		// upload attempt.
		core.subscribers.uploadLogsSubscriber.publish(UploadLogsSubscriber.Message.MSG_SERVER_PROCESS_LOG_ENDED, sessionTrigger, null);
		core.appContext.logger.log("Finished log upload");
		
		return anythingSent;
	}
}
