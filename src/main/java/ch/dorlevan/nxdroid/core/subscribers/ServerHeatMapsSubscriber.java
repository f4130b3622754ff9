package ch.dorlevan.nxdroid.core.subscribers;

import java.util.LinkedList;

public class ServerHeatMapsSubscriber extends Subscriber<ServerHeatMapsSubscriber.Listener> {
    /**
     * Stays 0 or 1 after any handled message.
     */
    private int loadDepth;

	public static enum Message {
		MSG_LOAD_START,
		MSG_LOAD_END
	}	
	
	public interface Listener {
		public void onLoadStart();
		public void onLoadEnd();
	}
	
	public final synchronized void publish(final Message message) {
		final LinkedList<Listener> listeners = this.listeners;
		// onLoadStart fires only when no load is open; a repeated start leaves the depth at 1, so
		// a single end closes it.
		if(message == Message.MSG_LOAD_START){
			if(loadDepth <= 0) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							for (Listener listener : listeners) {
								if (message == Message.MSG_LOAD_START) listener.onLoadStart();
								else if (message == Message.MSG_LOAD_END) listener.onLoadEnd();
							}
						} catch (Exception e) {
						}
					}
				});
			}
			while(loadDepth <= 0) loadDepth++;
			} else if(message == Message.MSG_LOAD_END){
				// An end with no open load still clamps to 0 and fires onLoadEnd again.
				loadDepth--;
				if(loadDepth <= 0) loadDepth = 0;
				if(loadDepth == 0) {
					executor.execute(new Runnable() {
						@Override
						public void run() {
							try {
								for (Listener listener : listeners) {
									if (message == Message.MSG_LOAD_START) listener.onLoadStart();
									else if (message == Message.MSG_LOAD_END) listener.onLoadEnd();
								}
							} catch (Exception e) {
							}
						}
					});
				}
			}
		
		
	}

}
