/*
 * Embeds the map page of the feedback screen as a child fragment, or an error page when Google
 * Play services is unavailable. Load start, load end and loaded reports from the map go to the
 * host activity through FeedbackMapListener, and only the feedback reports are passed on. A
 * listener on the shared NxDroid instance refreshes the map when a feedback report is logged; it
 * is added in onActivityCreated and removed in onDestroyView. The map also refreshes on every
 * resume.
 */
package ch.dorlevan.nxdroid.app.ui.feedback.fragments.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.ui.common.ErrorFragment;
import ch.dorlevan.nxdroid.app.ui.map.MapFragment;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.events.listener.ReportListener;
import ch.dorlevan.nxdroid.lib.reports.CallReport;
import ch.dorlevan.nxdroid.lib.reports.CycleReport;
import ch.dorlevan.nxdroid.lib.reports.EventReport;
import ch.dorlevan.nxdroid.lib.reports.TaskReport;
import ch.dorlevan.nxdroid.lib.reports.UserFeedbackReport;

import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.List;

public final class FeedbackMapFragment extends Fragment implements MapFragment.MapDataListener {

	private View rootView;

	/**
	 * Kept on the fragment instance, so a rebuilt view reuses the same child fragment instead of
	 * creating another.
	 */
	private ErrorFragment unavailableFragment;
	private MapFragment mapFragment;

	private ReportListener reportListener;

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.feedback_map_fragment, container, false);

        // Any result other than 0, the success code, shows the error page instead of the map; the
        // map fragment is then never created, so refreshMap does nothing.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) != 0) {
            if (unavailableFragment == null) {
                unavailableFragment = new ErrorFragment();
            }
            // The isAdded checks skip a second replace when the child is still attached, such as
            // when the view is rebuilt while the child remains added.
            if (!unavailableFragment.isAdded()) {
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.replace(R.id.MapViewContainer, unavailableFragment);
                ft.commit();
            }
        } else {
            if (mapFragment == null) {
                mapFragment = new MapFragment();
            }
            if (!mapFragment.isAdded()) {
                // Registered before the transaction so load callbacks from the map reach this
                // fragment; onDestroyView removes it again.
                mapFragment.addDataListener(this);

                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.replace(R.id.MapViewContainer, mapFragment);
                ft.commit();
            }
        }

        setHasOptionsMenu(true);
        
        return rootView;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A new listener is made on each call, and onDestroyView removes that same instance, so
        // each registration is paired with one removal.
        reportListener = new FeedbackMapReportListener();
        NxDroid.sharedInstance().addReportListener(reportListener);
    }
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDestroyView()
	 */
	@Override
	public final void onDestroyView() {
		super.onDestroyView();

        if (mapFragment != null) {
            mapFragment.removeDataListener(this);
        }

        NxDroid.sharedInstance().removeReportListener(reportListener);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public final void onResume() {
		super.onResume();
        // Reloads on every resume, so reports logged while the page was hidden show up when it
        // returns.
        refreshMap();
	}

    private void refreshMap() {

        // Null when Play services is unavailable; no refresh happens then.
        if (mapFragment != null) {
            mapFragment.refreshReports(false, true);
        }
    }


    /* (non-Javadoc)
	 * @see ch.dorlevan.nxdroid.app.ui.map.MapFragment.MapDataListener#onLoadStarted()
	 */
	@Override
    public final void onLoadStarted() {
        FragmentActivity activity = getActivity();
        // A host that does not implement FeedbackMapListener gets no progress callbacks; in
        // FeedbackActivity these drive the pending-request counter.
        if (activity != null && activity instanceof FeedbackMapListener) {
            FeedbackMapListener listener = (FeedbackMapListener) activity;
            listener.showProgress();
        }
    }

    /* (non-Javadoc)
     * @see ch.dorlevan.nxdroid.app.ui.map.MapFragment.MapDataListener#onLoadFinished()
     */
    @Override
    public final void onLoadFinished() {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof FeedbackMapListener) {
            FeedbackMapListener listener = (FeedbackMapListener) activity;
            listener.hideProgress();
        }
    }

    /**
     * Call and cycle reports are dropped; only the feedback reports go to the host, which opens
     * them in the pin detail list.
     */
    @Override
    public final void onReportsLoaded(List<UserFeedbackReport> feedbackReports, List<CallReport> callReports, List<CycleReport> cycleReports) {

        FragmentActivity activity = getActivity();
		if (activity != null && activity instanceof FeedbackMapListener) {
			FeedbackMapListener listener = (FeedbackMapListener) activity;
			listener.openMapPinDetail(feedbackReports);
		}
    }

    /**
     * Acts only on logged feedback reports; the other report events are ignored.
     */
    private final class FeedbackMapReportListener extends ReportListener {

        private FeedbackMapReportListener() {}

        @Override
        public final void onLogAgentJobReport() {
        }

        @Override
        public final void onLogAgentFeedbackReport() {
            refreshMap();
        }

        @Override
        public final void onLogAgentCallReport() {
        }

        @Override
        public final void onEventReport(EventReport report) {
        }

        @Override
        public final void onNewTaskReport(TaskReport report) {
        }

    }

    /**
     * Implemented by the host activity to show and hide load progress and to open the reports
     * behind a map pin.
     */
    public static interface FeedbackMapListener {

        void openMapPinDetail(List<UserFeedbackReport> feedbackItem);
        
        void showProgress();
        
        void hideProgress();

    }
}
