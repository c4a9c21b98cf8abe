// Stand-in for the host server's query API: a select over a table and its joins.
package com.adventnet.ds.query;

public interface SelectQuery {
    void addSelectColumn(Column column);

    void setCriteria(Criteria criteria);

    void addJoin(Join join);

    void addSortColumn(SortColumn sortColumn);
}
