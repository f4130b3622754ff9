/*
 * Abstract base for call-state sources. Subclasses implement update(), and getEvents() drains the
 * CallEvents gathered in an internal callstate buffer while holding this object's lock.
 */
package ch.dorlevan.nxdroid.core.service.tasks.calls;

import ch.dorlevan.nxdroid.core.event.CallEvent;

import java.util.List;

public abstract class CallStateMachine {
	
	public enum CallState {
		Idle,
		Incoming,
		Dialing,
		Alerting,
		Active,
		Holding,
		Unknown
		}
	
	
	protected ch.dorlevan.nxdroid.core.service.callstate.CallStateMachine eventBuffer = new ch.dorlevan.nxdroid.core.service.callstate.CallStateMachine();
	
	public CallStateMachine() {		
	}
			
	abstract public void update();
	
	public synchronized List<CallEvent> getEvents(){
		
		return eventBuffer.drainEvents();		
	}	
	
}
