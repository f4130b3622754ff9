/*
 * Sends a single FirstTime event the first time the core's cache subscriber publishes a bucket
 * after this object is built; the bucket's contents are ignored.
 */
package ch.dorlevan.nxdroid.wall.connector.impl;

import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.b.NetworkStats2;
import ch.dorlevan.nxdroid.core.subscribers.CacheSubscriber;
import ch.dorlevan.nxdroid.wall.logic.CardEvent;
import ch.dorlevan.nxdroid.wall.logic.EventType;

public final class FirstTimeConnector extends AbstractConnector implements CacheSubscriber.Listener {

	/**
	 * Set after the first dispatch and never reset, so stopping and restarting the same instance
	 * does not send FirstTime again.
	 */
	private boolean firstTimeSeen = false;
	private NxCore core;

	public FirstTimeConnector(EventSink sink, NxCore core) {
		super(sink);
		this.core = core;
	}

	public final void onCachePublished(NetworkStats2.Bucket b) {
		if(firstTimeSeen == false){
			dispatch(new CardEvent(EventType.FirstTime, null/*no params*/));
			firstTimeSeen = true;
		}
	}

	public void start() {
		core.subscribers.cacheSubscriber.addListener(this);
	}

	public void stop() {
		core.subscribers.cacheSubscriber.removeListener(this);
	}
}
