package ch.dorlevan.nxdroid.app.ui.feedback.fragments.submit.position;

import android.location.Location;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.icons.PermissionChecks;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.c;
import com.google.android.gms.maps.e;
import com.google.android.gms.maps.i;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.google.android.gms.maps.t;

import java.text.DecimalFormat;

public final class PositionMapFragment extends i implements e {

    LatLng selectedPosition = null;
    boolean locationFound = false;


    public PositionMapFragment() {
        super();

        GoogleMapOptions googleMapOptions = new GoogleMapOptions();
        googleMapOptions.c(false);
        googleMapOptions.a(true);
        googleMapOptions.d(false);
        googleMapOptions.e(false);
        googleMapOptions.b(false);

        Bundle bundle = new Bundle();
        bundle.putParcelable("MapOptions",  googleMapOptions);

        super.setArguments(bundle);
    }

    /**
     * Returns a new PositionMapFragment instance.
     */
    public static PositionMapFragment newInstance() {
        PositionMapFragment fragment = new PositionMapFragment();
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        a(this);
        
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final void a(final c map) {
        map.d().a();
        map.b();


        // center to current pos (will only center for first call)
        map.a(new c.f() {
            @Override
            public void a(Location location) {
                if (!locationFound) {
                    double lat = location.getLatitude();
                    double lon = location.getLongitude();
                    LatLng loc = new LatLng(lat, lon);

                    map.a(com.google.android.gms.maps.b.b(loc));
                    locationFound = true;
                }
            }
        });
        if (PermissionChecks.hasFineLocationPermission(getActivity().getApplicationContext())) {
            map.a(true); // show current position button
        }

        c.c_2 clickListener = new c.c_2() {
            
            @Override
            public void a(LatLng point) {
                MarkerOptions marker = new MarkerOptions();
                marker.a(point);

                marker.c = com.google.android.gms.maps.model.b.a(R.drawable.map_feedback);

                DecimalFormat decimalFormat = new DecimalFormat("0.####");
                String str = decimalFormat.format(point.a) + " : " + decimalFormat.format(point.b);
                marker.a = str;

                map.b();
                map.b(com.google.android.gms.maps.b.a(point));
                map.a(marker);

                selectedPosition = point;
            }
        };
        

        try {
            map.a.a(new t(clickListener));
        } catch (RemoteException ex) {
            throw new RuntimeRemoteException(ex);
        }


    }




}
