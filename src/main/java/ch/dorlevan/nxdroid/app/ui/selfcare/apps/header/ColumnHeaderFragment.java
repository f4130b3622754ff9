/*
 * Shows one column header with a title, up and down arrows, and a background colour that mark
 * whether the column is sorted and in which direction. The sort state and the click listener may
 * be set before the view exists. Both are kept in fields and applied when the view is created
 * (listener) or resumed (sort state), or at once if the view already exists.
 */
package ch.dorlevan.nxdroid.app.ui.selfcare.apps.header;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

public final class ColumnHeaderFragment extends Fragment
{
    private boolean sorted    = false;
    private boolean ascending = false;
    private OnClickListener clickListener;
    private ImageView arrowUp;
    private ImageView arrowDown;
    private ViewGroup headerContainer;
    private TextView titleView;
    private int backgroundColor;
    private String title;
    private static final String ARG_TITLE = "title";

    /**
     * The title goes both into the field and into the arguments bundle, so a fragment rebuilt by
     * the system without this factory still finds its title in onCreateView.
     */
    public static ColumnHeaderFragment newInstance(String title)
    {
        ColumnHeaderFragment fragment = new ColumnHeaderFragment();
        fragment.title = title;
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.device_apps_col_header, container, false);

        headerContainer = (ViewGroup) view.findViewById(R.id.HeaderContainer);
        arrowUp = (ImageView) view.findViewById(R.id.ArrowUp);
        arrowDown = (ImageView) view.findViewById(R.id.ArrowDown);
        titleView = (TextView) view.findViewById(R.id.Text);
        // Falls back to the arguments only when the field is null, as after such a rebuild.
        if (this.title == null && getArguments() != null)
        {
            this.title = getArguments().getString(ARG_TITLE);
        }
        titleView.setText(this.title);
        // Resolved here, once a view and activity exist, because setSortState only uses it in its
        // view branch.
        backgroundColor = ContextCompat.getColor(getActivity().getApplicationContext(), R.color.background);

        if (clickListener != null)
        {
            view.setOnClickListener(clickListener);
        }

        return view;
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        // Restore the last sort state
        setSortState(sorted, ascending);
    }

    /**
     * Without a view, the arrow and background updates are skipped but the state is still stored,
     * so onResume can apply it later. Example: sorted=true, ascending=false shows only the down
     * arrow, on the background colour.
     */
    public final void setSortState(boolean sorted, boolean ascending)
    {
        if (getView() != null)
        {
            // Set the sort state
            if (sorted)
            {
                if (ascending)
                {
                    arrowUp.setVisibility(View.VISIBLE);
                    arrowDown.setVisibility(View.INVISIBLE);
                }
                else
                {
                    arrowUp.setVisibility(View.INVISIBLE);
                    arrowDown.setVisibility(View.VISIBLE);
                }

                headerContainer.setBackgroundColor(backgroundColor);
            }
            else
            {
                arrowUp.setVisibility(View.INVISIBLE);
                arrowDown.setVisibility(View.INVISIBLE);

                headerContainer.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        // Store the sort state
        this.sorted = sorted;
        this.ascending = ascending;
    }

    /**
     * Attached at once if the view exists; otherwise onCreateView attaches the stored listener.
     */
    public final void setClickListener(OnClickListener clickListener)
    {
        this.clickListener = clickListener;

        View view = getView();
        if(view != null)
        {
            view.setOnClickListener(this.clickListener);
        }
    }
}
