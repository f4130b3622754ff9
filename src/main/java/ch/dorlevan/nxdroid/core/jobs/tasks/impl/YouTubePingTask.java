/*
 * Measures one YouTube playback and ends in a single routed CellMeasurementSnapshot: access time
 * up to the first buffering, initial buffering, playing time and each stall. The parent hands over
 * a player through PlayerAssignedEvent. The periodic handleTimeout then starts StreamingWorker on
 * its own thread, or invalidates the run if no player arrives. The worker loads the video and
 * waits on two signals, while player listeners feed events into StateMachine, which writes into
 * the worker's measurement. The worker posts FinishEvent snapshots that onAbort stores; the one
 * marked done calls endTask, and its finished flag lets only the first endTask call report.
 */
package ch.dorlevan.nxdroid.core.jobs.tasks.impl;

import ch.dorlevan.nxdroid.core.jobs.JobExecutorAgent;
import ch.dorlevan.nxdroid.core.jobs.JobTask;
import ch.dorlevan.nxdroid.core.jobs.base.Message;
import ch.dorlevan.nxdroid.core.jobs.specs.VideoStreamingSpec;
import ch.dorlevan.nxdroid.core.jobs.tasks.base.range.Extent;
import ch.dorlevan.nxdroid.core.jobs.tasks.measurement.CellMeasurement;
import ch.dorlevan.nxdroid.core.jobs.tasks.measurement.CellMeasurementSnapshot;
import ch.dorlevan.nxdroid.core.model.TaskStatus;
import ch.dorlevan.sync.BlockingValue;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayer.ErrorReason;
import com.google.android.youtube.player.YouTubePlayer.PlaybackEventListener;
import com.google.android.youtube.player.YouTubePlayer.PlayerStateChangeListener;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class YouTubePingTask extends JobTask {
	
	/*
	 * The task is driven by two parts: 
	 * 
	 * - The periodic timeout handler, which starts the streaming
	 * worker once a player is assigned and checks the configured time limit
	 * - The streaming worker, running on its own thread, which works
	 * as a streaming-state monitor, in charge of handling all the different
	 * player state events and determining latency and buffering times 
	 * 
	 */
	//The test's configuration
	VideoStreamingSpec videoConfig = null;
	//The measurement data structure used to save the test's results
	CellMeasurementSnapshot measurementSnapshot = null;
	//Worker with the core functionalities of the YouTube Task 
	private StreamingWorker streamer = null;
	/**
	 * Stays null until a player is assigned; once set, handleTimeout switches from starting the
	 * worker to checking the limit, so at most one worker thread is started.
	 */
	private Thread streamThread = null;
	/**
	 * Held around the loadVideo call in run.
	 */
	final Object playerLock = new Object();
	/**
	 * Set by endTask after its first report, so later endTask calls do nothing.
	 */
	private boolean finished = false;
	/**
	 * Counts handleTimeout calls made while no player is assigned.
	 */
	private int idlePolls = 0;

	public YouTubePingTask(final JobExecutorAgent agent) {
		super(agent);
		streamer = new StreamingWorker();
		measurementSnapshot = new CellMeasurementSnapshot();
	}
	
	private void log(final String str) {
		logger.log("[#PingJobTask]: " + str);
	}
	
	
	//Finalizes the measurement once with the given end status and routes it
	private synchronized void endTask(TaskStatus endStatus) {
		// Both onAbort and the lifecycle callbacks call this; synchronized plus this flag keep the
		// result to one routed snapshot.
		if(!finished) {
			final CellMeasurement measurement = measurementSnapshot.copy();
			measurement.setSpec(spec);
			
			// Only timeouts and user cancels fill gaps: the first missing phase is closed at the
			// current time with this status. E.g. initTimestamp 1000, accessTime 300 and now 5000
			// give transferDuration 3700.
			if (endStatus == TaskStatus.Timeout || endStatus == TaskStatus.CancelledUser){
				// If the worker never started, the run starts now, so the access time set below is
				// about zero.
				if(measurement.initTimestamp == null){
					measurement.setInitTimestamp(System.currentTimeMillis());
				}
				if(measurement.accessTime == null) {
					measurement.setAccessTime((int)(System.currentTimeMillis() - (long)measurement.initTimestamp));
					measurement.setAccessStatus(endStatus);
				} else if(measurement.transferDuration == null){
					measurement.setTransferDuration((int)(System.currentTimeMillis() - (long)measurement.initTimestamp - (int) measurement.accessTime));
					measurement.setTransferStatus(endStatus);
				}	
			} 
						
			// The finalized snapshot becomes the task's stored result and is what gets routed and
			// logged.
			measurementSnapshot = measurement.snapshot();
			finished = true;
			
			//Debug log
			
			route(measurementSnapshot);
			log("*** YOUTUBE TASK ENDED ***");
			log("*** initialBufferingTime: " + measurementSnapshot.initialBuffering);
			log("*** playingTime: " + measurementSnapshot.playingTime);
			log("*** accessTime: " + measurementSnapshot.accessTime);
			log("*** transferTime: " + measurementSnapshot.transferDuration);
			log("*** bufferingTime: " + measurementSnapshot.bufferingTime);
			log("*** numBuffering periods: " + measurementSnapshot.bufferingPeriods);
			log("*** bufferingTimestamps: " + measurementSnapshot.bufferingTimestamps);
			log("*** errorCause: " + measurementSnapshot.errorCode);
			log("*** accessStatus " + measurementSnapshot.accessStatus);
			log("*** transferStatus " + measurementSnapshot.transferStatus);
		}
		
	}
	
	//Handle Timeout runs periodically, so is checking if the configured limit has
	//been reached (in seconds) and if it has, it terminates the test
	@Override
	public final void handleTimeout(final int timeout) {
		// No player yet, so keep polling; idlePolls is compared before it is incremented, so the
		// invalid result is first posted on the 62nd such call.
		if (streamer.player == null || streamer.player.get() == null) {
			if(idlePolls++ > 60){
    			//No player was assigned after 60 polls, invalidate this.
    			final CellMeasurement measurement = new CellMeasurement();
    			// A measurement with only a start time, the config and access status Invalidate;
    			// it is posted directly, not through endTask, so finished stays false.
    			measurement.setInitTimestamp(System.currentTimeMillis());
    			measurement.setSpec(videoConfig);
    			measurement.setAccessStatus(TaskStatus.Invalidate);
    			
    			postMessage(measurement.snapshot());
    			notifyDone();
    		}
		} else if(streamThread == null){
			// The first poll with a player starts the worker; limit checks begin on the next poll.
			log("---- START VIDEO STREAMING TASK ----");
			streamThread = new Thread(streamer);
			streamThread.start();
		} else {
			try{
				// index holds the limit in seconds while time is in milliseconds; a limit of 0 or
				// less means no time limit, with progress measured against the video duration.
				final int limit = videoConfig.index;
				final long duration = streamer.player.get().getDurationMillis();
				final int time = streamer.player.get().getCurrentTimeMillis();
				
				// Progress and the limit are checked only in ENDED_STATE, the state resumePlayback
				// enters once playback runs.
				if(streamer.stateMachine.state == PlayerState.ENDED_STATE && streamer.player.get() != null){
					if(limit > 0){
						// E.g. 15000 ms played with a 30 s limit posts an extent of 0.5.
						postMessage(new Extent((float)time/(limit*1000)));
					} else {
						postMessage(new Extent((float)time/duration));
					}
				
					
					// Limit reached: transferDuration is the wall time after the access phase,
					// e.g. initTimestamp 0, accessTime 800 and stop 31000 give 30200.
					if (time >= limit * 1000 && limit > 0) {
						route(new Extent(1f));
						final long stopTime = System.currentTimeMillis();
						streamer.measurement.setTransferDuration((int)(stopTime - (int) streamer.measurement.accessTime - streamer.measurement.initTimestamp));
						if(streamer.stateMachine.state == PlayerState.BUFFERING_STATE) {
							if(streamer.playbackTimes.length() > 0){
								streamer.playbackTimes.append(";");
							}
							streamer.playbackTimes.append((stopTime - streamer.startTime));
							streamer.measurement.setBufferingTime(streamer.playbackTimes.toString());
						} else if(streamer.stateMachine.state == PlayerState.ENDED_STATE) {
							// Adds the time since the last transition to the accumulated playing
							// time, as the ENDED event path does.
							int playedSoFar;
							if(streamer.measurement.playingTime != null) {
								playedSoFar = (int) streamer.measurement.playingTime;
								streamer.measurement.setPlayingTime(playedSoFar + (int) (stopTime - streamer.startTime));
							} else {
								streamer.measurement.setPlayingTime((int) (stopTime - streamer.startTime));
							}
						}
						//Simple test, the current video time exceeded the configured limit.
						//The task is done, release
						
						streamer.loadedSignal.setValue(true);
						log("Task ended normally - Time limit exceeded");
					}
				}
			}catch(IllegalStateException e){
				//The player may be released while this runs; the session is invalidated then
				log(e.getMessage());
				// A released player is treated as an invalidated session. startStreaming feeds an
				// ERROR event, which closes the open phase as Invalidate and releases the worker's
				// waits, unless the machine already sits in ERROR_STATE or PAUSED_STATE.
				streamer.startStreaming();
			}
		}
	}
	
	@Override
	public final void onAbort(final Message msg) {
		// Each FinishEvent replaces measurementSnapshot. Only the one posted from run's finally
		// block has done set, and it ends the task with the worker's transfer status.
		if (msg instanceof FinishEvent) {
			measurementSnapshot = ((FinishEvent)msg).snapshot.snapshot();
			if (((FinishEvent)msg).done) {
				// Unless that status is Timeout or CancelledUser, endTask routes the snapshot
				// without filling in missing times.
				endTask(((FinishEvent)msg).snapshot.transferStatus);
				notifyDone();
			}
		} else {
			// Any other message is passed on unchanged.
			route(msg);
		}
	}
	
	@Override 
	public final void onActivate() {
		// Activation ends the task as a timeout; after the first report this does nothing.
		endTask(TaskStatus.Timeout);
	}
	
	@Override 
	public final void onResume() {
		// Same as onActivate: resuming ends the task as a timeout.
		endTask(TaskStatus.Timeout);
	}
	
	@Override
	public final void onChildMessage(Message msg) {

	}

	@Override
	public final void onChildDone() {
		
	}

	@Override
	public final void onParentMessage(Message msg) {
		// The next handleTimeout call sees this player and starts the worker.
		if(msg instanceof PlayerAssignedEvent){
			streamer.player.set(((PlayerAssignedEvent)msg).player);
			streamer.videoId.set(((PlayerAssignedEvent)msg).videoId);
		}
	}

	@Override
	public final void onStart() {
		// Only stores the config and announces the start; streaming waits for a player from the
		// parent.
		videoConfig = (VideoStreamingSpec) spec;
		route(new StartEvent());
	}

	@Override
	public final void onFlagChanged(boolean currentStatus) {
		// A set flag counts as a user cancel, which fills in missing times; a cleared flag ends
		// with UnknownError, which does not.
		if(currentStatus){
			endTask(TaskStatus.CancelledUser);
		} else {
			endTask(TaskStatus.UnknownError);
		}
	}

	@Override
	public final void onShutdown() {
		
	}

	@Override
	public final void onChildStopped() {
		
	}
	
	/**
	 * The worker reuses one instance for every post: each post replaces its snapshot, and done is
	 * set only in run's finally block.
	 */
	private final class FinishEvent extends Message {
		
		public boolean done = false;
		public CellMeasurementSnapshot snapshot = null;
		
	}
	
	public final class StartEvent extends Message { 
		
		public StartEvent() { 
		
		} 
		
	}
	
	/**
	 * Sent by the parent to hand over the player and video ID; being static, it can be built
	 * without a task instance.
	 */
	public static final class PlayerAssignedEvent extends Message {
		final YouTubePlayer player;
		final String videoId;
		
		public PlayerAssignedEvent(YouTubePlayer p, String v){
			player = p;
			videoId = v;
		}
	}
	

	/*
	 * Inner class that encapsulates video Streaming logic
	 */
	private final class StreamingWorker implements Runnable{
		//The time of the last state transition
		long startTime;
		//Measurement data structure to where test data is saved 
		CellMeasurement measurement;
		//FinishEvent dispatching 
		private FinishEvent finishEvent = new FinishEvent(); 
		//Reference to the active YouTube player, assigned by the parent
		public AtomicReference<YouTubePlayer> player = new AtomicReference<YouTubePlayer>(); 
		public AtomicReference<String> videoId = new AtomicReference<String>();
		//Monitored player states
		BlockingValue<Boolean> loadedSignal; 
		/**
		 * endedSignal is set when the access phase ends with the first buffering event, or on
		 * failure. loadedSignal is set at the end of playback, on failure, or by handleTimeout at
		 * the limit. run waits on endedSignal first, then on loadedSignal.
		 */
		BlockingValue<Boolean> endedSignal;
		StateMachine stateMachine;
		
		//Buffering events are saved as strings with ; separated timestamps
		private StringBuilder bufferingTimestamps;
		/**
		 * Stall durations in ms, separated by ';' and paired by position with bufferingTimestamps.
		 */
		StringBuilder playbackTimes;
		
		
		
		public StreamingWorker() {
			stateMachine = new StateMachine();
			bufferingTimestamps = new StringBuilder();
			playbackTimes = new StringBuilder();
			measurement = null;
			loadedSignal = new BlockingValue<Boolean>();
			endedSignal = new BlockingValue<Boolean>();
		}
		
		/**
		 * Marks the session invalidated and feeds ERROR, so handleFailure closes the current phase
		 * with status Invalidate and sets both signals. Only the flag changes if the machine is
		 * already in ERROR_STATE or PAUSED_STATE.
		 */
		public final void startStreaming(){
			//Invalidate the session and move the state machine to the error state
			stateMachine.invalidate();
			stateMachine.handleEvent(PlayerEvent.ERROR);
		}
		
		@Override
		public final void run() {
			try{
				// Starts from the task's stored snapshot and stamps the start of the access phase;
				// the first FinishEvent carries this state before the video loads.
				measurement = measurementSnapshot.copy();
				measurement.setInitTimestamp(System.currentTimeMillis());
				finishEvent.snapshot = measurement.snapshot();
				postMessage(finishEvent);
				//Attach the state listeners to the player
				if(player.get() != null){
					player.get().setPlaybackEventListener(new PlaybackListener());
					player.get().setPlayerStateChangeListener(new PlayerStateListener());
				}
				// Access stays UnknownError unless the LOADED event sets it to Ok.
				measurement.setAccessStatus(TaskStatus.UnknownError);
				
				if(loadedSignal == null){
					loadedSignal = new BlockingValue<Boolean>();
				} else {
					loadedSignal.reset();
				}
				
				if(endedSignal == null){
					endedSignal = new BlockingValue<Boolean>();
				} else {
					endedSignal.reset();
				}
				
				synchronized(playerLock){
					log("Loading video ID :" + videoConfig.label);
					if(player.get() != null){
						player.get().loadVideo(videoConfig.label);
					}
				}
				
				try{
					//Wait for the access phase, then for the end of the playback
					endedSignal.awaitValue();
					// The access phase is over; a snapshot not marked done is posted before
					// waiting for the end of playback.
					finishEvent.snapshot = measurement.snapshot();
					postMessage(finishEvent);
					loadedSignal.awaitValue();
				}catch(InterruptedException e){
					// An interruption in PAUSED_STATE, which the ENDED event leads to, is not
					// logged.
					if(stateMachine.state != PlayerState.PAUSED_STATE){
						log("Task Interrupted");
					}
				}
			}catch(IllegalStateException e){
				log("Task couldn't start, player was released, invalidating session");
				// Listener setup or loadVideo failed on a released player; the run is invalidated
				// through an ERROR event.
				startStreaming();
			}finally{
				// Runs on normal, interrupted and failed exits alike, so each of them posts a done
				// FinishEvent that ends the task via onAbort.
				finishEvent.snapshot = measurement.snapshot();
				finishEvent.done = true;
				postMessage(finishEvent);
			}
		}
		
		/**
		 * Tracks the playback phase from listener events and writes timings into measurement.
		 * startTime marks the last transition, so each transition charges now minus startTime to
		 * the phase being left. Every state other than PAUSED_STATE and ERROR_STATE handles ERROR,
		 * which leads to ERROR_STATE.
		 */
		private final class StateMachine {
			
			private int previousState;
			int state; 
			/**
			 * Set by onPaused, overlay errors and startStreaming; it turns failure statuses into
			 * Invalidate instead of UnknownError.
			 */
			private AtomicBoolean invalidated;
			
			/**
			 * Playback (re)starts and the machine enters ENDED_STATE. From PLAYING_STATE, the time
			 * since the first buffering becomes initialBuffering and transfer turns Ok. From
			 * BUFFERING_STATE the stall is recorded: e.g. initTimestamp 0, accessTime 800 and a
			 * stall from 5800 to 6300 append 500 to playbackTimes and 5000 to bufferingTimestamps.
			 */
			private void resumePlayback(){
				previousState = state;
				state = PlayerState.ENDED_STATE;
				final long now = System.currentTimeMillis();
				if(previousState == PlayerState.PLAYING_STATE){
					measurement.setInitialBuffering((int) (now - startTime));
					measurement.setTransferStatus(TaskStatus.Ok);
				}else if (previousState == PlayerState.BUFFERING_STATE){
					if(playbackTimes.length() > 0){
						playbackTimes.append(";");
						bufferingTimestamps.append(";");
					}
					playbackTimes.append(now - startTime);
					bufferingTimestamps.append((startTime-measurement.initTimestamp- (int) measurement.accessTime));
					measurement.setBufferingTime(playbackTimes.toString());
					measurement.setBufferingTimestamps(bufferingTimestamps.toString());
					if(measurement.bufferingPeriods == null) {
						measurement.setBufferingPeriods(1);
					} else {
						int periods = (int) measurement.bufferingPeriods;
						measurement.setBufferingPeriods(periods + 1);
					}
				}
				startTime = now;

			}
			
			/**
			 * Closes the open phase with UnknownError, or with Invalidate once invalidated. The
			 * phase is the access phase from IDLE or LOADED_STATE, playing time from ENDED_STATE,
			 * the stall from BUFFERING_STATE, or initial buffering from PLAYING_STATE. It then
			 * sets both signals so run finishes.
			 */
			private void handleFailure(){
				previousState = state;
				state = PlayerState.ERROR_STATE;
				
				final long time = System.currentTimeMillis();
				if(previousState == PlayerState.LOADED_STATE || previousState == PlayerState.IDLE){
					measurement.setAccessTime((int) (time - measurement.initTimestamp));
					if(invalidated.get()) {
						measurement.setAccessStatus(TaskStatus.Invalidate);
					}else {
						measurement.setAccessStatus(TaskStatus.UnknownError);
					}
				} else if (previousState == PlayerState.ENDED_STATE){
					measurement.setPlayingTime((measurement.playingTime == null ? 0 : (int) measurement.playingTime) + (int) (time - startTime));
					if(invalidated.get()) {
						measurement.setTransferStatus(TaskStatus.Invalidate);
					}else {
						measurement.setTransferStatus(TaskStatus.UnknownError);
					}
					
				} else if(previousState == PlayerState.BUFFERING_STATE){
					if(playbackTimes.length() > 0){
						playbackTimes.append(";");
						bufferingTimestamps.append(";");
					}

					playbackTimes.append(time - startTime);
					bufferingTimestamps.append((startTime-measurement.initTimestamp - (int) measurement.accessTime));
					measurement.setBufferingTime(playbackTimes.toString());
					measurement.setBufferingTimestamps(bufferingTimestamps.toString());
					if(measurement.bufferingPeriods == null) {
						measurement.setBufferingPeriods(1);
					} else {
						int periods = (int) measurement.bufferingPeriods;
						measurement.setBufferingPeriods(periods + 1);
					}
					if(invalidated.get()) {
						measurement.setTransferStatus(TaskStatus.Invalidate);
					}else {
						measurement.setTransferStatus(TaskStatus.UnknownError);
					}
				} else if(previousState == PlayerState.PLAYING_STATE) {
					measurement.setInitialBuffering((int) (time - startTime));
					if(invalidated.get()) {
						measurement.setTransferStatus(TaskStatus.Invalidate);
					}else {
						measurement.setTransferStatus(TaskStatus.UnknownError);
					}
				}
				endedSignal.setValue(true);
				loadedSignal.setValue(true);

			}
			
			private StateMachine(){
				state = PlayerState.IDLE;
				invalidated = new AtomicBoolean(false);
			}
			
			public void invalidate(){
				invalidated.set(true);
			}
			
			public void setErrorCause(final String error){
				measurement.setErrorCode(error);
			}
					
			/**
			 * Events not listed for the current state are ignored, and PAUSED_STATE has no case at
			 * all. The listeners and startStreaming ignore the returned flag.
			 */
			private boolean handleEvent(final int eventId){
				boolean handled = false;
				
				switch(state){
					case PlayerState.IDLE:
						// Only the first LOADED has an effect; a second one from onLoading or
						// onLoaded finds the machine past IDLE.
						if(eventId == PlayerEvent.LOADED) {
							previousState = state;
							state = PlayerState.LOADED_STATE;
							handled = true;	
							
							measurement.setAccessStatus(TaskStatus.Ok);
						} else if(eventId == PlayerEvent.ERROR){
							handleFailure();
							handled = true;	
						}
						break;
						
					case PlayerState.LOADED_STATE:
						if(eventId == PlayerEvent.BUFFERING){
							previousState = state;
							state = PlayerState.PLAYING_STATE;
							handled = true;	
							// Access ends at the first buffering event after the load; startTime
							// now marks the start of initial buffering.
							final long time = System.currentTimeMillis();
							//The access time ends with the first buffering event
							measurement.setAccessTime((int) (time - measurement.initTimestamp));
							endedSignal.setValue(true);
							startTime = time;
						} else if(eventId == PlayerEvent.ERROR){
							handleFailure();
							handled = true;	
						}
						break;
					
					case PlayerState.PLAYING_STATE:
						if(eventId == PlayerEvent.PLAYING){
							resumePlayback();
							
							handled = true;	
							
						} else if(eventId == PlayerEvent.ERROR){
							handleFailure();
							handled = true;	
						} 
						break;
					
					case PlayerState.BUFFERING_STATE:
						if(eventId == PlayerEvent.PLAYING){
							resumePlayback();
							
							handled = true;	
							
						} else if(eventId == PlayerEvent.ERROR){
							handleFailure();
							handled = true;	
						}
						break;
					
					case PlayerState.ENDED_STATE:
						if(eventId == PlayerEvent.BUFFERING){
							previousState = state;
							state = PlayerState.BUFFERING_STATE;
							handled = true;	
							// Entering a stall: the play stretch since startTime is added to
							// playingTime, and transfer is marked Buffering until playback
							// resumes.
							final long time = System.currentTimeMillis();
							measurement.setPlayingTime((measurement.playingTime == null ? 0 : (int) measurement.playingTime) + (int) (time - startTime));
							measurement.setTransferStatus(TaskStatus.Buffering);

							
							startTime = time;
						} else if(eventId == PlayerEvent.ENDED){
							previousState = state;
							state = PlayerState.PAUSED_STATE;
							handled = true;	
							// End of video: the last play stretch is added, and loadedSignal
							// releases run's second wait.
							long now = System.currentTimeMillis();
							if(measurement.playingTime == null) {
								measurement.setPlayingTime((int) (now - startTime));
							}else {
								int playedSoFar = (int) measurement.playingTime;
								measurement.setPlayingTime(playedSoFar + (int) (now - startTime));	
							}
							loadedSignal.setValue(true);
						} else if(eventId == PlayerEvent.ERROR){
							handleFailure();
							handled = true;	
						}
						break;
					
					// Terminal: ERROR_STATE ignores every event.
					case PlayerState.ERROR_STATE:
					
						break;
				
				}
				
				
				return handled;
			}
			
		}
		
		private final class PlaybackListener implements PlaybackEventListener{

			@Override
			public final void onBuffering(boolean isBuffering) {
				// false means buffering stopped, which is handled the same as onPlaying.
				if(isBuffering){
					stateMachine.handleEvent(PlayerEvent.BUFFERING);
        		}else{
        			stateMachine.handleEvent(PlayerEvent.PLAYING);
        		}
			}

			@Override
			public final void onPaused() {
				// Pausing is treated as an invalidating error, with the overlay reason recorded as
				// the cause.
				stateMachine.invalidate();
        		stateMachine.setErrorCause(ErrorReason.UNAUTHORIZED_OVERLAY.toString());
        		stateMachine.handleEvent(PlayerEvent.ERROR);
			}

			@Override
			public final void onPlaying() {
        		stateMachine.handleEvent(PlayerEvent.PLAYING);
			}

			@Override
			public final void onSeekTo(int positionMillis) {

			}

			@Override
			public final void onStopped() {
				stateMachine.handleEvent(PlayerEvent.ENDED);
			}
			
		}
		
		private final class PlayerStateListener implements PlayerStateChangeListener{

			@Override
			public final void onAdStarted() {
				
			}

			@Override
			public final void onError(ErrorReason reason) {
				
				// Only the overlay reason invalidates; other errors end with UnknownError.
				if(reason == ErrorReason.UNAUTHORIZED_OVERLAY){
					stateMachine.invalidate();
				}
				stateMachine.setErrorCause(reason.toString());
        		stateMachine.handleEvent(PlayerEvent.ERROR);
			}

			@Override
			public final void onLoaded(String loadedVideoId) {
				stateMachine.handleEvent(PlayerEvent.LOADED);
			}

			@Override
			public final void onLoading() {
				stateMachine.handleEvent(PlayerEvent.LOADED);
			}

			@Override
			public final void onVideoEnded() {
				// onVideoEnded and onStopped both send ENDED, which acts only in ENDED_STATE.
				stateMachine.handleEvent(PlayerEvent.ENDED);
			}

			@Override
			public final void onVideoStarted() {
			}
			
		}
		
		
	}
	
	/**
	 * Event codes passed to StateMachine.handleEvent.
	 */
	static final class PlayerEvent{
		public final static int LOADED = 1;
		public final static int BUFFERING = 2;
		public final static int ERROR = 3;
		public final static int PLAYING = 4;
		public final static int ENDED = 5;
		
		private final static int[] EVENT_VALUES = {LOADED, BUFFERING, ERROR, PLAYING, ENDED};

	}
	
	/**
	 * State codes for StateMachine.state: ENDED_STATE is the state held while playback runs, and
	 * PAUSED_STATE the one after the video ends.
	 */
	static final class PlayerState{
		public final static int IDLE = 1;
		public final static int LOADED_STATE = 2;
		public final static int PLAYING_STATE = 3;
		public final static int PAUSED_STATE = 4;
		public final static int BUFFERING_STATE = 5;
		public final static int ENDED_STATE = 6;
		public final static int ERROR_STATE = 7;
		
		private final static int[] STATE_VALUES = {IDLE, LOADED_STATE, PLAYING_STATE, 
												   PAUSED_STATE, BUFFERING_STATE, ENDED_STATE,
												   ERROR_STATE};
	}
	
}
