/*
 * Shows each app's mobile data use for one day, week or month, split into 2G, 3G, 4G and
 * no-service traffic, with the neighbouring periods reachable through a pager strip. The radio
 * group, onResume and the pager callbacks each build a PeriodLoader holding a three-slot array
 * (previous, current, next) and hand it to a LoadingFragment. The loader's load() fills the empty
 * slots by querying ProcessInfo, and onResult() then copies the slots into the fragment's shared
 * periods array, updates the pager labels and lastRefresh, and refreshes the list. The adapter
 * draws rows only from the current slot, so every change of period or granularity goes through a
 * full load.
 */
package ch.dorlevan.nxdroid.app.ui.selfcare.apps.techusage;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.ui.common.LoadingFragment;
import ch.dorlevan.nxdroid.app.ui.selfcare.datausage.util.ByteSizeFormatter;
import ch.dorlevan.nxdroid.fragments.PagerStripFragment;
import ch.dorlevan.nxdroid.icons.EventTracker;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.ProcessInfo;
import ch.dorlevan.nxdroid.lib.Settings;
import ch.dorlevan.nxdroid.lib.Types.NetDirection;
import ch.dorlevan.nxdroid.lib.Types.RadioAccessTechnology;
import ch.dorlevan.nxdroid.lib.Types.RoamingStatus;
import ch.dorlevan.nxdroid.views.SegmentedBarView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Tech comparison by process. */
public class TechUsageFragment extends ListFragment implements PagerStripFragment.PagerListener {
	/**
	 * Kept from onCreateView so the adapter can inflate rows.
	 */
	private LayoutInflater inflater;
	/**
	 * Its densityDpi picks the icon size for each row.
	 */
	private DisplayMetrics displayMetrics;
	/**
	 * Read once per view creation; it chooses the traffic direction used both when querying and
	 * when drawing rows.
	 */
	private boolean countUpload;
	/**
	 * When false, queryPeriod drops the rows whose uid equals this app's own uid.
	 */
	private boolean showNxDroidTraffic;
	/**
	 * Caps the number of list rows, while a period still keeps every matching process.
	 */
	private final int maxItems = 25;
	private ProcessAdapter adapter;
	/**
	 * Null until onCreateView reads the checked radio button; every loader copies the value in
	 * force when it is built.
	 */
	private Granularity granularity = null;
	/**
	 * Slot 0 is the previous period, 1 the current and 2 the next; only onResult writes the slots,
	 * and the adapter reads slot 1.
	 */
	private UsagePeriod[] periods = new UsagePeriod[3];
	/**
	 * Anchors the current period when a loader has no current slot; after each load it becomes the
	 * end of the shown period.
	 */
	private Date lastRefresh = new Date();
	private PagerStripFragment datePicker;
	/**
	 * The app's own uid, -1 until the view is created; queryPeriod compares process uids against
	 * it.
	 */
	private int uid = -1;
	private Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.apps_tech_usage_fragment, container, false);
		
		this.inflater = inflater;

		this.displayMetrics = new DisplayMetrics();
		// Fills the metrics from the default display, for the icon density used in getView.
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);
		this.uid = this.getActivity().getApplicationContext().getApplicationInfo().uid;

		this.countUpload = Settings.getCountUploadInDataPlan();
		this.showNxDroidTraffic = NxDroid.sharedInstance().isShowNxDroidTraffic();

		this.adapter = new ProcessAdapter();
		this.setListAdapter(this.adapter);

		// Content descriptions for the date filter, set only when the
		// diagnostic logs setting is 0.
		RadioGroup dateFilter = (RadioGroup) view.findViewById(R.id.DateFilter);
		// Content descriptions are only set when the diagnostic logs setting reads 0.
		if (NxDroid.sharedInstance().getDiagnosticLogs() == 0) {
			dateFilter.setContentDescription("DateFilter");
			dateFilter.findViewById(R.id.Day).setContentDescription("DateFilterDay");
			dateFilter.findViewById(R.id.Week).setContentDescription("DateFilterWeek");
			dateFilter.findViewById(R.id.Month).setContentDescription("DateFilterMonth");
		}

		dateFilter.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup g, int checkedId) {
				// Granularity is changed and the reload is started under the fragment's lock.
				synchronized (TechUsageFragment.this) {
					switch (checkedId) {
						case R.id.Day:
							TechUsageFragment.this.granularity = Granularity.DAY;
							break;
						case R.id.Week:
							TechUsageFragment.this.granularity = Granularity.WEEK;
							break;
						case R.id.Month:
							TechUsageFragment.this.granularity = Granularity.MONTH;
							break;
					}

					EventTracker.sendEvent("MyApps>TechUsage", "Time filter", TechUsageFragment.this.granularity.toString());
					// A fresh, empty array forces load() to recompute all three periods for the
					// new granularity instead of reusing periods of the old length.
					LoadingFragment.newInstance(TechUsageFragment.this.getChildFragmentManager(), (ViewGroup) view.findViewById(R.id.MainContainer),
							new PeriodLoader(TechUsageFragment.this.granularity, new UsagePeriod[3])).startLoading();
				}
			}
		});

		// Sets the starting granularity from the button the layout checks, before the first load
		// in onResume.
		switch (dateFilter.getCheckedRadioButtonId()) {
			case R.id.Day:
				granularity = Granularity.DAY;
				break;
			case R.id.Week:
				granularity = Granularity.WEEK;
				break;
			case R.id.Month:
				granularity = Granularity.MONTH;
				break;
		}

		// The pager strip is a child fragment; this fragment registers as its listener, so onBack
		// and onForward receive its page changes.
		FragmentTransaction ft = this.getChildFragmentManager().beginTransaction();
		this.datePicker = new PagerStripFragment();
		this.datePicker.addListener(this);
		ft.replace(R.id.DatePicker, this.datePicker);
		ft.commit();

		this.uid = this.getActivity().getApplicationContext().getApplicationInfo().uid;

		this.context = this.getActivity().getApplicationContext();
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		final View view = this.getView();

		// Every resume reloads with an empty array, so the current period is rebuilt around
		// lastRefresh.
		LoadingFragment.newInstance(this.getChildFragmentManager(), (ViewGroup) view.findViewById(R.id.MainContainer), new PeriodLoader(this.granularity, new UsagePeriod[3])).startLoading();
	}

	@Override
	public final void onBack() {
		// Works on a copy so the shown periods stay unchanged until onResult; the slots shift
		// right, making the old previous period current and the old current one next, and only the
		// emptied previous slot is searched.
		final UsagePeriod[] p = this.periods.clone();

		p[2] = p[1];
		p[1] = p[0];
		p[0] = null;

		final View view = this.getView();
		LoadingFragment.newInstance(this.getChildFragmentManager(), (ViewGroup) view.findViewById(R.id.MainContainer),
				new PeriodLoader(this.granularity, p)).startLoading();

		EventTracker.sendEvent("MyApps>TechUsage", "onPreviousPageSelected", granularity.toString());
	}

	@Override
	public final void onForward() {
		// Mirror of onBack: the slots shift left and only the emptied next slot is looked up.
		final UsagePeriod[] p = this.periods.clone();
		p[0] = p[1];
		p[1] = p[2];
		p[2] = null;

		final View view = this.getView();
		LoadingFragment.newInstance(this.getChildFragmentManager(), (ViewGroup) view.findViewById(R.id.MainContainer),
				new PeriodLoader(this.granularity, p)).startLoading();

		EventTracker.sendEvent("MyApps>TechUsage", "onNextPageSelected", granularity.toString());
	}

	private final class ProcessAdapter extends BaseAdapter {
		@Override
		public final int getCount() {
			// Zero rows until a load has set a current period; otherwise at most maxItems of its
			// processes.
			final List<ProcessInfo> processes = TechUsageFragment.this.periods == null || TechUsageFragment.this.periods[1] == null ? null : TechUsageFragment.this.periods[1].processes;
			return processes == null ? 0 : Math.min(maxItems, processes.size());
		}

		@Override
		public final Object getItem(int position) {
			return position;
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View view, ViewGroup parentViewGroup) {
			final ViewHolder holder;
			if (view == null) {
				// New rows get a ViewHolder stored in the tag, and recycled rows reuse it instead
				// of looking up the child views again.
				view = inflater.inflate(R.layout.apps_usage_row, null);
				holder = new ViewHolder();

				holder.bar = (SegmentedBarView) view.findViewById(R.id.SegmentedBar);
				holder.icon = (ImageView) view.findViewById(R.id.ProcessIcon);
				holder.nameView = (TextView) view.findViewById(R.id.ProcessName);
				holder.usageView = (TextView) view.findViewById(R.id.UsageDetail);

				view.setTag(holder);
			} else
				holder = (ViewHolder) view.getTag();

			final List<ProcessInfo> processes = TechUsageFragment.this.periods[1].processes;
			final ProcessInfo process = processes.get(position);

			// When upload counts toward the plan, Unknown is passed instead of Download, matching
			// the direction used by queryPeriod.
			final NetDirection direction = TechUsageFragment.this.countUpload ? NetDirection.Unknown : NetDirection.Download;
			holder.bar.clearSegments();

			if (process != null) {
				// The four technology slices are summed to give the row total that the text and
				// the bar widths use.
				final long s2g = process.getMobileTraffic(RadioAccessTechnology._2g, direction);
				final long s3g = process.getMobileTraffic(RadioAccessTechnology._3g, direction);
				final long s4g = process.getMobileTraffic(RadioAccessTechnology._4g, direction);
				final long nsv = process.getMobileTraffic(RadioAccessTechnology.Unknown, direction);
						
				final long stotal = s2g + s3g + s4g + nsv;
				
				holder.nameView.setText(process.getName());
	
				holder.icon.setImageDrawable(process.getProcessIcon(TechUsageFragment.this.displayMetrics.densityDpi));
				// The percentage is taken against the period total; for example 50 MB out of a 200
				// MB total shows as "25.0%".
				holder.usageView.setText(ByteSizeFormatter.formatBytes(stotal, TechUsageFragment.this.getActivity().getResources()) + " - "
						+ String.format("%.1f", (float) stotal / periods[1].total * 100) + "%");
	
				if (stotal > 0) {
					// The top row's bar is split only by its own shares, so its segments together
					// fill the whole bar.
					if (position == 0) {
						holder.bar.addSegment((int) ((float) s4g / stotal * 100), ContextCompat.getColor(context, R.color.color_4g));
						holder.bar.addSegment((int) ((float) s3g / stotal * 100), ContextCompat.getColor(context, R.color.color_3g));
						holder.bar.addSegment((int) ((float) s2g / stotal * 100), ContextCompat.getColor(context, R.color.color_2g));
						holder.bar.addSegment((int) ((float) nsv / stotal * 100), ContextCompat.getColor(context, R.color.no_service));
					} else {
						// Bars of the other rows are scaled relative to the top process
						final float relativeSize = (float) stotal / processes.get(0).getMobileTraffic(RadioAccessTechnology.All, direction);
						final float p4g = (float) s4g / stotal * relativeSize * 100;
						final float p3g = (float) s3g / stotal * relativeSize * 100;
						final float p2g = (float) s2g / stotal * relativeSize * 100;
						final float pnsv = (float) nsv / stotal * relativeSize * 100;
						final float pback = 100 - p4g - p3g - p2g - pnsv;
						
						holder.bar.addSegment(p4g, ContextCompat.getColor(context, R.color.color_4g));
						holder.bar.addSegment(p3g, ContextCompat.getColor(context, R.color.color_3g));
						holder.bar.addSegment(p2g, ContextCompat.getColor(context, R.color.color_2g));
						holder.bar.addSegment(pnsv, ContextCompat.getColor(context, R.color.no_service));
						
						// The background segment fills the rest of a scaled bar, and only when
						// some width remains.
						if (pback > 0) {
							holder.bar.addSegment(pback, ContextCompat.getColor(context, R.color.background));
						}
					}
				} else {
					// A row with no summed traffic gets one full background segment.
					holder.bar.addSegment(100f, ContextCompat.getColor(context, R.color.background));
				}
			}

			return view;
		}

		/**
		 * Holds the row's child views so getView can refill a recycled row directly.
		 */
		final class ViewHolder {
			SegmentedBarView bar;
			ImageView icon;
			TextView nameView;
			TextView usageView;
		}
	}

	private enum Granularity {
		DAY, WEEK, MONTH
	}

	/**
	 * One queried time range with its processes sorted by traffic and their summed total; hasData
	 * is true only when at least one process has traffic.
	 */
	private final class UsagePeriod {
		public final Date start, end;
		public final long total;
		List<ProcessInfo> processes;
		private Granularity granularity;
		boolean hasData;

		public UsagePeriod(Date start, Date end, Granularity granularity, List<ProcessInfo> processes, long total, boolean hasData) {
			super();
			this.start = start;
			this.end = end;
			this.granularity = granularity;
			this.processes = processes;
			this.total = total;
			this.hasData = hasData;
		}

		/**
		 * Day labels show day and month, and month labels show month and year; week labels show
		 * both day numbers and drop the start month when it matches the end month, e.g. "3 - 9"
		 * plus the month name.
		 */
		public final String label() {
			final String label;
			if (this.granularity == Granularity.DAY)
				label = new SimpleDateFormat("d MMM", Locale.getDefault()).format(this.start);
			else if (this.granularity == Granularity.WEEK) {
				final SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());

				final Calendar c = Calendar.getInstance();
				c.setTime(this.start);
				final int startDay = c.get(Calendar.DATE);
				final String startMonth = monthFormat.format(this.start);

				c.setTime(this.end);
				final int endDay = c.get(Calendar.DATE);
				final String endMonth = monthFormat.format(this.end);
				label = startDay + (startMonth.equals(endMonth) ? "" : " " + startMonth) + " - " + endDay + " "
						+ endMonth;
			} else
				label = new SimpleDateFormat("MMM yyyy", Locale.getDefault()).format(this.start);

			return label;
		}
	}

	/**
	 * Fills its own three-slot array in load() and publishes it to the fragment in onResult(), so
	 * the shown data changes only after a load has finished.
	 */
	private final class PeriodLoader implements LoadingFragment.TaskCallback {
		private UsagePeriod[] periods;
		private Granularity granularity;

		public PeriodLoader(Granularity granularity, UsagePeriod[] periods) {
			this.periods = periods;
			this.granularity = granularity;
		}

		@Override
		public final String getMessage() {
			return TechUsageFragment.this.context.getString(R.string.loading);
		}

		@Override
		public final Boolean load() {
			// Slots that are already filled are kept; only the empty ones are queried.
			final UsagePeriod[] periods = this.periods;

			// It is possible to come here if the user changes the system date.
			// It is moved back if it's in the future.
			final Date now = new Date();
			// lastRefresh is pulled back to now when the system clock is set back, so the current
			// period cannot begin in the future.
			if (TechUsageFragment.this.lastRefresh.after(now))
				TechUsageFragment.this.lastRefresh = now;

			// Use the start of the current period if known, otherwise the
			// date of the last refresh.
			Date start = periods[1] != null ? periods[1].start : TechUsageFragment.this.lastRefresh;

			// If the period is current, it could need refresh if it's not gonna
			// be queried fully
			if (periods[1] == null || periods[1].end.after(now)) {
				Date periodStart = offsetBoundary(start, this.granularity, 0, false);
				Date periodEnd = offsetBoundary(start, this.granularity, 0, true);
				// The current slot is queried again while its period has not ended; because it is
				// searched backwards, a current period with no data is replaced by the nearest
				// earlier period that has data within the three-month limit.
				periods[1] = findPeriod(periodStart, periodEnd, this.granularity, false);
				// Neighbours are taken relative to the current period's end, its last second,
				// which still lies inside that period, so an offset of one period lands on the
				// adjacent period.
				start = periods[1].end;
			}

			// Previous and next periods that are not available yet are
			// looked up relative to the current one
			if (periods[0] == null) {
				// Searches backwards for the closest period with data
				Date periodStart = offsetBoundary(start, this.granularity, -1, false);
				Date periodEnd = offsetBoundary(start, this.granularity, -1, true);
				// Backwards search for the nearest earlier period with data.
				periods[0] = findPeriod(periodStart, periodEnd, this.granularity, false);
			}

			if (periods[2] == null) {
				// Searches forwards for the closest period with data
				Date periodStart = offsetBoundary(start, this.granularity, 1, false);
				Date periodEnd = offsetBoundary(start, this.granularity, 1, true);
				// Forwards search for the nearest later period with data, stopping once a period
				// would start after now.
				periods[2] = findPeriod(periodStart, periodEnd, this.granularity, true);
			}

			// Always reports success; onResult relies on the current slot being set.
			return true;
		}

		/**
		 * Returns the start or end date of a period
		 * 
		 * @param start
		 *            Date used to determine the period in which the end is
		 * @param granularity
		 *            Type of time period to look for
		 * @param offset
		 *            How many periods forward or backward
		 * @param end
		 *            True for end, false for beginning
		 * @return the boundary date
		 */
		private Date offsetBoundary(Date start, Granularity granularity, int offset, boolean end) {
			// Only the day of year, month and year are kept; the clear removes the time, so a
			// start boundary falls on midnight.
			final Calendar c = Calendar.getInstance();
			c.setTime(start);

			final int day = c.get(Calendar.DAY_OF_YEAR);
			final int month = c.get(Calendar.MONTH);
			final int year = c.get(Calendar.YEAR);

			c.clear();
			c.set(Calendar.YEAR, year);

			if (granularity == Granularity.DAY) {
				c.set(Calendar.DAY_OF_YEAR, day);
				c.add(Calendar.DAY_OF_YEAR, offset);
				if (end) {
					// An end boundary is the next start minus one second, e.g. 23:59:59 of the
					// same day.
					c.add(Calendar.DAY_OF_YEAR, 1);
					c.add(Calendar.SECOND, -1);
				}
			} else if (granularity == Granularity.WEEK) {
				c.set(Calendar.DAY_OF_YEAR, day);
				// Moves by whole weeks and then snaps back to the locale's first day of the week;
				// reading the fields first makes the calendar recompute them before that field is
				// set.
				c.add(Calendar.DAY_OF_YEAR, 7 * offset);

				// Reading fields makes the calendar recompute them before the
				// day of week is set
				c.get(Calendar.WEEK_OF_YEAR);
				c.get(Calendar.MONTH);
				c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());

				if (end) {
					c.add(Calendar.DATE, 7);
					c.add(Calendar.SECOND, -1);
				}
			} else {
				// Month boundaries start on the first day of the offset month, and end boundaries
				// one second before the following month.
				c.set(Calendar.DAY_OF_MONTH, c.getActualMinimum(Calendar.DAY_OF_MONTH));
				c.set(Calendar.MONTH, month);
				c.add(Calendar.MONTH, offset);
				if (end) {
					c.add(Calendar.MONTH, 1);
					c.add(Calendar.SECOND, -1);
				}
			}
			return c.getTime();
		}

		/**
		 * Looks for the closest period with data, going forward up to now or
		 * backward up to 3 months ago.
		 */
		private UsagePeriod findPeriod(Date start, Date end, Granularity granularity, boolean forward) {
			// Walks one period at a time until a period with data is found or a limit is reached.
			final Calendar c = Calendar.getInstance();
			UsagePeriod result = null;
			Date startLimit;

			if (forward) {
				final Date now = new Date();
				// The forward search returns null when the start is already after now, which
				// onResult shows as no next period.
				while (now.after(start) && (result == null || !result.hasData)) {
					result = queryPeriod(start, end);
					start = offsetBoundary(start, granularity, 1, false);
					end = offsetBoundary(end, granularity, 1, true);
				}
			} else {
				c.setTime(new Date());
				c.add(Calendar.MONTH, -3); // 3 months of backlog
				startLimit = c.getTime();

				result = null;
				Date periodStart = start;
				Date periodEnd = end;
				// The backward search stops once a period starts three months or more before now,
				// so at most about three months are queried.
				while (startLimit.before(periodStart) && (result == null || !result.hasData)) {
					result = queryPeriod(periodStart, periodEnd);
					periodStart = offsetBoundary(periodStart, granularity, -1, false);
					periodEnd = offsetBoundary(periodEnd, granularity, -1, true);
				}

				// If there was no data in the last 3 months, fall back to the
				// requested period.
				if (result == null || !result.hasData)
					result = queryPeriod(start, end);
			}

			return result;
		}

		/**
		 * Queries the mobile usage per process for a period, sorted by
		 * traffic, together with its total.
		 */
		private UsagePeriod queryPeriod(Date start, Date end) {

			final NetDirection direction = countUpload ? NetDirection.Unknown
					: NetDirection.Download;
			
			// Traffic is gathered for every roaming status.
			final List<ProcessInfo> processes = ProcessInfo.getProcessInfo(RoamingStatus.All, start, end);

			final List<ProcessInfo> filteredProcesses = new ArrayList<ProcessInfo>();
			long total = 0;
			for (final ProcessInfo process : processes) {
				final long processTotal = process.getMobileTraffic(RadioAccessTechnology.All, direction);
				// Keeps processes with positive traffic in the chosen direction, leaving out this
				// app's own uid unless its traffic is to be shown.
				if (!(process.getUid() == uid && !showNxDroidTraffic) && processTotal > 0) {
					filteredProcesses.add(process);
					total += processTotal;
				}
			}

			// Sorted by traffic, largest first, so position 0 holds the top process that getView
			// scales the other bars against.
			Collections.sort(filteredProcesses, new Comparator<ProcessInfo>() {
				public final int compare(ProcessInfo a, ProcessInfo b) {
					if ((a.getMobileTraffic(RadioAccessTechnology.All, direction)) > (b
							.getMobileTraffic(
									RadioAccessTechnology.All,
									direction)))
						return -1;
					else if ((a.getMobileTraffic(RadioAccessTechnology.All, direction)) < (b
							.getMobileTraffic(RadioAccessTechnology.All,
									direction)))
						return 1;
					else
						return 0;
				}
			});
			return new UsagePeriod(start, end, granularity, filteredProcesses,
					total, filteredProcesses.size() > 0);
		}

		@Override
		public final void onResult(Boolean success) {
			// Neighbouring periods without data are stored as null, so the pager shows no label in
			// that direction.
			if (success) {
				// Assign only if there is data within the period
				TechUsageFragment.this.periods[0] = (this.periods[0] != null && this.periods[0].hasData ? this.periods[0]
						: null);
				TechUsageFragment.this.periods[1] = this.periods[1];
				TechUsageFragment.this.periods[2] = (this.periods[2] != null && this.periods[2].hasData ? this.periods[2]
						: null);

				TechUsageFragment.this.datePicker
						.setBackText(TechUsageFragment.this.periods[0] != null ? TechUsageFragment.this.periods[0]
								.label() : null);
				TechUsageFragment.this.datePicker
						.setCurrentText(TechUsageFragment.this.periods[1].label());
				TechUsageFragment.this.datePicker
						.setForwardText(TechUsageFragment.this.periods[2] != null ? TechUsageFragment.this.periods[2]
								.label() : null);

				// The next reload without a current slot is anchored on this period's end, so
				// resuming returns to the same period.
				TechUsageFragment.this.lastRefresh = TechUsageFragment.this.periods[1].end;

				// Rows are redrawn from the new current slot.
				TechUsageFragment.this.adapter.notifyDataSetChanged();
			}
		}
	}
}
