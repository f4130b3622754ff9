/*
 * Base for the event dispatchers: subclasses wrap callbacks in Events and call subscribe, which
 * queues delivery so events reach listeners one at a time in posting order. add, remove and the
 * delivery loop all lock the dispatcher itself, so the listener list never changes mid-delivery.
 */
package ch.dorlevan.nxdroid.lib.events;

import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class EventDispatcher {

	protected LinkedList<Listener> listeners = new LinkedList<Listener>();
	/**
	 * One core thread and an unbounded queue: posting never blocks, and a slow listener delays
	 * every later event.
	 */
	protected ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
			new ThreadFactory() {

				@Override
				public Thread newThread(Runnable r) {
					return new Thread(r);
				}
			});

	public final synchronized void addListener(Listener listener) {
		listeners.add(listener);
	}

	public abstract void dispatch(Listener listener, Event event);

	public void subscribe(final Event event) {
		executor.execute(new Runnable() {
			@Override
			public final void run() {
				try {
					synchronized (EventDispatcher.this) {
						for (Listener listener : listeners) {
							dispatch(listener, event);
						}
					}
				} catch (Exception anyException) {
					// don't die
				}
			}
		});
	}

	public final synchronized void removeListener(Listener listener) {
		listeners.remove(listener);
	}
}
