/*
 * Shows a line chart built from a Configuration and hands a LineChartManager to a ready listener,
 * through which the caller then adds values. newInstance stores the configuration and listener in
 * fields. onCreateView reads the configuration back from saved state when there is one, checks it,
 * and creates the manager with empty data. It then applies the chart, axis, legend, marker and
 * animation settings and finally calls the listener. onSaveInstanceState parcels the configuration
 * so a recreated view gets the same settings, but the listener is called only on a first creation.
 * The gesture and selection callbacks are registered but empty.
 */
package ch.dorlevan.nxdroid.fragments.plots.line;

import android.content.Context;
import android.graphics.Paint;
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

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public final class LineChartFragment extends Fragment implements OnChartGestureListener,
        OnChartValueSelectedListener {

    private LineChartManager dataManager;
    private ChartReadyListener listener;
    private Configuration config = null;
    private Context context;

    /**
     * Neither argument goes into the fragment's arguments bundle; only the configuration is kept
     * later, through onSaveInstanceState.
     */
    public static LineChartFragment newInstance(Configuration configuration, ChartReadyListener listener) {
        LineChartFragment fragment = new LineChartFragment();
        fragment.listener = listener;
        fragment.config = configuration;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Marks a view rebuilt from saved state, which relaxes the listener check and suppresses
        // the ready call.
        boolean restored = false;
        if (savedInstanceState != null) {
            restored = true;
            config = savedInstanceState.getParcelable("CONFIGURATION");
        }

        // The application context is used by the axis formatters and the marker view.
        context = getActivity().getApplicationContext();
        // The x-labels give the manager its slots, so an empty or missing list is rejected before
        // anything is inflated.
        if (config.xLabels == null || config.xLabels.size() == 0) {
            throw new IllegalStateException("It's mandatory define the x-labels of the chart.");
        }

        // A restored fragment may have no listener, because only the configuration is kept in
        // saved state.
        if (listener == null && restored == false) {
            throw new IllegalStateException("It's mandatory define a listener for LineChartFragment.");
        }

        View rootView = inflater.inflate(R.layout.line_chart_fragment, container, false);

        LineChart mChart = (LineChart) rootView.findViewById(R.id.chart);

        mChart.setOnChartGestureListener(this);
        mChart.setOnChartValueSelectedListener(this);

        if (rootView != null) {
            TextView title = (TextView) rootView.findViewById(R.id.char_title);
            // A null title hides the title view instead of leaving it blank.
            if (config.title == null) {
                title.setVisibility(View.GONE);
            } else {
                title.setText(config.title);
            }

            LineChart chart = (LineChart) rootView.findViewById(R.id.chart);

            // minValue is unboxed here and must be set. Null values then plot one below it, so
            // with minValue 0 a missing value appears at -1.
            dataManager = new LineChartManager(chart, config.minValue-1, config.xLabels);
            // The list must exist before notifyChart, which gives the chart an empty LineData so
            // the casts to LineData below have data to work on.
            dataManager.dataSets = new ArrayList<>();
            dataManager.notifyChart();
            // initialData is not parcelled, so a restored view starts from the manager's empty
            // data.
            if (config.initialData != null) {
                chart.setData(config.initialData);
            }

            Configuration configuration = config;

            XAxis x = chart.getXAxis();
            x.setPosition(XAxis.XAxisPosition.BOTTOM);
            // Only the left axis is used, and the manager ties each data set to it.
            chart.getAxisRight().setEnabled(false);

            chart.getAxisLeft().setStartAtZero(configuration.startAtZero);
            chart.getAxisLeft().setDrawLabels(configuration.drawLeftLabels);
            chart.getXAxis().setDrawLabels(configuration.drawXLabels);
            chart.setDrawBorders(configuration.drawBorders);
            // The manager builds new data on every added value, so it keeps these two settings too.
            dataManager.highlightEnabled = configuration.highlightEnabled;
            dataManager.drawValues = configuration.drawValues;
            ((LineData) chart.getData()).setHighlightEnabled(configuration.highlightEnabled);
            ((LineData) chart.getData()).setDrawValues(configuration.drawValues);
            chart.setTouchEnabled(configuration.touchEnabled);
            chart.setDragEnabled(configuration.dragEnabled);
            chart.setScaleEnabled(configuration.scaleEnabled);
            chart.setDrawGridBackground(configuration.drawGridBackground);
            chart.getAxisLeft().setDrawGridLines(configuration.drawLeftGridLines);
            chart.getXAxis().setDrawGridLines(configuration.drawXGridLines);
            chart.setPinchZoom(configuration.pinchZoom);
            if (configuration.paddingLeft != null) {
                chart.setPadding(configuration.paddingLeft, 0, 0, 0);
            }
            if (configuration.xLabelSpacing != null) {
                chart.getXAxis().setSpaceBetweenLabels(configuration.xLabelSpacing);
            }
            if (configuration.description != null) {
                chart.setDescription(configuration.description);
            }
            // This runs after the description is set, so a disabled description wins over any
            // text.
            if (!configuration.descriptionEnabled) {
                chart.setDescription(null);
            }
            if (configuration.noDataText != null) {
                chart.setNoDataTextDescription(configuration.noDataText);
            }
            if (configuration.backgroundColor != null) {
                chart.setBackgroundColor(configuration.backgroundColor);
            }
            if (configuration.xTextSize != null) {
                chart.getXAxis().setTextSize(configuration.xTextSize);
            }
            if (configuration.xTextColor != null) {
                chart.getXAxis().setTextColor(configuration.xTextColor);
            }
            if (configuration.leftTextColor != null) {
                chart.getAxisLeft().setTextColor(configuration.leftTextColor);
            }

            if (configuration.maxValue != null && configuration.maxValue != null) {
                chart.getAxisLeft().setAxisMinValue(configuration.minValue);
                chart.getAxisLeft().setAxisMaxValue(configuration.maxValue);
            }

            // 0 means no formatter; other values pick one of the PlotDefaults formatters, and an
            // unmatched value leaves the axis default in place.
            if (configuration.formatterType != 0) {
                switch (configuration.formatterType) {
                    case PlotDefaults.UNIT_VALUE: {
                        // DecimalFormat "#" prints values without decimals, for example 12.6 as
                        // 13.
                        chart.getAxisLeft().setValueFormatter(new UnitValueFormatter(new DecimalFormat("#"), configuration.unit, configuration.unitBeforeValue));
                        break;
                    }
                    case PlotDefaults.TIME: {
                        chart.getAxisLeft().setValueFormatter(new TimeFormatter(context));
                        break;
                    }
                    case PlotDefaults.BYTES: {
                        chart.getAxisLeft().setValueFormatter(new ByteFormatter(context));
                        break;
                    }
                    case PlotDefaults.BIT_RATE: {
                        chart.getAxisLeft().setValueFormatter(new BitRateFormatter(context));
                        break;
                    }
                }
            }
            Paint paint = null;
            if (configuration.paintTextSize != null) {
                // The info paint is fetched once and shared by the text size and color settings, then set
                // back on the chart.
                paint = chart.getPaint(LineChart.PAINT_INFO);
                paint.setTextSize(configuration.paintTextSize);
            }
            if (configuration.paintColor != null) {
                if (paint == null) {
                    paint = chart.getPaint(LineChart.PAINT_INFO);
                }
                paint.setColor(configuration.paintColor);
            }

            if (paint != null) {
                chart.setPaint(paint, LineChart.PAINT_INFO);
            }

            // Only one animation runs, chosen in the order XY, then X, then Y; each needs its flag
            // and every duration it uses to be set.
            if (configuration.animateXYEnabled && configuration.animateXDuration != null && configuration.animateYDuration != null) {
                chart.animateXY(configuration.animateXDuration, configuration.animateYDuration);
            } else if (configuration.animateXEnabled && configuration.animateXDuration != null) {
                chart.animateX(config.animateXDuration);
            } else if (configuration.animateYEnabled && configuration.animateYDuration != null) {
                chart.animateY(configuration.animateYDuration);
            }
            if (config.drawMarker) {
                ValueMarkerView mv = new ValueMarkerView(context);
                chart.setMarkerView(mv);
            }

            Configuration configuration1 = config;

            Legend l = chart.getLegend();

            // Legend settings left null keep the library defaults; only the enabled flag is always
            // applied.
            if (l != null) {
                // Set enabled
                l.setEnabled(configuration1.legendEnabled);
                // Set position
                if (configuration1.legendPosition != null) {
                    l.setPosition(configuration1.legendPosition);
                }
                // Set legend form
                if (configuration1.legendForm != null) {
                    l.setForm(configuration1.legendForm);
                }
                // Set text color
                if (configuration1.legendTextColor != null) {
                    l.setTextColor(configuration1.legendTextColor);
                }
            }

            // The ready call comes only on first creation and after every setting is applied, so
            // the listener receives a fully configured manager and fragment.
            if (restored == false) {
                ChartReadyListener ready = listener;
                ready.onReady(dataManager, LineChartFragment.this);
            }
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The listener and the values added through the manager are not saved here.
        outState.putParcelable("CONFIGURATION", config);
    }

    /**
     * The selection and gesture callbacks are required by the interfaces but do nothing.
     */
    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
    }

    @Override
    public void onNothingSelected() {
    }

    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
    }

    @Override
    public void onChartLongPressed(MotionEvent me) {
    }

    @Override
    public void onChartDoubleTapped(MotionEvent me) {
    }

    @Override
    public void onChartSingleTapped(MotionEvent me) {
    }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
    }

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {
    }

    private final class ValueMarkerView extends MarkerView {

        /**
         * Field initializers run after the MarkerView constructor has inflated the layout, so the
         * text view is found.
         */
        private TextView contentView = (TextView) findViewById(R.id.tvContent);

        public ValueMarkerView(Context context) {
            super(context, R.layout.custom_marker_view);
        }

        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            // Candle entries show their high, and any other entry shows its value; both are
            // rounded to no decimals with thousands grouping.
            if (e instanceof CandleEntry) {
                CandleEntry ce = (CandleEntry) e;
                contentView.setText("" + Utils.formatNumber(ce.getHigh(), 0, true));
            } else {
                contentView.setText("" + Utils.formatNumber(e.getVal(), 0, true));
            }
        }

        @Override
        public int getXOffset(float xpos) {
            // Negative half the width centers the marker horizontally on the touched point.
            return -(getMeasuredWidth() / 2);
        }

        @Override
        public int getYOffset(float ypos) {
            // Moving up by the full height puts the marker above the point.
            return -getMeasuredHeight();
        }
    }

    /**
     * Receives the manager once the chart is configured; values are added through it.
     */
    public static interface ChartReadyListener {
        public void onReady(LineChartManager manager, LineChartFragment chart);
    }
}
