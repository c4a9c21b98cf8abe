// Stand-in for the host server's query builder: a select over tables joined on their shared columns.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import java.util.List;

public class QueryConstructor {

    /** Joins each table to the first earlier table it shares column names with; left join where isLeftJoins says so. */
    public static SelectQuery get(List<String> tableNames, boolean[] isLeftJoins, Criteria criteria) {
        PersistenceStore store = PersistenceStore.getInstance();
        SelectQueryImpl query = new SelectQueryImpl(new Table(tableNames.get(0)));
        for (int i = 1; i < tableNames.size(); i++) {
            String table = tableNames.get(i);
            Join join = null;
            for (int j = 0; j < i && join == null; j++) {
                List<String> shared = store.getColumns(tableNames.get(j));
                shared.retainAll(store.getColumns(table));
                if (!shared.isEmpty()) {
                    String[] columns = shared.toArray(new String[0]);
                    join = new Join(tableNames.get(j), table, columns, columns, isLeftJoins[i] ? Join.LEFT_JOIN : Join.INNER_JOIN);
                }
            }
            if (join == null) {
                throw new IllegalArgumentException("No column shared with " + table + " in " + tableNames);
            }
            query.addJoin(join);
        }
        query.setCriteria(criteria);
        return query;
    }
}
