package ch.dorlevan.nxdroid.core.service.callstate;

import android.os.SystemClock;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.event.CallEvent;
import ch.dorlevan.nxdroid.core.event.CallEventType;
import ch.dorlevan.nxdroid.core.service.tasks.calls.CallStateMachine.CallState;
import ch.dorlevan.nxdroid.core.service.tasks.calls.CallTracker;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The call state machine decodes the values of the call state provider into call events.
 */
public final class CallStateMachine {
	
	private NxCore app;
	private SignalSampler previousSample;
	private SignalSampler currentSample;
	private CallStateFlags currentState;
	private CallStateFlags stateFilter;
	private long timestamp;
	private long activeSince;
	private long pendingSince;
	private LinkedList<CallTracker> calls;
	private LinkedList<CallEvent> pendingEvents;
	
	public CallStateMachine()
	{
		app = NxCore.getInstance();
		
		previousSample = new SignalSampler();
		currentSample = new SignalSampler();
		currentState = new CallStateFlags();
		stateFilter = new CallStateFlags();
		activeSince = -1;
		pendingSince = -1;
		
		calls = new LinkedList<CallTracker>();
		pendingEvents = new LinkedList<CallEvent>();
	}
	
	/**
	 * Runs one sample through the transition table. currentState holds the flags of the previous
	 * sample and stateFilter holds the flags of this one. The table runs only when the sample has
	 * no usable ecio, or when more than one tracker is Active or Holding. Otherwise only the copy
	 * into previousSample and currentState at the end runs.
	 */
	private synchronized void applyState()
	{
		// Map the current sample onto the state flags
		stateFilter.loadFrom(currentSample);
		
		// Note the time of the last sample with a usable ECIO value
		boolean valid = currentSample.ecio != -1 && currentSample.ecio != 0; 
		// An ecio of -1 (the SignalSampler default) or 0 counts as unusable.
		if (valid)
		{
			// activeSince stays -1 until the first sample with a usable ecio, then holds the
			// timestamp of the latest one.
			activeSince = timestamp;
		}

		// More than one call is active or holding
		boolean doubts = hasMultipleActive() || hasMultipleHolding();
		// This branch also covers the pendingSince tracking and the idle cleanup below, so a
		// sample with a usable ecio and no duplicate states touches neither.
		if (!valid || doubts)
		{
			// If we are in the idle state, a call may only begin in the incoming or dialing state
			if (currentState.matches(0, 0, 0))
			{
				if (stateFilter.matches(5, 0, 0))
					startIncoming();
				else if (stateFilter.matches(0, 3, 0))
					startDialing();
				else if (stateFilter.matches(0, 0, 0))
				{
					// Still idle
				}
			}
			// If we were originally dialing, the following options apply
			else if (currentState.matches(0, 3, 0))
			{
				// Dial error
				if (stateFilter.matches(0, 6, 0))
				{
					// Nothing to do
				}
				// Alerting
				else if (stateFilter.matches(0, 4, 0))
					startAlerting();
				// Dialing
				else if (stateFilter.matches(0, 3, 0))
				{
					// Do nothing
				}
				// Back to idle, update the call
				else if (stateFilter.matches(0, 0, 0))
					updateCurrent();
			}
			// If we were originally in the dial error state
			else if (currentState.matches(0, 6, 0))
			{
				// Back to idle, update the call
				if (stateFilter.matches(0, 0, 0))
					updateCurrent();
				// Still in the dial error
				else if (stateFilter.matches(0, 6, 0) && doubts)
				{
					updateCurrent();
					if (hasMultipleActive())
					{
						
					}
				}
			}
			// If we were originally alerting, the following options apply
			else if (currentState.matches(0, 4, 0))
			{
				// Alerting error
				if (stateFilter.matches(0, 6, 0))
				{
					// Nothing to do
				}
				// Active
				else if (stateFilter.matches(0, 1, 0))
					setActive();
				// Back to idle, update the call
				else if (stateFilter.matches(0, 0, 0))
					updateCurrent();
			}
			// If we were originally incoming, the following options apply
			else if (currentState.matches(5, 0, 0))
			{
				// Back to idle, update the incoming call
				if (stateFilter.matches(0, 0, 0))
					updateIncoming();
				// If an error occurred, do nothing
				else if (stateFilter.matches(6, 0, 0))
				{
					// Nothing to do
				}
				// If we became active
				else if (stateFilter.matches(0, 1, 0))
					setActive();
			}
			// If we were originally in error, the following options apply
			else if (currentState.matches(6, 0, 0))
			{
				if (stateFilter.matches(0, 0, 0))
					updateIncoming();
			}
			// If we were originally in the active state
			else if (currentState.matches(0, 1, 0))
			{
				// Back to idle, update the current call
				if (stateFilter.matches(0, 0, 0))
					updateCurrent();
				// Error (ignore)
				else if (stateFilter.matches(0, 6, 0))
				{
					// Nothing to do
				}
				// Put all active calls on hold
				else if (stateFilter.matches(0, 0, 2))
					holdAll();
				// Dialing a further call
				else if (stateFilter.matches(0, 3, 2))
					startDialing();
				// A further incoming call
				else if (stateFilter.matches(5, 1, 0))
					startIncoming();
				// Still active
				else if (stateFilter.matches(0, 1, 0))
				{
					if (valid)
					{
						updateCurrent();
						
						if (hasMultipleActive())
						{
							
						}
					}
				}
			}
			// If we were originally in the dialing holding state
			else if (currentState.matches(0, 3, 2))
			{
				// Error (discard)
				if (stateFilter.matches(0, 6, 2))
				{
					// Nothing to do
				}
				// Alerting
				else if (stateFilter.matches(0, 4, 2))
					startAlerting();
				// Dialing (do nothing)
				else if (stateFilter.matches(0, 3, 2))
				{
					
				}
				// Hold cleared, update the holding call
				else if (stateFilter.matches(0, 3, 0))
					updateHolding();
				// Dialing holding error (ignore)
				else if (stateFilter.matches(0, 3, 6))
				{
					// Nothing to do
				}
				// Holding (update)
				else if (stateFilter.matches(0, 0, 2))
					updateCurrent();
			}
			// If we were originally in the dial error holding state
			else if (currentState.matches(0, 6, 2))
			{
				// Active again: update the call and resume the held calls
				if (stateFilter.matches(0, 1, 0))
				{
					updateCurrent();
					activateAll();
				}
				// Only the held call remains
				else if (stateFilter.matches(0, 0, 2))
				{
					updateCurrent();
				}
				// Error (ignore)
				else if (stateFilter.matches(0, 6, 2))
				{
					
				}
			}
			// If we were originally in the alerting holding state
			else if (currentState.matches(0, 4, 2))
			{
				// Active
				if (stateFilter.matches(0, 1, 2))
					setActive();
				// Error (discard)
				else if (stateFilter.matches(0, 6, 2))
				{
					// Nothing to do
				}
				// Hold cleared, update the holding call
				else if (stateFilter.matches(0, 4, 0))
					updateHolding();
				// Alerting holding error (ignore)
				else if (stateFilter.matches(0, 4, 6))
				{
					// Nothing to do
				}
				// Holding, update the call
				else if (stateFilter.matches(0, 0, 2))
					updateCurrent();
			}
			// If we were originally in the alerting hold error state
			else if (currentState.matches(0, 4, 6))
			{
				// Hold error cleared
				if (stateFilter.matches(0, 4, 0))
					updateHolding();
			}
			// If we were originally in the dialing hold error state
			else if (currentState.matches(0, 3, 6))
			{
				// Hold error cleared
				if (stateFilter.matches(0, 3, 0))
					updateHolding();
			}
			// If we were originally in the active hold error state
			else if (currentState.matches(0, 1, 6))
			{
				// Still in the hold error
				if (stateFilter.matches(0, 1, 6))
				{
					if (valid)
					{
						updateHolding();
						if (hasMultipleHolding())
						{
							
						}
					}
				}
				else if (stateFilter.matches(0, 1, 0))
				{
					// Nothing to do
				}
				else if (stateFilter.matches(0, 1, 2))
				{
					
				}
			}
			// If we were originally active but an incoming call arrives
			else if (currentState.matches(5, 1, 0))
			{
				// The incoming call is gone, update it
				if (stateFilter.matches(0, 1, 0))
					updateIncoming();
				// Incoming error
				else if (stateFilter.matches(6, 1, 0))
				{
					// Nothing to do
				}
				// Set the call as active
				else if (stateFilter.matches(0, 1, 2))
					setActive();
				// Hold all calls
				else if (stateFilter.matches(5, 0, 2))
					holdAll();
				// The active call ended, update it
				else if (stateFilter.matches(5, 0, 0))
					updateCurrent();
			}
			// When we get an error on the incoming while being active
			else if (currentState.matches(6, 1, 0))
			{
				if (stateFilter.matches(0, 1, 0))
					updateIncoming();
			}
			// If we were originally active with a held call
			else if (currentState.matches(0, 1, 2))
			{
				// Still active with a held call
				if (stateFilter.matches(0, 1, 2))
				{
					// The swap runs only on a sample without a usable ecio, and only when at least
					// one Active and one Holding tracker exist. If either list is empty, no state
					// changes.
					if (!valid)
					{
						LinkedList<CallTracker> actives = new LinkedList<CallTracker>();
						for (CallTracker tracker : calls)
						{
							if (tracker.state == CallState.Active)
								actives.add(tracker);
						}
						
						if (actives.size() > 0)
						{
							LinkedList<CallTracker> holdings = new LinkedList<CallTracker>();
							for (CallTracker tracker : calls)
							{
								if (tracker.state == CallState.Holding)
									holdings.add(tracker);
							}
							
							// Swap the active and the holding calls
							if (holdings.size() > 0)
							{
								for (CallTracker tracker : actives)
									tracker.state = CallState.Holding;
								for (CallTracker tracker : holdings)
									tracker.state = CallState.Active;
							}
						}
					}
				}
				// The held call is gone
				else if (stateFilter.matches(0, 1, 0))
				{
					// previousSample is still the sample before this one, because it is
					// overwritten only at the end of applyState. A usable ecio there ends the held
					// call; otherwise the held calls resume as active.
					if (previousSample.ecio != -1 && previousSample.ecio != 0)
						updateHolding();
					else
						activateAll();
				}
				// Error (ignore)
				else if (stateFilter.matches(0, 6, 2))
				{
					// Nothing to do
				}
				// A further incoming call
				else if (stateFilter.matches(5, 1, 2))
				{
					startIncoming();
				}
				// The active call ended
				else if (stateFilter.matches(0, 0, 2))
				{
					updateCurrent();
				}
				// Hold error (ignore)
				else if (stateFilter.matches(0, 1, 6))
				{
					// Nothing to do
				}
			}
			// If we were originally active with a held call and an incoming call
			else if (currentState.matches(5, 1, 2))
			{
				// The incoming call is gone
				if (stateFilter.matches(0, 1, 2))
					updateIncoming();
				// Incoming error (ignore)
				else if (stateFilter.matches(6, 1, 2))
				{
					
				}
				else if (stateFilter.matches(5, 6, 2))
					updateIncoming();
				// The held call is gone
				else if (stateFilter.matches(5, 1, 0))
					updateHolding();
				// Hold error (ignore)
				else if (stateFilter.matches(5, 1, 6))
				{
					
				}
			}
			// When the incoming errors, continue as before
			else if (currentState.matches(6, 1, 2))
			{
				if (stateFilter.matches(0, 1, 2))
					updateIncoming();
			}
			// If we were originally in the incoming hold error state
			else if (currentState.matches(5, 1, 6))
			{
				if (stateFilter.matches(5, 1, 0))
					updateHolding();
			}
			// If we were originally holding only
			else if (currentState.matches(0, 0, 2))
			{
				// Active again, resume the held calls
				if (stateFilter.matches(0, 1, 0))
					activateAll();
				// Incoming
				else if (stateFilter.matches(5, 0, 2))
					startIncoming();
				// Hold error (ignore)
				else if (stateFilter.matches(0, 0, 6))
				{
					
				}
				// Dialing
				else if (stateFilter.matches(0, 3, 2))
					startDialing();
				// Back to idle, update the holding call
				else if (stateFilter.matches(0, 0, 0))
					updateHolding();
				// Still holding
				else if (stateFilter.matches(0, 0, 2))
				{
					updateHolding();
					if (hasMultipleHolding())
					{
						
					}
				}
			}
			// If we were originally in the hold error state
			else if (currentState.matches(0, 0, 6))
			{
				if (stateFilter.matches(0, 0, 2))
				{
					
				}
				// Back to idle, update the holding call
				else if (stateFilter.matches(0, 0, 0))
					updateHolding();
			}
			// Incoming on hold
			else if (currentState.matches(5, 0, 2))
			{
				// Went active
				if (stateFilter.matches(0, 1, 2))
					setActive();
				// The incoming call is gone
				else if (stateFilter.matches(0, 0, 2))
					updateIncoming();
				// Incoming error (ignore)
				else if (stateFilter.matches(6, 0, 2))
				{
					
				}
				// The held call is gone
				else if (stateFilter.matches(5, 0, 0))
					updateHolding();
				// Hold error (ignore)
				else if (stateFilter.matches(5, 0, 6))
				{
					
				}
			}
			// Incoming error on hold
			else if (currentState.matches(6, 0, 2))
			{
				if (stateFilter.matches(0, 0, 2))
					updateIncoming();
			}
			// Hold error while incoming
			else if (currentState.matches(5, 0, 6))
			{
				if (stateFilter.matches(5, 0, 0))
					updateHolding();
			}
			// Dial error while incoming
			else if (currentState.matches(5, 6, 0))
			{
				// Update the current call
				if (stateFilter.matches(5, 0, 0))
					updateCurrent();
			}
			else if (currentState.matches(5, 6, 2))
			{
				// Update the current call
				if (stateFilter.matches(5, 0, 2))
					updateCurrent();
			}
			
			// Track since when one of the values reports the error code 8
			if (currentSample.asuLevel != 8 && currentSample.dbm != 8 && currentSample.level != 8)
			{
				// A sample with none of the three values at 8 ends the run. Example: samples with
				// 8 at t=100 and t=200, then none at t=300, give pendingSince 100, 100, -1.
				pendingSince = -1;
			}
			else if (pendingSince == -1)
			{
				// Keeps the first timestamp of an unbroken run, so later samples with an 8 do not
				// move it.
				pendingSince = timestamp;
			}
			
			// Back to idle: end all calls that are not idle yet
			if (stateFilter.matches(0, 0, 0))
			{
				// On idle, every tracker that is not Idle or still has a lastEvent is forced Idle
				// and reported as failed with this sample's ecio and timing advance. Clearing
				// lastEvent makes each call report only once.
				for (CallTracker call : calls)
				{
					// The local shadows the field with the same value.
					long timestamp = this.timestamp;
					int ecio = currentSample.ecio;
					int timingAdvance = currentSample.timingAdvance;
					if (call.state != CallState.Idle || call.lastEvent != null)
					{
						call.state = CallState.Idle;
						call.reportFailure(timestamp, ecio, timingAdvance);
						call.lastEvent = null;
					}
				}
				
			}
		}
		
		// The copy is field by field, so previousSample keeps its own reflected getters. It must
		// follow the transitions, because the update methods read previousSample as the prior
		// sample.
		previousSample.asuLevel = currentSample.asuLevel;
		previousSample.dbm = currentSample.dbm;
		previousSample.level = currentSample.level;
		previousSample.ecio = currentSample.ecio;
		previousSample.timingAdvance = currentSample.timingAdvance;
		// Must come last so that the next sample is compared against this one's flags.
		currentState.loadFrom(currentSample);
	}
	
	/**
	 * Reuses the first Idle tracker, or appends a new one, so it never returns null. drainEvents
	 * later removes Idle trackers.
	 */
	private CallTracker findIdleCall()
	{
		// Find a matching call
		for (CallTracker call : calls)
		{
			if (call.state == CallState.Idle)
			{
				return call;
			}
		}
		
		// Create a new object
		CallTracker call = new CallTracker();
		calls.add(call);
		return call;
	}
	
	private CallTracker findIncomingCall()
	{
		// Find a matching call
		for (CallTracker call : calls)
		{
			if (call.state == CallState.Incoming)
			{
				return call;
			}
		}
		
		return null;
	}
	
	private CallTracker findActiveCall()
	{
		// Find a matching call
		for (CallTracker call : calls)
		{
			if (call.state == CallState.Active)
			{
				return call;
			}
		}
		
		return null;
	}
	
	private CallTracker findHoldingCall()
	{
		// Find a matching call
		for (CallTracker call : calls)
		{
			if (call.state == CallState.Holding)
			{
				return call;
			}
		}
		
		return null;
	}
	
	private CallTracker findDialingCall()
	{
		// Find a matching call
		for (CallTracker call : calls)
		{
			if (call.state == CallState.Dialing)
			{
				return call;
			}
		}
		
		return null;
	}
	
	private CallTracker findAlertingCall()
	{
		// Find a matching call
		for (CallTracker call : calls)
		{
			if (call.state == CallState.Alerting)
			{
				return call;
			}
		}
		
		return null;
	}
	
	/**
	 * True only for two or more Active trackers. One or none gives false.
	 */
	private boolean hasMultipleActive()
	{
		int activeCount = 0;
		for (CallTracker call : calls)
		{
			if (call.state == CallState.Active)
			{
				activeCount++;
			}
		}
		
		return activeCount > 1;
	}
	
	private boolean hasMultipleHolding()
	{
		int activeCount = 0;
		for (CallTracker call : calls)
		{
			if (call.state == CallState.Holding)
			{
				activeCount++;
			}
		}
		
		return activeCount > 1;
	}
	
	private void startIncoming()
	{
		CallTracker call = findIdleCall();
		if (call != null)
		{
			call.addEvent(new CallEvent(call.callId, timestamp, CallEventType.Incoming));
			call.state = CallState.Incoming;
		}
	}

	private void updateIncoming() {
		CallTracker call = findIncomingCall();
		if (call != null)
			call.onCallEvent(activeSince, pendingSince, previousSample.ecio, previousSample.timingAdvance);
	}
	
	/**
	 * Only the first Active tracker is moved to Holding. The event is queued before the state
	 * changes.
	 */
	private void startDialing()
	{
		CallTracker call = findIdleCall();
		if (call != null)
		{
			// If an active call exists, flag it to be put on hold
			CallTracker oldCall = findActiveCall();
			if (oldCall != null)
			{
				oldCall.state = CallState.Holding;
			}
			
			// Flag the call as dialing
			call.addEvent(new CallEvent(call.callId, timestamp, CallEventType.Dialing));
			call.state = CallState.Dialing;
		}
	}
	
	private void startAlerting()
	{
		CallTracker call = findDialingCall();
		if (call != null)
		{
			// Flag the call as alerting
			call.addEvent(new CallEvent(call.callId, timestamp, CallEventType.Alerting));
			call.state = CallState.Alerting;
		}
	}
	
	/**
	 * An Alerting call takes precedence over an Incoming one. If neither exists, no event is added
	 * and no state changes.
	 */
	private void setActive()
	{
		// Find an alerting call
		CallTracker call = findAlertingCall();
		
		// If no outgoing call is found, find incoming
		if (call == null)
		{
			call = findIncomingCall();
		}
		
		// Update this call
		if (call != null)
		{
			// If a call was already active, flag it as holding
			CallTracker oldCall = findActiveCall();
			if (oldCall != null)
			{
				oldCall.state = CallState.Holding;
			}
			
			// Flag this call as active
			call.addEvent(new CallEvent(call.callId, timestamp, CallEventType.Active));
			call.state = CallState.Active;
		}
	}
	
	/**
	 * Only the first match is updated, checked in the order Dialing, Alerting, Active. With
	 * several Active trackers, the current sample's ecio and timing advance are passed instead of
	 * the previous sample's.
	 */
	private void updateCurrent()
	{
		CallTracker call = findDialingCall();
		if (call != null)
		{
			call.onCallEvent(activeSince, pendingSince, previousSample.ecio, previousSample.timingAdvance);
		}
		else
		{
			// Find an alerting call
			call = findAlertingCall();
			
			// Update this call
			if (call != null)
			{
				call.onCallEvent(activeSince, pendingSince, previousSample.ecio, previousSample.timingAdvance);
			}
			else
			{
				// Find an active call
				call = findActiveCall();
				
				// Update this call
				if (call != null)
				{
					if (hasMultipleActive())
						call.onCallEvent(activeSince, pendingSince, currentSample.ecio, currentSample.timingAdvance);
					else
						call.onCallEvent(activeSince, pendingSince, previousSample.ecio, previousSample.timingAdvance);
				}
			}
		}
	}
	
	/**
	 * Terminates because each pass takes one tracker out of Active. Every pass rescans the list
	 * from its head.
	 */
	private void holdAll()
	{
		CallTracker call = findActiveCall();
		
		while (call != null)
		{
			call.state = CallState.Holding;
			call = findActiveCall();
		}
	}
	
	/**
	 * Same sample choice as updateCurrent: the current values when several trackers are holding,
	 * the previous ones otherwise.
	 */
	private void updateHolding()
	{
		CallTracker call = findHoldingCall();
		if (call != null)
		{
			if (hasMultipleHolding())
				call.onCallEvent(activeSince, pendingSince, currentSample.ecio, currentSample.timingAdvance);
			else
				call.onCallEvent(activeSince, pendingSince, previousSample.ecio, previousSample.timingAdvance);
		}
	}
	
	/**
	 * Terminates because each pass takes one tracker out of Holding.
	 */
	private void activateAll()
	{
		CallTracker call = findHoldingCall();
		
		while (call != null)
		{
			call.state = CallState.Active;
			call = findHoldingCall();
		}
	}
	
	/**
	 * Swaps each tracker's history for a fresh list instead of copying it, and drops Idle trackers
	 * only after their events are queued. Returns null, not an empty list, when nothing is queued.
	 * The returned list then belongs to the caller.
	 */
	public final synchronized List<CallEvent> drainEvents()
	{
		// Collect the events of all calls
		Iterator<CallTracker> iterator = calls.iterator();
		while (iterator.hasNext())
		{
			CallTracker call = iterator.next();
			
			// Move the events of the call to a safe location
			LinkedList<CallEvent> events = null;
			if (call.history.size() > 0)
			{
				events = call.history;
				call.history = new LinkedList<CallEvent>();
			}
			
			// Queue the events
			if (events != null)
			{
				pendingEvents.addAll(events);
			}
			
			// Remove idle calls
			if (call.state == CallState.Idle)
			{
				iterator.remove();
			}
		}
		
		// Hand over the queued events, or null if there are none
		LinkedList<CallEvent> events = null;
		if (pendingEvents.size() > 0)
		{
			events = pendingEvents;
			pendingEvents = new LinkedList<CallEvent>();
		}
		return events;
	}
	
	/**
	 * Updates the state machine with provided signal information.
	 * @param timestamp The time of the sample.
	 */
	public final synchronized void updateSample(long timestamp, Integer asuLevelSignal, Integer dbmSignal, Integer levelSignal, Integer ecioSignal, Integer timingAdvanceSignal)
	{
		// Set before unboxing, so a failed sample still moves the timestamp.
		this.timestamp = timestamp;
		try {
			// Unboxing into locals first means a null argument throws before any field of
			// currentSample is written. applyState is then skipped and the exception is logged.
			int asuLevel = asuLevelSignal;
			int dbm = dbmSignal;
			int level = levelSignal;
			int ecio = ecioSignal;
			int timingAdvance = timingAdvanceSignal;
			currentSample.asuLevel = asuLevel;
			currentSample.dbm = dbm;
			currentSample.level = level;
			currentSample.ecio = ecio;
			currentSample.timingAdvance = timingAdvance;
			applyState();
		} catch (Exception ex) {
			app.appContext.logger.log(ex);
		}
	}
	
	/**
	 * Updates the state machine using the provided signal strength object.
	 * @param object The signal strength object.
	 */
	public final synchronized void updateFromSignal(Object object)
	{       
        // Timestamps on this path are milliseconds since boot from SystemClock.elapsedRealtime.
        timestamp = SystemClock.elapsedRealtime();
        try {
	        SignalSampler sample = currentSample;
			// If a getter fails, the fields read before it hold new values and the later ones keep
			// the previous sample's. applyState still runs on that mix.
			try {
				sample.asuLevel = (Integer)sample.asuLevelMethod.invoke(object);
		        sample.dbm = (Integer)sample.dbmMethod.invoke(object);
		        sample.level = (Integer)sample.levelMethod.invoke(object);
		        sample.ecio = (Integer)sample.ecioMethod.invoke(object);
		        sample.timingAdvance = (Integer)sample.timingAdvanceMethod.invoke(object);
			} catch (Exception e) {
				// Keep the values read so far
			}
	        applyState();
        } catch (Exception ex) {
        	app.appContext.logger.log(ex);
        }
	}
}
