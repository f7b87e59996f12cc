// Stand-in of the platform's kd.bos.entity.report.AbstractReportColumn: a report column.
package kd.bos.entity.report;

public abstract class AbstractReportColumn {
}
