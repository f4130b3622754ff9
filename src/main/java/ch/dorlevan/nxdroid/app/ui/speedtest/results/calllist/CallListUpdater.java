package ch.dorlevan.nxdroid.app.ui.speedtest.results.calllist;

import android.view.View;

// Refreshes the call list and its empty view after the calls have changed.
public final class CallListUpdater implements Runnable {

	final CallListFragment fragment;

	public CallListUpdater(CallListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		fragment.adapter.notifyDataSetChanged();
		// Null and empty lists both show the empty view; touches views, so it runs from a Handler
		// post.
		if (fragment.calls == null || fragment.calls.size() == 0) {
			fragment.emptyView.setVisibility(View.VISIBLE);
		} else {
			fragment.emptyView.setVisibility(View.GONE);
		}
	}

}
