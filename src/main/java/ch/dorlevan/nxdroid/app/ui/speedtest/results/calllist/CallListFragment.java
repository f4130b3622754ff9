/*
 * Lists call reports in rows showing when each call happened, its direction and whether it
 * succeeded, and can collapse to hide everything. The data lives in the public calls field, which
 * ResultsSummaryFragment fills and CallListUpdater refreshes through the package-visible adapter
 * and emptyView. collapse and expand toggle the views and the collapsed flag that the summary
 * reads. A tapped row hands its report to the selection listener.
 */
package ch.dorlevan.nxdroid.app.ui.speedtest.results.calllist;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.ui.speedtest.results.ResultsSummaryFragment;
import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.reports.CallReport;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class CallListFragment extends ListFragment {

	/**
	 * Read by ResultsSummaryFragment to decide whether a new call report should trigger a reload.
	 */
	public boolean collapsed;

	private final String bundleKey = "call_key";

	public List<CallReport> calls = null;
	private ViewGroup listContainer;
	TextView emptyView;
	private ViewGroup headerView;
	private LayoutInflater inflater;
	
	private ResultsSummaryFragment.ReportSelectionListener listener;

	/**
	 * The values go into fields rather than arguments; only calls is written to the saved state.
	 */
	public static CallListFragment newInstance(boolean collapsed, List<CallReport> calls, ResultsSummaryFragment.ReportSelectionListener listener) {
		CallListFragment frag = new CallListFragment();
		frag.collapsed = collapsed;
		frag.calls = calls;
		frag.listener = listener;
		return frag;
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// the list may be a LinkedList, so it is copied into an ArrayList
		outState.putParcelableArrayList(this.bundleKey,
				this.calls == null ? null : new ArrayList<CallReport>(this.calls));
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Saved calls from onSaveInstanceState replace whatever newInstance set.
		if (savedInstanceState != null) {
			this.calls = savedInstanceState.getParcelableArrayList(this.bundleKey);
		}

		View v = inflater.inflate(R.layout.results_call_list_fragment, container, false);
		emptyView = (TextView) v.findViewById(R.id.Empty);
		headerView = (ViewGroup) v.findViewById(R.id.Header);
		listContainer = (ViewGroup) v.findViewById(R.id.ListContainer);
		this.inflater = inflater;
		// The adapter reads calls on every request, so replacing calls and notifying the adapter
		// is enough to refresh the rows.
		setListAdapter(adapter);

		if (collapsed) {
			collapse();
		} else {
			expand();
		}
		return v;
	}

	public final void collapse() {
		listContainer.setVisibility(View.GONE);
		headerView.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
		this.collapsed = true;
	}

	/**
	 * Only ever shows the empty view, when calls is null or empty; hiding it once calls arrive is
	 * left to CallListUpdater.
	 */
	public final void expand() {
		listContainer.setVisibility(View.VISIBLE);
		headerView.setVisibility(View.VISIBLE);
		this.collapsed = false;
		if (calls == null || calls.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	BaseAdapter adapter = new BaseAdapter() {
	
		@Override
		public final long getItemId(int position) {
			return position;
		}
	
		@Override
		public final Object getItem(int position) {
			return calls.get(position);
		}
	
		@Override
		public final int getCount() {
			if (calls == null) {
				return 0;
			}
			return calls.size();
		}
	
		// Each date takes two lines, month/day and then hour:minute in 24-hour form, using the
		// device's default locale.
		private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd\nHH:mm",
				Locale.getDefault());
	
		@Override
		public final View getView(final int position, View convertView,
				final ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled: a new row gets its holder and click listener only once, and later
			// reuses just fetch the holder from the tag.
			if (convertView == null) {
	
				convertView = inflater.inflate(R.layout.results_call_list_data_row_fragment, null);
				holder = new ViewHolder();
				holder.date = (TextView) convertView.findViewById(R.id.Date);
				holder.directionImage = (ImageView) convertView.findViewById(R.id.DirectionImage);
				holder.statusImage = (ImageView) convertView.findViewById(R.id.StatusImage);
				convertView.setTag(holder);
	
				convertView.setOnClickListener(new View.OnClickListener() {
					// The position is read from the holder at click time, so a recycled row
					// reports the call it currently shows.
					@Override
					public void onClick(View v) {
						ViewHolder holder = (ViewHolder) v.getTag();
						if (listener != null) {
							CallReport cr = (CallReport) adapter
									.getItem(holder.position);
							listener.onCallSelected(cr);
						}
					}
				});
	
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
	
			CallReport c = calls.get(position);
			Long timestamp = c.getTimestamp();
			// A missing timestamp shows "-".
			if (timestamp != null) {
				holder.date.setText(dateFormat.format(new Date(timestamp)));
			} else {
				holder.date.setText("-");
			}
			
			// Anything other than Moc, including null, counts as incoming.
			if (c.getCallDirection() == Types.CallDirection.Moc) {
				holder.directionImage.setImageResource(R.drawable.call_direction_outgoing);
			} else {
				holder.directionImage.setImageResource(R.drawable.call_direction_incoming);
			}
			
			// Success is shown only when access and retainability are both Ok; a null status or
			// any other value shows failure.
			if (c.getAccessStatus() == Types.CallAccessStatus.Ok) {
				if (c.getRetainabilityStatus() == Types.RetainabilityStatus.Ok) {
					holder.statusImage.setImageResource(R.drawable.call_result_success);
				} else {
					holder.statusImage.setImageResource(R.drawable.call_result_failure);
				}
			} else {
				holder.statusImage.setImageResource(R.drawable.call_result_failure);
			}
			
			// Updated on every bind so that the click listener above sees the current row.
			holder.position = position;
			return convertView;
		}
	
		final class ViewHolder {
			TextView date;
			ImageView directionImage;
			ImageView statusImage;
			int position;
		}
	};
}
