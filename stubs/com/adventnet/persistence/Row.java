// Stand-in for the host server's persistence API: one row of a table, holding values as the column types.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import java.util.LinkedHashMap;
import java.util.List;

public class Row {
    final String tableName;
    /** The columns set on this row; a column never set reads as null. */
    final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    /** The store's identity of this row; 0 until the row is stored. */
    long id;

    public Row(String tableName) {
        PersistenceStore.getInstance().getColumns(tableName);
        this.tableName = tableName;
    }

    private Row(Row row) {
        this.tableName = row.tableName;
        this.values.putAll(row.values);
        this.id = row.id;
    }

    public Object get(String columnName) {
        getColumnType(columnName);
        return values.get(columnName);
    }

    public void set(String columnName, Object value) {
        values.put(columnName, MetaDataUtil.convert(value == null ? null : String.valueOf(value), getColumnType(columnName)));
    }

    public List getColumns() {
        return PersistenceStore.getInstance().getColumns(tableName);
    }

    public Object getColumnType(String columnName) {
        return PersistenceStore.getInstance().getColumnType(tableName, columnName);
    }

    Row copy() {
        return new Row(this);
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
