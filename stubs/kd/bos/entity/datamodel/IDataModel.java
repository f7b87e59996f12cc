// Stand-in of the platform's kd.bos.entity.datamodel.IDataModel.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Only part of the platform's IDataModel is declared here; batchCreateNewEntryRow, which the
 * platform's interface has, sits on AbstractFormDataModel in these stubs.
 */
public interface IDataModel {
    Object getValue(String name);

    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    int getEntryRowCount(String entryKey);

    int createNewEntryRow(String entryKey);

    void deleteEntryData(String entryKey);

    void beginInit();

    void endInit();

    String getChangeDesc();

    IDataEntityProperty getProperty(String name);
    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    int getEntryCurrentRowIndex(String entryKey);

    void deleteEntryRows(String entryKey, int[] rowIndexes);
}
