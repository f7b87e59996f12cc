// Stand-in of the platform's kd.bos.entity.report.AbstractReportListDataPlugin: a report's data
// plugin, named in the report layout.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}
