/*
 * Hosts the speed test section as three swipeable tabs: running tests, the history of results, and
 * trends. It acts as the selection listener for those fragments, opening the job and result detail
 * screens as new activities, and showing call details and call maps in MainContainer on the back
 * stack. It asks for fine location permission on creation and reports the outcome to the library.
 * Static helpers check the state before a test runs and show a dialog when there is no
 * connectivity or the job is empty.
 */
package ch.dorlevan.nxdroid.app.ui.speedtest;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.NxDroidApp;
import ch.dorlevan.nxdroid.app.SectionActivity;
import ch.dorlevan.nxdroid.app.notifications.AppNotifications;
import ch.dorlevan.nxdroid.app.ui.common.RoamingSettingsIntent;
import ch.dorlevan.nxdroid.app.ui.dialog.ConfirmDialog;
import ch.dorlevan.nxdroid.app.ui.speedtest.results.ResultsJobDetailActivity;
import ch.dorlevan.nxdroid.app.ui.speedtest.results.ResultsSummaryFragment;
import ch.dorlevan.nxdroid.app.ui.speedtest.results.calls.CallDetailFragment;
import ch.dorlevan.nxdroid.app.ui.speedtest.results.calls.CallsMapFragment;
import ch.dorlevan.nxdroid.app.ui.speedtest.test.JobDetailActivity;
import ch.dorlevan.nxdroid.app.ui.speedtest.test.JobListFragment;
import ch.dorlevan.nxdroid.app.ui.speedtest.test.MainTestFragment;
import ch.dorlevan.nxdroid.app.ui.speedtest.trends.TrendsFragment;
import ch.dorlevan.nxdroid.icons.PermissionChecks;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.reports.CallReport;
import ch.dorlevan.nxdroid.lib.reports.CycleReport;
import ch.dorlevan.nxdroid.lib.test.Job;
import ch.dorlevan.nxdroid.lib.test.spec.Task;
import ch.dorlevan.nxdroid.views.tabs.CustomViewPager;
import ch.dorlevan.nxdroid.views.tabs.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SpeedTestActivity extends SectionActivity implements
        ResultsSummaryFragment.ReportSelectionListener,
        CallDetailFragment.OnLocateListener,
        JobListFragment.OnJobSelectedListener {

    /**
     * Adapter that provides a fragment for each of the tabs.
     */
    private SectionsPagerAdapter pagerAdapter;
    private SlidingTabLayout tabLayout;
    /**
     * The pager that will host the section contents.
     */
    private CustomViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the app is not initialized yet, the list returned by getFragments is emptied and
        // creation stops before any layout is set, so viewPager and tabLayout stay null and
        // methods that use them must not be reached in this state.
        if (!((NxDroidApp)getApplication()).initialized.get()) {
            FragmentManager fm = getSupportFragmentManager();
            if (fm != null && fm.getFragments() != null) {
                fm.getFragments().clear();
            }
            return;
        }

        setContentView(R.layout.speedtest_view);

        setToolbarTitle(R.string.speed_test);

        viewPager = (CustomViewPager) findViewById(R.id.viewpager);
        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // With three pages, a limit of two keeps every page alive whichever one is shown.
        viewPager.setOffscreenPageLimit(2); // Prevent pagerAdapter of the detachment frequently
        tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setupTabs();
        tabLayout.setCustomTabColorizer(
                new SlidingTabLayout.TabColorizer() {
                    @Override
                    public final int getIndicatorColor(int position) {
                        // The same color is used for every tab; position is not used.
                        return ContextCompat.getColor(getApplicationContext(), R.color.text_inverse);
                    }

                    @Override
                    public final int getDividerColor(int position) {
                        return Color.TRANSPARENT;
                    }

                }
        );
        tabLayout.setViewPager(viewPager);
        viewPager.setPagingEnabled(true);

        if (!PermissionChecks.hasFineLocationPermission(getApplicationContext())) {
            // Request code 1 matches the case handled in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(SpeedTestActivity.this, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    @Override
    public final void onJobSelected(Job job) {
        Intent intent = new Intent(this, JobDetailActivity.class);
        // The detail activity gets only the job id, under "job_id".
        intent.putExtra("job_id", job.getJobId());
        startActivity(intent);
    }

    @Override
    public final void onJobSelected(CycleReport report) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("cycle_report", report);

        Intent intent = new Intent(this, ResultsJobDetailActivity.class);
        // The report is nested: the "cycle_report" extra is a Bundle whose own "cycle_report"
        // entry holds the parcelable, so the receiving side has to unwrap it twice.
        intent.putExtra("cycle_report", bundle);
        startActivity(intent);
    }

    @Override
    public final void onCallSelected(CallReport call) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        CallDetailFragment fragment = CallDetailFragment.newInstance(call, this);

        // Replacing and adding to the back stack lets the back button bring back what
        // MainContainer showed before.
        ft.replace(R.id.MainContainer, fragment);
        ft.addToBackStack(null);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    public final void showServerErrorDialog() {
        // Only turns paging back on; no dialog is shown here.
        viewPager.setPagingEnabled(true);
    }

    @Override
    public final void onLocate(CallReport call) {
        // A null call is ignored and nothing is shown.
        if (call != null) {
            // The map fragment takes a list, so the single call is wrapped in a one-element list.
            List<CallReport> calllist = new ArrayList<>();
            calllist.add(call);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            Fragment mapFragment = CallsMapFragment.newInstance(calllist);
            ft.replace(R.id.MainContainer, mapFragment);
            ft.addToBackStack(null);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    private final class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {
            // Display tabs of the viewPager
            if (position == 0) {
                MainTestFragment fragment = new MainTestFragment();
                Bundle extras = getIntent().getExtras();
                // The intent extras go to the fragment whole, and only when they contain this key;
                // otherwise it gets no arguments.
                if (extras != null && extras.containsKey("ch.dorlevan.nxdroid.app.bundle_extras")) {
                    fragment.setArguments(extras);
                }
                return fragment;
            } else if (position == 1) {
                // Receives this activity, which implements ReportSelectionListener.
                return ResultsSummaryFragment.newInstance(SpeedTestActivity.this);
            } else {
                // Every other position, including any outside the three counted pages, yields the
                // trends tab.
                return new TrendsFragment();
            }
        }

        @Override
        public final int getCount() {
            // Show 3 total pages.
            return 3;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            if (position == 0) {
                return SpeedTestActivity.this.getString(R.string.speed_test).toUpperCase(Locale.getDefault());
            } else if (position == 1) {
                return SpeedTestActivity.this.getString(R.string.speed_test_history).toUpperCase(Locale.getDefault());
            } else if (position == 2) {
                return SpeedTestActivity.this.getString(R.string.trends).toUpperCase(Locale.getDefault());
            }
            // Positions outside 0 to 2 have no title.
            return null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String [] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Stays -1 when the results are empty; this equals PERMISSION_DENIED, so it never counts
        // as granted.
        int grantResult = -1;
        if (grantResults != null && grantResults.length > 0) {
            grantResult = grantResults[0];
        }

        new AlertDialog.Builder(this).
                setTitle("Permission denied");

        switch (requestCode) {
            case 1:
                // Both conditions are needed: a grant that arrives before the app is initialized
                // is not passed on, and the notification stays.
                if (grantResult == PackageManager.PERMISSION_GRANTED && ((NxDroidApp)getApplication()).initialized.get()) {
                    // Passes every permission named in the request, not only the first.
                    NxDroid.sharedInstance().setGrantedPermissions(permissions);
                    AppNotifications.getInstance(SpeedTestActivity.this).cancelPermissionNotification();
                }
                break;
            default:
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 9000 the location permission is checked again: if it is granted the
        // permission notification is cancelled, otherwise the activity finishes.
        if (requestCode == 9000) {
            if (PermissionChecks.hasFineLocationPermission(getApplicationContext())) {
                AppNotifications.getInstance(this).cancelPermissionNotification();
            } else {
                finish();
            }
        }
    }

    public static boolean isSingleOneButtonTest(List<Job> jobs) {

        // Each flag includes the one before it, so the result equals hasTasks: one job, marked
        // one-button, with at least one task. An empty list or two jobs gives false.
        boolean singleJob = jobs.size() == 1;
        boolean oneButtonTest = singleJob && jobs.get(0).isOneButtonTest();
        boolean hasTasks = oneButtonTest && jobs.get(0).getTaskList().size() > 0;
        return singleJob && oneButtonTest && hasTasks;
    }

    /**
     * Informs the user when there is no Internet access
     * @return true when there is no Internet access
     */
    public static boolean checkConnectivity(final AppCompatActivity context) {
        // Check conditions
        boolean noInternetAccess;
        Types.ConnectivityType connectivityType = NxDroid.sharedInstance().getLatestCache().getConnectivityType();
        // A cached connectivity type that is null or Unknown counts as no Internet access.
        noInternetAccess = (connectivityType == null || connectivityType == Types.ConnectivityType.Unknown);

        if (noInternetAccess) {
            final FragmentManager fm = context.getSupportFragmentManager();
            final Intent intent = RoamingSettingsIntent.createRoamingSettingsIntent(context);
            Integer positiveString = R.string.yes;
            Integer negativeString = R.string.no;
            // Without a roaming settings intent the dialog has a single Continue button and no
            // negative button.
            if (intent == null) {
                positiveString = R.string.continue_;
                negativeString = null;
            }
            ConfirmDialog dialog = ConfirmDialog.createDialogWithButtons(R.string.no_internet_access_available_with_question, positiveString, negativeString);
            if (intent != null) {
                // A click listener is set only for the positive button, and only when there is an
                // intent to start.
                dialog.positiveListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        try {
                            // Any exception thrown while starting the settings screen is caught
                            // and ignored.
                            context.startActivity(intent);
                        } catch (Exception e) {
                        }

                    }

                };
            }
            dialog.show(fm, null);
        }
        // True exactly when the dialog was shown.
        return noInternetAccess;
    }

    public static boolean checkEmptyJob(AppCompatActivity context, Job job) {
        List<Task> taskList = job.getTaskList();
        // A null task list and an empty one are both treated as an empty job.
        boolean emptyJob = taskList == null || taskList.size() == 0;
        if (emptyJob) {
            Integer title = R.string.empty_job_description;
            Integer positiveString = R.string.ok;
            Integer negativeString = null;
            // This dialog has only an OK button and no click listener, so it just informs the
            // user.
            ConfirmDialog dialog = ConfirmDialog.createDialogWithButtons(title, positiveString, negativeString);
            dialog.show(context.getSupportFragmentManager(), null);
        }
        // True exactly when the dialog was shown.
        return emptyJob;
    }
}
