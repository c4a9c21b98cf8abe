// Stand-in for the host server's relational API: renders queries as SQL text with ? for values.
package com.adventnet.db.api;

import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;

public class RelationalAPI {
    private static final RelationalAPI INSTANCE = new RelationalAPI();

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    public String getUpdateSQL(UpdateQuery query) {
        UpdateQueryImpl update = (UpdateQueryImpl) query;
        StringBuilder sql = new StringBuilder("UPDATE ").append(update.getTableName()).append(" SET ");
        sql.append(String.join(" = ?, ", update.getUpdateColumns().keySet())).append(" = ?");
        if (update.getCriteria() != null) {
            sql.append(" WHERE ").append(update.getCriteria());
        }
        return sql.toString();
    }
}
