/*
 * Runs the connectivity test screen. Four task rows and a summary bar are added as child
 * fragments. A listener registered with the shared NxDroid instance between onStart and onStop
 * turns library callbacks into updates of the rows, bar, network icon and help button. The test is
 * started on a new thread, so callbacks record results under the fragment's lock and post every
 * view change to a Handler made in onStart. When a test is already running or this is not the
 * first start, onStart replays the application's stored snapshot through the same listener instead
 * of starting a test.
 */
package ch.dorlevan.nxdroid.app.ui.selfcare.connectivitytest.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.NxDroidApp;
import ch.dorlevan.nxdroid.app.ui.selfcare.userinfo.UserInfoFragment;
import ch.dorlevan.nxdroid.app.ui.selfcare.connectivitytest.state.ConnectivityTestSnapshot;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.Types.ConnectivityTaskType;
import ch.dorlevan.nxdroid.lib.Types.ConnectivityType;
import ch.dorlevan.nxdroid.lib.connectivity.AutoFixableError;
import ch.dorlevan.nxdroid.lib.connectivity.AutoFixableWarning;
import ch.dorlevan.nxdroid.lib.connectivity.NonFixableError;
import ch.dorlevan.nxdroid.lib.connectivity.NonFixableWarning;
import ch.dorlevan.nxdroid.lib.connectivity.UserFixableError;
import ch.dorlevan.nxdroid.lib.connectivity.UserFixableWarning;
import ch.dorlevan.nxdroid.lib.events.listener.ConnectivityTestListener;
import ch.dorlevan.nxdroid.lib.reports.ConnectivityTaskReport;
import ch.dorlevan.nxdroid.icons.EventTracker;

import java.util.HashMap;
import java.util.List;

public final class MainFragment extends Fragment {

    /**
     * Plain int constants that are compared with == and saved as ints in bundles; BarFragment and
     * FixRowFragment take them as int.
     */
    public static final class TestStatus {
        public static final int NONE = 1;
        public static final int OK = 2;
        public static final int RUNNING = 3;
        public static final int WARNING = 4;
        public static final int ERROR = 5;

        // All statuses, indexed by value - 1
        private static final int[] VALUES = {NONE, OK, RUNNING, WARNING, ERROR};

        /**
         * Returns a copy so callers cannot change the shared table. FixRowFragment uses it to turn
         * a saved index back into a status; for example, values()[3] is WARNING.
         */
        public static int[] values() {
            return VALUES.clone();
        }
    }

    /**
     * Implemented by the host activity; the help button calls it only when the activity implements
     * it.
     */
    public interface HelpRequestListener {

        void showServerErrorDialog();
    }
    
    private final boolean ready = true;
    private ViewGroup helpButton;
    private ViewGroup testContainer;
    private Resources resources;
    private ConnectivityTestRowFragment mobileRow,
                                        networkRow,
                                        signalRow,
                                        dataRow;
    private BarFragment bar;
    /**
     * Holds the latest report for each task type in the current run. The listener's onStart makes
     * a new map, and onTaskEnd fills it.
     */
    private HashMap<ConnectivityTaskType, ConnectivityTaskReport> reports;
    private ImageView currentNetworkIcon;
    private ConnectivityType connectivityType;
    /**
     * firstStart is set in onCreate and cleared once the first test is started, so later onStart
     * calls replay instead of restarting. hasErrors and hasWarnings accumulate over all tasks of a
     * run, and networkChanged marks a network switch during the run. All three are cleared when a
     * run starts.
     */
    private boolean firstStart,
                    hasErrors = false,
                    hasWarnings = false,
                    networkChanged = false;
    /**
     * Non-null only between onStart and onStop; restoreReports also uses it to replay a snapshot.
     */
    private ConnectivityTestListener testListener;

    public MainFragment() {

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        // onCreate runs once per fragment instance, not on each view rebuild, so these values
        // outlive a destroyed and rebuilt view.
        this.reports = new HashMap<>();
        this.firstStart = true;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    
        super.onCreateView(inflater, container, savedInstanceState);
    
        View root = inflater.inflate(R.layout.connectivity_test_main, container, false);

        this.resources = getResources();

        this.helpButton = (ViewGroup) root.findViewById(R.id.HelpButton);
        this.helpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {

                FragmentActivity activity = getActivity();

                if (activity != null && activity instanceof HelpRequestListener) {
                    ((HelpRequestListener) activity).showServerErrorDialog();
                    // The tracker event is sent only when the host activity took the request.
                    EventTracker.sendSimpleEvent("ConnectivityTest", "Help button clicked");
                }
            }
        });
        
        // Add rows
        if (this.testContainer == null) {
            // testContainer is set only here and kept across view rebuilds of this instance, so
            // the rows and the bar are created once per instance.
            this.testContainer = (ViewGroup) root.findViewById(R.id.TestContainer);

            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Rows and bar restored from saved state are dropped, so each appears once and the bar
            // gets the restart handler.
            removeRestored(fragmentManager, fragmentTransaction, "mobileRow", "networkRow", "signalRow", "dataRow", "bar");

            // Each row gets a title string and its own second argument, 1 to 4, in the order the
            // rows are added.
            this.mobileRow = ConnectivityTestRowFragment.newInstance(this.resources.getString(R.string.data_settings_test), 1);
            fragmentTransaction.add(this.testContainer.getId(), this.mobileRow, "mobileRow");

            this.networkRow = ConnectivityTestRowFragment.newInstance(this.resources.getString(R.string.network_availability_test), 2);
            fragmentTransaction.add(this.testContainer.getId(), this.networkRow, "networkRow");

            this.signalRow = ConnectivityTestRowFragment.newInstance(this.resources.getString(R.string.signal_level_test), 3);
            fragmentTransaction.add(this.testContainer.getId(), this.signalRow, "signalRow");

            this.dataRow = ConnectivityTestRowFragment.newInstance(this.resources.getString(R.string.data_transfer_test), 4);
            fragmentTransaction.add(this.testContainer.getId(), this.dataRow, "dataRow");

            // Restarting takes the same path as the first start; results arrive through the
            // registered listener.
            View.OnClickListener restartListener = new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    startTest();
                    EventTracker.sendSimpleEvent("ConnectivityTest", "Restart test");
                }
            };

            // These fields must be set before the commit, because BarFragment reads them only
            // while building its view.
            BarFragment barFragment = new BarFragment();
            barFragment.title = null;
            barFragment.subtitle = null;
            barFragment.onRestartClick = restartListener;
            this.bar = barFragment;
            fragmentTransaction.add(this.testContainer.getId(), this.bar, "bar");
            
            fragmentTransaction.commit();
        }
        
        // Add current network
        this.currentNetworkIcon = (ImageView) root.findViewById(R.id.CurrentNetwork);
        
        // Add user info fragment
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        UserInfoFragment nxInfo = new UserInfoFragment();
        // Using replace keeps one UserInfoFragment in its container, even though this runs on
        // every view build.
        fragmentTransaction.replace(R.id.UserInfoContainer, nxInfo);
        fragmentTransaction.commit();
        
        // On the first build the stored type is null, so Unknown counts as a change and the icon
        // image is cleared.
        this.showConnectivityType(ConnectivityType.Unknown);

        return root;
    }

    @Override
    public final void onStart() {
    
        super.onStart();
    
        // onStop sets the listener to null, so each start registers a new one. The Handler is made
        // here on the UI thread, so posted work runs there.
        if (this.testListener == null) {

            NxDroid nxdroidIlib = NxDroid.sharedInstance();
            Handler handler = new Handler();

            // add a new listener
            this.testListener = new ReportListener2(handler);
            nxdroidIlib.addConnectivityTestListener(this.testListener);
        }

        boolean isExecutingConnectivityTest = NxDroid.sharedInstance().isExecutingConnectivityTest();

        // A new test starts only on the first start of this instance, and only if the library is
        // not already running one. Otherwise the stored snapshot is replayed, so the rows show the
        // progress or results of the test in flight.
        if (this.firstStart && !isExecutingConnectivityTest) {

            this.firstStart = false;

            startTest();
        }
        else {

            restoreReports();
        }
    }
    
    @Override
    public final void onStop() {
    
        super.onStop();
    
        if (this.testListener != null) {

            // Remove the listener from lib
            NxDroid.sharedInstance().removeConnectivityTestListener(this.testListener);
            this.testListener = null;
        }
    }

    /**
     * The library call runs on a new thread, so the caller is not blocked. The lock is held only
     * while the thread is created and started, not for the length of the test.
     */
    private synchronized void startTest() {    

        Thread thread = new Thread(new Runnable() {

            @Override
            public final void run() {

                NxDroid.sharedInstance().startConnectivityTest();
            }
        });
        thread.start();
    }

    /**
     * Rebuilds the screen from the application's snapshot by calling the listener as a live test
     * would: start, each stored report, the current task, a network change, then the end. An empty
     * snapshot leaves the view as it is. It relies on onStart having just set testListener.
     */
    private synchronized void restoreReports() {
        
        NxDroidApp nxDroidApp = ((NxDroidApp)getActivity().getApplication());

        ConnectivityTestSnapshot snapshot = nxDroidApp.connectivityTestHelper.snapshot();
        HashMap<ConnectivityTaskType, ConnectivityTaskReport> reports = snapshot.reports;

        if(!reports.isEmpty()) {

            // Reset values
            this.networkChanged = false;
            this.hasWarnings = false;
            this.hasErrors = false;

            // Reset view
            resetRows();

            // Replay test start
            this.testListener.onStart(snapshot.initialType);
            
            // Restore reports
            for (ConnectivityTaskReport ctReport : reports.values()) {

                // HashMap order is not task order, but the bar result does not depend on it. All
                // onTaskEnd calls here set their flags before any posted work runs, so an ERROR
                // report and a WARNING report end with the bar at ERROR in either order.
                this.testListener.onTaskEnd(ctReport);
            }

            // Restore current task
            if(snapshot.taskType != null) {

                this.testListener.onTaskStart(snapshot.taskType);
            }

            // Restore connectivity change
            if(snapshot.networkType != snapshot.initialType) {
                
                // The change is replayed only when the snapshot's last network type differs from
                // the type the test began with.
                this.testListener.onNetworkConditionStatusChanged(snapshot.networkType);
            }

            // Finish test
            if(snapshot.finished) {

                // Replaying the end shows the bar and the help button, and sets OK when the run
                // had no errors, warnings or network change.
                this.testListener.onEnd();
                
                // Clear the stored snapshot
                nxDroidApp.connectivityTestHelper.reset();
            }
        }
    }

    /**
     * Queues removal of any fragment the manager already holds under each tag, skipping tags with
     * none. The removals share the transaction with the new adds, so both commit together.
     */
    private static void removeRestored(FragmentManager fragmentManager, FragmentTransaction fragmentTransaction, String... tags) {
        for (String tag : tags) {
            Fragment restored = fragmentManager.findFragmentByTag(tag);
            if (restored != null) {
                fragmentTransaction.remove(restored);
            }
        }
    }

    /**
     * Changes views directly, so it must run on the UI thread after onCreateView. It is called by
     * restoreReports from onStart and by the listener's posted start work.
     */
    private void resetRows() {

        showConnectivityType(ConnectivityType.Unknown);
        
        // Hide help
        this.helpButton.setVisibility(View.INVISIBLE);
        
        this.networkRow.setStatus(MainFragment.TestStatus.NONE, null);
        this.mobileRow.setStatus(MainFragment.TestStatus.NONE, null);
        this.dataRow.setStatus(MainFragment.TestStatus.NONE, null);
        this.signalRow.setStatus(MainFragment.TestStatus.NONE, null);
        this.bar.setStatus(MainFragment.TestStatus.NONE);
    }
    
    /**
     * Acts only when the type differs from the last one shown. Mobile and Wifi get their icons,
     * and null and Unknown clear the image. Any other value leaves the image as it was but is
     * still recorded as the current type.
     */
    private void showConnectivityType(ConnectivityType connectivityType) {
        if(connectivityType != this.connectivityType) {
            
            if(connectivityType != null && connectivityType != ConnectivityType.Unknown) {
                if(connectivityType == ConnectivityType.Mobile) {
                    
                    this.currentNetworkIcon.setImageResource(R.drawable.test_cellular);
                }
                else if(connectivityType == ConnectivityType.Wifi) {
                    
                    this.currentNetworkIcon.setImageResource(R.drawable.test_wifi);
                }
            }
            else {

                this.currentNetworkIcon.setImageDrawable(null);
            }
            
            // postInvalidate may be called from any thread and requests a redraw.
            this.currentNetworkIcon.postInvalidate();
            
            this.connectivityType = connectivityType;
        }
    }
    
    /**
     * Bridges library callbacks to the UI. Shared fields are changed under the fragment's lock on
     * the calling thread, and each view change is posted to the handler so it runs on the UI
     * thread.
     */
    private final class ReportListener2 extends ConnectivityTestListener {

        private Handler handler;

        public ReportListener2(Handler params) {

            this.handler = params;
        }

        @Override
        public final void onStart(final ConnectivityType connectivityType) {

            // Notify tracker
            EventTracker.sendSimpleEvent("ConnectivityTest", connectivityType.toString());

            synchronized (MainFragment.this) {
                // A fresh map for each run, so reports from an earlier run do not linger.
                MainFragment.this.reports = new HashMap<>();

                MainFragment.this.hasErrors = MainFragment.this.hasWarnings = MainFragment.this.networkChanged = false;

                this.handler.post(new Runnable() {

                    @Override
                    public final void run() {

                        // The bar stays hidden until onEnd. RUNNING, like NONE, gives it empty
                        // text and a zero background color.
                        MainFragment.this.bar.setVisible(false);

                        resetRows();

                        showConnectivityType(connectivityType);
                        MainFragment.this.bar.setStatus(MainFragment.TestStatus.RUNNING);
                    }
                });
            }
        }

        @Override
        public final void onTaskStart(final ConnectivityTaskType taskType) {

            synchronized (MainFragment.this) {
                this.handler.post(new Runnable() {

                    @Override
                    public final void run() {

                        ConnectivityTestRowFragment row = null;

                        // A task type with no matching case leaves row null, so no row changes.
                        switch (taskType) {
                            case MobileSettings:

                                row = MainFragment.this.mobileRow;
                                break;
                            case NetworkAvailability:

                                row = MainFragment.this.networkRow;
                                break;
                            case SignalLevel:

                                row = MainFragment.this.signalRow;
                                break;
                            case DataTransfer:

                                row = MainFragment.this.dataRow;
                                break;
                        }

                        if (row != null) {
                            row.setStatus(MainFragment.TestStatus.RUNNING, null);
                        }
                    }
                });
            }
        }

        @Override
        public final void onTaskEnd(final ConnectivityTaskReport report) {

            synchronized (MainFragment.this) {
                
                final boolean errors;
                final boolean warnings;

                // The report is stored even when no row matches its type, but in that case the
                // error and warning flags below are not updated.
                ConnectivityTaskType ccTaskType = report.getConnectivityTaskType();

                // Save reports
                MainFragment.this.reports.put(ccTaskType, report);

                // Get the row
                ConnectivityTestRowFragment taskRow = null;

                switch (ccTaskType) {
                    case MobileSettings:
                        taskRow = MainFragment.this.mobileRow;
                        break;
                    case NetworkAvailability:
                        taskRow = MainFragment.this.networkRow;
                        break;
                    case SignalLevel:
                        taskRow = MainFragment.this.signalRow;
                        break;
                    case DataTransfer:
                        taskRow = MainFragment.this.dataRow;
                        break;
                }

                // Update row UI
                if (taskRow != null) {
                    
                    final ConnectivityTestRowFragment row = taskRow;
                    
                    final Bundle bundle = report.getBundle();

                    final List<AutoFixableError> autoFixableErrors = report.getAutoFixableErrorList();
                    final List<UserFixableError> userFixableErrors = report.getUserFixableErrorList();
                    final List<NonFixableError> nonFixableErrors = report.getNonFixableErrorList();

                    // A null list counts as empty; one issue in any of the three lists makes the
                    // task an error.
                    if ((autoFixableErrors != null && !autoFixableErrors.isEmpty()) ||
                        (userFixableErrors != null && !userFixableErrors.isEmpty()) ||
                        (nonFixableErrors != null && !nonFixableErrors.isEmpty())) {

                        errors = true;
                    }
                    else {

                        errors = false;
                    }

                    // Flags are ORed in before the work is posted, so posted work for an earlier
                    // task can already see errors from later reports that arrived first.
                    MainFragment.this.hasErrors = MainFragment.this.hasErrors || errors;

                    final List<AutoFixableWarning> autoFixableWarnings = report.getAutoFixableWarningList();
                    final List<UserFixableWarning> userFixableWarnings = report.getUserFixableWarningList();
                    final List<NonFixableWarning> nonFixableWarnings = report.getNonFixableWarningList();

                    if ((autoFixableWarnings != null && !autoFixableWarnings.isEmpty()) ||
                        (userFixableWarnings != null && !userFixableWarnings.isEmpty()) ||
                        (nonFixableWarnings != null && !nonFixableWarnings.isEmpty())) {
                        
                        warnings = true;
                    }
                    else {
                        
                        warnings = false;
                    }

                    MainFragment.this.hasWarnings = MainFragment.this.hasWarnings || warnings;

                    // The lists and the bundle are captured as final locals, so the posted work
                    // uses this report even if another arrives before it runs.
                    this.handler.post(new Runnable() {

                        @Override
                        public final void run() {

                            // Issues from an earlier report on this row are cleared before the new
                            // ones are added.
                            row.clearIssues();

                            if (autoFixableErrors != null) {

                                for (AutoFixableError error : autoFixableErrors) {

                                    row.addAutoFixableError(error);
                                }
                            }
                            if (userFixableErrors != null) {

                                for (UserFixableError error : userFixableErrors) {

                                    row.addUserFixableError(error);
                                }
                            }
                            if (nonFixableErrors != null) {

                                for (NonFixableError error : nonFixableErrors) {

                                    row.addNonFixableError(error);
                                }
                            }

                            if (autoFixableWarnings != null) {

                                for (AutoFixableWarning warning : autoFixableWarnings) {

                                    row.addAutoFixableWarning(warning);
                                }
                            }
                            if (userFixableWarnings != null) {

                                for (UserFixableWarning warning : userFixableWarnings) {

                                    row.addUserFixableWarning(warning);
                                }
                            }
                            if (nonFixableWarnings != null) {

                                for (NonFixableWarning warning : nonFixableWarnings) {

                                    row.addNonFixableWarning(warning);
                                }
                            }

                            // An error sets the bar to ERROR unless the network changed. A warning
                            // sets WARNING only if the network did not change and no task so far
                            // had an error. An OK task leaves the bar as it is. Example: a task
                            // with one UserFixableWarning and no errors, in a run with no errors
                            // so far, shows WARNING on both the row and the bar.
                            if (errors) {

                                row.setStatus(MainFragment.TestStatus.ERROR, bundle);

                                if (!MainFragment.this.networkChanged) {
                                    
                                    MainFragment.this.bar.setStatus(MainFragment.TestStatus.ERROR);
                                }
                            }
                            else if (warnings) {

                                row.setStatus(MainFragment.TestStatus.WARNING, bundle);

                                if (!MainFragment.this.networkChanged &&
                                    !MainFragment.this.hasErrors) {
                                    
                                    MainFragment.this.bar.setStatus(MainFragment.TestStatus.WARNING);
                                }
                            }
                            else {

                                row.setStatus(MainFragment.TestStatus.OK, bundle);
                            }
                        };
                    });
                }
            }
        }

        @Override
        public final void onNetworkConditionStatusChanged(final ConnectivityType networkType) {

            synchronized (MainFragment.this) {
                this.handler.post(new Runnable() {

                    @Override
                    public final void run() {

                        // Set inside the posted work, so it takes effect in UI order; task results
                        // handled after it no longer change the bar for the rest of the run.
                        MainFragment.this.networkChanged = true;
                        
                        showConnectivityType(networkType);

                        MainFragment.this.bar.setStatus(MainFragment.TestStatus.ERROR);
                        // The subtitle must come after setStatus, which writes its own ERROR
                        // subtitle; in the reverse order the network message would be lost.
                        MainFragment.this.bar.setSubtitle(MainFragment.this.resources.getString(R.string.connectivity_changed));
                    }
                });
            }
        }
        
        @Override
        public final void onEnd() {

            synchronized (MainFragment.this) {
                this.handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        
                        // The bar is made visible only here. After any error, warning or network
                        // change, it keeps the status set earlier in the run.
                        MainFragment.this.bar.setVisible(true);

                        if(!MainFragment.this.hasErrors &&
                             !MainFragment.this.networkChanged &&
                             !MainFragment.this.hasWarnings) {
                            
                            MainFragment.this.bar.setStatus(MainFragment.TestStatus.OK);
                        }
                        
                        // The help button, hidden by resetRows when the run began, is shown again
                        // when the run ends.
                        MainFragment.this.helpButton.setVisibility(View.VISIBLE);
                        MainFragment.this.helpButton.invalidate();
                    }
                });
            }
        }
    }
}
