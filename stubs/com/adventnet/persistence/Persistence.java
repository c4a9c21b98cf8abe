// Stand-in for the host server's persistence API: reads and writes rows of the store.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import java.util.List;

public interface Persistence {
    DataObject get(String tableName, Criteria criteria) throws DataAccessException;

    DataObject get(String tableName, Row row) throws DataAccessException;

    DataObject get(List<String> tableNames, Criteria criteria) throws DataAccessException;

    DataObject get(SelectQuery query) throws DataAccessException;

    void add(DataObject dataObject) throws DataAccessException;

    void update(DataObject dataObject) throws DataAccessException;

    void update(UpdateQuery query) throws DataAccessException;

    void delete(Criteria criteria) throws DataAccessException;
}
