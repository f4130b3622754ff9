// Stand-in for the YouTube Android Player API's YouTubeInitializationResult (not served): why a player could or could not be handed out.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
	SUCCESS,
	DEVELOPER_KEY_INVALID
}
