/*
 * Shows the summary bar for a test run: a colored message area with a title and subtitle chosen
 * from a test status, plus an execute button that runs a click handler supplied by the parent. The
 * parent fills in title, subtitle and onRestartClick before the fragment is added, because
 * onCreateView reads them only once. Later updates go through setStatus, setSubtitle and
 * setVisible, which change nothing until the view exists. The bar starts hidden with the NONE
 * status.
 */
package ch.dorlevan.nxdroid.app.ui.selfcare.connectivitytest.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.lib.NxDroid;

public final class BarFragment extends Fragment {

    private ViewGroup messageArea,
                      executeButton;
    private TextView titleView,
                     subtitleView;
    /**
     * Package-private so the parent can set them before the view is built; they are read only in
     * onCreateView.
     */
    String title,
           subtitle;
    /**
     * Attached to the execute button only in onCreateView, so a handler set after that point is
     * never used.
     */
    View.OnClickListener onRestartClick;
    private View root;
    private Resources resources;
    private Context context;

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        this.root = inflater.inflate(R.layout.connectivity_test_bar_fragment, container, false);

        this.resources = getResources();
        this.context = getActivity().getApplicationContext();

        this.messageArea = (ViewGroup) this.root.findViewById(R.id.MessageArea);
        this.titleView = (TextView) this.root.findViewById(R.id.Title);
        this.subtitleView = (TextView) this.root.findViewById(R.id.Subtitle);
        this.executeButton = (ViewGroup)this.root.findViewById(R.id.Execute);

        NxDroid nxDroid = NxDroid.sharedInstance();
        int diagonosticLogs = nxDroid.getDiagnosticLogs();

        // The content description is set only when the shared library reports a diagnostic log
        // value of zero.
        if(diagonosticLogs == 0) {
            this.executeButton.setContentDescription("Execute");
        }

        this.executeButton.setOnClickListener(this.onRestartClick);

        setTitle(this.title);
        setSubtitle(this.subtitle);
        setStatus(MainFragment.TestStatus.NONE);

        this.setVisible(false);

        return this.root;
    }

    /**
     * ERROR and OK set a title, a subtitle and a color. WARNING sets the OK title and the warning
     * color with an empty subtitle. NONE, RUNNING and any other value leave both texts empty and
     * the color at 0, which Android treats as fully transparent. Before onCreateView, resources
     * and context are null, so every status gives that empty result.
     */
    public final void setStatus(int status) {

        String title = "";
        String subtitle = "";
        int background = 0;
        
        if (status == MainFragment.TestStatus.ERROR) {
            if (this.resources != null && this.context != null) {
                title = this.resources.getString(R.string.connectivity_test_failed);
                subtitle = this.resources.getString(R.string.please_try_to_fix);
                background = ContextCompat.getColor(this.context, R.color.test_error);
            }
        }
        else if (status == MainFragment.TestStatus.OK) {
            if (this.resources != null && this.context != null) {
                title = this.resources.getString(R.string.connectivity_test_ok);
                subtitle = this.resources.getString(R.string.nothing_to_fix);
                background = ContextCompat.getColor(this.context, R.color.test_ok);
            }
        }
        else if(status == MainFragment.TestStatus.WARNING) {
            if (this.resources != null && this.context != null) {
                title = this.resources.getString(R.string.connectivity_test_ok);
                background = ContextCompat.getColor(this.context, R.color.test_warning);
            }
        }

        if (this.messageArea != null) {
            this.messageArea.setBackgroundColor(background);
        }

        setTitle(title);
        setSubtitle(subtitle);
    }

    private void setTitle(String title) {

        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    public final void setSubtitle(String subtitle) {

        if (this.subtitleView != null) {
            this.subtitleView.setText(subtitle);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the bar's space in the layout, so the surrounding views do
     * not shift when it is shown or hidden.
     */
    public final void setVisible(boolean visible) {

        if(this.root != null) {

            if(visible) {

                this.root.setVisibility(View.VISIBLE);
            }
            else {

                this.root.setVisibility(View.INVISIBLE);
            }
        }
    }
}
