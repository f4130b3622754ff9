/*
 * Holds every setting BarChartFragment applies to a bar chart and carries them across fragment
 * recreation as a Parcelable. writeToParcel and the Parcel constructor mirror each other field by
 * field. Booleans are stored as bytes, nullable Integers use Integer.MIN_VALUE for null, and enums
 * are stored as a presence flag followed by their ordinal. CREATOR is what getParcelable uses to
 * rebuild an instance.
 */
package ch.dorlevan.nxdroid.fragments.plots.bar;

import android.os.Parcel;
import android.os.Parcelable;

import ch.dorlevan.nxdroid.fragments.plots.axis.PlotDefaults;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.BarData;

import java.util.ArrayList;

/**
 * Parcelable chart settings. A Parcel is read strictly by position, so the constructor must read
 * fields in exactly the order writeToParcel writes them. drawBarShadow, markerLabels and data are
 * not written, so a restored instance holds false, an empty list and null.
 */
@SuppressWarnings("unused")
public class Configuration implements Parcelable {
    /**
     * Null hides the title view; any other value, including an empty string, is shown.
     */
    public String title;
    /**
     * Applied as left-axis bounds only when axisMin is also non-null.
     */
    public Integer axisMax;
    public Integer axisMin;
    public String valueUnit;
    /**
     * Passed to UnitValueFormatter together with valueUnit when formatterType selects it.
     */
    public boolean unitSpaced;
    public boolean axisStartAtZero;
    public boolean drawValueLabels;
    public boolean drawLeftLabels;
    public boolean drawXLabels;
    public boolean drawBorders;
    public String description;
    public String noDataText;
    public boolean highlightEnabled;
    public boolean touchEnabled;
    public boolean dragEnabled;
    public boolean scaleEnabled;
    public boolean drawGridBackground;
    public boolean drawLeftGridLines;
    public boolean drawXGridLines;
    public boolean pinchZoomEnabled;
    public Integer backgroundColor;
    public boolean animateX;
    /**
     * Used only when the matching animate flag is set; a null duration disables that animation.
     */
    public Integer animateXDuration;
    public boolean animateY;
    public Integer animateYDuration;
    public boolean animateXY;
    /**
     * Null keeps the chart library's default legend form.
     */
    public Legend.LegendForm legendForm;
    public Integer legendTextColor;
    public Integer xTextSize;
    public Integer xTextColor;
    public Integer leftTextColor;
    public boolean drawValueMarkers;
    public boolean markerEnabled;
    public boolean legendEnabled;
    public Legend.LegendPosition legendPosition;
    /**
     * 0 means no y-axis formatter; nonzero values are matched against the PlotDefaults constants
     * in BarChartFragment.
     */
    public int formatterType;

    public boolean drawBarShadow;
    public ArrayList<String> markerLabels = new ArrayList<>();
    /**
     * Must be non-empty, or BarChartFragment.onCreateView throws.
     */
    public ArrayList<String> xLabels = new ArrayList<>();

    public boolean reversedOrder;
    /**
     * Defaults to 4; null leaves the x axis spacing untouched.
     */
    public Integer spaceBetweenLabels = 4;

    /**
     * When set, the chart's info paint gets this size and a white colour.
     */
    public Integer paintTextSize;
    public Integer paddingTop;
    /**
     * Applied as left padding only; the other sides are then set to 0.
     */
    public Integer paddingLeft;

    /** Kind of chart; 0 (the only kind) is bars. */
    public int chartType;
    /**
     * The values added for one x form one stacked bar, as BarChartManager.addValues does; kept
     * for the caller, the chart draws every multi-value entry stacked.
     */
    public boolean stacked;
    /** The bars fill the whole width of their x slot, with no gap between slots. */
    public boolean fitBars;
    /** Typeface style (Typeface.NORMAL, BOLD ...) of the axis and legend texts. */
    public int textStyle = PlotDefaults.DEFAULT_TEXT_STYLE;
    /** Whether the x axis, the left axis and the right axis are drawn. */
    public boolean showXAxis = true;
    public boolean showLeftAxis = true;
    public boolean showRightAxis;
    /** Whether the description text is drawn. */
    public boolean showDescription = true;
    /** Legend entries that do not fit in one line go on to the next. */
    public boolean legendWordWrap;
    /** Data the chart starts with; null starts with the empty data sets that the listener fills. */
    public BarData data;

    /**
     * Field initializers supply the defaults, for example showXAxis true and spaceBetweenLabels 4.
     */
    public Configuration() {
    }

    /**
     * Must read in exactly the order writeToParcel writes, since the Parcel has no field names.
     */
    Configuration(Parcel in) {
        this.title = in.readString();
        this.axisMax = readNullableInt(in);
        this.axisMin = readNullableInt(in);
        this.valueUnit = in.readString();
        this.unitSpaced = in.readByte() == 1;
        this.axisStartAtZero = in.readByte() == 1;
        this.drawValueLabels = in.readByte() == 1;
        this.drawLeftLabels = in.readByte() == 1;
        this.drawXLabels = in.readByte() == 1;
        this.drawBorders = in.readByte() == 1;
        this.description = in.readString();
        this.noDataText = in.readString();
        this.highlightEnabled = in.readByte() == 1;
        this.touchEnabled = in.readByte() == 1;
        this.dragEnabled = in.readByte() == 1;
        this.scaleEnabled = in.readByte() == 1;
        this.drawGridBackground = in.readByte() == 1;
        this.drawLeftGridLines = in.readByte() == 1;
        this.drawXGridLines = in.readByte() == 1;
        this.pinchZoomEnabled = in.readByte() == 1;
        this.backgroundColor = readNullableInt(in);
        this.animateX = in.readByte() == 1;
        this.animateXDuration = readNullableInt(in);
        this.animateY = in.readByte() == 1;
        this.animateYDuration = readNullableInt(in);
        this.animateXY = in.readByte() == 1;

        // The leading int says whether an ordinal follows; an absent enum leaves the field null.
        if (in.readInt() == 1) {
            int ordinal = in.readInt();
            // Ordinals index the current enum order, so reordering Legend.LegendForm between write
            // and read would restore a different constant.
            this.legendForm = Legend.LegendForm.values()[ordinal];
        }
        this.legendTextColor = readNullableInt(in);
        this.xTextSize = readNullableInt(in);
        this.xTextColor = readNullableInt(in);
        this.leftTextColor = readNullableInt(in);

        this.drawValueMarkers = in.readByte() == 1;
        this.markerEnabled = in.readByte() == 1;
        this.legendEnabled = in.readByte() == 1;

        if (in.readInt() == 1) {
            int ordinal = in.readInt();
            this.legendPosition = Legend.LegendPosition.values()[ordinal];
        }

        // Reads the value written as formatterType - 1, so an unset 0 arrives as -1.
        Integer formatterIndex = readNullableInt(in);
        // an unset formatter type (0) is written as a negative index
        this.formatterType = formatterIndex == null || formatterIndex < 0 ? 0 : PlotDefaults.values()[formatterIndex];
        // xLabels is replaced by a new list read from the parcel.
        this.xLabels = in.readArrayList(String.class.getClassLoader());
        this.reversedOrder = in.readByte() == 1;

        // Overwrites the field initializer's 4, so a null that was written stays null after
        // restore.
        this.spaceBetweenLabels = readNullableInt(in);

        this.paintTextSize = readNullableInt(in);
        this.paddingTop = readNullableInt(in);
        this.paddingLeft = readNullableInt(in);

        // The trailing fields follow the same order as the last block of writeToParcel.
        this.chartType = in.readInt();
        this.stacked = in.readByte() == 1;
        this.fitBars = in.readByte() == 1;
        this.textStyle = in.readInt();
        this.showXAxis = in.readByte() == 1;
        this.showLeftAxis = in.readByte() == 1;
        this.showRightAxis = in.readByte() == 1;
        this.showDescription = in.readByte() == 1;
        this.legendWordWrap = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        // 0 signals that no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.title);
        writeNullableInt(out, this.axisMax);
        writeNullableInt(out, this.axisMin);
        out.writeString(this.valueUnit);
        out.writeByte((byte) (this.unitSpaced ? 1 : 0));
        out.writeByte((byte) (this.axisStartAtZero ? 1 : 0));
        out.writeByte((byte) (this.drawValueLabels ? 1 : 0));
        out.writeByte((byte) (this.drawLeftLabels ? 1 : 0));
        out.writeByte((byte) (this.drawXLabels ? 1 : 0));
        out.writeByte((byte) (this.drawBorders ? 1 : 0));
        out.writeString(this.description);
        out.writeString(this.noDataText);
        out.writeByte((byte) (this.highlightEnabled ? 1 : 0));
        out.writeByte((byte) (this.touchEnabled ? 1 : 0));
        out.writeByte((byte) (this.dragEnabled ? 1 : 0));
        out.writeByte((byte) (this.scaleEnabled ? 1 : 0));
        out.writeByte((byte) (this.drawGridBackground ? 1 : 0));
        out.writeByte((byte) (this.drawLeftGridLines ? 1 : 0));
        out.writeByte((byte) (this.drawXGridLines ? 1 : 0));
        out.writeByte((byte) (this.pinchZoomEnabled ? 1 : 0));
        writeNullableInt(out, this.backgroundColor);
        out.writeByte((byte) (this.animateX ? 1 : 0));
        writeNullableInt(out, this.animateXDuration);
        out.writeByte((byte) (this.animateY ? 1 : 0));
        writeNullableInt(out, this.animateYDuration);
        out.writeByte((byte) (this.animateXY ? 1 : 0));

        out.writeInt(this.legendForm != null ? 1 : 0);
        if (this.legendForm != null) {
            out.writeInt(this.legendForm.ordinal());
        }

        writeNullableInt(out, this.legendTextColor);
        writeNullableInt(out, this.xTextSize);
        writeNullableInt(out, this.xTextColor);
        writeNullableInt(out, this.leftTextColor);
        out.writeByte((byte) (this.drawValueMarkers ? 1 : 0));
        out.writeByte((byte) (this.markerEnabled ? 1 : 0));
        out.writeByte((byte) (this.legendEnabled ? 1 : 0));

        out.writeInt(this.legendPosition != null ? 1 : 0);
        if (this.legendPosition != null) {
            out.writeInt(this.legendPosition.ordinal());
        }

        // Stored shifted by one: 0 becomes -1, which the constructor turns back into 0.
        writeNullableInt(out, this.formatterType - 1);

        // writeList is paired with readArrayList in the constructor.
        out.writeList(xLabels);
        out.writeByte((byte) (this.reversedOrder ? 1 : 0));

        writeNullableInt(out, this.spaceBetweenLabels);

        writeNullableInt(out, this.paintTextSize);
        writeNullableInt(out, this.paddingTop);
        writeNullableInt(out, this.paddingLeft);

        out.writeInt(this.chartType);
        out.writeByte((byte) (this.stacked ? 1 : 0));
        out.writeByte((byte) (this.fitBars ? 1 : 0));
        out.writeInt(this.textStyle);
        out.writeByte((byte) (this.showXAxis ? 1 : 0));
        out.writeByte((byte) (this.showLeftAxis ? 1 : 0));
        out.writeByte((byte) (this.showRightAxis ? 1 : 0));
        out.writeByte((byte) (this.showDescription ? 1 : 0));
        out.writeByte((byte) (this.legendWordWrap ? 1 : 0));
    }

    /**
     * Integer.MIN_VALUE stands for null, so a real value of Integer.MIN_VALUE comes back as null.
     */
    private static void writeNullableInt(Parcel out, final Integer value) {
        if (value == null) {
            out.writeInt(Integer.MIN_VALUE);
        } else {
            out.writeInt(value);
        }
    }

    /**
     * Reverses writeNullableInt; every other int value comes back unchanged.
     */
    private static Integer readNullableInt(Parcel in) {
        int res = in.readInt();
        return res == Integer.MIN_VALUE ? null : res;
    }

    /**
     * Android's parcel machinery calls createFromParcel to rebuild instances, for example through
     * Bundle.getParcelable in BarChartFragment.
     */
    public static final Creator<Configuration> CREATOR = new Creator<Configuration>() {
        @Override
        public Configuration createFromParcel(Parcel in) {
            return new Configuration(in);
        }

        @Override
        public Configuration[] newArray(int size) {
            return new Configuration[size];
        }
    };
}
