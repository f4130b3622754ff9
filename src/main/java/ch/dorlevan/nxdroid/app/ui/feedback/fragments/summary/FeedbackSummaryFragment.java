/*
 * Hosts the feedback summary screen: it loads every stored feedback report through a
 * LoadingFragment and shows them in a child FeedbackListFragment. A load starts on every resume.
 * Another load starts whenever the shared NxDroid instance reports a new feedback report, through
 * a listener registered in onActivityCreated and removed in onDestroyView. Each load ends in
 * populateFragments, which creates the list fragment the first time and afterwards only passes it
 * the new list.
 */
package ch.dorlevan.nxdroid.app.ui.feedback.fragments.summary;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.ui.common.LoadingFragment;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.events.listener.ReportListener;
import ch.dorlevan.nxdroid.lib.reports.EventReport;
import ch.dorlevan.nxdroid.lib.reports.TaskReport;
import ch.dorlevan.nxdroid.lib.reports.UserFeedbackReport;

import java.util.List;

public final class FeedbackSummaryFragment extends Fragment
{
    /**
     * Kept so onDestroyView removes the same instance that was added.
     */
    private SummaryReportListener reportListener;
    private List<UserFeedbackReport> reports;
    private View rootView;

    /**
     * Set once in populateFragments and reused by later loads, so a reload updates the existing
     * list fragment instead of replacing it.
     */
    FeedbackListFragment listFragment;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle bundle)
    {
        super.onCreateView(inflater, container, bundle);

        rootView = inflater.inflate(R.layout.feedback_summary_fragment,
                                    container,
                                    false);

        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle bundle)
    {
        super.onActivityCreated(bundle);

        reportListener = new SummaryReportListener();
        NxDroid.sharedInstance().addReportListener(reportListener);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The loading UI and, later, the list fragment both use the FeedbackSummaryContainer view.
        LoadingFragment.newInstance(FeedbackSummaryFragment.this.getChildFragmentManager(),
                                    (ViewGroup) rootView.findViewById(R.id.FeedbackSummaryContainer),
                                    new FeedbackLoaderTask())
                       .startLoading();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        NxDroid.sharedInstance()
               .removeReportListener(reportListener);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Only feedback report events trigger a reload; task, event, call and job reports are ignored.
     */
    private final class SummaryReportListener extends ReportListener
    {
        @Override
        public void onLogAgentFeedbackReport()
        {
            // Reloads the same way onResume does; rootView exists while the listener is
            // registered, because registration happens after onCreateView and removal in
            // onDestroyView.
            LoadingFragment.newInstance(FeedbackSummaryFragment.this.getChildFragmentManager(),
                                        (ViewGroup) rootView.findViewById(R.id.FeedbackSummaryContainer),
                                        new FeedbackLoaderTask())
                           .startLoading();
        }

        @Override
        public void onNewTaskReport(final TaskReport taskReport)
        {
        }

        @Override
        public void onEventReport(EventReport eventReport)
        {
        }

        @Override
        public void onLogAgentCallReport()
        {
        }

        @Override
        public void onLogAgentJobReport()
        {
        }
    }

    /**
     * load() stores the reports and always returns true; onResult ignores that flag and hands the
     * stored list on.
     */
    public final class FeedbackLoaderTask implements LoadingFragment.TaskCallback
    {
        private List<UserFeedbackReport> loadedReports;

        @Override
        public String getMessage()
        {
            return getString(R.string.retrieving_data);
        }

        @Override
        public Boolean load()
        {
            this.loadedReports = UserFeedbackReport.findAll();

            return true;
        }

        @Override
        public void onResult(final Boolean result)
        {
            FeedbackSummaryFragment.this.reports = this.loadedReports;
            // The list object stored here is passed on without copying, and the list fragment
            // sorts it in place.
            FeedbackSummaryFragment.this.populateFragments(FeedbackSummaryFragment.this.reports);
        }
    }

    private void populateFragments(final List<UserFeedbackReport> reports)
    {
        // Results that arrive while no activity is attached are dropped.
        if (getActivity() != null)
        {
            // A list fragment is only created while the activity isn't finishing.
            // commitAllowingStateLoss lets the commit go through even after state was saved, at
            // the cost that the change may not be restored.
            if (listFragment == null && !getActivity().isFinishing())
            {
                final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                listFragment = FeedbackListFragment.newInstance(reports);
                transaction.replace(R.id.FeedbackSummaryContainer,
                                 listFragment);
                transaction.commitAllowingStateLoss();
            }
            else if (listFragment != null)
            {
                listFragment.setReports(reports);
            }
        }
    }
}
