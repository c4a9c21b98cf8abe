// Stand-in for the host server's DB sync publisher: builds the events that carry synced rows to subscribers.
package com.manageengine.ads.fw.dbsync;

import com.adventnet.persistence.Row;

import org.json.JSONArray;
import org.json.JSONObject;

public class PublisherImpl {

    private JSONArray events = new JSONArray();
    private JSONObject current;

    /** Adds an event for the row with every synced column of the table. */
    protected void createEventColumnForAllData(String moduleName, String tableName, int operation, Row row) {
        createRow(moduleName, operation);
        for (Object columnName : row.getColumns()) {
            JSONObject details = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName.toString());
            if (details != null) {
                JSONObject column = constructColumn(row, details);
                addColumn(column.getString("NAME"), column.getString("VALUE"), column.optString("ORIGINAL_VALUE"));
            }
        }
    }

    /** Starts a new event {MODULE_NAME, OPERATION, COLUMNS}. */
    protected void createRow(String moduleName, int operation) {
        current = new JSONObject().put("MODULE_NAME", moduleName).put("OPERATION", operation).put("COLUMNS", new JSONArray());
        events.put(current);
    }

    /** A synced column of the row: NAME, VALUE and ORIGINAL_VALUE (the row's stored value; null as ""). */
    protected JSONObject constructColumn(Row row, JSONObject columnSyncDetails) {
        Object value = row.get(columnSyncDetails.getString("COLUMN_NAME"));
        String text = value == null ? "" : String.valueOf(value);
        return new JSONObject().put("NAME", columnSyncDetails.getString("NAME")).put("VALUE", text).put("ORIGINAL_VALUE", text);
    }

    protected void addColumn(String name, String value, String originalValue) {
        current.getJSONArray("COLUMNS").put(new JSONObject().put("NAME", name).put("VALUE", value).put("ORIGINAL_VALUE", originalValue));
    }

    /** The events built since the last call. */
    JSONArray takeEvents() {
        JSONArray built = events;
        events = new JSONArray();
        current = null;
        return built;
    }
}
