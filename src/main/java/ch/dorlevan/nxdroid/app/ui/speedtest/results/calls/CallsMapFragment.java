/*
 * Shows a list of call reports as markers on a Google map. The constructor sets map options with
 * compass, tilt and rotate turned off as the fragment arguments under "MapOptions"; the factory
 * sets the reports. onCreateView asks for the map asynchronously, and onMapReady sets it up,
 * centres the camera on the first report and adds a marker for each report with both coordinates.
 * Each marker is titled with the report's time and carries a success or failure snippet. The
 * reports must be set before the map is ready, since only onMapReady reads them.
 */
package ch.dorlevan.nxdroid.app.ui.speedtest.results.calls;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.reports.CallReport;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Map detail for calls test result
 */

public final class CallsMapFragment extends SupportMapFragment implements com.google.android.gms.maps.OnMapReadyCallback {
	 
	 private List<CallReport> reports;
	 private com.google.android.gms.maps.GoogleMap map;
	 
	 private DateFormat dateFormat;
	 
	 public CallsMapFragment() {
		 reports = null;
		 this.dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
		 
		 GoogleMapOptions opts = new GoogleMapOptions();
		 opts.compassEnabled(false);
		 opts.tiltGesturesEnabled(false);
		 opts.rotateGesturesEnabled(false);
		 Bundle bundle = new Bundle();
		 bundle.putParcelable("MapOptions", opts);
		 
		 // The options are passed as fragment arguments under the key "MapOptions" before the
		 // fragment is attached.
		 super.setArguments(bundle);
		}
	 
	 @Override
	 public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle)
	 {
		 // The request is made before the view exists; onMapReady is called back later with the
		 // map.
		 getMapAsync(this);
	     return super.onCreateView(layoutInflater, viewGroup, bundle);
	 }

	 /**
		 * Factory for the fragment showing the given reports
		 */
	    public static CallsMapFragment newInstance(List<CallReport> reports) {
	        CallsMapFragment mp = new CallsMapFragment();
	        mp.reports = reports;
	        return mp;
	    }

	
	@Override
	public final void onMapReady(com.google.android.gms.maps.GoogleMap googlemap) {
		this.map = googlemap;
		
		com.google.android.gms.maps.GoogleMap currentMap = this.map;
        if(currentMap != null)
        {
            currentMap.getUiSettings().setMapToolbarEnabled(false);
            // Removes markers left from any earlier callback before new ones are added.
            currentMap.clear();
            currentMap.setMyLocationEnabled(true);
            currentMap.setInfoWindowAdapter(new CallsInfoWindowAdapter(this));
        }
        
        if(this.reports != null && this.map != null)
        {
        	this.map.clear();
        	
        	// The camera moves to the first report at zoom 15 only if that report has both
        	// coordinates; otherwise it is left as it is.
        	if(reports.size() > 0){
    			CallReport rep = reports.get(0);
    			if(rep.getLocation().getLatitude() != null && rep.getLocation().getLongitude() != null){
            		LatLng pos = new LatLng(rep.getLocation().getLatitude(), rep.getLocation().getLongitude());
    				this.map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(pos, 15f));
    			}
    		}
        	
            Iterator i = this.reports.iterator();
            
            while(i.hasNext()) {
    			CallReport t = (CallReport) i.next();
    			
    			// Reports without a position get no marker
    			if(t.getLocation().getLatitude() == null || t.getLocation().getLongitude() == null)
    				continue;
    			
            	MarkerOptions options = new MarkerOptions();
                LatLng pos = new LatLng(t.getLocation().getLatitude(), t.getLocation().getLongitude());
                options.position(pos);
                options.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.map_event));
                options.title(this.dateFormat.format(new Date (t.getTimestamp())));
                // Only Ok counts as success; null or any other status gives the failed snippet,
                // and the access status is not looked at here.
                if(t.getRetainabilityStatus()!= null && t.getRetainabilityStatus() == Types.RetainabilityStatus.Ok)
                	options.snippet(getString(R.string.successful_call));
                else
                	options.snippet(getString(R.string.failed_call));
                this.map.addMarker(options);
     
    		}
        }
	}

}
