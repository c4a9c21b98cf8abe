// Stand-in for the host server's persistence API: the DataObject the store answers and takes.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps rows per table name in insertion order and remembers, by identity, each row given to
 * updateRow, so package code can check isUpdated and later call clearUpdated. A missing table
 * reads as empty, and getRows iterates a copy. updateRow replaces a held row that is the same
 * object or shares a nonzero id, and otherwise appends it.
 */
public class WritableDataObject implements DataObject {
    private final Map<String, List<Row>> tables = new LinkedHashMap<>();
    private final Set<Row> updated = Collections.newSetFromMap(new IdentityHashMap<>());

    public WritableDataObject() {
    }

    private List<Row> rows(String tableName) {
        return tables.getOrDefault(tableName, Collections.emptyList());
    }

    @Override
    public boolean isEmpty() {
        return tables.values().stream().allMatch(List::isEmpty);
    }

    @Override
    public int size(String tableName) {
        return rows(tableName).size();
    }

    @Override
    public Iterator getRows(String tableName) {
        return new ArrayList<>(rows(tableName)).iterator();
    }

    @Override
    public Row getRow(String tableName) {
        return getRow(tableName, null);
    }

    @Override
    public Row getRow(String tableName, Criteria criteria) {
        for (Row row : rows(tableName)) {
            if (criteria == null || criteria.matches(Map.of(tableName, row))) {
                return row;
            }
        }
        return null;
    }

    @Override
    public Row getFirstRow(String tableName) {
        return getRow(tableName);
    }

    @Override
    public Object getFirstValue(String tableName, String columnName) {
        Row row = getRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    @Override
    public boolean containsTable(String tableName) {
        return !rows(tableName).isEmpty();
    }

    /** A row not yet stored is inserted by Persistence.add or update. */
    @Override
    public void addRow(Row row) {
        tables.computeIfAbsent(row.tableName, t -> new ArrayList<>()).add(row);
    }

    /** Marks the row changed, so Persistence.update writes it; it replaces a held row of the same identity. */
    @Override
    public void updateRow(Row row) {
        List<Row> rows = tables.computeIfAbsent(row.tableName, t -> new ArrayList<>());
        int index = -1;
        for (int i = 0; i < rows.size() && index < 0; i++) {
            if (rows.get(i) == row || (row.id != 0 && rows.get(i).id == row.id)) {
                index = i;
            }
        }
        if (index < 0) {
            rows.add(row);
        } else {
            rows.set(index, row);
        }
        updated.add(row);
    }

    List<Row> allRows() {
        List<Row> all = new ArrayList<>();
        tables.values().forEach(all::addAll);
        return all;
    }

    boolean isUpdated(Row row) {
        return updated.contains(row);
    }

    void clearUpdated() {
        updated.clear();
    }

    @Override
    public String toString() {
        return tables.toString();
    }
}
