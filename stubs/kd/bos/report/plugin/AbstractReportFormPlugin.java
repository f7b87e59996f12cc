// Stand-in of the platform's kd.bos.report.plugin.AbstractReportFormPlugin: the report events the
// host fires (see host.Reports).
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.SortAndFilterEvent;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
    }

    public void setSortAndFilter(List<SortAndFilterEvent> list) {
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void packageData(PackageDataEvent e) {
    }

    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data,
        NumberFormatProvider numberFormatProvider) {
    }
}
