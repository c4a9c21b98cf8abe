// Stand-in for the host server's persistence API: rows of one or more tables, read or to be written.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import java.util.Iterator;

public interface DataObject {
    boolean isEmpty();

    int size(String tableName);

    Iterator getRows(String tableName);

    Row getRow(String tableName);

    Row getRow(String tableName, Criteria criteria);

    Row getFirstRow(String tableName);

    Object getFirstValue(String tableName, String columnName);

    boolean containsTable(String tableName);

    void addRow(Row row);

    void updateRow(Row row);
}
