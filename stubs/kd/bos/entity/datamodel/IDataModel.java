// Stand-in of the host platform: data model of a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    void addDataModelChangeListener(IDataModelChangeListener listener);

    void beginInit();

    void endInit();

    DynamicObject getDataEntity();

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entry);

    int getEntryRowCount(String entry);

    int getEntryCurrentRowIndex(String entry);

    void setEntryCurrentRowIndex(String entry, int row);

    int createNewEntryRow(String entry);

    void batchCreateNewEntryRow(String entry, int count);

    void deleteEntryRows(String entry, int[] rows);

    void deleteEntryData(String entry);
}
