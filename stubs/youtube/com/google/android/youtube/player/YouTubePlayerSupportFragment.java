// Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment (not served): a support Fragment that hands out a LocalYouTubePlayer and shows its state in a TextView.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private String developerKey;
	private YouTubePlayer.OnInitializedListener pendingListener;
	private TextView screen;
	private LocalYouTubePlayer player;

	public static YouTubePlayerSupportFragment newInstance() {
		return new YouTubePlayerSupportFragment();
	}

	/** The answer arrives later on the main Looper, once the fragment has its view. */
	@Override
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener cannot be null");
		}
		this.developerKey = developerKey;
		this.pendingListener = listener;
		if (screen != null) {
			connect();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout frame = new FrameLayout(inflater.getContext());
		frame.setBackgroundColor(Color.BLACK);
		screen = new TextView(inflater.getContext());
		screen.setGravity(Gravity.CENTER);
		screen.setTextColor(Color.WHITE);
		frame.addView(screen, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if (player != null) {
			player.attachScreen(screen);
		}
		connect();
		return frame;
	}

	@Override
	public void onDestroyView() {
		if (player != null) {
			player.attachScreen(null);
		}
		screen = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		pendingListener = null;
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	private void connect() {
		final YouTubePlayer.OnInitializedListener listener = pendingListener;
		if (listener == null) {
			return;
		}
		pendingListener = null;
		final String key = developerKey;
		handler.post(() -> {
			if (key == null || key.trim().isEmpty()) {
				listener.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
				return;
			}
			boolean restored = player != null;
			if (player == null) {
				player = new LocalYouTubePlayer();
			}
			player.attachScreen(screen);
			listener.onInitializationSuccess(this, player, restored);
		});
	}
}
