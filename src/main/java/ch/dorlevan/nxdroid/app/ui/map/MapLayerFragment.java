/*
 * Hosts the coverage map as a child fragment, with a floating menu of four layer buttons, and
 * turns the stored preferences into a map overlay. When Google Play services is unavailable, an
 * ErrorFragment takes the map's place. applyPreferences copies the heatmap and event choices into
 * AppSettings. overlayFor then derives an overlay type from the selected layer and the menu
 * button's position, and applyOverlay hands that type to the map once it is ready. Tapping a mini
 * button swaps its layer with the menu button's and re-sorts the three mini buttons. Every click
 * ends by re-applying the overlay. Map load events are passed on to the MapLayerCallback supplied
 * through newInstance.
 */
package ch.dorlevan.nxdroid.app.ui.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.AppSettings;
import ch.dorlevan.nxdroid.app.ui.common.ErrorFragment;
import ch.dorlevan.nxdroid.app.ui.common.LoadingFragment;
import ch.dorlevan.nxdroid.app.ui.dialog.ConfirmDialog;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.ServerConfiguration;
import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.events.listener.ServerCommListener;
import ch.dorlevan.nxdroid.lib.reports.CallReport;
import ch.dorlevan.nxdroid.lib.reports.CycleReport;
import ch.dorlevan.nxdroid.lib.reports.UserFeedbackReport;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MapLayerFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, MapFragment.MapDataListener {
    /**
     * Listener for a fragment to manage user interaction.
     */
    public static interface MapLayerCallback {

        void loadStarted();

        void loadEnded();

        void onReportsLoaded(List<UserFeedbackReport> userFeedbackReports, List<CallReport> mCallReports, List<CycleReport> mCycleReports);
    }

    /**
     * Set only by newInstance and held in a field, not in fragment arguments; every use checks it
     * for null.
     */
    private MapLayerCallback callback;

    private AppSettings mapSettings;

    private ErrorFragment errorFragment;

    private Animation slideInAnimation;
    /**
     * Whether the three mini buttons are shown; animateMenu reads it to decide which way to
     * animate, so callers must change it only after calling animateMenu.
     */
    private boolean menuOpen;
    /**
     * menuButton holds the currently chosen layer, and overlayFor always reads its position; the
     * other three hold the remaining choices.
     */
    private LayerButton menuButton, upButton, middleButton, downButton;

    View rootView;

    /**
     * Does nothing until the map fragment exists, is ready and has a map; a null type releases the
     * overlays, and setOverlay is called only when the type differs from the one already shown, so
     * repeated calls are cheap.
     */
    private void applyOverlay(Types.OverlayType type) {
        if (mapFragment != null) {
            if (type != null) {
                MapFragment fragment = mapFragment;
                if (fragment.mapReady && fragment.map != null) {
                    if (type == null) {
                        fragment.releaseOverlays();
                    }
                    if (type != fragment.overlayType) {
                        NxDroid.sharedInstance().setOverlay(fragment.map, type);
                        fragment.overlayType = type;
                    }
                }
            }
            else {
                mapFragment.releaseOverlays();
            }
        }
    }

/**
 * Scratch list used only inside swapButtons and cleared at its end.
 */
private List<LayerButton> miniButtons = new ArrayList<LayerButton>();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mapSettings = AppSettings.getInstance(getActivity());

        rootView = inflater.inflate(R.layout.map_main_fragment, container, false);

        // See if Google Play services is available, otherwise display message
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        // The check decides which child fills the map container; replace ensures only one of the
        // error and map fragments is there.
        if (status != ConnectionResult.SUCCESS) {
            if (errorFragment == null)
                errorFragment = new ErrorFragment();
            if (!errorFragment.isAdded()) {
                //Use CHILD fragment manager
                final FragmentTransaction trans = getChildFragmentManager().beginTransaction();
                trans.replace(R.id.MapViewContainer, errorFragment);
                trans.commit();
            }
        } else {
            // The map fragment is kept in a field, so a recreated view reuses it; the data
            // listener is added only when it is not yet attached.
            if (mapFragment == null)
                mapFragment = new MapFragment();
            if(!mapFragment.isAdded()) {
                mapFragment.addDataListener(this);
                //Use CHILD fragment manager
                final FragmentTransaction trans = getChildFragmentManager().beginTransaction();
                trans.replace(R.id.MapViewContainer, mapFragment);
                trans.commit();
            }
        }

        // One Animation instance is shared by all three mini buttons.
        slideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_bottom);

        FloatingActionButton fabUp = (FloatingActionButton) rootView.findViewById(R.id.FabMiniUp);
        fabUp.setOnClickListener(this);
        FloatingActionButton fabMiddle = (FloatingActionButton) rootView.findViewById(R.id.FabMiniMiddle);
        fabMiddle.setOnClickListener(this);
        FloatingActionButton fabDown = (FloatingActionButton) rootView.findViewById(R.id.FabMiniDown);
        fabDown.setOnClickListener(this);

        FloatingActionButton fabMenu = (FloatingActionButton) rootView.findViewById(R.id.FabMenu);
        fabMenu.setOnClickListener(this);

        RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.relative_layout_container);
        layout.setOnTouchListener(this);

        // Positions start as 4G on top, 3G in the middle, 2G at the bottom and ALL on the menu
        // button; swapButtons later exchanges these values.
        upButton    = new LayerButton(LayerType.FOUR_G, fabUp);
        middleButton= new LayerButton(LayerType.THREE_G, fabMiddle);
        downButton  = new LayerButton(LayerType.TWO_G, fabDown);
        menuButton  = new LayerButton(LayerType.ALL, fabMenu);

        int diagnosis = NxDroid.sharedInstance().getDiagnosticLogs();
        // Content descriptions are set only when getDiagnosticLogs returns 0; the same check gates
        // them in swapButtons and animateMenu.
        if (diagnosis == 0) {
            upButton.updateContentDescription();
            middleButton.updateContentDescription();
            downButton.updateContentDescription();
            menuButton.button.setContentDescription("FloatingActionButton");
        }
        // Runs after the buttons exist, because overlayFor reads menuButton.
        applyPreferences();

        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered here and removed in onDestroyView, so the listener lives with the view.
        serverListener = new FragmentServerListener();
        NxDroid.sharedInstance().addServerCommListener(serverListener);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        NxDroid.sharedInstance().removeServerCommListener(serverListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the addDataListener done in onCreateView.
        if (mapFragment != null)
            mapFragment.removeDataListener(this);
    }
private boolean firstResume =true;
    @Override
    public void onResume() {
        super.onResume();
        if (firstResume) {
            firstResume = false;
        }
        // Re-read on every resume so changes made on the settings screen take effect when the user
        // comes back.
        applyPreferences();
    }
    @Override
    public void onPause() {
        super.onPause();
        // The open mini-button menu is folded away whenever the fragment leaves the foreground.
        collapseMenu();
    }

    /**
     * Copies the settings-screen values into AppSettings, then re-applies the overlay and
     * refreshes the reports with the event flags.
     */
    private void applyPreferences() {
        boolean defaultShow = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final String selectedLayer = prefs.getString("HeatmapType", "my_coverage");
        final boolean showTestEv = prefs.getBoolean("ShowTestEvents", true);
        final boolean showFeedbackEv = prefs.getBoolean("ShowFeedbackEvents", true);

        // Only the two known heatmap values are copied; any other value leaves the previously
        // stored layer as it is.
        if (selectedLayer.equals("my_coverage")) {
            mapSettings.setMapSelectedLayer(selectedLayer);
        }
        else if (selectedLayer.equals("global_coverage")) {
            mapSettings.setMapSelectedLayer(selectedLayer);
        }
        // commit writes synchronously, so the reads a few lines below see the new flags.
        if (mapSettings.prefs != null) {
            SharedPreferences.Editor editor = mapSettings.prefs.edit();
            editor.putBoolean("map_show_test_events", showTestEv);
            editor.commit();
        }
        if (mapSettings.prefs != null) {
            SharedPreferences.Editor editor = mapSettings.prefs.edit();
            editor.putBoolean("map_show_feedback_events", showFeedbackEv);
            editor.commit();
        }
        applyOverlay(overlayFor(menuButton));
        if (mapFragment != null) {
            // When AppSettings has no preferences, both flags fall back to true.
            boolean showTest = mapSettings.prefs == null ? true : mapSettings.prefs.getBoolean("map_show_test_events", true);
            boolean showFeedback = mapSettings.prefs != null ? mapSettings.prefs.getBoolean("map_show_feedback_events", true) : defaultShow;
            mapFragment.refreshReports(showTest, showFeedback);
        }

    }

    // MapDataListener


    @Override
    public void onLoadStarted() {
        if (callback != null) {
            callback.loadStarted();
        }
    }

    @Override
    public void onLoadFinished() {
        // The map is ready by the time the first load ends: the overlay chosen before that is set now.
        applyOverlay(overlayFor(menuButton));
        if (callback != null) {
            callback.loadEnded();
        }
    }

    @Override
    public void onReportsLoaded(List<UserFeedbackReport> userFeedbackReports, List<CallReport> callReports, List<CycleReport> cycleReports) {
        if (callback != null) {
            callback.onReportsLoaded(userFeedbackReports, callReports, cycleReports);
        }
    }

    /**
     * Integer constants that double as LayerButton positions and as keys in overlayFor.
     */
    final static class LayerType {
        private LayerType() {/* Not to be instantiated */
        }

        public static final int ALL = 1;
        public static final int TWO_G = 2;
        public static final int THREE_G = 3;
        public static final int FOUR_G = 4;
    }

    // Mini buttons
    private final class LayerButton implements Comparable {
        /**
         * One of the LayerType values; it decides both the button's sort order and which overlay
         * it stands for.
         */
        int position;
        FloatingActionButton button;

        @Override
        public int compareTo (Object arg0) {
            LayerButton tmp = (LayerButton) arg0;
            return ((this.position - 1) > (tmp.position - 1)) ? 1 : ((this.position - 1) == (tmp.position - 1)) ?  0 : -1;
        }

        public LayerButton(int position, FloatingActionButton button) {
            this.position = position;
            this.button = button;
        }

        /**
         * Copies the position but shares the same FloatingActionButton, so a copy still reads and
         * writes the real button's drawable.
         */
        public LayerButton(LayerButton b2) {
            this.position = b2.position;
            this.button = b2.button;
        }

        /**
         * Appends a tag for the position, so position 3 gives "FloatingMiniButton3G"; any other
         * value leaves just the prefix.
         */
        public void updateContentDescription(){
            String des = "FloatingMiniButton";
            if (position == LayerType.FOUR_G) {
                des+="4G";
            } else if (position == LayerType.THREE_G) {
                des+="3G";
            } else if (position == LayerType.TWO_G) {
                des+="2G";
            } else if (position == LayerType.ALL) {
                des+="All";
            }
            button.setContentDescription(des);
        }
    }

    // MapFragment related

    private MapFragment mapFragment;

    // Map search related

    final class SearchTask extends AsyncTask implements LoadingFragment.TaskCallback {
        private String query;

        private LatLng result = null;
        private Context context = null;

        public SearchTask(final String query, Context context) {
            this.query = query;
            this.context = context;
        }


        @Override
        public Object doInBackground(Object[] params) {
            return load();
        }

        @Override
        public void onPostExecute(Object result) {
            onResult((Boolean) result);
        }

        /**
         * Makes up to 10 attempts at most, taking the first address found; after each failed
         * attempt, whether the result was empty or an exception, it sleeps 200 ms, so a total
         * failure adds about 2 seconds before returning null.
         */
        private LatLng geocode(String location) {
            int tries = 0;
            Geocoder geocoder = new Geocoder(getActivity());
            final int maxTries = 10;
            while (tries++ < maxTries) {
                try {
                    List<Address> result = geocoder.getFromLocationName(location, 1);
                    if (result != null && result.size() > 0) {
                        final Address first = result.get(0);
                        return new LatLng(first.getLatitude(), first.getLongitude());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
            }
            return null;
        }

        @Override
        public String getMessage() {
            // Message shown through LoadingFragment while the task runs.
            return context.getString(R.string.searching);
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Cleared so a failed search cannot leave a position from an earlier run.
            result = null;
        }

        @Override
        public Boolean load() {
            try {
                final LatLng geocoded = geocode(query);
                if (geocoded == null) return false;
                result = geocoded;
                return true;
            } catch (Exception e) {
                Log.e("", "Something went wrong while searching: ", e);
            }
            return false;
        }

        @Override
        public void onResult(final Boolean success) {
            super.onPostExecute(success);

            // A result arriving after the fragment is hidden is dropped.
            if(!isVisible()) return;

            if (!success) {
                // The dialog is committed with commitAllowingStateLoss, because the result can
                // arrive after the state has been saved.
                final ConfirmDialog dialog = ConfirmDialog.createCenteredDialog(R.string.map_search_no_results, R.string.ok);
                final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.add(dialog, null);
                transaction.commitAllowingStateLoss();
            } else {
                if (result != null && mapFragment != null) {
                    MapFragment fragment = mapFragment;
                    LatLng target = new LatLng(result.latitude, result.longitude);
                    if (fragment.map != null) {
                        // moveCamera jumps straight to the target without animation, and keeps the
                        // current zoom.
                        fragment.map.moveCamera(CameraUpdateFactory.newLatLng(target));
                    }
                }
            }
        }
    }

    /**
     * use the factory method for the activity to retrieve an instance of
     * the fragment
     */
    public static MapLayerFragment newInstance(MapLayerCallback callback) {
        MapLayerFragment fragment = new MapLayerFragment();
        fragment.callback = callback;
        return fragment;
    }

    private ServerCommListener serverListener;

    private final class FragmentServerListener extends ServerCommListener {
        @Override
        public void onRefreshingConfigurationStart() {
        }

        @Override
        public void onRefreshingConfigurationEnd() {
            // A refresh can change whether global coverage is available, and overlayFor depends on
            // that.
            applyOverlay(overlayFor(menuButton));
        }

        @Override
        public void onPacketUploadStart() {
        }

        @Override
        public void onPacketUploadEnd() {
        }

        @Override
        public void onJobListChange() {
        }
    }

    /**
     * Reads the selected layer from AppSettings, writing my_coverage back if none is stored, and
     * combines it with the button's position. Global overlays are picked only when the server also
     * reports global coverage. Otherwise the result is null, and applyOverlay then releases the
     * overlays. For example, global_coverage with global coverage unavailable gives null.
     * my_coverage with position 3 gives Local3g.
     */
    private Types.OverlayType overlayFor(LayerButton position) {
        final ServerConfiguration conf = NxDroid.sharedInstance().getServerConfiguration();
        String tmp;
        if (mapSettings.prefs == null) {
            tmp = null;
        } else {
            tmp = mapSettings.prefs.getString("map_selected_layer", null);
        }
        if (tmp == null) {
            mapSettings.setMapSelectedLayer("my_coverage");
            tmp = "my_coverage";
        }
        final String selectedLayer = tmp;
        int layer = position.position;
        Types.OverlayType p;

        if (selectedLayer.equals("global_coverage") &&conf.isGlobalCoverageAvailable()) {
            if (layer == LayerType.FOUR_G) {
                p = Types.OverlayType.Global4g;
            } else if (layer == LayerType.THREE_G) {
                p = Types.OverlayType.Global3g;
            } else if (layer == LayerType.TWO_G) {
                p = Types.OverlayType.Global2g;
            } else if (layer == LayerType.ALL) {
                p = Types.OverlayType.GlobalAggregated;
            } else p = null;
            return p;
        }
        else if (selectedLayer.equals("my_coverage")) {
            if (layer == LayerType.FOUR_G) {
                p = Types.OverlayType.Local4g;
            } else if (layer == LayerType.THREE_G) {
                p = Types.OverlayType.Local3g;
            } else if (layer == LayerType.TWO_G) {
                p = Types.OverlayType.Local2g;
            } else if (layer == LayerType.ALL) {
                p = Types.OverlayType.LocalAggregated;
            }
            else p = null;
            return p;
        }
        else
            return null;
    }

    // Swap buttons
    private  void swapButtons(LayerButton b1, LayerButton b2) {
        // Exchanges the layer and icon of the tapped mini button and the menu button, so the menu
        // button takes on the tapped layer.
        int tmp = b1.position;
        b1.position = b2.position;
        b2.position = tmp;
        Drawable tmpB = b1.button.getDrawable();
        Drawable srcB = b2.button.getDrawable();
        b1.button.setImageDrawable(srcB);
        b2.button.setImageDrawable(tmpB);

        int diagnosis = NxDroid.sharedInstance().getDiagnosticLogs();
        if (diagnosis == 0) {
            // After the swap the menu button keeps its generic description.
            b2.button.setContentDescription("FloatingActionButton");

        }

        // Copies of the three mini buttons are sorted by position and written back, so the top
        // button always shows the highest position and the bottom one the lowest. For example,
        // from up 4, middle 3, down 1 and menu 2, tapping up gives up 2 and menu 4. Sorting then
        // gives down 1, up 2, middle 3, so up becomes 3, middle becomes 2 and down becomes 1, each
        // taking the drawable of its source button.
        miniButtons.add(new LayerButton(upButton));
        miniButtons.add(new LayerButton(middleButton));
        miniButtons.add(new LayerButton(downButton));
        Collections.sort(miniButtons);
        upButton.position = miniButtons.get(2).position;
        middleButton.position = miniButtons.get(1).position;
        downButton.position = miniButtons.get(0).position;
        // All three drawables are read before any is set, so an assignment cannot overwrite a
        // drawable still needed for another button.
        Drawable upDrawable = miniButtons.get(2).button.getDrawable();
        Drawable middleDrawable = miniButtons.get(1).button.getDrawable();
        Drawable downDrawable = miniButtons.get(0).button.getDrawable();
        upButton.button.setImageDrawable(upDrawable);
        middleButton.button.setImageDrawable(middleDrawable);
        downButton.button.setImageDrawable(downDrawable);

        if (NxDroid.sharedInstance().getDiagnosticLogs() == 0) {
            upButton.updateContentDescription();
            middleButton.updateContentDescription();
            downButton.updateContentDescription();

        }
        miniButtons.clear();
        // closeMenu assumes the menu is open; mini buttons are only tappable while they are
        // visible.
        closeMenu();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.FabMiniUp: {
                swapButtons(upButton, menuButton);
                break;
            }
            case R.id.FabMiniMiddle: {
                swapButtons(middleButton, menuButton);
                break;
            }
            case R.id.FabMiniDown: {
                swapButtons(downButton, menuButton);
                break;
            }
            case R.id.FabMenu: {
                // animateMenu reads the old menuOpen value, so the flag is flipped only after the
                // animation is chosen.
                animateMenu();
                menuOpen = !menuOpen;
                break;
            }
            default: {
                break;
            }
        }
        // Runs after every click, including the menu toggle, which leaves the overlay unchanged
        // because the menu button's position does not change.
        applyOverlay(overlayFor(menuButton));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        collapseMenu();
        // Returning false leaves the touch unconsumed, so it still reaches the layout's other
        // handlers.
        return false;
    }

    // Close mini buttons menu if it is open
    public void collapseMenu() {
        // The check is needed because closeMenu always toggles based on the current flag, and
        // calling it while closed would show the buttons.
        if (menuOpen) {
            closeMenu();
        }
    }

    private void closeMenu() {
        animateMenu();
        menuOpen = false;
    }

    private void animateMenu() {
        // When open, running animations are cleared before the buttons are hidden; when closed,
        // descriptions are refreshed to the current positions, then the buttons are shown and
        // slide in.
        if (menuOpen) {
            upButton.button.clearAnimation();
            middleButton.button.clearAnimation();
            downButton.button.clearAnimation();
            upButton.button.setVisibility(View.GONE);
            middleButton.button.setVisibility(View.GONE);
            downButton.button.setVisibility(View.GONE);
        }
        else {
            int diagnosis = NxDroid.sharedInstance().getDiagnosticLogs();
            if (diagnosis == 0) {
                upButton.updateContentDescription();
                middleButton.updateContentDescription();
                downButton.updateContentDescription();
            }


            upButton.button.setVisibility(View.VISIBLE);
            middleButton.button.setVisibility(View.VISIBLE);
            downButton.button.setVisibility(View.VISIBLE);
            upButton.button.startAnimation(slideInAnimation);
            middleButton.button.startAnimation(slideInAnimation);
            downButton.button.startAnimation(slideInAnimation);
        }
    }
}
