/*
 * Lets the user set a mobile data plan size in MB or GB plus a start day, then saves them and
 * returns RESULT_OK. The byte count in planState is the source of truth: updatePlanBytes parses
 * the text into bytes, applyDefaultPlan falls back to 2 GB when parsing failed, and
 * refreshPlanDisplay rewrites the text from the bytes in the checked unit and hands the bytes to
 * the threshold fragment. Edit field events and unit clicks run these steps in that order, and
 * onStartClicked saves the result to Settings.
 */
package ch.dorlevan.nxdroid.app.ui.selfcare.datausage.assistant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.ParseException;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.app.SectionActivity;
import ch.dorlevan.nxdroid.app.ui.selfcare.datausage.assistant.settings.DataFormatter;
import ch.dorlevan.nxdroid.app.ui.selfcare.datausage.assistant.settings.PlanStartDayFragment;
import ch.dorlevan.nxdroid.app.ui.selfcare.datausage.assistant.settings.PlanThresholdFragment;
import ch.dorlevan.nxdroid.app.ui.selfcare.datausage.util.BackAwareEditText;
import ch.dorlevan.nxdroid.icons.EventTracker;
import ch.dorlevan.nxdroid.lib.Settings;

public class DataUsageAssistantActivity extends SectionActivity implements PlanStartDayFragment.OnDayChangedListener {
    private RadioGroup unitGroup;
    /**
     * The unit the shown value is expressed in; onRadioButtonClicked compares the clicked id with
     * it to detect a real unit change.
     */
    private int checkedButtonId;
    private BackAwareEditText planEditText;
    private RadioButton mbButton, gbButton;
    private Button planButton;

    /**
     * A bytes value of -1 marks text that could not be parsed, which applyDefaultPlan then
     * replaces.
     */
    private DataPlanState planState;
    private PlanThresholdFragment thresholdFragment;
    private boolean planConfigured;

    /**
     * Stays 1 until PlanStartDayFragment reports a day through onDayChanged.
     */
    private int planStartDay;

    private final class DataPlanState {
        public String text;
        public long bytes;

        private DataPlanState() {
            text = "empty";
            bytes = 0;
        }
    }

    public DataUsageAssistantActivity() {
        planStartDay = 1;
        planState = new DataPlanState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_data_usage_assistant);

        setToolbarTitle(R.string.my_data_usage_assistant);

        planConfigured = Settings.getDataPlanConfigured(this);

        planButton = (Button) findViewById(R.id.data_plan_button);

        long currentPlan;

        mbButton = (RadioButton) findViewById(R.id.mb_button);
        gbButton = (RadioButton) findViewById(R.id.gb_button);

        unitGroup = (RadioGroup) findViewById(R.id.radio_group);
        checkedButtonId = unitGroup.getCheckedRadioButtonId();

        Toolbar mToolbar = (Toolbar) findViewById(R.id.Toolbar);
        final Activity self = this;
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        planEditText = (BackAwareEditText) findViewById(R.id.edit_data_plan);
        // Back, the editor action and losing focus all run the same sequence; parsing must come
        // first because applyDefaultPlan checks for the -1 that a failed parse leaves.
        planEditText.setBackPressedListener(new BackAwareEditText.BackPressedListener() {
            @Override
            public void onBackPressed() {
                updatePlanBytes(false);
                applyDefaultPlan();
                refreshPlanDisplay();
                hideKeyboard(self);
            }
        });

        planEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                updatePlanBytes(false);
                applyDefaultPlan();
                refreshPlanDisplay();
                hideKeyboard(self);
                return true;
            }
        });

        planEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    updatePlanBytes(false);
                    applyDefaultPlan();
                    refreshPlanDisplay();
                    hideKeyboard(self);
                }
            }
        });

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        PlanStartDayFragment planStartDayFragment = PlanStartDayFragment.newInstance();
        // Registering this activity routes day changes from the fragment into planStartDay.
        planStartDayFragment.listeners.add(this);
        ft.replace(R.id.CalendarContainer, planStartDayFragment);
        ft.commit();

        thresholdFragment = new PlanThresholdFragment();
        ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.ThresholdContainer, thresholdFragment);
        ft.commit();

        currentPlan = Settings.getMobileDataPlan(this);

        double usage;
        char prefixes[] = {
                'k',
                'M',
                'G',
                'T',
                'P',
                'E'
        };

        // Choose the unit shown for the stored plan: 0 = MB, 1 = GB
        int prefixSize = 0;
        // Worked cases: below 1024 bytes stays MB; 1024 bytes gives log base 1024 of 1, minus 1 is
        // index 0 ('k'), so MB; 500 MB gives index 1 ('M'), so MB; 2 GB gives index 2 ('G'), so
        // GB, as does anything larger.
        if (currentPlan >= 1024) {
            ++prefixSize;
            String planString = "" + prefixes[(int) (Math.log((double) currentPlan) / Math.log(1024)) - prefixSize];
            if (planString.contains("K") || planString.contains("M"))
                prefixSize = 0;
            else if (!planString.contains("G") && !planString.contains("T") && !planString.contains("P") && !planString.contains("E"))
                prefixSize = 0;
            else
                prefixSize = 1;
        }

        switch (prefixSize) {
            case 0:
                // Whole megabytes: for example 524288000 bytes shows as 500.
                usage = (double) (currentPlan / (1024 * 1024));
                mbButton.setChecked(true);
                updateUnitButtons(R.id.mb_button);
                checkedButtonId = unitGroup.getCheckedRadioButtonId();
                break;
            case 1:
                // Casting before dividing keeps the fraction: 1610612736 bytes shows as 1.5.
                usage = ((double) currentPlan / (1024 * 1024 * 1024));
                gbButton.setChecked(true);
                updateUnitButtons(R.id.gb_button);
                checkedButtonId = unitGroup.getCheckedRadioButtonId();
                break;
            default:
                usage = -1;
                break;
        }

        // The stored bytes come straight from settings and stay until the user edits the text or
        // changes the unit.
        planState.bytes = currentPlan;
        planState.text = DataFormatter.formatDecimal(usage);

        planEditText.setText(planState.text);
        planButton.setText(planConfigured ? getText(R.string.upgrade_data_plan) : getText(R.string.start_data_plan));
    }

    @Override
    public void onBackPressed() {
        hideKeyboard(this);
        super.onBackPressed();
    }

    @Override
    public void onDayChanged(int planDay) {
        planStartDay = planDay;
    }

    public void onRadioButtonClicked(View v) {
        int newCheckedButtonId = v.getId();
        // The clicked button is already checked when this runs, so checkedButtonId still holds the
        // old unit. Example: 500 typed in MB, then GB clicked: gbButton is checked, fromOtherUnit
        // reads 500 as MB, giving 524288000 bytes, and the display then shows 500/1024 =
        // 0.48828125 GB before DataFormatter formats it.
        if (checkedButtonId != newCheckedButtonId) {
            String planString = planEditText.getText().toString();
            if (!planString.isEmpty()) {
                // Unchanged text is not reparsed, so the stored bytes are kept and simply shown in
                // the new unit.
                if (!planString.equals(planState.text)) {
                    updatePlanBytes(true);
                }
            }

            // When the default was applied it already selected GB, so the clicked unit is not
            // taken over.
            if (!applyDefaultPlan()) {
                checkedButtonId = newCheckedButtonId;
                updateUnitButtons(newCheckedButtonId);
            }

            refreshPlanDisplay();
        }
    }

    public void onStartClicked(View view) {
        // Only edited text is parsed again; otherwise the bytes from the last refresh are saved as
        // they are.
        if (!planEditText.getText().toString().equals(planState.text)) {
            updatePlanBytes(false);
            applyDefaultPlan();
        }
        Settings.setMobileDataPlan(planState.bytes, planStartDay, this);
        // The daily allowance is the plan divided by 31 with integer division: 2147483648 bytes (2
        // GB) gives 69273666.
        Settings.setDayMobileDataPlan(planState.bytes / 31, this);
        EventTracker.sendSimpleEvent("Data usage assistant", "Data plan started");
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        View currentFocussedView = activity.getCurrentFocus();
        // Without a focused view there is no window token, so nothing is hidden.
        if (currentFocussedView != null && inputManager != null) {
            inputManager.hideSoftInputFromWindow(currentFocussedView.getWindowToken(), 0);
        }
    }

    // When the unit was just switched, the entered value is still in the previous unit
    private void updatePlanBytes(boolean fromOtherUnit) {
        // Stays -1 when the text parses to NaN or when neither unit is checked.
        long bytes = -1;
        if (!Double.isNaN(parsePlanValue(planEditText.getText().toString()))) {
            double value = parsePlanValue(planEditText.getText().toString());
            if (mbButton.isChecked()) {
                // Example: 2 typed while GB was selected, with MB now checked, gives 2147483648
                // bytes.
                if (fromOtherUnit) {
                    bytes = (long) (value * 1024 * 1024 * 1024);
                } else {
                    bytes = (long) (value * 1024 * 1024);
                }
            } else if (gbButton.isChecked()) {
                if (fromOtherUnit) {
                    bytes = (long) (value * 1024 * 1024);
                } else {
                    bytes = (long) (value * 1024 * 1024 * 1024);
                }
            }
        }
        planState.bytes = bytes;
    }

    private static double parsePlanValue(String text) {
        try {
            // Double.parseDouble is tried first, then the default locale's NumberFormat; text
            // neither accepts yields NaN, so empty text ends as bytes -1 and the plan falls back
            // to 2 GB.
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            try {
                return NumberFormat.getInstance().parse(text).doubleValue();
            } catch (ParseException pe) {
                return Double.NaN;
            }
        }
    }

    final void refreshPlanDisplay() {
        // If neither unit is checked, 0 is shown.
        double usage = 0;
        if (mbButton.isChecked()) {
            usage = (double) (planState.bytes / (1024 * 1024));
        } else if (gbButton.isChecked()) {
            usage = (double) planState.bytes / (1024 * 1024 * 1024);
        }
        planState.text = DataFormatter.formatDecimal(usage);

        planEditText.setText(planState.text);

        // The fragment is added in onCreate by a commit that runs later, so it may not be attached
        // yet; the threshold percentage from settings is cast to int.
        if (thresholdFragment != null && thresholdFragment.isAdded()) {
            int percentage = (int) Settings.getMobileDataPlanThreshold(this);
            thresholdFragment.updateThreshold(planState.bytes, percentage);
        }
    }

    final boolean applyDefaultPlan() {
        if (planState.bytes == -1) {
            planState.bytes = 2L * 1024L * 1024L * 1024L;
            planEditText.setText("2");
            // Switching to GB makes the text "2" match the 2 GB bytes; checkedButtonId is set
            // directly so onRadioButtonClicked sees GB as the current unit.
            gbButton.setChecked(true);
            updateUnitButtons(R.id.gb_button);
            checkedButtonId = R.id.gb_button;
            return true;
        }
        return false;
    }

    private void updateUnitButtons(int unitButtonId) {
        switch (unitButtonId) {
            // The selected unit gets the radio_button_shape drawable below its text and the other
            // gets none; any other id changes nothing.
            case R.id.gb_button:
                mbButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                gbButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.radio_button_shape);
                break;
            case R.id.mb_button:
                mbButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.radio_button_shape);
                gbButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                break;
            default:
                break;
        }
    }
}
