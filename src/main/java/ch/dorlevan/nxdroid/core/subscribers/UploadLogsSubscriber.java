package ch.dorlevan.nxdroid.core.subscribers;

import java.util.LinkedList;

/**
 * Subscriber for event related to log upload.<br>
 * 
 * Log upload includes 2 phases: 
 * <ul>
 * <li> ServerUpload : upload the file to the server.</li>
 * <li> ProcessUpload : process a successfully uploaded file.</li>
 * </ul>
 * 
 *
 */
public class UploadLogsSubscriber extends Subscriber<UploadLogsSubscriber.Listener> {

	public static enum Message { 
		MSG_UPLOAD_STARTED, 
		MSG_UPLOAD_ENDED, 
		MSG_SERVER_UPLOAD_STARTED, 
		MSG_SERVER_BYTES_SENDED, 
		MSG_SERVER_UPLOAD_ENDED, 
		MSG_SERVER_PROCESS_LOG_ENDED};

	public interface Listener {
		public void onUploadStarted(int count);
		public void onUploadEnded();
		public void onServerUploadStarted(int size);
		public void onServerBytesSent(int bytes);
		public void onServerUploadEnded();
		public void onServerProcessLogEnded();
	}

	/**
	 * Notification of log upload event
	 * 
	 * @param message def of event
	 * @param arg0 first arg
	 * @param arg1 second arg
	 */
	public final synchronized void publish(final Message message, final Object arg0, final Object arg1) {
		// arg0 is never read. The int for STARTED, SERVER_UPLOAD_STARTED and SERVER_BYTES_SENDED
		// comes from arg1 as an Integer. A null arg1 there fails on unboxing, and that or any
		// listener exception ends delivery to the remaining listeners without a trace.
		final LinkedList<Listener> listeners = this.listeners;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					for (Listener listener : listeners) {
						if(message == Message.MSG_UPLOAD_STARTED) listener.onUploadStarted((Integer)arg1);
						else if(message == Message.MSG_UPLOAD_ENDED) listener.onUploadEnded();
						else if(message == Message.MSG_SERVER_UPLOAD_STARTED) listener.onServerUploadStarted((Integer)arg1);
						else if(message == Message.MSG_SERVER_BYTES_SENDED) listener.onServerBytesSent((Integer)arg1);
						else if(message == Message.MSG_SERVER_UPLOAD_ENDED) listener.onServerUploadEnded();
						else if(message == Message.MSG_SERVER_PROCESS_LOG_ENDED) listener.onServerProcessLogEnded();
					}
				} catch (Exception e) {
				}
			}
		});
	}

}
