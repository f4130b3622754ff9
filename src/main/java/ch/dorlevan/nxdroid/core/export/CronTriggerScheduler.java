/*
 * Decides when cron-style job triggers for the current client fire, and starts the jobs that are
 * due. loadJobs builds a CronSchedule per job id from the stored trigger text and any persisted
 * next-execution time. nextExecutionTime searches forward for the earliest matching minute over
 * all jobs and records each job's result in the job random store. executeDueJobs checks whether
 * the current minute matches an entry and, after network, call, battery and SMS permission checks,
 * starts the job. Entries with randomized fields read the stored last and next execution times so
 * they fire once per randomized period, and all public methods synchronize on the instance.
 */
package ch.dorlevan.nxdroid.core.export;

import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.model.JobTrigger;
import ch.dorlevan.nxdroid.core.model.ServiceType;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.Config;
import ch.dorlevan.nxdroid.core.persistence.entities.Job;
import ch.dorlevan.nxdroid.core.persistence.entities.JobRandom;
import ch.dorlevan.nxdroid.core.jobs.specs.TestSpec;
import ch.dorlevan.nxdroid.core.util.CronSchedule;
import ch.dorlevan.nxdroid.core.util.CronSchedule.CronEntry;
import ch.dorlevan.nxdroid.core.util.CronSchedule.TimeField;
import ch.dorlevan.nxdroid.core.util.PermissionChecks;
import ch.dorlevan.util.DateFormats;
import ch.dorlevan.util.Strings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class CronTriggerScheduler {

	private NxCore core = NxCore.getInstance();
	/**
	 * Cron schedule per job id; loadJobs replaces it, and both nextExecutionTime and
	 * executeDueJobs iterate it.
	 */
	private HashMap<Integer, CronSchedule> jobTriggers;
	/**
	 * Time of the last scheduled start; while the current minute, hour and day of year equal it,
	 * executeDueJobs returns without running anything, then clears it.
	 */
	private Date lastExecutedAt;
	/**
	 * Scratch calendar for the same-minute comparison, only used inside the synchronized
	 * executeDueJobs.
	 */
	private Calendar calendar;
	/**
	 * Makes the same-minute log line appear once per blocked minute instead of on every call.
	 */
	private boolean sameMinuteLogPending;	
	
	public CronTriggerScheduler(Client currentClient) {
		this.jobTriggers = new HashMap<Integer, CronSchedule>();
		this.lastExecutedAt = null;
		this.calendar = new GregorianCalendar();
		this.sameMinuteLogPending = true;	
		// The map is filled at once; the reschedule request inside loadJobs is skipped while core
		// tasks or service logic are not yet available.
		loadJobs(currentClient);
	}

	/**
	 * Calculates at which time the next trigger becomes active. Returns Long.MaxValue (the maximum
	 * long value) if no valid trigger could be found.
	 */
	public final synchronized long nextExecutionTime(Date currentDateTime) {
		// Shift current date to server time, to ease checking.
		long minExecutionTime = Long.MAX_VALUE;
		// Without a current client, stored random state is neither read nor written, so randomized
		// entries are searched like plain ones.
		Client client = this.core.persistence.clientRegistry.getCurrentClient();
		for (Map.Entry<Integer, CronSchedule> entry : this.jobTriggers.entrySet()) {
			// Last and next execution of randomized jobs.
			Long lastExecution = null;
			Long nextExecution = null;
			if (client != null && hasRecurrence(entry.getValue())) {
				JobRandom jobRandom = this.core.persistence.jobRandomStore.findJobRandom(client.getInstallId(), entry.getKey());
				if (jobRandom != null) {
					lastExecution = jobRandom.getLastExecution();
					nextExecution = jobRandom.getNextExecution();
				}
			}
			
			Long earliestTrigger = null;
			for (CronEntry cronEntry : entry.getValue().entries) {
				Calendar serverCalendar = new GregorianCalendar();
				int offsetinMs = 0;
				Date dateToCheck = currentDateTime;
				// The entry offset is in minutes; shifting the instant makes the device-zone
				// calendar fields read the wall time of that offset. Example: device zone UTC+1
				// without DST gives offsetinMs 3,600,000, and offset 120 gives now - 3,600,000 +
				// 7,200,000, one hour ahead.
				if (cronEntry.offset != null) {
					offsetinMs = serverCalendar.get(Calendar.ZONE_OFFSET) + serverCalendar.get(Calendar.DST_OFFSET);
					dateToCheck = new Date(currentDateTime.getTime()
							- offsetinMs + cronEntry.offset * (60*1000));
				}
				Calendar offsetCalendar = new GregorianCalendar();
				// The last execution is shifted the same way so its month, day and hour compare in
				// the entry's time frame.
				if (lastExecution != null) {
					Date lastExecutedAt = new Date(lastExecution);
					if (cronEntry.offset != null) {
						lastExecutedAt = new Date(lastExecutedAt.getTime() - offsetinMs
								+ cronEntry.offset * (60*1000));
					}
					offsetCalendar.setTime(lastExecutedAt);
				}
				
				serverCalendar.setTime(dateToCheck);
				Long executionTime = null;
				// A randomized entry keeps its stored next execution while that is still in the
				// future; once passed, the entry draws new random values and the search below runs
				// on them.
				if (!cronEntry.randomizedFields.isEmpty() && nextExecution != null) {
					if (nextExecution > currentDateTime.getTime()) {
						executionTime = nextExecution;
					} else {
						cronEntry.randomize();
					}
				}
				if (executionTime == null) {				
					Calendar calendar = new GregorianCalendar();
					int year = serverCalendar.get(Calendar.YEAR);
					// Nested search over the years from CronEntry.range(year, year+1), then
					// months, days, hours and minutes; each level first sets the calendar to the
					// last element of the next list and skips the branch if even that is before
					// the checked time.
					for (int checkYear : CronEntry.range(year, year+1)) {
						for (int checkMonth : cronEntry.months) {
							calendar.set(checkYear, checkMonth, cronEntry.days.get(cronEntry.days.size()-1));
							// With DAYS randomized, a month equal to the last execution's month is
							// skipped, so the entry does not fire again in that month.
							if (calendar.compareTo(serverCalendar) >= 0
									&& (lastExecution == null || !cronEntry.randomizedFields.contains(TimeField.DAYS)
											|| offsetCalendar.get(Calendar.MONTH) != checkMonth)) {
								for (int checkDay : cronEntry.days) {							
									calendar.set(checkYear, checkMonth, checkDay);
									// With HOURS randomized, the day of month of the last
									// execution is skipped.
									if (calendar.compareTo(serverCalendar) >= 0
											&& (lastExecution == null || !cronEntry.randomizedFields.contains(TimeField.HOURS)
													|| offsetCalendar.get(Calendar.DAY_OF_MONTH) != checkDay)) {
										// DAY_OF_WEEK runs Sunday=1 to Saturday=7; subtracting one
										// and mapping 0 to 7 gives Monday=1 to Sunday=7, e.g.
										// Sunday 1 becomes 0 and then 7.
										int weekday = calendar.get(GregorianCalendar.DAY_OF_WEEK) - 1; // using ISO 8601 (Sunday is not "0" like with Java Calendar obj)
										weekday = weekday == 0 ? 7 : weekday;
										if (cronEntry.weekdays.contains(weekday)) {
											for (int checkHour : cronEntry.hours) {											
												calendar.set(checkYear, checkMonth, checkDay, checkHour,
														cronEntry.minutes.get(cronEntry.minutes.size()-1), 0);										
												// With MINUTES randomized, the hour of the last
												// execution is skipped.
												if (calendar.compareTo(serverCalendar) >= 0
												&& (lastExecution == null || !cronEntry.randomizedFields.contains(TimeField.MINUTES)
												|| offsetCalendar.get(Calendar.HOUR_OF_DAY) != checkHour)) {
													for (int checkMin : cronEntry.minutes) {
														calendar.set(checkYear, checkMonth, checkDay, checkHour, checkMin, 0);
														// Strictly later than the checked time, so a minute
														// that has already begun is never returned as the
														// next execution.
														if (calendar.compareTo(serverCalendar) > 0) {
															executionTime = calendar.getTimeInMillis();
															// Undo the shift to get a real instant: add the zone
															// offset back and subtract the entry offset.
															if (cronEntry.offset != null) {
																executionTime = executionTime + offsetinMs
																		- (cronEntry.offset * (60*1000));
															}
															SimpleDateFormat format = DateFormats.createFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
															NxCore.getInstance().appContext.errorLogger.log("CronTrigger: Job id " + entry.getKey() 
																	+ " next execution at " + format.format(new Date(executionTime)));
															break;
														}
													}										
												}
												// Each level breaks on the first hit, so the first
												// match in iteration order is kept for this entry.
												if (executionTime != null) {
													break;
												}
											}
										}
									}
									if (executionTime != null) {
										break;
									}
								}
							}
							if (executionTime != null) {
								break;
							}
						} // for (int checkMonth...)
						if (executionTime != null) {
							break;
						}
					} // for (int checkYear...)
				}
				// Keeps the earliest time over all entries of this job.
				if (executionTime != null) {
					if (earliestTrigger == null) {
						earliestTrigger = executionTime;
					} else {
						earliestTrigger = Math.min(earliestTrigger, executionTime);
					}
				} // if (executionTime != null)
			} // for (CronEntry cronEntry...)
			Date nextTrigger = earliestTrigger == null ? null : new Date(earliestTrigger);
			// The job's earliest time is stored as its next execution, which later calls read back
			// for randomized entries.
			if (client != null && nextTrigger != null) {
				if (nextExecution != null && nextExecution > currentDateTime.getTime()) {
					this.core.persistence.jobRandomStore.saveJobRandom(client.getInstallId(), entry.getKey(),
							null, nextTrigger.getTime());
				} else {
					this.core.persistence.jobRandomStore.saveJobRandom(client.getInstallId(), entry.getKey(),
							null, nextTrigger.getTime());
				}
			}
			// A job with no match in the searched years adds nothing; if no job matches,
			// Long.MAX_VALUE is returned.
			minExecutionTime = nextTrigger == null ? minExecutionTime : Math.min(minExecutionTime, nextTrigger.getTime());
		} // for (Map.Entry<Integer, CronSchedule> entry...)
		return minExecutionTime;
	}
	
	public final synchronized void loadJobs(Client currentClient) {
		// Clearing first drops schedules of jobs no longer listed for the client.
		this.jobTriggers.clear();
		for (Job job : this.core.persistence.jobStore.listJobsForClient(currentClient)) {
			Long nextExecution = null;
			JobRandom jobRandom = this.core.persistence.jobRandomStore.findJobRandom(currentClient.getInstallId(), job.getJobId());
			if (jobRandom != null){
				nextExecution = jobRandom.getNextExecution();
			}
			// The stored next execution is handed to CronSchedule together with the trigger text.
			this.jobTriggers.put(job.getJobId(), new CronSchedule(job.getTrigger(), nextExecution));
		}
		
		// Each null check matters when called from the constructor; otherwise the next wake-up is
		// recomputed from the new map.
		if(this.core != null && this.core.coreTasks != null && this.core.coreTasks.serviceLogic != null){
			this.core.coreTasks.serviceLogic.scheduleNextExecution(false);
		}
	}
	
	public final synchronized void executeDueJobs(Date currentDateTime, boolean networkInUse, boolean callInCourse) {
		// Triggers are not executed twice within the same minute.

		boolean runTrigger = false;
		Client currentClient = this.core.persistence.clientRegistry.getCurrentClient();								
		// Nothing runs unless a current client exists and its cached config allows active tests.
		if (currentClient != null) {
			Config config = this.core.persistence.configCache.getConfig(currentClient.getInstallId());
			if (config != null) {
				runTrigger = config.getActiveTestAllowed();
			}
		}
		if (runTrigger) {
			if (this.lastExecutedAt != null) {
				this.calendar.setTime(this.lastExecutedAt);
				int lastRunMin = this.calendar.get(GregorianCalendar.MINUTE);
				int lastRunHour = this.calendar.get(GregorianCalendar.HOUR_OF_DAY);
				int lastRunDay = this.calendar.get(GregorianCalendar.DAY_OF_YEAR);
				this.calendar.setTime(currentDateTime);
				int currentMin = this.calendar.get(GregorianCalendar.MINUTE);
				int currentHour = this.calendar.get(GregorianCalendar.HOUR_OF_DAY);
				int currentDay = this.calendar.get(GregorianCalendar.DAY_OF_YEAR);
				// Only minute, hour and day of year are compared, not the year.
				if( lastRunMin == currentMin && lastRunHour == currentHour && lastRunDay == currentDay) {
					if (this.sameMinuteLogPending) {
						this.core.appContext.errorLogger.log("------- Same minute: Trigger NOT executed");
						this.sameMinuteLogPending = false;
					}
					return;				
				} else {
					// Reset log message for next time.
					this.lastExecutedAt = null;
					this.sameMinuteLogPending = true;
				}
			}
			for (Map.Entry<Integer, CronSchedule> entry : this.jobTriggers.entrySet()) {
				Integer jobId = entry.getKey();
				Long lastExecution = null;
				// Only schedules with randomized entries read the stored last execution.
				boolean hasRecurrence = hasRecurrence(entry.getValue());
				if (hasRecurrence) {
					JobRandom jobRandom = this.core.persistence.jobRandomStore.findJobRandom(currentClient.getInstallId(), entry.getKey());
					if (jobRandom != null) {
						lastExecution = jobRandom.getLastExecution();
					}
				}
	
				boolean runJob = false;
				for (CronEntry cronEntry : entry.getValue().entries) {
					Date dateToCheck = currentDateTime;
					int offsetinMs = 0;
					if (cronEntry.offset != null) {
						// Shifts by the device zone and the entry offset before calendar fields are read.
						Calendar zoneCalendar = new GregorianCalendar();
						offsetinMs = zoneCalendar.get(Calendar.ZONE_OFFSET) + zoneCalendar.get(Calendar.DST_OFFSET);
						dateToCheck = new Date(currentDateTime.getTime()
								- offsetinMs + cronEntry.offset * 60 * 1000);
					}
					Calendar serverCalendar = new GregorianCalendar();
					serverCalendar.setTime(dateToCheck);
					// A randomized entry that already ran is skipped while the current time is in
					// the same hour (random minutes), day (random hours) or month (random days) as
					// the last run, so it fires once per such period.
					if (lastExecution != null && !cronEntry.randomizedFields.isEmpty()) {
						Calendar offsetCalendar = new GregorianCalendar();
						Date lastExecutedAt = new Date(lastExecution);
						if (cronEntry.offset != null) {
							lastExecutedAt = new Date(lastExecutedAt.getTime() - offsetinMs + cronEntry.offset * 60 * 1000);
						}
						offsetCalendar.setTime(lastExecutedAt);
	
						if( (cronEntry.randomizedFields.contains(TimeField.MINUTES)
								&& offsetCalendar.get(Calendar.YEAR) == serverCalendar.get(Calendar.YEAR)
								&& offsetCalendar.get(Calendar.MONTH) == serverCalendar.get(Calendar.MONTH)
								&& offsetCalendar.get(Calendar.DAY_OF_MONTH) == serverCalendar.get(Calendar.DAY_OF_MONTH)
								&& offsetCalendar.get(Calendar.HOUR_OF_DAY) == serverCalendar.get(Calendar.HOUR_OF_DAY))
							|| (cronEntry.randomizedFields.contains(TimeField.HOURS)
								&& offsetCalendar.get(Calendar.YEAR) == serverCalendar.get(Calendar.YEAR)
								&& offsetCalendar.get(Calendar.MONTH) == serverCalendar.get(Calendar.MONTH)
								&& offsetCalendar.get(Calendar.DAY_OF_MONTH) == serverCalendar.get(Calendar.DAY_OF_MONTH))						
							|| (cronEntry.randomizedFields.contains(TimeField.DAYS)
								&& offsetCalendar.get(Calendar.YEAR) == serverCalendar.get(Calendar.YEAR)
								&& offsetCalendar.get(Calendar.MONTH) == serverCalendar.get(Calendar.MONTH))) {
							continue;
						}
					}
					// Calendar.MONTH is zero-based (January is 0), so the entries' month lists are
					// matched in that numbering.
					if ( cronEntry.minutes.contains(serverCalendar.get(Calendar.MINUTE))
							&& cronEntry.hours.contains(serverCalendar.get(Calendar.HOUR_OF_DAY))
							&& cronEntry.days.contains(serverCalendar.get(Calendar.DATE))
							&& cronEntry.months.contains(serverCalendar.get(Calendar.MONTH))) {
						int weekday = serverCalendar.get(GregorianCalendar.DAY_OF_WEEK) - 1; // using ISO 8601 (Sunday is not "0" like with Java Calendar obj)
						weekday = weekday == 0 ? 7 : weekday;
						if (cronEntry.weekdays.contains(weekday)
								&& serverCalendar.get(GregorianCalendar.SECOND) < 15) {
							runJob = true;
							break;
						}
					}
				} // for (CronEntry cronEntry...)
				if (runJob) {
					// runTrigger is recomputed for each due job: it starts false and becomes true
					// when the network is free or the job has only a call task.
					runTrigger = false;
					if(!networkInUse) {
						runTrigger = true;
					}else if(this.core.persistence.jobStore.isOnlyCallTask(jobId)){
						this.core.appContext.errorLogger.log("------- NetworkInUse but only Call Task");
						runTrigger = true;
					}else{
						this.core.appContext.errorLogger.log("------- NetworkInUse: Trigger NOT executed");
					}
					
					// Optional trigger preconditions.
					if (runTrigger && NxConfig.useTriggerPreconditions) {
						if (callInCourse && SettingsStore.getTriggerPreconditionCancelJobs()) {
							runTrigger = false;
							this.core.appContext.errorLogger.log("------- Trigger Precondition: Call in course. Trigger NOT executed");							
						} else if (!this.core.eventServices.batteryMonitor.isPlugged()) {
							Integer batteryLevel = this.core.eventServices.batteryMonitor.getBatteryLevel();
							if (batteryLevel == null) {
								runTrigger = false;
								this.core.appContext.errorLogger.log("------- Trigger Precondition: Cannot obtain battery level. Trigger NOT executed");
							} else if (batteryLevel < SettingsStore.getTriggerPreconditionBatteryLevel()) {
								runTrigger = false;
								this.core.appContext.errorLogger.log(Strings.format(
										"------- Trigger Precondition: Battery level %d below minimun (%d). Trigger NOT executed",
										batteryLevel, SettingsStore.getTriggerPreconditionBatteryLevel()));
							}
						}
					}
	
					// The spec is loaded whatever the preconditions decided; a null spec or one
					// without test types is logged and never started.
					TestSpec spec = this.core.persistence.jobStore.loadJobDocument(jobId);
					if(spec != null && spec.getTestTypes().size() > 0){
						// Block the job if it includes an SMS task and SMS permissions are not granted.
						List<ServiceType> jobTypes = new ArrayList<ServiceType>();
						jobTypes.addAll(spec.getTestTypes());
						// Any SMS task without SMS permissions stops the whole job.
						for(ServiceType type : jobTypes){
							if(type == ServiceType.SmsA && !PermissionChecks.hasSmsPermissions(this.core.context)){
								runTrigger = false;
								this.core.appContext.errorLogger.log("------- Trigger Precondition: Job has a SmsTask and permissions are not granted. Trigger NOT executed");
								break;
							}
						}
						if(runTrigger){
							// Setting lastExecutedAt blocks all jobs on later calls in this
							// minute, while other jobs due in this same call can still start.
							this.lastExecutedAt = currentDateTime;
							this.core.appContext.errorLogger.log("------- STARTING SCHEDULED JOB: " + spec.testName + " (" + spec.triggerConditions + ")");
							if (hasRecurrence) {
								// Recurring jobs record this start as last execution with no next
								// time and draw new random values, so the next nextExecutionTime
								// call computes a fresh time.
								this.core.persistence.jobRandomStore.saveJobRandom(currentClient.getInstallId(), jobId,
										currentDateTime.getTime(), null);
								entry.getValue().randomizeEntries();
							}
							this.core.coreTasks.serviceLogic.startJob(spec, JobTrigger.Scheduled);
						}
					}else{
						this.core.appContext.errorLogger.log("------- Job spec null or job type empty. Trigger NOT executed");
					}
				} // if (runJob)
			} // for (Map.Entry<Integer, CronSchedule> entry...)
		}
	}

	// Helpers.
	private static boolean hasRecurrence(CronSchedule schedule) {
		// True when any entry randomizes a field; such schedules use the job random store.
		for (CronEntry entry : schedule.entries) {
			if (!entry.randomizedFields.isEmpty()) {
				return true;
			}
		}
		return false;
	}


}
