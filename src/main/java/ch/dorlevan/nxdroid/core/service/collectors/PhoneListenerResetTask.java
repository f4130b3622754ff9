package ch.dorlevan.nxdroid.core.service.collectors;

import java.util.TimerTask;

/**
 * <p>
 * Timer task that restarts the registered phone listeners.
 * </p>
 */
final class PhoneListenerResetTask extends TimerTask {
	final PhoneMonitor monitor;

	PhoneListenerResetTask(PhoneMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public void run() {
		this.monitor.restartPhoneListeners();
	}

}
