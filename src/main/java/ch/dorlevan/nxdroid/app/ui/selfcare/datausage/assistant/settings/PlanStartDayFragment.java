/*
 * Shows the mobile data plan start day with plus and minus buttons that step it within 1 to 28,
 * starting from the value in Settings. The TextView text is the only record of the current day:
 * each click parses it, changes it and, if the number moved, passes the new day to every
 * registered OnDayChangedListener. No Settings write happens here, so listeners are where the new
 * value goes. The listener list exists only for fragments built through newInstance; with the
 * plain constructor it stays null and clicks notify no one.
 */
package ch.dorlevan.nxdroid.app.ui.selfcare.datausage.assistant.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.lib.NxDroid;
import ch.dorlevan.nxdroid.lib.Settings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PlanStartDayFragment extends Fragment {
    /**
     * Callers add listeners straight to this public list after newInstance.
     */
    public List<OnDayChangedListener> listeners;
    /**
     * Holds the displayed day, which both click handlers read back as the current value.
     */
    TextView dayText;

    /**
     * Only this factory creates the listener list.
     */
    public static PlanStartDayFragment newInstance() {
        PlanStartDayFragment fragment = new PlanStartDayFragment();
        fragment.listeners = new ArrayList<OnDayChangedListener>();
        return fragment;
    }

    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.my_usage_settings_calendar_fragment, container, false);
        this.dayText = ((TextView)view.findViewById(R.id.CalendarDay));
        // The stored day is shown unclamped; a stored 30 stays 30 on plus and goes to 29 on minus.
        int monthProgression = Settings.getMobileDataPlanStartDay(this.getActivity());
        this.dayText.setText(Integer.toString(monthProgression));
        View addButton = view.findViewById(R.id.AddDayButton);
        ((ImageView)addButton).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                // Throws NumberFormatException if the text is not a plain integer.
                int currentDay = Integer.parseInt(PlanStartDayFragment.this.dayText.getText().toString());
                int newDay = currentDay;
                // The plan start day is limited to 28
                if(newDay < 28) {
                    ++newDay;
                    PlanStartDayFragment.this.dayText.setText(Integer.toString(newDay));
                }

                // At the limit nothing changes, so pressing plus on 28 fires no listener.
                if(PlanStartDayFragment.this.listeners != null && newDay != currentDay) {
                    Iterator<OnDayChangedListener> iterator = PlanStartDayFragment.this.listeners.iterator();
                    while(iterator.hasNext()) {
                        OnDayChangedListener listener = iterator.next();
                        listener.onDayChanged(newDay);
                    }
                }

            }
        });
        // The content description is set only when getDiagnosticLogs() returns 0.
        if(NxDroid.sharedInstance().getDiagnosticLogs() == 0) {
            addButton.setContentDescription("AddDay");
        }

        View subtractButton = view.findViewById(R.id.SubstractDayButton);
        ((ImageView)subtractButton).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                int currentDay = Integer.parseInt(PlanStartDayFragment.this.dayText.getText().toString());
                int newDay = currentDay;
                // Lower bound is 1; pressing minus on 1 leaves the text and notifies no one.
                if(newDay > 1) {
                    --newDay;
                    PlanStartDayFragment.this.dayText.setText(Integer.toString(newDay));
                }

                if(PlanStartDayFragment.this.listeners != null && newDay != currentDay) {
                    Iterator<OnDayChangedListener> iterator = PlanStartDayFragment.this.listeners.iterator();
                    while(iterator.hasNext()) {
                        OnDayChangedListener listener = iterator.next();
                        listener.onDayChanged(newDay);
                    }
                }

            }
        });
        if(NxDroid.sharedInstance().getDiagnosticLogs() == 0) {
            subtractButton.setContentDescription("SubDay");
        }

        return view;
    }

    /**
     * Called once per listener after the text has been updated to the new day.
     */
    public interface OnDayChangedListener {
        void onDayChanged(int day);
    }

}
