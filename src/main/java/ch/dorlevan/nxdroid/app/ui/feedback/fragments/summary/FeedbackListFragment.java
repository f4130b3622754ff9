/*
 * Lists user feedback reports newest first, each row showing the report's date, time, feedback
 * type and call or data category. The reports come from newInstance or setReports and survive
 * recreation through the saved instance bundle. They are sorted in place before the adapter sees
 * them, so the list object the caller passed gets reordered too. The anonymous adapter reads the
 * shared reports field directly, and the empty-state text is kept in step on every data change and
 * on resume. Row clicks reach the hosting activity only when it implements OnReportClickListener,
 * Google Play services were available at the last resume, and map views aren't hidden in Settings.
 */
package ch.dorlevan.nxdroid.app.ui.feedback.fragments.summary;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.lib.Settings;
import ch.dorlevan.nxdroid.lib.reports.UserFeedbackReport;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class FeedbackListFragment extends ListFragment
{
    /**
     * Implemented by the hosting activity to receive the report behind a tapped row; the fragment
     * keeps no reference to the activity and checks for this interface with instanceof on every
     * click.
     */
    public interface OnReportClickListener
    {
        public void onReportClick(UserFeedbackReport reportDto);
    }

    /**
     * Shared by the adapter, the sort and the save/restore code; it may be null, which the adapter
     * treats as zero rows and the sort skips.
     */
    List<UserFeedbackReport> reports;
    private TextView         emptyView;
    /**
     * onSaveInstanceState stores the reports under this key and onCreateView reads them back with
     * it, so both must use the same key.
     */
    private final String     bundleKey   = "feedback_key";
    /**
     * Starts true and is refreshed in onResume; it gates both the row click wiring in getView and
     * isEnabled, so while it is false every row is disabled and has no click listener.
     */
    private boolean          mapsAvailable  = true;
    private View             rootView;
    private LayoutInflater   inflater;

    /**
     * Positions index straight into the reports field, so the list must not change between
     * notifyDataSetChanged calls for rows to match their reports.
     */
    BaseAdapter              adapter     = new BaseAdapter()
        {
                                             @Override
                                             public void notifyDataSetChanged()
                                             {
                                                 super.notifyDataSetChanged();

                                                 // emptyView is only assigned in onCreateView, so
                                                 // calls made before the view exists skip the toggle.
                                                 if(emptyView != null)
                                                 {
                                                     // Zero rows shows the empty text and any other count
                                                     // hides it, the same rule onResume applies.
                                                     if(getCount() == 0)
                                                     {
                                                         emptyView.setVisibility(View.VISIBLE);
                                                     }
                                                     else
                                                     {
                                                         emptyView.setVisibility(View.GONE);
                                                     }
                                                 }
                                             }

                                             @Override
                                             public long getItemId(final int position)
                                             {
                                                 // Row ids are plain positions, so they change
                                                 // whenever the list is resorted.
                                                 return position;
                                             }

                                             @Override
                                             public Object getItem(final int position)
                                             {
                                                 return reports.get(position);
                                             }

                                             @Override
                                             public int getCount()
                                             {
                                                 // A null list counts as empty, which keeps getItem
                                                 // and getView from being called on it.
                                                 return reports == null
                                                        ? 0
                                                        : reports.size();
                                             }

                                             // Caches a row's child views in the row's tag, so a
                                             // recycled row skips the findViewById lookups.
                                             final class RowHolder
                                             {
                                                 private TextView     dateView;
                                                 private TextView     timeView;
                                                 private TextView     feedbackView;
                                                 private TextView     typeView;
                                                 private ViewGroup    rowContainer;
                                             }


                                             @SuppressLint("InflateParams")
                                             @Override
                                             public View getView(final int position,
                                                                 View view,
                                                                 final ViewGroup parent)
                                             {
                                                 final RowHolder holder;

                                                 // A null view means a new row must be inflated;
                                                 // otherwise the recycled view already carries its
                                                 // holder in its tag.
                                                 if (view == null)
                                                 {
                                                     // Inflated without a parent, so the root layout
                                                     // parameters in the XML aren't applied and the
                                                     // ListView supplies default ones.
                                                     view = FeedbackListFragment.this.inflater.inflate(R.layout.feedback_summary_data_row_fragment,
                                                                                                       null);
                                                     // Rows get the page background colour only when the
                                                     // activity doesn't take report clicks.
                                                     if(getActivity() == null || !(getActivity() instanceof OnReportClickListener))
                                                     {
                                                         view.setBackgroundColor(ContextCompat.getColor(FeedbackListFragment.this.getActivity().getApplicationContext(),
                                                                                                 R.color.page));
                                                     }

                                                     holder = new RowHolder();
                                                     holder.rowContainer = (ViewGroup) view.findViewById(R.id.MainRowContainer);
                                                     holder.dateView = (TextView) view.findViewById(R.id.Date);
                                                     holder.timeView = (TextView) view.findViewById(R.id.Time);
                                                     holder.feedbackView = (TextView) view.findViewById(R.id.Feedback);
                                                     // The type and category texts are ellipsized at the
                                                     // end when they don't fit.
                                                     holder.feedbackView.setEllipsize(TextUtils.TruncateAt.END);
                                                     holder.typeView = (TextView) view.findViewById(R.id.Type);
                                                     holder.typeView.setEllipsize(TextUtils.TruncateAt.END);
                                                     view.setTag(holder);
                                                 }
                                                 else
                                                 {
                                                     holder = (RowHolder) view.getTag();
                                                 }

                                                 // A new formatter is built for each bound row with
                                                 // fresh short date and time formats in the default
                                                 // locale; the click listener below captures it, so a
                                                 // click delivers the report this row was last bound
                                                 // to.
                                                 final FeedbackReportFormatter formatter = new FeedbackReportFormatter(FeedbackListFragment.this.reports.get(position),
                                                                                                                       FeedbackListFragment.this.getActivity().getApplicationContext());
                                                 holder.dateView.setText(formatter.dateFormat.format(formatter.report.getTimestamp()));
                                                 holder.timeView.setText(formatter.timeFormat.format(formatter.report.getTimestamp()));
                                                 holder.feedbackView.setText(formatter.getTypeLabel());

                                                 final Resources resources = formatter.context.getResources();
                                                 String categoryLabel;
                                                 // Only the Data and Voice categories get a label;
                                                 // any other category sets null, which leaves the
                                                 // TextView empty.
                                                 switch (formatter.report.getUserFeedbackCategory()) {
                                                     case Data:
                                                         categoryLabel = resources.getString(R.string.data);
                                                         break;
                                                     case Voice:
                                                         categoryLabel = resources.getString(R.string.telephony);
                                                         break;
                                                     default:
                                                         categoryLabel = null;
                                                         break;
                                                 }
                                                 holder.typeView.setText(categoryLabel);

                                                 // Both conditions are read at bind time, so a change
                                                 // in either only shows on rows bound afterwards.
                                                 if(FeedbackListFragment.this.mapsAvailable && !Settings.getHideAllMapViews()) {
                                                     holder.rowContainer.setOnClickListener(new View.OnClickListener() {
                                                         @Override
                                                         public void onClick(View view) {
                                                             final FragmentActivity activity = getActivity();
                                                             // The activity is looked up at click time, so a
                                                             // detached fragment or an activity without the
                                                             // interface makes the click do nothing.
                                                             if(activity != null && activity instanceof OnReportClickListener)
                                                             {
                                                                 final OnReportClickListener listener = (OnReportClickListener) activity;
                                                                 listener.onReportClick(formatter.report);
                                                             }
                                                         }
                                                     });
                                                 }
                                                 else
                                                 {
                                                     // A recycled row may still carry a listener from an
                                                     // earlier bind, so it is cleared explicitly when
                                                     // clicks are off.
                                                     holder.rowContainer.setOnClickListener(null);
                                                 }

                                                 return view;
                                             }

                                             @Override
                                             public boolean isEnabled(final int position)
                                             {
                                                 // All rows share one enabled state; position is
                                                 // ignored.
                                                 return FeedbackListFragment.this.mapsAvailable;
                                             }
                                         };

    /**
     * Hands over the caller's list itself, not a copy; onCreateView later sorts it in place.
     */
    public static FeedbackListFragment newInstance(final List<UserFeedbackReport> reports)
    {
        final FeedbackListFragment fragment = new FeedbackListFragment();
        fragment.reports = reports;

        return fragment;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The raw cast requires the held list to be an ArrayList; a null list is stored as null.
        outState.putParcelableArrayList(this.bundleKey,
                                        (ArrayList) this.reports);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle bundle)
    {
        super.onCreateView(inflater, container, bundle);

        // After recreation the fragment comes back through the no-argument constructor with
        // reports unset, so the saved list is read back here and replaces the field.
        if (bundle != null) {
            this.reports = bundle.getParcelableArrayList(this.bundleKey);
        }

        // Kept for getView, which inflates rows with the fragment's own inflater.
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.feedback_summary_list_fragment,
                               container,
                               false);

        emptyView = (TextView) rootView.findViewById(R.id.Empty);
        // Sorting before setListAdapter means the first layout already shows the newest report on
        // top.
        sortByTimestamp(this.reports);
        setListAdapter(adapter);

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Repeats the adapter's empty check because that check only runs inside
        // notifyDataSetChanged, which the initial setListAdapter doesn't call.
        if(adapter.getCount() == 0)
        {
            emptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyView.setVisibility(View.GONE);
        }
        // Rows only open the map when Google Play services are usable
        this.mapsAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS;
    }

    /**
     * Replaces the list, sorts it newest first in place and redraws; notifyDataSetChanged also
     * updates the empty text.
     */
    final void setReports(final List<UserFeedbackReport> reports)
    {
        this.reports = reports;
        sortByTimestamp(this.reports);
        adapter.notifyDataSetChanged();
    }

    // Newest reports first
    final void sortByTimestamp(final List<UserFeedbackReport> reports) {
        // A null list is left as is, and the adapter shows it as empty.
        if (reports != null) {
            Collections.sort(reports,
                    new Comparator<Object>() {
                        @Override
                        public int compare(final Object first,
                                final Object second) {
                            // Comparing second against first gives descending order: for
                            // timestamps 10:00 and 12:00, compare(10:00, 12:00) is positive, so
                            // 12:00 comes first. Collections.sort is stable, so equal timestamps
                            // keep their relative order.
                            return ((UserFeedbackReport) second).getTimestamp()
                                    .compareTo(((UserFeedbackReport) first).getTimestamp());
                        }
                    });
        }
    }
}
