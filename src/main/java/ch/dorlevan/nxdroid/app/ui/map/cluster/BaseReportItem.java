package ch.dorlevan.nxdroid.app.ui.map.cluster;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public abstract class BaseReportItem implements ClusterItem {
    protected LatLng position;
    protected long timestamp;

    /**
     * Subclasses pass the timestamp to Date, so it is in milliseconds since the epoch.
     */
    public BaseReportItem (double latitude, double longitude, long t) {
        position = new LatLng(latitude, longitude);
        timestamp = t;
    }

    @Override
    public final LatLng getPosition() {
        return position;
    }
}
