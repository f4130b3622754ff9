/*
 * Registers a PhoneStateListener when constructed and turns call-state changes into call started
 * and ended messages on callSubscriber. It holds a call wake lock while a call is ringing or
 * active and releases it at idle. inCall is volatile so readers on other threads see the latest
 * state.
 */
package ch.dorlevan.nxdroid.core.util.monitors;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import ch.dorlevan.event.Settings2;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.subscribers.CallDetectorSubscriber;
import ch.dorlevan.nxdroid.core.util.CallStateDescriptions;
import ch.dorlevan.nxdroid.core.util.WakeLockManager;
import ch.dorlevan.util.Strings;

/**
 * CallMonitor monitors the current call state. The observable
 * channel for this information is the CallDetectorSubscriber.
 */
public final class CallMonitor {
	private boolean active = false;
	NxCore core = NxCore.getInstance();
	public CallDetectorSubscriber callSubscriber = new CallDetectorSubscriber();
	public volatile boolean inCall = false;
	public TelephonyManager telephonyManager;
	public CallStateListener phoneListener;

	public CallMonitor() {
		telephonyManager = (TelephonyManager) core.context.getSystemService(Context.TELEPHONY_SERVICE);
		phoneListener = new CallStateListener();
		// Listening starts in the constructor, so core.context must already be set.
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	public final class CallStateListener extends PhoneStateListener {
		/**
		 * IDLE always releases the lock and publishes MSG_CALL_ENDED, even when repeated. Any
		 * other state acquires the lock, but MSG_CALL_STARTED goes out only on the false-to-true
		 * change of inCall. Ringing followed by off-hook therefore gives one start message.
		 */
		@Override public final void onCallStateChanged(int state, String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_IDLE) {
				inCall = false;
				callSubscriber.subscribe(new Settings2(CallDetectorSubscriber.CallDetectorMessage.MSG_CALL_ENDED));
				WakeLockManager.releaseCallWakeLock("End Call detected");
			} else {
				WakeLockManager.acquireCallWakeLock(core.context, "Start Call detected");
				if (!inCall) {
					inCall = true;
					callSubscriber.subscribe(new Settings2(CallDetectorSubscriber.CallDetectorMessage.MSG_CALL_STARTED));
				}
			}
			NxCore.updateActiveState();
			core.appContext.errorLogger.log(Strings.format("CallDetector State: %s", CallStateDescriptions.describeCallState(state)));
		}
	}
}
