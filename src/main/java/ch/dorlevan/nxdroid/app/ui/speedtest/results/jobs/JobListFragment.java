/*
 * Shows speed-test cycle reports as list rows, each with date, time, network icons, latency and
 * download and upload figures. newInstance stores the reports and a selection listener.
 * onCreateView then inflates the layout and sets the adapter. When there are reports, it starts a
 * LoadingFragment with a JobLoadTask, which turns the reports into JobRow objects through
 * JobRow.fromReports. The task's onResult puts the rows in the shared jobs field and refreshes the
 * adapter, and tapping a row hands its CycleReport to the listener's onJobSelected. showLoading
 * and showList switch the list, header and empty text on or off and keep the loading flag in step.
 */
package ch.dorlevan.nxdroid.app.ui.speedtest.results.jobs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.ui.common.LoadingFragment;
import ch.dorlevan.nxdroid.app.ui.speedtest.results.ResultsSummaryFragment;
import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.reports.CycleReport;

import java.util.ArrayList;
import java.util.List;

public final class JobListFragment extends ListFragment {
	/**
	 * Bundle key under which onSaveInstanceState stores the reports and onCreateView reads them
	 * back.
	 */
	private final String jobKey = "job_key";
	
	/**
	 * Filled by JobLoadTask or JobListUpdater and read directly by the adapter; it stays null
	 * until a load finishes, and the adapter shows null as zero rows.
	 */
	List<JobRow> jobs = null;
    /**
     * The adapter keeps no copy of the rows, so whoever replaces jobs must call
     * notifyDataSetChanged, as onResult and JobListUpdater both do.
     */
    BaseAdapter adapter = new BaseAdapter() {
        // Stored as the tag of each inflated row so child views are looked up once; position is
        // rewritten on every bind.
        final class ViewHolder {
            int position;
            TextView dateView;
            TextView timeView;
            ImageView netType;
            ImageView netTypeAux;
            TextView latency;
            TextView down;
            TextView up;
            ImageView other;
        }

        @Override
        public int getCount() {
            return JobListFragment.this.jobs == null? 0 : JobListFragment.this.jobs.size();
        }

        @Override
        public Object getItem(int i) {
            // No null check, so this relies on the list only asking for positions below getCount,
            // which is 0 while jobs is null.
            return JobListFragment.this.jobs.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup container) {
            ViewHolder holder;
            if (view == null) {
                // Uses the inflater saved in onCreateView, so rows can only be built after
                // onCreateView has run.
                view = JobListFragment.this.inflater.inflate(R.layout.results_job_list_data_row_fragment, null);
                holder = new ViewHolder();
                holder.dateView = (TextView) view.findViewById(R.id.Date);
                holder.timeView = (TextView) view.findViewById(R.id.Time);
                holder.netType = (ImageView) view.findViewById(R.id.NetType);
                holder.netTypeAux = (ImageView) view.findViewById(R.id.NetTypeAux);
                holder.latency = (TextView) view.findViewById(R.id.Latency);
                holder.down = (TextView) view.findViewById(R.id.Down);
                holder.up = (TextView) view.findViewById(R.id.Up);
                holder.other = (ImageView) view.findViewById(R.id.Other);
                if (NxDroid.sharedInstance().getDiagnosticLogs() == 0) {
                	holder.other.setContentDescription("AdditionalInfo");
                }
                view.setTag(holder);

                // Attached once per inflated view; it reads the position from the tag at click
                // time because a recycled view later shows other positions.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewHolder holder = (ViewHolder) v.getTag();

                        JobListFragment.this.openJob(holder.position);
                    }
                });
            } else {
                holder = (ViewHolder) view.getTag();
            }

            JobRow job = JobListFragment.this.jobs.get(i);
            holder.dateView.setText(job.date);
            holder.timeView.setText(job.time);
            // Wifi and cellular together put wifi in the main icon and cellular in the aux icon;
            // with only one, the aux icon is hidden; with neither, the main icon is cleared.
            if (job.cellular && job.wifi) {
                holder.netType.setImageResource(R.drawable.net_wifi);
                holder.netTypeAux.setImageResource(R.drawable.net_celular);
                holder.netTypeAux.setVisibility(View.VISIBLE);
            } else if (job.cellular) {
                holder.netType.setImageResource(R.drawable.net_celular);
                holder.netTypeAux.setVisibility(View.GONE);
            } else if (job.wifi) {
                holder.netType.setImageResource(R.drawable.net_wifi);
                holder.netTypeAux.setVisibility(View.GONE);
            } else {
                holder.netType.setImageDrawable(null);
                holder.netTypeAux.setVisibility(View.GONE);
            }
            // Recycled views still hold the previous row's values, so the columns are blanked
            // first; a column with no matching task stays blank.
            holder.latency.setText("");
            holder.down.setText("");
            holder.up.setText("");
            holder.other.setVisibility(View.INVISIBLE);

            // Later tasks of the same kind overwrite earlier ones, so with two Ping tasks the
            // second one's value is shown.
            for(JobRow.TaskData task : job.tasks) {
                if (task.type == Types.TaskType.Ping || task.type == Types.TaskType.Udp) {
                    // A value is shown only when at least one repetition did not fail: 3 executed
                    // and 3 failed shows "---".
                    if (task.executedRepetitions > task.failedRepetitions) {
                        holder.latency.setText(String.valueOf(task.average));
                    } else {
                        holder.latency.setText("---");
                    }
                } else if (task.type == Types.TaskType.Http || task.type == Types.TaskType.HttpStreams) {
                    if (task.direction == Types.NetDirection.Download) {
                        // Sustained throughput wins over the average; the -1 default in TaskData
                        // means none was reported. Dividing by 1000 and printing with no decimals
                        // turns 25400 into "25".
                        if (task.sustainedThroughput >= 0) {
                            holder.down.setText(String.format("%.0f", task.sustainedThroughput/1000f));
                        } else if (task.executedRepetitions > task.failedRepetitions) {
                            holder.down.setText(String.format("%.0f", task.average/1000f));	
                        } else {
                            holder.down.setText("---");
                        }
                    } else if (task.direction == Types.NetDirection.Upload) {
                        if (task.sustainedThroughput >= 0) {
                            holder.up.setText(String.format("%.0f", task.sustainedThroughput/1000f));
                        } else if (task.executedRepetitions > task.failedRepetitions) {
                            holder.up.setText(String.format("%.0f", task.average/1000f));	
                        } else {
                            holder.up.setText("---");
                        }
                    }
                } else {
                    // Any task that is not Ping, Udp, Http or HttpStreams, such as Ftp or
                    // Browsing, makes the extra-info icon visible.
                    holder.other.setVisibility(View.VISIBLE);
                }
            }

            // Set last so the click listener opens the row this view now shows, not the one it was
            // first inflated for.
            holder.position = i;

            return view;
        }
    };
    TextView emptyView;
    
    public boolean loading;
    private List<CycleReport> reports;
    private ViewGroup headerView;
    private ViewGroup listContainer;
    private View rootView;
    private LayoutInflater inflater;
    private ResultsSummaryFragment.ReportSelectionListener listener;
    
    /**
     * Values go into fields, not an arguments bundle, so a fragment the system recreates starts
     * with null reports and listener until saved state and onActivityCreated fill them.
     */
    public static JobListFragment newInstance(List<CycleReport> reports, ResultsSummaryFragment.ReportSelectionListener listener) {
    	JobListFragment fragment = new JobListFragment();
    	fragment.reports = reports;
    	fragment.loading = false;
    	fragment.listener = listener;
    	
    	return fragment;
    }
    
	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		
		// Falls back to the host activity when no listener was given, which covers a fragment
		// recreated without newInstance.
		if (listener == null && getActivity() instanceof ResultsSummaryFragment.ReportSelectionListener) {
			listener = (ResultsSummaryFragment.ReportSelectionListener)getActivity();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		
		// The cast means the list given to newInstance must be an ArrayList, or saving throws
		// ClassCastException.
		bundle.putParcelableArrayList(jobKey, (ArrayList) reports);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		super.onCreateView(inflater, container, bundle);
		
		if (bundle != null) {
			// Saved reports take the place of those given to newInstance.
			reports = bundle.getParcelableArrayList(jobKey);
		}
	    
		rootView = inflater.inflate(R.layout.results_job_list_fragment, container, false);
		
		emptyView = (TextView)rootView.findViewById(R.id.Empty);
		headerView = (ViewGroup)rootView.findViewById(R.id.Header);
		listContainer = (ViewGroup)rootView.findViewById(R.id.ListContainer);
		
		this.inflater = inflater;
		
	    setListAdapter(this.adapter);
	    
	    // A null or empty list starts no load, so jobs stays null and showList shows the empty
	    // text.
	    if (reports != null && reports.size() > 0) {			
		    LoadingFragment.newInstance(getChildFragmentManager(),
										listContainer,
										new JobLoadTask(reports, getActivity())).startLoading();
	    }
		
	    if (loading) {
	    	showLoading();
        } else {
        	showList();
        }
	   
		return rootView;
	}
    
    /**
     * Hides the empty text as well, and setting loading makes a later onResult keep it hidden.
     */
    public void showLoading() {
    	listContainer.setVisibility(View.GONE);
    	headerView.setVisibility(View.GONE);
    	emptyView.setVisibility(View.GONE);
    	
    	loading = true;
    }
    
    public void showList() {
    	final int visible = View.VISIBLE;
    	
    	listContainer.setVisibility(visible);
    	headerView.setVisibility(visible);
    	loading = false;
    	
        // This only turns the empty text on. Called before loading finishes, jobs is still null,
        // so the text shows until onResult hides it.
        if (JobListFragment.this.jobs == null || JobListFragment.this.jobs.size() == 0) {
        	emptyView.setVisibility(visible);
        }
    }

    private void openJob(int position) {
        if (this.listener != null) {
            // Uses the adapter's row, so position must be one bound by getView.
            JobRow job = (JobRow) this.adapter.getItem(position);
            this.listener.onJobSelected(job.report);
        }
    }

    /**
     * Callback for LoadingFragment: getMessage gives the progress text, load builds the rows and
     * onResult publishes them to the fragment.
     */
    public final class JobLoadTask implements LoadingFragment.TaskCallback {
        private List<CycleReport> reports;
        private List<JobRow> results;
        private Context context;
        
        public JobLoadTask(List<CycleReport> reports, Context context) {
        	this.reports = reports;
        	this.context = context;
        }
        
        @Override
        public String getMessage() {
            // Uses the outer fragment's getString, so the fragment must be attached when this is
            // called.
            return getString(R.string.retrieving_data);
        }

        /**
         * Returns true even when fromReports throws; results then stays null and onResult shows an
         * empty list.
         */
        @Override
        public Boolean load() {
        	try {
                this.results = JobRow.fromReports(this.reports, context);
            } catch(Exception e) {
                Log.e("NxDroid", e.toString());
            }

            return true;
        }

        @Override
        public void onResult(Boolean success) {
            JobListFragment.this.jobs = this.results;
            JobListFragment.this.adapter.notifyDataSetChanged();
            // Drops the task's own reference once the fragment holds the rows.
            this.results = null;

            // While loading is true the empty text stays hidden; otherwise it shows only when
            // there are no rows.
            if (JobListFragment.this.loading || (JobListFragment.this.jobs != null && JobListFragment.this.jobs.size() != 0)) {
                JobListFragment.this.emptyView.setVisibility(View.GONE);
            } else {
                JobListFragment.this.emptyView.setVisibility(View.VISIBLE);
            }
        }
    }
}
