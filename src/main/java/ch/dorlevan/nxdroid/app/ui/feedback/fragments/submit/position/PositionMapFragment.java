/*
 * Shows a Google map inside the position picker dialog and keeps the last point the user taps in
 * selectedPosition, which PositionPickerDialog reads when the user confirms. The constructor fixes
 * the map options before the fragment is attached, and onCreateView asks for the map
 * asynchronously. onMapReady then wires two listeners: one centers the camera on the first
 * location fix, and the other places a single marker where the user taps.
 */
package ch.dorlevan.nxdroid.app.ui.feedback.fragments.submit.position;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.icons.PermissionChecks;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DecimalFormat;

public final class PositionMapFragment extends SupportMapFragment implements OnMapReadyCallback {

    /**
     * Last tapped point, or null until the first tap; the picker dialog reads it directly, so a
     * confirm without a tap yields null.
     */
    LatLng selectedPosition = null;
    /**
     * Set after the first location fix so that later fixes no longer pull the camera away from
     * where the user has panned.
     */
    boolean locationFound = false;


    public PositionMapFragment() {
        super();

        GoogleMapOptions googleMapOptions = new GoogleMapOptions();
        googleMapOptions.compassEnabled(false);
        googleMapOptions.zOrderOnTop(true);
        googleMapOptions.tiltGesturesEnabled(false);
        googleMapOptions.rotateGesturesEnabled(false);
        googleMapOptions.zoomControlsEnabled(false);

        // The options travel as fragment arguments under the key SupportMapFragment reads them
        // from, so they must be set here, before the fragment creates its map.
        Bundle bundle = new Bundle();
        bundle.putParcelable("MapOptions",  googleMapOptions);

        super.setArguments(bundle);
    }

    /**
     * Returns a new PositionMapFragment instance.
     */
    public static PositionMapFragment newInstance() {
        return new PositionMapFragment();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        getMapAsync(this);
        
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final void onMapReady(final GoogleMap map) {
        map.getUiSettings().setMapToolbarEnabled(false);
        map.clear();


        // center to current pos (will only center for first call)
        map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                if (!locationFound) {
                    double lat = location.getLatitude();
                    double lon = location.getLongitude();
                    LatLng loc = new LatLng(lat, lon);

                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 15f));
                    locationFound = true;
                }
            }
        });
        // Enabling the my-location layer needs the fine location permission; without it neither
        // the button nor the location changes that feed the listener above appear.
        if (PermissionChecks.hasFineLocationPermission(getActivity().getApplicationContext())) {
            map.setMyLocationEnabled(true); // show current position button
        }

        GoogleMap.OnMapClickListener clickListener = new GoogleMap.OnMapClickListener() {
            
            @Override
            public void onMapClick(LatLng point) {
                MarkerOptions marker = new MarkerOptions();
                marker.position(point);

                marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_feedback));

                // Up to four decimals without trailing zeros: latitude 46.51234567 becomes
                // "46.5123" and 7.0 becomes "7".
                DecimalFormat decimalFormat = new DecimalFormat("0.####");
                String str = decimalFormat.format(point.latitude) + " : " + decimalFormat.format(point.longitude);
                marker.title(str);

                // Clearing first keeps at most one marker on the map, so the previous pick
                // disappears.
                map.clear();
                map.animateCamera(CameraUpdateFactory.newLatLng(point));
                map.addMarker(marker);

                selectedPosition = point;
            }
        };
        

        map.setOnMapClickListener(clickListener);


    }




}
