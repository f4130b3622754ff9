/*
 * Buffers profiling events in memory and writes their lines through a Logger once more than 5000
 * are pending, or on flush or disable. Whether output is on is decided by identity: writer is
 * either the NullLogger, in which case every method returns at once, or the ProfilingFileWriter.
 * beginEvent and endEvent pair events by name through openEvents, and each closed event then joins
 * pendingEvents.
 */
package ch.dorlevan.nxdroid.core.profiling;

import ch.dorlevan.log.Logger;
import ch.dorlevan.log.impl.NullLogger;
import ch.dorlevan.nxdroid.core.NxCore;
import ch.dorlevan.nxdroid.core.SettingsStore;
import ch.dorlevan.nxdroid.core.profiling.event.CompleteEvent;
import ch.dorlevan.nxdroid.core.profiling.event.EventFactory;
import ch.dorlevan.nxdroid.core.profiling.event.ProfilingEvent;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Handles a list of pending profiling events and writes them to a writer
 * when too many are pending or when flushed explicitly
 */
public final class Profiler{
	private final LinkedList<ProfilingEvent> pendingEvents = new LinkedList<ProfilingEvent>();
	private final HashMap<String, ProfilingEvent> openEvents = new HashMap<String, ProfilingEvent>();
	private final HashMap<String, Integer> eventCounts = new HashMap<String, Integer>();
	private final int maxPendingEvents = 5000;
	/**
	 * This is built together with the Profiler, so the profiling file is opened and its header
	 * written even while output stays disabled.
	 */
	private ProfilingFileWriter fileWriter = new ProfilingFileWriter();
	private NullLogger noopWriter = new NullLogger();
	public Logger writer = this.noopWriter;

	public Profiler() {
		// At debug log level 2, file output also needs debug logs turned on; at any other level,
		// the profiling setting alone decides.
		switch(SettingsStore.getDebugLogLevel()) {
		case 2:
			if(SettingsStore.getDebugLogs() && SettingsStore.getProfileActivated()) this.enableFileOutput();
			break;
		default:
			if(SettingsStore.getProfileActivated()) this.enableFileOutput();
		}
	}

	public void enableFileOutput(){
		this.writer = this.fileWriter;
	}

	public void setEnabled(final Boolean activate) {
		if(activate)
			enableFileOutput();
		else
			disable();
	}

	public void beginEvent(final String eventName) {
		if(this.writer != this.noopWriter){
			// The non-empty tag gives the event the tag that CompleteEvent.isValid requires, so
			// validity then rests on the base checks, such as a non-empty name.
			final CompleteEvent event = EventFactory.completeEvent(eventName, "null");
			if(event.isValid()){
				synchronized(this.openEvents) {
					if(this.openEvents.containsKey(eventName))
						NxCore.getInstance().appContext.logger.log("Profiling: trying to open a non-closed Event (" + eventName + "). Dropping the old one.");

					this.openEvents.put(eventName, event);
				}
			}
			else
				throw new IllegalArgumentException("Profiling: trying to open an Event without correct configuration. " + eventName);
		}
	}

	public void disable() {
		// Flushes while the file writer is still set, because flush does nothing once writer is
		// the NullLogger.
		this.flush();
		this.writer = this.noopWriter;
	}

	public void endEvent(final String eventName) {
		if(this.writer != this.noopWriter){
			synchronized(this.openEvents) {
				if(this.openEvents.containsKey(eventName)) {
					final CompleteEvent event = (CompleteEvent)this.openEvents.get(eventName);
					event.close();
					this.recordEvent(event);
					this.openEvents.remove(eventName);
				}
				else
					NxCore.getInstance().appContext.logger.log("Profiling: trying to close a non-opened Event: " + eventName);

			}
		}
	}

	public void recordEvent(final ProfilingEvent event){
		if(this.writer != this.noopWriter){
			int eventCount;
			synchronized(this.pendingEvents) {
				this.pendingEvents.add(event);
				eventCount = this.pendingEvents.size();
			}
			// The size is read inside the lock, but flush runs outside it; with a limit of 5000,
			// the 5001st pending event triggers a flush.
			if(eventCount > this.maxPendingEvents)
				this.flush();
		}
	}

	public void flush(){
		if(this.writer != this.noopWriter){
			LinkedList<ProfilingEvent> events = null;
			synchronized(this.pendingEvents){
				// Copies and clears the queue under the lock so that writing does not block
				// threads adding events. Any CompleteEvent queued here must already be closed,
				// because its toString throws otherwise.
				events = (LinkedList<ProfilingEvent>)this.pendingEvents.clone();
				this.pendingEvents.clear();
			}
			if(events != null){
				NxCore.getInstance().appContext.logger.log("Profiling: start flush");
				// Times the write loop itself and writes that duration as the final line.
				final CompleteEvent flushEvent = EventFactory.completeEvent("Profiling flush","profiling");
				for(final ProfilingEvent pendingEvent : events){
					this.writer.log(pendingEvent.toString());
				}
				flushEvent.close();
				this.writer.log(flushEvent.toString());
			}
			NxCore.getInstance().appContext.logger.log("Profiling: end flush");
		}
	}
}
