// Stand-in for the host server's DataObject helpers: row counts and rows as maps.
package com.me.devicemanagement.framework.server.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DBUtil {

    public static int getDOSize(DataObject dataObject, String tableName) throws DataAccessException {
        return dataObject == null ? 0 : dataObject.size(tableName);
    }

    /** One map (column name to value) per row of the table. */
    public static List getListfromDataObject(DataObject dataObject, String tableName) throws DataAccessException {
        List<Map<String, Object>> list = new ArrayList<>();
        Iterator rows = dataObject.getRows(tableName);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Map<String, Object> map = new HashMap<>();
            for (Object column : row.getColumns()) {
                map.put(column.toString(), row.get(column.toString()));
            }
            list.add(map);
        }
        return list;
    }
}
