package ch.dorlevan.nxdroid.core.logging;

import ch.dorlevan.nxdroid.core.cells.ReportMarker;

/**
 * Report marker used when no diag module is installed.
 */
public final class DefaultReportMarker implements ReportMarker {
}
