/*
 * Runnable that puts a given row list into a JobListFragment, refreshes its adapter and shows the
 * empty text only when the list is null or empty; it touches views, so it must run on the main
 * thread.
 */
package ch.dorlevan.nxdroid.app.ui.speedtest.results.jobs;

import android.view.View;

import java.util.List;

public final class JobListUpdater implements Runnable {
    final JobListFragment fragment;
    final List rows;

    public JobListUpdater(JobListFragment fragment, List T) {
        this.fragment = fragment;
        this.rows = T;
    }

    @Override
    public final void run() {
        this.fragment.jobs = this.rows;
        this.fragment.adapter.notifyDataSetChanged();
        if (fragment.jobs != null && fragment.jobs.size() != 0) {
            fragment.emptyView.setVisibility(View.GONE);
        } else {
            fragment.emptyView.setVisibility(View.VISIBLE);
        }
    }
}
