/*
 * Shows one call report as a list: a header with the report's short date and time and a fixed
 * icon, then three rows for call direction, duration and result, drawn by an inline adapter. The
 * factory sets the report and an optional locate listener before the fragment is shown. If the
 * report is unset when the view is built, it is read back from the saved state under the key
 * "call", which onSaveInstanceState writes. onCreateView must store the inflater and the column
 * width before the adapter draws rows, since getView reads both. The locate button hands the
 * report to the listener and is shown only when a listener exists, the report has both coordinates
 * and the Play services check succeeds.
 */
package ch.dorlevan.nxdroid.app.ui.speedtest.results.calls;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.lib.Types;
import ch.dorlevan.nxdroid.lib.reports.CallReport;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Detail of one call data report
 */
public final class CallDetailFragment extends ListFragment {
	
	/**
	 * Receives the shown report when the locate button is pressed; without a listener the button
	 * is hidden.
	 */
	public static interface OnLocateListener{
		void onLocate(CallReport paramReport);
	}
	
	private ImageView netTypeView;
	private TextView timestampView;
	private TextView titleView;
	private OnLocateListener locateListener;
	private CallReport report;
	
	/**
	 * Short date and time in the device's default locale, used only for the header timestamp.
	 */
	private DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
	/**
	 * Starts true; onCreateView clears it when the Play services check does not return SUCCESS,
	 * and this class never sets it back.
	 */
	public boolean mapAvailable = true;
	private LayoutInflater inflater;
	/**
	 * One sixth of the screen width in pixels, set in onCreateView; each row splits into 1, 2 and
	 * 3 of these columns, e.g. 720 px gives 120, 240 and 360, filling the width.
	 */
	private int columnWidth;
	
	private BaseAdapter adapter = new BaseAdapter() {
		
		@Override
		public final long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public final Object getItem(int arg0) {
			return Integer.valueOf(arg0);
		}

		@Override
		public final int getCount() {
			// The rows are fixed: 0 direction, 1 duration, 2 result; any other position would fall
			// to the default branch.
			return 3;
		}

		@Override
		public final View getView(int arg0, View arg1, ViewGroup arg2) {
			ViewHolder holder = null;
			// A row is inflated, and its views and column widths cached in a ViewHolder tag, only
			// when no recycled view is passed in; a recycled row reuses its tag.
			if (arg1 == null) {
				arg1 = inflater.inflate(R.layout.results_job_detail_row_fragment, null);
				holder = new ViewHolder();
				holder.titleView = ((TextView) arg1.findViewById(R.id.Title));
				holder.imageView = ((ImageView) arg1.findViewById(R.id.Image));
				holder.valueView = (TextView) arg1.findViewById(R.id.Value);
				arg1.findViewById(R.id.ColumnBlank).setLayoutParams(new LinearLayout.LayoutParams(columnWidth, LinearLayout.LayoutParams.MATCH_PARENT));
				arg1.findViewById(R.id.ColumnType).setLayoutParams(new LinearLayout.LayoutParams(columnWidth*2, LinearLayout.LayoutParams.MATCH_PARENT));
				arg1.findViewById(R.id.Value).setLayoutParams(new LinearLayout.LayoutParams(columnWidth*3, LinearLayout.LayoutParams.MATCH_PARENT));
				arg1.setTag(holder);
			} else {
				holder = (ViewHolder) arg1.getTag(); 
			}
			switch(arg0)
			{
			case 0:
				holder.titleView.setText(getString(R.string.call_direction));
				holder.imageView.setImageResource(R.drawable.call_direction_grey);
	            // Only Moc shows outgoing; every other value, null included, shows incoming.
	            if(report.getCallDirection() == Types.CallDirection.Moc)
					holder.valueView.setText(getString(R.string.outgoing));
	            else
	            	holder.valueView.setText(getString(R.string.incoming));
	            break;
	    	
	        case 1:
	        	holder.titleView.setText(getString(R.string.duration));
				holder.imageView.setImageResource(R.drawable.results_time);
	            Integer duration = report.getRetainatibilityDuration();
	            // A report without a duration shows a dash instead of a time.
	            if(duration == null)
	            {
	            	holder.valueView.setText("-");
	            } else {
	            	
		                // The value is divided by 1000, so it is taken as milliseconds. 90,000
		                // gives "1m 30s"; 5,430,000 gives seconds=5430, then minutes=90, seconds=30, then hours=1, minutes=30,
		                // shown as "1h 30m 30s".
		                int millis = duration.intValue();
		                int hours = 0;
		                StringBuilder strbldr = new StringBuilder();
		                int seconds = millis / 1000;
		                int minutes = 0;
		                if(seconds >= 60)
		                {
		                    minutes = seconds / 60;
		                    // The remainder comes from the fraction of a minute: 90 s gives
		                    // minutes 1, 90/60 = 1.5, minus 1 is 0.5, times 60 is 30 s.
		                    seconds = (int)((((float)seconds / 60F) - (float)minutes) * 60F);
		                }
		                if(minutes >= 60)
		                {
		                    hours = minutes / 60;
		                    minutes = (int)((((float)minutes / 60F) - (float)hours) * 60F);
		                }
		                // The largest non-zero unit picks the format: with hours all three units
		                // show, with minutes two, else only seconds, so under one second shows
		                // "0s".
		                if(hours > 0)
		                {
		                    strbldr.append(hours).append("h ");
		                    strbldr.append(minutes).append("m ");
		                    strbldr.append(seconds).append("s");
		                } else
		                if(minutes > 0)
		                {
		                    strbldr.append(minutes).append("m ");
		                    strbldr.append(seconds).append("s");
		                } else
		                {
		                    strbldr.append(seconds).append("s");
		                }
		                
		                holder.valueView.setText(strbldr.toString());
	            	
	            }
	            break;
	    	case 2:
	    		holder.titleView.setText(getString(R.string.call_result));
	    		holder.imageView.setImageResource(R.drawable.call_result_grey);
	            // A failed access shows failure whatever the retainability; an ok access shows
	            // success only when retainability is also Ok, otherwise a drop.
	            if(report.getAccessStatus() == Types.CallAccessStatus.Ok)
	            {
	                if(report.getRetainabilityStatus() == Types.RetainabilityStatus.Ok)
	                	holder.valueView.setText(getString(R.string.call_success));
	                else
	                	holder.valueView.setText(getString(R.string.call_drop));
	            } else
	            {
	            	holder.valueView.setText(getString(R.string.call_fail));
	            }
	            break;
	    	default:
	    		holder.titleView.setText("-");
	    		holder.imageView.setImageDrawable(null);
	    		holder.valueView .setText("-");
	    		break;
			}
			return arg1;
		}
		
		  final class ViewHolder  {
				TextView titleView;
				ImageView imageView;
				TextView valueView;
		}
	};
	
	
	
	/**
	 * Factory for the fragment showing the given report
	 */
    public static CallDetailFragment newInstance(CallReport callReport, CallDetailFragment.OnLocateListener onLocateListener) {
        // Report and listener go into fields, not arguments; only the report is later written to
        // saved state.
        CallDetailFragment instance = new CallDetailFragment();
        instance.report =  callReport;
        instance.locateListener = onLocateListener;
        return instance;
    }
    
    
    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedStateBundle) {
    	super.onCreateView(layoutInflater, viewGroup, savedStateBundle);
    	
        View view = layoutInflater.inflate(R.layout.results_job_detail_fragment, viewGroup, false);
        
        // The layout's Empty view is taken as titleView and hidden, so only the timestamp header
        // shows.
        this.titleView = (TextView)view.findViewById(R.id.Empty);
        this.titleView.setVisibility(View.GONE);
        
        if(this.report == null)
        {
            // Restores the report saved by onSaveInstanceState under the same "call" key.
            this.report = ((CallReport)savedStateBundle.getParcelable("call"));
        }
        
        this.timestampView = ((TextView)view.findViewById(R.id.Title));
        
        Long long1 = this.report.getTimestamp();
        if(long1 != null)
            this.timestampView.setText(this.dateFormat.format(new Date(long1.longValue())));
        else
            this.timestampView.setText("-");
        
        this.netTypeView = ((ImageView)view.findViewById(R.id.NetType));
        this.netTypeView.setImageResource(R.drawable.call_direction_white);
        
        // Set before the adapter is attached, because every new row sizes its columns from this
        // width.
        this.columnWidth = getResources().getDisplayMetrics().widthPixels / 6;
        
        this.inflater = layoutInflater;
        
        setListAdapter(this.adapter);
        
        // Locate button hands the report to the listener
        view.findViewById(R.id.LocateInMap).setOnClickListener(new View.OnClickListener() {
            @Override
			public final void onClick(View paramView) {
                if(locateListener != null)
                	locateListener.onLocate(report);
            }
        });
        
        // The map needs Google Play services; any result other than SUCCESS marks the map as
        // unavailable.
        if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) != ConnectionResult.SUCCESS){
        	mapAvailable = false;
        }

        // Both coordinates must be present and a listener set, or the button is hidden.
        if (this.locateListener != null && this.report.getLocation().getLatitude() != null
                && this.report.getLocation().getLongitude() != null && mapAvailable) {
        	view.findViewById(R.id.LocateInMap).setVisibility(View.VISIBLE);
        } else {
        	view.findViewById(R.id.LocateInMap).setVisibility(View.GONE);
        }

        return view;
    }
    
    @Override
    public final void onSaveInstanceState(Bundle state) {
        state.putParcelable("call", this.report);
    }
}
