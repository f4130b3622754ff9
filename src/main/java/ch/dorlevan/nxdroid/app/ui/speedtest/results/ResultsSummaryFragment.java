/*
 * Shows either the recent job list or the recent call list, hosting both as child fragments and
 * reloading whichever is visible. onCreateView creates or reuses the two children, onResume picks
 * which to show, and showJobs or showCalls swap container visibility and start a LoadingFragment
 * with JobLoadTask or CallLoadTask. Each task reads reports in load(), then posts a JobListUpdater
 * or CallListUpdater to refresh its child. While the view exists, ReportEventListener is
 * registered with the shared NxDroid instance and reruns the matching task when a job or call
 * report is logged.
 */
package ch.dorlevan.nxdroid.app.ui.speedtest.results;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.ui.common.LoadingFragment;
import ch.dorlevan.nxdroid.app.ui.speedtest.results.calllist.CallListFragment;
import ch.dorlevan.nxdroid.app.ui.speedtest.results.calllist.CallListUpdater;
import ch.dorlevan.nxdroid.app.ui.speedtest.results.jobs.JobListFragment;
import ch.dorlevan.nxdroid.app.ui.speedtest.results.jobs.JobListUpdater;
import ch.dorlevan.nxdroid.app.ui.speedtest.results.jobs.JobRow;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.events.listener.ReportListener;
import ch.dorlevan.nxdroid.lib.reports.CallReport;
import ch.dorlevan.nxdroid.lib.reports.CycleReport;
import ch.dorlevan.nxdroid.lib.reports.EventReport;
import ch.dorlevan.nxdroid.lib.reports.TaskReport;

import java.util.LinkedList;
import java.util.List;

public final class ResultsSummaryFragment extends Fragment {

	/**
	 * Passed on to both child lists; it is set only through newInstance and is not kept in the
	 * fragment arguments.
	 */
	private ReportSelectionListener selectionListener;
	private CallListFragment callFragment;
	private JobListFragment jobFragment;

	private ViewGroup jobContainer;
	private ViewGroup callContainer;

	private ReportListener reportListener;
	private ImageView arrowView;
	
	private View rootView;

	public static ResultsSummaryFragment newInstance(ReportSelectionListener sl) {
		ResultsSummaryFragment frag = new ResultsSummaryFragment();
		frag.selectionListener = sl;
		return frag;
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		this.rootView = inflater.inflate(R.layout.results_resume_fragment,
				container, false);

		this.jobContainer = (ViewGroup) rootView
				.findViewById(R.id.JobListContainer);
		this.callContainer = (ViewGroup) rootView
				.findViewById(R.id.CallListContainer);
		this.arrowView = (ImageView) rootView.findViewById(R.id.ArrowOpen);

		// Children that the child fragment manager already holds, for instance after recreation,
		// are found by tag first so that no second copy is added.
		if (jobFragment == null) {
			jobFragment = (JobListFragment) getChildFragmentManager().findFragmentByTag("jobList");
		}
		if (callFragment == null) {
			callFragment = (CallListFragment) getChildFragmentManager().findFragmentByTag("callList");
		}
		if (jobFragment == null || callFragment == null) {
			if (jobFragment == null) {
				FragmentTransaction t = getChildFragmentManager().beginTransaction();
				jobFragment = JobListFragment.newInstance(null, selectionListener);
				t.add(R.id.JobListContainer, jobFragment, "jobList");
				t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				t.commit();
			}

			if (callFragment == null) {
				FragmentTransaction t = getChildFragmentManager().beginTransaction();
				// The call list starts collapsed and with no calls; its data arrives later from
				// CallLoadTask.
				callFragment = CallListFragment.newInstance(true, null, selectionListener);
				t.add(R.id.CallListContainer, callFragment, "callList");
				t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				t.commit();
			}
		}

		rootView.findViewById(R.id.CallTitleBar).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Toggles on the job list's loading flag: when it is set the jobs are
						// brought back, otherwise the calls are shown.
						if (jobFragment.loading) {
							showJobs();
						} else {
							showCalls();
						}
					}
				});
		
		// The call container and its title bar start hidden; onResume decides what becomes
		// visible.
		this.callContainer.setVisibility(View.GONE);
		rootView.findViewById(R.id.CallTitleBar).setVisibility(View.GONE);
		return rootView;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registered here, after onCreateView has set up both children that the listener reads,
		// and removed again in onDestroyView.
		this.reportListener = new ReportEventListener();
		NxDroid.sharedInstance().addReportListener(this.reportListener);
	}

	@Override
	public final void onResume() {
		super.onResume();
		// A job list that is not in its loading state shows the jobs; otherwise the calls view is
		// restored.
		if (!jobFragment.loading) {
			showJobs();
		} else {
			showCalls();
		}
	}
	
	/**
	 * Shows the job list, collapses the call list and starts a fresh job load inside the job
	 * container.
	 */
	private void showJobs() {
		jobFragment.showList();
		callFragment.collapse();
		this.jobContainer.setVisibility(View.VISIBLE);
		this.callContainer.setVisibility(View.GONE);
		this.arrowView.setImageResource(R.drawable.arrow_right_grey);
		LoadingFragment.newInstance(getChildFragmentManager(), this.jobContainer ,
				new JobLoadTask()).startLoading();			
	}

	/**
	 * Mirror of showJobs: the job list switches to showLoading, the call list expands and a call
	 * load starts inside the call container.
	 */
	private void showCalls() {
		jobFragment.showLoading();
		callFragment.expand();
		this.jobContainer.setVisibility(View.GONE);
		this.callContainer.setVisibility(View.VISIBLE);
		this.arrowView.setImageResource(R.drawable.arrow_down_grey);
		LoadingFragment.newInstance(getChildFragmentManager(), this.callContainer ,
				new CallLoadTask()).startLoading();			
	} 

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		// Unregisters what onActivityCreated registered, so no reload reaches a fragment whose
		// views are gone.
		NxDroid.sharedInstance().removeReportListener(this.reportListener);
	}

	public final class ReportEventListener extends ReportListener {
		@Override
		public final void onLogAgentJobReport() {
			// Job reports trigger a reload only while the job list is not loading, and call
			// reports only while the call list is expanded, so a hidden list is not refreshed.
			if (!jobFragment.loading) {
				LoadingFragment.newInstance(getChildFragmentManager(),
						(ViewGroup) rootView.findViewById(R.id.JobListContainer),
						new JobLoadTask()).startLoading();
			}
		}

		@Override
		public final void onLogAgentCallReport() {
			if (!callFragment.collapsed) {
				LoadingFragment.newInstance(getChildFragmentManager(),
						(ViewGroup) rootView.findViewById(R.id.CallListContainer),
						new CallLoadTask()).startLoading();
			}
		}

		/**
		 * Feedback, event and task reports affect neither list.
		 */
		@Override
		public final void onLogAgentFeedbackReport() {
		}
		
		@Override
		public final void onEventReport(EventReport report) {
		}

		@Override
		public final void onNewTaskReport(TaskReport report) {
		}
	}

	public final class JobLoadTask implements LoadingFragment.TaskCallback {

		private List<JobRow> jobs;

		@Override
		public final String getMessage() {
			return getString(R.string.retrieving_data);
		}

		@Override
		public final Boolean load() {
			try {
				List<CycleReport> reports = CycleReport
						.findAll(50);
				if (reports != null && reports.size()>0) {
					this.jobs = JobRow.fromReports(reports, getActivity());
				}
			} catch (Exception e) {
				Log.e("NxDroid", e.toString());
			}
			return true;
		}

		@Override
		public final void onResult(Boolean result) {
			// The refresh runs as a Runnable posted to a Handler on the current thread's looper.
			new Handler().post(new JobListUpdater(jobFragment, jobs));
		}
	}
	
	public final class CallLoadTask implements LoadingFragment.TaskCallback {
		
		private List<CallReport> calls;

		@Override
		public final String getMessage() {
			return getString(R.string.retrieving_data);
		}

		@Override
		public final Boolean load() {
			try {
				List<CallReport> reports = CallReport.findAll(50);
			    // The list is created before the loop, so a throw while looping leaves an empty
			    // list, while a throw from findAll leaves calls null.
			    this.calls = new LinkedList<CallReport>();
			    for(CallReport report: reports) {
				    if(report.getAccessStatus() != null && report.getRetainabilityStatus() != null) {
				    	if(report.getAccessStatus() == Types.CallAccessStatus.Ok && report.getRetainabilityStatus() == Types.RetainabilityStatus.Ok) {
				    		calls.add(report);
				    	} else if(report.getAccessStatus() == Types.CallAccessStatus.Fail) {
				    		calls.add(report);
				    	} else if(report.getRetainabilityStatus() == Types.RetainabilityStatus.Drop) {	
				    		calls.add(report);
				    	}
				    } else if(report.getAccessStatus() != null && report.getAccessStatus() == Types.CallAccessStatus.Fail) {
						calls.add(report);
				    } else if(report.getRetainabilityStatus() != null && report.getRetainabilityStatus() == Types.RetainabilityStatus.Drop) {	
				    	calls.add(report);
				    }
			    }
			} catch (Exception e) {
				Log.e("NxDroid", e.toString());
			}
			return true;
		}

		@Override
		public final void onResult(Boolean result) {
			// The filtered list replaces the call fragment's data directly, before the adapter is
			// notified.
			callFragment.calls = calls;
			new Handler().post(new CallListUpdater(callFragment));
		}
	}
	
	public interface ReportSelectionListener {
		public void onJobSelected(CycleReport report);
		public void onCallSelected(CallReport report);
	}
	
}
