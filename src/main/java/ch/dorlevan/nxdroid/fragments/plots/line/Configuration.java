package ch.dorlevan.nxdroid.fragments.plots.line;

import android.os.Parcel;
import android.os.Parcelable;

import ch.dorlevan.nxdroid.fragments.plots.axis.PlotDefaults;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.LineData;

import java.util.ArrayList;

/**
 * Chart settings that survive fragment recreation by being written to a Parcel. The read and write
 * orders must match field for field.
 */
public class Configuration implements Parcelable {

    // Title
    public String title;
    // Max Value (Y-axis)
    public Integer maxValue;
    // Min Value (Y-axis)
    public Integer minValue;
    // Unit on Y-axis
    public String unit;
    public boolean unitBeforeValue;
    // Should start at zero on Y-axis
    public boolean startAtZero;
    // Should draw Value
    public boolean drawValues;
    // Should draw Y labels
    public boolean drawLeftLabels;
    // Should draw X labels
    public boolean drawXLabels;
    // Should draw borders
    public boolean drawBorders;
    // Description
    public String description;
    // No data text
    public String noDataText;
    // Should enable highlight
    public boolean highlightEnabled;
    // Should enable touch gestures
    public boolean touchEnabled;
    // Should enable drag gestures
    public boolean dragEnabled;
    // Should enable scaling
    public boolean scaleEnabled;
    // Should draw grid background
    public boolean drawGridBackground;
    // Should draw left Y grid lines
    public boolean drawLeftGridLines;
    // Should draw X grid lines
    public boolean drawXGridLines;
    // Should enable pinch zoom
    public boolean pinchZoom;
    // Background color
    public Integer backgroundColor;
    // Should draw x animation
    public boolean animateXEnabled;
    // X animation duration
    public Integer animateXDuration;
    // Should draw y animation
    public boolean animateYEnabled;
    // Y animation duration
    public Integer animateYDuration;
    // Should draw both y and x animation
    public boolean animateXYEnabled;
    // Legend form
    public Legend.LegendForm legendForm;
    // Legend text color
    public Integer legendTextColor;
    // X lable text size
    public Integer xTextSize;
    // X text color
    public Integer xTextColor;
    // Y lable text color,
    public Integer leftTextColor;
    // Should use auto scaling
    public boolean autoScale;
    // Should draw marker on touch
    public boolean drawMarker;
    // List of x lables
    public ArrayList<String> xLabels = new ArrayList<>();
    // X label spacing
    public Integer xLabelSpacing = 4;
    // Y-axis value formatter type, 0 for none
    public int formatterType;
    // Paint text size
    public Integer paintTextSize;
    // Paint color
    public Integer paintColor;
    // chart padding left
    public Integer paddingLeft;
    //enable  x Axis
    public boolean showXAxisLine;
    // Should show legend
    public boolean legendEnabled;

    // Legend position
    public Legend.LegendPosition legendPosition;
    // Legend layout code and axis of the legend, kept for the caller (-1 for none)
    public int legendLayout;
    public int legendAxis;
    // Should draw the left Y axis line
    public boolean drawYAxisLine;
    // Should draw the description
    public boolean descriptionEnabled = true;
    // Data the chart starts with; null starts empty and the ready listener fills it (not parcelled)
    public LineData initialData;

    public Configuration() {
        // The x-axis line stays off unless a caller turns it on.
        this.showXAxisLine = false;
    }

    /**
     * Null is encoded as Integer.MIN_VALUE, because a Parcel int has no null.
     */
    private static void writeNullableInt(Parcel parcel, Integer value) {
        if (value == null) {
            parcel.writeInt(Integer.MIN_VALUE);
        } else {
            parcel.writeInt(value);
        }
    }

    private static Integer readNullableInt(Parcel parcel) {
        Integer result = parcel.readInt();
        if (result == Integer.MIN_VALUE) {
            return null;
        }
        return result;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on one side only shifts every later read.
     */
    Configuration(Parcel in) {
        this.title = in.readString();
        this.maxValue = readNullableInt(in);
        this.minValue = readNullableInt(in);
        this.unit = in.readString();
        // Booleans are stored as one byte, and only 1 reads as true.
        this.unitBeforeValue = in.readByte() == 1;
        this.startAtZero = in.readByte() == 1;
        this.drawValues = in.readByte() == 1;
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
        this.pinchZoom = in.readByte() == 1;
        this.backgroundColor = readNullableInt(in);
        this.animateXEnabled = in.readByte() == 1;
        this.animateXDuration = readNullableInt(in);
        this.animateYEnabled = in.readByte() == 1;
        this.animateYDuration = readNullableInt(in);
        this.animateXYEnabled = in.readByte() == 1;
        // A presence int (1 or 0) comes first, and the ordinal follows only when it is 1.
        // Reordering Legend.LegendForm constants would change what stored ordinals mean.
        final boolean hasLegendForm = in.readInt() == 1;
        if (hasLegendForm) {
            final int indexOfHightlightOption = in.readInt();
            this.legendForm = Legend.LegendForm.values()[indexOfHightlightOption];
        }
        this.legendTextColor = readNullableInt(in);
        this.xTextSize = readNullableInt(in);
        this.xTextColor = readNullableInt(in);
        this.leftTextColor = readNullableInt(in);
        this.autoScale = in.readByte() == 1;
        this.drawMarker = in.readByte() == 1;
        this.legendEnabled = in.readByte() == 1;
        // Same presence-flag scheme as legendForm, based on the Legend.LegendPosition ordinal.
        final boolean hasLegendPosition = in.readInt() == 1;
        if (hasLegendPosition) {
            final int indexOfLegendPosition = in.readInt();
            this.legendPosition = Legend.LegendPosition.values()[indexOfLegendPosition];
        }
        Integer formatterIndex = readNullableInt(in);
        // an unset formatter type (0) is written as a negative index
        this.formatterType = formatterIndex == null || formatterIndex < 0 ? 0 : PlotDefaults.values()[formatterIndex];
        this.xLabels = in.readArrayList(String.class.getClassLoader());
        this.xLabelSpacing = readNullableInt(in);
        this.paintTextSize = readNullableInt(in);
        this.paintColor = readNullableInt(in);
        this.paddingLeft = readNullableInt(in);
        this.showXAxisLine = in.readByte() == 1;
        this.legendLayout = in.readInt();
        this.legendAxis = in.readInt();
        this.drawYAxisLine = in.readByte() == 1;
        this.descriptionEnabled = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        writeNullableInt(dest, this.maxValue);
        writeNullableInt(dest, this.minValue);
        dest.writeString(this.unit);
        dest.writeByte((byte) (unitBeforeValue ? 1 : 0));
        dest.writeByte((byte) (startAtZero ? 1 : 0));
        dest.writeByte((byte) (drawValues ? 1 : 0));
        dest.writeByte((byte) (drawLeftLabels ? 1 : 0));
        dest.writeByte((byte) (drawXLabels ? 1 : 0));
        dest.writeByte((byte) (drawBorders ? 1 : 0));
        dest.writeString(this.description);
        dest.writeString(this.noDataText);
        dest.writeByte((byte) (highlightEnabled ? 1 : 0));
        dest.writeByte((byte) (touchEnabled ? 1 : 0));
        dest.writeByte((byte) (dragEnabled ? 1 : 0));
        dest.writeByte((byte) (scaleEnabled ? 1 : 0));
        dest.writeByte((byte) (drawGridBackground ? 1 : 0));
        dest.writeByte((byte) (drawLeftGridLines ? 1 : 0));
        dest.writeByte((byte) (drawXGridLines ? 1 : 0));
        dest.writeByte((byte) (pinchZoom ? 1 : 0));
        writeNullableInt(dest, this.backgroundColor);
        dest.writeByte((byte) (animateXEnabled ? 1 : 0));
        writeNullableInt(dest, this.animateXDuration);
        dest.writeByte((byte) (animateYEnabled ? 1 : 0));
        writeNullableInt(dest, this.animateYDuration);
        dest.writeByte((byte) (animateXYEnabled ? 1 : 0));
        // The presence flag lets the reader know whether an ordinal follows.
        dest.writeInt(legendForm != null ? 1 : 0);
        if (legendForm != null) {
            dest.writeInt(this.legendForm.ordinal());
        }
        writeNullableInt(dest, this.legendTextColor);
        writeNullableInt(dest, this.xTextSize);
        writeNullableInt(dest, this.xTextColor);
        writeNullableInt(dest, this.leftTextColor);
        dest.writeByte((byte) (autoScale ? 1 : 0));
        dest.writeByte((byte) (drawMarker ? 1 : 0));
        dest.writeByte((byte) (legendEnabled ? 1 : 0));
        dest.writeInt(legendPosition != null ? 1 : 0);

        if (legendPosition != null) {
            dest.writeInt(this.legendPosition.ordinal());
        }
        writeNullableInt(dest, this.formatterType - 1);
        // Written as a generic list, so the reader must use readArrayList at the same position.
        dest.writeList(this.xLabels);
        writeNullableInt(dest, this.xLabelSpacing);
        writeNullableInt(dest, this.paintTextSize);
        writeNullableInt(dest, this.paintColor);
        writeNullableInt(dest, this.paddingLeft);
        dest.writeByte((byte) (showXAxisLine ? 1 : 0));
        dest.writeInt(this.legendLayout);
        dest.writeInt(this.legendAxis);
        dest.writeByte((byte) (drawYAxisLine ? 1 : 0));
        dest.writeByte((byte) (descriptionEnabled ? 1 : 0));
    }

    /**
     * Required by Parcelable so the Bundle can recreate the object from a saved state.
     */
    public static final Parcelable.Creator<Configuration> CREATOR = new Parcelable.Creator<Configuration>() {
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
