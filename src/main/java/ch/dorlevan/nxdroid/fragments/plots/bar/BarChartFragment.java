/*
 * Shows a bar chart whose look and behaviour come entirely from a parcelable Configuration.
 * newInstance stores the configuration, onCreateView validates it and inflates the layout, and
 * applyConfiguration builds a fresh BarChartManager and applies every setting to the chart. The
 * manager is then handed to the listener, which fills in the data. On recreation the configuration
 * comes back from saved state, and the listener is neither required nor called.
 * updateConfiguration repeats the same steps on the existing view. An inner marker view formats
 * highlighted values with the same y-axis formatter chosen from the configuration.
 */
package ch.dorlevan.nxdroid.fragments.plots.bar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bo.com.viva.velocimetro.R;

import ch.dorlevan.nxdroid.fragments.plots.axis.BitRateFormatter;
import ch.dorlevan.nxdroid.fragments.plots.axis.ByteFormatter;
import ch.dorlevan.nxdroid.fragments.plots.axis.PlotDefaults;
import ch.dorlevan.nxdroid.fragments.plots.axis.TimeFormatter;
import ch.dorlevan.nxdroid.fragments.plots.axis.UnitValueFormatter;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The gesture and value-selection callbacks below are all empty.
 */
public final class BarChartFragment extends Fragment implements OnChartGestureListener, OnChartValueSelectedListener {
    /**
     * Set by newInstance or updateConfiguration, or restored from saved state in onCreateView;
     * applyConfiguration reads it without a null check.
     */
    private Configuration config;
    /**
     * Replaced by a new manager on every applyConfiguration call, so references handed out earlier
     * point at a manager that is no longer used.
     */
    private BarChartManager chartModel;
    /**
     * Must be assigned before the first onCreateView, which otherwise throws; it is not saved, so
     * after recreation it is null unless set again.
     */
    public BarChartListener listener;
    /**
     * Shared with BarMarkerView; a formatterType of 0 leaves it as it was, which is null on the
     * first apply, and the marker then falls back to Utils.formatNumber.
     */
    private YAxisValueFormatter valueFormatter;
    /**
     * The application context, set in onCreateView and passed to the formatters and the marker
     * view.
     */
    private Context context;

    public interface BarChartListener {
        void onChartReady(BarChartManager spec);
    }

    /**
     * A non-static inner class so that refreshContent can read the fragment's current
     * valueFormatter.
     */
    private final class BarMarkerView extends MarkerView {
        /**
         * Field initializers run after the super constructor has inflated custom_marker_view, so
         * the lookup finds the TextView.
         */
        private TextView contentView = (TextView) findViewById(R.id.tvContent);
        List<String> stackLabels;

        public BarMarkerView(Context context, ArrayList<String> stackLabels) {
            super(context, R.layout.custom_marker_view);
            this.stackLabels = stackLabels;
        }

        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            boolean totalSelected = false;
            float val;
            // Candle entries show their high value; every other entry is treated as a BarEntry.
            if (e instanceof CandleEntry) {
                CandleEntry ce = (CandleEntry) e;
                val = ce.getHigh();
            } else {
                BarEntry be = (BarEntry) e;
                float[] vals = be.getVals();
                // With a valid stack index the value of that one segment is shown; otherwise the
                // entry's own value is used.
                if (highlight.getStackIndex() >= 0 && vals != null && vals.length > highlight.getStackIndex())
                    val = vals[highlight.getStackIndex()];
                else
                    val = be.getVal();
                // A zero segment value falls back to the entry's value and is labelled with the
                // chart_total string. For example, vals {3, 0, 5} with stack index 1 shows the
                // entry value, not 0.
                if (val == 0) {
                    val = be.getVal();
                    totalSelected = true;
                }
            }
            String stackName = "";
            if (!totalSelected) {
                // The "label: " prefix is added only when markerLabels has an entry at the stack
                // index; otherwise the value is shown unlabelled.
                if (highlight.getStackIndex() >= 0 && stackLabels != null && stackLabels.size() > highlight.getStackIndex())
                    stackName = stackLabels.get(highlight.getStackIndex()) + ": ";
            } else {
                stackName = getContext().getString(R.string.chart_total);
            }
            String content;
            if (valueFormatter != null) {
                // Passes null for the axis; TimeFormatter, ByteFormatter and BitRateFormatter
                // never read that argument.
                content = stackName + valueFormatter.getFormattedValue(val, null);
            } else {
                content = stackName + Utils.formatNumber(val, 0, true);
            }
            contentView.setText(content);
        }

        @Override
        public int getXOffset(float xpos) {
            // Shifts the marker left by half its width, so it is centred horizontally on the
            // highlighted point.
            return -(getMeasuredWidth() / 2);
        }

        @Override
        public int getYOffset(float ypos) {
            // Shifts the marker up by its full height, so it sits above the point.
            return -getMeasuredHeight();
        }
    }

    /**
     * The configuration goes into a field rather than fragment arguments, so it survives
     * recreation only through onSaveInstanceState.
     */
    public static BarChartFragment newInstance(Configuration configuration) {
        BarChartFragment chartFragment = new BarChartFragment();
        chartFragment.config = configuration;
        return chartFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean hasPreviousState = savedInstanceState != null;

        // Saved state takes priority over a configuration set by newInstance.
        if (hasPreviousState) {
            config = savedInstanceState.getParcelable("CONFIGURATION");
        }

        if (config == null) {
            throw new IllegalStateException("A configuration object is not defined for the chart.");
        }

        // Requires the fragment to be attached, since getActivity() is dereferenced here.
        context = getActivity().getApplicationContext();

        if (config.xLabels == null || config.xLabels.size() == 0) {
            throw new IllegalStateException("It's mandatory define the x-labels of the chart.");
        }

        // After recreation no listener is needed, because applyConfiguration skips onChartReady
        // when there is saved state.
        if (listener == null && !hasPreviousState) {
            throw new IllegalStateException("It's mandatory define a listener for BarChartFragment.");
        }

        View mainView = inflater.inflate(R.layout.bar_chart_fragment, container, false);
        TextView title = (TextView) mainView.findViewById(R.id.char_title);

        if (config.title == null) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(config.title);
        }

        // Every chart setting, including the title set just above, is applied by
        // applyConfiguration.
        applyConfiguration(hasPreviousState, mainView);

        return mainView;
    }

    /**
     * Passes false for the saved-state flag, so the listener gets onChartReady again with a new
     * manager; before onCreateView, getView() is null and only the field changes.
     */
    public void updateConfiguration(Configuration configuration) {
        this.config = configuration;
        applyConfiguration(false, getView());
    }

    private void applyConfiguration(boolean hasPreviousState, View mainView) {
        if (mainView != null) {
            TextView title = (TextView) mainView.findViewById(R.id.char_title);

            if (config.title == null) {
                title.setVisibility(View.GONE);
            } else {
                title.setText(config.title);
            }

            BarChart chart = (BarChart) mainView.findViewById(R.id.chart);

            // axisMin is handed to the manager here and, separately, set on the left axis below
            // only when axisMax is also present.
            chartModel = new BarChartManager(chart, config.axisMin, config.xLabels);
            chartModel.dataSets = new ArrayList<>();
            chartModel.initChart();
            // Data from the configuration replaces whatever the manager's initChart set; without
            // it, the chart keeps the manager's empty data sets.
            if (config.data != null) {
                chart.setData(config.data);
            }

            chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
            chart.setDrawBarShadow(config.drawBarShadow);
            chart.setFitBars(config.fitBars);
            chart.getXAxis().setEnabled(config.showXAxis);
            chart.getAxisLeft().setEnabled(config.showLeftAxis);
            chart.getAxisRight().setEnabled(config.showRightAxis);
            chart.getAxisLeft().setStartAtZero(config.axisStartAtZero);
            chart.getAxisLeft().setDrawLabels(config.drawLeftLabels);
            chart.getXAxis().setDrawLabels(config.drawXLabels);
            chart.setDrawBorders(config.drawBorders);
            // The manager builds new data on every added value, so it keeps these two settings too.
            chartModel.drawValues = config.drawValueLabels;
            chartModel.highlightEnabled = config.highlightEnabled;
            ((BarData) chart.getData()).setDrawValues(config.drawValueLabels);
            ((BarData) chart.getData()).setHighlightEnabled(config.highlightEnabled);
            chart.setTouchEnabled(config.touchEnabled);
            chart.setDragEnabled(config.dragEnabled);
            chart.setScaleEnabled(config.scaleEnabled);
            chart.setDrawGridBackground(config.drawGridBackground);
            chart.getAxisLeft().setDrawGridLines(config.drawLeftGridLines);
            chart.getXAxis().setDrawGridLines(config.drawXGridLines);
            chart.setPinchZoom(config.pinchZoomEnabled);

            // Only left padding is applied, and setting it resets the other three sides to 0.
            if (config.paddingLeft != null) {
                chart.setPadding(config.paddingLeft, 0, 0, 0);
            }

            if (config.spaceBetweenLabels != null) {
                chart.getXAxis().setSpaceBetweenLabels(config.spaceBetweenLabels);
            }

            // Description is applied first and showDescription second, so false clears the text
            // even when a description is given.
            if (config.description != null) {
                chart.setDescription(config.description);
            }

            if (!config.showDescription) {
                chart.setDescription(null);
            }

            // One typeface, built from textStyle, is shared by the x axis, the left axis and the
            // legend.
            Typeface typeface = Typeface.defaultFromStyle(config.textStyle);
            chart.getXAxis().setTypeface(typeface);
            chart.getAxisLeft().setTypeface(typeface);

            if (config.noDataText != null) {
                chart.setNoDataTextDescription(config.noDataText);
            }

            if (config.backgroundColor != null) {
                chart.setBackgroundColor(config.backgroundColor);
            }

            if (config.xTextColor != null) {
                chart.getXAxis().setTextColor(config.xTextColor);
            }

            if (config.xTextSize != null) {
                chart.getXAxis().setTextSize(config.xTextSize);
            }

            if (config.leftTextColor != null) {
                chart.getAxisLeft().setTextColor(config.leftTextColor);
            }

            // Axis bounds apply only as a pair; a single bound leaves both limits automatic.
            if (config.axisMin != null && config.axisMax != null) {
                chart.getAxisLeft().setAxisMinValue(config.axisMin);
                chart.getAxisLeft().setAxisMaxValue(config.axisMax);
            }

            // Nonzero types are matched against PlotDefaults constants; a value matching no case
            // keeps the previous valueFormatter and still installs it on the left axis.
            if (config.formatterType != 0) {
                switch (config.formatterType) {
                    case PlotDefaults.UNIT_VALUE:
                        valueFormatter = new UnitValueFormatter(new DecimalFormat("#.##"),
                                config.valueUnit,
                                config.unitSpaced);
                        break;
                    case PlotDefaults.TIME:
                        valueFormatter = new TimeFormatter(context);
                        break;
                    case PlotDefaults.BYTE:
                        valueFormatter = new ByteFormatter(context);
                        break;
                    case PlotDefaults.BIT_RATE:
                        valueFormatter = new BitRateFormatter(context);
                        break;
                }

                chart.getAxisLeft().setValueFormatter(valueFormatter);
            }

            Paint p = null;

            // The info paint gets the configured size and is always made white; without
            // paintTextSize it is left untouched.
            if (config.paintTextSize != null) {
                p = chart.getPaint(BarChart.PAINT_INFO);
                p.setTextSize(config.paintTextSize);
                p.setColor(Color.WHITE);
            }

            if (p != null) chart.setPaint(p, BarChart.PAINT_INFO);

            // At most one animation runs: XY wins over X, X wins over Y, and each needs its
            // durations to be non-null.
            if (config.animateXY && config.animateXDuration != null && config.animateYDuration != null) {
                chart.animateXY(config.animateXDuration, config.animateYDuration);
            } else if (config.animateX && config.animateXDuration != null) {
                chart.animateX(config.animateXDuration);
            } else if (config.animateY && config.animateYDuration != null) {
                chart.animateY(config.animateYDuration);
            }

            if (config.markerEnabled) {
                // Marker labels come from config.markerLabels in stack order; a restored
                // configuration holds none, so the marker shows unlabelled values.
                chart.setMarkerView(new BarMarkerView(context, config.markerLabels));
            }

            Legend l = chart.getLegend();

            if (l != null) {
                l.setEnabled(config.legendEnabled);
                l.setWordWrapEnabled(config.legendWordWrap);
                l.setTypeface(typeface);

                if (config.legendPosition != null) {
                    l.setPosition(config.legendPosition);
                }

                if (config.legendForm != null) {
                    l.setForm(config.legendForm);
                }

                if (config.legendTextColor != null) {
                    l.setTextColor(config.legendTextColor);
                }
            }

            // Only a fresh creation or updateConfiguration calls the listener; a restore relies on
            // the configuration alone.
            if (!hasPreviousState) {
                listener.onChartReady(chartModel);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreateView reads back.
        outState.putParcelable("CONFIGURATION", config);
    }

    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {}

    @Override
    public void onNothingSelected() {}

    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {}

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {}

    @Override
    public void onChartLongPressed(MotionEvent me) {}

    @Override
    public void onChartDoubleTapped(MotionEvent me) {}

    @Override
    public void onChartSingleTapped(MotionEvent me) {}

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {}

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {}

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {}
}
