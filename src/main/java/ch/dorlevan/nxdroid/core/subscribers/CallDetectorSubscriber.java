package ch.dorlevan.nxdroid.core.subscribers;

import ch.dorlevan.event.AsyncDispatcher;
import ch.dorlevan.event.Settings2;
import ch.dorlevan.nxdroid.core.NxCore;

/**
 * Observable channel of the call detector (CallMonitor): a call started or ended. Either changes
 * the preconditions of job triggers.
 */
public class CallDetectorSubscriber extends AsyncDispatcher<CallDetectorSubscriber.Listener> {

	public static enum CallDetectorMessage {
		MSG_CALL_STARTED,
		MSG_CALL_ENDED,
	}

	public interface Listener {
		public void onTriggerPreconditionsChanged();
	}

	public CallDetectorSubscriber() {
		super(NxCore.getInstance().appContext.callSink);
	}

	@Override
	public final void dispatch(Listener listener, Settings2 message) {
		if (message.key == CallDetectorMessage.MSG_CALL_STARTED || message.key == CallDetectorMessage.MSG_CALL_ENDED) {
			listener.onTriggerPreconditionsChanged();
		}
	}

}
