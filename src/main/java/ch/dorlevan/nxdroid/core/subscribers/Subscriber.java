package ch.dorlevan.nxdroid.core.subscribers;

import ch.dorlevan.nxdroid.core.NxCore;

import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Base for the subscribers here. Each subclass's publish hands its listener calls to a pool
 * thread, so listeners never run on the caller's thread.
 */
public abstract class Subscriber <L> {
    
	protected LinkedList<L> listeners;
    /**
     * Shared by every subscriber. With an unbounded queue the pool stays at 6 threads, so messages
     * may run at the same time and in a different order than published.
     */
    protected static Executor executor = new ThreadPoolExecutor(6, 12, 600, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
            new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    return new Thread(r);
                }});
    protected NxCore core;
    
   
    
    public Subscriber(){
    	core = NxCore.getInstance();
    	listeners = new LinkedList<L>();
    }
    
    /**
	 * Add a subscriber.<br/><br/>
	 * 
	 * Subscribers are message receivers. They are called according to some event happening and containing message of different types.
	 * 
	 * @see #removeListener(Object)
	 * @see #clearListeners()
	 */
	public final synchronized void addListener(final L audience) {
		// Duplicates are kept, so a listener added twice is called twice; removeListener drops one
		// entry.
		listeners.add(audience);
	}
	
	/**
	 * Clear the subscriber list.
	 * 
	 * @see #removeListener(Object)
	 * @see #addListener(Object)
	 */
	public final synchronized void clearListeners() {
	    listeners.clear();
	}
	
	/**
	 * Remove a subscriber from the list.
	 * 
	 * @see #addListener(Object)
	 * @see #clearListeners()
	 */
	public final synchronized void removeListener(final L audience) {
	    listeners.remove(audience);
	}
}
