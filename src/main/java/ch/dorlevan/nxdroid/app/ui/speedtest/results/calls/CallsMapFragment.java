package ch.dorlevan.nxdroid.app.ui.speedtest.results.calls;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.reports.CallReport;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.i;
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

public final class CallsMapFragment extends i implements com.google.android.gms.maps.e {
	 
	 private List<CallReport> reports;
	 private com.google.android.gms.maps.c map;
	 
	 private DateFormat dateFormat;
	 
	 public CallsMapFragment() {
		 reports = null;
		 this.dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
		 
		 // Map options go into the arguments bundle under "MapOptions" in the constructor, so
		 // every instance has them, including a recreated one.
		 GoogleMapOptions opts = new GoogleMapOptions();
		 opts.c(false);
		 opts.d(false);
		 opts.e(false);
		 Bundle bundle = new Bundle();
		 bundle.putParcelable("MapOptions", opts);
		 
		 super.setArguments(bundle);
		}
	 
	 @Override
	 public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle)
	 {
		 a(this);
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
	public final void a(com.google.android.gms.maps.c googlemap) {
		this.map = googlemap;
		
		com.google.android.gms.maps.c currentMap = this.map;
        if(currentMap != null)
        {
            currentMap.d().a();
            currentMap.b();
            currentMap.a(true);
            currentMap.a(new CallsInfoWindowAdapter(this));
        }
        
        // Without reports, as after recreation, no markers are added. The first report's position
        // is used only when both coordinates are present.
        if(this.reports != null && this.map != null)
        {
        	this.map.b();
        	
        	if(reports.size() > 0){
    			CallReport rep = reports.get(0);
    			if(rep.getLocation().getLatitude() != null && rep.getLocation().getLongitude() != null){
            		LatLng pos = new LatLng(rep.getLocation().getLatitude(), rep.getLocation().getLongitude());
    				this.map.a(com.google.android.gms.maps.b.b(pos));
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
                options.a(pos);
                // Marker text holds the call timestamp and an outcome line. Only retainability Ok
                // counts as successful; null or anything else is shown as failed. Access status is
                // not checked here.
                options.c = com.google.android.gms.maps.model.b.a(R.drawable.map_event);
                options.a = this.dateFormat.format(new Date (t.getTimestamp()));
                if(t.getRetainabilityStatus()!= null && t.getRetainabilityStatus() == Types.RetainabilityStatus.Ok)
                	options.b = getString(R.string.successful_call);
                else
                	options.b = getString(R.string.failed_call);
                this.map.a(options);
     
    		}
        }
	}

}
