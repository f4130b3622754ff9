/*
 * Dialog that hosts a PositionMapFragment and hands the picked point back to a target fragment
 * through OnPositionPickedListener. newInstance stores the target, and onActivityCreated adds the
 * map only when Google Play services reports success. Both buttons end in submitSelection, which
 * reports either the map's selectedPosition or null and then dismisses the dialog.
 */
package ch.dorlevan.nxdroid.app.ui.feedback.fragments.submit.position;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bo.com.viva.velocimetro.R;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;

public final class PositionPickerDialog extends DialogFragment {

    private PositionMapFragment mapFragment;
    private Fragment targetFragment;
    private boolean cancelled = false;


    public static PositionPickerDialog newInstance(Fragment fragment) {
        PositionPickerDialog fragm = new PositionPickerDialog();
        fragm.targetFragment = fragment;
        return fragm;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
            // The style must be set before super.onCreateDialog builds the dialog, otherwise the
            // Material alert theme is not applied; older platform versions keep the default theme.
            setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog_Alert);
        }
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.feedback_map_position_picker_fragment, container);

        this.getDialog().setTitle(getResources().getString(R.string.select_position));

        ViewGroup submitButton = (ViewGroup) rootView.findViewById(R.id.Ok);
        ViewGroup cancelButton = (ViewGroup) rootView.findViewById(R.id.Cancel);

        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitSelection();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Marking the dialog cancelled makes submitSelection report null even if a point
                // was tapped.
                cancelled = true;
                submitSelection();
            }
        });
        return rootView;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A recreated dialog has lost the target newInstance set: it is the fragment whose child
        // manager shows the dialog.
        if (targetFragment == null) {
            targetFragment = getParentFragment();
        }
        // Without Play services no map fragment is created, which leaves mapFragment null so that
        // either button reports null.
        int checkResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

        if (checkResult == ConnectionResult.SUCCESS) {

            mapFragment = PositionMapFragment.newInstance();

            // The map goes into the dialog's child fragment manager so it lives and dies with the
            // dialog.
            getChildFragmentManager().beginTransaction()
                                                .replace(R.id.MapContainer, mapFragment)
                                                .commit();

        }

    }

    public void submitSelection() {

        // Null is reported when there is no map or the user cancelled, and also through
        // selectedPosition when no point was tapped. The target must implement
        // OnPositionPickedListener, otherwise the cast throws.
        if(mapFragment == null || cancelled) {
            ((OnPositionPickedListener) targetFragment).onPositionPicked(null);
        } else {
            ((OnPositionPickedListener) targetFragment).onPositionPicked(mapFragment.selectedPosition);
        }
        dismiss();
    }


    /**
     * Implemented by the target fragment to receive the picked position, or null if none was picked.
     */
    public interface OnPositionPickedListener {
        public void onPositionPicked(LatLng pos);

    }
}
