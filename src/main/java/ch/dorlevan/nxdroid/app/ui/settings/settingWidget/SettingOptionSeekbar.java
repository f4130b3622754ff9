/*
 * A settings row with a SeekBar that maps integer values in a min/max/step range onto SeekBar
 * progress positions. setupViews applies the defaults, reads value, format and range from XML
 * attributes, and installs a change listener that shows each position as text through the format
 * string. A ValueProvider supplies the starting value and receives the chosen value once the user
 * releases the thumb. toProgress converts a value to a position and progress times step plus min
 * converts it back.
 */
package ch.dorlevan.nxdroid.app.ui.settings.settingWidget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.styles.WidgetStyles;

/**
 * Setting option for SeekBar
 */
public class SettingOptionSeekbar extends SettingOptionBase {


    TextView valueView;
    // No initializers: setupViews runs in the super constructor, and initializers, which run after
    // it, would undo the format and range the attributes set. setupViews sets the defaults.
    String format;
    ValueProvider valueProvider;
    /**
     * min stays 0 unless set, because int fields start at zero; max and step get their defaults in
     * setupViews.
     */
    int min, max, step;
    SeekBar seekBar;

    public SettingOptionSeekbar(Context context) {
        // Built from code, always with the nested second-option layout.
        super(context, true);
    }

    public SettingOptionSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public SettingOptionSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Initialize SeekBar
     */
    @Override
    final void setupViews() {
        format = "%d";
        max = 100;
        step = 1;
        valueView = (TextView) selectableRow.findViewById(R.id.setting_option_seekbar_value);
        seekBar = (SeekBar) selectableRow.findViewById(R.id.setting_option_seekbar);
        // Installs the listener that keeps the value text in step with the progress and reports
        // the final value when the touch ends.
        setSeekBarListener(new SeekBarListener() {
        });
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, getStyleable(), 0, 0);
            try {
                // The attribute value is used as is for both the text and the raw progress, and
                // this happens before the range below is applied.
                valueView.setText(String.valueOf(a.getInt(getStyleableSeekBarValue(), 0)));
                seekBar.setProgress(a.getInt(getStyleableSeekBarValue(), 0));
                String curFormat = a.getString(getStyleableSeekBarStringFormat());
                // A null or empty format attribute keeps the default "%d".
                if (curFormat != null && !curFormat.isEmpty()) {
                    format = curFormat;
                }
                setRange(a.getInt(getStyleableSeekBarMin(), 0), a.getInt(getStyleableSeekBarMax() - min, 100 - min), a.getInt(getStyleableSeekBarStep(), 1));
            } finally {
                a.recycle();
            }
        }
    }

    @Override
    int getLayout() {
        return R.layout.setting_option_seekbar;
    }

    @Override
    int[] getStyleable() {
        return WidgetStyles.WidgetStyleable.SettingOptionSeekbar;
    }

    @Override
    int getStyleableTitle() {
        return 1;
    }

    @Override
    int getStyleableDescription() {
        return 0;
    }

    int getStyleableSeekBarValue() {
        return 2;
    }

    int getStyleableSeekBarStringFormat() {
        return 3;
    }

    int getStyleableSeekBarMin() {
        return 4;
    }

    int getStyleableSeekBarMax() {
        return 5;
    }

    int getStyleableSeekBarStep() {
        return 6;
    }

    private void setSettingSeekBarValue(int value) {
        // The format must accept a single int argument, such as "%d" or "%d %%".
        valueView.setText(String.format(format, value));
        seekBar.setProgress(toProgress(value));
    }
    public void setSettingSeekBarFormat(String format) {
        this.format = format;
    }

    /**
     * Call this before setValueProvider: the starting position is computed with the min and step
     * in force at that moment, and changing the range later does not move the thumb.
     */
    public final void setRange(int minimum, int maximum, int stepSize) {
        min = minimum;
        max = maximum;
        step = stepSize;
        // The SeekBar counts positions from zero; for example min 10, max 50, step 5 gives (50 -
        // 10) / 5 = 8.
        seekBar.setMax(toProgress(max));
    }

    public final void setValueProvider(ValueProvider provider) {
        valueProvider = provider;
        // The provider must not be null; its current value is shown and positioned straight away.
        setSettingSeekBarValue(valueProvider.getValue());
    }

    public void setSeekBarListener(final SeekBarListener listener) {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The inverse of toProgress: progress 3 with min 10 and step 5 shows 3 * 5 + 10 =
                // 25.
                valueView.setText(String.format(format, progress * step + min));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The chosen value is reported only when the touch ends, not during the drag, so a
                // provider has to be set by then.
                valueProvider.onValueSelected(seekBar.getProgress() * step + min);
                seekBar.getProgress();
            }
        });
    }

    // Transform real value to progress
    private int toProgress(int realValue) {
        // Integer division truncates toward zero: with min 10 and step 5, a value of 27 gives
        // position 3, which is shown back as 25. A step of 0 throws ArithmeticException.
        return (realValue - min) / step;
    }

    public interface SeekBarListener {
    }

    public interface ValueProvider {
        int getValue();
        void onValueSelected(int value);
    }
}
