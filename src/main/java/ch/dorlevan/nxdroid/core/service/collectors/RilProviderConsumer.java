/*
 * Polls a content provider once per second on a single background thread and passes the first
 * column of each returned row, as a text line, to every registered LogLineParser. The listeners
 * list's monitor guards the parsers and the output logger, and the polling task holds it for a
 * whole pass, so adding or removing a parser waits until a pass ends. start() does nothing unless
 * an authority was given. stop() clears the parsers and the output and shuts the executor down,
 * and a later start() builds a new executor.
 */
package ch.dorlevan.nxdroid.core.service.collectors;

import android.database.Cursor;
import android.net.Uri;

import ch.dorlevan.log.Logger;
import ch.dorlevan.nxdroid.core.NxCore;

import java.util.LinkedList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class RilProviderConsumer implements CollectorListener {

	String authority = null;
	private ScheduledThreadPoolExecutor executor;
	private boolean running;

	LinkedList<LogLineParser> listeners = new LinkedList<LogLineParser>();
	private Logger logger = null;

	NxCore core;

	/**
	 * The executor is created here, but nothing is scheduled until start().
	 */
	public RilProviderConsumer(String authority) {
		this.authority = authority;
		executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {

			@Override
			public Thread newThread(Runnable runnable) {
				return new Thread(runnable);
			}
		});
		core = NxCore.getInstance();
		running = false;
	}

	//============( LISTENER STRATEGY IMPLEMENTATION )===========================	
	
	private synchronized void clearListeners() {
		synchronized (listeners) {
			listeners.clear();
		}		
	}
	
	@Override
	public void addListener(LogLineParser listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}
	
	@Override
	public void removeListener(LogLineParser listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	@Override
	public void setOutput(Logger logger) {
		synchronized (listeners) {
			// A separator line goes to the previous logger only when the output changes away from
			// a non-null logger. Switching to null also writes it.
			if (logger != this.logger && this.logger != null) {
				this.logger.log("------------------================== ==================------------------");
			}
			this.logger = logger;
		}
		
	}

	//============( LIFE CYCLE )=================================================
	
	@Override
	public void start() {
		// Repeated start() calls while running do nothing, and a null authority never starts
		// polling.
		if (!running && authority != null) {
			running = true;
			// A shut-down executor rejects new tasks, so after stop() a new one is built with the
			// old thread factory.
			if (executor.isShutdown()) {
				executor = new ScheduledThreadPoolExecutor(1, executor.getThreadFactory());
			}
			// The first pass runs at once and then every 1000 ms; with one thread, passes never
			// overlap.
			executor.scheduleAtFixedRate(new Runnable() {
	
				@Override
				public void run() {
					
					core.cacheManager.beginEvent("RilProviderConsumer");
	
					synchronized (listeners) {
						
						Cursor cursor = null;
						
						try {
							Uri providerUri = Uri.parse("content://" + authority + "/logs");
							
					        cursor = core.context.getContentResolver().query(providerUri, null, null, null, null);
					        
					        if (cursor != null) {
					        	// Only a null cursor raises the "logs" failure count. An empty
					        	// cursor leaves the count unchanged, and a thrown exception is
					        	// logged without touching it.
					        	if (cursor.moveToFirst()) {
									do {
										String text = cursor.getString(0);
										for (LogLineParser cursorListener : listeners) {
											cursorListener.parseLine(text);
										}
									} while (cursor.moveToNext());

									core.monitorStore.resetFailureCount("logs");
					        	}
					        } else {
					        	core.appContext.errorLogger.log("Error when retrieving data from log provider");
					        	core.monitorStore.incrementFailureCount("logs");
					        }
							
						} catch (Exception ex) {
							core.appContext.errorLogger.log(ex);							
						} finally {
						
							if (cursor != null) {
				            	cursor.close();
				            }
						}
				        
					}
					
					core.cacheManager.endEvent("RilProviderConsumer");
					
				}
				
			}, 0, 1000, TimeUnit.MILLISECONDS);
		}
	}

	@Override
	public void stop() {
		clearListeners();
		setOutput(null);
		executor.shutdown();
		running = false;
	}
}
