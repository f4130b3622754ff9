/*
 * Shows a dialog with the location of a feedback report: a title, an Ok control that dismisses it,
 * and a FeedbackMapFragment for the report placed in MapContainer. The map is only added when
 * Google Play services are neither missing nor invalid.
 */
package ch.dorlevan.nxdroid.app.ui.feedback.fragments.summary.position;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.lib.reports.UserFeedbackReport;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public final class FeedbackPositionDialog extends DialogFragment
{
    private UserFeedbackReport report;
    private FeedbackMapFragment mapFragment;

    public static FeedbackPositionDialog newInstance(final UserFeedbackReport report)
    {
        final FeedbackPositionDialog dialog = new FeedbackPositionDialog();
        dialog.report = report;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        // The style must be set before super.onCreateDialog builds the dialog; on Lollipop and
        // later this picks the Material light alert dialog theme, and earlier versions keep the
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog_Alert);
        }

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup parent,
                             final Bundle savedInstanceState)
    {
        // With a non-null parent the layout is attached to it and parent is returned; with a null
        // parent the inflated root itself is returned.
        final View view = inflater.inflate(R.layout.feedback_report_position_fragment,
                                            parent);

        // Assumes the fragment is shown as a dialog, so getDialog has already been created before
        // this view.
        this.getDialog().setTitle(getString(R.string.position));

        final ViewGroup confirmContainer = (ViewGroup)view.findViewById(R.id.Ok);
        confirmContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Other statuses, such as an update being required, still add the map; the status is
        // queried twice.
        if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) != ConnectionResult.SERVICE_INVALID &&
           GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) != ConnectionResult.SERVICE_MISSING) {
            // Runs in onActivityCreated, so MapContainer is already in the view hierarchy when the
            // transaction replaces its contents.
            this.mapFragment = FeedbackMapFragment.newInstance(this.report);
            getChildFragmentManager().beginTransaction()
                                                 .replace(R.id.MapContainer,
                                                    this.mapFragment)
                                                 .commit();
        }
    }
}
