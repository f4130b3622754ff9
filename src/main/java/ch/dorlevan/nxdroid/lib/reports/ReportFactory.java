/*
 * Builds report wrappers from persisted event and task entities, one static method per type, each
 * calling that report's constructor with the given entity.
 */
package ch.dorlevan.nxdroid.lib.reports;

import ch.dorlevan.nxdroid.core.persistence.entities.ReportEvent;
import ch.dorlevan.nxdroid.core.persistence.entities.ReportTask;

public final class ReportFactory
{
  public static EventReport createEventReport(ReportEvent paramReportEvent)
  {
    return new EventReport(paramReportEvent);
  }
  
  public static TaskReport createTaskReport(ReportTask paramReportTask)
  {
    return new TaskReport(paramReportTask);
  }
}
