/*
 * Turns radio log lines and public telephony call-state callbacks into a queue of CallEvent
 * objects that describe how one call progresses and ends. RadioLogListener matches known log
 * patterns and tracks a CallState. It maps disconnect texts and numeric cause codes to event types
 * according to the last reported event. PhoneStateHandler works from TelephonyManager states and
 * schedules a delayed DisconnectIdle event. Both paths go through reportEvent, which drops
 * duplicates and late events, and getEvents hands the queue over and releases the idle event,
 * resetting state for the next call. Parsing, telephony callbacks, reportEvent and getEvents all
 * lock the monitor instance, so they run one at a time.
 */
package ch.dorlevan.nxdroid.core.service.callstate;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.event.CallEvent;
import ch.dorlevan.nxdroid.core.event.CallEventType;
import ch.dorlevan.nxdroid.core.service.collectors.LogDataCollector;
import ch.dorlevan.nxdroid.core.service.collectors.LogLineParser;
import ch.dorlevan.nxdroid.core.service.tasks.calls.CallStateMachine;
import ch.dorlevan.nxdroid.core.util.CallStateDescriptions;
import ch.dorlevan.util.Dates;
import ch.dorlevan.util.Strings;

import java.util.LinkedList;
import java.util.List;

/**
 * This class implements a call state monitor which convert many kind of log
 * line into CallEvent. This events can be use to parse the radio status of the
 * phone.
 * 
 */
public final class CallStateMonitor extends CallStateMachine {
	
	/**
	 * Time of the last log line received.
	 */
	long lastEventTime;
	
	/**
	 * Shared core singleton that supplies the log collector, the Android context and the error
	 * logger; it is read when the field initializer runs, before the constructor body.
	 */
	NxCore core = NxCore.getInstance(); 
	/**
	 * List of pending events.
	 */
	private LinkedList<CallEvent> pendingEvents = new LinkedList<CallEvent>();
	/**
	 * Current call state.
	 */
	CallState callState = CallState.Idle;

	/**
	 * The event that will be reported after a delay.
	 */
	CallEvent pendingEvent = null;

	/**
	 * IDLE delay count down. It is a frames count before accept an IDLE report.
	 * The IDLE signal can stay on some cycles before to turn back to false
	 * positive.
	 */
	int idleDelay = 0;

	/**
	 * Default IDLE delay. The IDLE signal can stay on some cycles before to
	 * turn back to false positive.
	 */
	private final int defaultIdleDelay = 2;

	/**
	 * Value used to define a no-call state in the last known call state.
	 */
	private final int noCallState = -1;

	/**
	 * Last known call state.
	 */
	int lastCallState = noCallState;

	/**
	 * Phone state listener.
	 */
	private PhoneStateHandler phoneStateHandler;

	/**
	 * Markers used for parsing the logs
	 */
	String radioLogMarkers[] = new String[] { "update: parent=",
			"onDisconnect: cause=",
			"setting cause to "
	};

	/**
	 * Last known event reported.
	 */
	CallEvent currentEvent = null;

	/**
	 * Device SDK version.
	 */
	final int sdkVersion = Build.VERSION.SDK_INT;

	/**
	 * Keep in mind last fail cause
	 */
	int lastFailCause = -1;

	/**
	 * Attaches the logcat listener and the phone state listener.
	 */
	public CallStateMonitor() {
		// The listener is created once and kept in a field so update() can remove the same
		// instance it registered.
		logListener = new RadioLogListener();
		// Multicall detection starts cleared; while this flag is set, parseLineLocked drops every
		// line until getEvents releases a pending idle event.
		multicallReported=false;
		//Attach the logcat listener right now
		if(core.coreTasks.dataCollector!=null){
			// Registration needs both the collector and its logcat reader; when the reader is null
			// no line reaches this monitor and only the telephony path produces events.
			LogDataCollector logCollector = core.coreTasks.dataCollector;
			if(logCollector.logcatReader!=null){
				logCollector.logcatReader.addListener(logListener);
			}
		}else{
			core.appContext.errorLogger.log("Error: Logcat radio thread is not started");
		}
		//Attach telephonyManager
		telephonyManager = (TelephonyManager) core.context.getSystemService(Context.TELEPHONY_SERVICE);
		phoneStateHandler = new PhoneStateHandler();
		// LISTEN_CALL_STATE routes call state changes to PhoneStateHandler.onCallStateChanged; the
		// first callback still finds lastCallState at noCallState.
		telephonyManager.listen(phoneStateHandler, PhoneStateListener.LISTEN_CALL_STATE);	
	}

	/**
	 * Detaches the log listener and the phone state listener.
	 */
	@Override
	public final void update() {
		// Undoes both registrations made by the constructor, passing the same listener instances
		// so the reader and TelephonyManager can match them.
		if(core.coreTasks.dataCollector!=null){
			LogDataCollector logCollector = core.coreTasks.dataCollector;
			if(logCollector.logcatReader!=null){
				logCollector.logcatReader.removeListener(logListener);	//Detach the log listener
			}
		}
		// LISTEN_NONE stops all further callbacks to phoneStateHandler.
		telephonyManager.listen(phoneStateHandler, PhoneStateListener.LISTEN_NONE);  //Detach telephonyManager
	}

	/**
	 * This log listener parse full logs
	 */
	private final class RadioLogListener extends LogLineParser {

		/**
		 * Called then a new incoming call is detected.
		 */
		private void onIncoming() {
			// Only an idle monitor may start an incoming call and a repeat while Incoming is
			// ignored; any other state means a second call, reported once as MulticallDetected,
			// after which log lines are ignored.
			if (callState == CallState.Idle) {
				reportEvent(new CallEvent(lastEventTime, CallEventType.Incoming));
				callState = CallState.Incoming;
			} else if (callState == CallState.Incoming) {
				// Nothing to do here. Status already incoming.
			} else {
				if (!multicallReported) {
					multicallReported = true;
					reportEvent(new CallEvent(SystemClock.elapsedRealtime(), CallEventType.MulticallDetected));
				}
			}
		}

		/**
		 * Called then a Dialing signal is received.
		 */
		private void onDialing() {
			// A dial seen while another call is Incoming, Alerting or Active counts as a multicall
			// rather than a new call.
			if (callState == CallState.Idle) {
				reportEvent(new CallEvent(lastEventTime, CallEventType.Dialing));
				callState = CallState.Dialing;
			} else if (callState == CallState.Dialing) {
				// Nothing to do here. Status already dialing.
			} else {
				if (!multicallReported) {
					multicallReported = true;
					reportEvent(new CallEvent(SystemClock.elapsedRealtime(), CallEventType.MulticallDetected));
				}
			}
		}

		/**
		 * Called then a alerting signal is received.
		 */
		private void onAlerting() {
			// Alerting is only valid after Dialing, so an alerting signal seen from Idle or
			// Incoming is reported as a multicall, not as a call start.
			if (callState == CallState.Dialing) {
				reportEvent(new CallEvent(lastEventTime, CallEventType.Alerting));
				callState = CallState.Alerting;
			} else if (callState == CallState.Alerting) {
				// Nothing to do here. Status already alerting.
			} else {
				if (!multicallReported) {
					multicallReported = true;
					reportEvent(new CallEvent(SystemClock.elapsedRealtime(), CallEventType.MulticallDetected));
				}
			}
		}

		/**
		 * Called then a active signal is received.
		 */
		private void onActive() {
			// Active may follow Alerting or Incoming but not Dialing directly, so a jump from
			// Dialing to Active is reported as a multicall.
			if (callState == CallState.Alerting || callState == CallState.Incoming) {
				reportEvent(new CallEvent(lastEventTime, CallEventType.Active));
				callState = CallState.Active;
			} else if (callState == CallState.Active) {
				// Nothing to do here. Status already active.
			} else {
				if (!multicallReported) {
					multicallReported = true;
					reportEvent(new CallEvent(SystemClock.elapsedRealtime(), CallEventType.MulticallDetected));
				}
			}
		}

		/**
		 * Called by a local hangup signal.
		 */
		private void onLocalHangup() {
			// Classification goes by the type of the last reported event, not by callState.
			// Example: Dialing reported at elapsed time 10000 and the hangup line at 12500 give
			// 2500, which yields UserAborted when below NxConfig.cancelAfterNoAlerting and
			// CancelAfterNoAlerting otherwise.
			if (currentEvent != null) {
				if (currentEvent.state == CallEventType.Dialing) {
					if ((lastEventTime - currentEvent.eventTime) < NxConfig.cancelAfterNoAlerting) {
						reportEvent(new CallEvent(lastEventTime, CallEventType.UserAborted));
					} else {
						reportEvent(new CallEvent(lastEventTime, CallEventType.CancelAfterNoAlerting));
					}
				} else if (currentEvent.state == CallEventType.Alerting) {
					reportEvent(new CallEvent(lastEventTime, CallEventType.CancelledUser));
				} else if (currentEvent.state == CallEventType.Incoming) {
					reportEvent(new CallEvent(lastEventTime, CallEventType.UnknownEventI));
				} else {
					reportEvent(new CallEvent(lastEventTime, CallEventType.DisconnectLocal));
				}
			} else {
				// With no event reported yet the end cannot be placed in a stage; reportEvent
				// accepts this UnknownEvent because currentEvent is null.
				reportEvent(new CallEvent(lastEventTime, CallEventType.UnknownEvent));
			}
		}

		/**
		 * Called by a normal hangup signal.
		 */
		private void onNormalHangup() {
			// A normal clearing while still Dialing counts as a failed call and while Alerting as
			// no answer; Active or any later event becomes DisconnectNormal.
			if (currentEvent != null) {
				if (currentEvent.state == CallEventType.Dialing) {
					reportEvent(new CallEvent(lastEventTime, CallEventType.FailedCall));
				} else if (currentEvent.state == CallEventType.Alerting) {
					reportEvent(new CallEvent(lastEventTime, CallEventType.NoAnswer));
				} else if (currentEvent.state == CallEventType.Incoming) {
					reportEvent(new CallEvent(lastEventTime, CallEventType.UnknownEventI));
				} else {

					reportEvent(new CallEvent(lastEventTime, CallEventType.DisconnectNormal));

				}
			} else {
				reportEvent(new CallEvent(lastEventTime, CallEventType.UnknownEvent));
			}
		}

		/**
		 * Called when a BUSY or a REJECTED signal are detected.
		 */
		private void onBusyRejected() {
			// BUSY while the callee was alerting is read as a rejection; from every other state,
			// including no event at all, it is reported as busy.
			if (currentEvent != null) {
				if (currentEvent.state == CallEventType.Alerting) {
					reportEvent(new CallEvent(lastEventTime, CallEventType.B_Reject));
				} else {
					reportEvent(new CallEvent(lastEventTime, CallEventType.B_Busy));
				}
			} else {
				reportEvent(new CallEvent(lastEventTime, CallEventType.B_Busy));
			}
		}

		/**
		 * Called then a generic error is detected.
		 */
		private void onErrorUnspecified() {
			// While dialing, one device model matched by Build.MODEL gets UnknownEventD instead of
			// FailedCall; Incoming becomes FailedCall and Active or any later event a dropped
			// call.
			if (currentEvent != null) {
				if (currentEvent.state == CallEventType.Dialing) {
					if (Build.MODEL.equalsIgnoreCase("Nexus 4")) {
						reportEvent(new CallEvent(lastEventTime, CallEventType.UnknownEventD));
					} else {
						reportEvent(new CallEvent(lastEventTime, CallEventType.FailedCall));
					}
				} else if (currentEvent.state == CallEventType.Alerting) {
					reportEvent(new CallEvent(lastEventTime, CallEventType.NoAnswer));
				} else if (currentEvent.state == CallEventType.Incoming) {
					reportEvent(new CallEvent(lastEventTime, CallEventType.FailedCall));
				} else {
					reportEvent(new CallEvent(lastEventTime, CallEventType.DisconnectDrop));
				}
			} else {
				reportEvent(new CallEvent(lastEventTime, CallEventType.UnknownEvent));
			}
		}

		/**
		 * Called then an unknown cause code is detected.
		 */
		private void onUnknownCause(int code) {
			// Every branch attaches the numeric code as the CODE detail; only the event type
			// changes with the stage the last event shows, and from Active or a later event the
			// call counts as dropped.
			if (currentEvent != null) {
				if (currentEvent.state == CallEventType.Dialing) {
					CallEvent e = new CallEvent(lastEventTime, CallEventType.UnknownEventD);
					e.addDetail("CODE", code);
					reportEvent(e);
				} else if (currentEvent.state == CallEventType.Alerting) {
					CallEvent e = new CallEvent(lastEventTime, CallEventType.UnknownEventA);
					e.addDetail("CODE", code);
					reportEvent(e);
				} else if (currentEvent.state == CallEventType.Incoming) {
					CallEvent e = new CallEvent(lastEventTime, CallEventType.UnknownEventI);
					e.addDetail("CODE", code);
					reportEvent(e);
				} else {
					CallEvent e = new CallEvent(lastEventTime, CallEventType.DisconnectDrop);
					e.addDetail("CODE", code);
					reportEvent(e);
				}
			} else {
				CallEvent e = new CallEvent(lastEventTime, CallEventType.UnknownEvent);
				e.addDetail("CODE", code);
				reportEvent(e);
			}
		}

		/**
		 * Called then a out of service event is detected.
		 */
		private void onOutOfService(Integer nativeCode) {
			// nativeCode is null when the cause came as text rather than a number, so CODE is only
			// added when present, and the Alerting branch never adds it; reportEvent later adds a
			// CAUSE detail to both out-of-service types.
			if (currentEvent != null) {
				if (currentEvent.state == CallEventType.Dialing) {
					CallEvent e = new CallEvent(lastEventTime, CallEventType.FailedCallOutOfService);
					if (nativeCode != null) {
						e.addDetail("CODE", nativeCode);
					}
					reportEvent(e);
				} else if (currentEvent.state == CallEventType.Alerting) {
					reportEvent(new CallEvent(lastEventTime, CallEventType.DisconnectOutOfService));
				} else if (currentEvent.state == CallEventType.Incoming) {
					CallEvent e = new CallEvent(lastEventTime, CallEventType.FailedCallOutOfService);
					if (nativeCode != null) {
						e.addDetail("CODE", nativeCode);
					}
					reportEvent(e);
				} else {
					CallEvent e = new CallEvent(lastEventTime, CallEventType.DisconnectOutOfService);
					if (nativeCode != null) {
						e.addDetail("CODE", nativeCode);
					}
					reportEvent(e);
				}
			} else {
				CallEvent e = new CallEvent(lastEventTime, CallEventType.UnknownEvent);
				if (nativeCode != null) {
					e.addDetail("CODE", nativeCode);
				}
				reportEvent(e);
			}
		}

		/**
		 * Called then a congestion event is detected. Code could be null if it
		 * must not be stored with the event.
		 */
		private void onCongestion(Integer nativeCode) {
			// Setup stages give FailedCallCongestion and Alerting gives DisconnectCongestion, but
			// Active or any later event becomes DisconnectDrop, so only the Alerting branch
			// reports a congestion disconnect.
			if (currentEvent != null) {
				if (currentEvent.state == CallEventType.Dialing) {
					CallEvent e = new CallEvent(lastEventTime, CallEventType.FailedCallCongestion);
					if (nativeCode != null) {
						e.addDetail("CODE", nativeCode);
					}
					reportEvent(e);
				} else if (currentEvent.state == CallEventType.Alerting) {
					reportEvent(new CallEvent(lastEventTime, CallEventType.DisconnectCongestion));
				} else if (currentEvent.state == CallEventType.Incoming) {
					CallEvent e = new CallEvent(lastEventTime, CallEventType.FailedCallCongestion);
					if (nativeCode != null) {
						e.addDetail("CODE", nativeCode);
					}
					reportEvent(e);
				} else {
					CallEvent e = new CallEvent(lastEventTime, CallEventType.DisconnectDrop);
					if (nativeCode != null) {
						e.addDetail("CODE", nativeCode);
					}
					reportEvent(e);
				}
			} else {
				CallEvent e = new CallEvent(lastEventTime, CallEventType.UnknownEvent);
				if (nativeCode != null) {
					e.addDetail("CODE", nativeCode);
				}
				reportEvent(e);
			}
		}

		/**
		 * Called then a destination out of order event is detected.
		 */
		private void onDestOutOfOrder(Integer nativeCode) {
			// Same layout as onOutOfService: setup stages give FailedCallDestOutOfOrder, Alerting
			// and later give DisconnectDestOutOfOrder, and the code is attached everywhere except
			// the Alerting branch.
			if (currentEvent != null) {
				if (currentEvent.state == CallEventType.Dialing) {
					CallEvent e = new CallEvent(lastEventTime, CallEventType.FailedCallDestOutOfOrder);
					if (nativeCode != null) {
						e.addDetail("CODE", nativeCode);
					}
					reportEvent(e);
				} else if (currentEvent.state == CallEventType.Alerting) {
					reportEvent(new CallEvent(lastEventTime, CallEventType.DisconnectDestOutOfOrder));
				} else if (currentEvent.state == CallEventType.Incoming) {
					CallEvent e = new CallEvent(lastEventTime, CallEventType.FailedCallDestOutOfOrder);
					if (nativeCode != null) {
						e.addDetail("CODE", nativeCode);
					}
					reportEvent(e);
				} else {
					CallEvent e = new CallEvent(lastEventTime, CallEventType.DisconnectDestOutOfOrder);
					if (nativeCode != null) {
						e.addDetail("CODE", nativeCode);
					}
					reportEvent(e);
				}
			} else {
				CallEvent e = new CallEvent(lastEventTime, CallEventType.UnknownEvent);
				if (nativeCode != null) {
					e.addDetail("CODE", nativeCode);
				}
				reportEvent(e);
			}
		}

		/**
		 * Caled when a drop code is detected.
		 */
		private void onDropCause(int nativeCode) {
			// Mirrors onErrorUnspecified, including the device-model case while dialing, but
			// always attaches nativeCode as CODE.
			if (currentEvent != null) {
				if (currentEvent.state == CallEventType.Dialing) {
					CallEvent e;
					if (Build.MODEL.equalsIgnoreCase("Nexus 4")) {
						e = new CallEvent(lastEventTime, CallEventType.UnknownEventD);
					} else {
						e = new CallEvent(lastEventTime, CallEventType.FailedCall);
					}
					e.addDetail("CODE", nativeCode);
					reportEvent(e);
				} else if (currentEvent.state == CallEventType.Alerting) {
					CallEvent e = new CallEvent(lastEventTime, CallEventType.NoAnswer);
					e.addDetail("CODE", nativeCode);
					reportEvent(e);
				} else if (currentEvent.state == CallEventType.Incoming) {
					CallEvent e = new CallEvent(lastEventTime, CallEventType.FailedCall);
					e.addDetail("CODE", nativeCode);
					reportEvent(e);
				} else {
					CallEvent e = new CallEvent(lastEventTime, CallEventType.DisconnectDrop);
					e.addDetail("CODE", nativeCode);
					reportEvent(e);
				}
			} else {
				CallEvent e = new CallEvent(lastEventTime, CallEventType.UnknownEvent);
				e.addDetail("CODE", nativeCode);
				reportEvent(e);
			}
		}

		/**
		 * Called when a failed call code is detected.
		 */
		private void onFailedCall(int nativeCode) {
			// An Incoming call ending here is IncomingMissed; Alerting becomes NoAnswer without
			// the code, and Active or any later event becomes DisconnectNormal.
			if (currentEvent != null) {
				if (currentEvent.state == CallEventType.Dialing) {
					CallEvent e = new CallEvent(lastEventTime, CallEventType.FailedCall);
					e.addDetail("CODE", nativeCode);
					reportEvent(e);
				} else if (currentEvent.state == CallEventType.Alerting) {
					reportEvent(new CallEvent(lastEventTime, CallEventType.NoAnswer));
				} else if (currentEvent.state == CallEventType.Incoming) {
					CallEvent e = new CallEvent(lastEventTime, CallEventType.IncomingMissed);
					e.addDetail("CODE", nativeCode);
					reportEvent(e);
				} else {
					CallEvent e = new CallEvent(lastEventTime, CallEventType.DisconnectNormal);
					e.addDetail("CODE", nativeCode);
					reportEvent(e);
				}
			} else {
				CallEvent e = new CallEvent(lastEventTime, CallEventType.UnknownEvent);
				e.addDetail("CODE", nativeCode);
				reportEvent(e);
			}
		}

		/**
		 * Routes a numeric cause by exact value first, then by range. Example: 17 goes to onBusy;
		 * 57 and any other unlisted value from 1 to 127, such as 34, go to onCongestion; 0 goes to
		 * onDropCause because its exact match is tested before the range; -1, the default when
		 * parsing fails, and values such as 200 reach onUnknownCause.
		 */
		private void onCauseCode(int code) {
			if (code == 16 || code == 510) {
				// For 16 and 510, a current event outside the four listed stages, such as an
				// earlier disconnect event, produces no event at all.
				if (currentEvent != null) {
					if (currentEvent.state == CallEventType.Dialing) {
						reportEvent(new CallEvent(lastEventTime, CallEventType.FailedCall));
					} else if (currentEvent.state == CallEventType.Alerting) {
						reportEvent(new CallEvent(lastEventTime, CallEventType.NoAnswer));
					} else if (currentEvent.state == CallEventType.Active) {
						reportEvent(new CallEvent(lastEventTime, CallEventType.DisconnectNormal));
					} else if (currentEvent.state == CallEventType.Incoming) {
						CallEvent e = new CallEvent(lastEventTime, CallEventType.UnknownEventI);
						e.addDetail("CODE", code);
						reportEvent(e);
					}
				} else {
					CallEvent e = new CallEvent(lastEventTime, CallEventType.UnknownEvent);
					e.addDetail("CODE", code);
					reportEvent(e);
				}
			} else if (code == 17) {
				onBusy(code);
			} else if (code == 19 || code == 31) {
				onFailedCall(code);
			} else if (code == 111 || code == 0 || code == 65535) {
				onDropCause(code);
			} else if (code == 27) {
				onDestOutOfOrder(code);
			} else if (code == 57) {
				onCongestion(code);
			} else if (code == 1001) {
				onOutOfService(code);
			} else if (code > 0 && code <= 127) {
				// Any other standard cause code is treated as congestion
				onCongestion(code);
			} else {
				onUnknownCause(code);
			}
		}

		/**
		 * Reached only through code 17; unlike onBusyRejected it reports busy from Dialing and
		 * rejected from Alerting, and treats Incoming or later events as unknown or dropped with
		 * the code attached.
		 */
		private void onBusy(int nativeCode) {
			if (currentEvent != null) {
				if (currentEvent.state == CallEventType.Dialing) {
					reportEvent(new CallEvent(lastEventTime, CallEventType.B_Busy));
				} else if (currentEvent.state == CallEventType.Alerting) {
					reportEvent(new CallEvent(lastEventTime, CallEventType.B_Reject));
				} else if (currentEvent.state == CallEventType.Incoming) {
					CallEvent e = new CallEvent(lastEventTime, CallEventType.UnknownEventI);
					e.addDetail("CODE", nativeCode);
					reportEvent(e);
				} else {
					CallEvent e = new CallEvent(lastEventTime, CallEventType.DisconnectDrop);
					e.addDetail("CODE", nativeCode);
					reportEvent(e);
				}
			} else {
				CallEvent e = new CallEvent(lastEventTime, CallEventType.UnknownEvent);
				e.addDetail("CODE", nativeCode);
				reportEvent(e);
			}
		}

		/**
		 * This holds the outer CallStateMonitor monitor, the same one used by reportEvent, getEvents
		 * and the phone-state handler.
		 */
		@Override
		public final synchronized void parseLine(String line) {
			// Taking the outer lock as well keeps parsing from interleaving with telephony
			// callbacks and getEvents, which also change callState, currentEvent and the pending
			// queue.
			synchronized (CallStateMonitor.this) {
				parseLineLocked(line);
			}
		}

		/**
		 * Tries the line against four families of patterns in order: GET_CURRENT_CALLS responses,
		 * GSM connection and tracker lines, IMS sender lines, and raw request and response lines
		 * on SDK 14 or later. A line is handled by at most one family, and a line matching none
		 * changes only lastEventTime.
		 */
		private void parseLineLocked(String line) {
			// Don't accept lines after a multicall was detected
			if (multicallReported) {
				return;
			}
			// If the call status is ever unknown then
			// don't accept more.
			if (callState == CallState.Unknown) {
				// Unknown is set when the first telephony callback finds a call already under way;
				// it lasts until getEvents puts callState back to Idle.
				return;
			}

			// Set the last event time as the last value
			lastEventTime = SystemClock.elapsedRealtime();

			// lastEventTime, taken just above, stamps every event built for this line. Only the
			// call with id 1 is examined, and indexOf > 0 requires some text before the token; a
			// response with no matching state still ends processing of the line.
			if (line.indexOf("< GET_CURRENT_CALLS") >= 0) {
				if (line.indexOf("[id=1,INCOMING,") > 0) {
					onIncoming();
				} else if (line.indexOf("[id=1,DIALING,") > 0) {
					onDialing();
				} else if (line.indexOf("[id=1,ALERTING,") > 0) {
					onAlerting();
				} else if (line.indexOf("[id=1,ACTIVE,") > 0) {
					onActive();
				}
				return;
			}
			// The markers are tried in array order and only the first one found after position 0
			// is used. Its token runs to the next space or the end of the line; for example
			// 'onDisconnect: cause=BUSY ...' yields 'BUSY'.
			if (line.indexOf("[GSMConn]") >= 0 || line.indexOf("[GsmCallTracker]") >= 0
					|| line.indexOf("GsmConnection") >= 0) {

				for (int i = 0; i < radioLogMarkers.length; i++) {
					int pos1 = line.indexOf(radioLogMarkers[i]);
					if (pos1 > 0) {
						pos1 += radioLogMarkers[i].length();
						int pos2 = line.indexOf(" ", pos1);
						String cause;
						if (pos2 > 0) {
							cause = line.substring(pos1, pos2);
						} else {
							cause = line.substring(pos1);
						}

						// Marker 0 carries the connection state with its trailing comma, so
						// 'update: parent=DIALING, ...' yields 'DIALING,'.
						if (i == 0) {
							if (cause.equals("DIALING,")) {
								onDialing();
							} else if (cause.equals("ALERTING,")) {
								onAlerting();
							} else if (cause.equals("ACTIVE,")) {
								onActive();
							}
							return;
						}

						// Marker 2 only counts on SDK 14 or later; below that its match reaches
						// the break and the line is left unhandled.
						if (i == 1 || (i == 2 && sdkVersion >= 14)) {
							if (cause.equals("INCOMING_REJECTED")) {
								reportEvent(new CallEvent(lastEventTime, CallEventType.IncomingRejected));
							} else if (cause.equals("INCOMING_MISSED")) {
								reportEvent(new CallEvent(lastEventTime, CallEventType.IncomingMissed));
							} else if (cause.equals("BUSY")) {
								onBusyRejected();
							} else if (cause.equals("LOCAL")) {
								onLocalHangup();
							} else if (cause.equals("NORMAL")) {
								onNormalHangup();
							} else if (cause.equals("NO_ANSWER")) {
								reportEvent(new CallEvent(lastEventTime, CallEventType.NoAnswer));
							} else if (cause.equals("ERROR_UNSPECIFIED")
									|| cause.equals("ICC_ERROR")) {
								onErrorUnspecified();
							} else if (cause.equals("OUT_OF_SERVICE")) {
								onOutOfService(null);
							} else if (cause.equals("CONGESTION")) {
								onCongestion(null);
							} else if (cause.equals("DEST_OUT_OF_ORDER")) {
								onDestOutOfOrder(null);
							} else {
								// Causes not matched as text are parsed as numbers only while a
								// call is in progress and on SDK 21 or later; a non-numeric cause
								// is logged and nothing is reported, but the call is still set
								// down below.
								if (callState != CallState.Idle) {
									if (sdkVersion >= 21) {
										try {
											int code = Integer
													.parseInt(cause);
											// Codes 1, 16 and 510 are classified here rather than
											// in onCauseCode so an incoming call can be told
											// apart: 1 gives IncomingMissed and 16 or 510 give
											// IncomingRejected.
											if (code == 1 || code == 16 || code == 510) {
												if (currentEvent != null) {
													if (currentEvent.state == CallEventType.Dialing) {
														reportEvent(new CallEvent(lastEventTime, CallEventType.FailedCall));
													} else if (currentEvent.state == CallEventType.Alerting) {
														reportEvent(new CallEvent(lastEventTime, CallEventType.NoAnswer));
													} else if (currentEvent.state == CallEventType.Active) {
														reportEvent(new CallEvent(lastEventTime, CallEventType.DisconnectNormal));
													} else if (currentEvent.state == CallEventType.Incoming) {
														CallEvent event;
														if (code == 1) {
															event = new CallEvent(lastEventTime, CallEventType.IncomingMissed);
														} else {
															event = new CallEvent(lastEventTime, CallEventType.IncomingRejected);
														}
														event.addDetail("CODE", code);
														reportEvent(event);
													}
												} else {
													CallEvent event = new CallEvent(lastEventTime, CallEventType.UnknownEvent);
													event.addDetail("CODE", code);
													reportEvent(event);
												}
											} else {
												onCauseCode(code);
											}
										} catch (NumberFormatException e) {
											core.appContext.errorLogger.log(e);
										}
									}
								}
							}
							// The call is down
							callState = CallState.Idle;
							return;
						}
						// Reached only for marker 2 below SDK 14; stops the marker loop without
						// handling the line.
						break;
					}
				}
			} else if (line.indexOf("D/ImsSenderRxr") >= 0) {
				// The IMS fail cause arrives before the END state change, so it is only stored in
				// lastFailCause and used when END is seen; text that does not parse leaves it at
				// -1.
				if (line.indexOf("Call fail cause=") >= 0) {
					int pos1 = line.indexOf("Call fail cause= ") + "Call fail cause= ".length();
					// The cause text ends at the next '[' or at the end of the line.
					int pos2 = line.indexOf("[", pos1);
					String cause;
					if (pos2 > 0) {
						cause = line.substring(pos1, pos2);
					} else {
						cause = line.substring(pos1);
					}

					lastFailCause = -1;
					try {
						lastFailCause = Integer.parseInt(cause);
					} catch (NumberFormatException e) {
						core.appContext.errorLogger.log(e);
					}

				} else if (line.indexOf("[UNSL]< UNSOL_RESPONSE_CALL_STATE_CHANGED") >= 0) {

					// States are tested in the order DIALING, ALERTING, ACTIVE, INCOMING, END, so
					// a line holding more than one takes the first. Each state is reported only
					// when it changes, with the value parseTimestamp reads from the line, and
					// callState is set either way; unlike onDialing and the others, no start rule
					// or multicall check applies here.
					if (line.indexOf("DIALING,") >= 0) {
						if (callState != CallState.Dialing) {
							reportEvent(new CallEvent(-1, lastEventTime, parseTimestamp(line), CallEventType.Dialing));
						}
						callState = CallState.Dialing;
					} else if (line.indexOf("ALERTING,") >= 0) {
						if (callState != CallState.Alerting) {
							reportEvent(new CallEvent(-1, lastEventTime, parseTimestamp(line), CallEventType.Alerting));
						}
						callState = CallState.Alerting;
					} else if (line.indexOf("ACTIVE,") >= 0) {
						if (callState != CallState.Active) {
							reportEvent(new CallEvent(-1, lastEventTime, parseTimestamp(line), CallEventType.Active));
						}
						callState = CallState.Active;
					} else if (line.indexOf("INCOMING,") >= 0) {
						if (callState != CallState.Incoming) {
							reportEvent(new CallEvent(-1, lastEventTime, parseTimestamp(line), CallEventType.Incoming));
						}
						callState = CallState.Incoming;
					} else if (line.indexOf("END,") >= 0) {
						// END does not set callState to Idle; onCauseCode classifies the stored
						// cause, and -1 when none was seen goes to onUnknownCause.
						onCauseCode(lastFailCause);
					}
				}
				return;
			} else {
				// Raw request and response lines are only examined on SDK 14 or later.
				if (sdkVersion >= 14) {
					// A hang-up request sent by this device is a local hangup; callState becomes
					// Idle only after the handler, so reportEvent still accepts the disconnect
					// event.
					if (line.indexOf("> HANGUP ") > 0 || line.indexOf("> LGE_HANG_UP_CALL") > 0) {
						onLocalHangup();
						callState = CallState.Idle;
					} else if (line.indexOf("> HANGUP_FOREGROUND_RESUME_BACKGROUND") > 0) {
						onLocalHangup();
						callState = CallState.Idle;
					} else {
						// *****************
						// LAST CALL FAIL
						// CAUSE
						// *****************
						int pos1 = line.indexOf("< LAST_CALL_FAIL_CAUSE {");
						// pos1 > 0 also requires some text before the response marker.
						if (pos1 > 0) {
							// On SDK 18 to 20 this response is ignored, and so it is whenever no
							// call is in progress.
							if ((sdkVersion >= 18 && sdkVersion < 21) || callState == CallState.Idle) {
								// Skip this section for these
								// OS Level
								return;
							}

							// The code starts after the first ', ' anywhere in the line or,
							// without one, right after the 24-character marker. Example: '... <
							// LAST_CALL_FAIL_CAUSE {16}' has no ', ', so pos1 lands after '{', the
							// end is the '}', and the code is 16.
							int pos2 = line.indexOf(", ");
							if (pos2 > 0) {
								pos1 = pos2 + 2;
							} else {
								pos1 += 24;
							}

							// The code ends at the next ',' or else the next '}'; without either
							// it runs to the end of the line.
							int pos3 = line.indexOf(",", pos1);
							if (pos3 < 0) {
								pos3 = line.indexOf("}", pos1);
							}
							String cause;
							if (pos3 > 0) {
								cause = line.substring(pos1, pos3);
							} else {
								cause = line.substring(pos1);
							}

							// A cause that does not parse stays -1 and is reported through
							// onUnknownCause.
							int code = -1;
							try {
								code = Integer.parseInt(cause);
							} catch (NumberFormatException e) {
								core.appContext.errorLogger.log(e);
							}
							onCauseCode(code);
							// Call down
							callState = CallState.Idle;
						} else if (line.indexOf("[UNSL]< UNSOL_CALL_RING") >= 0) {
							// Ring notifications go through onIncoming, which starts an incoming
							// call only from Idle.
							onIncoming();
						} else if (line.indexOf("EVENT_GET_LAST_CALL_FAIL_CAUSE - ") > 0) {
							// causeCode is read to the end of the line; without that label '-1' is
							// parsed and reaches onUnknownCause.
							if (callState != CallState.Idle) {
								String cause = "-1";
								pos1 = line.indexOf("causeCode = ");
								if (pos1 > 0) {
									pos1 += "causeCode = ".length();
									cause = line.substring(pos1);
								}
								int code = -1;
								try {
									code = Integer.parseInt(cause);
								} catch (NumberFormatException e) {
									core.appContext.errorLogger.log(e);
								}
								onCauseCode(code);
								// Call down
								callState = CallState.Idle;
							}
						} else if (line.indexOf("Event EVENT_CALL_RING Received") >= 0) {
							onIncoming();
						} else if (line.indexOf("[embedded] - onDisconnect: cause = ") >= 0) {
							// Same text mapping as the GSM branch, but only while a call is in
							// progress and without DEST_OUT_OF_ORDER or numeric codes; an
							// unmatched cause reports nothing yet still marks the call down.
							if (callState != CallState.Idle) {
								String cause = "ERROR_UNSPECIFIED";
								pos1 = line.indexOf("[embedded] - onDisconnect: cause = ") + "[embedded] - onDisconnect: cause = "
										.length();
								if (pos1 > 0) {
									int pos2 = line.indexOf(",", pos1);
									// The cause runs to the next comma or the end of the line.
									cause = pos2 >= 0 ? line.substring(pos1, pos2) : line.substring(pos1);
								}

								if (cause.equals("INCOMING_REJECTED")) {
									reportEvent(new CallEvent(lastEventTime, CallEventType.IncomingRejected));
								} else if (cause.equals("INCOMING_MISSED")) {
									reportEvent(new CallEvent(lastEventTime, CallEventType.IncomingMissed));
								} else if (cause.equals("BUSY")) {
									onBusyRejected();
								} else if (cause.equals("LOCAL")) {
									onLocalHangup();
								} else if (cause.equals("NORMAL")) {
									onNormalHangup();
								} else if (cause.equals("NO_ANSWER")) {
									reportEvent(new CallEvent(lastEventTime, CallEventType.NoAnswer));
								} else if (cause.equals("ERROR_UNSPECIFIED")
										|| cause.equals("ICC_ERROR")) {
									onErrorUnspecified();
								} else if (cause.equals("OUT_OF_SERVICE")) {
									onOutOfService(null);
								} else if (cause.equals("CONGESTION")) {
									onCongestion(null);
								}
								// The call is down
								callState = CallState.Idle;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * This log listener parse full logs
	 */
	private RadioLogListener logListener;

	/**
	 * Telephony manager used to listen for call state changes.
	 */
	private TelephonyManager telephonyManager;

	/**
	 * Set by the log handlers or the telephony handler when a second call is seen, so
	 * MulticallDetected is reported at most once per call; getEvents clears it when the idle event
	 * is released.
	 */
	volatile boolean multicallReported;

	/**
	 * This listener take care of managing the phone signals and convert them in
	 * call states
	 */
	private final class PhoneStateHandler extends PhoneStateListener {
		/**
		 * Compares each public state with lastCallState, which is noCallState until the first
		 * callback. A first RINGING or OFFHOOK means a call was already under way, so callState
		 * becomes Unknown and parsing stops. RINGING after OFFHOOK is a second call. OFFHOOK after
		 * IDLE starts an outgoing call only from Idle, and OFFHOOK after RINGING changes nothing
		 * here. IDLE only schedules a delayed DisconnectIdle.
		 */
		@Override
		public final void onCallStateChanged(int state, String incomingNumber) {
			synchronized (CallStateMonitor.this) {
				switch (state) {
				case TelephonyManager.CALL_STATE_RINGING:
					// From the public idle state an incoming call is reported unless the log path
					// already set Incoming.
					if (lastCallState == TelephonyManager.CALL_STATE_IDLE) {
						if (callState != CallState.Incoming) {
							reportEvent(new CallEvent(SystemClock.elapsedRealtime(), CallEventType.Incoming));
							callState = CallState.Incoming;
						}
					} else if (lastCallState == TelephonyManager.CALL_STATE_OFFHOOK) {
						if (!multicallReported) {
							multicallReported = true;
							reportEvent(new CallEvent(SystemClock.elapsedRealtime(), CallEventType.MulticallDetected));
						}
					} else if (lastCallState == noCallState) {
						// Unknown state of the device,
						// ignore current calls
						callState = CallState.Unknown;
						String log = String.format("Warning! Call in course. Setting unknown status from: %s",
								CallStateDescriptions.describeCallState(state));
						core.appContext.errorLogger.log(log);
					}
					// lastCallState is updated in every case so the next callback compares against
					// this one.
					lastCallState = state;
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					if (lastCallState == TelephonyManager.CALL_STATE_IDLE) {
						if (callState == CallState.Idle) {
							core.appContext.errorLogger.log("Public DIALING");
							reportEvent(new CallEvent(SystemClock.elapsedRealtime(), CallEventType.Dialing));
							callState = CallState.Dialing;
						} else if (callState == CallState.Dialing) {
							// Duplicated event, ignore it
							core.appContext.errorLogger.log("Discarting public Dialing. Status is: " + callState.toString());
						} else {
							core.appContext.errorLogger.log("public DIALING received but status is: " + callState.toString());
							if (!multicallReported) {
								multicallReported = true;
								reportEvent(new CallEvent(SystemClock.elapsedRealtime(), CallEventType.MulticallDetected));
							}
						}
					} else if (lastCallState == noCallState) {
						// Unknown state of the
						// device ignore current
						// calls
						callState = CallState.Unknown;
						String log = String.format("Warning! Call in course. Setting unknown status from: %s",
								CallStateDescriptions.describeCallState(state));
						core.appContext.errorLogger.log(log);
					}
					lastCallState = state;
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					// The first IDLE callback schedules nothing, since no call has been seen;
					// later ones create one DisconnectIdle stamped now, and while it is pending
					// further IDLE callbacks are only logged.
					if (lastCallState != noCallState) {
						// Check for pending event
						if (pendingEvent == null) {
							pendingEvent = new CallEvent(SystemClock.elapsedRealtime(), CallEventType.DisconnectIdle);
							// getEvents counts this down; with callState not Idle the event fires
							// on the second poll, going from 2 to 1 and then from 1 to 0.
							idleDelay = defaultIdleDelay;
							core.appContext.errorLogger.log("Create DISCONNECT_IDLE event with idle delay: " + idleDelay);
						} else {
							core.appContext.errorLogger.log("Discarted duplicated DISCONNECT_IDLE, idle delay: " + idleDelay);
						}
					}
					lastCallState = state;
					break;
				}
			}
		}
	}

	/**
	 * The report event tell the listener that a new event happen
	 */
	final synchronized void reportEvent(CallEvent e) {

		// The first event ever is always accepted, as is any event when the current one is marked
		// unexpected. Otherwise an event of the same type as the current one is dropped, and any
		// type besides Dialing, Alerting, Active, Incoming and DisconnectIdle is dropped once
		// callState is Idle; handlers therefore report before setting callState to Idle.
		boolean report = true;

		if (currentEvent != null) {
			// The previous event was an unexpected event. This is acceptable
			// until the
			// situation is clear
			if (currentEvent.unexpected) {
				report = true;
			} else {
				// Check if are duplicated
				if (currentEvent.state == e.state) {
					report = false;
				} else if (e.state != CallEventType.Dialing && e.state != CallEventType.Alerting
						&& e.state != CallEventType.Active && e.state != CallEventType.Incoming
						&& e.state != CallEventType.DisconnectIdle) {
					// Any other event is discarded when the call is
					// already down
					if (callState == CallState.Idle) {
						report = false;
					}
				}
			}
		}

		if (report) {
			// Accepted events are logged with their adjusted time, then get a CAUSE detail when
			// they are out-of-service, congestion or destination-out-of-order types.
			core.appContext.errorLogger.log(Strings.format("%s: %s", Dates.formatMillis(e.getAdjustedTime()), e.toString()));

			// Check for congestion, outofservice and so on event
			if (e.state == CallEventType.DisconnectOutOfService || e.state == CallEventType.FailedCallOutOfService) {
				e.addDetail("CAUSE", "A Out of service");
				core.appContext.errorLogger.log("Drop Cause: Node A out of service");
			} else if (e.state == CallEventType.DisconnectCongestion || e.state == CallEventType.FailedCallCongestion) {
				e.addDetail("CAUSE", "Congestion");
				core.appContext.errorLogger.log("Drop cause: Congestion");
			} else if (e.state == CallEventType.DisconnectDestOutOfOrder
					|| e.state == CallEventType.FailedCallDestOutOfOrder) {
				e.addDetail("CAUSE", "Destination Out of Order");
				core.appContext.errorLogger.log("Drop cause: Destination Out of Order");
			}

			pendingEvents.add(e);
			// currentEvent becomes the new event, so later handlers classify against it and
			// duplicates of it are dropped.
			currentEvent = e;
		} else {
			// currentEvent cannot be null here, since report is only cleared when it is set.
			core.appContext.errorLogger.log(Strings.format("Discarted duplicated state: %s with %s", e.toString(), currentEvent.toString()));
		}

	}

	/**
	 * Get the pending events.
	 * 
	 * @return a linked list of events
	 */
	@Override
	public final synchronized List<CallEvent> getEvents() {
		// Hands over the whole queue and starts a fresh one, so the caller owns the returned list;
		// returns null when nothing is queued and no idle event is ready.
		List<CallEvent> ret = null;
		if (pendingEvents.size() > 0) {
			ret = pendingEvents;
			pendingEvents = new LinkedList<CallEvent>();
		}

		if (pendingEvent != null) {
			// If the call is already down, the delay is zeroed so the decrement below fires the
			// idle event at once; otherwise it waits out the countdown from defaultIdleDelay.
			if (callState == CallState.Idle) {
				idleDelay = 0;
			}
			idleDelay--;
			if (idleDelay <= 0) {
				// When the call was still in progress the DisconnectIdle becomes the current
				// event; when it was already down it is only marked unexpected and currentEvent
				// keeps the earlier disconnect.
				if (callState != CallState.Idle) {
					currentEvent = pendingEvent;
				} else {
					pendingEvent.unexpected = true;
				}

				core.appContext.errorLogger.log(Strings.format("%s: %s", Dates.formatMillis(pendingEvent.getAdjustedTime()),
						pendingEvent.toString()));
				if (ret == null) {
					ret = new LinkedList<CallEvent>();
				}
				// The idle event skips reportEvent, so it is never deduplicated, and it comes
				// after any queued events.
				ret.add(pendingEvent);
				// Releasing the idle event ends the call: callState returns to Idle, which also
				// clears Unknown, and multicall detection is re-armed, so log lines are accepted
				// again.
				callState = CallState.Idle;
				multicallReported=false;
				pendingEvent = null;
			}
		}
		return ret;
	}

}
