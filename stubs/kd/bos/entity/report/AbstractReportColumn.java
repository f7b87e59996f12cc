// Stand-in of the platform's kd.bos.entity.report.AbstractReportColumn: a report column.
package kd.bos.entity.report;

public abstract class AbstractReportColumn {
    private final String fieldKey;

    protected AbstractReportColumn(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
