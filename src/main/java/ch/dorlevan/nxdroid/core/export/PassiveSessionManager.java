/*
 * Records a passive measurement session into per-session database stores and keeps it consistent
 * across restarts, reboots, day changes and licence changes. logKpis is the periodic driver. With
 * no session it opens a new one or recovers a stored one, rebuilding activity, operator, location
 * and shutdown state and repairing the AppOff/AppOn rows, then ends with FlushException. With a
 * session it advances secsElapsed and secsScreenOff, rolls the session over on a day change, and
 * passes each slot to onSessionUpdate and logCoverageMap. flush turns buffered call events into
 * CallRecord results, books finished calls into per-day rows and grid counters, and writes the
 * pending buffered logs. closeSession saves per-app traffic, marks the session Closing and
 * finishes its database on a separate thread, so a new session can start at once; most shared
 * state is guarded by synchronized methods on this instance.
 */
package ch.dorlevan.nxdroid.core.export;

import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import ch.dorlevan.event.Settings2;
import ch.dorlevan.nxdroid.core.BaseCoreService;
import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.NxEdition;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.event.CallEvent;
import ch.dorlevan.nxdroid.core.event.CallEventData;
import ch.dorlevan.nxdroid.core.event.CallEventType;
import ch.dorlevan.nxdroid.core.event.EventReport2;
import ch.dorlevan.nxdroid.core.event.GeneralEvent;
import ch.dorlevan.nxdroid.core.event.GeneralEventType;
import ch.dorlevan.nxdroid.core.event.OperatorEventData;
import ch.dorlevan.nxdroid.core.event.ServiceEvent;
import ch.dorlevan.nxdroid.core.event.ServiceState2;
import ch.dorlevan.nxdroid.core.event.FeedbackEvent;
import ch.dorlevan.nxdroid.core.event.FeedbackEventType;
import ch.dorlevan.nxdroid.core.event.LocationEventData;
import ch.dorlevan.nxdroid.core.logging.ActivityRecorder;
import ch.dorlevan.nxdroid.core.model.CallDirection;
import ch.dorlevan.nxdroid.core.model.CallStatuses;
import ch.dorlevan.nxdroid.core.model.DataTechnology;
import ch.dorlevan.nxdroid.core.model.JobTrigger;
import ch.dorlevan.nxdroid.core.model.LocationTypes;
import ch.dorlevan.nxdroid.core.model.NetworkType;
import ch.dorlevan.nxdroid.core.model.License2;
import ch.dorlevan.nxdroid.core.model.SessionEvent;
import ch.dorlevan.nxdroid.core.model.SimState;
import ch.dorlevan.nxdroid.core.model.TrafficSummary;
import ch.dorlevan.nxdroid.core.model.TriggerType;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.Coverage2g;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.Coverage3g;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.Coverage4g;
import ch.dorlevan.nxdroid.core.persistence.coverageentities.LevelIndex;
import ch.dorlevan.nxdroid.core.persistence.entities.Client;
import ch.dorlevan.nxdroid.core.persistence.entities.Config;
import ch.dorlevan.nxdroid.core.persistence.entities.DayCallResults;
import ch.dorlevan.nxdroid.core.persistence.entities.DayProcessTraffic;
import ch.dorlevan.nxdroid.core.persistence.entities.FeedbackReport;
import ch.dorlevan.nxdroid.core.persistence.entities.Session;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogActivity;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogActivityPlus;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogEvents;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogLocation;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogOperator;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogProcessTraffic;
import ch.dorlevan.nxdroid.core.persistence.logentities.LogSession;
import ch.dorlevan.nxdroid.core.persistence.cache.CallDataPurger;
import ch.dorlevan.nxdroid.core.persistence.cache.LogSessionStore;
import ch.dorlevan.nxdroid.core.persistence.cache.SessionManager;
import ch.dorlevan.nxdroid.core.persistence.managers.SimPolicy;
import ch.dorlevan.nxdroid.core.persistence.cache.TrafficRecorder;
import ch.dorlevan.nxdroid.core.service.tasks.CallMonitor;
import ch.dorlevan.nxdroid.core.service.tasks.ProcessTrafficCollector;
import ch.dorlevan.nxdroid.core.service.tasks.calls.CallRecord;
import ch.dorlevan.nxdroid.core.service.tasks.calls.CallRegistry;
import ch.dorlevan.nxdroid.core.service.tasks.calls.CallStateMachine;
import ch.dorlevan.nxdroid.core.b.NetworkStats2;
import ch.dorlevan.nxdroid.core.subscribers.ReportSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.ServerCommSubscriber;
import ch.dorlevan.nxdroid.core.util.PackageHelper;
import ch.dorlevan.nxdroid.core.util.SessionFiles;
import ch.dorlevan.nxdroid.core.util.WakeLockManager;
import ch.dorlevan.persistence.Criterion;
import ch.dorlevan.persistence.Query;
import ch.dorlevan.persistence.Repository;
import ch.dorlevan.persistence.sqlite.BaseCacheDao;
import ch.dorlevan.util.DateFormats;
import ch.dorlevan.util.Dates;
import ch.dorlevan.util.GeoPoint;
import ch.dorlevan.util.Strings;

import java.text.SimpleDateFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Subclasses supply only the three abstract session hooks. Every other method declared here is
 * private or final, so subclasses work through the hooks, the protected fields and the protected
 * logging methods.
 */
public abstract class PassiveSessionManager extends SessionRecorder
{
	/**
	 * Value of secsElapsed at the end of the previous licensed KPI slot. logKpis compares it with
	 * the new secsElapsed to check that the slot length adds up. It is set to 0 by openSession and
	 * to the recovered second-by-second position plus one on recovery.
	 */
	private long lastSecsElapsed;

	/**
	 * The time the device was up and running in seconds since the session start.
	 */
	protected long secsElapsed;

	/**
	 * Service bundle taken from the NxCore singleton when the instance is built; its stores hold
	 * the current session's database. closeSession hands the closing database to a separate
	 * instance from createInstance, so these stores can move on to the next session.
	 */
	protected BaseCoreService daos = NxCore.getInstance().coreTasks;

	/** screen off duration since session start */
	private long secsScreenOff = 0L;

	/** elapsed realtime (seconds) given with the last KPI flush */
	private long screenOffSinceSecs = 0L;

	/**
	 * Two-slot window of held activity samples: each slot holds the session second of a sample,
	 * and activityUserFlags holds the user flag for the same slot. activityHeldCount tells how
	 * many slots are filled (0 to 2). logActivity and logScreenOff shift the window left by one
	 * slot when a new sample arrives, so slot 0 is always the oldest held sample.
	 */
	private int[] activityUpSecs = new int[2];
	private boolean[] activityUserFlags = new boolean[2];
	private int activityHeldCount = 0;

	/**
	 * Last activity row cached for the session, one per edition. Each writer compares the new
	 * flags with this row and writes a new row only on a change, discarding the old entity from
	 * the cache first. closeSession clears both.
	 */
	private LogActivity activityLog = null;
	private LogActivityPlus activityPlusLog = null;

	/**
	 * Reused by saveProcessTraffic to get the year and day of year. Calendar field 1 is YEAR and
	 * field 6 is DAY_OF_YEAR.
	 */
	private GregorianCalendar calendar = new GregorianCalendar();
	/**
	 * Number of accepted coverage samples left before the next storage trim. It starts at 0, so
	 * the first accepted sample after construction starts a trim thread; the counter is then set
	 * to 3600 and drops by one per accepted sample.
	 */
	private int coverageCleanupCountdown = 0;

	/**
	 * Set by onSystemShutdown and onBackgroundMonitoringDisabled; while it is true, logKpis and
	 * flush skip all session work. resumeAfterShutdown clears it. The field is a boxed Boolean and
	 * is unboxed by the negation checks.
	 */
	private Boolean sessionClosed = false;
	private boolean flushRequested = false; //used to generate report arrays after a session closing event.

	/**
	 * Set when a system shutdown was detected for the recovered passive session.
	 */
	public AtomicBoolean shutdownPending = new AtomicBoolean(false);

	/**
	 * Indicates that background monitoring was enabled.
	 * Used to generate an event in the database when a passive session is opened.
	 */
	public AtomicBoolean backgroundMonitoringEnabled = new AtomicBoolean(false);

	/**
	 * Number of flush calls to wait before flush starts the passive log writing agent while
	 * feedbackPending is set. Failed or dropped calls and feedback set it to 2, so the agent
	 * starts on the third flush: 2 becomes 1, 1 becomes 0, and at 0 the agent starts.
	 * requestReport sets it to 0, so the next flush starts the agent.
	 */
	public AtomicInteger feedbackCountdown = new AtomicInteger(0);

	/**
	 * Tells flush that a report upload is due once feedbackCountdown reaches zero. closeSession
	 * clears it, so a pending report is dropped when the session closes.
	 */
	public AtomicBoolean feedbackPending = new AtomicBoolean(false);

	/**
	 * Indicates if the device was on roaming in the previous time window.
	 */
	private Boolean roaming = null;

	/**
	 * True while the Config summary line still has to be logged during the no-session path of
	 * logKpis. It is cleared after logging and set again once a session is ready or passive mode
	 * turns out to be disabled, so the summary is logged once per such period.
	 */
	private Boolean configLogged = true;

	/**
	 * Lower bound, in the units of SystemClock.elapsedRealtime (milliseconds), for the saved start
	 * clock. isClockReset treats a saved value below it as a reset.
	 */
	private final Long clockResetThreshold = 100000L;

	private final int coverageStorageLimit;

	/**
	 * Registered with the server communication subscriber in the constructor. unregister removes
	 * it, and it must be called to stop this instance receiving profile and licence callbacks.
	 */
	private ServerCommListener2 listener;

	/**
	 * Registration happens during construction, so every instance receives server callbacks until
	 * unregister is called.
	 */
	public PassiveSessionManager()
	{
		coverageStorageLimit = 5000;
		listener = new ServerCommListener2();
		core.subscribers.serverCommSubscriber.addListener(listener);
	}

	/**
	 * Builds the key of the grid cell that contains the event position.
	 */
	private String gridKey(EventReport2 event, int gridSize, int partCount)
	{
		// The day segment comes from the event's adjusted time, formatted with the shared
		// dayFormat. Two events of the same cell on different days therefore get different keys.
		String day = core.eventServices.dayFormat.format(new Date(event.getEvent().getAdjustedTime()));
		// Degrees are scaled to millionths of a degree, and the int cast truncates toward zero.
		// gridSize is in the same units, so gridSize 1000 means 0.001 degree.
		int latitude = (int) (event.latitude * 1E06);
		int longitude = (int) (event.longitude * 1E06);
		// negative coordinates are floored to the lower cell
		int longitudeFloor = longitude < 0 ? longitude - gridSize + 1 : longitude;
		// A negative value has gridSize - 1 subtracted before the integer division, turning
		// truncation into flooring. Example with gridSize 1000: latitude -1500 becomes -2499, then
		// -2499 / 1000 * 1000 = -2000, the cell below zero. Without the shift it would give -1000.
		int latitudeCell = (latitude < 0 ? latitude - gridSize + 1 : latitude) / gridSize * gridSize;
		int longitudeCell = longitudeFloor / gridSize * gridSize;
		Object mcc = event.mcc;
		Integer mnc = event.mnc;
		// Key layout is day/mcc/mnc/gridSize/latitudeCell/longitudeCell/partCount. A null mcc or
		// mnc leaves its segment empty. callCounts and preciseCallCounts use the same key.
		return new StringBuilder().append(day).append("/").append(mcc == null ? "" : mcc).append("/")
				.append(mnc != null ? (Object) mnc : "").append("/").append(gridSize).append("/")
				.append(latitudeCell).append("/").append(longitudeCell).append("/").append(partCount).toString();
	}

	/**
	 * Shortcut for an event with no millisecond offset, no parameters and neither the user-present
	 * nor the GRACEFUL detail.
	 */
	private void logEvent(long secs, GeneralEventType type)
	{
		logEventDetailed(secs, type, 0, null, null, null);
	}

	/**
	 * timeMeasure is added as milliseconds to secs * 1000. This lets several events logged at the
	 * same session second keep their order; logKpis passes an increasing counter for this.
	 */
	private void logEventWithParams(long secs, GeneralEventType type, int timeMeasure, HashMap<String, Object> params)
	{
		logEventDetailed(secs, type, timeMeasure, params, null, null);
	}

	/**
	 * Builds a GeneralEvent stamped with elapsedRealtime and wraps it in OperatorEventData. It
	 * then writes a LogEvents row into the current session's events store, keyed by session id and
	 * session milliseconds, and flushes that store at once. A current session is required, because
	 * session.getSessionId() is read.
	 */
	private void logEventDetailed(long secs, GeneralEventType type, int timeMeasure, HashMap<String, Object> params,
			Boolean userActivity, Boolean graceful)
	{
		GeneralEvent event = new GeneralEvent(SystemClock.elapsedRealtime(), type, false);
		// Null flags leave the event unchanged. Only non-null values become the user-present state
		// or the GRACEFUL detail.
		if (userActivity != null)
		{
			event.setUserPresent(userActivity.booleanValue());
		}
		if (graceful != null)
		{
			event.addDetail("GRACEFUL", graceful);
		}
		EventReport2 report;
		// The report constructor is chosen by whether a user flag was given, so the report carries
		// the user flag only when the event has it too.
		if (userActivity == null)
		{
			report = new OperatorEventData(event);
		}
		else
		{
			report = new OperatorEventData(event, userActivity.booleanValue());
		}
		if (params != null)
		{
			for (String key : params.keySet())
			{
				report.addParam(key, params.get(key));
			}
		}
		LogEvents logEvents = daos.store.events.createEntity();
		long timestamp = System.currentTimeMillis();
		// The row time is 1000 * secs + timeMeasure milliseconds, cast to int. Example: secs 3600
		// with timeMeasure 2 gives 3600002.
		logEvents.setId(daos.store.events, session.getSessionId(), (int) (1000L * secs + timeMeasure), timestamp, report);
		logEvents.setName(event.toString());
		logEvents.fillParameters(report);
		// The row is cached and the events store flushed straight away. Any exception from either
		// step is swallowed, so callers always continue.
		try
		{
			core.coreTasks.store.events.cache(logEvents);
			((BaseCacheDao) core.coreTasks.store.events).flush();
		}
		catch (Exception e)
		{
		}
	}

	private void logEventFlags(long secs, GeneralEventType type, Boolean userActivity, Boolean graceful)
	{
		logEventDetailed(secs, type, 0, null, userActivity, graceful);
	}

	/**
	 * Counts a successful call start in the cell map under key, creating the cell map on first use
	 * and putting it back afterwards. Each call raises both the started and the started-Ok counter
	 * of its direction. For outgoing calls a positive failureDelay is also added to
	 * callsSetupTime.
	 */
	private static void countCallStart(CallRecord call, HashMap<String, HashMap<String, Integer>> grid, String key)
	{
		HashMap<String, Integer> counters = grid.get(key);
		if (counters == null)
		{
			counters = new HashMap<>();
		}
		if (call.direction == CallDirection.Moc)
		{
			Integer started = counters.get("callsStartedMOC");
			counters.put("callsStartedMOC", started == null ? 1 : started.intValue() + 1);
			Integer startedOk = counters.get("callsStartedOkMOC");
			counters.put("callsStartedOkMOC", startedOk != null ? startedOk.intValue() + 1 : 1);
			if (call.failureDelay != null && call.failureDelay.intValue() > 0)
			{
				Integer setupTime = counters.get("callsSetupTime");
				counters.put("callsSetupTime", setupTime == null ? call.failureDelay.intValue()
						: setupTime.intValue() + call.failureDelay.intValue());
			}
		}
		else
		{
			Integer started = counters.get("callsStartedMTC");
			counters.put("callsStartedMTC", started == null ? 1 : started.intValue() + 1);
			Integer startedOk = counters.get("callsStartedOkMTC");
			counters.put("callsStartedOkMTC", startedOk != null ? startedOk.intValue() + 1 : 1);
		}
		grid.put(key, counters);
	}

	/**
	 * Books finished calls: failure and drop triggers, one DayCallResults row per call, and
	 * counters in callCounts and preciseCallCounts at three grid sizes. A null list does nothing.
	 */
	private void processFinishedCalls(List<CallRecord> calls)
	{
		if (calls != null)
		{
			for (CallRecord call : calls)
			{
				// A failed access and a dropped call each set a part trigger and arm the report
				// countdown at 2. A call can hit both checks; it then sets both triggers, and the
				// countdown is still 2.
				if (call.failureType == CallStatuses.AccessStatus.Fail)
				{
					core.persistence.sessionManager.setPartTrigger(session, TriggerType.FailedCall);
					feedbackPending.set(true);
					feedbackCountdown.set(2);
				}
				if (call.disconnectType == CallStatuses.RetainabilityStatus.Drop)
				{
					core.persistence.sessionManager.setPartTrigger(session, TriggerType.DroppedCall);
					feedbackPending.set(true);
					feedbackCountdown.set(2);
				}
				CallDataPurger callResults = core.persistence.callDataPurger;
				// The lock is the userReportsDaos object that logFeedback also locks, so
				// DayCallResults rows and feedback rows are not written at the same time.
				synchronized (callResults.core.coreTasks.userReportsDaos)
				{
					// Without a current client no DayCallResults row is written. The report
					// message and the grid counters below are still produced.
					Client client = callResults.core.persistence.clientRegistry.getCurrentClient();
					if (client != null)
					{
						EventReport2 startEvent;
						if (call.direction == CallDirection.Moc)
						{
							// The position of the per-call row comes from the Dialing event for
							// outgoing calls and the Incoming event for incoming ones. If that
							// event is missing, latitude and longitude stay unset.
							startEvent = call.getStateEvent(CallStateMachine.CallState.Dialing);
						}
						else
						{
							startEvent = call.getStateEvent(CallStateMachine.CallState.Incoming);
						}
						callResults.calendar.setTimeInMillis(call.eventTime);
						// dayId packs the year and the day of year as year * 1000 + dayOfYear,
						// with calendar fields 1 = YEAR and 6 = DAY_OF_YEAR. Example: day 45 of
						// year Y gives Y * 1000 + 45. The day never exceeds 366, so ids sort by
						// date.
						int year = callResults.calendar.get(1);
						int dayId = callResults.calendar.get(6) + year * 1000;
						DayCallResults results = callResults.core.coreTasks.userReportsDaos.dayCallResult.createEntity();
						results.setInstallId(client.getInstallId());
						results.setInitTimestamp(call.eventTime);
						results.setDayId(dayId);
						if (startEvent != null)
						{
							results.setLatitude(startEvent.latitude);
							results.setLongitude(startEvent.longitude);
						}
						results.setDirection(call.direction);
						results.setAccessStatus(call.failureType);
						results.setAccessTime(call.failureDelay);
						// lastEventTime is copied as the active time only when it is set.
						if (call.lastEventTime != null)
						{
							results.setActiveTime(call.lastEventTime.intValue());
						}
						// Retainability status and duration are stored only for calls whose access
						// succeeded. Failed, rejected or missed calls keep them unset.
						if (call.failureType == CallStatuses.AccessStatus.Ok)
						{
							results.setRetStatus(call.disconnectType);
							results.setRetDuration(call.disconnectDelay);
							results.setRetDurationForMyUsage(call.disconnectDelay);
						}
						results.setRoaming(callResults.core.eventServices.connectivityMonitor.telephonyManager.isNetworkRoaming());
						callResults.core.coreTasks.userReportsDaos.dayCallResult.cache(results);
					}
				}
				// One MSG_NEW_CALL_LIST message is sent per finished call, whether or not a row
				// was written.
				Settings2 message = new Settings2(ReportSubscriber.ReportMessage.MSG_NEW_CALL_LIST);
				core.subscribers.reportSubscriber.subscribe(message);
				int partCount = session.getPartCount();
				// Each located start or end event is counted three times, once per grid size. The
				// sizes are in millionths of a degree, as in gridKey: 0.001, 0.008 and 0.064
				// degree cells.
				int[] gridSizes = {1000, 8000, 64000};
				for (int i = 0; i < 3; i++)
				{
					int gridSize = gridSizes[i];
					if (call.failureType != null)
					{
						// The start of a successful call is located at Alerting for outgoing calls
						// and at Active for incoming ones. Failed starts and all call ends use the
						// Idle event. Only events with latitude and longitude count.
						// preciseCallCounts additionally needs horizontalAccuracy below 200.
						if (call.failureType == CallStatuses.AccessStatus.Ok)
						{
							EventReport2 event;
							if (call.direction == CallDirection.Moc)
							{
								event = call.getStateEvent(CallStateMachine.CallState.Alerting);
							}
							else
							{
								event = call.getStateEvent(CallStateMachine.CallState.Active);
							}
							if (event != null && event.latitude != null && event.longitude != null)
							{
								String key = gridKey(event, gridSize, partCount);
								if (event.accuracyMeters != null && event.accuracyMeters < 200.0)
								{
									countCallStart(call, preciseCallCounts, key);
								}
								countCallStart(call, callCounts, key);
							}
						}
						else if (call.failureType == CallStatuses.AccessStatus.Fail)
						{
							EventReport2 event = call.getStateEvent(CallStateMachine.CallState.Idle);
							if (event != null && event.latitude != null && event.longitude != null)
							{
								String key = gridKey(event, gridSize, partCount);
								if (event.accuracyMeters != null && event.accuracyMeters < 200.0)
								{
									countCallStartFailed(call, preciseCallCounts, key);
								}
								countCallStartFailed(call, callCounts, key);
							}
						}
					}
					// Only Ok and Drop endings are counted. Other disconnect types such as
					// NoAnswer or BReject add nothing to the grids.
					if (call.disconnectType != null)
					{
						if (call.disconnectType == CallStatuses.RetainabilityStatus.Ok)
						{
							EventReport2 event = call.getStateEvent(CallStateMachine.CallState.Idle);
							if (event != null && event.latitude != null && event.longitude != null)
							{
								String key = gridKey(event, gridSize, partCount);
								if (event.accuracyMeters != null && event.accuracyMeters < 200.0)
								{
									countCallEnd(call, preciseCallCounts, key);
								}
								countCallEnd(call, callCounts, key);
							}
						}
						else if (call.disconnectType == CallStatuses.RetainabilityStatus.Drop)
						{
							EventReport2 event = call.getStateEvent(CallStateMachine.CallState.Idle);
							if (event != null && event.latitude != null && event.longitude != null)
							{
								String key = gridKey(event, gridSize, partCount);
								if (event.accuracyMeters != null && event.accuracyMeters < 200.0)
								{
									countCallEndDropped(call, preciseCallCounts, key);
								}
								countCallEndDropped(call, callCounts, key);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Runs only when dayChanged is true. It removes this client's per-day process traffic rows
	 * older than three months before the given day, then has the call data purger drop old call
	 * data for the same day. The lock is the processTrafficDaos object.
	 */
	private synchronized void deleteOldTraffic(boolean dayChanged, int day, int year)
	{
		if (dayChanged)
		{
			TrafficRecorder traffic = core.persistence.trafficRecorder;
			synchronized (traffic.core.coreTasks.processTrafficDaos)
			{
				Client client = traffic.core.persistence.clientRegistry.getCurrentClient();
				if (client != null)
				{
					traffic.calendar.setTime(new Date(System.currentTimeMillis()));
					// Calendar field 2 is MONTH, so add(2, -3) moves back three calendar months
					// from the given day of the given year. The comparison uses the same year *
					// 1000 + dayOfYear id as elsewhere, so rows from earlier years also fall below
					// the cut.
					traffic.calendar.set(1, year);
					traffic.calendar.set(6, day);
					traffic.calendar.add(2, -3);
					int dayId = traffic.calendar.get(6) + traffic.calendar.get(1) * 1000;
					traffic.core.appContext.logger.log("Delete old traffic data until: "
							+ traffic.core.eventServices.dayFormat.format(traffic.calendar.getTime()));
					Query q = new Query();
					Criterion<DayProcessTraffic> criterion = traffic.core.coreTasks.processTrafficDaos.dayTraffic.newCriteria();
					q.addAndCondition(criterion.equalTo(DayProcessTraffic.INSTALL_ID, client.getInstallId()));
					q.addAndCondition(criterion.lessThan(DayProcessTraffic.DAY_ID, Integer.valueOf(dayId)));
					for (DayProcessTraffic entry : traffic.core.coreTasks.processTrafficDaos.dayTraffic.find(q))
					{
						traffic.core.coreTasks.processTrafficDaos.dayTraffic.deleteById(entry);
					}
				}
			}
			core.persistence.callDataPurger.purgeOldCallData(day, year);
		}
	}

	/**
	 * Writes out all buffered pending data up to secsEnd: state changes, service states, call
	 * failures, timed wifi, timed cells and timed events, in that order. secsEnd is cast to int
	 * before the multiplication, so the end time is passed as int milliseconds.
	 */
	private synchronized void writePendingLogs(boolean closing, boolean cleaningUp, long secsEnd)
	{
		super.recordStateChanges(daos.store.events, daos.store.locatedEvents, (int) secsEnd * 1000);
		super.recordServiceStates(daos.store.events, daos.store.locatedEvents, (int) secsEnd * 1000);
		super.recordCallFailures(daos.store.events, daos.store.locatedEvents, (int) secsEnd * 1000);
		super.recordSystemEvents(core.bufferStore.stableBucket.timedWifi, daos.store.events, (int) secsEnd * 1000);
		super.recordLocatedEvents(core.bufferStore.stableBucket.timedCells, daos.store.events, daos.store.locatedEvents,
				(int) secsEnd * 1000);
		super.recordEvents(core.bufferStore.stableBucket.timedEvents, daos.store.events, (int) secsEnd * 1000);
		// Handover records are written only when closing, and they use secsElapsed without
		// screen-off time, together with the accumulated secsScreenOff.
		if (closing)
		{
			super.recordHandover(daos.store.events, (int) secsElapsed * 1000, secsScreenOff, closing, cleaningUp);
		}
		((BaseCacheDao) daos.store.ip).flush();
	}

	/**
	 * Counts a failed call start: only callsStarted of the direction goes up, not the Ok counter.
	 * Example: one successful and one failed outgoing call in a cell give callsStartedMOC 2 and
	 * callsStartedOkMOC 1.
	 */
	private static void countCallStartFailed(CallRecord call, HashMap<String, HashMap<String, Integer>> grid,
			String key)
	{
		HashMap<String, Integer> counters = grid.get(key);
		if (counters == null)
		{
			counters = new HashMap<>();
		}
		if (call.direction == CallDirection.Moc)
		{
			Integer started = counters.get("callsStartedMOC");
			counters.put("callsStartedMOC", started == null ? 1 : started.intValue() + 1);
		}
		else
		{
			Integer started = counters.get("callsStartedMTC");
			counters.put("callsStartedMTC", started != null ? started.intValue() + 1 : 1);
		}
		grid.put(key, counters);
	}

	/**
	 * Counts a normal call end by raising both the ended and the ended-Ok counter of the call's
	 * direction in the cell map under key.
	 */
	private static void countCallEnd(CallRecord call, HashMap<String, HashMap<String, Integer>> grid, String key)
	{
		HashMap<String, Integer> counters = grid.get(key);
		if (counters == null)
		{
			counters = new HashMap<>();
		}
		if (call.direction == CallDirection.Moc)
		{
			Integer ended = counters.get("callsEndedMOC");
			counters.put("callsEndedMOC", ended == null ? 1 : ended.intValue() + 1);
			Integer endedOk = counters.get("callsEndedOkMOC");
			counters.put("callsEndedOkMOC", endedOk != null ? endedOk.intValue() + 1 : 1);
		}
		else
		{
			Integer ended = counters.get("callsEndedMTC");
			counters.put("callsEndedMTC", ended == null ? 1 : ended.intValue() + 1);
			Integer endedOk = counters.get("callsEndedOkMTC");
			counters.put("callsEndedOkMTC", endedOk != null ? endedOk.intValue() + 1 : 1);
		}
		grid.put(key, counters);
	}

	/**
	 * Writes an activity record with all flags off.
	 */
	private synchronized void resetActivity(long secsEnd)
	{
		// NxDroidPlus uses the LogActivityPlus table and other editions use LogActivity; the
		// checks and the written row follow the same pattern in both.
		if (NxCore.mode != NxEdition.NxDroidPlus)
		{
			// A new all-off row is needed only if there is no previous row or the previous row has
			// a transfer or user flag on. This edition does not check the radio flags here, so an
			// earlier row with only radio flags set does not force a new row.
			final boolean somethingIsDifferent = activityLog == null
					|| activityLog.getActivityIpDown().booleanValue()
					|| activityLog.getActivityIpUp().booleanValue()
					|| activityLog.getUserActivity().booleanValue();

			if (somethingIsDifferent)
			{
				final LogActivity newActivity = daos.store.activity.createEntity();
				newActivity.setSecsElapsed((int) secsEnd);
				newActivity.setSessionId(session.getSessionId());
				newActivity.setActivityIpUp(false);
				newActivity.setActivityIpDown(false);
				newActivity.setActivityRadioUp(false);
				newActivity.setActivityRadioDown(false);
				newActivity.setUserActivity(false);

				// The replaced entity is discarded from the cache before the new one becomes the
				// reference row.
				if (activityLog != null)
				{
					daos.store.activity.discard(activityLog);
				}

				activityLog = newActivity;

				daos.store.activity.cache(newActivity);
			}
		}
		else
		{
			// In this edition the radio flags are checked as well.
			final boolean somethingIsDifferent = activityPlusLog == null
					|| activityPlusLog.getActivityRadioDown().booleanValue()
					|| activityPlusLog.getActivityRadioUp().booleanValue()
					|| activityPlusLog.getActivityIpDown().booleanValue()
					|| activityPlusLog.getActivityIpUp().booleanValue()
					|| activityPlusLog.getUserActivity().booleanValue();

			if (somethingIsDifferent)
			{
				final LogActivityPlus newActivity = daos.store.activityPlus.createEntity();
				newActivity.setSecsElapsed((int) secsEnd);
				newActivity.setSessionId(session.getSessionId());
				newActivity.setActivityIpUp(false);
				newActivity.setActivityIpDown(false);
				newActivity.setActivityRadioUp(false);
				newActivity.setActivityRadioDown(false);
				newActivity.setUserActivity(false);

				if (activityPlusLog != null)
				{
					daos.store.activityPlus.discard(activityPlusLog);
				}

				activityPlusLog = newActivity;

				daos.store.activityPlus.cache(newActivity);
			}
		}
	}

	private static void countCallEndDropped(CallRecord call, HashMap<String, HashMap<String, Integer>> grid,
			String key)
	{
		HashMap<String, Integer> counters = grid.get(key);
		if (counters == null)
		{
			counters = new HashMap<>();
		}
		if (call.direction == CallDirection.Moc)
		{
			Integer ended = counters.get("callsEndedMOC");
			counters.put("callsEndedMOC", ended == null ? 1 : ended.intValue() + 1);
		}
		else
		{
			Integer ended = counters.get("callsEndedMTC");
			counters.put("callsEndedMTC", ended != null ? ended.intValue() + 1 : 1);
		}
		grid.put(key, counters);
	}

	/**
	 * Turns the collector's per-app traffic summaries into per-uid LogProcessTraffic rows plus one
	 * uid -1 total row, and books every summary into the daily totals of the traffic recorder.
	 * Without a current client nothing happens. When passive sessions are allowed, a session is
	 * required; when they are not, the daily totals are still kept with no session.
	 */
	private synchronized void saveProcessTraffic(boolean roamingChange)
	{
		Client client = core.persistence.clientRegistry.getCurrentClient();
		if (client != null)
		{
			// The licence check uses the stable bucket's maxRtt and minBw, which are read
			// elsewhere in this class as the network MCC and MNC pair.
			boolean licensed = core.persistence.operatorWhiteListCache.isOperatorSupported(client, core.bufferStore.stableBucket.stable.maxRtt,
					core.bufferStore.stableBucket.stable.minBw);
			boolean passiveAllowed = core.persistence.configCache.getConfig(client.getInstallId()).getPassiveSessionsAllowed();
			if (!passiveAllowed || session != null)
			{
				core.cacheManager.beginEvent("saveProcessTraffic");
				boolean passiveEnabled = SettingsStore.isPassiveModule();
				int secs;
				// Rows join the session only when passive sessions are allowed and the passive
				// module is on; otherwise secs stays 0, and the session fields are not used
				// because the row-writing branches are skipped.
				if (passiveAllowed && SettingsStore.isPassiveModule())
				{
					core.persistenceStore.sessions.cacheById(session, session);
					// Each save keys its rows one second past the session's last stored second. A
					// uid already stored under that key is added onto.
					Long lastSecs = session.getLastTimeFlushed();
					if (lastSecs != null)
					{
						// Example: a session last flushed at second 3599 keys this save's rows at
						// second 3600.
						secs = lastSecs.intValue() + 1;
					}
					else
					{
						secs = 0;
					}
				}
				else
				{
					secs = 0;
				}
				calendar.setTimeInMillis(System.currentTimeMillis());
				// With the flag set, the date used is yesterday's. Both the old-data deletion and
				// the daily totals then refer to the previous day; on the first day of a year this
				// also moves the year back.
				if (roamingChange)
				{
					calendar.add(6, -1);
				}
				int year = calendar.get(1);
				int day = calendar.get(6);
				deleteOldTraffic(roamingChange, day, year);
				// The network generation of the stable bucket's downlink type is passed to the
				// collector before the summaries are read.
				DataTechnology.NetworkGeneration family = DataTechnology.NetworkGeneration.fromDataTechnology(core.bufferStore.stableBucket.stable.downloadLimitType);
				core.coreTasks.services.processTraffic.setFamily(family);
				LogProcessTraffic total;
				if (passiveAllowed && passiveEnabled)
				{
					// The total row, with uid -1, starts at zero in every counter and collects the
					// summaries of unknown negative uids during the loop below.
					total = daos.store.processTraffic.createEntity();
					total.setSecsElapsed(secs);
					total.setSessionId(session.getSessionId());
					total.setUid(-1);
					total.setKey(secs, session.getSessionId(), -1);
					total.setWifiUp(0L);
					total.setWifiDown(0L);
					total.set3gUp(0L);
					total.set3gDown(0L);
					total.set2gUp(0L);
					total.set2gDown(0L);
					total.set4gUp(0L);
					total.set4gDown(0L);
					total.setUnknownUp(0L);
					total.setUnknownDown(0L);
					total.setBytesDownBackgroundWifi(0L);
					total.setByteUpBackgroundWifi(0L);
					total.setBytesDownForegroundWifi(0L);
					total.setByteUpForegroundWifi(0L);
					total.setSecsForegroundWifi(0);
					total.setBytesDownBackgroundCellular(0L);
					total.setByteUpBackgroundCellular(0L);
					total.setBytesDownForegroundCellular(0L);
					total.setByteUpForegroundCellular(0L);
					total.setSecsForegroundCellular(0);
					total.setDiskSpace(0L);
					total.setRamUsageSampleCount(0L);
					total.setRamUsageSampleSum(0L);
					total.setCpuUsageSampleCount(0L);
					total.setCpuUsageSampleSum(0.0);
					total.setCpuUsagePeak(0.0);
					total.setCpuUsageMillis(0L);
				}
				else
				{
					total = null;
				}
				for (TrafficSummary summary : core.coreTasks.services.processTraffic.getSummaries())
				{
					// Per-uid rows need a licence. The daily totals through
					// core.persistence.trafficRecorder.add are kept for every summary regardless.
					if (licensed && passiveAllowed && passiveEnabled)
					{
						LogProcessTraffic traffic = daos.store.processTraffic.createEntity();
						traffic.setSecsElapsed(secs);
						traffic.setSessionId(session.getSessionId());
						traffic.setUid(summary.uid);
						traffic.setKey(secs, session.getSessionId(), summary.uid);
						// findById looks up a row already stored under the same second, session
						// and uid. If one exists, this summary is merged into it instead of
						// creating a new row.
						LogProcessTraffic stored = daos.store.processTraffic.findById(traffic);
						if (stored == null)
						{
							// A negative uid that PackageHelper does not know is folded into the
							// total row instead of getting its own row. The package name of the
							// last such summary overwrites the earlier ones. Counts and sums add
							// up, while cpuUsagePeak keeps the larger value.
							if (summary.uid < 0 && PackageHelper.getKnownEntry(summary.uid) == null)
							{
								// unknown negative uids are added to the total record
								total.setPackageName(summary.packageName);
								total.setWifiUp(total.getWifiUp() + summary.wifiUp);
								total.setWifiDown(total.getWifiDown() + summary.wifiDown);
								total.set3gUp(total.get3gUp() + summary.threeGUp);
								total.set3gDown(total.get3gDown() + summary.threeGDown);
								total.set2gUp(total.get2gUp() + summary.twoGUp);
								total.set2gDown(total.get2gDown() + summary.twoGDown);
								total.set4gUp(total.get4gUp() + summary.fourGUp);
								total.set4gDown(total.get4gDown() + summary.fourGDown);
								total.setUnknownUp(total.getUnknownUp() + summary.unknownUp);
								total.setUnknownDown(total.getUnknownDown() + summary.unknownDown);
								total.setSecsForegroundWifi(total.getSecsForegroundWifi().intValue()
										+ summary.secondsForegroundWifi);
								total.setBytesDownBackgroundWifi(total.getBytesDownBackgroundWifi()
										+ summary.bytesDownBackgroundWifi);
								total.setByteUpBackgroundWifi(total.getBytesUpBackgroundWifi()
										+ summary.bytesUpBackgroundWifi);
								total.setBytesDownForegroundWifi(total.getBytesDownForegroundWifi()
										+ summary.bytesDownForegroundWifi);
								total.setByteUpForegroundWifi(total.getBytesUpForegroundWifi()
										+ summary.bytesUpForegroundWifi);
								total.setSecsForegroundCellular(total.getSecsForegroundCellular().intValue()
										+ summary.secondsForegroundCellular);
								total.setBytesDownBackgroundCellular(total.getBytesDownBackgroundCellular()
										+ summary.bytesDownBackgroundCellular);
								total.setByteUpBackgroundCellular(total.getBytesUpBackgroundCellular()
										+ summary.bytesUpBackgroundCellular);
								total.setBytesDownForegroundCellular(total.getBytesDownForegroundCellular()
										+ summary.bytesDownForegroundCellular);
								total.setByteUpForegroundCellular(total.getBytesUpForegroundCellular()
										+ summary.bytesUpForegroundCellular);
								total.setRamUsageSampleCount(summary.ramUsageSampleCount + total.getRamUsageSampleCount());
								total.setRamUsageSampleSum(summary.ramUsageSampleSum + total.getRamUsageSampleSum());
								total.setCpuUsageSampleCount(summary.cpuUsageSampleCount + total.getCpuUsageSampleCount());
								total.setCpuUsageSampleSum(summary.cpuUsageSampleSum + total.getCpuUsageSampleSum());
								total.setCpuUsagePeak(Math.max(summary.cpuPeak,
										total.getCpuUsagePeak().doubleValue()));
								total.setDiskSpace(total.getDiskSpace() + summary.diskSpace);
								total.setCpuUsageMillis(total.getCpuUsageMillis() + summary.cpuUsageMillis);
							}
							else
							{
								// A known uid without a stored row gets a fresh row filled from
								// the summary alone.
								traffic.setPackageName(summary.packageName);
								traffic.setWifiUp(summary.wifiUp);
								traffic.setWifiDown(summary.wifiDown);
								traffic.set3gUp(summary.threeGUp);
								traffic.set3gDown(summary.threeGDown);
								traffic.set2gUp(summary.twoGUp);
								traffic.set2gDown(summary.twoGDown);
								traffic.set4gUp(summary.fourGUp);
								traffic.set4gDown(summary.fourGDown);
								traffic.setUnknownUp(summary.unknownUp);
								traffic.setUnknownDown(summary.unknownDown);
								traffic.setSecsForegroundWifi(summary.secondsForegroundWifi);
								traffic.setBytesDownBackgroundWifi(summary.bytesDownBackgroundWifi);
								traffic.setByteUpBackgroundWifi(summary.bytesUpBackgroundWifi);
								traffic.setBytesDownForegroundWifi(summary.bytesDownForegroundWifi);
								traffic.setByteUpForegroundWifi(summary.bytesUpForegroundWifi);
								traffic.setSecsForegroundCellular(summary.secondsForegroundCellular);
								traffic.setBytesDownBackgroundCellular(summary.bytesDownBackgroundCellular);
								traffic.setByteUpBackgroundCellular(summary.bytesUpBackgroundCellular);
								traffic.setBytesDownForegroundCellular(summary.bytesDownForegroundCellular);
								traffic.setByteUpForegroundCellular(summary.bytesUpForegroundCellular);
								traffic.setRamUsageSampleCount(summary.ramUsageSampleCount);
								traffic.setRamUsageSampleSum(summary.ramUsageSampleSum);
								traffic.setCpuUsageSampleCount(summary.cpuUsageSampleCount);
								traffic.setCpuUsageSampleSum(summary.cpuUsageSampleSum);
								traffic.setCpuUsagePeak(summary.cpuPeak);
								traffic.setDiskSpace(summary.diskSpace);
								traffic.setCpuUsageMillis(summary.cpuUsageMillis);
								daos.store.processTraffic.cache(traffic);
							}
						}
						else
						{
							// Null counters of the stored row count as zero before the summary is
							// added. Example: a stored wifiUp of 500 and a summary wifiUp of 200
							// give 700.
							stored.setWifiUp((stored.getWifiUp() != null ? stored.getWifiUp().longValue() : 0L)
									+ summary.wifiUp);
							stored.setWifiDown((stored.getWifiDown() != null ? stored.getWifiDown().longValue() : 0L)
									+ summary.wifiDown);
							stored.set4gUp((stored.get4gUp() != null ? stored.get4gUp().longValue() : 0L)
									+ summary.fourGUp);
							stored.set4gDown((stored.get4gDown() != null ? stored.get4gDown().longValue() : 0L)
									+ summary.fourGDown);
							stored.set3gUp((stored.get3gUp() != null ? stored.get3gUp().longValue() : 0L)
									+ summary.threeGUp);
							stored.set3gDown((stored.get3gDown() != null ? stored.get3gDown().longValue() : 0L)
									+ summary.threeGDown);
							stored.set2gUp((stored.get2gUp() != null ? stored.get2gUp().longValue() : 0L)
									+ summary.twoGUp);
							stored.set2gDown((stored.get2gDown() != null ? stored.get2gDown().longValue() : 0L)
									+ summary.twoGDown);
							stored.setUnknownUp((stored.getUnknownUp() != null
									? stored.getUnknownUp().longValue() : 0L) + summary.unknownUp);
							stored.setUnknownDown((stored.getUnknownDown() != null
									? stored.getUnknownDown().longValue() : 0L) + summary.unknownDown);
							stored.setSecsForegroundWifi((stored.getSecsForegroundWifi() != null
									? stored.getSecsForegroundWifi().intValue() : 0) + summary.secondsForegroundWifi);
							stored.setBytesDownBackgroundWifi((stored.getBytesDownBackgroundWifi() != null
									? stored.getBytesDownBackgroundWifi().longValue() : 0L)
									+ summary.bytesDownBackgroundWifi);
							stored.setByteUpBackgroundWifi((stored.getBytesUpBackgroundWifi() != null
									? stored.getBytesUpBackgroundWifi().longValue() : 0L)
									+ summary.bytesUpBackgroundWifi);
							stored.setBytesDownForegroundWifi((stored.getBytesDownForegroundWifi() != null
									? stored.getBytesDownForegroundWifi().longValue() : 0L)
									+ summary.bytesDownForegroundWifi);
							stored.setByteUpForegroundWifi((stored.getBytesUpForegroundWifi() != null
									? stored.getBytesUpForegroundWifi().longValue() : 0L)
									+ summary.bytesUpForegroundWifi);
							stored.setSecsForegroundCellular((stored.getSecsForegroundCellular() != null
									? stored.getSecsForegroundCellular().intValue() : 0)
									+ summary.secondsForegroundCellular);
							stored.setBytesDownBackgroundCellular((stored.getBytesDownBackgroundCellular() != null
									? stored.getBytesDownBackgroundCellular().longValue() : 0L)
									+ summary.bytesDownBackgroundCellular);
							stored.setByteUpBackgroundCellular((stored.getBytesUpBackgroundCellular() != null
									? stored.getBytesUpBackgroundCellular().longValue() : 0L)
									+ summary.bytesUpBackgroundCellular);
							stored.setBytesDownForegroundCellular((stored.getBytesDownForegroundCellular() != null
									? stored.getBytesDownForegroundCellular().longValue() : 0L)
									+ summary.bytesDownForegroundCellular);
							stored.setByteUpForegroundCellular((stored.getBytesUpForegroundCellular() != null
									? stored.getBytesUpForegroundCellular().longValue() : 0L)
									+ summary.bytesUpForegroundCellular);
							stored.setRamUsageSampleCount((stored.getRamUsageSampleCount() != null
									? stored.getRamUsageSampleCount().longValue() : 0L) + summary.ramUsageSampleCount);
							stored.setRamUsageSampleSum((stored.getRamUsageSampleSum() != null
									? stored.getRamUsageSampleSum().longValue() : 0L) + summary.ramUsageSampleSum);
							stored.setCpuUsageSampleCount((stored.getCpuUsageSampleCount() != null
									? stored.getCpuUsageSampleCount().longValue() : 0L) + summary.cpuUsageSampleCount);
							stored.setCpuUsageSampleSum((stored.getCpuUsageSampleSum() != null
									? stored.getCpuUsageSampleSum().doubleValue() : 0.0) + summary.cpuUsageSampleSum);
							stored.setCpuUsagePeak(Math.max(stored.getCpuUsagePeak() != null
									? stored.getCpuUsagePeak().doubleValue() : 0.0, summary.cpuPeak));
							stored.setCpuUsageMillis((stored.getCpuUsageMillis() != null
									? stored.getCpuUsageMillis().longValue() : 0L) + summary.cpuUsageMillis);
							// Disk space is replaced by the newest summary, not summed, because it
							// is a size and not a count.
							stored.setDiskSpace(summary.diskSpace);
							daos.store.processTraffic.cache(stored);
							daos.store.processTraffic.discard(stored);
						}
						// The lookup entity is discarded in every case, so only rows explicitly
						// cached stay in the store.
						daos.store.processTraffic.discard(traffic);
					}
					// Every summary reaches the daily totals, licensed or not. A roaming state
					// still unknown counts as not roaming.
					core.persistence.trafficRecorder.saveTraffic(day, year, summary, roaming != null && roaming.booleanValue());
				}
				core.cacheManager.beginEvent("process.flushAndClear");
				((BaseCacheDao) daos.processTrafficDaos.dayTraffic).flush();
				((BaseCacheDao) daos.processTrafficDaos.kernelTraffic).flush();
				ProcessTrafficCollector collector = daos.services.processTraffic;
				// The collector's pending traffic is committed before the total row.
				collector.commit();
				// The total row is cached and flushed last, and only when per-session rows are
				// written at all.
				if (passiveAllowed && passiveEnabled)
				{
					daos.store.processTraffic.cache(total);
					((BaseCacheDao) daos.store.processTraffic).flush();
				}
				core.cacheManager.endEvent("process.flushAndClear");
				core.cacheManager.endEvent("saveProcessTraffic");
			}
		}
	}

	/**
	 * Marks the operator as off. The last known operator is compared with an empty Profile; if
	 * they differ, or there was none, a LogOperator row carrying only the session id and the
	 * second is written and the in-memory operator takes the empty settings. A second call in a
	 * row therefore writes nothing.
	 */
	private synchronized void logOperatorOff(long secsEnd)
	{
		final NetworkStats2.Profile current = new NetworkStats2.Profile();
		boolean somethingIsDifferent = true;
		if (lastOperator == null)
		{
			lastOperator = current;
		}
		else if (!lastOperator.matchesSettings(current))
		{
			// The empty settings are copied into the existing profile object with copyInto instead
			// of replacing the reference.
			current.copyInto(lastOperator);
		}
		else
		{
			somethingIsDifferent = false;
		}

		if (somethingIsDifferent)
		{
			final LogOperator newOperator = daos.store.operator.createEntity();
			newOperator.setSecsElapsed((int) secsEnd);
			newOperator.setSessionId(session.getSessionId());
			daos.store.operator.cache(newOperator);
			// The row is cached and discarded at once, so it is written but not kept as a
			// reference entity.
			daos.store.operator.discard(newOperator);
			core.appContext.logger.log("Forced operator to OFF");
		}
	}

	/**
	 * Rolls the passive session over when it is no longer current for the given second or has been
	 * invalidated. It closes the old session with the day-change flag set, opens and starts a new
	 * one when passive sessions are still allowed, and always throws FlushException after closing.
	 * The caller must treat that exception as the end of the slot.
	 */
	private void checkSessionDay(long secs) throws FlushException
	{
		Client client = core.persistence.clientRegistry.getCurrentClient();
		if (session != null)
		{
			// The part writer invalidates the session in the store, from its own thread.
			core.persistenceStore.sessions.cacheById(session, session);
		}
		// No client or no session means there is nothing to roll over, so the method returns
		// without throwing.
		if (client == null || session == null
				|| core.persistence.sessionManager.isSessionCurrent(session, secs) && !session.getInvalidated())
		{
			return;
		}

		// The second argument is true, so saveProcessTraffic books the closing traffic on the
		// previous day and deletes old traffic data.
		closeSession(secs, true, false, false);

		if (core.persistence.configCache.getConfig(client.getInstallId()).getPassiveSessionsAllowed())
		{
			openSession(JobTrigger.Passive);
			onSessionStart();
		}
		throw new FlushException("New Passive DB Session");
	}

	/**
	 * Finds the newest activity row before secsEnd by scanning back in 600-second windows, each
	 * open at both ends, and stops at the first window with rows. Example with secsEnd 1500: the
	 * windows are (900,1500), (300,900) and (-300,300), and then the scan ends because the next
	 * lower bound, -900, is below -600. With no row found, an all-off row is written at second 0.
	 */
	private synchronized LogActivity recoverActivity(long secsEnd)
	{
		boolean logCholon = false;
		LogActivity recovered = null;
		long previewsTime = secsEnd - 600L;

		while (!logCholon && previewsTime >= -600L)
		{
			Query q = new Query();
			Criterion<LogActivity> criterion = daos.store.activity.newCriteria();
			q.addAndCondition(criterion.equalTo(LogActivity.SESSION_ID, session.getSessionId()));
			q.addAndCondition(criterion.greaterThan(LogActivity.SECS_ELAPSED, Long.valueOf(previewsTime)));
			q.addAndCondition(criterion.lessThan(LogActivity.SECS_ELAPSED, Long.valueOf(secsEnd)));

			List<LogActivity> res = daos.store.activity.find(q);

			int s = res.size();
			if (s > 0)
			{
				// The last row of the result list is taken as the newest and reloaded through
				// findById to become the reference row.
				recovered = (LogActivity) daos.store.activity.findById(res.get(s - 1));
				core.appContext.logger.log(Strings.format("Recovered last activity: Down=%s, Up=%s, User=%s",
						recovered.getActivityIpDown().toString(), recovered.getActivityIpUp().toString(),
						recovered.getUserActivity().toString()));
				logCholon = true;
			}
			else
			{
				secsEnd = previewsTime;
				previewsTime -= 600L;
			}

			// Every row returned by a window query is discarded from the cache, including the one
			// reloaded above.
			for (LogActivity logActivity : res)
			{
				daos.store.activity.discard(logActivity);
			}
		}

		if (recovered == null)
		{
			// resetActivity chooses its table by edition, so the fallback row follows the current
			// edition.
			resetActivity(0L);
		}

		return recovered;
	}

	/**
	 * Same backward 600-second scan as recoverActivity, over LogActivityPlus rows, with the same
	 * all-off fallback at second 0.
	 */
	private synchronized LogActivityPlus recoverActivityPlus(long secsEnd)
	{
		boolean logCholon = false;
		LogActivityPlus recovered = null;
		long previewsTime = secsEnd - 600L;

		while (!logCholon && previewsTime >= -600L)
		{
			Query q = new Query();
			Criterion<LogActivityPlus> criterion = daos.store.activityPlus.newCriteria();
			q.addAndCondition(criterion.equalTo(LogActivityPlus.SESSION_ID, session.getSessionId()));
			q.addAndCondition(criterion.greaterThan(LogActivityPlus.SECS_ELAPSED, Long.valueOf(previewsTime)));
			q.addAndCondition(criterion.lessThan(LogActivityPlus.SECS_ELAPSED, Long.valueOf(secsEnd)));

			List<LogActivityPlus> res = daos.store.activityPlus.find(q);

			int s = res.size();
			if (s > 0)
			{
				recovered = (LogActivityPlus) daos.store.activityPlus.findById(res.get(s - 1));
				core.appContext.logger.log(Strings.format("Recovered last activityPlus: Down=%s, Up=%s, User=%s",
						recovered.getActivityIpDown().toString(), recovered.getActivityIpUp().toString(),
						recovered.getUserActivity().toString()));
				logCholon = true;
			}
			else
			{
				secsEnd = previewsTime;
				previewsTime -= 600L;
			}

			for (LogActivityPlus logActivityPlus : res)
			{
				daos.store.activityPlus.discard(logActivityPlus);
			}
		}

		if (recovered == null)
		{
			resetActivity(0L);
		}

		return recovered;
	}

	/**
	 * Same backward 600-second scan over LogOperator rows. The newest row is rebuilt into a
	 * Profile, its MCC stored in maxRtt and its MNC in minBw as the rest of this class expects.
	 * With no row found, logOperatorOff(0) writes an operator-off row.
	 */
	private synchronized NetworkStats2.Profile recoverOperator(long secsEnd)
	{
		boolean logCholon = false;
		NetworkStats2.Profile recovered = null;
		long previewsTime = secsEnd - 600L;

		while (!logCholon && previewsTime >= -600L)
		{
			Query q = new Query();
			Criterion<LogOperator> criterion = daos.store.operator.newCriteria();
			q.addAndCondition(criterion.equalTo(LogOperator.SESSION_ID, session.getSessionId()));
			q.addAndCondition(criterion.greaterThan(LogOperator.SECS_ELAPSED, Long.valueOf(previewsTime)));
			q.addAndCondition(criterion.lessThan(LogOperator.SECS_ELAPSED, Long.valueOf(secsEnd)));

			List<LogOperator> res = daos.store.operator.find(q);

			int s = res.size();
			if (s > 0)
			{
				LogOperator lastLog = res.get(s - 1);

				recovered = new NetworkStats2.Profile();
				recovered.operatorName = lastLog.getName();
				recovered.maxRtt = lastLog.getMcc();
				recovered.minBw = lastLog.getMnc();
				recovered.radioTechnology = lastLog.getRat();
				recovered.downloadLimitType = lastLog.getDataTechnologyDownlink();
				recovered.uploadLimitType = lastLog.getDataTechnologyUplink();
				recovered.lac = lastLog.getLac();
				recovered.cellId = lastLog.getCellId();
				core.appContext.logger.log("Recovered last operator");
				logCholon = true;
			}
			else
			{
				secsEnd = previewsTime;
				previewsTime -= 600L;
			}

			for (LogOperator logOperator : res)
			{
				daos.store.operator.discard(logOperator);
			}
		}

		if (recovered == null)
		{
			logOperatorOff(0L);
		}

		return recovered;
	}

	/**
	 * @return <code>true</code> if the saved clock is ahead of the current uptime
	 * or below the reset threshold.
	 */
	private boolean isClockReset()
	{
		// SystemClock.elapsedRealtime restarts from zero at boot. A saved start clock larger than
		// the current value therefore means the device has rebooted since it was saved.
		long savedClock = SettingsStore.getStartRealClock();
		return savedClock > SystemClock.elapsedRealtime()
			   || savedClock < clockResetThreshold;
	}

	/**
	 * Same backward 600-second scan over LogLocation rows, copying the newest row's position,
	 * altitude, speed, bearing and accuracies. Unlike the other recoveries it writes nothing when
	 * no row is found and returns null.
	 */
	private synchronized NetworkStats2.LocationInfo recoverLocation(long secsEnd)
	{
		boolean logCholon = false;
		NetworkStats2.LocationInfo recovered = null;
		long previewsTime = secsEnd - 600L;

		while (!logCholon && previewsTime >= -600L)
		{
			Query q = new Query();
			Criterion<LogLocation> criterion = daos.store.location.newCriteria();
			q.addAndCondition(criterion.equalTo(LogLocation.SESSION_ID, session.getSessionId()));
			q.addAndCondition(criterion.greaterThan(LogLocation.SECS_ELAPSED, Long.valueOf(previewsTime)));
			q.addAndCondition(criterion.lessThan(LogLocation.SECS_ELAPSED, Long.valueOf(secsEnd)));

			List<LogLocation> res = daos.store.location.find(q);

			int s = res.size();
			if (s > 0)
			{
				LogLocation lastLog = res.get(s - 1);
				recovered = new NetworkStats2.LocationInfo();
				recovered.latitude = lastLog.getLatitude();
				recovered.longitude = lastLog.getLongitude();
				recovered.altitude = lastLog.getAltitude();
				recovered.speed = lastLog.getSpeed();
				recovered.bearing = lastLog.getDirection();
				recovered.accuracy = lastLog.getHorizontalAccuracy();
				recovered.verticalAccuracy = lastLog.getVerticalAccuracy();

				core.appContext.logger.log(Strings.format("Recovered location(%f, %f)",
						recovered.latitude, recovered.longitude));
				logCholon = true;
			}
			else
			{
				secsEnd = previewsTime;
				previewsTime -= 600L;
			}

			for (LogLocation logLocation : res)
			{
				daos.store.location.discard(logLocation);
			}
		}

		return recovered;
	}

	/**
	 * @return <code>true</code> if no soft shutdown was logged or the app was started after it.
	 */
	private boolean isHardShutdown()
	{
		// Decides whether the last stop had no soft shutdown behind it. It takes the newest SYSTEM
		// SHUTDOWN event of the session, ignoring rows timed at Integer.MAX_VALUE, and the last
		// AppOn. It returns true when there is no such shutdown or the app came on after it.
		Integer sessionSecs = null;

		// We get last shutdown soft
		Query q = new Query();
		Criterion<LogEvents> criterionEvent = daos.store.events.newCriteria();
		q.addAndCondition(criterionEvent.equalTo(LogEvents.SESSION_ID, session.getSessionId()));
		q.addAndCondition(criterionEvent.equalTo(LogEvents.NAME, "SYSTEM SHUTDOWN"));
		q.addAndCondition(criterionEvent.notEqualTo(LogEvents.MILISECS_ELAPSED, Integer.valueOf(Integer.MAX_VALUE)));
		// Descending order with a limit of 1 returns only the newest matching event.
		q.ascending = false;
		q.setLimit(1);

		List<LogEvents> logs = daos.store.events.find(q);
		Long secsEnd;
		if (logs.size() > 0)
		{
			Long logTime = logs.get(0).getMilisecsElapsed();
			// Milliseconds are rounded up to whole seconds. Example: 12345 ms gives 13. A missing
			// time counts as no shutdown.
			secsEnd = logTime == null ? null
					: Long.valueOf((long) Math.ceil(logTime.longValue() / 1000.0));
		}
		else
		{
			secsEnd = null;
		}

		LogSession appOn = LogSessionStore.findLastSession(core.coreTasks.store, session.getSessionId(), SessionEvent.AppOn);
		if (appOn != null)
		{
			sessionSecs = appOn.getSecsElapsed();
		}

		return secsEnd == null || sessionSecs != null && sessionSecs.longValue() > secsEnd;
	}

	/**
	 * Drains both activity windows and empties the held window, so held samples are thrown away
	 * instead of written.
	 */
	private void resetHeldActivity()
	{
		core.bufferStore.drainUploadWindow();
		core.bufferStore.drainDownloadWindow();
		activityHeldCount = 0;
	}

	/**
	 * Same backward scan in milliseconds, with 600000 ms windows. Only the newest event of the
	 * newest non-empty window is inspected, so any later event leaves lastCount null.
	 */
	private synchronized void recoverUnsupportedOperator(long secsEnd)
	{
		// The scan works in milliseconds because event rows are keyed by milliseconds elapsed.
		// lastCount is cleared first, so it stays null unless the newest event is an
		// operator-not-supported event.
		long upperTime = 1000L * secsEnd;
		lastCount = null;
		boolean logCholon = false;
		long previewsTime = upperTime - 600000L;

		while (!logCholon && previewsTime >= -600000L)
		{
			Query q = new Query();
			Criterion<LogEvents> criterion = daos.store.events.newCriteria();
			q.addAndCondition(criterion.equalTo(LogEvents.SESSION_ID, session.getSessionId()));
			q.addAndCondition(criterion.greaterThan(LogEvents.MILISECS_ELAPSED, Long.valueOf(previewsTime)));
			q.addAndCondition(criterion.lessThan(LogEvents.MILISECS_ELAPSED, Long.valueOf(upperTime)));

			List<LogEvents> res = daos.store.events.find(q);

			int s = res.size();
			if (s > 0)
			{
				LogEvents lastLog = res.get(s - 1);

				// extract values from event params
				if (lastLog.getName().equals(GeneralEventType.OperatorNotSupported.toString()))
				{
					String logString = lastLog.getParams();
					// The MCC and MNC are read from the params text as the numbers after "MCC="
					// and "MNC=", each ending at the next ';' or at the end of the text for the
					// MNC. Example: "MCC=123;MNC=45;" gives 45 + 123 * 1000 = 123045, the same
					// code flush compares against.
					int start = logString.indexOf("MCC=") + 4;
					int end = logString.indexOf(";", start);
					try
					{
						int networkMcc = Integer.parseInt(logString.substring(start, end));
						int mncStart = logString.indexOf("MNC=") + 4;
						int mncEnd = logString.indexOf(";", mncStart);
						lastCount = (mncEnd > 0 ? Integer.parseInt(logString.substring(mncStart, mncEnd))
								: Integer.parseInt(logString.substring(mncStart))) + networkMcc * 1000;
					}
					catch (NumberFormatException e)
					{
						core.appContext.logger.log(e);
					}
				}

				logCholon = true;
			}
			else
			{
				upperTime = previewsTime;
				previewsTime -= 600000L;
			}

			for (LogEvents op : res)
			{
				daos.store.events.discard(op);
			}
		}
	}

	/**
	 * Adds the current signal sample to coverage cells at four zoom levels for the stable radio
	 * technology. The sample needs a signal for that technology and a location whose provider is
	 * set, is not none, and has an accuracy no greater than 200. Failing samples and unknown
	 * technologies return without any change.
	 */
	private synchronized void logCoverageMap()
	{
		NetworkStats2.Bucket bucket = core.bufferStore.stableBucket;
		if ((bucket.signal3gDbm != null || bucket.signal2gDbm != null || bucket.lteRsrp != null)
				&& bucket.location != null && bucket.location.provider != null
				&& bucket.location.provider != LocationTypes.LocationProvider.none
				&& !(bucket.location.accuracy > 200.0))
		{
			NetworkType rat = bucket.stable.radioTechnology;
			int signal;
			switch (rat)
			{
				case _2g:
					if (bucket.signal2gDbm != null)
					{
						signal = bucket.signal2gDbm;
						break;
					}
					return;
				case _3g:
					if (bucket.signal3gDbm != null)
					{
						signal = bucket.signal3gDbm;
						break;
					}
					return;
				case _4g:
					if (bucket.lteRsrp != null)
					{
						signal = bucket.lteRsrp;
						break;
					}
					return;
				default:
					return;
			}
			// The signal is clamped to the range between the red and green thresholds and mapped
			// linearly: quality = (min(signal, green) - red) / (green - red). A signal at or below
			// red gives 0, at or above green gives 1, and one midway gives 0.5.
			if (signal < NxConfig.HeatMapRedThreshold)
			{
				signal = NxConfig.HeatMapRedThreshold;
			}
			// coverage quality between 0 (red threshold) and 1 (green threshold)
			double quality = (double) ((signal > NxConfig.HeatMapGreenThreshold ? NxConfig.HeatMapGreenThreshold : signal)
					- NxConfig.HeatMapRedThreshold) / (NxConfig.HeatMapGreenThreshold - NxConfig.HeatMapRedThreshold);
			GeoPoint point = new GeoPoint(bucket.location.latitude, bucket.location.longitude);
			// Coordinates come from GeoPoint in millionths of a degree, the unit of the cell sizes
			// below.
			int y = point.latitudeE6;
			int x = point.longitudeE6;
			// Whole days since the epoch, in UTC, from integer division of the wall clock by
			// 86400000 ms. These are the day numbers used for the seven-day rollover.
			int today = (int) (System.currentTimeMillis() / 86400000L);
			for (int level = 1; level <= 4; level++)
			{
				// Cell sizes double per level: 500, 1000, 2000 and 4000 millionths of a degree.
				// Negative coordinates are floored as in gridKey. Example at level 1: x -700
				// becomes -1199, then -1199 / 500 * 500 = -1000, so the cell spans -1000 to -500.
				int cellSize = (int) Math.pow(2.0, level - 1) * 500;
				int xFloor = x >= 0 ? x : x - cellSize + 1;
				int bottom = (y >= 0 ? y : y - cellSize + 1) / cellSize * cellSize;
				int left = xFloor / cellSize * cellSize;
				String key = Strings.format("%d.%d.%d", Integer.valueOf(level), Integer.valueOf(left),
						Integer.valueOf(bottom));
				// Each level keeps one LevelIndex row with a running counter per technology. Every
				// sample stamps the cell with the current counter and then raises it, so a higher
				// levelIndex means a more recently updated cell; the trim methods rely on this.
				LevelIndex index = daos.coverageDaos.levelIndexes.findById(level);
				if (index == null)
				{
					index = daos.coverageDaos.levelIndexes.createEntity();
					index.setLevel(level);
					index.setLastId2g(0);
					index.setLastId3g(0);
					index.setLastId4g(0);
				}
				if (rat == NetworkType._3g)
				{
					Coverage3g coverage3g = daos.coverageDaos.coverage3gs.findById(key);
					if (coverage3g == null)
					{
						coverage3g = daos.coverageDaos.coverage3gs.createEntity();
						coverage3g.setKey(key);
						coverage3g.setNewTime(today);
						coverage3g.setLevel(level);
						coverage3g.setLeft(left);
						coverage3g.setRight(left + cellSize);
						coverage3g.setBottom(bottom);
						coverage3g.setTop(cellSize + bottom);
						coverage3g.setNumCoverageOld(0);
						coverage3g.setSumCoverageOld(0.0);
						coverage3g.setLongitudeSumOld(0.0);
						coverage3g.setLatitudeSumOld(0.0);
						coverage3g.setNumCoverageNew(0);
						coverage3g.setSumCoverageNew(0.0);
						coverage3g.setLongitudeSumNew(0.0);
						coverage3g.setLatitudeSumNew(0.0);
					}
					// The new bucket rolls over into the old one once it is at least seven days
					// old and holds at least 100 samples. Example: newTime 100, today 107 and 120
					// samples move all four new values into the old ones and reset the new ones.
					// With 99 samples the new bucket keeps growing.
					if (coverage3g.getNewTime().intValue() + 7 <= today && coverage3g.getNumCoverageNew().intValue() >= 100)
					{
						coverage3g.setNewTime(today);
						coverage3g.setNumCoverageOld(coverage3g.getNumCoverageNew());
						coverage3g.setSumCoverageOld(coverage3g.getSumCoverageNew());
						coverage3g.setLongitudeSumOld(coverage3g.getLongitudeSumNew());
						coverage3g.setLatitudeSumOld(coverage3g.getLatitudeSumNew());
						coverage3g.setNumCoverageNew(0);
						coverage3g.setSumCoverageNew(0.0);
						coverage3g.setLongitudeSumNew(0.0);
						coverage3g.setLatitudeSumNew(0.0);
					}
					coverage3g.setNumCoverageNew(coverage3g.getNumCoverageNew().intValue() + 1);
					coverage3g.setSumCoverageNew(coverage3g.getSumCoverageNew() + quality);
					// Coordinate sums are kept in millionths of a degree, so dividing a sum by the
					// sample count gives the mean position of the samples in the cell.
					coverage3g.setLongitudeSumNew(coverage3g.getLongitudeSumNew() + point.longitudeE6);
					coverage3g.setLatitudeSumNew(coverage3g.getLatitudeSumNew() + point.latitudeE6);
					coverage3g.setLevelIndex(index.getLastId3g());
					daos.coverageDaos.coverage3gs.cache(coverage3g);
					index.setLastId3g(index.getLastId3g().intValue() + 1);
				}
				else if (rat == NetworkType._2g)
				{
					Coverage2g coverage2g = daos.coverageDaos.coverage2gs.findById(key);
					if (coverage2g == null)
					{
						coverage2g = daos.coverageDaos.coverage2gs.createEntity();
						coverage2g.setKey(key);
						coverage2g.setNewTime(today);
						coverage2g.setLevel(level);
						coverage2g.setLeft(left);
						coverage2g.setRight(left + cellSize);
						coverage2g.setBottom(bottom);
						coverage2g.setTop(cellSize + bottom);
						coverage2g.setNumCoverageOld(0);
						coverage2g.setSumCoverageOld(0.0);
						coverage2g.setLongitudeSumOld(0.0);
						coverage2g.setLatitudeSumOld(0.0);
						coverage2g.setNumCoverageNew(0);
						coverage2g.setSumCoverageNew(0.0);
						coverage2g.setLongitudeSumNew(0.0);
						coverage2g.setLatitudeSumNew(0.0);
					}
					if (coverage2g.getNewTime().intValue() + 7 <= today && coverage2g.getNumCoverageNew().intValue() >= 100)
					{
						coverage2g.setNewTime(today);
						coverage2g.setNumCoverageOld(coverage2g.getNumCoverageNew());
						coverage2g.setSumCoverageOld(coverage2g.getSumCoverageNew());
						coverage2g.setLongitudeSumOld(coverage2g.getLongitudeSumNew());
						coverage2g.setLatitudeSumOld(coverage2g.getLatitudeSumNew());
						coverage2g.setNumCoverageNew(0);
						coverage2g.setSumCoverageNew(0.0);
						coverage2g.setLongitudeSumNew(0.0);
						coverage2g.setLatitudeSumNew(0.0);
					}
					coverage2g.setNumCoverageNew(coverage2g.getNumCoverageNew().intValue() + 1);
					coverage2g.setSumCoverageNew(coverage2g.getSumCoverageNew() + quality);
					coverage2g.setLongitudeSumNew(coverage2g.getLongitudeSumNew() + point.longitudeE6);
					coverage2g.setLatitudeSumNew(coverage2g.getLatitudeSumNew() + point.latitudeE6);
					coverage2g.setLevelIndex(index.getLastId2g());
					daos.coverageDaos.coverage2gs.cache(coverage2g);
					index.setLastId2g(index.getLastId2g().intValue() + 1);
				}
				else if (rat == NetworkType._4g)
				{
					Coverage4g coverage4g = daos.coverageDaos.coverage4gs.findById(key);
					if (coverage4g == null)
					{
						coverage4g = daos.coverageDaos.coverage4gs.createEntity();
						coverage4g.setKey(key);
						coverage4g.setNewTime(today);
						coverage4g.setLevel(level);
						coverage4g.setLeft(left);
						coverage4g.setRight(left + cellSize);
						coverage4g.setBottom(bottom);
						coverage4g.setTop(cellSize + bottom);
						coverage4g.setNumCoverageOld(0);
						coverage4g.setSumCoverageOld(0.0);
						coverage4g.setLongitudeSumOld(0.0);
						coverage4g.setLatitudeSumOld(0.0);
						coverage4g.setNumCoverageNew(0);
						coverage4g.setSumCoverageNew(0.0);
						coverage4g.setLongitudeSumNew(0.0);
						coverage4g.setLatitudeSumNew(0.0);
					}
					if (coverage4g.getNewTime().intValue() + 7 <= today && coverage4g.getNumCoverageNew().intValue() >= 100)
					{
						coverage4g.setNewTime(today);
						coverage4g.setNumCoverageOld(coverage4g.getNumCoverageNew());
						coverage4g.setSumCoverageOld(coverage4g.getSumCoverageNew());
						coverage4g.setLongitudeSumOld(coverage4g.getLongitudeSumNew());
						coverage4g.setLatitudeSumOld(coverage4g.getLatitudeSumNew());
						coverage4g.setNumCoverageNew(0);
						coverage4g.setSumCoverageNew(0.0);
						coverage4g.setLongitudeSumNew(0.0);
						coverage4g.setLatitudeSumNew(0.0);
					}
					coverage4g.setNumCoverageNew(coverage4g.getNumCoverageNew().intValue() + 1);
					coverage4g.setSumCoverageNew(coverage4g.getSumCoverageNew() + quality);
					coverage4g.setLongitudeSumNew(coverage4g.getLongitudeSumNew() + point.longitudeE6);
					coverage4g.setLatitudeSumNew(coverage4g.getLatitudeSumNew() + point.latitudeE6);
					coverage4g.setLevelIndex(index.getLastId4g());
					daos.coverageDaos.coverage4gs.cache(coverage4g);
					index.setLastId4g(index.getLastId4g().intValue() + 1);
				}
				// The level's counters are saved after each level, whichever technology was
				// updated.
				daos.coverageDaos.levelIndexes.cache(index);
			}
			// Trimming runs on a separate thread. The trim methods are synchronized on this
			// instance, so the thread waits until the current synchronized caller has returned
			// before it touches the tables.
			if (coverageCleanupCountdown <= 0)
			{
				// we start the thread to check the coverage storage
				new Thread(new Runnable()
				{
					@Override
					public final void run()
					{
						trimCoverage2g();
						trimCoverage3g();
						trimCoverage4g();
					}
				}).start();
				coverageCleanupCountdown = 3600;
				core.appContext.logger.log(Strings.format("SecondsToDeleteCoverageData reseted to %d",
						Integer.valueOf(3600)));
			}
			coverageCleanupCountdown--;
		}
	}

	/**
	 * Looks for a shutdown recorded just before secsEnd using the same backward 600000 ms windows.
	 * Only the newest event of the first non-empty window is checked: true when it is a soft or
	 * hard system shutdown, false otherwise.
	 */
	private synchronized boolean findShutdownEvent(long secsEnd)
	{
		long upperTime = secsEnd * 1000L;
		boolean logCholon = false;
		long previewsTime = upperTime - 600000L;

		while (!logCholon && previewsTime >= -600000L)
		{
			Query q = new Query();
			Criterion<LogEvents> criterion = daos.store.events.newCriteria();
			q.addAndCondition(criterion.equalTo(LogEvents.SESSION_ID, session.getSessionId()));
			q.addAndCondition(criterion.greaterThan(LogEvents.MILISECS_ELAPSED, Long.valueOf(previewsTime)));
			q.addAndCondition(criterion.lessThan(LogEvents.MILISECS_ELAPSED, Long.valueOf(upperTime)));

			List<LogEvents> res = daos.store.events.find(q);
			if (res != null)
			{
				int s = res.size();
				if (s > 0)
				{
					LogEvents lastLog = res.get(s - 1);
					if (lastLog.getName().equals(GeneralEventType.SystemShutdown.toString())
							|| lastLog.getName().equals(GeneralEventType.SystemShutdownHard.toString()))
					{
						core.appContext.logger.log(Strings.format("Recovered last shutdown event: '%s: %s'",
								lastLog.getName(), lastLog.getParams()));
						return true;
					}
					logCholon = true;
				}
				else
				{
					upperTime = previewsTime;
					previewsTime -= 600000L;
				}

				for (LogEvents op : res)
				{
					daos.store.events.discard(op);
				}
			}
		}

		return false;
	}

	/** Coverage2g */
	private synchronized void trimCoverage2g()
	{
		// Keeps the 5000 most recently updated 2G cells. The rows are sorted by levelIndex,
		// highest first, and everything with an index below the 5000th entry is deleted. Example:
		// 5003 rows with indices 0 to 5002 lose indices 0, 1 and 2. Rows sharing the limit value
		// all stay, and indices of all levels are compared together.
		final int LEVEL_STORAGE = 5000;
		List<Coverage2g> coverageList_2g = daos.coverageDaos.coverage2gs.findAll();
		if (coverageList_2g.size() > LEVEL_STORAGE)
		{
			// Sorted descending
			Collections.sort(coverageList_2g, new Comparator<Coverage2g>()
			{
				@Override
				public final int compare(Coverage2g current, Coverage2g comare)
				{
					return current.getLevelIndex().intValue() > comare.getLevelIndex().intValue() ? -1
							: current.getLevelIndex().intValue() < comare.getLevelIndex().intValue() ? 1 : 0;
				}
			});
			Integer limitValue = coverageList_2g.get(LEVEL_STORAGE - 1).getLevelIndex();
			Query q = new Query();
			q.addAndCondition(daos.coverageDaos.coverage2gs.newCriteria().lessThan(Coverage2g.LEVEL_INDEX, limitValue));
			daos.coverageDaos.coverage2gs.delete(q);
			List<Coverage2g> coverageList_2gAux = daos.coverageDaos.coverage2gs.findAll();
			core.appContext.logger.log(Strings.format("2g length: %d; LEVEL_STORAGE: %d; index: %d; 2g reduced to: %d",
					Integer.valueOf(coverageList_2g.size()), Integer.valueOf(LEVEL_STORAGE), limitValue,
					Integer.valueOf(coverageList_2gAux.size())));
		}
		else
		{
			core.appContext.logger.log(Strings.format("2g length: %d; LEVEL_STORAGE: %d",
					Integer.valueOf(coverageList_2g.size()), Integer.valueOf(LEVEL_STORAGE)));
		}
	}

	/** Coverage3g */
	private synchronized void trimCoverage3g()
	{
		// Same trim as for 2G, applied to the 3G coverage table.
		final int LEVEL_STORAGE = 5000;
		List<Coverage3g> coverageList_3g = daos.coverageDaos.coverage3gs.findAll();
		if (coverageList_3g.size() > LEVEL_STORAGE)
		{
			// Sorted descending
			Collections.sort(coverageList_3g, new Comparator<Coverage3g>()
			{
				@Override
				public final int compare(Coverage3g current, Coverage3g comare)
				{
					return current.getLevelIndex().intValue() > comare.getLevelIndex().intValue() ? -1
							: current.getLevelIndex().intValue() < comare.getLevelIndex().intValue() ? 1 : 0;
				}
			});
			Integer limitValue = coverageList_3g.get(LEVEL_STORAGE - 1).getLevelIndex();
			Query q = new Query();
			q.addAndCondition(daos.coverageDaos.coverage3gs.newCriteria().lessThan(Coverage3g.LEVEL_INDEX, limitValue));
			daos.coverageDaos.coverage3gs.delete(q);
			List<Coverage3g> coverageList_3gAux = daos.coverageDaos.coverage3gs.findAll();
			core.appContext.logger.log(Strings.format("3g length: %d; LEVEL_STORAGE: %d; index: %d; 3g reduced to: %d",
					Integer.valueOf(coverageList_3g.size()), Integer.valueOf(LEVEL_STORAGE), limitValue,
					Integer.valueOf(coverageList_3gAux.size())));
		}
		else
		{
			core.appContext.logger.log(Strings.format("3g length: %d; LEVEL_STORAGE: %d",
					Integer.valueOf(coverageList_3g.size()), Integer.valueOf(LEVEL_STORAGE)));
		}
	}

	/** Coverage4g */
	private synchronized void trimCoverage4g()
	{
		// Same trim as for 2G, applied to the 4G coverage table.
		final int LEVEL_STORAGE = 5000;
		List<Coverage4g> coverageList_4g = daos.coverageDaos.coverage4gs.findAll();
		if (coverageList_4g.size() > LEVEL_STORAGE)
		{
			// Sorted descending
			Collections.sort(coverageList_4g, new Comparator<Coverage4g>()
			{
				@Override
				public final int compare(Coverage4g current, Coverage4g comare)
				{
					return current.getLevelIndex().intValue() > comare.getLevelIndex().intValue() ? -1
							: current.getLevelIndex().intValue() < comare.getLevelIndex().intValue() ? 1 : 0;
				}
			});
			Integer limitValue = coverageList_4g.get(LEVEL_STORAGE - 1).getLevelIndex();
			Query q = new Query();
			q.addAndCondition(daos.coverageDaos.coverage4gs.newCriteria().lessThan(Coverage4g.LEVEL_INDEX, limitValue));
			daos.coverageDaos.coverage4gs.delete(q);
			List<Coverage4g> coverageList_4gAux = daos.coverageDaos.coverage4gs.findAll();
			core.appContext.logger.log(Strings.format("4g length: %d; LEVEL_STORAGE: %d; index: %d; 4g reduced to: %d",
					Integer.valueOf(coverageList_4g.size()), Integer.valueOf(LEVEL_STORAGE), limitValue,
					Integer.valueOf(coverageList_4gAux.size())));
		}
		else
		{
			core.appContext.logger.log(Strings.format("4g length: %d; LEVEL_STORAGE: %d",
					Integer.valueOf(coverageList_4g.size()), Integer.valueOf(LEVEL_STORAGE)));
		}
	}

	/**
	 * Called right after a passive session has been opened, or after a recovered one has been
	 * resumed unchanged.
	 */
	protected abstract void onSessionStart();

	/**
	 * Called by closeSession with the final end second, after traffic is saved and before the
	 * session reference is cleared.
	 */
	protected abstract void onSessionTick(long secsEnd);

	/**
	 * Called for each licensed periodic slot with the updated counters. Exceptions thrown here are
	 * logged and the slot continues.
	 */
	protected abstract void onSessionUpdate(long secsElapsed, long secsDelta, long secsScreenOff, boolean periodicFlush);

	/**
	 * Opens or recovers the passive session and logs the KPIs of the last time slot.
	 * @param secondsDelta Duration (seconds) of the last time slot
	 * @param periodicFlush The KPIs flushed come from periodic flush
	 * @param roamingChange Seconds beyond the first one are counted as screen off time
	 * @param screenOffSinceSecs Elapsed realtime (seconds) of this flush
	 * @throws FlushException if the passive session was reopened or renewed
	 */
	public final synchronized void logKpis(long secondsDelta, boolean periodicFlush, boolean roamingChange,
			long screenOffSinceSecs) throws FlushException
	{
		// Saved before any check, so toSessionTime and flushTime measure from this flush even when
		// the session work below is skipped.
		this.screenOffSinceSecs = screenOffSinceSecs;

		if (!sessionClosed)
		{
			Client client = core.persistence.clientRegistry.getCurrentClient();
			if (client == null)
			{
				return;
			}
			Client client_web = core.persistence.clientRegistry.getCurrentClient();
			boolean sessionReady;
			if (client_web == null)
			{
				sessionReady = false;
			}
			else
			{
				String lastVersion = SettingsStore.getLastKnownVersion();
				String currentVersion = NxCore.getVersionString();
				// A missing stored version counts as no change. The current version is still
				// stored further down, so the first run records it without logging an upgrade.
				boolean versionHasChanged = lastVersion != null && !currentVersion.equals(lastVersion);
				String lastFirmwareVersion = SettingsStore.getLastKnownFirmwareVersion();
				String currentFirmwareVersion = core.bufferStore.deviceInfo.firmwareVersion;
				// The firmware comparison needs a known previous value and a non-empty current
				// value; otherwise firmwareChanged stays false.
				boolean firmwareChanged = lastFirmwareVersion != null
										  && currentFirmwareVersion != null
										  && !currentFirmwareVersion.equals("")
										  && !currentFirmwareVersion.equals(lastFirmwareVersion);
				String lastOs = SettingsStore.getLastKnownOsVersion();
				String currentOs = core.bufferStore.deviceInfo.osVersion;
				boolean osChanged = lastOs != null && !currentOs.equals(lastOs);

				// Without a session this branch either opens or recovers one and then throws
				// FlushException, or leaves sessionReady false when passive mode is not allowed or
				// the passive module is off.
				if (session == null)
				{
					final Config config = core.persistence.configCache.getConfig(client_web.getInstallId());

					if (configLogged)
					{
						core.appContext.logger.log("Passive allowed: " + config.getPassiveSessionsAllowed()
								+ " - is SLAVE: " + config.getSlave()
								+ " - Feedback allowed: " + config.getFeedbackSessionsAllowed()
								+ " - One button allowed: " + config.getOneButtonTestAllowed()
								+ " - QoS status: " + config.getActiveTestAllowed());
						configLogged = false;
					}
					if ((client_web == null ? false : config.getPassiveSessionsAllowed().booleanValue())
							&& SettingsStore.isPassiveModule())
					{
						// claimPassiveSession gives back a stored passive session to resume, or
						// null when there is none.
						session = core.persistence.sessionManager.claimPassiveSession();

						// no active session to recover
						if (session == null)
						{
							openSession(JobTrigger.Passive);
							onSessionStart();
						}
						else
						{
							// we have a session to recover
							String databaseName = SessionFiles.sessionFileName(session);
							core.appContext.logger.log("Recovered daily database: " + databaseName);
							// The recovered session's database is opened before any query on
							// daos.store, because every recovery step below reads from it.
							core.coreTasks.store.openLatest(databaseName);

							final LogSession start = LogSessionStore.findFirstSession(daos.store, session.getSessionId().intValue(),
									SessionEvent.SessionStart);
							// A session without a SessionStart row with a timestamp cannot be
							// resumed: it is invalidated, the reference dropped and an exception
							// thrown.
							if (start == null || start.getTimestamp() == null)
							{
								core.persistence.sessionManager.invalidateSession(session);
								session = null;
								throw new IllegalStateException(
										"Aborting: SessionStart not logged. Invalidate session.");
							}

							// secsElapsed is rebuilt from the wall clock as the seconds since the
							// session's daily timestamp, so time while the app was not running is
							// counted too.
							secsElapsed = Dates.secondsSince(session.getDailyTimestamp());

							// sanity check
							if (secsElapsed < 0L)
							{
								core.appContext.logger.log(Strings.format(
										"Recovered a negative secsElapsed (%d). Close session.",
										Long.valueOf(secsElapsed)));
								core.persistence.sessionManager.updateStatus(session);
								String errMessage = Strings.format(
										"Aborting: Recovered a negative secsElapsed %d (%s). Close session.",
										Long.valueOf(secsElapsed),
										Dates.formatTimestamp(session.getDailyTimestamp(), Long.valueOf(secsElapsed)));
								session = null;
								throw new IllegalStateException(errMessage);
							}

							core.appContext.logger.log(Strings.format("Current session SecsElapsed detected: %d (%s)",
									Long.valueOf(secsElapsed),
									Dates.formatTimestamp(session.getDailyTimestamp(), Long.valueOf(secsElapsed))));

							if (NxCore.mode != NxEdition.NxDroidPlus)
							{
								activityLog = recoverActivity(secsElapsed);
							}
							else
							{
								activityPlusLog = recoverActivityPlus(secsElapsed);
							}

							// secsElapsedFromFile is where the stored data ends. It is used below
							// as the time of AppOff and of any shutdown or process-killed event.
							long secsElapsedFromFile = findFlushStart(session, daos.store, secsElapsed);
							lastSecsElapsed = findLastSecBySecElapsed(session, daos.store, secsElapsed);
							lastOperator = recoverOperator(secsElapsed);
							lastLocation = recoverLocation(secsElapsed);
							// One is added so that the next slot starts after the last stored
							// second-by-second row.
							lastSecsElapsed += 1L;
							recoverUnsupportedOperator(secsElapsed);

							core.appContext.logger.log(Strings.format("Last secsElapsed recovered: %d (%s)",
									Long.valueOf(secsElapsedFromFile),
									Dates.formatTimestamp(session.getDailyTimestamp(), Long.valueOf(secsElapsedFromFile))));
							core.appContext.logger.log(Strings.format("Last secBySec recovered: %d (%s)",
									Long.valueOf(lastSecsElapsed),
									Dates.formatTimestamp(session.getDailyTimestamp(), Long.valueOf(lastSecsElapsed))));

							// sanity check
							if (secsElapsed < 0L)
							{
								core.appContext.logger.log(Strings.format(
										"Recovered a negative secsElapsed (%d). Close session.",
										Long.valueOf(secsElapsed)));
								core.persistence.sessionManager.updateStatus(session);
								String errMessage = Strings.format(
										"Aborting: Recovered a negative secsElapsed %d (%s). Close session.",
										Long.valueOf(secsElapsed),
										Dates.formatTimestamp(session.getDailyTimestamp(), Long.valueOf(secsElapsed)));
								session = null;
								throw new IllegalStateException(errMessage);
							}

							core.persistence.sessionManager.setUpdateVersionDetected(session, versionHasChanged);

							// Update session version
							{
								SessionManager sessionManager = core.persistence.sessionManager;
								Session current = session;
								synchronized (sessionManager.core.persistenceStore)
								{
									Session stored = sessionManager.core.persistenceStore.sessions.findById(current);
									stored.setOldVersion(lastVersion);
									stored.setNewVersion(currentVersion);
									sessionManager.core.persistenceStore.sessions.cache(stored);
									sessionManager.core.persistenceStore.sessions.discard(stored);
								}
							}

							// Check if there is a shutdown on the previous session
							if (!shutdownPending.get())
							{
								if (!findShutdownEvent(secsElapsed))
								{
									core.appContext.logger.log("Shutdown not found");
									core.appContext.logger.log("Saved clock: " + SettingsStore.getStartRealClock()
											+ " Real clock: " + SystemClock.elapsedRealtime());
									if (isClockReset())
									{
										if (isHardShutdown())
										{
											core.appContext.logger.log("Write System Shutdown Hard at "
													+ Dates.formatTimestamp(session.getDailyTimestamp(),
													Long.valueOf(secsElapsedFromFile)));
											logEventFlags(secsElapsedFromFile, GeneralEventType.SystemShutdownHard,
													Boolean.valueOf(false), Boolean.valueOf(false));
											shutdownPending.set(true);
										}
									}
									else
									{
										core.appContext.logger.log("Write Process Killed at "
												+ Dates.formatTimestamp(session.getDailyTimestamp(),
												Long.valueOf(secsElapsedFromFile)));
										logEventFlags(secsElapsedFromFile, GeneralEventType.ProcessKilled,
												Boolean.valueOf(false), Boolean.valueOf(false));
									}
								}
								else
								{
									core.appContext.logger.log("Shutdown found");
									shutdownPending.set(true);
								}
							}
							else if (!findShutdownEvent(secsElapsed) && isHardShutdown())
							{
								core.appContext.logger.log("Write System Shutdown Hard at "
										+ Dates.formatTimestamp(session.getDailyTimestamp(), Long.valueOf(secsElapsedFromFile)));
								logEventFlags(secsElapsedFromFile, GeneralEventType.SystemShutdownHard,
										Boolean.valueOf(false), Boolean.valueOf(false));
							}

							// Unchanged app, firmware and OS versions continue the recovered
							// session; any change closes it and opens a new one instead.
							if (!versionHasChanged && !firmwareChanged && !osChanged)
							{
								onSessionStart();

								long now = System.currentTimeMillis();
								// The scheduler's tick clock restarts from the current wall time
								// for the resumed session.
								core.coreTasks.serviceLogic.resetTickClock(now);
								core.appContext.logger.log(Strings.format("Continue session at: %s (elapsedTimeSecond: %d)",
										Dates.formatMillis(now), Long.valueOf(core.coreTasks.serviceLogic.zeroTimestamp)));

								final LogSession appOff = LogSessionStore.findLastSession(core.coreTasks.store,
										session.getSessionId(), SessionEvent.AppOff);
								final LogSession appOn = LogSessionStore.findLastSession(core.coreTasks.store,
										session.getSessionId(), SessionEvent.AppOn);

								core.appContext.logger.log("Reopen session.");

								if (appOff != null)
								{
									core.appContext.logger.log(Strings.format("AppOff detected. SecsElapsed: %s (%s)",
											appOff.getSecsElapsed() != null ? appOff.getSecsElapsed() : "",
											Dates.formatTimestamp(session.getDailyTimestamp(), appOff.getSecsElapsed())));
								}
								if (appOn != null)
								{
									core.appContext.logger.log(Strings.format("AppOn detected. SecsElapsed: %s (%s)",
											appOn.getSecsElapsed() != null ? appOn.getSecsElapsed() : "",
											Dates.formatTimestamp(session.getDailyTimestamp(), appOn.getSecsElapsed())));
								}

								// The four cases end in the same state: an AppOff at the end of
								// the stored data and an AppOn at secsElapsed + 1. An existing
								// AppOff already at that second is not written again, and in case
								// 3 nothing is written when either stored row lacks its second.
								if (appOff == null && appOn == null)
								{
									core.appContext.logger.log("Case 0.");
									core.appContext.logger.log(Strings.format("AppOff will be set in %s (%s)",
											Long.valueOf(secsElapsedFromFile),
											Dates.formatTimestamp(session.getDailyTimestamp(), Long.valueOf(secsElapsedFromFile))));
									core.appContext.logger.log(Strings.format("AppOn will be set in %s (%s)",
											Long.valueOf(secsElapsed + 1L),
											Dates.formatTimestamp(session.getDailyTimestamp(), Long.valueOf(secsElapsed + 1L))));
									core.persistence.logSessionStore.recordSessionEvent(daos.store, session, SessionEvent.AppOff,
											secsElapsedFromFile);
									core.persistence.logSessionStore.recordSessionEvent(daos.store, session, SessionEvent.AppOn,
											1L + secsElapsed);
								}
								else if (appOff != null && appOn == null)
								{
									core.appContext.logger.log("Case 1.");
									if (appOff.getSecsElapsed().intValue() != secsElapsedFromFile)
									{
										core.appContext.logger.log(Strings.format("AppOff will be set in %s (%s)",
												Long.valueOf(secsElapsedFromFile),
												Dates.formatTimestamp(session.getDailyTimestamp(),
														Long.valueOf(secsElapsedFromFile))));
										core.persistence.logSessionStore.recordSessionEvent(daos.store, session, SessionEvent.AppOff,
												secsElapsedFromFile);
									}
									core.appContext.logger.log(Strings.format("AppOn will be set in %s (%s)",
											Long.valueOf(secsElapsed + 1L),
											Dates.formatTimestamp(session.getDailyTimestamp(), Long.valueOf(secsElapsed + 1L))));
									core.persistence.logSessionStore.recordSessionEvent(daos.store, session, SessionEvent.AppOn,
											1L + secsElapsed);
								}
								else if (appOff == null && appOn != null)
								{
									core.appContext.logger.log("Case 2.");
									core.appContext.logger.log(Strings.format("AppOff will be set in %s (%s)",
											Long.valueOf(secsElapsedFromFile),
											Dates.formatTimestamp(session.getDailyTimestamp(), Long.valueOf(secsElapsedFromFile))));
									core.appContext.logger.log(Strings.format("AppOn will be set in %s (%s)",
											Long.valueOf(secsElapsed + 1L),
											Dates.formatTimestamp(session.getDailyTimestamp(), Long.valueOf(secsElapsed + 1L))));
									core.persistence.logSessionStore.recordSessionEvent(daos.store, session, SessionEvent.AppOff,
											secsElapsedFromFile);
									core.persistence.logSessionStore.recordSessionEvent(daos.store, session, SessionEvent.AppOn,
											1L + secsElapsed);
								}
								else
								{
									core.appContext.logger.log("Case 3.");
									if (appOn.getSecsElapsed() != null && appOff.getSecsElapsed() != null)
									{
										if (appOff.getSecsElapsed().intValue() > appOn.getSecsElapsed().intValue())
										{
											if (appOff.getSecsElapsed().intValue() != secsElapsedFromFile)
											{
												core.appContext.logger.log(Strings.format("AppOff will be set in %s (%s)",
														Long.valueOf(secsElapsedFromFile),
														Dates.formatTimestamp(session.getDailyTimestamp(),
																Long.valueOf(secsElapsedFromFile))));
												core.persistence.logSessionStore.recordSessionEvent(daos.store, session,
														SessionEvent.AppOff, secsElapsedFromFile);
											}
											core.appContext.logger.log(Strings.format("AppOn will be set in %s (%s)",
													Long.valueOf(secsElapsed + 1L),
													Dates.formatTimestamp(session.getDailyTimestamp(),
															Long.valueOf(secsElapsed + 1L))));
											core.persistence.logSessionStore.recordSessionEvent(daos.store, session, SessionEvent.AppOn,
													1L + secsElapsed);
										}
										else
										{
											core.appContext.logger.log(Strings.format("AppOff will be set in %s (%s)",
													Long.valueOf(secsElapsedFromFile),
													Dates.formatTimestamp(session.getDailyTimestamp(),
															Long.valueOf(secsElapsedFromFile))));
											core.appContext.logger.log(Strings.format("AppOn will be set in %s (%s)",
													Long.valueOf(secsElapsed + 1L),
													Dates.formatTimestamp(session.getDailyTimestamp(),
															Long.valueOf(secsElapsed + 1L))));
											core.persistence.logSessionStore.recordSessionEvent(daos.store, session, SessionEvent.AppOff,
													secsElapsedFromFile);
											core.persistence.logSessionStore.recordSessionEvent(daos.store, session, SessionEvent.AppOn,
													1L + secsElapsed);
										}
									}
								}

								// The gap is closed by writing all-off activity and operator rows
								// at the end of the stored data.
								resetActivity(secsElapsedFromFile);
								logOperatorOff(secsElapsedFromFile);
							}
							else
							{
								// Each kind of change sets its own part trigger on the old session
								// before it is closed.
								if (osChanged)
								{
									core.persistence.sessionManager.setPartTrigger(session, TriggerType.SystemShutdown);
								}

								if (firmwareChanged)
								{
									core.persistence.sessionManager.setPartTrigger(session, TriggerType.SystemShutdown);
								}

								if (versionHasChanged)
								{
									core.persistence.sessionManager.setPartTrigger(session, TriggerType.ApplicationUpdate);
								}

								// The old session closes at its recovered secsElapsed without the
								// day-change flag, so its traffic is booked on the current day.
								closeSession(secsElapsed, false, false, false);
								openSession(JobTrigger.Passive);
								onSessionStart();
							}
						}

						// Events written at secsElapsed + 1 get increasing millisecond offsets to
						// keep their order. Example: SystemStart at +0 ms,
						// BackgroundMonitoringEnabled at +1, UpgradeVersion at +2, FirmwareChanged
						// at +3, OsChanged at +4, ApnChanged at +5.
						int timeMeasure = 0;

						// A pending shutdown or a reset clock means the device restarted, so a
						// SystemStart event is logged and the pending flag cleared.
						if (shutdownPending.get() || isClockReset())
						{
							core.appContext.logger.log("Write System Start at "
									+ Dates.formatTimestamp(session.getDailyTimestamp(), Long.valueOf(secsElapsed)));
							logEventWithParams(1L + secsElapsed, GeneralEventType.SystemStart, 0, null);
							shutdownPending.set(false);
							timeMeasure = 1;
						}

						if (backgroundMonitoringEnabled.get())
						{
							core.appContext.logger.log("Write Background Monitoring Enabled at "
									+ Dates.formatTimestamp(session.getDailyTimestamp(), Long.valueOf(secsElapsed)));
							logEventWithParams(1L + secsElapsed, GeneralEventType.BackgroundMonitoringEnabled,
									timeMeasure, null);
							backgroundMonitoringEnabled.set(false);
							timeMeasure++;
						}

						core.appContext.logger.log("lastVersion = " + lastVersion + ". currentVersion = "
								+ currentVersion + ". versionHasChanged = " + versionHasChanged + ".");
						core.appContext.logger.log("lastFirmwareVersion = " + lastFirmwareVersion
								+ ". currentFirmwareVersion = " + currentFirmwareVersion
								+ ". versionHasChanged = " + firmwareChanged + ".");

						if (versionHasChanged)
						{
							final HashMap<String, Object> params = new HashMap<>();
							params.put("OLD_VERSION", lastVersion);
							params.put("NEW_VERSION", currentVersion);
							logEventWithParams(1L + secsElapsed, GeneralEventType.UpgradeVersion, timeMeasure, params);
							core.appContext.logger.log("Reloading config because of NxDroid update detected");
							// A version change also forces the service logic to reload its
							// configuration.
							core.coreTasks.serviceLogic.forceReload();
							timeMeasure++;
						}

						// The stored values are updated when they change or were never stored; the
						// same rule holds for firmware, OS and APN below.
						if (versionHasChanged || lastVersion == null)
						{
							SettingsStore.setLastKnownVersion(currentVersion);
						}

						if (firmwareChanged)
						{
							core.appContext.logger.log("Write Firmware changed at "
									+ Dates.formatTimestamp(session.getDailyTimestamp(), Long.valueOf(secsElapsed)));
							final HashMap<String, Object> params = new HashMap<>();
							params.put("OLD_VERSION", lastFirmwareVersion);
							params.put("NEW_VERSION", currentFirmwareVersion);
							logEventWithParams(1L + secsElapsed, GeneralEventType.FirmwareChanged, timeMeasure, params);
							timeMeasure++;
						}

						if (firmwareChanged || lastFirmwareVersion == null)
						{
							SettingsStore.setLastKnownFirmwareVersion(currentFirmwareVersion);
						}

						if (osChanged)
						{
							core.appContext.logger.log("Write OS changed at "
									+ Dates.formatTimestamp(session.getDailyTimestamp(), Long.valueOf(secsElapsed)));
							final HashMap<String, Object> params = new HashMap<>();
							params.put("OLD_VERSION", lastOs);
							params.put("NEW_VERSION", currentOs);
							logEventWithParams(1L + secsElapsed, GeneralEventType.OsChanged, timeMeasure, params);
							timeMeasure++;
						}

						if (osChanged || lastOs == null)
						{
							SettingsStore.setLastKnownOsVersion(currentOs);
						}

						final String lastApn = SettingsStore.getLastKnownApn();
						final String currentApn = core.bufferStore.stableBucket.stable.tag;
						// An APN change needs both a stored and a current APN. This is the last
						// event of the sequence, so the offset is not raised after it.
						final boolean apnHasChanged = currentApn != null && !currentApn.equals(lastApn)
													  && lastApn != null;
						if (apnHasChanged)
						{
							core.appContext.logger.log("Write APN changed at "
									+ Dates.formatTimestamp(session.getDailyTimestamp(), Long.valueOf(secsElapsed)));
							final HashMap<String, Object> params = new HashMap<>();
							params.put("OLD_VERSION", lastApn);
							params.put("NEW_VERSION", currentApn);
							logEventWithParams(secsElapsed + 1L, GeneralEventType.ApnChanged, timeMeasure, params);
						}

						if (apnHasChanged || lastApn == null)
						{
							SettingsStore.setLastKnownApn(currentApn);
						}

						// After opening or recovering, the caller always gets FlushException and
						// starts over with the new session. The lastTimeFlushed update at the end
						// of this method is skipped on this path.
						throw new FlushException("Reopen Passive DB Session");
					}
					// Reached when passive sessions are not allowed or the passive module is off:
					// no session is made and the slot is skipped.
					sessionReady = false;
				}
				else
				{
					core.persistence.sessionManager.setUpdateVersionDetected(session, versionHasChanged);

					if (shutdownPending.get())
					{
						// A live session means any shutdown that was pending has already been
						// handled, so the flag is cleared.
						shutdownPending.set(false);
					}

					boolean oldIsPassiveAllowed = core.persistence.configCache.getConfig(client_web.getInstallId())
							.getPassiveSessionsAllowed();
					boolean passiveDisabled = false;

					if (session.getSessionTrigger() == JobTrigger.Passive)
					{
						// A session that belongs to another install id is dropped, which leads to
						// the IllegalStateException below.
						if (!client_web.getInstallId().equals(session.getInstallId()))
						{
							session = null;
						}
						else if (!oldIsPassiveAllowed)
						{
							// When passive sessions are no longer allowed, the session is
							// invalidated once and kept. Slots are then skipped, and
							// checkSessionDay does not run to roll it over.
							if (!session.getInvalidated())
							{
								core.persistence.sessionManager.invalidateSession(session);
							}
							passiveDisabled = true;
						}
					}

					if (passiveDisabled)
					{
						configLogged = true;
						sessionReady = false;
					}
					else
					{
						if (session == null)
						{
							throw new IllegalStateException("No Passive Session available");
						}
						configLogged = true;
						sessionReady = true;
					}
				}
			}

			if (sessionReady)
			{
				// Periodic flushes advance the session clock; other flushes only add time to
				// secsScreenOff and record a location.
				if (periodicFlush)
				{
					// An unlicensed operator adds the slot to secsScreenOff and writes all-off
					// activity and operator rows instead of KPIs.
					if (core.persistence.operatorWhiteListCache.isOperatorSupported(client, core.bufferStore.stableBucket.stable.maxRtt,
							core.bufferStore.stableBucket.stable.minBw))
					{
						// With roamingChange set and more than one second passed, the extra time
						// moves into secsScreenOff and secondsDelta becomes 1. In both cases all
						// but one second is added.
						if (roamingChange && secondsDelta > 1L)
						{
							if (secsScreenOff == 0L)
							{
								secsScreenOff = secondsDelta - 1L;
							}
							else
							{
								secsScreenOff += secondsDelta - 1L;
							}
							secondsDelta = 1L;
						}

						// secsElapsed advances by the whole slot, screen-off time included, so it
						// tracks wall time since the session started.
						long slotSecs = secsScreenOff + secondsDelta;
						secsElapsed += slotSecs;

						if (secondsDelta > 60L || secsScreenOff > 0L)
						{
							core.appContext.logger.log(Strings.format("Passive secsDelta: %d; secsScreenOff: %d",
									Long.valueOf(secondsDelta), Long.valueOf(secsScreenOff)));
						}

						// In normal flow lastSecsElapsed equals secsElapsed minus the slot. After
						// a recovery they can differ; the gap is then moved into secsScreenOff.
						// Example: recovered secsElapsed 5000 and lastSecsElapsed 4801 with a
						// 2-second slot give 5002 - 4801 = 201 seconds of screen-off time.
						if (secsElapsed - lastSecsElapsed != slotSecs)
						{
							core.appContext.logger.log(Strings.format(
									"logKpis: wrong values: secsDelta=%d, secsScreenOff=%d (mSecsElapsed=%d, mLastSecsElapsed=%d)",
									Long.valueOf(secondsDelta), Long.valueOf(secsScreenOff),
									Long.valueOf(secsElapsed), Long.valueOf(lastSecsElapsed)));

							secsScreenOff = secsElapsed - lastSecsElapsed;
							if (secondsDelta == 0L)
							{
								secondsDelta = 1L;
							}

							core.appContext.logger.log(Strings.format(
									"logKpis: corrected values: secsDelta=%d, secsScreenOff=%d",
									Long.valueOf(secondsDelta), Long.valueOf(secsScreenOff)));
						}

						// This call may close the session and throw FlushException, which ends the
						// slot before any KPI is logged.
						checkSessionDay(secsElapsed);
						// A session that stays current may still close its part at the end of the
						// part's block of hours (or when a part expiry was requested).
						core.persistence.sessionManager.expirePart(session, secsElapsed);

						core.cacheManager.beginEvent("logCustomKpis");
						try
						{
							onSessionUpdate(secsElapsed, secondsDelta, secsScreenOff, periodicFlush);
						}
						catch (Exception auxException)
						{
							core.appContext.logger.log(auxException);
						}
						core.cacheManager.endEvent("logCustomKpis");

						// update coverage codes
						core.cacheManager.beginEvent("logCoverageMap");
						try
						{
							logCoverageMap();
						}
						catch (Exception auxException)
						{
							core.appContext.logger.log(auxException);
						}
						core.cacheManager.endEvent("logCoverageMap");

						// The slot is fully logged, so the reference point moves up and the
						// screen-off time is consumed.
						lastSecsElapsed = secsElapsed;
						secsScreenOff = 0L;
					}
					else
					{
						secsScreenOff += secondsDelta;
						long elapsedTime = secsElapsed + secsScreenOff;
						// The day check uses secsElapsed plus the accumulated screen-off time,
						// because secsElapsed itself is not advanced here.
						checkSessionDay(elapsedTime);
						resetActivity(elapsedTime);
						logOperatorOff(elapsedTime);
					}
				}
				else
				{
					secsScreenOff += secondsDelta;
					long elapsedTime = secsElapsed + secsScreenOff;
					checkSessionDay(elapsedTime);
					if (core.persistence.operatorWhiteListCache.isOperatorSupported(client, core.bufferStore.stableBucket.stable.maxRtt,
							core.bufferStore.stableBucket.stable.minBw))
					{
						// On a non-periodic flush only the location is recorded, and only for a
						// licensed operator.
						recordLocation(daos.store.location, elapsedTime);
					}
				}
			}

			boolean isNetworkRoaming = core.eventServices.connectivityMonitor.telephonyManager.isNetworkRoaming();
			// A roaming flip flushes traffic before the state is updated, so it is booked under
			// the old roaming state. The first known state after null does not cause a flush.
			if (roaming != null && roaming.booleanValue() != isNetworkRoaming)
			{
				core.appContext.logger.log(Strings.format("SWITCH Roaming state: %s -> %s", String.valueOf(roaming),
						String.valueOf(isNetworkRoaming)));
				// Traffic is saved before roaming is updated, so core.persistence.trafficRecorder.add books
				// what was gathered so far under the old roaming state.
				flushProcessTraffic();
			}
			roaming = isNetworkRoaming;
		}
		// The persisted lastTimeFlushed follows secsElapsed plus screen-off time after every call
		// that did not throw, including calls while sessionClosed is set.
		if (session != null)
		{
			long elapsedTime = secsElapsed + secsScreenOff;
			synchronized (core.persistenceStore)
			{
				Session stored = core.persistenceStore.sessions.findById(session);
				if (stored != null)
				{
					stored.setLastTimeFlushed(elapsedTime);
					core.persistenceStore.sessions.cache(stored);
				}
			}
		}
	}

	/**
	 * Closes the passive session; the closing database is flushed in a secondary thread.
	 */
	protected final synchronized void closeSession(final long secsEnd, final boolean roamingChange,
			final boolean cleaningDatabase, final boolean userProfileChange)
	{
		if (session != null)
		{
			WakeLockManager.acquireCpuWakeLock(core.context, "Close passive session");
			feedbackPending.set(false);
			final String databaseName = SessionFiles.sessionFileName(session);
			core.appContext.logger.log("Prepare to close database: " + databaseName + " (savingProcessTraffic)");
			// Traffic is saved while the session is still referenced. With the day-change flag set
			// it is booked on the previous day and old traffic is deleted.
			saveProcessTraffic(roamingChange);

			// The end is clamped to the last second of the session's day when the session manager
			// gives a non-negative limit. Example: a limit of 86399 and secsEnd 86420 end the
			// session at 86399.
			long secsEndFinal = core.persistence.sessionManager.secondsUntilDayEnd(session);
			if (secsEndFinal >= 0L && secsEnd > secsEndFinal)
			{
				core.appContext.logger.log(Strings.format("Correct secsEnd to 23:59:59 (%d -> %d)",
						Long.valueOf(secsEnd), Long.valueOf(secsEndFinal)));
			}
			else
			{
				secsEndFinal = secsEnd;
			}

			onSessionTick(secsEndFinal);

			// closingDaos is what the closing thread flushes, writes the end rows into and closes;
			// the instance's own daos is free to serve the next session.
			final BaseCoreService closingDaos = core.coreTasks.createInstance();
			final Session closingSession = session;
			// The reference is cleared before the thread starts, so calls arriving in the meantime
			// see no session and a new one can be opened.
			session = null;

			synchronized (core.persistenceStore)
			{
				core.persistenceStore.sessions.cacheById(closingSession, closingSession);
				// The Closing status is stored under the persistence store lock before the
				// database work starts.
				closingSession.setStatus(Session.Status.Closing);
				core.persistenceStore.sessions.cache(closingSession);
			}

			// Moves the session manager's flush request into flushRequested, before the closing
			// thread that reads it starts. The request is not taken over when cleaningDatabase is set.
			if (!cleaningDatabase && core.persistence.sessionManager.getForceExpire())
			{
				core.persistence.sessionManager.setForceExpire(false);
				flushRequested = true;
			}

			final long closingSecsEnd = secsEndFinal;
			// The closing thread sets the part triggers for its flags, flushes the closing
			// database, and writes the missing AppOff and the end rows. It then updates the
			// session status and closes the store, and restarts the log writing agent when a
			// report was requested. Any failure invalidates the session instead.
			Thread t = new Thread(new Runnable()
			{
				@Override
				public final void run()
				{
					WakeLockManager.acquireCpuWakeLock(core.context, "Flush closing passive session");

					if (cleaningDatabase || flushRequested || userProfileChange)
					{
						if (cleaningDatabase)
						{
							core.persistence.sessionManager.setPartTrigger(closingSession, TriggerType.Feedback);
						}
						if (flushRequested)
						{
							core.persistence.sessionManager.setPartTrigger(closingSession, TriggerType.Scheduled);
						}
						if (userProfileChange)
						{
							core.persistence.sessionManager.setPartTrigger(closingSession, TriggerType.ChangeProfile);
						}
					}

					try
					{
						core.appContext.logger.log("closing database: " + databaseName + "(flushing DB)");
						// A failed flush is only logged; the end rows are still written.
						closingDaos.flush();
					}
					catch (Exception e)
					{
						try
						{
							core.appContext.logger.log(e);
						}
						catch (Exception e1)
						{
						}
					}

					try
					{
						final LogSession appOff = LogSessionStore.findLastSession(closingDaos.store,
								closingSession.getSessionId(), SessionEvent.AppOff);
						final LogSession appOn = LogSessionStore.findLastSession(closingDaos.store,
								closingSession.getSessionId(), SessionEvent.AppOn);

						// an AppOn without a later AppOff gets closed here
						if (appOff == null && appOn != null
								|| appOff != null && appOn != null
								   && appOff.getSecsElapsed() != null
								   && appOn.getSecsElapsed() != null
								   && appOff.getSecsElapsed().intValue() < appOn.getSecsElapsed().intValue())
						{
							core.persistence.logSessionStore.recordSessionEvent(closingDaos.store, closingSession, SessionEvent.AppOff,
									closingSecsEnd);
						}

						// The end rows are written in a fixed order at the same second:
						// Disconnecting, Disconnected, PartEnd, SessionEnd.
						core.persistence.logSessionStore.recordSessionEvent(closingDaos.store, closingSession, SessionEvent.Disconnecting,
								closingSecsEnd);
						core.persistence.logSessionStore.recordSessionEvent(closingDaos.store, closingSession, SessionEvent.Disconnected,
								closingSecsEnd);
						core.persistence.logSessionStore.recordSessionEvent(closingDaos.store, closingSession, SessionEvent.PartEnd,
								closingSecsEnd);
						core.persistence.logSessionStore.recordSessionEvent(closingDaos.store, closingSession, SessionEvent.SessionEnd,
								closingSecsEnd);
						core.appContext.logger.log("closing database: " + databaseName + ". Secs End: " + closingSecsEnd);
						core.persistence.sessionManager.updateStatus(closingSession);
						core.persistenceStore.sessions.discard(closingSession);

						closingDaos.store.close();

						if (cleaningDatabase || flushRequested || userProfileChange)
						{
							// reset flag enable new flush requests
							flushRequested = false;

							core.coreTasks.logWriter.resetNextSend();

							core.coreTasks.serviceLogic.startPassiveLogWritingAgent(NxCore.getInstance().coreTasks.logWriter);
						}
					}
					catch (Exception e)
					{
						try
						{
							core.appContext.logger.log(e);
							core.appContext.logger.log("Invalidate closing session");
							core.persistence.sessionManager.invalidateSession(closingSession);
							closingDaos.store.close();
						}
						catch (Exception e1)
						{
						}
					}
				}
			});
			t.start();

			// In-memory state of the closed session is cleared and the held activity windows
			// drained, so nothing carries over into the next session.
			if (activityLog != null)
			{
				daos.store.activity.discard(activityLog);
			}
			activityLog = null;

			if (activityPlusLog != null)
			{
				daos.store.activityPlus.discard(activityPlusLog);
			}
			activityPlusLog = null;

			lastLocation = null;
			lastOperator = null;
			lastRadioTechnology = null;
			lastServiceState = null;
			lastConnectivityState = null;
			lastCount = null;

			core.bufferStore.drainUploadWindow();
			core.bufferStore.drainDownloadWindow();

			activityHeldCount = 0;
		}
	}

	/**
	 * Completes the SessionStart row of the session with the APN and the local IP address the
	 * session starts on.
	 */
	private void logSessionInfo(Repository<LogSession> sessions, Session session)
	{
		LogSession start = LogSessionStore.findFirstSession(daos.store, session.getSessionId(), SessionEvent.SessionStart);
		if (start != null)
		{
			// APN and local IP are taken from the current bucket, not the stable one, at the
			// moment the session opens.
			start.setApn(core.bufferStore.currentBucket.stable.tag);
			start.setIpAddress(core.eventServices.connectivityMonitor.localIp);
			sessions.cache(start);
			sessions.discard(start);
		}
	}

	/**
	 * Starts a new session with the next database number of the current client, opens its
	 * database, resets the traffic collector and zeroes the session clock. It then writes the
	 * start rows and the session, device and mobile info. A current client is required, because
	 * its install id names the database.
	 */
	protected final synchronized void openSession(JobTrigger trigger)
	{
		WakeLockManager.acquireCpuWakeLock(core.context, "Create passive session");
		Client client = core.persistence.clientRegistry.getCurrentClient();
		int sessionNumber = core.persistence.clientRegistry.nextDbId(client);
		session = core.persistence.sessionManager.startSession(sessionNumber, License2.QoE, trigger, false);
		String databaseName = SessionFiles.qoeDbName(client.getInstallId(), sessionNumber);
		core.appContext.logger.log("Creating database: " + databaseName);
		daos.store.openLatest(databaseName);
		// The traffic collector restarts so per-app counts begin with the session.
		core.coreTasks.services.processTraffic.reset();
		core.services.bundle.phoneMonitor.onSimChanged();
		lastSecsElapsed = 0L;
		secsElapsed = 0L;
		secsScreenOff = 0L;
		// Five start rows are written at second 0, in order: SessionStart, PartStart, Connecting,
		// Connected, AppOn. closeSession writes the matching end rows.
		core.persistence.logSessionStore.recordSessionEvent(daos.store, session, SessionEvent.SessionStart, secsElapsed);
		core.persistence.logSessionStore.recordSessionEvent(daos.store, session, SessionEvent.PartStart, secsElapsed);
		core.persistence.logSessionStore.recordSessionEvent(daos.store, session, SessionEvent.Connecting, secsElapsed);
		core.persistence.logSessionStore.recordSessionEvent(daos.store, session, SessionEvent.Connected, secsElapsed);
		core.persistence.logSessionStore.recordSessionEvent(daos.store, session, SessionEvent.AppOn, secsElapsed);
		logSessionInfo(daos.store.session, session);
		recordNxRay(daos.store.nxRay, session);
		recordMobile(daos.store.mobile, client, session);
		recordDevice(daos.store.device, session);
		saveOsSnapshot(daos.store, session);
		// Passive sessions start with all-off activity and operator rows at second 0 and start the
		// log writing agent when a send is due.
		if (trigger == JobTrigger.Passive)
		{
			resetActivity(0L);
			logOperatorOff(0L);
			if (AbstractSessionFlusher.isSendDue())
			{
				core.coreTasks.serviceLogic.startPassiveLogWritingAgent(daos.logWriter);
			}
			else
			{
				SimpleDateFormat format = DateFormats.createFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				core.appContext.logger.log(Strings.format("Next send was scheduled at: %s",
						format.format(Long.valueOf(SettingsStore.getNextSendTimeMillis()))));
			}
			boolean airplaneMode;
			// Both branches read the same airplane_mode_on setting; a non-zero value means
			// airplane mode is on.
			if (Build.VERSION.SDK_INT < 17)
			{
				airplaneMode = Settings.System.getInt(core.context.getContentResolver(), "airplane_mode_on", 0) != 0;
			}
			else
			{
				airplaneMode = Settings.System.getInt(core.context.getContentResolver(), "airplane_mode_on", 0) != 0;
			}
			// With airplane mode on at open, RADIO POWER OFF is logged at 0 ms and lastServiceState
			// starts as RadioPowerOff.
			if (airplaneMode)
			{
				LogEvents logEvents = daos.store.events.createEntity();
				long timestamp = System.currentTimeMillis();
				// The row is keyed at 0 ms and has no report.
				logEvents.setId(daos.store.events, session.getSessionId(), 0L, timestamp, null);
				logEvents.setName("RADIO POWER OFF");
				core.appContext.logger.log("SESSION CREATED IN " + logEvents.getName());
				daos.store.events.cache(logEvents);
				daos.store.events.discard(logEvents);
				lastServiceState = new ServiceEvent(SystemClock.elapsedRealtime(), ServiceState2.RadioPowerOff, "");
			}
		}
	}

	/**
	 * Records activity through the held window, so a row for a sample is written only when the
	 * next sample arrives. When a sample has transfer flags, one row is written at the previous
	 * held second, with that second's user flag, if it differs from the last row. Example: samples
	 * at 100 and then 101 with traffic write a row at second 100.
	 */
	protected final void logActivity(Repository<LogActivity> repository, long secsEnd, boolean userActivity_)
	{
		final Boolean activityUp = core.bufferStore.popUploadFlag();
		final Boolean activityDown = core.bufferStore.popDownloadFlag();

		// The upload and download flags must be both present or both absent; a mismatch drains the
		// windows and throws.
		if (activityUp == null && activityDown != null || activityUp != null && activityDown == null)
		{
			resetHeldActivity();
			throw new IllegalStateException("logPassiveActivity: exception cached activity null");
		}

		if (activityUp != null)
		{
			// A full window when traffic arrives is treated as out of step: it is drained and no
			// row is written.
			if (activityHeldCount >= activityUpSecs.length)
			{
				core.appContext.logger.log("o_OU mActivityHeldCount=" + activityHeldCount);
				resetHeldActivity();
			}
			else
			{
				for (int i = 1; i <= activityHeldCount; i++)
				{
					activityUpSecs[i - 1] = activityUpSecs[i];
					activityUserFlags[i - 1] = activityUserFlags[i];
				}

				// The first sample fills both slots with its second and user flag, so slot 0 is
				// valid on the next call.
				if (activityHeldCount == 0)
				{
					for (int i = 0; i < activityUpSecs.length; i++)
					{
						activityUpSecs[i] = (int) secsEnd;
						activityUserFlags[i] = userActivity_;
					}
					activityHeldCount++;
				}
				else
				{
					// The held count stays at 1 on this path, so each later sample with traffic
					// shifts the window and writes against slot 0.
					activityUpSecs[activityHeldCount] = (int) secsEnd;
					activityUserFlags[activityHeldCount] = userActivity_;

					boolean somethingIsDifferent = activityLog == null
												   || activityLog.getActivityIpDown() != activityDown
												   || activityLog.getActivityIpUp() != activityUp
												   || activityLog.getUserActivity().booleanValue() != activityUserFlags[0];

					if (somethingIsDifferent)
					{
						final LogActivity newActivity = repository.createEntity();
						newActivity.setSecsElapsed(activityUpSecs[0]);
						newActivity.setSessionId(session.getSessionId());
						newActivity.setActivityIpUp(activityUp);
						newActivity.setActivityIpDown(activityDown);
						newActivity.setActivityRadioUp(activityUp);
						newActivity.setActivityRadioDown(activityDown);
						newActivity.setUserActivity(activityUserFlags[0]);

						if (activityLog != null)
						{
							repository.discard(activityLog);
						}

						repository.cache(newActivity);

						activityLog = newActivity;
					}
				}
			}
		}
		else if (activityHeldCount == 0)
		{
			// A sample without traffic only fills the window: the first fills both slots, the
			// second fills slot 1, and later ones shift out the oldest sample.
			for (int i = 0; i < activityUpSecs.length; i++)
			{
				activityUpSecs[i] = (int) secsEnd;
				activityUserFlags[i] = userActivity_;
			}
			activityHeldCount++;
		}
		else if (activityHeldCount == 2)
		{
			// discard the oldest value and keep the new one
			for (int i = 1; i < activityUpSecs.length; i++)
			{
				activityUpSecs[i - 1] = activityUpSecs[i];
				activityUserFlags[i - 1] = activityUserFlags[i];
			}
			activityUpSecs[activityHeldCount - 1] = (int) secsEnd;
			activityUserFlags[activityHeldCount - 1] = userActivity_;
		}
		else if (activityHeldCount > 2)
		{
			// A count above two cannot come from the steps above; it drains the windows and starts
			// over.
			core.appContext.logger.log("o_O mActivityHeldCount=" + activityHeldCount);
			resetHeldActivity();
		}
		else
		{
			activityUpSecs[activityHeldCount] = (int) secsEnd;
			activityUserFlags[activityHeldCount] = userActivity_;
			activityHeldCount++;
		}
	}

	public final synchronized void setRoaming(boolean roamingState)
	{
		roaming = roamingState;
	}

	/**
	 * Processes buffered call events into finished calls, then books them and the pending logs
	 * into the session, or logs an operator-not-supported event once per unlicensed network.
	 * Finally it steps the report countdown.
	 */
	public final synchronized void flush(boolean closing, boolean cleaningUp)
	{
		long secsEnd;
		// When closing, screen-off time is left out of the end second.
		if (closing)
		{
			secsEnd = this.secsElapsed;
		}
		else
		{
			secsEnd = this.secsElapsed + secsScreenOff;
		}
		CallMonitor callMonitor = core.coreTasks.services.calls;
		NetworkStats2.Bucket bucket = core.bufferStore.stableBucket;
		long millisEnd = secsEnd * 1000L;
		AbstractList<CallRecord> finishedCalls;
		// In EasyTaxiMode no call events are read, and an empty list of finished calls is booked.
		if (!NxConfig.EasyTaxiMode)
		{
			CallRegistry registry = callMonitor.registry;
			List<CallEventData> callEvents = bucket.timedSamples;
			if (callEvents != null)
			{
				for (CallEventData data : callEvents)
				{
					CallEvent event = (CallEvent) data.getEvent();
					boolean finished = false;
					CallRecord call = registry.callsById.get(event.callId);
					// A multicall event clears the record and marks it. From then on only a
					// DisconnectIdle finishes it, and its events are no longer recorded.
					if (call != null && event.state == CallEventType.MulticallDetected)
					{
						call.multicall = true;
						CallRegistry.clearCall(call);
					}
					if (call != null && call.multicall)
					{
						if (event.state == CallEventType.DisconnectIdle)
						{
							finished = true;
						}
					}
					else
					{
						// Dialing and Incoming only create or look up the record; no other state
						// is set on those events.
						if (event.state == CallEventType.Dialing || event.state == CallEventType.Incoming)
						{
							registry.getOrCreate(event.callId, event, millisEnd);
							continue;
						}
						if (call == null)
						{
							// Events for unknown calls are marked unexpected and logged, except
							// the final DisconnectIdle, which is skipped silently.
							if (event.state != CallEventType.DisconnectIdle)
							{
								event.unexpected = true;
								registry.logger.log(event.toString());
							}
							continue;
						}
						if (call.direction == CallDirection.Moc)
						{
							// Outgoing calls: Alerting or Active set access Ok; disconnects count
							// only after access Ok; failure and abort events count only before it.
							// Events out of order are marked unexpected and do not finish the
							// call.
							switch (event.state)
							{
								case Alerting:
									if (call.failureType != CallStatuses.AccessStatus.Ok)
									{
										CallRegistry.setFailure(call, event, CallStatuses.AccessStatus.Ok);
									}
									break;
								case Active:
									if (call.failureType != CallStatuses.AccessStatus.Ok)
									{
										CallRegistry.setFailure(call, event, CallStatuses.AccessStatus.Ok);
									}
									if (call.lastEventTime == null)
									{
										call.setEventTimes(event, millisEnd);
									}
									break;
								case DisconnectLocal:
								case DisconnectNormal:
									if (call.failureType != CallStatuses.AccessStatus.Ok)
									{
										event.unexpected = true;
										registry.logger.log(event.toString());
										break;
									}
									CallRegistry.setDisconnect(call, event, CallStatuses.RetainabilityStatus.Ok);
									finished = true;
									break;
								case DisconnectDrop:
									if (call.failureType != CallStatuses.AccessStatus.Ok)
									{
										event.unexpected = true;
										registry.logger.log(event.toString());
										break;
									}
									CallRegistry.setDisconnect(call, event, CallStatuses.RetainabilityStatus.Drop);
									finished = true;
									break;
								case FailedCall:
								case FailedCallOutOfService:
								case FailedCallCongestion:
								case FailedCallDestOutOfOrder:
									if (call.failureType == CallStatuses.AccessStatus.Ok)
									{
										event.unexpected = true;
										registry.logger.log(event.toString());
										break;
									}
									CallRegistry.setFailure(call, event, CallStatuses.AccessStatus.Fail);
									finished = true;
									break;
								case UserAborted:
									if (call.failureType == CallStatuses.AccessStatus.Ok)
									{
										event.unexpected = true;
										registry.logger.log(event.toString());
										break;
									}
									CallRegistry.setFailure(call, event, CallStatuses.AccessStatus.UserAbort);
									finished = true;
									break;
								case CancelAfterNoAlerting:
									if (call.failureType == CallStatuses.AccessStatus.Ok)
									{
										event.unexpected = true;
										registry.logger.log(event.toString());
										break;
									}
									CallRegistry.setFailure(call, event, CallStatuses.AccessStatus.CancelAfterNoAlerting);
									finished = true;
									break;
								case B_Busy:
									if (call.failureType == CallStatuses.AccessStatus.Ok)
									{
										event.unexpected = true;
										registry.logger.log(event.toString());
										break;
									}
									CallRegistry.setFailure(call, event, CallStatuses.AccessStatus.BBusy);
									finished = true;
									break;
								case UnknownEventD:
									if (call.failureType == CallStatuses.AccessStatus.Ok)
									{
										event.unexpected = true;
										registry.logger.log(event.toString());
										break;
									}
									CallRegistry.setFailure(call, event, CallStatuses.AccessStatus.UnknownError);
									finished = true;
									break;
								case CancelledUser:
									if (call.failureType != CallStatuses.AccessStatus.Ok)
									{
										event.unexpected = true;
										registry.logger.log(event.toString());
										break;
									}
									// These four endings set the retainability status directly,
									// without setDisconnect.
									call.disconnectType = CallStatuses.RetainabilityStatus.CancelledUser;
									finished = true;
									break;
								case NoAnswer:
									if (call.failureType != CallStatuses.AccessStatus.Ok)
									{
										event.unexpected = true;
										registry.logger.log(event.toString());
										break;
									}
									call.disconnectType = CallStatuses.RetainabilityStatus.NoAnswer;
									finished = true;
									break;
								case B_Reject:
									if (call.failureType != CallStatuses.AccessStatus.Ok)
									{
										event.unexpected = true;
										registry.logger.log(event.toString());
										break;
									}
									call.disconnectType = CallStatuses.RetainabilityStatus.BReject;
									finished = true;
									break;
								case UnknownEventA:
									if (call.failureType != CallStatuses.AccessStatus.Ok)
									{
										event.unexpected = true;
										registry.logger.log(event.toString());
										break;
									}
									call.disconnectType = CallStatuses.RetainabilityStatus.UnknownError;
									finished = true;
									break;
								// A network-side disconnect fails the access if the call was never
								// Ok, and counts as a drop otherwise; either way the call is
								// finished.
								case DisconnectOutOfService:
								case DisconnectCongestion:
								case DisconnectDestOutOfOrder:
									if (call.failureType != CallStatuses.AccessStatus.Ok)
									{
										CallRegistry.setFailure(call, event, CallStatuses.AccessStatus.Fail);
									}
									else
									{
										if (call.lastEventTime == null)
										{
											call.setEventTimes(event, millisEnd);
										}
										CallRegistry.setDisconnect(call, event, CallStatuses.RetainabilityStatus.Drop);
									}
									finished = true;
									break;
								case DisconnectIdle:
									// DisconnectIdle finishes the call in any state after clearing
									// it.
									CallRegistry.clearCall(call);
									finished = true;
									break;
								default:
									registry.logger.log("Unknown MOC Call event:" + event.toString());
									break;
							}
						}
						else if (call.direction == CallDirection.Mtc)
						{
							// Incoming calls: Active sets access Ok and the event times.
							// IncomingMissed and IncomingRejected count only before Ok;
							// UnknownEventI always fails the access.
							switch (event.state)
							{
								case Active:
									if (call.failureType != CallStatuses.AccessStatus.Ok)
									{
										CallRegistry.setFailure(call, event, CallStatuses.AccessStatus.Ok);
										call.setEventTimes(event, millisEnd);
									}
									break;
								case DisconnectLocal:
								case DisconnectNormal:
									if (call.failureType != CallStatuses.AccessStatus.Ok)
									{
										event.unexpected = true;
										registry.logger.log(event.toString());
										break;
									}
									CallRegistry.setDisconnect(call, event, CallStatuses.RetainabilityStatus.Ok);
									finished = true;
									break;
								case DisconnectDrop:
									if (call.failureType != CallStatuses.AccessStatus.Ok)
									{
										event.unexpected = true;
										registry.logger.log(event.toString());
										break;
									}
									CallRegistry.setDisconnect(call, event, CallStatuses.RetainabilityStatus.Drop);
									finished = true;
									break;
								case FailedCall:
								case FailedCallOutOfService:
								case FailedCallCongestion:
								case FailedCallDestOutOfOrder:
									if (call.failureType == CallStatuses.AccessStatus.Ok)
									{
										event.unexpected = true;
										registry.logger.log(event.toString());
										break;
									}
									CallRegistry.setFailure(call, event, CallStatuses.AccessStatus.Fail);
									finished = true;
									break;
								case DisconnectOutOfService:
								case DisconnectCongestion:
								case DisconnectDestOutOfOrder:
									if (call.failureType != CallStatuses.AccessStatus.Ok)
									{
										CallRegistry.setFailure(call, event, CallStatuses.AccessStatus.Fail);
									}
									else
									{
										CallRegistry.setDisconnect(call, event, CallStatuses.RetainabilityStatus.Drop);
									}
									finished = true;
									break;
								case DisconnectIdle:
									CallRegistry.clearCall(call);
									finished = true;
									break;
								case IncomingMissed:
									if (call.failureType == CallStatuses.AccessStatus.Ok)
									{
										event.unexpected = true;
										registry.logger.log(event.toString());
										break;
									}
									CallRegistry.setFailure(call, event, CallStatuses.AccessStatus.IncomingMissed);
									finished = true;
									break;
								case IncomingRejected:
									if (call.failureType == CallStatuses.AccessStatus.Ok)
									{
										event.unexpected = true;
										registry.logger.log(event.toString());
										break;
									}
									CallRegistry.setFailure(call, event, CallStatuses.AccessStatus.IncomingRejected);
									finished = true;
									break;
								case UnknownEventI:
									CallRegistry.setFailure(call, event, CallStatuses.AccessStatus.UnknownError);
									finished = true;
									break;
								default:
									registry.logger.log("Unknown MTC Call event:" + event.toString());
									break;
							}
						}
						// Every event of a tracked call that is not a multicall is appended to its
						// record, including events marked unexpected.
						call.recordEvent(event);
					}
					if (finished)
					{
						// The finished call ends at the flush time, not at the time of its last
						// event.
						call.endTime = millisEnd;
						// offsets are rebased when the clock base has changed during the call
						long clockBase = NxCore.getInstance().coreTasks.serviceLogic.zeroWallTime;
						if (call.clockBase != clockBase)
						{
							// Rebases the offsets onto the scheduler's current clock base so they
							// stay comparable with endTime. Example: call.clockBase 1000,
							// callId 200 and a new clockBase of 1500 give callId -300,
							// meaning the call started 300 before the new base. lastEventTime is
							// rebased the same way only when it is set.
							call.callId = -(clockBase - (call.clockBase + call.callId));
							if (call.lastEventTime != null)
							{
								call.lastEventTime = -(clockBase - (call.clockBase + call.lastEventTime));
							}
						}
						registry.callList.add(call);
						// The entry is removed by the event's call id, because call.callId may
						// have just been rebased.
						registry.callsById.remove(event.callId);
					}
					registry.logger.log(Strings.format("Managing %d calls", Integer.valueOf(registry.callsById.size())));
				}
				// The collected list is handed over and replaced with a new one, so each finished
				// call is booked by exactly one flush.
				if (registry.callList.size() > 0)
				{
					finishedCalls = registry.callList;
					registry.callList = new LinkedList<>();
				}
				else
				{
					finishedCalls = null;
				}
			}
			else
			{
				finishedCalls = null;
			}
		}
		else
		{
			finishedCalls = new ArrayList<>();
		}

		if (!sessionClosed)
		{
			final Client client = core.persistence.clientRegistry.getCurrentClient();
			if (client == null || session == null)
			{
				return;
			}
			// When a SIM is required but absent, only the pending logs are written; the finished
			// calls of this flush are not booked.
			if (SimPolicy.requiresSim() && core.bufferStore.stableBucket.stable.bucketType == SimState.Absent)
			{
				writePendingLogs(closing, cleaningUp, secsEnd);
				return;
			}

			// For a licensed operator the calls are booked and saved and the pending logs written.
			// lastCount is cleared so a later unlicensed network is logged again.
			if (core.persistence.operatorWhiteListCache.isOperatorSupported(client, core.bufferStore.stableBucket.stable.maxRtt,
					core.bufferStore.stableBucket.stable.minBw))
			{
				processFinishedCalls(finishedCalls);
				SessionRecorder.saveCalls(daos.store.call, finishedCalls, session);
				writePendingLogs(closing, cleaningUp, secsEnd);
				lastCount = null;
			}
			else
			{
				final Integer networkMcc = core.bufferStore.stableBucket.stable.maxRtt;
				final Integer networkMnc = core.bufferStore.stableBucket.stable.minBw;
				if (networkMcc == null || networkMnc == null)
				{
					return;
				}

				// The event is logged once per network: lastCount holds mcc * 1000 + mnc of the
				// last logged network. Example: MCC 123 and MNC 45 give 123045, and the event
				// repeats only after a different network or a licensed flush.
				if (lastCount == null
						|| lastCount.intValue() != networkMcc.intValue() * 1000 + networkMnc.intValue())
				{
					// without licence for the operator an operator not supported event is logged once
					GeneralEvent event = new GeneralEvent(SystemClock.elapsedRealtime(),
							GeneralEventType.OperatorNotSupported);
					OperatorEventData operatorEventData = new OperatorEventData(event, closing);
					LinkedList<OperatorEventData> eventList = new LinkedList<>();
					eventList.add(operatorEventData);
					super.recordSystemEvents(eventList, daos.store.events, (int) secsEnd * 1000);
					lastCount = networkMcc.intValue() * 1000 + networkMnc.intValue();
					flushProcessTraffic();
					daos.flush();
				}
			}
		}

		// The countdown runs only on calls that got this far; the early returns above skip it.
		if (feedbackPending.get())
		{
			if (feedbackCountdown.get() == 0)
			{
				feedbackPending.set(false);
				core.coreTasks.serviceLogic.startPassiveLogWritingAgent(core.coreTasks.logWriter);
			}
			else
			{
				feedbackCountdown.set(feedbackCountdown.get() - 1);
			}
		}
	}

	/**
	 * Required once per instance to stop the listener added in the constructor from receiving
	 * callbacks.
	 */
	public final void unregister()
	{
		core.subscribers.serverCommSubscriber.removeListener(listener);
	}

	/**
	 * Called when screen is off.
	 * Writes the held activity records and resets the user activity.
	 */
	public final synchronized void logScreenOff(long secs)
	{
		if (session != null)
		{
			if (NxCore.mode != NxEdition.NxDroidPlus)
			{
				// Draining the windows returns one upload flag and one download flag per held
				// sample; the two arrays must have the same length.
				final boolean[] activityUp = core.bufferStore.drainUploadWindow();
				final boolean[] activityDown = core.bufferStore.drainDownloadWindow();

				if (activityUp.length != activityDown.length)
				{
					core.appContext.logger.log(Strings.format("logScreenOff: Up length:%d, Down length:%d",
							Integer.valueOf(activityUp.length), Integer.valueOf(activityDown.length)));

					activityHeldCount = 0;

					resetActivity(secsElapsed + secs);

					logOperatorOff(secsElapsed + secs);
					throw new IllegalStateException("logScreenOff: exception Up length != Down length");
				}

				// The held window shifts by one slot. The screen-off second is added as a held
				// sample with user flag false when there is room and the drained window has more
				// samples than are held; otherwise the newest held slot just loses its user flag.
				for (int i = 1; i <= activityHeldCount && i < activityUpSecs.length; i++)
				{
					activityUpSecs[i - 1] = activityUpSecs[i];
					activityUserFlags[i - 1] = activityUserFlags[i];
				}

				if (activityUp.length > activityHeldCount && activityHeldCount < activityUpSecs.length)
				{
					activityUpSecs[activityHeldCount] = (int) (secsElapsed + secs);
					activityUserFlags[activityHeldCount] = false;
					activityHeldCount++;
				}
				else if (activityHeldCount > 0)
				{
					activityUserFlags[activityHeldCount - 1] = false;
				}

				Repository<LogActivity> repository = daos.store.activity;

				// One row per held slot is written, pairing slot i with drained flags i, and
				// skipped when it equals the last row.
				for (int i = 0; i < activityHeldCount; i++)
				{
					final boolean somethingIsDifferent = activityLog == null
							|| activityLog.getActivityIpDown().booleanValue() != activityDown[i]
							|| activityLog.getActivityIpUp().booleanValue() != activityUp[i]
							|| activityLog.getUserActivity().booleanValue() != activityUserFlags[i];

					if (somethingIsDifferent)
					{
						final LogActivity newActivity = repository.createEntity();
						newActivity.setSecsElapsed(activityUpSecs[i]);
						newActivity.setSessionId(session.getSessionId());
						newActivity.setActivityIpUp(activityUp[i]);
						newActivity.setActivityIpDown(activityDown[i]);
						newActivity.setActivityRadioUp(activityUp[i]);
						newActivity.setActivityRadioDown(activityDown[i]);
						newActivity.setUserActivity(activityUserFlags[i]);

						if (activityLog != null)
						{
							repository.discard(activityLog);
						}

						repository.cache(newActivity);

						activityLog = newActivity;
					}
				}

				activityHeldCount = 0;
			}

			// Both editions end with an all-off activity row and an operator-off row at the
			// screen-off second.
			resetActivity(secsElapsed + secs);

			logOperatorOff(secsElapsed + secs);

			lastRadioTechnology = null;
		}
	}

	/**
	 * Routes a user feedback. With the passive module on and passive sessions allowed, it goes
	 * into the current session as a located event, with a Feedback trigger and a report countdown
	 * of 2. Otherwise, when feedback sessions are allowed, ActivityRecorder sends it in a feedback
	 * session of its own; otherwise it is dropped. A current client is required, because its
	 * config is read.
	 */
	public final synchronized void logFeedback(FeedbackEvent feedback)
	{
		Client client = core.persistence.clientRegistry.getCurrentClient();
		Config config = core.persistence.configCache.getConfig(client.getInstallId());
		boolean passiveAllowed = config.getPassiveSessionsAllowed();
		boolean feedbackAllowed = config.getFeedbackSessionsAllowed();
		boolean report;
		Session feedbackSession;
		if (SettingsStore.isPassiveModule())
		{
			if (passiveAllowed)
			{
				LocationEventData event = new LocationEventData(feedback);
				LinkedList<LocationEventData> eventList = new LinkedList<>();
				eventList.add(event);
				super.recordLocatedEvents(eventList, daos.store.events, daos.store.locatedEvents,
						(int) secsElapsed * 1000);
				core.persistence.sessionManager.setPartTrigger(this.session, TriggerType.Feedback);
				feedbackPending.set(true);
				feedbackCountdown.set(2);
				feedbackSession = this.session;
				report = true;
			}
			else if (feedbackAllowed)
			{
				feedbackSession = new ActivityRecorder().sendFeedback(feedback);
				report = true;
			}
			else
			{
				feedbackSession = null;
				report = false;
			}
		}
		else if (feedbackAllowed)
		{
			feedbackSession = new ActivityRecorder().sendFeedback(feedback);
			report = true;
		}
		else
		{
			feedbackSession = null;
			report = false;
		}
		// A report row is written only when a session took the feedback, so passive mode without a
		// current session writes none.
		if (report && feedbackSession != null)
		{
			synchronized (core.coreTasks.userReportsDaos)
			{
				FeedbackReport feedbackReport = core.coreTasks.userReportsDaos.feedback.createEntity();
				if (feedback.getReportedTime() != null)
				{
					// The reported time is preferred over the adjusted time and stored as text.
					feedbackReport.setTimestamp(String.valueOf(feedback.getReportedTime()));
				}
				else
				{
					feedbackReport.setTimestamp(String.valueOf(feedback.getAdjustedTime()));
				}
				feedbackReport.setFeedbackEvent(feedback.type != null ? FeedbackEventType.toCode(feedback.type) : null);
				// A type (the event category) of 0 is left unset.
				if (feedback.category != 0)
				{
					feedbackReport.setFeedbackType(feedback.category);
				}
				feedbackReport.setInstallId(client.getInstallId());
				// Without a position in the feedback, the stable bucket's location is used when
				// there is one.
				if (feedback.getLatitude() != null && feedback.getLongitude() != null)
				{
					feedbackReport.setLatitude(feedback.getLatitude());
					feedbackReport.setLongitude(feedback.getLongitude());
					feedbackReport.setHorizontalAccuracy(feedback.getAccuracy());
				}
				else if (core.bufferStore.stableBucket.location != null)
				{
					feedbackReport.setLatitude(core.bufferStore.stableBucket.location.latitude);
					feedbackReport.setLongitude(core.bufferStore.stableBucket.location.longitude);
					feedbackReport.setHorizontalAccuracy(core.bufferStore.stableBucket.location.accuracy);
				}
				feedbackReport.setSessionId(feedbackSession.getSessionId());
				if (feedback.description != null)
				{
					feedbackReport.setDescription(feedback.description);
				}
				core.coreTasks.userReportsDaos.feedback.cache(feedbackReport);
				core.coreTasks.userReportsDaos.feedback.discard(feedbackReport);
				// Every report row written also sends a MSG_NEW_FEEDBACK_LIST message.
				Settings2 message = new Settings2(ReportSubscriber.ReportMessage.MSG_NEW_FEEDBACK_LIST);
				core.subscribers.reportSubscriber.subscribe(message);
			}
		}
	}

	/**
	 * Derives the flags from the stable bucket: radio activity from tx and rx totals above zero,
	 * IP activity from tx and rx peaks above zero. A row is written at secsEnd only when any flag
	 * differs from the last row.
	 */
	protected final void logActivityPlus(Repository<LogActivityPlus> repository, long secsEnd, boolean userActivity_)
	{
		final boolean radioUp = core.bufferStore.stableBucket.txTotal > 0;
		final boolean radioDown = core.bufferStore.stableBucket.rxTotal > 0;
		final boolean ipUp = core.bufferStore.stableBucket.txPeak > 0;
		final boolean ipDown = core.bufferStore.stableBucket.rxPeak > 0;

		final boolean somethingIsDifferent = activityPlusLog == null
											 || activityPlusLog.getActivityRadioDown().booleanValue() != radioDown
											 || activityPlusLog.getActivityRadioUp().booleanValue() != radioUp
											 || activityPlusLog.getActivityIpDown().booleanValue() != ipDown
											 || activityPlusLog.getActivityIpUp().booleanValue() != ipUp
											 || activityPlusLog.getUserActivity().booleanValue() != userActivity_;

		if (somethingIsDifferent)
		{
			final LogActivityPlus newActivity = repository.createEntity();
			newActivity.setSecsElapsed((int) secsEnd);
			newActivity.setSessionId(session.getSessionId());
			newActivity.setActivityRadioUp(radioUp);
			newActivity.setActivityRadioDown(radioDown);
			newActivity.setActivityIpUp(ipUp);
			newActivity.setActivityIpDown(ipDown);
			newActivity.setUserActivity(userActivity_);

			if (activityPlusLog != null)
			{
				repository.discard(activityPlusLog);
			}

			activityPlusLog = newActivity;

			repository.cache(newActivity);
		}
	}

	/**
	 * Marks the user activity and manages the user activity log records.
	 */
	public final synchronized void logScreenOn(boolean userActivity_)
	{
		if (NxCore.mode != NxEdition.NxDroidPlus)
		{
			// A new row is written when the last row shows any transfer or a different user flag.
			// The row clears all transfer flags, carries the given user flag, and is stamped at
			// secsElapsed plus screen-off time.
			final boolean somethingIsDifferent = activityLog == null
					|| activityLog.getActivityIpDown().booleanValue()
					|| activityLog.getActivityIpUp().booleanValue()
					|| activityLog.getUserActivity().booleanValue() != userActivity_;

			if (somethingIsDifferent)
			{
				final LogActivity newActivity = daos.store.activity.createEntity();
				newActivity.setSecsElapsed((int) (secsElapsed + secsScreenOff));
				newActivity.setSessionId(session.getSessionId());
				newActivity.setActivityIpUp(false);
				newActivity.setActivityIpDown(false);
				newActivity.setActivityRadioUp(false);
				newActivity.setActivityRadioDown(false);
				newActivity.setUserActivity(userActivity_);

				if (activityLog != null)
				{
					daos.store.activity.discard(activityLog);
				}

				daos.store.activity.cache(newActivity);

				activityLog = newActivity;
			}
		}
		else
		{
			final boolean somethingIsDifferent = activityPlusLog == null
					|| activityPlusLog.getActivityRadioDown().booleanValue()
					|| activityPlusLog.getActivityRadioUp().booleanValue()
					|| activityPlusLog.getActivityIpDown().booleanValue()
					|| activityPlusLog.getActivityIpUp().booleanValue()
					|| activityPlusLog.getUserActivity().booleanValue() != userActivity_;

			if (somethingIsDifferent)
			{
				final LogActivityPlus newActivity = daos.store.activityPlus.createEntity();
				newActivity.setSecsElapsed((int) (secsElapsed + secsScreenOff));
				newActivity.setSessionId(session.getSessionId());
				newActivity.setActivityIpUp(false);
				newActivity.setActivityIpDown(false);
				newActivity.setActivityRadioUp(false);
				newActivity.setActivityRadioDown(false);
				newActivity.setUserActivity(userActivity_);

				if (activityPlusLog != null)
				{
					daos.store.activityPlus.discard(activityPlusLog);
				}
				if (activityPlusLog == null || !activityPlusLog.equals(newActivity))
				{
					daos.store.activityPlus.cache(newActivity);
				}

				activityPlusLog = newActivity;
			}
		}
	}

	/**
	 * @return The given time (ms) shifted into the session time line.
	 */
	public final long toSessionTime(long time)
	{
		return (time / 1000L - screenOffSinceSecs + secsElapsed + secsScreenOff) * 1000L + time % 1000L;
	}

	public final synchronized Boolean getRoaming()
	{
		return roaming;
	}

	/**
	 * Logs a graceful SystemShutdown at the session second reached now, after closing the held
	 * activity with logScreenOff and logScreenOn. It then saves traffic and flushes the stores.
	 * sessionClosed is set and the shutdown wake lock released in every case, even when there is
	 * no session or a step fails.
	 */
	public final synchronized void onSystemShutdown(boolean userSpace)
	{
		try
		{
			// Seconds since the last KPI flush on the elapsed-realtime clock; the event time adds
			// them to secsElapsed.
			long secsEnd = SystemClock.elapsedRealtime() / 1000L - screenOffSinceSecs;

			WakeLockManager.acquireShutdownWakeLock(core.context);
			core.appContext.logger.log("DETECTED SYSTEM SHUTDOWN (elapsed: " + secsElapsed + " secs, screen off: "
					+ secsEnd + " secs)");
			if (session == null)
			{
				return;
			}

			logScreenOff(1L);
			logScreenOn(false);

			HashMap<String, Object> params = null;
			if (userSpace)
			{
				params = new HashMap<>();
				params.put("USER_SPACE", true);
			}
			logEventDetailed(secsElapsed + secsEnd, GeneralEventType.SystemShutdown, 0, params,
					Boolean.valueOf(false), Boolean.valueOf(true));

			flushProcessTraffic();
			daos.flush();
		}
		catch (final Exception e)
		{
			core.appContext.logger.log(e.getMessage());
		}
		finally
		{
			sessionClosed = true;
			WakeLockManager.releaseShutdownWakeLock();
		}
	}

	/**
	 * Reset the shutdown state.
	 */
	public final synchronized void resumeAfterShutdown()
	{
		sessionClosed = false;
		// Also sets the scheduler's zeroTimestamp to -1.
		daos.serviceLogic.zeroTimestamp = -1;
	}

	/** Set while traffic is counted on its own (without KPI logging), cleared by the tick. */
	public AtomicBoolean trafficPending = new AtomicBoolean(false);

	/** Starts counting the per-app traffic on its own: the counts start from now. */
	public final synchronized void startTraffic()
	{
		// The collector is reset so the counts start from this call.
		trafficPending.set(true);
		daos.services.processTraffic.reset();
	}

	/** Ends counting the per-app traffic on its own and books what was counted. */
	public final synchronized void stopTraffic()
	{
		trafficPending.set(false);
		flushProcessTraffic();
	}

	/**
	 * Saves traffic without the day-change flag, so it is booked on today and no old data is
	 * deleted.
	 */
	public final synchronized void flushProcessTraffic()
	{
		saveProcessTraffic(false);
	}

	/**
	 * Logs the background monitoring disabled event and closes the passive session.
	 */
	public final synchronized void onBackgroundMonitoringDisabled()
	{
		// Closes the held activity, ignoring any error, logs the event at secsElapsed, saves
		// traffic and flushes. It then closes the session one second later, so the close falls
		// after the event, and sets sessionClosed.
		core.appContext.logger.log("DETECTED BACKGROUND MONITORING DISABLED");
		if (session != null)
		{
			try
			{
				logScreenOff(1L);
				logScreenOn(false);
			}
			catch (Exception e)
			{
			}

			logEvent(secsElapsed, GeneralEventType.BackgroundMonitoringDisabled);

			flushProcessTraffic();

			daos.flush();

			core.persistence.sessionManager.setPartTrigger(session, TriggerType.BackgroundDisabled);

			closeSession(secsElapsed + 1L, false, false, false);

			sessionClosed = true;
		}
	}

	/**
	 * Saves the time alive of the session and flushes the pending logs.
	 */
	public final void flushTime()
	{
		// Works only after at least one logKpis call has set screenOffSinceSecs. The time stored
		// is secsElapsed, plus the seconds since that flush, plus the accumulated screen-off time.
		// The method is not synchronized and reads the session fields without the instance lock.
		if (this.session != null && this.screenOffSinceSecs > 0L)
		{
			long currentScreenOffInterval = SystemClock.elapsedRealtime() / 1000L - this.screenOffSinceSecs;

			long time = this.secsElapsed + currentScreenOffInterval + this.secsScreenOff;

			SessionManager sessionManager = core.persistence.sessionManager;
			Session current = session;
			Long currentTime = time;
			synchronized (sessionManager.core.persistenceStore)
			{
				Session stored = sessionManager.core.persistenceStore.sessions.findById(current);
				if (stored != null)
				{
					stored.setLastTimeFlushed(currentTime);
					sessionManager.core.persistenceStore.sessions.cache(stored);
				}
			}

			boolean closing = NxCore.closing;
			boolean cleaningUp = NxCore.cleaningUp;
			// While the core is closing, only the time is saved. Otherwise, for a licensed
			// operator, a sample is recorded and the pending logs are written up to this time.
			if (!closing)
			{
				Client client = core.persistence.clientRegistry.getCurrentClient();
				if (client != null && core.persistence.operatorWhiteListCache.isOperatorSupported(client, core.bufferStore.stableBucket.stable.maxRtt,
						core.bufferStore.stableBucket.stable.minBw))
				{
					core.bufferStore.recordSample(currentScreenOffInterval, this.secsScreenOff, closing);
					writePendingLogs(closing, cleaningUp, time);

					// A failed flush of the event stores is logged and not rethrown.
					try
					{
						((BaseCacheDao) daos.store.events).flush();
						((BaseCacheDao) daos.store.locatedEvents).flush();
					}
					catch (Exception e)
					{
						core.appContext.logger.log("Time alive saved: Flush Daos failed... events passive data lost");
					}
				}
			}
		}
		else
		{
			NxCore.getInstance().appContext.logger.log("Ignoring flush time, there is not a passive session.");
		}
	}

	/**
	 * Requests the reports of the current passive session.
	 */
	public final boolean requestReport()
	{
		boolean sessionExists = true;

		// With a session, the countdown is set to zero, so the next flush starts the log writing
		// agent, and a Manual part trigger is set. Returns false when there is no session.
		if (this.session != null)
		{
			feedbackPending.set(true);
			feedbackCountdown.set(0);
			core.persistence.sessionManager.setPartTrigger(session, TriggerType.Manual);
		}
		else
		{
			sessionExists = false;
		}

		return sessionExists;
	}

	/**
	 * This class listens to server communication events.
	 */
	public final class ServerCommListener2 implements ServerCommSubscriber.Listener
	{
		@Override
		public final synchronized void onUserProfileChanged(Client client, Integer txProfile, Integer rxProfile)
		{
			// A profile change first saves traffic and flushes, then logs the change and closes
			// the session one second later with the profile-change flag. The closing thread then
			// restarts the log writing agent.
			if (session != null)
			{
				flushProcessTraffic();

				daos.flush();

				core.appContext.logger.log("Write User Profile Changed at "
						+ Dates.formatTimestamp(session.getDailyTimestamp(), Long.valueOf(secsElapsed)));
				logEvent(secsElapsed, GeneralEventType.UserProfileChange);

				core.persistence.sessionManager.setPartTrigger(session, TriggerType.ChangeProfile);
				closeSession(secsElapsed + 1L, false, false, true);
			}

			// The client's QoS status is updated and cached whether or not a session was open.
			core.persistence.clientRegistry.updateQosStatus(client, txProfile, rxProfile);
			core.persistenceStore.clients.cache(client);
		}

		@Override
		public final void onServerCommEnded()
		{
		}

		@Override
		public final synchronized void onServerAgentLicenseChanged(Client client, Integer agentType,
				Integer agentLicense)
		{
			// A licence change only updates and caches the client's status; the open session is
			// not touched.
			core.persistence.clientRegistry.updateQosStatus(client, agentType, agentLicense);
			core.persistenceStore.clients.cache(client);
		}

		@Override
		public final void onServerCommStarted()
		{
		}
	}
}
