/*
 * Describes the look of one line series. The line manager compares consecutive configs with equals
 * and starts a new data set when any field differs.
 */
package ch.dorlevan.nxdroid.fragments.plots.line;

public final class LineSeriesConfig {
    public Integer color;
    public Integer highlightColor;
    public String label;
    public Float lineWidth;
    public Integer fillAlpha;
    public boolean drawFilled;
    public Integer fillColor;
    public boolean drawCubic;
    public Float cubicIntensity;
    public boolean drawCircles;
    public Integer circleColor;
    public Float circleSize;

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof LineSeriesConfig)) {
            return false;
        }
        LineSeriesConfig other = (LineSeriesConfig) object;
        // Color gets the same null-aware check that same() gives the other fields, so two configs
        // with every field null are equal.
        if (color == null) {
            if (other.color != null) {
                return false;
            }
        } else if (!color.equals(other.color)) {
            return false;
        }
        return same(highlightColor, other.highlightColor)
                && same(label, other.label)
                && same(lineWidth, other.lineWidth)
                && same(fillAlpha, other.fillAlpha)
                && drawFilled == other.drawFilled
                && same(fillColor, other.fillColor)
                && drawCubic == other.drawCubic
                && same(cubicIntensity, other.cubicIntensity)
                && drawCircles == other.drawCircles
                && same(circleColor, other.circleColor)
                && same(circleSize, other.circleSize);
    }

    /**
     * True when both are null or a equals b. Boxed values compare by value, so two distinct Float
     * objects holding 2.0 count as the same.
     */
    private static boolean same(final Object a, final Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
