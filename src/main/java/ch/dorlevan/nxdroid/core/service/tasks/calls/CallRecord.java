package ch.dorlevan.nxdroid.core.service.tasks.calls;

import ch.dorlevan.nxdroid.core.NxConfig;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.event.CallEvent;
import ch.dorlevan.nxdroid.core.event.CallEventData;
import ch.dorlevan.nxdroid.core.model.CallDirection;
import ch.dorlevan.nxdroid.core.model.CallStatuses.AccessStatus;
import ch.dorlevan.nxdroid.core.model.CallStatuses.RetainabilityStatus;
import ch.dorlevan.nxdroid.core.service.tasks.calls.CallStateMachine.CallState;

import java.util.HashMap;

/**
 * Per-call data: timestamps, direction, failure or disconnect outcome, and the latest call-state
 * event seen for each state.
 */
public final class CallRecord {
	
	public long callId;
	public long dialTime;

	public CallDirection direction;
	
	//Failure data	
	public AccessStatus failureType;
	public Integer failureDelay;
	
	//Disconnection Data
	public RetainabilityStatus disconnectType;
	public Integer disconnectDelay;
	
	//Additional times
	public Long connectTime;	
	public long startTime;
	public Long startEventTime;
	public Long lastEventTime;
	public long eventTime;
	

	public boolean multicall = false;
	public long endTime;

	// Session timeline base (ms) the offsets callId / lastEventTime are relative to.
	public long clockBase;
	
	//Raw callstate events records by state
	private HashMap<CallState, CallEventData> eventsByState = new HashMap<CallState, CallEventData>();
	
	//Alerting timeout
	public long alertingTimeout;
	
	/**
	 * Adds a callstate event to the dictionnary
	 * 
	 * @param event
	 */
	public void recordEvent(CallEvent event){
		CallEventData data = new CallEventData(event);
		// Only the latest event per state is kept; any state other than the four listed is stored
		// under Idle.
		switch (event.state) {
			case Active:
				eventsByState.put(CallState.Active, data);
				break;
			case Alerting:
				eventsByState.put(CallState.Alerting, data);
				break;
			case Dialing:
				eventsByState.put(CallState.Dialing, data);
				break;
			case Incoming:
				eventsByState.put(CallState.Incoming, data);
				break;
			default:
				eventsByState.put(CallState.Idle, data);
				break;	
		}		
	}
	
	/**
	 * Returns the last callstate event received for the passed state
	 * 
	 * @param state
	 * @return callstate event or null if not found/received
	 */
	public CallEventData getStateEvent(CallState state){
		return eventsByState.get(state);
	}
	
	public CallRecord(CallEvent evt, long id) {
		// startTime keeps the raw event time and eventTime the adjusted one; failure delays are
		// measured from startTime.
		startTime = evt.eventTime;
		eventTime = evt.getAdjustedTime();
		callId = id;
		NxCore core = NxCore.getInstance();
		clockBase = (core != null && core.coreTasks != null && core.coreTasks.serviceLogic != null)
				? core.coreTasks.serviceLogic.zeroWallTime : 0L;
		
		//Initialize alerting timeout for the current call
		alertingTimeout = NxConfig.cancelAfterNoAlerting;
	}

	
	public void setEventTimes(CallEvent evt, long evtTime) {
		// A null event clears all three times, which is how CallRegistry.clearCall resets a
		// record.
		if (evt == null) {
			startEventTime = null;
			connectTime = null;
			lastEventTime = null;
		} else {
			startEventTime = evt.eventTime;
			connectTime = evt.getAdjustedTime();
			lastEventTime = evtTime;
		}
	}
}
