// Stand-in for the host server's query API: the select the in-memory store runs.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    private final String tableName;
    private final List<Join> joins = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;

    public SelectQueryImpl(Table table) {
        this.tableName = table.getTableName();
    }

    /** The store always answers whole rows, so the selected columns only document the query. */
    @Override
    public void addSelectColumn(Column column) {
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public String getTableName() {
        return tableName;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public List<Join> getJoins() {
        return new ArrayList<>(joins);
    }

    public List<SortColumn> getSortColumns() {
        return new ArrayList<>(sortColumns);
    }
}
