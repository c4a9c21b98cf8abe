// Stand-in for the host server's ADS JSON utility: table rows as JSON.
package com.manageengine.ads.fw.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil {

    public static JSONArray getTableDataAsJSON(DataObject dataObject, String tableName) throws DataAccessException {
        JSONArray rows = new JSONArray();
        for (Iterator it = dataObject.getRows(tableName); it.hasNext();) {
            rows.put(getRowAsJSON((Row) it.next()));
        }
        return rows;
    }

    /** Column name to value; null values are left out. */
    public static JSONObject getRowAsJSON(Row row) {
        JSONObject json = new JSONObject();
        for (Object column : row.getColumns()) {
            json.put(column.toString(), row.get(column.toString()));
        }
        return json;
    }
}
