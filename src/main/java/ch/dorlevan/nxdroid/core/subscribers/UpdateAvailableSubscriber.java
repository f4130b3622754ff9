package ch.dorlevan.nxdroid.core.subscribers;

import java.util.LinkedList;

public class UpdateAvailableSubscriber extends Subscriber<UpdateAvailableSubscriber.Listener> {

	public static enum Message {
		MSG_UPDATE_AVAILABLE,
		MSG_UPDATE_READY,
		MSG_UPDATE_DOWNLOAD_PROGRESS,
		MSG_UPDATE_FAIL
	}	
	
	public interface Listener {
		public void onUpdateAvailable(String version, String url, Integer size);
		public void onUpdateReady(String updateSavingPath, String version);
		public void onDownloadProgress(String url, Integer current, Integer total);
		public void onUpdateFailed(String url);
	}
	
	/**
	 * Argument meaning depends on the message. AVAILABLE: version, url, size. READY: saving path,
	 * version. PROGRESS: url, current, total. FAIL: url only. A wrong type throws
	 * ClassCastException and stops delivery to remaining listeners.
	 */
	public final synchronized void publish(final Message message, final Object arg1, final Object arg2, final Object arg3) {
		final LinkedList<Listener> listeners = this.listeners;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					for (Listener listener : listeners) {
						switch (message) {
							case MSG_UPDATE_AVAILABLE:
								listener.onUpdateAvailable((String) arg1, (String) arg2, (Integer) arg3);
								break;
							case MSG_UPDATE_READY:
								listener.onUpdateReady((String) arg1, (String) arg2);
								break;
							case MSG_UPDATE_DOWNLOAD_PROGRESS:
								listener.onDownloadProgress((String) arg1, (Integer) arg2, (Integer) arg3);
								break;
							case MSG_UPDATE_FAIL:
								listener.onUpdateFailed((String) arg1);
								break;
						}
					}
				} catch (Exception e) {
				}
			}
		});
	}

}
