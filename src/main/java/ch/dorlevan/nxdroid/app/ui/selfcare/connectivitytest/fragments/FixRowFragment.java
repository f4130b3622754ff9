/*
 * Shows one fixable issue as a row with a numbered title, a result image, an icon and a fix area
 * whose click handler comes from outside. newInstance stores the values in fields. onCreateView
 * builds the view from those fields, or from the saved bundle after recreation, and applies the
 * status; onSaveInstanceState writes the fields back. As a FixListener, the row switches to OK
 * when told a needed fix was applied, posting that change to a Handler made while the view was
 * built.
 */
package ch.dorlevan.nxdroid.app.ui.selfcare.connectivitytest.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.ui.selfcare.connectivitytest.fragments.MainFragment.TestStatus;
import ch.dorlevan.nxdroid.lib.connectivity.FixListener;

public final class FixRowFragment extends Fragment implements FixListener {

    private String title = null;
    /**
     * status holds a MainFragment.TestStatus value; number, parentNumber and iconRes stay 0 until
     * newInstance sets them.
     */
    private int number = 0,
                parentNumber = 0,
                iconRes = 0,
                status;
    private Handler handler;
    private TextView titleView;
    private ImageView resultImage,
                      fixIcon;
    private View.OnClickListener fixClickListener;
    private ViewGroup fixArea;
    private Context context;
    
    /**
     * Values go into plain fields rather than fragment arguments, so a fragment the system
     * recreates gets them back only from the bundle written in onSaveInstanceState.
     */
    public static FixRowFragment newInstance(String title, 
                                             int number,
                                             int parentNumber,
                                             int status,
                                             int iconRes) {
        FixRowFragment fixRowFragment = new FixRowFragment();
        
        fixRowFragment.title = title;
        fixRowFragment.number = number;
        fixRowFragment.parentNumber = parentNumber;
        fixRowFragment.status = status; 
        fixRowFragment.iconRes = iconRes;
        
        return fixRowFragment;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        if (savedInstanceState != null) {
            // Restore state
            title = savedInstanceState.getString("title");
            number = savedInstanceState.getInt("number");
            parentNumber = savedInstanceState.getInt("parent_number");
            iconRes = savedInstanceState.getInt("icon_res");
            
            int statusIdx = savedInstanceState.getInt("status");
            // The bundle holds status - 1 and values() is indexed by value - 1, so this gives back
            // the original status: ERROR, 5, is saved as 4, and values()[4] is 5 again.
            status = TestStatus.values()[statusIdx];
        }
        
        View root = inflater.inflate(R.layout.connectivity_test_fix_row, container, false);

        this.resultImage = (ImageView) root.findViewById(R.id.ResultImage);
        this.titleView = (TextView) root.findViewById(R.id.Title);
        this.fixIcon = (ImageView) root.findViewById(R.id.FixIcon);
        this.fixArea = (ViewGroup) root.findViewById(R.id.Fix);
        this.context = getActivity().getApplicationContext();

        // Example: parentNumber 2, number 3 and title "T" give the text "2.3. T".
        this.titleView.setText(parentNumber + "." + number + ". " + title);

        // This must run after the views above are found and context is set, because applyStatus
        // uses them without null checks.
        applyStatus(status);
        
        // Icon
        this.fixIcon.setImageResource(iconRes);
        
        // Fix
        this.fixArea.setOnClickListener(this.fixClickListener);
        
        // Created on the thread running onCreateView, so onFixApplied can post to it from any
        // thread. Until it exists the handler is null, and fix reports are ignored.
        this.handler = new Handler();

        return root;
    }

    @Override
    public final void onSaveInstanceState(final Bundle savedInstanceState) {
        savedInstanceState.putString("title", this.title);
        savedInstanceState.putInt("parent_number", this.parentNumber);
        savedInstanceState.putInt("number", this.number);
        savedInstanceState.putInt("icon_res", this.iconRes);
        savedInstanceState.putInt("status", this.status - 1);
    }

    @Override
    public final void onFixApplied(boolean requiresFix) {

        // Only a report with requiresFix true changes the row; false leaves the current status.
        if (requiresFix && this.handler != null) {
            // Change status to ok
            this.handler.post(new Runnable() {

                @Override
                public final void run() {
                    
                    if (context != null) {
                        applyStatus(MainFragment.TestStatus.OK);
                    }
                };
            });
        }
    }

    public final void setFixClickListener(View.OnClickListener fixClickListener) {

        this.fixClickListener = fixClickListener;

        if (fixArea != null) {
            this.fixArea.setOnClickListener(this.fixClickListener);
        }
    }
    
    /**
     * ERROR and WARNING show the fix area and OK hides it. NONE, RUNNING and other values change
     * no view, but every value is stored in status so it is saved with the row.
     */
    private void applyStatus(int status) {
        if (status == MainFragment.TestStatus.ERROR) {
            this.resultImage.setImageResource(R.drawable.status_error);
            this.titleView.setTextColor(ContextCompat.getColor(context, R.color.test_error));
            this.fixArea.setVisibility(View.VISIBLE);
        }
        else if (status == MainFragment.TestStatus.WARNING) {
            this.resultImage.setImageResource(R.drawable.status_warning);
            this.titleView.setTextColor(ContextCompat.getColor(context, R.color.test_warning));
            this.fixArea.setVisibility(View.VISIBLE);
        }
        else if (status == MainFragment.TestStatus.OK) {
            this.resultImage.setImageResource(R.drawable.status_ok);
            this.titleView.setTextColor(ContextCompat.getColor(context, R.color.test_ok));
            this.fixArea.setVisibility(View.GONE);
        }
        
        this.status = status;
    }
}
