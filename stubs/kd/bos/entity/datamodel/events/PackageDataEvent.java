// Stand-in of the platform's kd.bos.entity.datamodel.events.PackageDataEvent: one report row being
// packaged for the grid.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent {
    private final DynamicObject rowData;

    public PackageDataEvent(DynamicObject rowData) {
        this.rowData = rowData;
    }

    public DynamicObject getRowData() {
        return rowData;
    }
}
