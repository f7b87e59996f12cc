// Stand-in of the platform's kd.bos.entity.datamodel.AbstractFormDataModel; the host's model
// (host.FormModel) extends it.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {

    public abstract int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values);
}
