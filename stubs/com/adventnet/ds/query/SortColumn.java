// Stand-in for the host server's query API: a sort order on one column of a select.
package com.adventnet.ds.query;

public class SortColumn {
    private final Column column;
    private final boolean ascending;

    public SortColumn(String tableName, String columnName, boolean ascending) {
        this(new Column(tableName, columnName), ascending);
    }

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    public Column getColumn() {
        return column;
    }

    public boolean isAscending() {
        return ascending;
    }
}
