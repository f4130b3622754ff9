/*
 * Hosts the map screen: onCreate installs a MapLayerFragment and a toolbar with a hidden progress
 * spinner, then either asks for the fine location permission or registers a heat map listener
 * right away. The listener's load start and end events are posted to the activity's handler and
 * counted there, so the spinner shows while any load runs. The search view runs a search task over
 * the map fragment, and typing hides the other menu items. Reports delivered through
 * onReportsLoaded are passed on to MapDetailActivity. A granted permission, whether it arrives
 * from the request or from request code 9000, leads to the same listener registration.
 */
package ch.dorlevan.nxdroid.app.ui.map;

import android.app.AlertDialog;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.NxDroidApp;
import ch.dorlevan.nxdroid.app.SectionActivity;
import ch.dorlevan.nxdroid.app.notifications.AppNotifications;
import ch.dorlevan.nxdroid.app.ui.common.LoadingFragment;
import ch.dorlevan.nxdroid.app.ui.dialog.ConfirmDialog;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.events.listener.HeatMapListener;
import ch.dorlevan.nxdroid.lib.reports.CallReport;
import ch.dorlevan.nxdroid.lib.reports.CycleReport;
import ch.dorlevan.nxdroid.lib.reports.UserFeedbackReport;
import ch.dorlevan.nxdroid.icons.PermissionChecks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MapActivity extends SectionActivity implements SearchView.OnQueryTextListener, View.OnTouchListener, MapLayerFragment.MapLayerCallback {


    /**
     * Settings and help items, collected in onCreateOptionsMenu so that onQueryTextChange can hide
     * them while a query is typed.
     */
    private List<MenuItem> menuItems = new ArrayList<MenuItem>();
    private MapLayerFragment mapFragment;

    private SearchView searchView;
    private ActionBar actionBar;

    private HeatMapObserver heatMapObserver;

    private Handler handler = new Handler();
    /**
     * Number of heat map loads currently running; it is only touched inside runnables posted to
     * handler, so increments and decrements happen in posting order.
     */
    private AtomicInteger loadingCount = new AtomicInteger(0);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the application is not initialized, the fragments the manager restored are dropped
        // from its list, and the activity is left without a content view while its other fields
        // stay null.
        if (!((NxDroidApp)getApplication()).initialized.get()) {
            FragmentManager manager = getSupportFragmentManager();
            if (manager == null || manager.getFragments() == null) {
                return;
            }
            manager.getFragments().clear();

        } else {


            setContentView(R.layout.map_view);

            Toolbar toolbar = (Toolbar) findViewById(R.id.Toolbar);
            toolbar.setOnTouchListener(this);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

            setSupportActionBar(toolbar);
            actionBar = getSupportActionBar();

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            mapFragment = MapLayerFragment.newInstance(MapActivity.this);
            fragmentTransaction.replace(R.id.MainContainer, mapFragment);
            fragmentTransaction.commit();

            // The spinner becomes the action bar's custom view, which setProgressVisible later
            // looks up and toggles.
            ProgressBar progressBar = new ProgressBar(this);
            progressBar.setVisibility(View.GONE);
            progressBar.setIndeterminate(true);
            if (actionBar != null) {
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setCustomView(progressBar);
            }

            setProgressVisible(false);


            // onRequestPermissionsResult matches request code 1 and registers the heat map
            // listener once the permission is granted.
            if (!PermissionChecks.hasFineLocationPermission(getApplicationContext())){
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        1);

            } else {
                registerHeatMapListener();
            }
        }
    }

    /** Show or hide spinning progress bar inside the toolbar. */
    public final void setProgressVisible(boolean visible) {
        if (actionBar != null) {
            // Relies on the custom view installed in onCreate being present.
            actionBar.getCustomView().setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.map, menu);

        MenuItem menuItem = menu.findItem(R.id.map_toolbar_search);
        searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        searchView.setOnQueryTextListener(this);

        menuItems.add(menu.findItem(R.id.map_toolbar_settings));
        menuItems.add(menu.findItem(R.id.help_toolbar_settings));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean callSuperClass = true;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.map_toolbar_settings:
                // Settings is fully handled here, so true is returned without calling the
                // superclass; help and all other items still pass to it.
                callSuperClass = false;
                Intent settings = new Intent(MapActivity.this, MapLayerControlActivity.class);
                startActivity(settings);
                break;
            case R.id.help_toolbar_settings:
                ConfirmDialog helpDialog = ConfirmDialog.createDialogWithButtons(R.string.help_description, R.string.ok, null);

                FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
                fm.add(helpDialog, null);
                // Allowing state loss keeps the commit from throwing if the menu is used after the
                // state has been saved.
                fm.commitAllowingStateLoss();
                break;
            default:
                break;
        }
        return callSuperClass ? super.onOptionsItemSelected(item) : true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NxDroid.sharedInstance().removeHeatMapListener(heatMapObserver);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch on the toolbar collapses the map fragment's menu; returning false lets the
        // toolbar still handle the touch itself.
        mapFragment.collapseMenu();
        return false;
    }


    /**
     * Counts a started heat map load and shows the loading spinner.
     */
    @Override
    public final void loadStarted() {

        handler.post(new Runnable() {
            @Override
            public void run() {

                while (loadingCount.incrementAndGet() <= 0);
                setProgressVisible(true);
            }
        });


    }

    /**
     * Counts a finished heat map load and hides the loading spinner once no load is running.
     */
    @Override
    public final void loadEnded() {
        handler.post(new Runnable() {
            @Override
            public void run() {

                int count = loadingCount.decrementAndGet();
                // The spinner hides only when the count returns exactly to zero: two starts give
                // 2, the first end leaves 1 with the spinner still visible, and the second end
                // hides it.
                if (count == 0) {
                    setProgressVisible(false);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int firstGrantResult = (grantResults != null && grantResults.length > 0) ?
                grantResults[0] : -1;

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Permission denied");

        switch (requestCode) {
            case 1:
                // Only the first grant result is checked, since the request asks for one
                // permission; an empty result counts as -1, which is not a grant.
                if (firstGrantResult == PackageManager.PERMISSION_GRANTED) {

                    // Registration happens only when the application is initialized; otherwise the
                    // grant is not acted on here.
                    if (((NxDroidApp)getApplication()).initialized.get()) {
                        NxDroid.sharedInstance().setGrantedPermissions(permissions);

                        AppNotifications.getInstance(this).cancelPermissionNotification();
                        // register listener
                        registerHeatMapListener();
                    }

                }
                break;
        }
    }

    /**
     * Forwards the library's load events to loadStarted and loadEnded, which move the work onto
     * the handler.
     */
    private final class HeatMapObserver extends HeatMapListener {

        @Override
        public final void onLoadStart() {
            loadStarted();
        }

        @Override
        public final void onLoadEnd() {
            loadEnded();
        }

    }

    @Override
    public final void onReportsLoaded(List<UserFeedbackReport> feedbackReports, List<CallReport> callReports, List<CycleReport> cycleReports) {
        Intent intent = new Intent(this, MapDetailActivity.class);
        // The casts require the callback to pass ArrayList instances; any other List type throws
        // ClassCastException.
        intent.putParcelableArrayListExtra(MapDetailActivity.FEEDBACK_LIST_EXTRA, (ArrayList<UserFeedbackReport>) feedbackReports);
        intent.putParcelableArrayListExtra(MapDetailActivity.CALL_LIST_EXTRA, (ArrayList<CallReport>) callReports);
        intent.putParcelableArrayListExtra(MapDetailActivity.TEST_LIST_EXTRA, (ArrayList<CycleReport>) cycleReports);
        startActivity(intent);
    }

    // LISTENER FOR SEARCH VIEW
    @Override
    public final boolean onQueryTextSubmit(String query) {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

        // The search runs as a mapFragment SearchTask inside a LoadingFragment placed over the
        // map's main container, which needs the map fragment's rootView to be inflated already.
        LoadingFragment.newInstance(mapFragment.getChildFragmentManager(),
                (ViewGroup) mapFragment.rootView.findViewById(R.id.MapMainContainer),
                mapFragment.new SearchTask(query, mapFragment.getActivity().getApplicationContext())).startLoading();
        // Returning true marks the submit as handled, after the soft keyboard was hidden above.
        return true;
    }

    @Override
    public final boolean onQueryTextChange(String newText) {

        // Any text hides the collected menu items and an empty query restores them; returning
        // false leaves the search view's default handling in place.
        if (newText.length() > 0) {
            for (MenuItem item: menuItems) {
                item.setVisible(false);
            }
        } else {
            for (MenuItem item: menuItems) {
                item.setVisible(true);
            }
        }
        return false;
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case 9000:
                // Request code 9000 re-checks the permission instead of reading resultCode: if it
                // is granted the listener is registered, otherwise the activity finishes.
                if (PermissionChecks.hasFineLocationPermission(getApplicationContext())) {
                    AppNotifications.getInstance(this).cancelPermissionNotification();

                    registerHeatMapListener();

                } else {
                    // if permission denied, stop everything
                    finish();
                }
                break;
        }
    }


    private void registerHeatMapListener() {
        NxDroid nxDroid = NxDroid.sharedInstance();

        // Each call creates a new observer and keeps only that one in heatMapObserver, which
        // onDestroy removes.
        this.heatMapObserver = new HeatMapObserver();
        nxDroid.addHeatMapListener(heatMapObserver);
    }
}
