/*
 * Shows reports on a Google map as clustered markers and passes the reports behind a tapped info
 * window to registered listeners. The constructor puts the map options into the fragment
 * arguments, onCreateView requests the map and checks Play Services, and onMapReady builds the
 * cluster manager, renderer, algorithm, info window adapter and location button handler once.
 * refreshReports and the NxDroid report listener start ReportLoadTask runs; each run loads lists
 * in the background, swaps them into the fragment fields and refills the cluster manager on the UI
 * thread, with onLoadStarted and onLoadFinished around it. The my-location layer is switched on
 * from onResume and onMapReady and off from onPause, with locationEnabled tracking the applied
 * state.
 */
package ch.dorlevan.nxdroid.app.ui.map;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.ui.map.cluster.CallReportItem;
import ch.dorlevan.nxdroid.app.ui.map.cluster.CycleReportItem;
import ch.dorlevan.nxdroid.app.ui.map.cluster.ReportClusterAlgorithm;
import ch.dorlevan.nxdroid.app.ui.map.cluster.ReportClusterRenderer;
import ch.dorlevan.nxdroid.app.ui.map.cluster.ReportLoader;
import ch.dorlevan.nxdroid.app.ui.map.cluster.UserFeedbackReportItem;
import ch.dorlevan.nxdroid.icons.PermissionChecks;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.events.listener.ReportListener;
import ch.dorlevan.nxdroid.lib.reports.CallReport;
import ch.dorlevan.nxdroid.lib.reports.CycleReport;
import ch.dorlevan.nxdroid.lib.reports.EventReport;
import ch.dorlevan.nxdroid.lib.reports.TaskReport;
import ch.dorlevan.nxdroid.lib.reports.UserFeedbackReport;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.Algorithm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as its own map-ready callback and as all four cluster click listeners, so the cluster
 * manager wired in onMapReady reports marker and cluster clicks back to this instance.
 */
public final class MapFragment extends SupportMapFragment implements OnMapReadyCallback,
        ClusterManager.OnClusterClickListener<ClusterItem>, ClusterManager.OnClusterInfoWindowClickListener<ClusterItem>,
        ClusterManager.OnClusterItemClickListener<ClusterItem>, ClusterManager.OnClusterItemInfoWindowClickListener<ClusterItem> {
    private View view;
    Types.OverlayType overlayType;
    /**
     * Set only in onCreateView; while false, refreshReports does nothing and updateMyLocation
     * returns early.
     */
    boolean playServicesAvailable = false;
    /**
     * Set true once onMapReady has run.
     */
    boolean mapReady = false;
    /**
     * Null until onMapReady and again after onDestroy; callers test it before use.
     */
    GoogleMap map;
    private ReportLoader reportLoader;
    /**
     * The three item lists use null for not loaded or cleared; onPostExecute re-adds every list
     * that is non-null, so a null list simply contributes no markers.
     */
    private List<UserFeedbackReportItem> feedbackItems;
    private List<CallReportItem> callItems;
    private List<CycleReportItem> cycleItems;
    private ClusterManager<ClusterItem> clusterManager;
    /**
     * Last state applied by updateMyLocation; a request for the same state returns at once, so
     * repeated onResume calls do not reinstall the location listener.
     */
    private boolean locationEnabled = false;
    /**
     * When true, refreshReports does not request a load of feedback reports; jobActive does the
     * same for job reports.
     */
    private boolean feedbackActive = false;
    private boolean callActive = false;
    private boolean jobActive = false;
    /**
     * Notified in registration order; ArrayList.add does not reject duplicates, so a listener
     * added twice gets each callback twice.
     */
    private List<MapDataListener> dataListeners = new ArrayList<MapDataListener>();
    private MapReportListener reportListener;
    /**
     * Keeps reportListener registered with NxDroid at most once and lets removal happen only when
     * it was added.
     */
    private boolean reportListenerAdded = false;

    public MapFragment() {
        super();
        // The options are stored under "MapOptions" in the fragment arguments so the map is
        // created with the toolbar and compass off.
        GoogleMapOptions options = new GoogleMapOptions();
        options.mapToolbarEnabled(false);
        options.compassEnabled(false);
        Bundle cameraBundle = new Bundle();
        cameraBundle.putParcelable("MapOptions", options);
        this.setArguments(cameraBundle);
        reportListener = new MapReportListener();
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // The map arrives later through onMapReady on the UI thread, so map stays null for the
        // rest of this method.
        getMapAsync(this);

        view = super.onCreateView(layoutInflater, container, savedInstanceState);

        // Built from the application context rather than the activity.
        reportLoader = new ReportLoader(getActivity().getApplicationContext());

        // A result of 0 means Play Services can be used; any other code leaves the flag false.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == 0) {
            playServicesAvailable = true;
        }

        return view;
    }

    /**
     * Returns early, leaving locationEnabled unchanged, when the map is null, Play Services are
     * missing, the state already matches or fine-location permission is absent, so a later call
     * can still succeed. Example: onResume running before onMapReady finds map null and returns;
     * onMapReady then calls again with the map set and enables the layer.
     */
    private void updateMyLocation(final GoogleMap map, boolean enabled) {
        if (map == null || !playServicesAvailable || this.locationEnabled == enabled) {
            return;
        }

        // Enabling the my-location layer without fine-location permission throws a
        // SecurityException, so the permission is checked first.
        if (!PermissionChecks.hasFineLocationPermission(this.getActivity().getApplicationContext())) {
            return;
        }

        if (enabled) {
            map.setMyLocationEnabled(true);
            // Center the camera once, on the first location fix
            map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                @Override
                public final void onMyLocationChange(Location location) {
                    // cameraCentered is a fragment field that is never reset when location is
                    // turned off, so after a pause and resume the camera is not recentered.
                    if (!cameraCentered) {
                        double lat = location.getLatitude();
                        double lng = location.getLongitude();
                        LatLng loc = new LatLng(lat, lng);
                        map.moveCamera(CameraUpdateFactory.newLatLng(loc));
                        cameraCentered = true;
                    }
                }
            });
        } else {
            map.setMyLocationEnabled(false);
            // Detaching the listener stops camera moves while the fragment is paused.
            map.setOnMyLocationChangeListener((GoogleMap.OnMyLocationChangeListener)null);
        }
        this.locationEnabled = enabled;
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (playServicesAvailable) {
            updateMyLocation(map, true);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // If the layer was never enabled, locationEnabled is already false and the call returns
        // immediately.
        updateMyLocation(map, false);
    }

    @Override
    public final void onDestroy() {
        if (this.map != null) {
            NxDroid.sharedInstance().releaseMapViewOverlays(this.map);
        }
        if (reportListenerAdded) {
            NxDroid.sharedInstance().removeReportListener(reportListener);
            reportListenerAdded = false;
        }
        // Cleared after releasing overlays so later null checks on map skip work once the fragment
        // is gone.
        this.map = null;
        super.onDestroy();
    }

    /**
     * doInBackground runs on a worker thread, onPreExecute and onPostExecute on the UI thread;
     * results wait in the task's own fields and reach the fragment fields only in onPostExecute,
     * so the fragment lists and cluster manager are touched only on the UI thread.
     */
    private final class ReportLoadTask extends AsyncTask {
        private List<UserFeedbackReportItem> feedbackResult;
        private boolean loadJobs = false;
        private boolean loadFeedback = false;
        private boolean loadCalls = false;
        /**
         * Set by loadReports when any loader call throws.
         */
        private boolean failed = false;
        private List<CallReportItem> callResult;
        private List<CycleReportItem> cycleResult;

        @Override
        public final Object doInBackground(Object[] o) {
            return loadReports();
        }

        @Override
        public final void onPostExecute(Object lo) {
            // On failure no fragment list or marker changes, not even lists that loaded before the
            // exception, yet listeners still receive onLoadFinished.
            if (!this.failed) {
                // Only the requested types are replaced. Example: a task built as (true, false,
                // false) replaces cycleItems only, and the existing feedback and call lists are
                // re-added below unchanged.
                if (loadCalls)
                    callItems = callResult;
                if (loadJobs)
                    cycleItems = cycleResult;
                if (loadFeedback)
                    feedbackItems = feedbackResult;

                // Replace all cluster items with the current lists
                if (clusterManager != null) {
                    clusterManager.clearItems();

                    if (feedbackItems != null) {
                        for (ClusterItem item: feedbackItems) {
                            clusterManager.addItem(item);
                        }
                    }

                    if (cycleItems != null) {
                        for (ClusterItem item: cycleItems) {
                            clusterManager.addItem(item);
                        }
                    }

                    if (callItems != null) {
                        for (ClusterItem item: callItems) {
                            clusterManager.addItem(item);
                        }
                    }

                    clusterManager.cluster();
                }
            }

            for(final Iterator<MapDataListener> iterator = dataListeners.iterator(); iterator.hasNext();) {
                final MapDataListener dataListener = iterator.next();
                dataListener.onLoadFinished();
            }
        }

        /**
         * Argument order is jobs, feedback, calls, unlike the field order.
         */
        public ReportLoadTask(boolean loadJobs, boolean loadFeedback, boolean loadCalls) {
            this.loadCalls = loadCalls;
            this.loadFeedback = loadFeedback;
            this.loadJobs = loadJobs;
        }

        @Override
        public final void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground starts.
            for(final Iterator<MapDataListener> iterator = dataListeners.iterator(); iterator.hasNext();) {
                final MapDataListener dataListener = iterator.next();
                dataListener.onLoadStarted();
            }
        }

        /**
         * Loads calls, then jobs, then feedback; an exception stops the remaining loads and only
         * sets failed.
         */
        private Boolean loadReports() {
            boolean result = true;
            try {
                if (loadCalls) {
                    callResult = reportLoader.loadCallReports();
                }
                if (loadJobs) {
                    cycleResult = reportLoader.loadCycleReports();
                }
                if (loadFeedback) {
                    feedbackResult = reportLoader.loadUserFeedbackReports();
                }
            } catch (final Exception e) {
                failed = true;
                Log.e("NxDroid", e.toString());
            }

            return result;
        }
    }

    /**
     * onLoadStarted and onLoadFinished come in pairs for each load, failed or not. The lists
     * passed to onReportsLoaded are never null but may be empty.
     */
    public interface MapDataListener {
        void onLoadStarted();
        /**
         * Called from the info-window click handlers with newly built lists holding the reports of
         * the tapped marker or cluster.
         */
        void onReportsLoaded(List<UserFeedbackReport> feedb, List<CallReport> calls, List<CycleReport> jobs);
        void onLoadFinished();
    }

    public final void addDataListener(MapDataListener dataListener) {
        dataListeners.add(dataListener);
    }

    public final void removeDataListener(MapDataListener dataListener) {
        // List.remove(Object) drops only the first matching entry.
        dataListeners.remove(dataListener);
    }

    public final void releaseOverlays() {
        if (this.map != null) {
            NxDroid.sharedInstance().releaseMapViewOverlays(this.map);
        }
    }

    /**
     * doInit governs job (cycle) reports and doRefresh governs feedback reports; call items are
     * always dropped here and are never requested by this method. Both false clears everything,
     * otherwise the NxDroid report listener is attached if needed.
     */
    public final void refreshReports(boolean doInit, boolean doRefresh) {
        if (!playServicesAvailable) {
            return;
        }
        // Both flags false means clear: the map items and all lists are dropped, and the report
        // listener is detached if it was attached.
        if (!doInit && !doRefresh) {
            // delete
            if (this.clusterManager != null) {
                this.clusterManager.clearItems();
                this.clusterManager.cluster();
            }
            this.cycleItems = null;
            this.feedbackItems = null;
            this.callItems = null;
            if (reportListenerAdded) {
                NxDroid.sharedInstance().removeReportListener(reportListener);
                reportListenerAdded = false;
            }
            return;
        }
        else if (!reportListenerAdded) {
            NxDroid.sharedInstance().addReportListener(reportListener);
            reportListenerAdded = true;
        }

        // A type not being refreshed is cleared so the next onPostExecute re-adds nothing for it.
        if (!doInit) {
            this.cycleItems = null;
        }

        if (!doRefresh) {
            this.feedbackItems = null;
        }

        // Call items are dropped on every refresh.
        this.callItems = null;

        AppCompatActivity activity = (AppCompatActivity)this.getActivity();
        // With no activity the lists above are already cleared but no task runs, so the map keeps
        // its old markers until the next load.
        if (activity != null) {
            // Example: doInit true, doRefresh true, jobActive false, feedbackActive true gives a
            // task (true, false, false); cycle reports reload while the kept feedbackItems are
            // re-added as they were.
            new ReportLoadTask(doInit && !jobActive?true:false, doRefresh && !feedbackActive?true:false, false).execute();
        }
    }

    /**
     * Each NxDroid report notification reloads just that report type; the getActivity check skips
     * loading once the fragment is detached.
     */
    private final class MapReportListener extends ReportListener {
        @Override
        public final void onLogAgentJobReport() {
            if (getActivity() != null) {
                new ReportLoadTask(true, false, false).execute();
            }
        }

        @Override
        public final void onLogAgentFeedbackReport() {
            if (getActivity() != null) {
                new ReportLoadTask(false, true, false).execute();
            }
        }

        @Override
        public final void onLogAgentCallReport() {
            if (getActivity() != null) {
                new ReportLoadTask(false, false, true).execute();
            }
        }

        /**
         * Event and task reports do not change the map.
         */
        @Override
        public final void onEventReport(EventReport eventReport) {
        }

        @Override
        public final void onNewTaskReport(TaskReport taskReport) {
        }
    }

    @Override
    public final boolean onClusterClick(Cluster<ClusterItem> cluster) {
        // Not consumed: the map shows the marker's info window, whose click selects the reports.
        return false;
    }

    @Override
    public final boolean onClusterItemClick(ClusterItem item) {
        // Returning false lets the default marker click behaviour run, which shows the info
        // window.
        return false;
    }

    @Override
    public final void onClusterItemInfoWindowClick(ClusterItem l) {
        // Only one of the three lists gets an entry; an item of any other type leaves all three
        // empty, but listeners are still called.
        List<UserFeedbackReport> feedbackReports = new ArrayList<UserFeedbackReport>();
        List<CallReport> callReports = new ArrayList<CallReport>();
        List<CycleReport> cycleReports = new ArrayList<CycleReport>();

        if (l instanceof UserFeedbackReportItem) {
            feedbackReports.add(((UserFeedbackReportItem)l).report);
        }
        else if (l instanceof CallReportItem) {
            callReports.add(((CallReportItem) l).report);
        }
        else if (l instanceof CycleReportItem) {
            cycleReports.add(((CycleReportItem) l).report);
        }

        for(final Iterator<MapDataListener> iterator = dataListeners.iterator(); iterator.hasNext();) {
            final MapDataListener dataListener = iterator.next();
            dataListener.onReportsLoaded(feedbackReports, callReports, cycleReports);
        }
    }

    @Override
    public final void onClusterInfoWindowClick(Cluster<ClusterItem> cluster) {
        List<UserFeedbackReport> feedbackReports = new ArrayList<UserFeedbackReport>();
        List<CallReport> callReports = new ArrayList<CallReport>();
        List<CycleReport> cycleReports = new ArrayList<CycleReport>();

        // Items are sorted into the three lists by their runtime type; a cluster mixing types
        // fills several lists.
        for(ClusterItem l: cluster.getItems()) {
            if (l instanceof UserFeedbackReportItem) {
                feedbackReports.add(((UserFeedbackReportItem)l).report);
            }
            else if (l instanceof CallReportItem) {
                callReports.add(((CallReportItem) l).report);
            }
            else if (l instanceof CycleReportItem) {
                cycleReports.add(((CycleReportItem) l).report);
            }
        }

        for(final Iterator<MapDataListener> iterator = dataListeners.iterator(); iterator.hasNext();) {
            final MapDataListener dataListener = iterator.next();
            dataListener.onReportsLoaded(feedbackReports, callReports, cycleReports);
        }
    }

    /**
     * Read and set by the my-location listener so centering happens once.
     */
    private boolean cameraCentered = false;

    @Override
    public final void onMapReady(GoogleMap map) {
        this.map = map;
        this.mapReady = true;

        if (this.clusterManager == null) {
            GoogleMap map1 = this.map;
            this.clusterManager = new ClusterManager<ClusterItem>(getActivity(), map1);
            ClusterManager<ClusterItem> clusterManager = this.clusterManager;
            ReportClusterRenderer renderer = new ReportClusterRenderer(getActivity(), map1, clusterManager);
            // Swap in the report renderer and hand it the cluster manager's listeners
            clusterManager.setRenderer(renderer);
            // Let the cluster manager receive the map's callbacks
            clusterManager = this.clusterManager;
            // On each camera idle the cluster manager reclusters for the new zoom.
            map1.setOnCameraIdleListener(clusterManager);
            clusterManager = this.clusterManager;
            // Info-window clicks reach the four cluster listeners set below only through this
            // hookup.
            map1.setOnInfoWindowClickListener(clusterManager);
            this.clusterManager.setOnClusterClickListener(this);
            this.clusterManager.setOnClusterInfoWindowClickListener(this);
            this.clusterManager.setOnClusterItemClickListener(this);
            this.clusterManager.setOnClusterItemInfoWindowClickListener(this);

            ClusterManager<ClusterItem> clusterManager1 = this.clusterManager;
            Algorithm<ClusterItem> cluster = new ReportClusterAlgorithm<ClusterItem>();
            // The cluster manager wraps the algorithm in its pre-caching decorator and re-clusters.
            clusterManager1.setAlgorithm(cluster);

            // Returning null from getInfoWindow keeps the default window frame and fills it with
            // getInfoContents.
            map1.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public final View getInfoWindow(Marker marker) {
                    return null;
                }

                @Override
                public final View getInfoContents(Marker marker) {
                    // A new view is inflated for every marker shown, with no parent, and filled
                    // with the marker's title and snippet.
                    View v = getActivity().getLayoutInflater().inflate(R.layout.map_info_window, null);
                    TextView snippet = (TextView) v.findViewById(R.id.Snippet);
                    snippet.setText(marker.getSnippet());
                    TextView title = (TextView) v.findViewById(R.id.Title);
                    title.setText(marker.getTitle());
                    return v;
                }
            });

            // Move the camera to the current location and consume the click
            GoogleMap.OnMyLocationButtonClickListener onMyLocationButtonClickListener = new GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public final boolean onMyLocationButtonClick() {
                    if (MapFragment.this.map != null) {
                        Location location = MapFragment.this.map.getMyLocation();
                        if (location != null) {
                            GoogleMap mMap = MapFragment.this.map;
                            CameraPosition.Builder cameraPosition = new CameraPosition.Builder();
                            cameraPosition.target(new LatLng(location.getLatitude(), location.getLongitude()));
                            // Zoom 15 with bearing and tilt reset to 0 gives a flat, north-up
                            // view.
                            cameraPosition.zoom(15f);
                            cameraPosition.bearing(0f);
                            cameraPosition.tilt(0f);
                            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition.build()));
                        }
                    }
                    // Returning true consumes the click, so only the animation above moves the
                    // camera.
                    return true;
                }
            };
            map1.setOnMyLocationButtonClickListener(onMyLocationButtonClickListener);
        }

        // Enables the location layer now that the map exists, since the onResume call may have
        // found map null and returned.
        this.updateMyLocation(this.map, true);
    }
}
