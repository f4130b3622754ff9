/*
 * Shows the user id and client id held in the NxDroid shared server configuration, and keeps them
 * current while the fragment is started. onCreateView looks up the views, and refreshDisplay fills
 * them on each resume. A listener registered in onStart and removed in onStop repeats the refresh
 * whenever a configuration refresh ends. The Handler built in onStart carries that refresh back to
 * the thread that started the fragment.
 */
package ch.dorlevan.nxdroid.app.ui.selfcare.userinfo;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.ServerConfiguration;
import ch.dorlevan.nxdroid.lib.events.listener.ServerCommListener;

public final class UserInfoFragment extends Fragment  {
	/**
	 * Set in onCreateView; refreshDisplay does nothing while this is null, so a call that arrives
	 * before the views exist has no effect.
	 */
	private Resources resources;
	private TextView userIdView;
	private TextView clientIdView;
	/**
	 * Non-null only between onStart and onStop, and a new instance is created on each start.
	 */
	private ConfigListener configListener;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.user_info_fragment, container, false);
		this.userIdView = (TextView) rootView.findViewById(R.id.UserId);
		this.clientIdView = (TextView) rootView.findViewById(R.id.ClientId);

		this.resources = getResources();

		return rootView;
	}

	@Override
	public final void onResume() {
		super.onResume();

		this.refreshDisplay();
	}

    @Override
    public final void onStart() {
        super.onStart();
        NxDroid nxDroid = NxDroid.sharedInstance();
        // new Handler() binds to the current thread's looper, which for lifecycle callbacks is the
        // main thread, so the listener's posts run there.
        this.configListener = new ConfigListener(new Handler());
        nxDroid.addServerCommListener(this.configListener);
    }

    @Override
    public final void onStop() {
        super.onStop();
        NxDroid nxDroid = NxDroid.sharedInstance();
        // Removes the same instance added in onStart, so configuration events stop triggering
        // refreshes after the fragment stops.
        nxDroid.removeServerCommListener(this.configListener);
        this.configListener = null;
    }

    public final void refreshDisplay() {
		NxDroid nxDroid = NxDroid.sharedInstance();
		ServerConfiguration serverConfiguration = nxDroid.getServerConfiguration();
		// A non-null resources also signals that the text views have been looked up.
		if(this.resources != null) {
			String userId = serverConfiguration.getUserId();
			// A missing user id shows the empty_tag string, and a missing client id below shows
			// not_registered.
			if(userId == null) {
				userId = this.resources.getString(R.string.empty_tag);
			}

			String clientId = serverConfiguration.getClientId();
			if(clientId == null) {
				clientId = this.resources.getString(R.string.not_registered);
			}

			this.userIdView.setText(userId);
			this.clientIdView.setText(clientId);
		}
	}

    private final class ConfigListener extends ServerCommListener {
        private Handler handler;

        public ConfigListener(Handler handler) {
           this.handler = handler;
        }
        @Override
        public final void onRefreshingConfigurationStart() {
            // do nothing
        }

        @Override
        public final void onRefreshingConfigurationEnd() {
            // we have to switch back to UI Thread to modify the display
            handler.post(new Runnable() {
               @Override
               public final void run() {
                  refreshDisplay();
               }
            });
        }

        @Override
        public final void onPacketUploadStart() {
            // do nothing
        }

        @Override
        public final void onPacketUploadEnd() {
            // do nothing
        }

        @Override
        public final void onJobListChange() {
            // do nothing
        }

   }

}
