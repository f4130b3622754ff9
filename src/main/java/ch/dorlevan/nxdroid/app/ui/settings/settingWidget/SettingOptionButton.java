/*
 * A settings row that holds a button and a spinner indicator. setupViews, run by the base
 * constructor, finds both views, hides the spinner, takes the button text from XML attributes and
 * registers a row listener that shows the spinner on every row click. The spinner then stays
 * visible until hideSpinner is called.
 */
package ch.dorlevan.nxdroid.app.ui.settings.settingWidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.styles.WidgetStyles;
import ch.dorlevan.nxdroid.app.ui.widget.CircleButton;

/**
 * Setting option for a Button
 */
public class SettingOptionButton extends SettingOptionBase {

    Button button;
    CircleButton spinner;

    /**
     * Built from code with null attributes, so no text is read here; title, description and button
     * text come only from the setters.
     */
    public SettingOptionButton(Context context) {
        super(context, null, 0);
    }

    public SettingOptionButton(Context context, boolean secondOption) {
        super(context, secondOption);
    }

    public SettingOptionButton(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public SettingOptionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SettingOptionButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Initialize Button
     */
    @Override
    final void setupViews() {
        button = (Button) selectableRow.findViewById(R.id.setting_option_button);
        spinner = (CircleButton) selectableRow.findViewById(R.id.setting_option_spinner);
        // Hidden at the start so it first appears after a row click.
        spinner.setVisibility(GONE);
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, getStyleable(), 0, 0);
            try {
                // Index 2 into the same array from which the base reads the title at index 1 and
                // the description at index 0.
                button.setText(a.getString(getStyleableButtonTitle()));
            } finally {
                a.recycle();
            }
        }
        // Runs together with any other row listeners, in the order they were registered.
        setOnRowClickListener(new RowClickListener() {
            @Override
            public void onRowClick() {
                showSpinner();
            }
        });
    }

    @Override
    int getLayout() {
        return R.layout.setting_option_button;
    }

    @Override
    int[] getStyleable() {
        return WidgetStyles.WidgetStyleable.SettingOptionButton;
    }

    @Override
    int getStyleableTitle() {
        return 1;
    }

    @Override
    int getStyleableDescription() {
        return 0;
    }

    int getStyleableButtonTitle() {
        return 2;
    }

    @Override
    public void setSettingTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Unlike the base version, this leaves the description's visibility unchanged, so the text
     * shows only if the view is already visible, for example after a non-empty description
     * attribute.
     */
    @Override
    public void setSettingDescription(String description) {
        descriptionView.setText(description);
    }

    public void setSettingButtonTitle(String title) {
        button.setText(title);
    }

    public final void showSpinner() {
        // Calling this while the spinner is already visible changes nothing; only hideSpinner
        // hides it again.
        spinner.setVisibility(VISIBLE);
    }

    public final void hideSpinner() {
        spinner.setVisibility(GONE);
    }
}
