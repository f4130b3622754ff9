/*
 * Empty interface with no members, so implementing it adds no methods.
 */
package ch.dorlevan.nxdroid.core.cells;

public interface ReportMarker {
}
