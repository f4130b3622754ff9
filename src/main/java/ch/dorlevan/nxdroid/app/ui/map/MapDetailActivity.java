/*
 * Shows feedback, test and call reports passed in as parcelable lists, with one swipeable tab per
 * non-empty list in the fixed order feedback, tests, calls. On first creation the lists come from
 * the intent and afterwards from the saved state, under the same three keys, and the pager adapter
 * reads these fields directly. Selecting a test opens MapJobDetailActivity, while selecting a call
 * places a CallDetailFragment over the whole content area.
 */
package ch.dorlevan.nxdroid.app.ui.map;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.SectionActivity;
import ch.dorlevan.nxdroid.app.ui.feedback.fragments.summary.FeedbackListFragment;
import ch.dorlevan.nxdroid.app.ui.speedtest.results.ResultsSummaryFragment;
import ch.dorlevan.nxdroid.app.ui.speedtest.results.calllist.CallListFragment;
import ch.dorlevan.nxdroid.app.ui.speedtest.results.calls.CallDetailFragment;
import ch.dorlevan.nxdroid.app.ui.speedtest.results.jobs.JobListFragment;
import ch.dorlevan.nxdroid.lib.reports.CallReport;
import ch.dorlevan.nxdroid.lib.reports.CycleReport;
import ch.dorlevan.nxdroid.lib.reports.UserFeedbackReport;
import ch.dorlevan.nxdroid.views.tabs.CustomViewPager;
import ch.dorlevan.nxdroid.views.tabs.SlidingTabLayout;

import java.util.ArrayList;
import java.util.Locale;

public class MapDetailActivity extends SectionActivity implements ResultsSummaryFragment.ReportSelectionListener {

    /**
     * These keys name both the intent extras that MapActivity fills and the saved-state entries,
     * so onCreate reads either source the same way.
     */
    public static String FEEDBACK_LIST_EXTRA = "feedback_list";
    public static String TEST_LIST_EXTRA = "test_list";
    public static String CALL_LIST_EXTRA = "call_list";

    private ArrayList<UserFeedbackReport> feedbackReports;
    private ArrayList<CallReport> callReports;
    private ArrayList<CycleReport> cycleReports;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null saved state means a recreation, where the lists saved by onSaveInstanceState
        // take the place of the intent extras.
        if (savedInstanceState != null) {
            feedbackReports = savedInstanceState.getParcelableArrayList(FEEDBACK_LIST_EXTRA);
            callReports = savedInstanceState.getParcelableArrayList(CALL_LIST_EXTRA);
            cycleReports = savedInstanceState.getParcelableArrayList(TEST_LIST_EXTRA);
        } else {
            // On first creation the intent must carry extras, or getExtras returns null and the
            // lookup throws; a missing list stays null and simply yields no tab.
            feedbackReports = getIntent().getExtras().getParcelableArrayList(FEEDBACK_LIST_EXTRA);
            callReports = getIntent().getExtras().getParcelableArrayList(CALL_LIST_EXTRA);
            cycleReports = getIntent().getExtras().getParcelableArrayList(TEST_LIST_EXTRA);
        }

        setContentView(R.layout.map_detail);
        setupToolbar(R.string.map_multiple_detail_title, false);

        CustomViewPager pager = (CustomViewPager) findViewById(R.id.viewpager);

        // The activity itself is the listener that job lists report selections to.
        ReportsPagerAdapter adapter = new ReportsPagerAdapter(getSupportFragmentManager(), this);
        pager.setAdapter(adapter);
        // With at most three pages, a limit of two keeps every page alive while swiping.
        pager.setOffscreenPageLimit(2);


        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setupTabs();


        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public final int getIndicatorColor(int position) {
                // The indicator under every tab uses the same green regardless of position.
                return ContextCompat.getColor(getApplicationContext(), R.color.green_a);
            }

            @Override
            public final int getDividerColor(int position) {
                // A color of 0 is fully transparent, so no dividers are drawn between tabs.
                return 0;
            }
        });
        slidingTabLayout.setViewPager(pager);
    }

    @Override
    public final void onJobSelected(CycleReport report) {

        Intent intent = new Intent(this, MapJobDetailActivity.class);
        // The report travels as a parcelable extra that MapJobDetailActivity reads under
        // TEST_DETAIL_EXTRA.
        intent.putExtra(MapJobDetailActivity.TEST_DETAIL_EXTRA, report);
        startActivity(intent);
    }

    @Override
    public final void onCallSelected(CallReport report) {
        // The detail fragment is added over android.R.id.content instead of replacing anything, so
        // the pager stays underneath.
        Fragment detailFragment = CallDetailFragment.newInstance(report, null);

        FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
        fragmentManager.add(android.R.id.content, detailFragment);
        fragmentManager.commit();
    }

    private final class ReportsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Passed to JobListFragment so that test selections reach onJobSelected.
         */
        private ResultsSummaryFragment.ReportSelectionListener resultsListener;


        public ReportsPagerAdapter(FragmentManager fm, ResultsSummaryFragment.ReportSelectionListener listener) {
            super(fm);
            resultsListener = listener;

        }

        @Override
        public final int getCount() {
            // One page per list that is non-null and non-empty, giving a count from 0 to 3.
            int count = 0;

            if (feedbackReports != null && feedbackReports.size() > 0) {
                count++;
            }
            if (callReports != null && callReports.size() > 0) {
                count++;
            }
            if (cycleReports != null && cycleReports.size() > 0) {
                count++;
            }
            return count;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            // Position 0 is the first non-empty list in the order feedback, tests, calls.
            if (position == 0) {
                if (feedbackReports != null && feedbackReports.size() > 0) {
                    return MapDetailActivity.this.getString(R.string.feedback).toUpperCase(Locale.getDefault());
                } else if (cycleReports != null && cycleReports.size() > 0) {
                    return getString(R.string.tests).toUpperCase(Locale.getDefault());
                } else if (callReports != null && callReports.size() > 0) {
                    return MapDetailActivity.this.getString(R.string.calls).toUpperCase(Locale.getDefault());
                }
            } else if (position == 1) {
                // Position 1 is tests only when feedback also fills position 0; otherwise it is
                // calls. With feedback empty and tests and calls present, tests take position 0
                // and calls take position 1.
                if (feedbackReports != null && feedbackReports.size() > 0 && cycleReports != null && cycleReports.size() > 0) {
                    return MapDetailActivity.this.getString(R.string.tests).toUpperCase(Locale.getDefault());
                } else if (callReports != null && callReports.size() > 0) {
                    return MapDetailActivity.this.getString(R.string.calls).toUpperCase(Locale.getDefault());
                }
            } else { // position == 2
                // Position 2 exists only when all three lists are non-empty, and then it holds
                // calls.
                if (callReports != null && callReports.size() > 0) {
                    return MapDetailActivity.this.getString(R.string.calls).toUpperCase(Locale.getDefault());
                }
            }
            // Only reached for positions at or past getCount.
            return null;
        }

        @Override
        public final Fragment getItem(int position) {
            Fragment fragment = null;
            // Uses the same position rules as getPageTitle, so each tab title matches its
            // fragment.
            if (position == 0) {

                if (feedbackReports != null && feedbackReports.size() > 0) {
                    fragment = FeedbackListFragment.newInstance(feedbackReports);
                } else if (cycleReports != null && cycleReports.size() > 0) {
                    fragment = JobListFragment.newInstance(cycleReports, resultsListener);
                } else if (callReports != null && callReports.size() > 0) {
                    fragment = CallListFragment.newInstance(false, callReports, null);
                }

            } else if (position == 1) {

                if (feedbackReports != null && feedbackReports.size() > 0 && cycleReports != null && cycleReports.size() > 0) {
                    fragment = JobListFragment.newInstance(cycleReports, resultsListener);
                } else if (callReports != null && callReports.size() > 0) {
                    fragment = CallListFragment.newInstance(false, callReports, null);
                }

            } else { // position == 2

                if (callReports != null && callReports.size() > 0) {
                    fragment = CallListFragment.newInstance(false, callReports, null);
                }
            }

            return fragment;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the lists under the extras' keys lets onCreate restore the tabs without the
        // intent.
        outState.putParcelableArrayList(FEEDBACK_LIST_EXTRA, feedbackReports);
        outState.putParcelableArrayList(CALL_LIST_EXTRA, callReports);
        outState.putParcelableArrayList(TEST_LIST_EXTRA, cycleReports);
    }
}
