// Stand-in for the platform's selected list row: its primary key and row index.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private Object primaryKeyValue;
    private int rowKey;
    private String name;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        setPrimaryKeyValue(primaryKeyValue);
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    /** A whole-number key is kept as a Long, as the platform's row keys are. */
    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue instanceof Integer ? Long.valueOf((Integer) primaryKeyValue) : primaryKeyValue;
    }

    /** Two rows of the same primary key are the same row. */
    @Override
    public boolean equals(Object other) {
        return other instanceof ListSelectedRow
                && String.valueOf(primaryKeyValue).equals(String.valueOf(((ListSelectedRow) other).primaryKeyValue));
    }

    @Override
    public int hashCode() {
        return String.valueOf(primaryKeyValue).hashCode();
    }

    public int getRowKey() {
        return rowKey;
    }

    public void setRowKey(int rowKey) {
        this.rowKey = rowKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
