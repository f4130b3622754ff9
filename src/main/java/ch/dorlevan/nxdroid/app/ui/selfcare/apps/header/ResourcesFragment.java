/*
 * Shows per-app CPU, RAM and disk usage for a day, week or month. The user pages to adjacent
 * periods, sorts by column and can stop selected apps. A radio change, onResume, onBack and
 * onForward each start a PeriodLoader through a LoadingFragment. Its load fills a three-slot array
 * [previous, current, next] of UsagePeriod off the result path, and onResult copies that array
 * into the fragment, relabels the pager strip, re-sorts and refreshes the adapter. The adapter and
 * the stop button both read the current slot through getCurrentPeriod and share the selectedUids
 * list.
 */
package ch.dorlevan.nxdroid.app.ui.selfcare.apps.header;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.ui.common.LoadingFragment;
import ch.dorlevan.nxdroid.app.ui.selfcare.datausage.util.ByteSizeFormatter;
import ch.dorlevan.nxdroid.fragments.PagerStripFragment;
import ch.dorlevan.nxdroid.icons.EventTracker;
import ch.dorlevan.nxdroid.lib.Cache;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.ProcessInfo;
import ch.dorlevan.nxdroid.lib.Types;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ResourcesFragment extends ListFragment implements PagerStripFragment.PagerListener {
	/**
	 * getCount caps the list at this many rows, so after sorting only the first 25 processes are
	 * shown.
	 */
	private static final int MAX_VISIBLE_ROWS = 25;
	
	private Context context;
	/**
	 * Period type used for new loads; each PeriodLoader captures the value current when it is
	 * created.
	 */
	private Period period = null;
	private DisplayMetrics displayMetrics;
	private ColumnHeaderFragment cpuHeader;
	private ColumnHeaderFragment ramHeader;
	private ColumnHeaderFragment diskHeader;
	private ProcessAdapter adapter;
	private PagerStripFragment pagerStrip;
	private LayoutInflater inflater;
	/**
	 * Slot 0 is the previous period, slot 1 the shown one and slot 2 the next. onResult replaces
	 * all three and leaves a side slot null when it has no data.
	 */
	private UsagePeriod[] periods = new UsagePeriod[3];
	/**
	 * Anchor date used when a load starts without a current slot. onResult sets it to the end of
	 * the shown period, so switching between day, week and month keeps showing the range
	 * containing that moment.
	 */
	private Date lastRefresh = new Date();
	/**
	 * Denominator for the RAM percentage, read once from the latest cache. While it is null or
	 * zero, the RAM column text is not set.
	 */
	private Long deviceMemory;
	/**
	 * Uids of checked rows. Row checkboxes add and remove entries, and the stop button removes the
	 * ones it acts on.
	 */
	private List<Integer> selectedUids = new LinkedList<Integer>();
	private ImageButton stopButton;
	private int appUid = -1;
	private boolean canKillApps;
	/**
	 * Holds one of the SortMode values, or 0 before any choice; sortBy turns 0 into RAM_DESC.
	 */
	private int sortMode;
	
	/**
	 * Header clicks move between the DESC and ASC value of a column, starting with DESC.
	 */
	public static final class SortMode
	{
		public static final int
		  RAM_ASC = 1,
		  RAM_DESC = 2,
		  CPU_ASC = 3,
		  CPU_DESC = 4,
		  DISK_ASC = 5,
		  DISK_DESC = 6;
		
		private static final int[] VALUES = { RAM_ASC, RAM_DESC, CPU_ASC, CPU_DESC, DISK_ASC, DISK_DESC };
		
		protected SortMode() {
		}
	}
	
	//============================================================================================

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.apps_resources_fragment, container, false);
		
		this.inflater = inflater;
		// Checked once per view creation. This decides whether the stop button, the kill label and
		// the row checkboxes are shown.
		this.canKillApps = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.KILL_BACKGROUND_PROCESSES) == PackageManager.PERMISSION_GRANTED;
		
		displayMetrics  = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		this.appUid = getActivity().getApplicationContext().getApplicationInfo().uid;
		adapter = new ProcessAdapter();
		
		setListAdapter(adapter);
		
		final RadioGroup rg = (RadioGroup) contentView.findViewById(R.id.DateFilter);
		
		if(NxDroid.sharedInstance().getDiagnosticLogs() == 0) {
			rg.setContentDescription("DateFilter");
			rg.findViewById(R.id.Day).setContentDescription("DateFilterDay");
			rg.findViewById(R.id.Week).setContentDescription("DateFilterWeek");
			rg.findViewById(R.id.Month).setContentDescription("DateFilterMonth");
		}
		
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {			
			@Override
			public final void onCheckedChanged(final RadioGroup group, final int checkedId) {
				synchronized(ResourcesFragment.this) {
					switch(checkedId) {
						case R.id.Day :
							period = Period.DAY;
							break;
						case R.id.Week :
							period = Period.WEEK;
							break;
						case R.id.Month :
							period = Period.MONTH;
							break;
					}
					
					EventTracker.sendEvent("MyApps>Resources", "Time filter", period.toString());
					
					// A fresh empty array makes the loader recompute all three slots around
					// lastRefresh, using the new period type.
					LoadingFragment
					  .newInstance(getChildFragmentManager(), (ViewGroup) contentView.findViewById(R.id.MainContainer), new PeriodLoader(period, new UsagePeriod[3]))
					  .startLoading();
				}
			}
		});
		
		// Picks the starting period type from whichever button the layout has checked.
		switch(rg.getCheckedRadioButtonId()) {
			case R.id.Day :
				this.period = Period.DAY;
				break;
			
			case R.id.Week :
				this.period = Period.WEEK;
				break;
			
			case R.id.Month :
				this.period = Period.MONTH;
				break;
		}
		
		
		
		this.stopButton = (ImageButton) contentView.findViewById(R.id.Stop);
		this.stopButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public final void onClick(final View v) {
				UsagePeriod usagePeriod = getCurrentPeriod();			
				
				if(usagePeriod != null && usagePeriod.processes != null) {
					final List<ProcessInfo> processes = usagePeriod.processes;
					
					// Walks the list backwards so that remove(i) never shifts an index still to be
					// visited. A uid with no matching process in the shown period stays selected.
					for(int i = selectedUids.size()-1; i >= 0; --i) {
						for(ProcessInfo process : processes) {
							if(process.getUid() == selectedUids.get(i)) {
								process.killApplication();
								selectedUids.remove(i);
								break;
							}
						}
					}
					// Rebinding the rows makes checkboxes of removed uids show as unchecked.
					adapter.notifyDataSetChanged();
				}
			}
		});
		
		if(canKillApps) {
			stopButton.setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.KillApp).setVisibility(View.VISIBLE);
		} else {
			stopButton.setVisibility(View.GONE);
			contentView.findViewById(R.id.KillApp).setVisibility(View.GONE);						
		}

		
		
		// The three column headers are built and attached only while cpuHeader is still null, so a
		// later view creation reuses them.
		if(cpuHeader == null) {
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			cpuHeader = ColumnHeaderFragment.newInstance(getString(R.string.cpu));
			
			cpuHeader.setClickListener(new View.OnClickListener() {				
				@Override
				public final void onClick(final View v) {
					// The first click, or a click after sorting by another column, gives
					// descending order; a second click on the same column switches to ascending.
					if(sortMode == SortMode.CPU_DESC) {
						sortBy(SortMode.CPU_ASC);
					} else {
						sortBy(SortMode.CPU_DESC);
					}
					adapter.notifyDataSetChanged();
				}
			});

			transaction.replace(R.id.Cpu, cpuHeader);
			
			ramHeader = ColumnHeaderFragment.newInstance(getString(R.string.ram));
			ramHeader.setClickListener(new View.OnClickListener() {				
				@Override
				public final void onClick(View v) {
					if(sortMode == SortMode.RAM_DESC) {
						sortBy(SortMode.RAM_ASC);
					} else {
						sortBy(SortMode.RAM_DESC);
					}
					adapter.notifyDataSetChanged();							
				}
			});
			transaction.replace(R.id.Ram, ramHeader);
			
			diskHeader = ColumnHeaderFragment.newInstance(getString(R.string.disk));
			diskHeader.setClickListener(new View.OnClickListener() {				
				@Override
				public final void onClick(final View v) {
					if(sortMode == SortMode.DISK_DESC) {
						sortBy(SortMode.DISK_ASC);
					} else {
						sortBy(SortMode.DISK_DESC);
					}
					adapter.notifyDataSetChanged();
				}
			});
			transaction.replace(R.id.Disk, diskHeader);
			
			transaction.commit();
		}
		
		//Add the pager strip
		{
			// A new pager strip is attached on every view creation and reports its back and
			// forward events to onBack and onForward.
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			pagerStrip = new PagerStripFragment();
			pagerStrip.addListener(this);
			transaction.replace(R.id.DatePicker, pagerStrip);
			transaction.commit();
		}

		this.appUid = getActivity().getApplicationContext().getApplicationInfo().uid;
		// The application context gives the adapter the resources used to format disk sizes.
		this.context = getActivity().getApplicationContext();
		
		return contentView;
	}

	//============================================================================================

	@Override
	public void onActivityCreated(final Bundle arg0) {
		super.onActivityCreated(arg0);
		
		NxDroid nxDroid = NxDroid.sharedInstance();
		
		if(nxDroid != null) {
			Cache cache = nxDroid.getLatestCache();
			
			// Only the first non-null cache value is kept for the life of the fragment.
			if(cache != null && this.deviceMemory == null) {
				this.deviceMemory = cache.getDeviceMemory();
			}
		}
	}
	
	//============================================================================================

	@Override
	public void onResume() {
		super.onResume();
		
		// Each resume reloads all three slots from scratch for the current period type.
		LoadingFragment
		  .newInstance(getChildFragmentManager(), (ViewGroup) getView().findViewById(R.id.MainContainer), new PeriodLoader(this.period, new UsagePeriod[3]))
		  .startLoading();
	}
	
	//============================================================================================
	
	@Override
	public final void onBack() {
		// The array is cloned so the shown data stays unchanged until onResult. Slots shift right,
		// turning [A, B, C] into [null, A, B], and the empty previous slot makes the loader search
		// for an earlier period.
		UsagePeriod[] newPeriods = this.periods.clone();
		newPeriods[2] = newPeriods[1];
		newPeriods[1] = newPeriods[0];
		newPeriods[0] = null;
		
		LoadingFragment
		  .newInstance(getChildFragmentManager(), (ViewGroup) getView().findViewById(R.id.MainContainer), new PeriodLoader(this.period, newPeriods))
		  .startLoading();
		
		EventTracker.sendEvent("MyApps>Resources", "onPreviousPageSelected", this.period.toString());
	}
	
	//============================================================================================
	
	@Override
	public final void onForward() {
		// Slots shift left, turning [A, B, C] into [B, C, null], so the loader only searches for a
		// new next period.
		UsagePeriod[] newPeriods = this.periods.clone();
		newPeriods[0] = newPeriods[1];
		newPeriods[1] = newPeriods[2];
		newPeriods[2] = null;
		
		LoadingFragment
		  .newInstance(getChildFragmentManager(), (ViewGroup) getView().findViewById(R.id.MainContainer), new PeriodLoader(this.period, newPeriods))
		  .startLoading();
		
		EventTracker.sendEvent("MyApps>Resources", "onNextPageSelected", this.period.toString());
	}
	
	//============================================================================================

	public final UsagePeriod getCurrentPeriod() {
		// Returns null until the first load result arrives.
		if(periods == null || periods[1] == null) {
			return null;
		}
		
		return periods[1];
	}

	/**
	 * This sorts data based on the given mode.
	 * If the given mode is 0, then we sort by ram descending
	 * @param sortMode the sort mode, or 0 for the default
	 */
	private void sortBy(final int sortMode) {
		// Sorts the current period's list in place and marks only the active column header. When
		// there is no current period or list, it returns without updating sortMode.
		UsagePeriod usagePeriod = getCurrentPeriod();
		
		if(usagePeriod != null) {
			final List<ProcessInfo> processes = usagePeriod.processes;
			
			if(processes == null) {
				return;
			}
			
			if(sortMode == 0) {
				this.sortMode = SortMode.RAM_DESC;
			} else {
				this.sortMode = sortMode;
			}
			
			if(this.sortMode == SortMode.RAM_ASC || this.sortMode == SortMode.RAM_DESC) {
				final boolean asc = this.sortMode == SortMode.RAM_ASC;
				diskHeader.setSortState(false, false);
				cpuHeader.setSortState(false, false);
				ramHeader.setSortState(true, asc);

				Collections.sort(processes, new MemoryComparator(asc));
				
			} else if(this.sortMode == SortMode.CPU_ASC || this.sortMode == SortMode.CPU_DESC) {
				final boolean asc = this.sortMode == SortMode.CPU_ASC;
				ramHeader.setSortState(false, false);
				diskHeader.setSortState(false, false);
				cpuHeader.setSortState(true, asc);
				
				// Passing the period's total lets the comparator apply the same CPU scaling as the
				// displayed percentage.
				final Long totalCpuMillis = usagePeriod.totalCpuMillis;
				Collections.sort(processes, new CpuComparator(totalCpuMillis, asc));
				
			} else if(this.sortMode == SortMode.DISK_ASC || this.sortMode == SortMode.DISK_DESC) {
				final boolean asc = this.sortMode == SortMode.DISK_ASC;
				ramHeader.setSortState(false, false);
				cpuHeader.setSortState(false, false);
				diskHeader.setSortState(true, asc);

				Collections.sort(processes, new DiskComparator(asc));
			}
		}
	}
	
	//============================================================================================

	//============================================================================================
	//=====PRIVATE INNER CLASSES==================================================================
	
	private final class PeriodLoader implements LoadingFragment.TaskCallback {
		/**
		 * This array belongs to the loader until onResult copies its slots into the fragment.
		 */
		private UsagePeriod[] periods;
		private Period period;
		
		public PeriodLoader(final Period period, final UsagePeriod[] periods) {
			this.periods = periods;
			this.period = period;
		}

		@Override
		public final String getMessage() {
			return getString(R.string.loading);
		}

		@Override
		public final Boolean load() {
			final Date now = new Date();
			
			if(lastRefresh.after(now)) {
				//The calendar was changed
				lastRefresh = now;
			}
			
			Date date;
			
			// Anchors on the start of a supplied current slot, otherwise on lastRefresh.
			if(periods[1] != null) {
				date = periods[1].start;
			} else {
				date = lastRefresh;
			}
			
			// The current slot is recomputed when it is missing or still extends past now, so an
			// ongoing period gets fresh data. Neighbours are then computed from its end. For DAY,
			// an end of the 10th at 23:59:59 gives a previous range from the 9th at 00:00:00 to
			// 23:59:59.
			if(periods[1] == null || periods[1].end.after(now)) {
				final Date start = computeBoundary(date, period, 0, false);
				final Date end = computeBoundary(date, period, 0, true);
				
				periods[1] = findPeriod(start, end, period, false);
				date = periods[1].end;
			}
			
			if(periods[0] == null) { //Back
				final Date start = computeBoundary(date, period, -1, false);
				final Date end = computeBoundary(date, period, -1, true);
				
				periods[0] = findPeriod(start, end, period, false);
			}
			
			if(periods[2] == null) { //Forward
				final Date start = computeBoundary(date, period, 1, false);
				final Date end = computeBoundary(date, period, 1, true);
				
				// Passing true makes the next slot search move forward in time instead of
				// backward.
				periods[2] = findPeriod(start, end, period, true);
			}
			
			return true;
		}
		
		/**
		 * Truncates the date to the start of its day, week or month in the default calendar,
		 * shifts it by offset periods, and, when end is true, returns the last second of that
		 * period instead of the first. Because clear() drops the time of day, 15:30 on the 10th
		 * with DAY, offset -1 and end true gives 23:59:59 on the 9th.
		 */
		private final Date computeBoundary(final Date date, final Period period, final int offset, final boolean end) {
			final Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			int day = calendar.get(Calendar.DAY_OF_YEAR);
			int month = calendar.get(Calendar.MONTH);
			int year = calendar.get(Calendar.YEAR);
			
			calendar.clear();
			calendar.set(Calendar.YEAR, year);
			
			if(period == Period.DAY) {
				calendar.set(Calendar.DAY_OF_YEAR, day);
				calendar.add(Calendar.DAY_OF_YEAR, offset);
				
				if(end) {
					//Go to the end of the day (23:59:59)
					calendar.add(Calendar.DAY_OF_YEAR, 1);
					calendar.add(Calendar.SECOND, -1);
				}
			} else if(period == Period.WEEK) {
				calendar.set(Calendar.DAY_OF_YEAR, day);
				calendar.add(Calendar.DAY_OF_YEAR, offset * 7); //Week - 7 days
				
				//Reading the fields makes the calendar recompute them before the day of the week is set
				int weekOfYear = calendar.get(Calendar.WEEK_OF_YEAR);
				int weekMonth = calendar.get(Calendar.MONTH);
				
				//Now set the first day of the week
				calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
				
				
				
				if(end) {
					calendar.add(Calendar.DAY_OF_WEEK, 7); //Next full week
					calendar.add(Calendar.SECOND, -1); //End of day
				}
			} else { //MONTH
				//Set the first day of the month
				calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
				//add the offset
				calendar.set(Calendar.MONTH, month);
				// Using add rather than set lets the year roll over: offset -1 from any day in
				// January gives the first of December of the previous year.
				calendar.add(Calendar.MONTH, offset);
				
				if(end) {
					//Next month end of day
					calendar.add(Calendar.MONTH, 1);
					calendar.add(Calendar.SECOND, -1);
				}
			}
			
			return calendar.getTime();
		}
		
		/**
		 * Searching forward queries one period after another while the start is before now and
		 * nothing with data has been found, and it returns null if the first start is already not
		 * before now. Searching backward steps to earlier periods down to three months ago, so an
		 * empty current period can be replaced by an earlier one with data. If nothing is found,
		 * it falls back to the original range, so the backward search always returns a non-null
		 * period, which may have no data.
		 */
		private final UsagePeriod findPeriod(Date start, Date end, final Period period, boolean futureData) {
			final Calendar calendar = Calendar.getInstance();
			UsagePeriod usagePeriod = null;
			if(futureData) {
				//Move forward in time until data is found
				final Date now = new Date();
				
				while(now.after(start) && (usagePeriod == null || !usagePeriod.hasData)) {
					usagePeriod = queryPeriod(start, end);

					start = computeBoundary(start, period, 1, false);
					end = computeBoundary(end, period, 1, true);
				}
			} else {
				Date current = new Date();
				calendar.setTime(current);
				calendar.add(Calendar.MONTH, -3);
				Date boundary = calendar.getTime();

				Date searchStart = start;
				Date searchEnd = end;
				
				while(boundary.before(searchStart) && (usagePeriod == null || !usagePeriod.hasData)) {
					usagePeriod = queryPeriod(searchStart, searchEnd);
					
					//Compute before dates
					searchStart = computeBoundary(searchStart, period, -1, false);
					searchEnd = computeBoundary(searchEnd, period, -1, true);
				}
				
				//Fallback
				if(usagePeriod == null || !usagePeriod.hasData) {
					usagePeriod = queryPeriod(start, end);
				}
			}
			
			return usagePeriod;
		}
		
		private final UsagePeriod queryPeriod(Date start, Date end) {
			List<ProcessInfo> processes = new LinkedList<ProcessInfo>();
			Long totalCpuMillis = null;
			
			// Covers all roaming states for the range. This app's own record is kept in the list
			// only when diagnostic logs are 0, and its CPU time becomes totalCpuMillis, the
			// denominator for every row's CPU share.
			for(ProcessInfo process : ProcessInfo.getProcessInfo(Types.RoamingStatus.All, start, end)) {
				if(process.getUid() != appUid) {
					processes.add(process);
				} else {
					NxDroid nxDroid = NxDroid.sharedInstance();
					
					if(nxDroid != null && nxDroid.getDiagnosticLogs() == 0) {
						processes.add(process);
					}
					
					totalCpuMillis = process.getCpuUsageTimeMillis();
					
					
				}
			}
			
			// A period counts as having data only when at least one process is kept.
			UsagePeriod usagePeriod = new UsagePeriod(start, end, this.period, processes, totalCpuMillis, processes.size() > 0);
			
			return usagePeriod;
		}
		
		@Override
		public final void onResult(final Boolean result) {
			if(result) {
				// Side slots without data are stored as null, which blanks their pager text and
				// stops paging into empty periods.
				ResourcesFragment.this.periods[0] = this.periods[0] != null && this.periods[0].hasData ? this.periods[0] : null;
				ResourcesFragment.this.periods[1] = this.periods[1];
				ResourcesFragment.this.periods[2] = this.periods[2] != null && this.periods[2].hasData ? this.periods[2] : null;

				ResourcesFragment.this.pagerStrip.setBackText(
				  ResourcesFragment.this.periods[0] != null ?
				    ResourcesFragment.this.periods[0].getLabel() :
				    null
				);
				ResourcesFragment.this.pagerStrip.setCurrentText(
				  ResourcesFragment.this.periods[1].getLabel()
				);
				
				ResourcesFragment.this.pagerStrip.setForwardText(
				  ResourcesFragment.this.periods[2] != null ?
				    ResourcesFragment.this.periods[2].getLabel() :
				    null
				);
				
				// Re-applies the remembered column order to the newly loaded list before the
				// adapter redraws.
				sortBy(sortMode);
				
				ResourcesFragment.this.lastRefresh = ResourcesFragment.this.periods[1].end;
				
				ResourcesFragment.this.adapter.notifyDataSetChanged();
			}
		}
	}
	
	//============================================================================================
	
	private final class ProcessAdapter extends BaseAdapter {
		
		/**
		 * Caches a row's subviews in the view tag so recycled rows skip the findViewById lookups.
		 */
		final class ViewHolder {
			TextView cpuView;
			TextView ramView;
			TextView diskView;
			TextView nameView;
			ImageView iconView;
			CheckBox checkBox;
			ViewGroup checkContainer;
			ViewGroup rowContainer;
		}
		
		//========================================================================================

		public final int getCount() {
			int count = 0;
			UsagePeriod usagePeriod = getCurrentPeriod();
			
			if(usagePeriod != null) {
				List<ProcessInfo> processes = usagePeriod.processes;
				
				if(processes != null) {
					count = Math.min(MAX_VISIBLE_ROWS, processes.size());
				}
			}
			
			return count;
		}

		//========================================================================================
		
		public final Object getItem(final int arg0) {
			return arg0;
		}

		//========================================================================================
		
		public final long getItemId(final int arg0) {
			return arg0;
		}
		
		//========================================================================================

		public final View getView(final int position, View view, final ViewGroup parent) {
			ViewHolder holder;
			
			// Recycled rows reuse their holder, so every field below must be reset for the new
			// position.
			if(view == null) {
				view = inflater.inflate(R.layout.device_apps_row, null);
				holder = new ViewHolder();
				holder.cpuView = (TextView) view.findViewById(R.id.AvgCpu);
				holder.ramView = (TextView) view.findViewById(R.id.AvgRam);
				holder.diskView = (TextView) view.findViewById(R.id.DiskSpace);
				holder.checkBox = (CheckBox) view.findViewById(R.id.SelectRow);
				holder.iconView = (ImageView) view.findViewById(R.id.ProcessIcon);
				holder.rowContainer = (ViewGroup) view.findViewById(R.id.RowContainer);
				holder.nameView = ((TextView) view.findViewById(R.id.ProcessName));
				holder.checkContainer = (ViewGroup) view.findViewById(R.id.SelectRowContainer);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			UsagePeriod usagePeriod = getCurrentPeriod();
			final ProcessInfo info = usagePeriod.processes.get(position);

			if(info != null) {
				holder.nameView.setText(info.getName());
				holder.iconView.setImageDrawable(info.getProcessIcon(displayMetrics.densityDpi));
				
				
				// Listeners are cleared before the checkbox state is restored, so setChecked on a
				// recycled row does not fire the previous row's listener and change selectedUids.
				holder.rowContainer.setOnClickListener(null);
				
				holder.checkBox.setOnCheckedChangeListener(null);
				
				final ViewHolder rowHolder = holder;
				
				// Rows for system uids below FIRST_APPLICATION_UID and for this app get no
				// checkbox and keep a null row click listener.
				if(info.getUid() < Process.FIRST_APPLICATION_UID || info.getUid() == appUid) {
					holder.checkContainer.setVisibility(View.GONE);
				} else {
					// The checked state comes from selectedUids because the same view is rebound
					// to different processes.
					boolean checked = selectedUids.contains(info.getUid());
					rowHolder.checkBox.setChecked(checked);
					
					if(canKillApps) {
						holder.checkContainer.setVisibility(View.VISIBLE);
					} else {
						holder.checkContainer.setVisibility(View.GONE);				
					}
					
					holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public final void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
							if(isChecked) {
								selectedUids.add(info.getUid());
							} else {
								selectedUids.remove(Integer.valueOf(info.getUid()));
							}
						}
					});
					
					
					// Tapping anywhere on the row toggles the checkbox, which in turn updates
					// selectedUids through the listener above.
					holder.rowContainer.setOnClickListener(new View.OnClickListener() {
						@Override
						public final void onClick(final View v) {
							//Change the checked state of the checkbox
							rowHolder.checkBox.setChecked(!rowHolder.checkBox.isChecked());
						}
					});
				}
				
				Float avgCpuUsage = info.getAverageCpuUsage();
				
				// Same scaling as CpuComparator: an average of 40 with 500 of 2000 total ms shows
				// as 10%.
				if(usagePeriod.totalCpuMillis != null && usagePeriod.totalCpuMillis > 0) {
					//Fraction of the total CPU time used by this process
					float cpuPercent = ((float)info.getCpuUsageTimeMillis()) / usagePeriod.totalCpuMillis;
					
					if(cpuPercent < 1) {
						avgCpuUsage *= cpuPercent;
					}
				}
				
				holder.cpuView.setText(Math.round(avgCpuUsage) + "%");
				
				if(deviceMemory != null && deviceMemory > 0) {
					// The result is truncated to an int, so 300 out of 2000 shows 15% and 399 out
					// of 2000 shows 19%.
					int ramRatio = (int) (((double)info.getAverageMemoryUsage()/deviceMemory) * 100);
					holder.ramView.setText(ramRatio + "%");
				}
				
				Long diskSpace = info.getUsedDiskStorage();
				
				String formattedDiskSpace = ByteSizeFormatter.formatBytes(diskSpace, context.getResources());
				holder.diskView.setText(formattedDiskSpace);
			}
			
			return view;
		}
	}

	/**
	 * Holds one period's range, its process list, which sortBy reorders in place, the app's own
	 * CPU time as a total, and whether any process was found.
	 */
	private final class UsagePeriod {
		private Period period;
		List<ProcessInfo> processes;
		boolean hasData;
		public final Date start;
		public final Date end;
		public final Long totalCpuMillis;
		
		public UsagePeriod(final Date start, final Date end, final Period period, final List<ProcessInfo> processes, Long totalCpuMillis, boolean hasData) {
			this.start = start;
			this.end = end;
			this.period = period;
			this.processes = processes;
			this.hasData = hasData;
			this.totalCpuMillis = totalCpuMillis;
		}
		
		/**
		 * DAY uses "d MMM" of the start and MONTH uses "MMM yyyy". WEEK gives "start day - end day
		 * month" and adds the start month after the start day only when the week spans two months.
		 */
		public final String getLabel() {
			String label = "";
			
			if(period == Period.DAY) {
				SimpleDateFormat sdf = new SimpleDateFormat("d MMM", Locale.getDefault());
				label = sdf.format(this.start);
				
			} else if(period == Period.WEEK) {
				SimpleDateFormat sdf = new SimpleDateFormat("MMM", Locale.getDefault());
				
				Calendar calendar = Calendar.getInstance();
				
				//Format the first month of the week
				calendar.setTime(this.start);
				int startMonthDay = calendar.get(Calendar.DATE);
				String startMonth = sdf.format(this.start);
				
				//Format the last month of the week
				calendar.setTime(this.end);
				int endMonthDay = calendar.get(Calendar.DATE);
				String endMonth = sdf.format(this.end);
				
				
				StringBuilder builder = new StringBuilder();
				builder.append(startMonthDay).append(startMonth.equals(endMonth) ? "" : " " + startMonth).append(" - ").append(endMonthDay).append(" ").append(endMonth);				
				
				label = builder.toString();
			} else {
				SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
				
                label = sdf.format(this.start);
			}
			
			return label;
		}
	}
	
	//============================================================================================
	/**
	 * Period to retrieve data for
	 *
	 */
	private enum Period { DAY, WEEK, MONTH };
}
