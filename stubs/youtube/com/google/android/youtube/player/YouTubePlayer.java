// Stand-in for the YouTube Android Player API's YouTubePlayer (com.google.android.youtube.player, not served): the player interface and its nested listener/enum types.
package com.google.android.youtube.player;

public interface YouTubePlayer {

	void setPlayerStyle(PlayerStyle style);

	void setPlaybackEventListener(PlaybackEventListener listener);

	void setPlayerStateChangeListener(PlayerStateChangeListener listener);

	/** Loads the video and starts playing it once loaded. */
	void loadVideo(String videoId);

	int getCurrentTimeMillis();

	int getDurationMillis();

	enum PlayerStyle {
		DEFAULT,
		MINIMAL,
		CHROMELESS
	}

	enum ErrorReason {
		EMPTY_PLAYLIST,
		INTERNAL_ERROR,
		NETWORK_ERROR,
		UNAUTHORIZED_OVERLAY,
		UNKNOWN
	}

	/** Whatever can hand out a player (the player fragment). */
	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	interface PlaybackEventListener {
		void onPlaying();

		void onPaused();

		void onStopped();

		void onBuffering(boolean isBuffering);

		void onSeekTo(int newPositionMillis);
	}

	interface PlayerStateChangeListener {
		void onLoading();

		void onLoaded(String videoId);

		void onAdStarted();

		void onVideoStarted();

		void onVideoEnded();

		void onError(ErrorReason reason);
	}
}
