// Stand-in for the host platform's data model: the data of a form view, header fields and entry
// rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    void createNewData();

    DynamicObject loadReferenceData(MainEntityType type, Object pk);

    void setDataChanged(boolean changed);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void deleteEntryRows(String entryKey, int[] rows);
}
