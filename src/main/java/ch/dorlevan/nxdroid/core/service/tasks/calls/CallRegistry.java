/*
 * Keeps CallRecord objects keyed by an int id. A record is created the first time an id is seen,
 * and an existing record is marked multicall when its id comes again. Static helpers set or clear
 * a record's failure and disconnect outcome, with delays measured from the record's times. The
 * constructor reads NxCore's app context, so both must exist first.
 */
package ch.dorlevan.nxdroid.core.service.tasks.calls;

import android.util.SparseArray;

import ch.dorlevan.log.Logger;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.event.CallEvent;
import ch.dorlevan.nxdroid.core.event.CallEventType;
import ch.dorlevan.nxdroid.core.model.CallDirection;
import ch.dorlevan.nxdroid.core.model.CallStatuses.AccessStatus;
import ch.dorlevan.nxdroid.core.model.CallStatuses.RetainabilityStatus;

import java.util.LinkedList;

public final class CallRegistry {
	public SparseArray<CallRecord> callsById = new SparseArray<CallRecord>();
	public LinkedList<CallRecord> callList = new LinkedList<CallRecord>();
	public Logger logger;
	
	public CallRegistry() {
		logger = NxCore.getInstance().appContext.errorLogger;		
	}
		
	public synchronized CallRecord getOrCreate(int id, CallEvent evt,
			long recordId) {
		CallRecord call = callsById.get(id);

		// A repeated id marks the record multicall and wipes its outcome; the new event is not
		// recorded on it.
		if (call != null) {
			call.multicall = true;
			clearCall(call);
			logger.log("Late detection of MULTICALL");
		} else {
			call = new CallRecord(evt, recordId);
			// A new record starts as UnknownError until a real outcome is set.
			call.failureType = AccessStatus.UnknownError;
			call.recordEvent(evt);
			
			// Only a first event in the Dialing state gives Moc; every other state gives Mtc.
			if (evt.state == CallEventType.Dialing) {
				call.direction = CallDirection.Moc;
			} else {
				call.direction = CallDirection.Mtc;
			}

			callsById.put(id, call);
		}
		return call;
	}

	public static void clearCall(CallRecord call) {
		call.failureType = null;
		call.failureDelay = null;
		call.setEventTimes(null, -1);
		call.disconnectType = null;
		call.disconnectDelay = null;
	}

	public static void setFailure(CallRecord call, CallEvent evt,
			AccessStatus status) {
		// The delay is the event time minus the record's startTime, cast to int. Example: start
		// 5000 and event 8200 give 3200.
		call.failureDelay = (int) (evt.eventTime - call.startTime);
		call.failureType = status;
	}

	public static void setDisconnect(CallRecord call, CallEvent evt,
			RetainabilityStatus status) {
		long evtTime = evt.eventTime;

		// Without a startEventTime, either never set or cleared by clearCall, the delay is 0.
		call.disconnectDelay = call.startEventTime != null ? (int) (evtTime - call.startEventTime)
				: 0;
		call.disconnectType = status;
	}
}
