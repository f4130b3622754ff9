/*
 * Turns the disconnect causes of one call into a history of CallEvents. onCallEvent is the entry
 * point. It maps the numeric cause to a remote-disconnect, local-disconnect, busy or failure path,
 * and each path picks an event type from the tracker's current state. Afterwards it resets state
 * to Idle and clears lastEvent. addEvent appends an event unless it repeats the state of the last
 * accepted event, and logs in both cases. Each tracker takes its callId from a counter shared by
 * all instances.
 */
package ch.dorlevan.nxdroid.core.service.tasks.calls;

import android.os.Build;

import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.event.CallEvent;
import ch.dorlevan.nxdroid.core.event.CallEventType;
import ch.dorlevan.nxdroid.core.service.tasks.calls.CallStateMachine.CallState;
import ch.dorlevan.nxdroid.core.util.CallStateDescriptions;
import ch.dorlevan.util.DateFormats;
import ch.dorlevan.util.Strings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

public final class CallTracker {

	private NxCore core;
	public CallState state = CallState.Idle;
	public CallEvent lastEvent = null;

	/**
	 * Shared by all trackers and only ever incremented, so the first tracker gets callId 1, the
	 * next 2, and so on.
	 */
	private static int callCounter = 0;
	public int callId = 0;

	public LinkedList<CallEvent> history = new LinkedList<CallEvent>();

	private SimpleDateFormat dateFormat;
	
	public CallTracker() {
		core = NxCore.getInstance();
		this.callId = ++callCounter;
		dateFormat = DateFormats.createFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
	}

	public void addEvent(CallEvent event) {
		// An event counts as a duplicate only when its state equals that of the last accepted
		// event. When lastEvent is null, every event is accepted.
		boolean include = !(lastEvent != null && lastEvent.state == event.state);

		if (include) {
			core.appContext.errorLogger.log(Strings.format("%s Call(%d): %s", dateFormat.format(new Date(event.getAdjustedTime())), callId, event.toString()));
			history.add(event);
			lastEvent = event;
		} else {
			core.appContext.errorLogger.log(Strings.format("Discarted duplicated event Call(%d): %s", callId, event.toString()));
		}
	}

	/**
	 * Picks the failure event type from the current call state. Every branch attaches text
	 * descriptions of both cause codes.
	 */
	public void reportFailure(long evtTime, int cause, int preciseCause) {
		switch (state) {
		case Dialing:
			CallEvent event;
			// For one device model, matched case-insensitively against Build.MODEL, a failure
			// while Dialing is recorded as UnknownEventD instead of FailedCall.
			if (Build.MODEL.equalsIgnoreCase("Nexus 4")) {
				event = new CallEvent(callId, evtTime, CallEventType.UnknownEventD);
			} else {			
				event = new CallEvent(callId, evtTime, CallEventType.FailedCall);				
			}
			event.addDetail("Cause",CallStateDescriptions.describeDisconnectCause(cause));
			event.addDetail("PreciseCause", CallStateDescriptions.describeCallError(preciseCause));
			addEvent(event);
			break;
		case Incoming:
			CallEvent event2 = new CallEvent(callId, evtTime, CallEventType.FailedCall);
			event2.addDetail("Cause",CallStateDescriptions.describeDisconnectCause(cause));
			event2.addDetail("PreciseCause", CallStateDescriptions.describeCallError(preciseCause));
			addEvent(event2);
			break;
		case Active:
		case Holding:
			CallEvent event3 = new CallEvent(callId, evtTime, CallEventType.DisconnectDrop);
			event3.addDetail("Cause",CallStateDescriptions.describeDisconnectCause(cause));
			event3.addDetail("PreciseCause", CallStateDescriptions.describeCallError(preciseCause));
			addEvent(event3);
			break;
		case Alerting:
			CallEvent event4;
			// While Alerting, causes 36 and 100 become NoAnswer and every other cause becomes
			// DisconnectDrop.
			if(cause == 36 || cause == 100) {
				event4 = new CallEvent(callId, evtTime, CallEventType.NoAnswer);
			} else {							
				event4  = new CallEvent(callId, evtTime, CallEventType.DisconnectDrop);
			}
			event4.addDetail("Cause",CallStateDescriptions.describeDisconnectCause(cause));
			event4.addDetail("PreciseCause", CallStateDescriptions.describeCallError(preciseCause));
			addEvent(event4);
			break;
		default:
			CallEvent event5 = new CallEvent(callId, evtTime, CallEventType.UnknownEvent);
			event5.addDetail("Cause",CallStateDescriptions.describeDisconnectCause(cause));
			event5.addDetail("PreciseCause", CallStateDescriptions.describeCallError(preciseCause));
			addEvent(event5);
		}
	}

	/**
	 * In the named states, the event carries no cause details; only the default branch attaches
	 * them.
	 */
	private void handleRemoteDisconnect(long evtTime, int cause, int preciseCause) {
		CallEvent event;
		switch (state) {
		case Dialing:
			event = new CallEvent(callId, evtTime, CallEventType.FailedCall);
			addEvent(event);
			break;
		case Incoming:
			event = new CallEvent(callId, evtTime, CallEventType.IncomingMissed);
			addEvent(event);
			break;
		case Active:
		case Holding:
			event = new CallEvent(callId, evtTime, CallEventType.DisconnectNormal);
			addEvent(event);
			break;
		case Alerting:
			event = new CallEvent(callId, evtTime, CallEventType.NoAnswer);
			addEvent(event);
			break;
		default:
			event = new CallEvent(callId, evtTime, CallEventType.UnknownEvent);
			event.addDetail("Cause",CallStateDescriptions.describeDisconnectCause(cause));
			event.addDetail("PreciseCause", CallStateDescriptions.describeCallError(preciseCause));
			addEvent(event);
			break;
		}
	}

	private void handleLocalDisconnect(long evtTime, int cause, int preciseCause) {
		CallEvent event;
		switch (state) {
		case Dialing:
			// Suppose the threshold were 10000: a last event at 1000 and a hang-up at 5000 differ
			// by 4000, which gives UserAborted. A gap of 10000 or more, or no last event at all,
			// gives CancelAfterNoAlerting.
			if (lastEvent != null && evtTime - lastEvent.eventTime < NxConfig.cancelAfterNoAlerting) {
				event = new CallEvent(callId, evtTime, CallEventType.UserAborted);
			} else {			
				event = new CallEvent(callId, evtTime, CallEventType.CancelAfterNoAlerting);
			}
			addEvent(event);
			break;
		case Incoming:
			event = new CallEvent(callId, evtTime, CallEventType.IncomingRejected);
			addEvent(event);
			break;
		case Active:
		case Holding:
			event = new CallEvent(callId, evtTime, CallEventType.DisconnectLocal);
			addEvent(event);
			break;
		case Alerting:
			event = new CallEvent(callId, evtTime, CallEventType.CancelledUser);
			addEvent(event);
			break;
		default:
			event = new CallEvent(callId, evtTime, CallEventType.UnknownEvent);
			event.addDetail("Cause",CallStateDescriptions.describeDisconnectCause(cause));
			event.addDetail("PreciseCause", CallStateDescriptions.describeCallError(preciseCause));
			addEvent(event);
			break;
		}
	}

	public void onCallEvent(long systemTime, long evtTime, int cause, int preciseCause) {
		// An evtTime of -1 means no event time was supplied, so the system time is used.
		if (evtTime == -1) {
			evtTime = systemTime;
		}

		switch (cause) {
			// Causes -1 and 0 return early and skip the reset at the end, so state and lastEvent
			// keep their values.
			case -1:
			case 0:
				return;
			case 1:
				handleRemoteDisconnect(evtTime, cause, preciseCause);
				break;

			case 2:
				handleRemoteDisconnect(evtTime, cause, preciseCause);
				break;

			case 3:
				handleLocalDisconnect(evtTime, cause, preciseCause);
				break;

			case 4:
				// get the last state and add a new event
				switch (state) {
				case Dialing:
					CallEvent event;
					event = new CallEvent(callId, evtTime, CallEventType.B_Busy);
					addEvent(event);
					break;
				case Incoming:
					CallEvent event2;
					event2 = new CallEvent(callId, evtTime, CallEventType.UnknownEventI);
					event2.addDetail("Cause",CallStateDescriptions.describeDisconnectCause(cause));
					event2.addDetail("PreciseCause", CallStateDescriptions.describeCallError(preciseCause));
					addEvent(event2);
					break;
				case Active:
				case Holding:
					CallEvent event3;
					event3 = new CallEvent(callId, evtTime, CallEventType.DisconnectDrop);
					event3.addDetail("Cause",CallStateDescriptions.describeDisconnectCause(cause));
					event3.addDetail("PreciseCause", CallStateDescriptions.describeCallError(preciseCause));
					addEvent(event3);
					break;
				case Alerting:
					CallEvent event4;
					event4 = new CallEvent(callId, evtTime, CallEventType.B_Reject);
					addEvent(event4);
					break;
				default:
					CallEvent event5;
					event5 = new CallEvent(callId, evtTime, CallEventType.UnknownEvent);
					event5.addDetail("Cause",CallStateDescriptions.describeDisconnectCause(cause));
					event5.addDetail("PreciseCause", CallStateDescriptions.describeCallError(preciseCause));
					addEvent(event5);
					break;
				}
				break;

			// This group, the next one and the default all lead to reportFailure, so any cause
			// without a branch of its own is treated as a failure.
			case 5:
			case 6:
			case 7:
			case 9:
			case 10:
			case 22:
			case 11:
			case 13:
			case 15:
				reportFailure(evtTime, cause, preciseCause);
				break;

			case 8:
			case 12:
			case 14:
			case 17:
			case 19:
			case 21:
			case 25:
			case 36:
				reportFailure(evtTime, cause, preciseCause);
				break;

			// Cause 16 takes the local-disconnect path, the same as cause 3.
			case 16:
				handleLocalDisconnect(evtTime, cause, preciseCause);
				break;

			case 18:
			case 23:
			default:
				reportFailure(evtTime, cause, preciseCause);
				break;
			}

		// After any handled cause the tracker returns to Idle with no last event, so the next
		// event is never rejected as a duplicate of this call's last one.
		state = CallState.Idle;
		lastEvent = null;
	}
}
