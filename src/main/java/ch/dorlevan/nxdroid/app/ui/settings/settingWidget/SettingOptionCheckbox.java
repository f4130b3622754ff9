/*
 * A settings row with a checkbox whose state is owned by a CheckboxHandler. bindHandler copies the
 * handler's state into the checkbox; each row click then flips it, tells the handler, and notifies
 * the row listeners that implement CheckedChangeListener with the new value. Plain row listeners
 * run first, before the state changes. A nested second row opens and closes in step with the
 * checked state.
 */
package ch.dorlevan.nxdroid.app.ui.settings.settingWidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.styles.WidgetStyles;

/**
 * Setting option for checkbox
 */
public class SettingOptionCheckbox extends SettingOptionBase {

    /**
     * Null until bindHandler is called; setChecked then skips it, but addSecondRow needs it to be
     * set.
     */
    CheckboxHandler handler;
    CheckBox checkBox;

    public SettingOptionCheckbox(Context context) {
        super(context, null, 0);
    }

    public SettingOptionCheckbox(Context context, boolean secondOption) {
        super(context, secondOption);
    }

    public SettingOptionCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public SettingOptionCheckbox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SettingOptionCheckbox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void setupViews() {
        checkBox = (CheckBox) selectableRow.findViewById(R.id.setting_option_check);
    }

    @Override
    int getLayout() {
        return R.layout.setting_option_checkbox;
    }

    @Override
    int[] getStyleable() {
        return WidgetStyles.WidgetStyleable.SettingOptionCheckbox;
    }

    @Override
    int getStyleableTitle() {
        return 1;
    }

    @Override
    int getStyleableDescription() {
        return 0;
    }

    /**
     * Bind handler which takes care of the checkbox state
     */
    public final void bindHandler(CheckboxHandler handler) {
        this.handler = handler;
        // Copies the handler's state into the view without calling onToggle, so binding never
        // reports a change back to the handler.
        checkBox.setChecked(this.handler.isChecked());
    }

    /**
     * Set checked status and inform the handler
     * @param isChecked True when checked, otherwise false
     */
    public final void setChecked(boolean isChecked) {
        if (this.handler != null) {
            // The handler is told before the checkbox view changes.
            handler.onToggle(isChecked);
        }
        checkBox.setChecked(isChecked);
    }

    @Override
    public final void addSecondRow(SettingOptionBase optionBase) {
        // bindHandler must come first. The row starts visible exactly when the handler reports
        // checked, and each click both flips the checkbox and toggles the row, so they stay in
        // step: checked and visible, click, unchecked and gone.
        addSecondRow(optionBase, handler.isChecked());
    }

    @Override
    protected final void onRowClicked(View view) {
        // Calling super first means plain row listeners, including the second-row toggle, run
        // while the checkbox still shows its old state.
        super.onRowClicked(view);
        boolean isChecked = !checkBox.isChecked();
        setChecked(isChecked);
        for (RowClickListener rowListener : rowClickListeners) {
            // These listeners were also called through onRowClick by super, so each of them
            // receives two calls per click.
            if (rowListener instanceof SettingOptionCheckbox.CheckedChangeListener) {
                ((SettingOptionCheckbox.CheckedChangeListener) rowListener).onCheckedChanged(isChecked);
            }
        }
    }

    public interface CheckedChangeListener extends SettingOptionBase.RowClickListener {
        void onCheckedChanged(boolean isChecked);
    }

    public interface CheckboxHandler {
        void onToggle(boolean isChecked);
        boolean isChecked();
    }
}
