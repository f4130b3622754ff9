/*
 * Holds one comparison row: a display title and its rating, both read directly by the list
 * adapter.
 */
package ch.dorlevan.nxdroid.app.ui.speedtest.test.comparison;

public final class ComparisonItem
{
    public ComparisonItem (String title, int rating)
    {
        this.title  = title;
        this.rating = rating;
    }
    
    String title;
    int    rating; // 0-5 stars
}
