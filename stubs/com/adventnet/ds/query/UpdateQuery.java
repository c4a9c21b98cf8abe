// Stand-in for the host server's query API: an update of columns on the rows a criteria picks.
package com.adventnet.ds.query;

public interface UpdateQuery {
    void setUpdateColumn(String columnName, Object value);

    void setCriteria(Criteria criteria);
}
