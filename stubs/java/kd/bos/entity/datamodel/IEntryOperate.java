// Stand-in for the platform's entry operations of a model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IEntryOperate {
    DynamicObjectCollection getEntryEntity(String entry);

    int createNewEntryRow(String entry);

    void deleteEntryRows(String entry, int[] rows);

    void deleteEntryData(String entry);

    int getEntryRowCount(String entry);

    void moveEntryRowsUp(String entry, int[] rows);

    void moveEntryRowsDown(String entry, int[] rows);

    void moveEntryRowUp(String entry, int row);

    void moveEntryRowDown(String entry, int row);

    void setEntryCurrentRowIndex(String entry, int row);

    int getEntryCurrentRowIndex(String entry);
}
