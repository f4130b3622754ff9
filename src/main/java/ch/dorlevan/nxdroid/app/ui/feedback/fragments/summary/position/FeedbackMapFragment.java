/*
 * Shows one feedback report's location on a Google map as a single custom-icon marker. The
 * marker's info window lists the report's date, time and feedback type label. The constructor
 * fixes the map options in the fragment arguments, newInstance attaches the report, onCreateView
 * requests the map asynchronously, and onMapReady does all the drawing once the map exists. The
 * report lives only in a field, so a fragment rebuilt by the system without newInstance has no
 * report and shows a bare map.
 */
package ch.dorlevan.nxdroid.app.ui.feedback.fragments.summary.position;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.ui.feedback.fragments.summary.FeedbackReportFormatter;
import ch.dorlevan.nxdroid.lib.reports.UserFeedbackReport;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DateFormat;
import java.util.Locale;

public final class FeedbackMapFragment extends SupportMapFragment implements OnMapReadyCallback
{
    private SurfaceView mapView;
    private GoogleMap map;
    private UserFeedbackReport report = null;
    private DateFormat dateFormat;
    private DateFormat timeFormat;

    /**
     * Builds the map fragment with its map options passed as arguments
     */
    public FeedbackMapFragment()
    {
        super();
        // Compass, tilt and rotation are disabled; because the options go into the argument bundle
        // built below, every instance made through this constructor gets them.
        GoogleMapOptions mapOptions = new GoogleMapOptions();
        mapOptions.compassEnabled(false);
        mapOptions.tiltGesturesEnabled(false);
        mapOptions.rotateGesturesEnabled(false);

        // The marker title uses these short default-locale formats, built once per fragment.
        this.dateFormat = DateFormat.getDateInstance(DateFormat.SHORT,
                                                     Locale.getDefault());
        this.timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT,
                                                     Locale.getDefault());

        final Bundle bundle = new Bundle();
        bundle.putParcelable("MapOptions", mapOptions);

        // Set in the constructor, before the fragment is attached, which Fragment.setArguments
        // requires.
        super.setArguments(bundle);
    }

    public static FeedbackMapFragment newInstance(final UserFeedbackReport report)
    {
        final FeedbackMapFragment fragment = new FeedbackMapFragment();
        // Held only in this field; it is not put into the arguments or the saved instance state.
        fragment.report = report;
        return fragment;
    }

    @Override
    public void onHiddenChanged(final boolean hidden)
    {
        if(this.mapView != null)
        {
            this.mapView.setVisibility(hidden
                                  ? View.INVISIBLE
                                  : View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater paramLayoutInflater,
                             final ViewGroup paramViewGroup,
                             final Bundle paramBundle)
    {
       // Registers this fragment as the callback before the superclass builds the map view;
       // onMapReady runs once the map is available.
       getMapAsync(this);
       return super.onCreateView(paramLayoutInflater, paramViewGroup, paramBundle);
    }

    @Override
    public void onMapReady(final GoogleMap googleMap)
    {
        this.map = googleMap;

        if (this.map != null) {
            this.map.clear();

            // Returning null from getInfoWindow keeps the default window frame, and
            // getInfoContents fills it with the map_info_window layout showing the marker's title
            // and snippet.
            this.map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter()
                {
                    @Override
                    public View getInfoWindow(final Marker marker)
                    {
                        return null;
                    }

                    @Override
                    public View getInfoContents(final Marker marker)
                    {
                        // Inflated fresh each time the window's contents are requested, with no
                        // parent; it goes through getActivity, so the fragment must still be
                        // attached.
                        View v = getActivity().getLayoutInflater().inflate(R.layout.map_info_window, null);
                        TextView title = (TextView) v.findViewById(R.id.Title);
                        title.setText(marker.getTitle());
                        TextView snippet = (TextView) v.findViewById(R.id.Snippet);
                        snippet.setText(marker.getSnippet());
                        return v;
                    }
                });
        }

        if (this.map != null) {
            this.map.clear();

            // Without a report the map is left empty after the clear.
            if (this.report != null) {
                    final FeedbackReportFormatter formatter = new FeedbackReportFormatter(this.report,
                                                                     getActivity().getApplicationContext());

                    // The marker needs both coordinates; if either is null, no marker is added and
                    // the camera stays where it was.
                    if (formatter.report.getLocation().getLatitude() != null
                     && formatter.report.getLocation().getLongitude() != null)
                    {
                        final MarkerOptions options = new MarkerOptions();
                        final LatLng latLng = new LatLng(formatter.report.getLocation().getLatitude(),
                                                             formatter.report.getLocation().getLongitude());
                        options.position(latLng);
                        // Only centres the camera on the report; the zoom level is not changed.
                        this.map.moveCamera(CameraUpdateFactory.newLatLng(latLng));

                        options.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_feedback));
                        // The title is the short date and the short time joined by one space; the
                        // snippet is the type label, which is null for unlabelled types.
                        options.title(dateFormat.format(formatter.report.getTimestamp()) + " "
                            + timeFormat.format(formatter.report.getTimestamp()));
                        options.snippet(formatter.getTypeLabel());
                        this.map.addMarker(options);
                    }
                }
            }
        }
}
