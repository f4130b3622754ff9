/*
 * Declares a final class with no fields or methods.
 */
package ch.dorlevan.nxdroid.app.wall.highlights;

public final class HighlightsUtil {

}
