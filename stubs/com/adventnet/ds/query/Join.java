// Stand-in for the host server's query API: a join of two tables on pairs of columns.
package com.adventnet.ds.query;

public class Join {
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final String baseTable;
    private final String referencedTable;
    private final String[] baseColumns;
    private final String[] referencedColumns;
    private final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        if (baseColumns.length != referencedColumns.length) {
            throw new IllegalArgumentException("Join columns differ in number: " + baseTable + " - " + referencedTable);
        }
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns.clone();
        this.referencedColumns = referencedColumns.clone();
        this.joinType = joinType;
    }

    public String getBaseTableName() {
        return baseTable;
    }

    public String getReferencedTableName() {
        return referencedTable;
    }

    public String[] getBaseColumns() {
        return baseColumns.clone();
    }

    public String[] getReferencedColumns() {
        return referencedColumns.clone();
    }

    public int getJoinType() {
        return joinType;
    }
}
