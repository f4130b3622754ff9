/*
 * Turns cache buckets published by CacheSubscriber into event reports. From the general events it
 * handles data-plan threshold and limit, low storage, battery drainage, low memory and high
 * temperature. It also handles failed and dropped calls and dropped or failed PDP data sessions
 * that carry a fail cause. Each event is recorded through reportEventRecorder, and each non-null
 * ReportEvent is sent to reportSubscriber as MSG_NEW_EVENT_REPORT under the "event_report" key.
 * The call and PDP paths are enabled by flags computed once in the constructor. Low-memory events
 * are rate-limited by a five-event window and a one-hour cooldown.
 */
package ch.dorlevan.nxdroid.core.export;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import ch.dorlevan.event.Settings2;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.b.NetworkStats2;
import ch.dorlevan.nxdroid.core.event.CallEvent;
import ch.dorlevan.nxdroid.core.event.CallEventData;
import ch.dorlevan.nxdroid.core.event.DataSessionEventData;
import ch.dorlevan.nxdroid.core.event.GeneralEvent;
import ch.dorlevan.nxdroid.core.event.OperatorEventData;
import ch.dorlevan.nxdroid.core.event.PdpEvent;
import ch.dorlevan.nxdroid.core.model.EventType;
import ch.dorlevan.nxdroid.core.persistence.entities.ReportEvent;
import ch.dorlevan.nxdroid.core.subscribers.CacheSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.EventInfoSubscriber;
import ch.dorlevan.nxdroid.core.subscribers.ReportSubscriber;
import ch.dorlevan.util.Strings;

import java.util.LinkedList;
import java.util.List;

public final class EventProcessorAgent implements CacheSubscriber.Listener, EventInfoSubscriber.Listener {
    private NxCore core = null;
    /**
     * elapsedRealtime of the last LOW_RAM report. Because of the one-hour check against it, no
     * LOW_RAM report can pass within the first hour after boot.
     */
    private long lastMemoryEventTime = -1;
    private boolean pdpNotifications = false;
    private boolean callNotifications = false;
    /**
     * Storage figures copied from the bucket when a LowAvailableStorage event arrives; they
     * persist between calls and feed recordStorageEvent.
     */
    private Long availableStorage = 0L;
    private Long totalStorage = 0L;
    private Integer memoryLevel = 0;
    /**
     * Sliding window holding the last five MemoryLow events, oldest first.
     */
    private List<GeneralEvent> memoryEvents;

    public EventProcessorAgent() {
        this.core = NxCore.getInstance();

        core.subscribers.cacheSubscriber.addListener(this);
        core.subscribers.eventInfoSubscriber.addListener(this);

        memoryEvents = new LinkedList<>();

        // Precise call and PDP states need READ_PRECISE_PHONE_STATE on Android 5+
        if (Build.VERSION.SDK_INT >= 21) {
            // PDP state and call state are both enabled only when the precise phone-state
            // permission is granted on API 21 and later.
            if (core.context.checkCallingOrSelfPermission(
                    "android.permission.READ_PRECISE_PHONE_STATE")
                    == PackageManager.PERMISSION_GRANTED) {
                pdpNotifications = true;
                callNotifications = true;
            }
        }

        // Check if we can get call notifications from any SIM
        callNotifications = callNotifications ||
                core.monitorStore.isProviderAvailable("callstate");

        // Logged once, so the active capabilities can be checked from the log.
        core.appContext.logger.log("Supports call notifications: " + callNotifications +
                " / Supports PDP notifications: " + pdpNotifications);
    }


    /**
     * An exception anywhere is caught and logged, which abandons the remaining entries of that
     * bucket as well. Entries processed earlier in the bucket are already published.
     */
    @Override
    public final void onCachePublished(NetworkStats2.Bucket bucket) {
        ReportEvent report;
        Settings2 settings;

        try {
            // Report these as events
            if (bucket.timedWifi != null) {
                for (OperatorEventData s : bucket.timedWifi) {
                    GeneralEvent stat = (GeneralEvent) s.getEvent();

                    // Provide contextual information for a couple of events
                    switch (stat.type) {
                        // Data-plan events need no extra context and go straight to processEvent.
                        case DataPlanThresholdReached:
                        case DataPlanLimitReached:
                            processEvent(s);
                            break;
                        case LowAvailableStorage:
                            // The bucket carries storage figures in endTime (available) and
                            // bootTime (total), as set by LowStorageRunnable. This case falls
                            // through into processEvent after copying them.
                            availableStorage = bucket.endTime;
                            totalStorage = bucket.bootTime;
                        case BatteryDrainage:
                        case MemoryLow:
                        case HighTemperatureStarted:
                            processEvent(s);
                            break;
                        default:
                            // Don't record these events
                            break;
                    }
                }
            }

            // Report these as events
            if (callNotifications && bucket.timedSamples != null) {
                // These entries are read only when call notifications are available; otherwise
                // call entries in the bucket are ignored.
                for (CallEventData s : bucket.timedSamples) {
                    CallEvent stat = (CallEvent) s.getEvent();
                    // The outer switch filters to the failure and drop states; the inner switch
                    // maps them to CALL_FAIL or CALL_DROP.
                    switch (stat.state) {
                        case DisconnectDrop:
                        case FailedCall:
                        case FailedCallCongestion:
                        case FailedCallOutOfService:
                        case FailedCallDestOutOfOrder:
                            CallEvent call = (CallEvent) s.getEvent();
                            report = null;
                            switch (call.state) {
                                case FailedCall:
                                case FailedCallCongestion:
                                case FailedCallOutOfService:
                                case FailedCallDestOutOfOrder:
                                    report = core.persistence.reportEventRecorder.recordBatteryEvent(s,
                                            EventType.CALL_FAIL);
                                    break;

                                case DisconnectDrop:
                                    report = core.persistence.reportEventRecorder.recordBatteryEvent(s,
                                            EventType.CALL_DROP);
                                    break;
                                default:
                                    report = null;
                                    break;
                            }

                            // A null report means nothing was recorded, so nothing is published.
                            if (report != null) {
                                settings = new Settings2(ReportSubscriber.ReportMessage.MSG_NEW_EVENT_REPORT);
                                settings.put("event_report", report);
                                core.subscribers.reportSubscriber.subscribe(settings);
                            }
                            break;

                        default:
                            // Don't record these events
                            break;
                    }
                }
            }

            // Report PDPs as system events
            if (pdpNotifications && bucket.timedRawEntries != null) {
                for (DataSessionEventData s : bucket.timedRawEntries) {
                    PdpEvent pdp = (PdpEvent) s.getEvent();
                    switch (pdp.type) {
                        case Drop:
                        case Fail:
                            // Don't report the ones without a fail cause
                            if (pdp.failCause != null && pdp.failCause.length() > 0) {
                                report = null;

                                // Inside the fail-cause check, Drop maps to PDP_DROP and Fail to
                                // PDP_FAIL.
                                switch (((PdpEvent) s.getEvent()).type) {
                                    case Drop:
                                        report = core.persistence.reportEventRecorder.recordDataEvent(s,
                                                EventType.PDP_DROP);
                                        break;

                                    case Fail:
                                        report = core.persistence.reportEventRecorder.recordDataEvent(s,
                                                EventType.PDP_FAIL);
                                        break;

                                    default:
                                        report = null;
                                        break;
                                }

                                if (report != null) {
                                    settings = new Settings2(ReportSubscriber.ReportMessage.MSG_NEW_EVENT_REPORT);
                                    settings.put("event_report", report);
                                    core.subscribers.reportSubscriber.subscribe(settings);
                                }
                            }
                            break;

                        default:
                            // Don't record these events
                            break;
                    }
                }
            }

        } catch (Exception e) {
            // Strings.describe turns the exception into text for the log.
            core.appContext.logger.log("Exception processing an event in " +
                    "EventProcessorAgent: " + Strings.describe(e));
        }
    }

    /**
     * Maps a general event to its report type, records it, and publishes the result. For MemoryLow
     * it may record nothing and only update the window.
     */
    private void processEvent(OperatorEventData s) {

        ReportEvent report = null;
        GeneralEvent stat = (GeneralEvent) s.getEvent();

        switch (stat.type) {
            case BatteryDrainage:
                report = core.persistence.reportEventRecorder.recordDrainageEvent(s);
                break;
            case HighTemperatureStarted:
                report = core.persistence.reportEventRecorder.recordDataUsageEvent(s, EventType.HIGH_TEMPERATURE);
                break;
            case LowAvailableStorage:
                report = core.persistence.reportEventRecorder.recordStorageEvent(s, availableStorage, totalStorage);
                break;
            case DataPlanLimitReached:
                report = core.persistence.reportEventRecorder.recordDataUsageEvent(s, EventType.DATA_PLAN_LIMIT);
                break;
            case DataPlanThresholdReached:
                report = core.persistence.reportEventRecorder.recordDataUsageEvent(s, EventType.DATA_PLAN_THRESHOLD);
                break;
            case MemoryLow:
                // Keeps at most five events by dropping the oldest before adding the new one.
                if (memoryEvents.size() == 5) {
                    memoryEvents.remove(0);
                }
                memoryEvents.add(stat);
                // A report needs five events within less than 15 minutes. For example, events at
                // 0, 3, 6, 9 and 12 minutes qualify because 0 + 15 > 12, while events at 0, 4, 8,
                // 12 and 16 do not.
                if (memoryEvents.size() == 5 && memoryEvents.get(0).eventTime + 15 * 60 * 1000 > stat.eventTime) {
                    long currentTime = SystemClock.elapsedRealtime();
                    // One-hour cooldown between LOW_RAM reports. If the cooldown blocks a report,
                    // the window keeps sliding rather than being cleared.
                    if (currentTime - 3600 * 1000 > lastMemoryEventTime) {
                        report = core.persistence.reportEventRecorder.recordDataUsageEvent(s, EventType.LOW_RAM);
                        lastMemoryEventTime = currentTime;
                        memoryEvents.clear();
                    }
                }
                break;
            default:
                // Don't record these events
                break;
        }

        if (report != null) {
            Settings2 settings = new Settings2(ReportSubscriber.ReportMessage.MSG_NEW_EVENT_REPORT);
            settings.put("event_report", report);
            core.subscribers.reportSubscriber.subscribe(settings);
        }
    }

}
