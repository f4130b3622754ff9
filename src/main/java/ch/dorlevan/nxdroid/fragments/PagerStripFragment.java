/*
 * Shows a three-part pager strip with back, current and forward labels, and reports taps on the
 * back and forward areas to registered listeners. Each setter stores its text in a field and
 * writes it to the views only once they exist. onCreateView looks up the views and then replays
 * the stored texts, so the setters may be called before or after the view is created. A tap on a
 * container calls onBack or onForward on every listener, in the order they were added.
 */
package ch.dorlevan.nxdroid.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.lib.NxDroid;

import java.util.ArrayList;
import java.util.List;

public final class PagerStripFragment extends Fragment {

    public interface PagerListener {
        void onForward();

        void onBack();
    }

    private ViewGroup forwardContainer, backContainer;
    private TextView backTextView, forwardTextView, currentTextView;

    private String forwardText, currentText, backText;
    /**
     * A plain list: adding the same listener twice makes it run twice per tap, and removeListener
     * takes out one occurrence only.
     */
    private List<PagerListener> listeners = new ArrayList<>();

    public void setBackText(String backText) {
        this.backText = backText;

        // The views are touched only once they have been created; otherwise only the field is
        // updated.
        if (backContainer != null) {
            // Null or empty text hides the whole back area with INVISIBLE, which keeps its layout
            // space; Android sends no taps to an invisible view, so the back action is also
            // disabled.
            if (backText != null && backText.length() > 0) {
                backContainer.setVisibility(View.VISIBLE);
                backTextView.setText(backText);
            } else {
                backContainer.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setCurrentText(String currentText) {
        this.currentText = currentText;

        // The current label has no empty check and is never hidden, unlike the two side areas.
        if (currentTextView != null) {
            currentTextView.setText(currentText);
        }
    }

    public void setForwardText(String forwardText) {
        this.forwardText = forwardText;

        if (forwardContainer != null) {
            if (forwardText != null && forwardText.length() > 0) {
                forwardContainer.setVisibility(View.VISIBLE);
                forwardTextView.setText(forwardText);
            } else {
                forwardContainer.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base implementation's return value is ignored; this method always inflates its own
        // layout.
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.pager_strip_fragment, container, false);

        forwardContainer = (ViewGroup) view.findViewById(R.id.Forward);
        backContainer = (ViewGroup) view.findViewById(R.id.Back);

        forwardTextView = (TextView) view.findViewById(R.id.ForwardText);
        backTextView = (TextView) view.findViewById(R.id.BackText);
        currentTextView = (TextView) view.findViewById(R.id.CurrentText);

        // Replays texts set before the view existed; these calls also set the initial visibility
        // of both side areas.
        setBackText(backText);
        setCurrentText(currentText);
        setForwardText(forwardText);

        forwardContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Iterates the live list, so listeners added before this tap are all called in
                // registration order.
                for (PagerListener listener : listeners) {
                    listener.onForward();
                }
            }
        });

        backContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (PagerListener listener : listeners) {
                    listener.onBack();
                }
            }
        });

        // The accessibility descriptions are set only when
        // NxDroid.sharedInstance().getDiagnosticLogs() returns 0; otherwise the containers keep
        // whatever the layout gives them.
        if (NxDroid.sharedInstance().getDiagnosticLogs() == 0) {
            forwardContainer.setContentDescription("DatePickerForward");
            backContainer.setContentDescription("DatePickerBackward");
        }

        return view;
    }

    /**
     * May be called at any time, including before the view exists, since the click handlers read
     * the list only when a tap happens.
     */
    public void addListener(PagerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PagerListener listener) {
        listeners.remove(listener);
    }
}
