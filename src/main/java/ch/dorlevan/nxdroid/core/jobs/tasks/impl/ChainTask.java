package ch.dorlevan.nxdroid.core.jobs.tasks.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import ch.dorlevan.nxdroid.core.event.CallEventType;
import ch.dorlevan.nxdroid.core.jobs.JobExecutorAgent;
import ch.dorlevan.nxdroid.core.jobs.JobTask;
import ch.dorlevan.nxdroid.core.jobs.base.DelayedMessage;
import ch.dorlevan.nxdroid.core.jobs.base.Message;
import ch.dorlevan.nxdroid.core.jobs.specs.CallSpec;
import ch.dorlevan.nxdroid.core.jobs.tasks.measurement.ParamsBuilder;
import ch.dorlevan.nxdroid.core.jobs.util.TelephonyController;
import ch.dorlevan.nxdroid.core.model.CallDirection;
import ch.dorlevan.nxdroid.core.model.CallStatuses.AccessStatus;
import ch.dorlevan.nxdroid.core.model.CallStatuses.RetainabilityStatus;
import ch.dorlevan.nxdroid.core.model.TaskStatus;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Task which executes call measurement jobs.
 * 
 */
public final class ChainTask extends JobTask {
	
	public interface CallStrategy {
		
		void start();
		
		void onCallEvent(CallEventType type, long timestamp);
		
		void onAccessStatus(AccessStatus status, long timestamp);
		
		void onRetainabilityStatus(RetainabilityStatus status, long timestamp);
		
		void stop();
		
		boolean isEnded();
	}
	
	
	public abstract class BaseCallStrategy implements CallStrategy {
		
		protected boolean started = false;
		protected boolean ended = false;
		protected AtomicReference<CallStateListener> listener = new AtomicReference<CallStateListener>();
		
		protected BaseCallStrategy() {
			// PhoneStateListener binds its callbacks to the looper of the thread that creates it,
			// so the listener is built on the main looper. ReadyEvent is posted only after the
			// listener exists, and handleTimeout waits for it before calling start().
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post( new Runnable() {
				@Override
				public final void run() {
					listener.set(new CallStateListener());
					ChainTask.this.postMessage(new ReadyEvent());
				}
			});
		}
		
	}
	
	
	private boolean finished = false, incomingSeen = false, callConnected = false;
	private boolean serviceLost = false;
	// What the AcceptEvent reports: whether the host's task was running when this test paused it.
	private boolean hostTaskRunning = false;
	
	private CallSpec callJob;
	
	private BaseCallStrategy strategy = null;
	
	private ParamsBuilder callInfo = new ParamsBuilder();
	
	private boolean answered = false;

	private TelephonyController phoneHelper;
	
	private Long lastRingTimestamp;
	
	public ChainTask(JobExecutorAgent agent) {
		super(agent);
		this.phoneHelper = new TelephonyController(logger.context);
	}
	
	@Override
	public final void handleTimeout(int message) {
		// The strategy starts only after both the parent's AcceptEvent and the strategy's
		// ReadyEvent have arrived. start() sets ended to true, so later timeouts never start it
		// again.
		if (incomingSeen && callConnected) {
			if (!this.strategy.isEnded())
				this.strategy.start();
		}
	}
	
	@Override
	public final void onFlagChanged (boolean abort) {
		// The ongoing call is ended before finishing. abort selects CancelledUser, otherwise
		// UnknownError.
		this.phoneHelper.endCall2();
		if (abort) {
			this.finish(TaskStatus.CancelledUser);
		} else {
			this.finish(TaskStatus.UnknownError);
		}
	}
	
	@Override
	public final void onShutdown() {
	}

	@Override
	public final void onStart() {
		this.callJob = (CallSpec) this.spec;
		this.callInfo.setSpec(this.callJob);
		// Moc selects the originated strategy; any other direction waits for an incoming call.
		if (this.callJob.callType == CallDirection.Moc) {
			this.strategy = new MobileOriginatedStrategy(this);
		} else {
			this.strategy = new MobileTerminatedStrategy(this);
		}
		this.route(new StartEvent());
	}
	
	private void finish(TaskStatus status) {
		// Finishing happens at most once. Timers, disconnect events and aborts may all call
		// finish(), and every call after the first returns here.
		if (this.finished) 
			return;
		
		// The strategy is stopped before the snapshot so its timers are cancelled and the total
		// call duration is already in callInfo.
		if (this.strategy != null)
			this.strategy.stop();
		
		this.finished = true;
		
		if (this.callInfo.initTimestamp == null) this.callInfo.setInitTimestamp(System.currentTimeMillis());
		if (this.callInfo.getFromTime() == null) this.callInfo.setFromTime(SystemClock.elapsedRealtime());
		
		// A null access status means the call never got through access. Access time runs from
		// dialing when that was seen, else from the test start; e.g. dial at 5000 ms and timeout
		// at 35000 ms gives 30000.
		if (this.callInfo.getRangeType() == null) {
			// failed before Call Established Event
			if (status == TaskStatus.Timeout) {
				/// Access Timeout
				if  (this.callInfo.getToTime() != null) this.callInfo.setSampleCount((int) (SystemClock.elapsedRealtime() - this.callInfo.getToTime()) );
				else this.callInfo.setSampleCount((int) (SystemClock.elapsedRealtime() - this.callInfo.getFromTime()) );
				
				// A service loss reported by the listener turns an access timeout into NoService.
				if (this.serviceLost) this.callInfo.setRangeType(AccessStatus.NoService);
				else this.callInfo.setRangeType(AccessStatus.AccessTimeout);
			} else {
				this.callInfo.setSampleCount((int) (SystemClock.elapsedRealtime() - this.callInfo.getFromTime()) );
				if (status == TaskStatus.CancelledUser)  this.callInfo.setRangeType(AccessStatus.UserAbort);
				else this.callInfo.setRangeType(AccessStatus.UnknownError);
			}
		} else if (this.callInfo.getQuality() == null) {
			// callEstablished, but failed during the call
			if (this.callInfo.initTimestamp == null) this.callInfo.setInitTimestamp(0l);
			if (this.callInfo.getFromTime() == null) this.callInfo.setFromTime(0l);
			if (this.callInfo.getSampleCount() == null) this.callInfo.setSampleCount(0);
			// Time in call is elapsed time minus test start minus access time; e.g. start 1000,
			// access 4000 and now 65000 give 60000.
			this.callInfo.setBitrate((int) (SystemClock.elapsedRealtime() - this.callInfo.getFromTime() - this.callInfo.getSampleCount()));
			if (status == TaskStatus.Timeout) {
				this.callInfo.setQuality(RetainabilityStatus.TaskTimeout);
			} else {
				if (status == TaskStatus.CancelledUser) this.callInfo.setQuality(RetainabilityStatus.CancelledUser);
				else this.callInfo.setQuality(RetainabilityStatus.UnknownError);
			}
		}

		// CallEndEvent is routed before the snapshot, and notifyDone() comes last, after every
		// value is fixed.
		this.route(new CallEndEvent());
		this.route(this.callInfo.snapshot());
		this.log("--- CALL TEST END ---");
		this.log("--- mInitTimestamp:  " + this.callInfo.getFromTime() );
		this.log("--- access_status:  " + this.callInfo.getRangeType() );
		this.log("--- access_time: " + this.callInfo.getSampleCount() );
		this.log("--- retainability_status: " + this.callInfo.getQuality() );
		this.log("--- duration " + this.callInfo.getBitrate() );
		this.log("--- total_call_duration: " + this.callInfo.getWidth() );
		this.log("--- configured_call_duration: " + this.callInfo.getHeight() );
		
		this.notifyDone();
	}

	@Override
	public final void onAbort(Message rawMessage) {
		if (rawMessage instanceof ReadyEvent) {
			this.callConnected = true;
		} else if (rawMessage instanceof ServiceChangedEvent) {
			serviceLost = true;
		} else if (rawMessage instanceof RingingEvent) {
			final int message = ((RingingEvent)rawMessage).state;
	      	final String address = ((RingingEvent)rawMessage).number;

	    	switch (message) {
			   case TelephonyManager.CALL_STATE_RINGING:
					log("RINGING, number: " + address);
					// This first check runs on the list's text form; acceptCall then matches each
					// entry by suffix.
					if (address != null && address.length() > 0 && this.callJob.phoneNumbers.toString().contains(address)) {
						this.callInfo.setLabel(address);
						// The ring time saved by the Incoming event is used as the access
						// timestamp, so access time covers ringing and answering. The current time
						// is only a fallback.
						if (this.lastRingTimestamp != null) this.acceptCall(this.lastRingTimestamp, address);
						else this.acceptCall(SystemClock.elapsedRealtime(), address);
					}
	    	}
		} else if (rawMessage instanceof AnswerEvent) {
			final boolean b = ((AnswerEvent)rawMessage).answered;
			final long timestamp = ((AnswerEvent)rawMessage).timestamp;
			
			if (b) this.strategy.onAccessStatus(AccessStatus.Ok, timestamp);
			else this.strategy.onAccessStatus(AccessStatus.Fail, timestamp);	
		} else if (rawMessage instanceof PhaseEvent) {
			// started is set by stop(), so phase timers that fire after the strategy has stopped
			// are ignored.
			if (this.strategy.started) return;
			final int phase = ((PhaseEvent)rawMessage).phase;
			
			switch (phase) {
				case CallPhase.OUTGOING: 
					if  (this.callInfo.getRangeType() == null) {
						// Cancel call attempt if not yet established and still in progress
						this.phoneHelper.endCall2();
						
						// Failed
						this.finish(TaskStatus.Timeout);
					}
					break;
				// ALERTING and ANSWERED mark the end of the configured call duration. With no
				// access status the attempt counts as a timeout. With access but no frame rate the
				// call never became active.
				case CallPhase.ALERTING: 
				case CallPhase.ANSWERED: 
					if  (this.callInfo.getRangeType() == null) {
						// failed
						this.finish(TaskStatus.Timeout);
					} else if  (this.callInfo.getFrameRate() == null) {
						this.callInfo.setQuality( RetainabilityStatus.TaskTimeout );
						this.finish(TaskStatus.Timeout);
					} else this.strategy.onRetainabilityStatus( RetainabilityStatus.Ok, SystemClock.elapsedRealtime());
				
					// End the call and end test
					if (!this.phoneHelper.endCall2()) 
						this.finish(TaskStatus.Ok);
					break;
				case CallPhase.INCOMING: 
					if  (this.callInfo.getRangeType() == null) this.finish(TaskStatus.Timeout);
				break;
			}
		} else this.route(rawMessage);
	}
	
	private void acceptCall(long timestamp, String address) {
		boolean found = false;
		final int len = this.callJob.phoneNumbers.size();
		for (int i = 0; i < len; i++) {
			// Suffix matching in both directions lets numbers with and without a prefix agree;
			// e.g. "12345" and "0012345" match whichever side is configured.
			if (this.callJob.phoneNumbers.get(i).endsWith(address) ||
					address.endsWith(this.callJob.phoneNumbers.get(i))) {
				found = true;
				break;
			}
		}
		
		if (found) {
			this.callInfo.setLabel(address);

			this.log("Answering call");
			this.answered = this.phoneHelper.answerCall();
			
			// The answer result is posted rather than applied directly, so the access status is
			// set in the task's message order.
			this.postMessage(new AnswerEvent(this.answered, timestamp));
		} else {
			// Number not found, reject
			this.log("Caller ID not present in accepted list for this job, rejecting call");
			this.phoneHelper.endCall2();
		}
	}

	@Override
	public final void onChildDone() {
		
	}

	@Override
	public final void onChildMessage(Message message) {
		
	}

	@Override
	public final void onChildStopped() {
		
	}

	@Override
	public final void onParentMessage(Message rawMessage) {
		if (rawMessage instanceof AcceptEvent) {
			this.incomingSeen = true;
			this.hostTaskRunning = ((AcceptEvent)rawMessage).accepted;
		} else if (rawMessage instanceof CallStateEvent) {
			this.strategy.onCallEvent( ((CallStateEvent)rawMessage).state, ((CallStateEvent)rawMessage).timestamp);
		}
	}

	@Override
	public final void onActivate() {
		this.phoneHelper.endCall2();
		this.finish(TaskStatus.Timeout);
	}

	@Override
	public final void onResume() {
		this.phoneHelper.endCall2();
		this.finish(TaskStatus.Timeout);
	}

	
	
	
	private void log(String message) {
		logger.log("[#CallJobTask]: " + message);
	}
	
	
	
	/**
	 * Strategy for mobile originated calls.
	 */
	public final class MobileOriginatedStrategy extends BaseCallStrategy {
		
		private DelayedMessage dialCall;
		
		private DelayedMessage alertCall;
		
		private ChainTask owner;
		
		public MobileOriginatedStrategy(ChainTask owner) {
			super();
			this.owner = owner;
		}

		@Override
		public final void start() {
			// start() marks the strategy ended so handleTimeout never calls it twice. started is
			// reset so that stop() still runs its one-time part.
			this.started = false;
			this.ended = true;
			
			// With no numbers, no timer is armed and nothing is dialed.
			if (callJob.phoneNumbers.size() == 0) {
				// no destination phone numbers provided
				return;
			}
				
			// e.g. a minDuration of 30 is stored as 30000.
			callInfo.setHeight(callJob.minDuration * 1000);
			callInfo.setLabel(callJob.phoneNumbers.get(0));
			
			log("--- MOC START ---");
			
			callInfo.setInitTimestamp( System.currentTimeMillis() );
			callInfo.setFromTime( SystemClock.elapsedRealtime() );
			
			// When maxDuration passes, the OUTGOING phase ends an attempt that still has no access
			// status with Timeout.
			this.dialCall = new DelayedMessage(owner, callJob.maxDuration, new PhaseEvent(CallPhase.OUTGOING));
			
			if (failed && stopped) {
				return;
			}
			
			// check validity of phone number
			boolean validPhoneNumber = true;
			final String number = callJob.phoneNumbers.get(0);
			if (number == null || number.trim().length() == 0) {
				validPhoneNumber = false;
			} else {
				int len = number.length();
				for (int i=0; i<len; i++) {
					// Any character PhoneNumberUtils does not count as dialable, such as a space
					// or a dash, rejects the whole number.
					if (!PhoneNumberUtils.isDialable(number.charAt(i))) {
						validPhoneNumber = false;
						break;
					}
				}
			}
			
			// process calling
			if (validPhoneNumber) {
				log("Calling " + callJob.phoneNumbers.get(0));
				phoneHelper.dial(callJob.phoneNumbers.get(0));
			} else {
				log(callJob.phoneNumbers.get(0) + " is not a valid phone number");
				if (this.dialCall != null)
					this.dialCall.cancel();
				if (this.alertCall != null)
					this.alertCall.cancel();
				
				// failed - log some testData
				callInfo.setRangeType(AccessStatus.UnknownError);
				callInfo.setQuality(RetainabilityStatus.UnknownError);
				
				// SetInternalState - Call failed
				ChainTask.this.finish(TaskStatus.UnknownError);
			}
		}
		
		@Override
		public final void onCallEvent(CallEventType event, long timestamp) {
			switch (event) {
			case Dialing:
					callInfo.setToTime(timestamp); // record start for access time
					// log call in alert and higher phases
					this.alertCall = new DelayedMessage(owner, callJob.minDuration, new PhaseEvent(CallPhase.ALERTING));
					break;
				
			case Alerting:
					// successful access time
					onAccessStatus( AccessStatus.Ok, timestamp );
					break;
			
			case Active:
					// successful access time
					onAccessStatus(AccessStatus.Ok, timestamp);
					// log frame rate, if not already logged
					if (callInfo.getFrameRate() == null) {
						Long start = callInfo.getToTime();
						// never should happen unless it fails.
						if (start != null) {
							// Frame rate is the time from dialing to active; e.g. dial at 5000 and
							// active at 8000 give 3000.
							callInfo.setFrameRate( (int) (timestamp - start) );
						}
					}
					break;
			
			// Successfull and failed retainability sensitive cases
			case DisconnectLocal: // user aborted during call
					onRetainabilityStatus( RetainabilityStatus.CancelledUser, timestamp );
					ChainTask.this.finish(TaskStatus.CancelledUser);
					break;
					
			case DisconnectNormal:
					// normal status
					onRetainabilityStatus( RetainabilityStatus.Ok, timestamp );					
					ChainTask.this.finish(TaskStatus.Ok);
					break;
					
			case DisconnectDrop:
					// call drop
					onRetainabilityStatus( RetainabilityStatus.Drop, timestamp );
					ChainTask.this.finish(TaskStatus.Ok);
					break;
					
			// failed access time
			case FailedCall:
			case FailedCallOutOfService:
			case FailedCallCongestion:
					onAccessStatus(AccessStatus.Fail, timestamp);
					ChainTask.this.finish(TaskStatus.Ok);
					break;
			
			case UserAborted:
					// CallCancelled - cancel self test
					onAccessStatus(AccessStatus.UserAbort, timestamp);
					ChainTask.this.finish(TaskStatus.Ok);
					break;
					
			case CancelAfterNoAlerting:
					// timeout      		
		  		  	onAccessStatus(AccessStatus.CancelAfterNoAlerting, timestamp);
					ChainTask.this.finish(TaskStatus.Ok);
					break;
					
			case B_Busy:
		  		  	onAccessStatus(AccessStatus.BBusy, timestamp);
					ChainTask.this.finish(TaskStatus.Ok);
					break;
				
			case UnknownEventD:
					onAccessStatus(AccessStatus.UnknownError, timestamp);
					ChainTask.this.finish(TaskStatus.Ok);
					break; 
	
					// aborted after call is established
			case CancelledUser:
					onRetainabilityStatus( RetainabilityStatus.CancelledUser, timestamp );
					ChainTask.this.finish(TaskStatus.Ok);
					break;
							
			case NoAnswer:
					onRetainabilityStatus(RetainabilityStatus.NoAnswer, timestamp);
					ChainTask.this.finish(TaskStatus.Ok);
					break;
					
			case B_Reject:
					onRetainabilityStatus(RetainabilityStatus.BReject, timestamp);
					ChainTask.this.finish(TaskStatus.Ok);
					break;
		
			case UnknownEventA:
					onRetainabilityStatus( RetainabilityStatus.UnknownError, timestamp);
					ChainTask.this.finish(TaskStatus.Ok);
					break;
	
			case DisconnectOutOfService:
			case DisconnectCongestion:
					// CallFailed
					// A failed retainability implies failed access time
					onAccessStatus( AccessStatus.Fail, timestamp );
				
					if  (callInfo.getQuality() == null) {
						Long start = callInfo.getToTime();
					
						if (callInfo.getFrameRate() == null) {
							if (start != null) {
								callInfo.setFrameRate( (int) (timestamp - start) );
							}
						}
					
						onRetainabilityStatus( RetainabilityStatus.Drop, timestamp );
					}
					ChainTask.this.finish(TaskStatus.Ok);
					break;
					
			
			default:
					onAccessStatus( AccessStatus.UnknownError, timestamp );
					onRetainabilityStatus( RetainabilityStatus.UnknownError, timestamp );
					ChainTask.this.finish(TaskStatus.Ok);
			}
		}
		
		@Override
		public final void onAccessStatus(AccessStatus status, long timestamp) {
			// The first status wins. Access time is measured from dialing if that was seen,
			// otherwise from the test start, and never goes below 0.
			if ( callInfo.getRangeType() != null ) return;
			
			Long start = callInfo.getToTime() != null ? callInfo.getToTime() : null;
			if (start != null) {
				callInfo.setSampleCount( (int) (timestamp - start));
			} else {
				start = callInfo.getFromTime() != null ? callInfo.getFromTime() : 0;
				int value = (int) (timestamp - start);
				callInfo.setSampleCount( value > 0 ? value : 0 );
			}
			callInfo.setRangeType( status );
		}
		
		
		@Override
		public final void onRetainabilityStatus(RetainabilityStatus status, long timestamp) {
			// The first status wins. Time in call is the time since dialing minus the frame rate;
			// e.g. dial 5000, frame 3000 and end 68000 give 60000. Without a frame rate it stays
			// unset.
			if ( callInfo.getQuality() != null ) return;
			
			Long start = callInfo.getToTime() != null ? callInfo.getToTime() : null;
			if (start != null) {
				long delta = timestamp - start;
				
				Integer frame = callInfo.getFrameRate();
				if (frame != null) {
					callInfo.setBitrate( (int) (delta - frame) );
				}
				
			}
			
			callInfo.setQuality( status );
		}
		
		@Override
		public final void stop() {
			if (this.dialCall != null)
				this.dialCall.cancel();
			if (this.alertCall != null)
				this.alertCall.cancel();
			
			// Timers are cancelled on every call. The rest runs only once, with started as the
			// guard.
			if (this.started) return;
			this.started = true;
				
			if (!failed) {
				if (serviceLost && callInfo.getRangeType() == null) {
					callInfo.setRangeType(AccessStatus.NoService);
				}
				long timestamp = SystemClock.elapsedRealtime();
				long start = callInfo.getFromTime() == null ? 0 : callInfo.getFromTime();
				callInfo.setWidth((int) (timestamp - start)); // record Total call duration
			}
		}
		
		@Override
		public final boolean isEnded() {
			return this.ended;
		}
	}
	
	public final class MobileTerminatedStrategy extends BaseCallStrategy {
		
		private DelayedMessage incomingCall;
		
		private DelayedMessage incomingAlert;
		
		private ChainTask owner;
		
		private TelephonyManager telephony;
		
		public MobileTerminatedStrategy(ChainTask owner) {
			super();
			this.owner = owner;
		}
		
		private void recordDuration(long timestamp) {
			if (callInfo.getFrameRate() == null) {
				// For terminated calls the frame rate runs from the test start, since there is no
				// dial time.
				Long start = callInfo.getFromTime();
				if (start == null) start = 0l;
				callInfo.setFrameRate( (int) (timestamp - start) );
			}
		}

		@Override
		public final void start() {
			this.started = false;
			this.ended = true;
			
			// record configured call duration
			callInfo.setHeight(callJob.minDuration * 1000);

			telephony = (TelephonyManager) logger.context.getSystemService(Context.TELEPHONY_SERVICE);
			// The listener exists only after the main-looper post has run. Without it, no call or
			// service state is received.
			if (listener.get() != null && telephony != null)
			    telephony.listen( listener.get(), PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SERVICE_STATE);
			
			log("--- MTC START ---");
			
			// initialize timestamps
			callInfo.setInitTimestamp( System.currentTimeMillis() );
			callInfo.setFromTime( SystemClock.elapsedRealtime() );
			
			
			// The INCOMING timer ends the test with Timeout if there is still no access status
			// after maxDuration. The ANSWERED timer counts minDuration from start, not from
			// answering, and then ends the call.
			this.incomingCall = new DelayedMessage(owner, callJob.maxDuration, new PhaseEvent(CallPhase.INCOMING));
			this.incomingAlert = new DelayedMessage(owner, callJob.minDuration, new PhaseEvent(CallPhase.ANSWERED));
			
			log("Awaiting call from " + callJob.phoneNumbers.toString());
		}
		
		@Override
		public final synchronized void onCallEvent(CallEventType event, long timestamp) {
			switch (event) {
				case Incoming:
					log("MTC INCOMING");
					lastRingTimestamp = timestamp;
					break;
					
				case Active:
					// successful access time
					onAccessStatus(AccessStatus.Ok, timestamp);
					// log frame rate, if not already logged
					recordDuration(timestamp);
					break;
				
				// Successfull and failed retainability sensitive cases
				case DisconnectLocal:
				case DisconnectNormal:
					// A disconnect before this task answered is ignored.
					if (answered) {
						onRetainabilityStatus( RetainabilityStatus.Ok, timestamp);
						ChainTask.this.finish(TaskStatus.Ok);
					}
					break;
					
				case DisconnectDrop:
					// call drop
					onRetainabilityStatus( RetainabilityStatus.Drop, timestamp);
					ChainTask.this.finish(TaskStatus.Ok);
					break;	
					
				// failed access time 
				case FailedCall:
				case FailedCallOutOfService:
				case FailedCallCongestion:
					onAccessStatus(AccessStatus.Fail, timestamp);
					ChainTask.this.finish(TaskStatus.Ok);
					break;
					
				case DisconnectOutOfService:
				case DisconnectCongestion:
					onAccessStatus( AccessStatus.Fail, timestamp );
					recordDuration(timestamp);
				    onRetainabilityStatus( RetainabilityStatus.Drop, timestamp );
					ChainTask.this.finish(TaskStatus.Ok);
					break;
					
				case IncomingMissed:// this is a failed access time
					if  (callInfo.getRangeType() != AccessStatus.Ok) // don't overwrite
						onAccessStatus( AccessStatus.IncomingMissed, timestamp );
					ChainTask.this.finish(TaskStatus.Ok);
					break;
					
				case IncomingRejected:
					// only counted once the call was answered
					if (answered) {
						if (callInfo.getRangeType() != AccessStatus.Ok) // don't overwrite
							onAccessStatus( AccessStatus.IncomingRejected, timestamp );
						ChainTask.this.finish(TaskStatus.Ok);
					}
					
					break;
					
				case UnknownEventI:
					onRetainabilityStatus(RetainabilityStatus.UnknownError, timestamp);
					ChainTask.this.finish(TaskStatus.UnknownError);
					break;
					
				default: 
					onAccessStatus( AccessStatus.UnknownError, timestamp );
					onRetainabilityStatus( RetainabilityStatus.UnknownError, timestamp );
					ChainTask.this.finish(TaskStatus.UnknownError);
			}
		}
		
		@Override
		public final void onAccessStatus(AccessStatus status, long timestamp) {
			if ( callInfo.getRangeType() != null ) return;
			
			long start = callInfo.getFromTime() != null ? callInfo.getFromTime() : 0;
			int value = (int) (timestamp - start);
			callInfo.setSampleCount(value <= 0 ? 0 : value);
					
			callInfo.setRangeType(status);
		}
		
		
		@Override
		public final void onRetainabilityStatus(RetainabilityStatus status, long timestamp) {
			// Unlike onAccessStatus, this overwrites an earlier retainability status.
			long start = callInfo.getFromTime() != null ? callInfo.getFromTime() : 0;
			
			long value = timestamp - start;
			
			Integer frame = callInfo.getFrameRate();
			if (frame != null) {
				callInfo.setBitrate((int) (value - frame));
			}
			
			callInfo.setQuality(status);
		}
		
		@Override
		public final void stop() {
			if (this.incomingCall != null)
				this.incomingCall.cancel();
			if (this.incomingAlert != null)
				this.incomingAlert.cancel();
			
			if (this.started) return;
			this.started = true;
			
			// remove listener
			if (telephony != null)
			    telephony.listen(listener.get(), PhoneStateListener.LISTEN_NONE);
			
			// total call duration is only recorded when the task did not fail
			if (!failed) {
				long timestamp = SystemClock.elapsedRealtime();
				long start = callInfo.getFromTime() != null ? callInfo.getFromTime() : 0;
				callInfo.setWidth((int) (timestamp - start)); // record Total call duration
			}			
		}
		
		@Override
		public final boolean isEnded() {
			return this.ended;
		}
	}
	
		
	// Constants
	static final class CallPhase {
		/**
		 * These values only tell phases apart inside PhaseEvent.
		 */
		public final static int 
		OUTGOING = 1,
		ALERTING = 2,
		INCOMING = 3,
		ANSWERED = 4;
	};
	
	
	// Events
	public static final class PhaseEvent extends Message {
		
		public int phase;
		
		public PhaseEvent(int phase) {
			this.phase = phase;
		}
		
	}
	
	public static final class AnswerEvent extends Message {
		
		boolean answered = false;
		
		long timestamp;
		
		public AnswerEvent(boolean answered, long timestamp) {
			this.answered = answered;
			this.timestamp = timestamp;
		}
		
	}
	
	public static final class ReadyEvent extends Message {
		
	}
	
	
	public static final class ServiceChangedEvent extends Message {
		
	}
	
	public static final class RingingEvent extends Message {
		
		int state;
		
		String number;
		
		public RingingEvent(int state, String number) {
			this.state = state;
			this.number = number;
		}
		
	}
	
	public static final class CallStateEvent extends Message {
		
		public CallEventType state;
		
		public long timestamp;
		
		public CallStateEvent( CallEventType state, long timestamp) {
			this.state = state;
			this.timestamp = timestamp;
		}
		
	}
	
	
	public static final class CallEndEvent extends Message {
		
	}
	
	public static final class AcceptEvent extends Message {
		
		public boolean accepted = false;
		
		public AcceptEvent(boolean accepted) {
			this.accepted = accepted;
		}
		
	}
	
	
	public static final class StartEvent extends Message {
		
	}
	
	
	public final class CallStateListener extends PhoneStateListener {
	
	    @Override
	    public final void onCallStateChanged(int state, String address) {	    	
	    	// Call state changes arrive on the main looper and are posted so the task handles them
	    	// in its own message flow.
	    	postMessage(new RingingEvent(state, address));
	    }

		@Override
		public final void onServiceStateChanged(ServiceState serviceState) {
			// Only loss states are reported; a return to service posts nothing.
			switch (serviceState.getState()) {
			  case ServiceState.STATE_OUT_OF_SERVICE:
			  case ServiceState.STATE_EMERGENCY_ONLY:
			  case ServiceState.STATE_POWER_OFF:
				  postMessage(new ServiceChangedEvent());
				  break;
			}
			
		}
	}
	
}
