// Stand-in for the YouTube player behind YouTubePlayerSupportFragment (not served): keeps the listeners, runs a local video clock and walks them through the player's callbacks in order on the main Looper.
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

final class LocalYouTubePlayer implements YouTubePlayer {

	/** Length given to every loaded video; there is no stream to read a real one from. */
	static final int VIDEO_LENGTH_MILLIS = 30000;
	/** Time between onLoading and onLoaded. */
	static final int LOAD_MILLIS = 300;
	/** Initial buffering between onLoaded and the first played frame. */
	static final int BUFFER_MILLIS = 700;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private TextView screen;
	private PlayerStyle style = PlayerStyle.DEFAULT;
	private PlaybackEventListener playbackListener;
	private PlayerStateChangeListener stateListener;
	/** Bumped by every load and by release, so steps of an older load drop out. */
	private int generation;
	private boolean released;
	private String videoId;
	private int durationMillis;
	private int positionMillis;
	/** Uptime at which the current playing stretch started, -1 while not playing. */
	private long playingSinceUptime = -1;

	@Override
	public synchronized void setPlayerStyle(PlayerStyle style) {
		checkNotReleased();
		this.style = style != null ? style : PlayerStyle.DEFAULT;
	}

	@Override
	public synchronized void setPlaybackEventListener(PlaybackEventListener listener) {
		checkNotReleased();
		playbackListener = listener;
	}

	@Override
	public synchronized void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
		checkNotReleased();
		stateListener = listener;
	}

	@Override
	public void loadVideo(final String videoId) {
		final int gen;
		synchronized (this) {
			checkNotReleased();
			gen = ++generation;
			this.videoId = videoId;
			durationMillis = 0;
			positionMillis = 0;
			playingSinceUptime = -1;
		}
		step(gen, 0, () -> {
			show("Loading " + videoId);
			PlayerStateChangeListener states = states();
			if (states != null) states.onLoading();
		});
		step(gen, LOAD_MILLIS, () -> {
			PlayerStateChangeListener states = states();
			if (videoId == null || videoId.trim().isEmpty()) {
				synchronized (this) {
					generation++;
				}
				show("Cannot load an empty video id");
				if (states != null) states.onError(ErrorReason.INTERNAL_ERROR);
				return;
			}
			synchronized (this) {
				durationMillis = VIDEO_LENGTH_MILLIS;
			}
			if (states != null) states.onLoaded(videoId);
			show("Buffering " + videoId);
			PlaybackEventListener playback = playback();
			if (playback != null) playback.onBuffering(true);
		});
		step(gen, LOAD_MILLIS + BUFFER_MILLIS, () -> {
			synchronized (this) {
				playingSinceUptime = SystemClock.uptimeMillis();
			}
			PlaybackEventListener playback = playback();
			if (playback != null) playback.onBuffering(false);
			PlayerStateChangeListener states = states();
			if (states != null) states.onVideoStarted();
			show("Playing " + videoId);
			if (playback != null) playback.onPlaying();
		});
		step(gen, LOAD_MILLIS + BUFFER_MILLIS + VIDEO_LENGTH_MILLIS, () -> {
			synchronized (this) {
				positionMillis = durationMillis;
				playingSinceUptime = -1;
			}
			show("Ended " + videoId);
			PlayerStateChangeListener states = states();
			if (states != null) states.onVideoEnded();
			PlaybackEventListener playback = playback();
			if (playback != null) playback.onStopped();
		});
	}

	@Override
	public synchronized int getCurrentTimeMillis() {
		checkNotReleased();
		if (playingSinceUptime < 0) {
			return positionMillis;
		}
		long played = positionMillis + (SystemClock.uptimeMillis() - playingSinceUptime);
		return (int) Math.min(durationMillis, played);
	}

	@Override
	public synchronized int getDurationMillis() {
		checkNotReleased();
		return durationMillis;
	}

	/** Gives the player the view it draws its state on (null when the fragment's view is gone). */
	void attachScreen(TextView screen) {
		this.screen = screen;
	}

	/** Called when the owning fragment goes away: pending callbacks are dropped and later calls fail. */
	synchronized void release() {
		released = true;
		generation++;
		playingSinceUptime = -1;
		playbackListener = null;
		stateListener = null;
	}

	private void checkNotReleased() {
		if (released) {
			throw new IllegalStateException("This YouTubePlayer has been released");
		}
	}

	private synchronized boolean isCurrent(int gen) {
		return !released && gen == generation;
	}

	private synchronized PlayerStateChangeListener states() {
		return stateListener;
	}

	private synchronized PlaybackEventListener playback() {
		return playbackListener;
	}

	private void step(final int gen, long delayMillis, final Runnable action) {
		handler.postDelayed(() -> {
			if (isCurrent(gen)) {
				action.run();
			}
		}, delayMillis);
	}

	private void show(String text) {
		TextView view = screen;
		if (view != null) {
			view.setText(style == PlayerStyle.CHROMELESS ? text : text + "  [" + style + "]");
		}
	}
}
