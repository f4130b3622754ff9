package ch.dorlevan.nxdroid.app.ui.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

/**
 * Display errors that are related to google play services.
 */
public final class ErrorFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.map_error_view, container, false);

        TextView errorText = (TextView) rootView.findViewById(R.id.Text);

        String msg;
        // Code 2 gets the unsupported text. Every other value, including the default 0, gets the
        // update text naming this app.
        if (errorCode == 2) {
            msg = getString(R.string.common_google_play_services_unsupported_text);
        } else {
            msg = getString(R.string.common_google_play_services_update_text, getAppName(this.getContext()));
        }
        errorText.setText(msg);

        return rootView;
    }

    /**
     * Get the name of the application.
     *
     * @param context   your contexts, never null.
     * @return the app name, never null.
     */
    private static String getAppName(Context context) {
        final PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = null;
        try {
            // Any failure in the lookup leaves ai null.
            ai = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (final Exception e) {
            // fall back to the default name below
        }
        // Falls back to "Unknown" so the message always has a name to show.
        return ai != null ? (String) pm.getApplicationLabel(ai) : "Unknown";
    }

    // error code
    private int errorCode;

}
