/*
 * Shows the results of one test cycle: a header with a title, a date and network-type icons, a
 * list with one row per task result, and a button that asks the host to show the cycle's location
 * on a map. The report is set by newInstance, saved in onSaveInstanceState and restored in
 * onCreateView. onCreateView wires the views and the adapter, then hands a DetailListDataSource to
 * a LoadingFragment. The data source's load fills the shared ReportHistory model, and its onResult
 * refreshes the adapter and header from that model. onResult uses the view fields, the adapter and
 * mapsAvailable, so all of them are set before loading starts.
 */
package ch.dorlevan.nxdroid.app.ui.speedtest.results.calls;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.ui.common.LoadingFragment;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.Settings;
import ch.dorlevan.nxdroid.lib.Types.DataTechnology;
import ch.dorlevan.nxdroid.lib.Types.NetDirection;
import ch.dorlevan.nxdroid.lib.reports.CycleReport;
import ch.dorlevan.nxdroid.lib.reports.TaskReport;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Collections;
import java.util.List;

/**
 * A fragment that displays the information of a job.
 */
public final class JobDetailFragment extends ListFragment {
	/**
	 * Set by newInstance or replaced by the copy restored from saved state; may be null, which the
	 * header and map logic check for.
	 */
	private CycleReport report = null;
	/**
	 * Filled by the data source; the adapter reads model.reports and onResult reads model.title
	 * and model.subtitle.
	 */
	private ReportHistory model = new ReportHistory();
	private ImageView netTypeView;
	private ImageView netTypeAuxView;
	private TextView titleView;
	private TextView dateView;
	private JobDetailListener listener = null;
	/**
	 * Cleared in onCreateView when Google Play services report anything other than SUCCESS;
	 * onResult then hides the map button.
	 */
	private boolean mapsAvailable = true;
	private BaseAdapter adapter = null;
	private LayoutInflater inflater;
	/**
	 * One sixth of the screen width, used to size each row's blank, type and value columns in a
	 * 1:2:3 split; a 1080-pixel-wide screen gives 180, 360 and 540 pixels.
	 */
	private int columnWidth;

	/**
	 * Handles results that must be displayed in the results list.
	 */
	private final class DetailListDataSource implements LoadingFragment.TaskCallback {
		/**
		 * The report captured when loading starts, used for both the model update and the header.
		 */
		private CycleReport report = null;

		public DetailListDataSource(CycleReport report) {
			this.report = report;
		}

		@Override
		public String getMessage() {
			return getString(R.string.retrieving_data);
		}

		@Override
		public Boolean load() {
			// Any exception is logged and swallowed, and true is returned regardless, so onResult
			// still runs with whatever the model holds.
			try {
				model.update(this.report);
			} catch (Exception e) {
				Log.e("NxDroid", e.toString());
			}
			return true;
		}

		@Override
		public void onResult(Boolean result) {
			adapter.notifyDataSetChanged();
			titleView.setText(model.title);
			dateView.setText(model.subtitle);
			// This is the report this source was built with, not the fragment's field. Without a
			// report there is no technology to show.
			List<DataTechnology> dataTech = report != null ? report.getDataTechnologyList() : Collections.<DataTechnology>emptyList();
			// Wifi alone shows only the wifi icon; Wifi plus any other technology adds the
			// cellular icon as the auxiliary image; a non-empty list without Wifi shows cellular;
			// an empty list clears the icon.
			if (dataTech.contains(DataTechnology.Wifi)) {
				if (dataTech.size() == 1) {
					netTypeView.setImageResource(R.drawable.net_wifi);
					netTypeAuxView.setVisibility(View.GONE);
				} else {
					netTypeView.setImageResource(R.drawable.net_wifi);
					netTypeAuxView.setImageResource(R.drawable.net_celular);
					netTypeAuxView.setVisibility(View.VISIBLE);
				}
			} else if (dataTech.size() > 0) {
				netTypeView.setImageResource(R.drawable.net_celular);
				netTypeAuxView.setVisibility(View.GONE);
			} else {
				netTypeView.setImageDrawable(null);
				netTypeAuxView.setVisibility(View.GONE);
			}

			// The conditions are short-circuited in this order so the report == null test runs
			// before report.getLocation() is called; moving the location checks above it would
			// throw on a null report. The button shows only with a listener, a report, maps
			// available, map views not hidden in Settings, and both coordinates present.
			boolean noLocation = listener == null;
			noLocation = noLocation || report == null;
			noLocation = noLocation || !mapsAvailable;
			noLocation = noLocation || Settings.getHideAllMapViews();
			noLocation = noLocation || (report.getLocation().getLatitude() == null);
			noLocation = noLocation || (report.getLocation().getLongitude() == null);
			if (noLocation) {
				rootView.findViewById(R.id.LocateInMap).setVisibility(View.GONE);
			} else {
				rootView.findViewById(R.id.LocateInMap).setVisibility(View.VISIBLE);
			}

		}
	}

	/**
	 * The report is put straight into the field, not into fragment arguments, so after the system
	 * recreates the fragment it survives only through onSaveInstanceState.
	 */
	public static JobDetailFragment newInstance(CycleReport report) {
		JobDetailFragment fragment = new JobDetailFragment();
		fragment.report = report;
		return fragment;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stored under the same key that onCreateView reads back and casts to CycleReport.
		savedInstanceState.putParcelable("report_key", report);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement JobDetailListener leaves listener null, which hides
			// the map button and makes its click do nothing.
			if (activity instanceof JobDetailListener) {
				listener = (JobDetailListener) activity;
			}
		} catch (ClassCastException e) {
			throw new ClassCastException(e.getMessage() + ". Listener must be a ResultJobDetailListener");
		}
	}

	/**
	 * Kept so that onResult can find the map button after loading finishes.
	 */
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.results_job_detail_fragment, container, false);
		dateView = (TextView) rootView.findViewById(R.id.JobDate);
		dateView.setText("");
		titleView = (TextView) rootView.findViewById(R.id.Title);
		titleView.setText("");
		netTypeView = (ImageView) rootView.findViewById(R.id.NetType);
		netTypeView.setImageDrawable(null);
		netTypeAuxView = (ImageView) rootView.findViewById(R.id.NetTypeAux);
		netTypeAuxView.setImageDrawable(null);

		// A restored report replaces the one set by newInstance and is the one passed to the data
		// source below.
		if (savedInstanceState != null) {
			report = (CycleReport) savedInstanceState.getParcelable("report_key");
		}
		this.columnWidth = this.getResources().getDisplayMetrics().widthPixels / 6;
		this.inflater = inflater;
		// The adapter reads model.reports on every call, so the rows change once onResult calls
		// notifyDataSetChanged; each row's position is also its id.
		adapter = new BaseAdapter() {
			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return model.reports.get(position);
			}

			@Override
			public int getCount() {
				return model.reports.size();
			}

			@Override
			@SuppressLint("InflateParams")
			public View getView(int position, View convertView, ViewGroup parent) {
				// A new row view is inflated and its column widths fixed only once; recycled rows
				// reuse the holder kept in their tag.
				ViewHolder holder = null;
				if (convertView == null) {
					convertView = JobDetailFragment.this.inflater.inflate(R.layout.results_job_detail_row_fragment, null);
					holder = new ViewHolder();
					holder.titleView = (TextView) convertView.findViewById(R.id.Title);
					holder.iconView = (ImageView) convertView.findViewById(R.id.Image);
					holder.valueView = (TextView) convertView.findViewById(R.id.Value);
					convertView.findViewById(R.id.ColumnBlank).setLayoutParams(new LayoutParams(columnWidth, LayoutParams.MATCH_PARENT));
					convertView.findViewById(R.id.ColumnType).setLayoutParams(new LayoutParams(columnWidth * 2, LayoutParams.MATCH_PARENT));
					convertView.findViewById(R.id.Value).setLayoutParams(new LayoutParams(columnWidth * 3, LayoutParams.WRAP_CONTENT));
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				TaskReport report = model.reports.get(position);

				// Both text appearances are reset on every bind because call rows switch the value
				// to Heading_5, and a recycled row would otherwise keep that style.
				holder.valueView.setTextAppearance(JobDetailFragment.this.getActivity(), R.style.Heading_3);
				holder.titleView.setTextAppearance(JobDetailFragment.this.getActivity(), R.style.Heading_4);

				switch (report.getType()) {
					case Ping:
						holder.titleView.setText(getString(R.string.latency));
						holder.iconView.setImageResource(R.drawable.results_latency);
						// A task counts as measured only when more repetitions ran than failed;
						// otherwise the value shows "---". This test repeats in every branch
						// below.
						if (report.getExecutedRepetitions() > report.getFailedRepetitions()) {
							holder.valueView.setText(report.getAverage() + " " + getString(R.string.ms));
						} else {
							holder.valueView.setText("---");
						}
						break;
					case Http:
					case HttpStreams:
						if (report.getNetDirection() == NetDirection.Download) {
							holder.titleView.setText(getString(R.string.download));
							holder.iconView.setImageResource(R.drawable.results_download);
						} else {
							holder.titleView.setText(getString(R.string.upload));
							holder.iconView.setImageResource(R.drawable.results_upload);
						}
						// prefer the sustained throughput when the report has one
						if (report.getSustainedThroughput() != null && report.getSustainedThroughput() >= 0) {
							// A negative or null sustained throughput falls through to the
							// average. The value is divided by 1000 before formatting, so 2500000
							// becomes 2500.0.
							holder.valueView.setText(String.format(getString(R.string.kbps_format), (float) report.getSustainedThroughput() / 1000.0f));
						} else if (report.getExecutedRepetitions() > report.getFailedRepetitions()) {
							holder.valueView.setText(String.format(getString(R.string.kbps_format), (float) report.getAverage() / 1000.0f));
						} else {
							holder.valueView.setText("---");
						}
						break;
					case Ftp:
						if (report.getNetDirection() == NetDirection.Download) {
							holder.titleView.setText(getString(R.string.ftp_download));
							holder.iconView.setImageResource(R.drawable.results_ftp_download);
						} else {
							holder.titleView.setText(getString(R.string.ftp_upload));
							holder.iconView.setImageResource(R.drawable.results_ftp_upload);
						}

						if (report.getExecutedRepetitions() > report.getFailedRepetitions()) {
							holder.valueView.setText(String.format(getString(R.string.kbps_format), (float) report.getAverage() / 1000.0f));
						} else {
							holder.valueView.setText("---");
						}
						break;
					case Browsing:
						holder.titleView.setText(getString(R.string.web));
						holder.iconView.setImageResource(R.drawable.results_web);

						if (report.getExecutedRepetitions() > report.getFailedRepetitions()) {
							// Browsing shows the transfer duration rather than the average,
							// divided by 1000, so 3250 is formatted as 3.25.
							holder.valueView.setText(String.format(getString(R.string.sec_format), (float) report.getTransferDuration() / 1000.0f));
						} else {
							holder.valueView.setText("---");
						}
						break;
					case VideoStreaming:
						holder.titleView.setText(getString(R.string.video_buffering_time));
						holder.iconView.setImageResource(R.drawable.results_video_startup);

						if (report.getExecutedRepetitions() > report.getFailedRepetitions()) {
							holder.valueView.setText(String.format(getString(R.string.sec_format), (float) report.getAverage() / 1000.0f));
						} else {
							holder.valueView.setText("---");
						}
						break;
					case SmsA:
						holder.titleView.setText(getString(R.string.sms_task));
						holder.iconView.setImageResource(R.drawable.results_web);

						if (report.getExecutedRepetitions() > report.getFailedRepetitions()) {
							// Unlike the other types, the SMS average is passed to its format
							// unscaled.
							holder.valueView.setText(String.format(getString(R.string.msec_format), report.getAverage()));
						} else {
							holder.valueView.setText("---");
						}
						break;
					case MocCall:
						holder.titleView.setText(getString(R.string.call_task_moc));
						holder.iconView.setImageDrawable(null);
						holder.titleView.setTextSize(13);
						if (report.getExecutedRepetitions() > report.getFailedRepetitions()) {
							// The value is two lines, failed access calls and failed retained
							// calls, each over the configured number of repetitions rather than
							// the executed count; 1 and 0 failures out of 5 read 1/5 and 0/5.
							int numberOfReps = report.getNumberOfRepetitions();
							String failedCallsText = getString(R.string.failed_calls_access) + report.getFailedAccessibility() + "/" + numberOfReps + "\n"
								+ getString(R.string.failed_calls_retainable) + report.getFailedRetainability() + "/" + numberOfReps;
							holder.valueView.setText(failedCallsText);
							holder.valueView.setTextAppearance(JobDetailFragment.this.getActivity(), R.style.Heading_5);
						} else {
							holder.valueView.setText("---");
						}
						break;
					case MtcCall:
						holder.titleView.setText(getString(R.string.call_task_mtc));
						holder.iconView.setImageDrawable(null);
						holder.titleView.setTextSize(13);
						if (report.getExecutedRepetitions() > report.getFailedRepetitions()) {
							int numberOfReps = report.getNumberOfRepetitions();
							String failedCallsText = getString(R.string.failed_calls_access) + report.getFailedAccessibility() + "/" + numberOfReps + "\n"
								+ getString(R.string.failed_calls_retainable) + report.getFailedRetainability() + "/" + numberOfReps;
							holder.valueView.setText(failedCallsText);
							holder.valueView.setTextAppearance(JobDetailFragment.this.getActivity(), R.style.Heading_5);
						} else {
							holder.valueView.setText("---");
						}
						break;
					// UDP rows are shown exactly like ping rows, with the latency title and icon.
					case Udp:
						holder.titleView.setText(getString(R.string.latency));
						holder.iconView.setImageResource(R.drawable.results_latency);
						if (report.getExecutedRepetitions() > report.getFailedRepetitions()) {
							holder.valueView.setText(report.getAverage() + " " + getString(R.string.ms));
						} else {
							holder.valueView.setText("---");
						}
						break;
					default:
						holder.titleView.setText(getString(R.string.other));
						holder.iconView.setImageResource(R.drawable.results_web);

						if (report.getExecutedRepetitions() > report.getFailedRepetitions()) {
							// Unknown types show the average divided by 1000 to two decimals with
							// no unit.
							holder.valueView.setText(String.format("%.2f", (float) report.getAverage() / 1000.0f));
						} else {
							holder.valueView.setText("---");
						}
						break;
				}

				return convertView;
			}

			final class ViewHolder {
				TextView titleView;
				ImageView iconView;
				TextView valueView;
			}
		};
		setListAdapter(adapter);

		// The click passes the fragment's current report field, which may be the restored one.
		rootView.findViewById(R.id.LocateInMap).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.locateInMap(report);
				}
			}
		});
		// Hidden until onResult decides whether a location can be shown.
		rootView.findViewById(R.id.LocateInMap).setVisibility(View.GONE);
		// The content description is set only when the diagnostic log setting is 0.
		if (NxDroid.sharedInstance().getDiagnosticLogs() == 0) {
			rootView.findViewById(R.id.LocateInMap).setContentDescription("LocateInMap");
		}
		// Checked before loading starts, so onResult sees the final mapsAvailable value.
		int playServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		if (playServices != ConnectionResult.SUCCESS) {
			mapsAvailable = false;
		}

		// load report list
		DetailListDataSource dataSource = new DetailListDataSource(this.report);
		// Started last, after the adapter, the header views and rootView exist, because onResult
		// writes to all of them; the loading UI is placed inside the DetailListContainer view
		// through the child fragment manager.
		LoadingFragment.newInstance(getChildFragmentManager(), (ViewGroup) rootView.findViewById(R.id.DetailListContainer), dataSource).startLoading();

		return rootView;
	}

	/**
	 * Interface that enables communication between this fragment and the UI.
	 */
	public interface JobDetailListener {
		/**
		 * A location must be shown in a map.
		 * 
		 * @param report the cycle report whose location is shown
		 */
		public void locateInMap(CycleReport report);
	}

}
