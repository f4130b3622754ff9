/*
 * Holds the fixed map position and timestamp that every report marker gives to the clustering
 * library; subclasses add the report data that the renderer reads.
 */
package ch.dorlevan.nxdroid.app.ui.map.cluster;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class BaseReportItem implements ClusterItem {
    protected LatLng position;
    protected long timestamp;

    /**
     * Latitude and longitude arrive as primitives, so callers must deal with null coordinates
     * first; the loader skips reports whose location lacks either value.
     */
    public BaseReportItem (double latitude, double longitude, long t) {
        position = new LatLng(latitude, longitude);
        timestamp = t;
    }

    @Override
    public final LatLng getPosition() {
        return position;
    }

    /**
     * The report's time, short date and short time in the default locale. The renderer sets the
     * marker texts itself.
     */
    @Override
    public String getTitle() {
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        return dateFormat.format(new Date(timestamp)) + " " + timeFormat.format(new Date(timestamp));
    }

    @Override
    public String getSnippet() {
        return null;
    }
}
