// Stand-in for the host server's query API: the update the in-memory store runs.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {
    private final String tableName;
    private final Map<String, Object> updateColumns = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(columnName, value);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public String getTableName() {
        return tableName;
    }

    public Map<String, Object> getUpdateColumns() {
        return new LinkedHashMap<>(updateColumns);
    }

    public Criteria getCriteria() {
        return criteria;
    }
}
