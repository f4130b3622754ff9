/*
 * Shows per-app network traffic for one day, week or month as list rows with segmented bars, and
 * lets the user page between periods and filter by Wi-Fi, cellular or both. A UsageLoader run
 * through LoadingFragment fills three UsagePeriod slots (previous, current, next) from ProcessInfo
 * queries. Its onResult copies them into the fragment's periods array, filters and sorts the
 * current period's apps into appUsages, updates the PagerStripFragment labels and notifies
 * UsageAdapter. onCreateView must run before onResume, because it sets the inflater, context,
 * display metrics, uid and filters that loading and row drawing read. Paging shifts the cached
 * periods by one slot, while a technology change only refilters the cached current period.
 */
package ch.dorlevan.nxdroid.app.ui.selfcare.apps.datausage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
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
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.ProcessInfo;
import ch.dorlevan.nxdroid.lib.Settings;
import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.icons.EventTracker;
import ch.dorlevan.nxdroid.views.SegmentedBarView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class AppDataUsageFragment extends ListFragment implements PagerStripFragment.PagerListener {
	/**
	 * Upper bound on rows; getCount never reports more than this, however many apps have traffic.
	 */
	private final int maxDisplayedApps = 25;

	// "Day" "Week" or "Month"
	private enum DatePeriod {
		DAY, WEEK, MONTH
	};

	enum TechnologyFilter {
		WIFI_ONLY, CELLULAR_ONLY, WIFI_CELLULAR
	};

	private Context appContext;
	private UsageAdapter adapter;
	private DisplayMetrics displayMetrics;
	/**
	 * The list the adapter rows index into. It is replaced only by a non-empty filtered list and
	 * is sorted in place by refreshAppUsage, so row 0 is the largest consumer.
	 */
	List<AppUsage> appUsages;
	private LayoutInflater inflater;
	/**
	 * Period granularity, taken from the checked radio button in onCreateView and on each change,
	 * and handed to every new UsageLoader.
	 */
	private DatePeriod dateFilter = null;
	/**
	 * Slot 0 is the previous period, 1 the displayed one and 2 the next. onResult keeps slots 0
	 * and 2 only when they have data, so null there means there is nothing to page to.
	 */
	private UsagePeriod[] periods = new UsagePeriod[3];
	private ch.dorlevan.nxdroid.fragments.PagerStripFragment datePickerFragment;
	private boolean showNxDroidTraffic;
	/**
	 * Package-private because AppUsageComparator reads it at sort time.
	 */
	TechnologyFilter technologyFilter;
	/**
	 * Chooses the traffic direction asked of ProcessInfo in buildPeriod: Unknown when true,
	 * Download otherwise.
	 */
	private boolean countUploadInDataPlan;
	/**
	 * Anchor for the current period when no period is cached. load clamps it to now and onResult
	 * moves it to the end of the displayed period.
	 */
	private Date referenceDate = new Date();
	/**
	 * uid of this application, compared with each ProcessInfo entry so its own traffic can be
	 * hidden.
	 */
	private int ownUid = -1;

	@Override
	public View onCreateView(LayoutInflater a_inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View rootView = a_inflater.inflate(
				R.layout.apps_data_usage_fragment, container, false);
		inflater = a_inflater;
		appContext = getActivity().getApplicationContext();
		displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		ownUid = getActivity().getApplicationContext().getApplicationInfo().uid;
		countUploadInDataPlan = Settings.getCountUploadInDataPlan();
		showNxDroidTraffic = NxDroid.sharedInstance().isShowNxDroidTraffic();

		adapter = new UsageAdapter();
		setListAdapter(adapter);

		RadioGroup dateFilterGroup = (RadioGroup) rootView
				.findViewById(R.id.DateFilter);

		if (NxDroid.sharedInstance().getDiagnosticLogs() == 0) {
			dateFilterGroup.setContentDescription("DateFilter");
			dateFilterGroup.findViewById(R.id.Day).setContentDescription(
					"DateFilterDay");
			dateFilterGroup.findViewById(R.id.Week).setContentDescription(
					"DateFilterWeek");
			dateFilterGroup.findViewById(R.id.Month).setContentDescription(
					"DateFilterMonth");
		}

		dateFilterGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Both filter listeners lock the fragment, so a date change and a
						// technology change never interleave their writes to the shared filter
						// fields.
						synchronized (AppDataUsageFragment.this) {
							switch (checkedId) {
							case R.id.Day:
								dateFilter = DatePeriod.DAY;
								break;
							case R.id.Week:
								dateFilter = DatePeriod.WEEK;
								break;
							case R.id.Month:
								dateFilter = DatePeriod.MONTH;
								break;
							}

							EventTracker.sendEvent("MyApps>DataUsage", "Time filter", dateFilter.toString());
							// A new granularity makes every cached period useless, so loading
							// starts from an empty three-slot array and load anchors on
							// referenceDate.
							LoadingFragment.newInstance(
									getChildFragmentManager(),
									(ViewGroup) rootView
											.findViewById(R.id.MainContainer),
									new UsageLoader(dateFilter,
											new UsagePeriod[3])).startLoading();
						}
					}
				});

		// Picks up the button checked in the layout, so the first load in onResume already has a
		// granularity before any click.
		switch (dateFilterGroup.getCheckedRadioButtonId()) {
		case R.id.Day:
			dateFilter = DatePeriod.DAY;
			break;
		case R.id.Week:
			dateFilter = DatePeriod.WEEK;
			break;
		case R.id.Month:
			dateFilter = DatePeriod.MONTH;
			break;
		}

		RadioGroup technologyFilterGroup = (RadioGroup) rootView
				.findViewById(R.id.TechnologyFilter);

		if (NxDroid.sharedInstance().getDiagnosticLogs() == 0) {
			technologyFilterGroup.setContentDescription("TechnologyFilter");
			technologyFilterGroup.findViewById(R.id.JustWifi)
					.setContentDescription("TechnologyFilterWifi");
			technologyFilterGroup.findViewById(R.id.JustCell)
					.setContentDescription("TechnologyFilterCell");
			technologyFilterGroup.findViewById(R.id.CellAndWifi)
					.setContentDescription("TechnologyFilterCellAndWifi");
		}

		technologyFilterGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						synchronized (AppDataUsageFragment.this) {
							switch (checkedId) {
							case R.id.JustWifi:
								technologyFilter = TechnologyFilter.WIFI_ONLY;
								break;
							case R.id.JustCell:
								technologyFilter = TechnologyFilter.CELLULAR_ONLY;
								break;
							case R.id.CellAndWifi:
								technologyFilter = TechnologyFilter.WIFI_CELLULAR;
								break;
							}

							EventTracker.sendEvent("MyApps>DataUsage", "Technology filter", technologyFilter.toString());
							
							// Only the already loaded current period is refiltered; nothing is
							// queried again.
							if (periods[1] != null) {
								List<AppUsage> appUsage = periods[1].apps;
								List<AppUsage> filteredAppUsage = new ArrayList<AppUsage>();

								for (AppUsage app : appUsage) {
									if (technologyFilter == TechnologyFilter.WIFI_ONLY) {
										if (app.wifiBackground > 0
												|| app.wifiForeground > 0
												|| app.roamingWifiBackground > 0
												|| app.roamingWifiForeground > 0)
											filteredAppUsage.add(app);
									} else if (technologyFilter == TechnologyFilter.CELLULAR_ONLY) {
										if (app.cellularBackground > 0
												|| app.cellularForeground > 0
												|| app.roamingCellularBackground > 0
												|| app.roamingCellularForeground > 0)
											filteredAppUsage.add(app);
									} else {
										if (app.wifiBackground > 0
												|| app.wifiForeground > 0
												|| app.roamingWifiBackground > 0
												|| app.roamingWifiForeground > 0
												|| app.cellularBackground > 0
												|| app.cellularForeground > 0
												|| app.roamingCellularBackground > 0
												|| app.roamingCellularForeground > 0)
											filteredAppUsage.add(app);
									}
								}

								// If no app used the chosen technology, appUsages keeps its old
								// list. getCount then shows no rows, because the period's byte
								// total for that technology is zero.
								if (filteredAppUsage.size() > 0) {
									appUsages = filteredAppUsage;
									refreshAppUsage();
								}
							}
							
							// Called even when the list was not replaced, since getCount and
							// getView read technologyFilter directly.
							adapter.notifyDataSetChanged();
						}
					}
				});

		switch (technologyFilterGroup.getCheckedRadioButtonId()) {
		case R.id.JustWifi:
			technologyFilter = TechnologyFilter.WIFI_ONLY;
			break;
		case R.id.JustCell:
			technologyFilter = TechnologyFilter.CELLULAR_ONLY;
			break;
		case R.id.CellAndWifi:
			technologyFilter = TechnologyFilter.WIFI_CELLULAR;
			break;
		}

		// The PagerStripFragment shows the period labels, and registering this fragment as its
		// listener routes its back and forward actions to onBack and onForward.
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction trans = fragmentManager.beginTransaction();
		datePickerFragment = new PagerStripFragment();
		datePickerFragment.addListener(this);
		trans.replace(R.id.DatePicker, datePickerFragment);
		trans.commit();

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume reloads from an empty array, so returning to the screen picks up traffic
		// counted while away.
		View rootView = getView();
		LoadingFragment.newInstance(getChildFragmentManager(),
				(ViewGroup) rootView.findViewById(R.id.MainContainer),
				new UsageLoader(dateFilter, new UsagePeriod[3])).startLoading();
	}

	@Override
	public final void onBack() {
		// The clone gives the loader its own array; the fragment's periods change only in
		// onResult. Shifting right turns old previous into current and old current into next, e.g.
		// [A, B, C] becomes [null, A, B], so load rebuilds only slot 0.
		UsagePeriod[] newPeriods = periods.clone();
		newPeriods[2] = newPeriods[1];
		newPeriods[1] = newPeriods[0];
		newPeriods[0] = null;

		View rootView = getView();
		LoadingFragment.newInstance(getChildFragmentManager(),
				(ViewGroup) rootView.findViewById(R.id.MainContainer),
				new UsageLoader(dateFilter, newPeriods)).startLoading();
		
		EventTracker.sendEvent("MyApps>DataUsage","onPreviousPageSelected",dateFilter.toString());
	}

	@Override
	public final void onForward() {
		// Mirror of onBack: [A, B, C] becomes [B, C, null], and load fills slot 2 by searching
		// forward.
		UsagePeriod[] newPeriods = periods.clone();
		newPeriods[0] = newPeriods[1];
		newPeriods[1] = newPeriods[2];
		newPeriods[2] = null;

		View rootView = getView();
		LoadingFragment.newInstance(getChildFragmentManager(),
				(ViewGroup) rootView.findViewById(R.id.MainContainer),
				new UsageLoader(dateFilter, newPeriods)).startLoading();
		
		EventTracker.sendEvent("MyApps>DataUsage","onNextPageSelected",dateFilter.toString());
	}

	private void refreshAppUsage() {
		List<AppUsage> appUsage = appUsages;

		if (appUsage != null) {
			// Descending by the current technology's total, which getView relies on when it scales
			// every other row against row 0.
			Collections.sort(appUsage, new AppUsageComparator(this));
		}
	}

	/**
	 * Per-uid byte counters filled by buildPeriod. The plain fields come from the
	 * RoamingStatus.Disabled query and the roaming fields from the Enabled query.
	 */
	final class AppUsage {
		String name = "";
		Drawable icon;
		long cellularForeground = 0, cellularBackground = 0,
				roamingCellularForeground = 0, roamingCellularBackground = 0,
				wifiForeground = 0, wifiBackground = 0,
				roamingWifiForeground = 0, roamingWifiBackground = 0;
	}

	/**
	 * One loaded period. hasData is true when at least one app has non-zero traffic, and wifiBytes
	 * and cellularBytes are totals over the included apps, roaming included, used as percentage
	 * denominators.
	 */
	private final class UsagePeriod {

		public final Date start;
		public final Date end;
		private DatePeriod period;
		public List<AppUsage> apps;
		boolean hasData;
		public final long wifiBytes;
		public final long cellularBytes;

		public UsagePeriod(Date start, Date end, DatePeriod period,
				List<AppUsage> apps, long cellularBytes, long wifiBytes,
				boolean hasData) {
			this.start = start;
			this.end = end;
			this.period = period;
			this.apps = apps;
			this.hasData = hasData;
			this.cellularBytes = cellularBytes;
			this.wifiBytes = wifiBytes;
		}

		/**
		 * Day labels use "d MMM" and month labels "MMM yyyy". A week names the start month only
		 * when it differs from the end month, e.g. days 3 and 9 of one month give "3 - 9" followed
		 * by that month.
		 */
		public final String getLabel() {
			String periodName = "";

			if (period == DatePeriod.DAY) {
				SimpleDateFormat sf = new SimpleDateFormat("d MMM",
						Locale.getDefault());
				periodName = sf.format(start);
			} else if (this.period == DatePeriod.WEEK) {
				SimpleDateFormat sf = new SimpleDateFormat("MMM",
						Locale.getDefault());
				Calendar c = Calendar.getInstance();
				c.setTime(start);
				int day = c.get(Calendar.DAY_OF_MONTH);
				String startMonth = sf.format(start);
				c.setTime(end);
				int endDay = c.get(Calendar.DAY_OF_MONTH);
				String endMonth = sf.format(end);
				periodName = day + (startMonth.equals(endMonth) ? "" : " "+startMonth) +" - "
						+ endDay+" "+endMonth;
			} else {
				SimpleDateFormat sf = new SimpleDateFormat("MMM yyyy",
						Locale.getDefault());
				periodName = sf.format(start);
			}

			return periodName;
		}
	}

	private final class UsageAdapter extends BaseAdapter {

		@Override
		public final int getCount() {
			// Rows appear only when the displayed period has a positive total for the selected
			// technology; otherwise the count is zero even if appUsages still holds an older list.
			boolean hasData = false;
			UsagePeriod period = periods[1];
			if (period != null && appUsages != null) {
				if (technologyFilter == TechnologyFilter.WIFI_ONLY)
					hasData = period.wifiBytes > 0;
				else if (technologyFilter == TechnologyFilter.CELLULAR_ONLY)
					hasData = period.cellularBytes > 0;
				else
					hasData = period.cellularBytes + period.wifiBytes > 0;
			}
			// For example, 40 apps with traffic give 25 rows.
			return hasData ? Math.min(maxDisplayedApps, appUsages.size()) : 0;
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
		public final View getView(int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;

			// Check if an existing view is being reused, otherwise inflate the
			// view
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.apps_usage_row, null);

				holder = new ViewHolder();
				holder.barView = (SegmentedBarView) convertView
						.findViewById(R.id.SegmentedBar);
				holder.iconView = (ImageView) convertView
						.findViewById(R.id.ProcessIcon);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.ProcessName);
				holder.usageView = (TextView) convertView
						.findViewById(R.id.UsageDetail);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Get the app usage to display and reset the bar, so no stale
			// segments from a reused view remain.
			AppUsage product = appUsages.get(position);
			holder.barView.clearSegments();

			if (product != null) {
				long foreground = 0;
				long background = 0;
				long roamingForeground = 0;
				long roamingBackground = 0;
				long packageBytes = 0;
				long appBytes = 0;

				// WIFI_CELLULAR enters both branches, so the app's counters and the period totals
				// add up across both technologies.
				if (technologyFilter == TechnologyFilter.CELLULAR_ONLY
						|| technologyFilter == TechnologyFilter.WIFI_CELLULAR) {
					foreground += product.cellularForeground;
					background += product.cellularBackground;
					roamingForeground += product.roamingCellularForeground;
					roamingBackground += product.roamingCellularBackground;
					packageBytes += periods[1].cellularBytes;
				}

				if (technologyFilter == TechnologyFilter.WIFI_ONLY
						|| technologyFilter == TechnologyFilter.WIFI_CELLULAR) {
					foreground += product.wifiForeground;
					background += product.wifiBackground;
					roamingForeground += product.roamingWifiForeground;
					roamingBackground += product.roamingWifiBackground;
					packageBytes += periods[1].wifiBytes;
				}

				// The percentage is the app's bytes over the period total for the same filter,
				// e.g. 30 MB of a 120 MB period shows 25.0%.
				appBytes += foreground + background + roamingForeground
						+ roamingBackground;
				// Get name
				holder.nameView.setText(product.name);
				// Get icon
				holder.iconView.setImageDrawable(product.icon);
				// Get usage
				holder.usageView.setText(ByteSizeFormatter.formatBytes(appBytes,
						appContext.getResources())
						+ " - "
						+ String.format("%.1f", (float) appBytes
								/ packageBytes * 100) + "%");

				// An app with nothing on the chosen technology gets one full-width segment in the
				// plain background colour.
				if (appBytes <= 0) {
					holder.barView.addSegment(100, Integer.valueOf(ContextCompat.getColor(
							appContext, R.color.background)));
				} else {
					float fg = 0;
					float bg = 0;
					float rfg = 0;
					float rbg = 0;
					float rest = 0;

					// On the top row the four shares of the app's own bytes add up to 100, so rest
					// stays 0 and the bar is full.
					if (position == 0) {
						fg = (float) foreground / appBytes * 100;
						bg = (float) background / appBytes * 100;
						rfg = (float) roamingForeground / appBytes * 100;
						rbg = (float) roamingBackground / appBytes * 100;
					} else {
						AppUsage firstProduct = appUsages.get(0);
						float firstProductBytes = 0;

						// The top app's total is computed with the same sums as
						// AppUsageComparator's sort key, so for a sorted list the ratio below is
						// at most 1.
						if (technologyFilter == TechnologyFilter.CELLULAR_ONLY) {
							firstProductBytes = firstProduct.cellularBackground
									+ firstProduct.cellularForeground
									+ firstProduct.roamingCellularBackground
									+ firstProduct.roamingCellularForeground;
						} else if (technologyFilter == TechnologyFilter.WIFI_ONLY) {
							firstProductBytes = firstProduct.wifiBackground
									+ firstProduct.wifiForeground
									+ firstProduct.roamingWifiBackground
									+ firstProduct.roamingWifiForeground;
						} else {
							firstProductBytes = firstProduct.cellularBackground
									+ firstProduct.cellularForeground
									+ firstProduct.roamingCellularBackground
									+ firstProduct.roamingCellularForeground
									+ firstProduct.wifiBackground
									+ firstProduct.wifiForeground
									+ firstProduct.roamingWifiBackground
									+ firstProduct.roamingWifiForeground;
						}

						// Scale the bar relative to the top app's usage
						firstProductBytes = (float) appBytes / firstProductBytes;
						// Each share is scaled by this row's bytes relative to the top row's.
						// Example: top app 200 MB, this app 50 MB of which 40 foreground and 10
						// background gives a ratio of 0.25, fg 20, bg 5 and rest 75.
						float foreRatio = (float) foreground / appBytes;
						fg = foreRatio * firstProductBytes * 100;
						float backRatio = (float) background / appBytes;
						bg = backRatio * firstProductBytes * 100;
						float roamingForeRatio = (float) roamingForeground
								/ appBytes;
						rfg = roamingForeRatio * firstProductBytes * 100;
						float roamingBackRatio = (float) roamingBackground
								/ appBytes;
						rbg = roamingBackRatio * firstProductBytes * 100;
						rest = 100 - fg - bg - rfg - rbg;
					}

					holder.barView.addSegment(fg,
							Integer.valueOf(ContextCompat.getColor(appContext,
									R.color.color_foreground)));
					holder.barView.addSegment(bg,
							Integer.valueOf(ContextCompat.getColor(appContext,
									R.color.color_background)));
					holder.barView.addSegment(rfg,
							Integer.valueOf(ContextCompat.getColor(appContext,
									R.color.color_foreground_roaming)));
					holder.barView.addSegment(rbg,
							Integer.valueOf(ContextCompat.getColor(appContext,
									R.color.color_background_roaming)));
					// Only rows scaled below the top app get a filler segment, drawn in the
					// background colour.
					if (rest > 0) {
						holder.barView.addSegment(rest, Integer.valueOf(ContextCompat.getColor(
								appContext, R.color.background)));
					}
				}
			}

			// Return the completed view to render on screen
			return convertView;
		}

		/**
		 * ViewHolder Pattern
		 */
		final class ViewHolder {
			SegmentedBarView barView;
			ImageView iconView;
			TextView nameView;
			TextView usageView;
		}
	}

	/**
	 * Task handed to LoadingFragment: load fills this loader's own periods array, which may arrive
	 * partly filled after a shift, and onResult publishes it to the fragment.
	 */
	private final class UsageLoader implements LoadingFragment.TaskCallback {
		private DatePeriod period;
		private UsagePeriod[] periods;

		public UsageLoader(DatePeriod period, UsagePeriod[] periods) {
			this.periods = periods;
			this.period = period;
		}

		@Override
		public final String getMessage() {
			return appContext.getString(R.string.loading);
		}

		@Override
		public final Boolean load() {
			Date now = new Date();

			// Clamped so the current period is never anchored after the present moment.
			if (referenceDate.after(now)) {
				referenceDate = now;
			}

			// A cached current period anchors on its own start; otherwise referenceDate is used.
			Date ref = periods[1] != null ? periods[1].start : referenceDate;

			// The current slot is rebuilt when missing or still running, so an ongoing period gets
			// fresh counts. findPeriod searches backwards for data, so the slot can land earlier
			// than ref, and ref moves to its end so the neighbours are taken relative to the
			// period actually found.
			if (periods[1] == null || periods[1].end.after(now)) {
				Date periodStart = dateBoundary(ref, period, 0, false);
				Date periodEnd = dateBoundary(ref, period, 0, true);
				periods[1] = findPeriod(periodStart, periodEnd, period, false);
				ref = periods[1].end;
			}

			// Previous neighbour, searched backwards for a period with data within the last three
			// months.
			if (periods[0] == null) {
				Date periodStart = dateBoundary(ref, period, -1, false);
				Date periodEnd = dateBoundary(ref, period, -1, true);
				periods[0] = findPeriod(periodStart, periodEnd, period, false);
			}

			// Next neighbour, searched forward until a period with data is found or its start is
			// no longer before now.
			if (periods[2] == null) {
				Date periodStart = dateBoundary(ref, period, +1, false);
				Date periodEnd = dateBoundary(ref, period, +1, true);
				periods[2] = findPeriod(periodStart, periodEnd, period, true);
			}

			return true;
		}

		/**
		 * Returns the start of the period that holds start, moved by offset periods, or with end
		 * set the last second before the following period. DAY gives midnight to 23:59:59; WEEK
		 * shifts 7*offset days and snaps to the first weekday; MONTH gives day 1 of month+offset.
		 */
		private Date dateBoundary(Date start, DatePeriod period, int offset,
				boolean end) {
			Calendar c = Calendar.getInstance();
			c.setTime(start);
			int day = c.get(Calendar.DAY_OF_YEAR);
			int month = c.get(Calendar.MONTH);
			int year = c.get(Calendar.YEAR);
			// clear resets every field including the time of day, so the boundaries fall at
			// midnight in the default time zone.
			c.clear();
			c.set(Calendar.YEAR, year);
			if (period == DatePeriod.DAY) {
				c.set(Calendar.DAY_OF_YEAR, day);
				c.add(Calendar.DAY_OF_YEAR, offset);
				if (end) {
					c.add(Calendar.DAY_OF_YEAR, 1);
					c.add(Calendar.SECOND, -1);
				}
			} else if (period == DatePeriod.WEEK) {
				c.set(Calendar.DAY_OF_YEAR, day);
				c.add(Calendar.DAY_OF_YEAR, 7 * offset);
				// Reading the fields makes the calendar recompute them before
				// the weekday is changed
				int weekId = c.get(Calendar.WEEK_OF_YEAR);
				int monthId = c.get(Calendar.MONTH);
				// Calendar.getInstance uses the default locale, so the first weekday and with it
				// the week boundaries follow the device locale.
				c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
				if (end) {
					c.add(Calendar.DAY_OF_WEEK, 7);
					c.add(Calendar.SECOND, -1);
				}
			} else {
				// Calendar.add rolls the year, so an offset of +1 from December gives January of
				// the next year.
				c.set(Calendar.DAY_OF_MONTH,
						c.getActualMinimum(Calendar.DAY_OF_MONTH));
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
		 * future searches forward, otherwise backward, and each step moves both bounds by one
		 * period. The last period built is returned even without data, and the forward search
		 * returns null when start is not before now.
		 */
		private UsagePeriod findPeriod(Date start, Date end, DatePeriod period,
				boolean future) {
			Calendar c = Calendar.getInstance();
			UsagePeriod latest = null;

			if (future) {
				Date now = new Date();
				while (now.after(start)
						&& (latest == null || !latest.hasData)) {
					latest = buildPeriod(start, end);
					start = dateBoundary(start, period, 1, false);
					end = dateBoundary(end, period, 1, true);
				}
			} else {
				c.setTime(new Date());
				c.add(Calendar.MONTH, -3);
				Date minDate = c.getTime();

				Date searchStart = start;
				Date searchEnd = end;
				// The backward walk stops once a period starts three months or more before now.
				while (minDate.before(searchStart)
						&& (latest == null || !latest.hasData)) {
					latest = buildPeriod(searchStart, searchEnd);
					searchStart = dateBoundary(searchStart, period, -1, false);
					searchEnd = dateBoundary(searchEnd, period, -1, true);
				}

				// When the backward search finds nothing, the requested period is returned empty,
				// so the current slot is never null.
				if (latest == null || !latest.hasData) {
					latest = buildPeriod(start, end);
				}
			}

			return latest;
		}

		/**
		 * Runs one ProcessInfo query per roaming status and merges the entries by uid, so several
		 * entries of one app accumulate into a single AppUsage.
		 */
		@SuppressLint("UseSparseArrays")
		private UsagePeriod buildPeriod(Date start, Date end) {

			Types.NetDirection direction = (countUploadInDataPlan ? Types.NetDirection.Unknown
					: Types.NetDirection.Download);
			long cellularBytes = 0;
			long wifiBytes = 0;

			// Build my own app usage list
			HashMap<Integer, AppUsage> appUsageList = new HashMap<Integer, AppUsage>();

			// Query packets with roaming status of: Disabled.
			LinkedList<ProcessInfo> processInfo = ProcessInfo.getProcessInfo(
					Types.RoamingStatus.Disabled, start, end);

			for (ProcessInfo info : processInfo) {
				// Filter out the app for NxDroid's own traffic.
				if (info.getUid() == ownUid && !showNxDroidTraffic) {
					continue;
				}

				AppUsage appUsage = appUsageList.get(info.getUid());
				// Create the AppUsage for the uid
				if (appUsage == null) {
					appUsage = new AppUsage();
					appUsage.icon = info.getProcessIcon(displayMetrics.densityDpi);
					appUsage.name = info.getName();
				}

				long cellularForeground = info
						.getForegroundMobileTraffic(direction);
				long cellularBackground = info
						.getBackgroundMobileTraffic(direction);
				appUsage.cellularForeground += cellularForeground;
				appUsage.cellularBackground += cellularBackground;
				// The period totals include every kept entry, so they serve as the percentage
				// denominators in getView.
				cellularBytes += cellularForeground + cellularBackground;

				long wifiForeground = info.getForegroundWiFiTraffic(direction);
				long wifiBackground = info.getBackgroundWiFiTraffic(direction);
				appUsage.wifiForeground += wifiForeground;
				appUsage.wifiBackground += wifiBackground;
				wifiBytes += wifiForeground + wifiBackground;

				// Add app usage
				appUsageList.put(info.getUid(), appUsage);
			}

			// Query packets with roaming status of: Enabled.
			processInfo = ProcessInfo.getProcessInfo(
					Types.RoamingStatus.Enabled, start, end);

			for (ProcessInfo info : processInfo) {
				// Filter out the app for NxDroid's own traffic.
				if (info.getUid() == ownUid && !showNxDroidTraffic) {
					continue;
				}

				AppUsage appUsage = appUsageList.get(info.getUid());
				// Create the AppUsage for the uid
				if (appUsage == null) {
					appUsage = new AppUsage();
					appUsage.icon = info.getProcessIcon(
							displayMetrics.densityDpi);
					appUsage.name = info.getName();
				}

				long roamingCellularForeground = info
						.getForegroundMobileTraffic(direction);
				long roamingCellularBackground = info
						.getBackgroundMobileTraffic(direction);
				// The roaming query adds to the same AppUsage objects and the same totals as the
				// first loop.
				appUsage.roamingCellularForeground += roamingCellularForeground;
				appUsage.roamingCellularBackground += roamingCellularBackground;
				cellularBytes += roamingCellularForeground
						+ roamingCellularBackground;

				long roamingWifiForeground = info
						.getForegroundWiFiTraffic(direction);
				long roamingWifiBackground = info
						.getBackgroundWiFiTraffic(direction);
				appUsage.roamingWifiForeground += roamingWifiForeground;
				appUsage.roamingWifiBackground += roamingWifiBackground;
				wifiBytes += roamingWifiForeground + roamingWifiBackground;

				// Add app usage
				appUsageList.put(info.getUid(), appUsage);
			}

			// Convert the HashMap to List and filter out apps without traffic
			List<AppUsage> filteredAppUsages = new ArrayList<AppUsage>();

			// Apps whose eight counters are all zero are dropped before the period is built.
			for (AppUsage usage : appUsageList.values()) {
				if (usage.cellularForeground > 0 || usage.cellularBackground > 0
						|| usage.roamingCellularForeground > 0
						|| usage.roamingCellularBackground > 0
						|| usage.wifiForeground > 0 || usage.wifiBackground > 0
						|| usage.roamingWifiForeground > 0
						|| usage.roamingWifiBackground > 0)
					filteredAppUsages.add(usage);
			}

			return new UsagePeriod(start, end, period, filteredAppUsages,
					cellularBytes, wifiBytes, filteredAppUsages.size() > 0);
		}

		@Override
		public final void onResult(Boolean result) {
			// Nothing is published when load reports failure.
			if (result) {
				// Neighbours without data become null, which clears the pager's back or forward
				// label.
				AppDataUsageFragment.this.periods[0] = periods[0] != null && periods[0].hasData ? periods[0]
						: null;
				AppDataUsageFragment.this.periods[1] = periods[1];
				AppDataUsageFragment.this.periods[2] = periods[2] != null && periods[2].hasData ? periods[2]
						: null;

				datePickerFragment
						.setBackText(AppDataUsageFragment.this.periods[0] != null ? AppDataUsageFragment.this.periods[0].getLabel()
								: null);
				datePickerFragment.setCurrentText(AppDataUsageFragment.this.periods[1].getLabel());
				datePickerFragment
						.setForwardText(AppDataUsageFragment.this.periods[2] != null ? AppDataUsageFragment.this.periods[2].getLabel()
								: null);

				// Same technology filter as the radio listener; appUsages is replaced only when
				// some app matches.
				if (periods[1] != null) {
					List<AppUsage> appUsage = periods[1].apps;
					List<AppUsage> filteredAppUsage = new ArrayList<AppUsage>();

					for (AppUsage app : appUsage) {
						if (technologyFilter == TechnologyFilter.WIFI_ONLY) {
							if (app.wifiBackground > 0
									|| app.wifiForeground > 0
									|| app.roamingWifiBackground > 0
									|| app.roamingWifiForeground > 0)
								filteredAppUsage.add(app);
						} else if (technologyFilter == TechnologyFilter.CELLULAR_ONLY) {
							if (app.cellularBackground > 0
									|| app.cellularForeground > 0
									|| app.roamingCellularBackground > 0
									|| app.roamingCellularForeground > 0)
								filteredAppUsage.add(app);
						} else {
							if (app.wifiBackground > 0
									|| app.wifiForeground > 0
									|| app.roamingWifiBackground > 0
									|| app.roamingWifiForeground > 0
									|| app.cellularBackground > 0
									|| app.cellularForeground > 0
									|| app.roamingCellularBackground > 0
									|| app.roamingCellularForeground > 0)
								filteredAppUsage.add(app);
						}
					}

					if (filteredAppUsage.size() > 0) {
						appUsages = filteredAppUsage;
						refreshAppUsage();
					}
				}
				// A later fresh load, on resume or a granularity change, then starts from the
				// period being viewed.
				referenceDate = periods[1].end;
				adapter.notifyDataSetChanged();
			}
		}
	}
}
