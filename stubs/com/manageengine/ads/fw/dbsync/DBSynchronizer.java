// Stand-in for the host server's DB synchronizer: sends the synced rows to the subscribing products and applies their events.
package com.manageengine.ads.fw.dbsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.ads.fw.api.RestAPI;
import com.manageengine.ads.fw.api.RestAPIUtil;
import com.manageengine.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.manageengine.ads.fw.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBSynchronizer {

    private static final Logger logger = Logger.getLogger("ADSLogger");
    public static final int INSERT = 1;
    public static final int UPDATE = 2;
    public static final int DELETE = 3;

    /**
     * Builds, through each registered publisher, an INSERT event for every row of its synced tables
     * (rows limited by ROW_FILTER) and posts them as {SEQUENCE_ID, PARENT_APP, EVENTS} to the
     * DBSYNC_EVENT API of every integrated product that has one.
     */
    public static synchronized void syncWithSubscribers() {
        try {
            for (String module : DBSyncModulesContainer.PUBLISHERS.keySet()) {
                PublisherImpl publisher = DBSyncModulesContainer.PUBLISHERS.get(module);
                JSONObject modules = DBSyncModulesContainer.getConf().optJSONObject(module, new JSONObject());
                for (String syncModule : modules.keySet()) {
                    String table = modules.getJSONObject(syncModule).getString("TABLE_NAME");
                    for (Row row : CommonUtil.getRows(table, rowFilter(table, modules.getJSONObject(syncModule).optJSONObject("ROW_FILTER")))) {
                        publisher.createEventColumnForAllData(syncModule, table, INSERT, row);
                    }
                }
                JSONArray events = publisher.takeEvents();
                if (events.length() > 0) {
                    deliver(events);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in syncing with subscribers", e);
        }
    }

    private static Criteria rowFilter(String table, JSONObject filter) {
        Criteria criteria = null;
        for (String column : filter == null ? new JSONObject().keySet() : filter.keySet()) {
            Criteria any = null;
            for (Object value : filter.getJSONArray(column)) {
                Criteria one = new Criteria(Column.getColumn(table, column), value, 0);
                any = any == null ? one : any.or(one);
            }
            criteria = criteria == null ? any : any == null ? criteria : criteria.and(any);
        }
        return criteria;
    }

    private static void deliver(JSONArray events) {
        String sequence = ProductUniqueSeqGenerator.nextSeqNumber();
        String body = new JSONObject().put("SEQUENCE_ID", sequence).put("PARENT_APP", CommonUtil.getProductName()).put("EVENTS", events).toString();
        for (Row product : CommonUtil.getRows("ADSProducts", new Criteria(Column.getColumn("ADSProducts", "IS_CUSTOM_APP"), false, 0))) {
            Long productId = (Long) product.get("PRODUCT_ID");
            Long apiId = RestAPIUtil.getAPIId(productId, "DBSYNC_EVENT");
            if (apiId == null || !CommonUtil.isProductIntegrated((String) product.get("PRODUCT_NAME"))) {
                continue;
            }
            String status;
            try {
                RestAPI api = new RestAPI();
                api.execute(productId, "DBSYNC_EVENT", body);
                status = "Success";
            } catch (Exception e) {
                logger.log(Level.WARNING, "Error in sending DB sync events to product " + productId, e);
                status = "Failed";
            }
            DBSyncLogHandler.log(productId, sequence, events.length(), status);
        }
    }

    /**
     * Applies an incoming event (one {MODULE_NAME, OPERATION, COLUMNS} or {EVENTS: [...]}) through the
     * executor registered for its module: the executor's old-row criteria (else the module's KEY
     * columns) find the row; DELETE removes it, others update it or add it when none matches.
     */
    public static synchronized void applyEvent(JSONObject event) {
        JSONArray rows = event.has("EVENTS") ? event.getJSONArray("EVENTS") : new JSONArray().put(event);
        Persistence store = CommonUtil.getPersistence();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String module = row.optString("MODULE_NAME");
            try {
                ExecutorImpl executor = DBSyncModulesContainer.getExecutor(module);
                if (executor == null) {
                    logger.log(Level.WARNING, "No executor for DB sync module {0}", module);
                    continue;
                }
                String table = (String) executor.moduleTableMap.get(module);
                logger.log(Level.FINE, "Applying {0} event, old row {1}", new Object[] {module, executor.getOldRowDetails(row)});
                Criteria criteria = executor.constructCriteriaForOldValue(row);
                DataObject found = criteria == null ? null : store.get(table, criteria);
                int operation = row.optInt("OPERATION", INSERT);
                if (operation == DELETE) {
                    if (found != null && !found.isEmpty()) {
                        store.delete(criteria);
                    }
                    continue;
                }
                if (found == null || found.isEmpty()) {
                    Criteria key = keyCriteria(module, table, row);
                    found = key == null ? null : store.get(table, key);
                }
                if (found == null || found.isEmpty()) {
                    Row newRow = new Row(table);
                    setValues(module, table, row, newRow);
                    DataObject dataObject = new WritableDataObject();
                    dataObject.addRow(newRow);
                    store.add(dataObject);
                } else {
                    for (Iterator it = found.getRows(table); it.hasNext();) {
                        Row oldRow = (Row) it.next();
                        setValues(module, table, row, oldRow);
                        found.updateRow(oldRow);
                    }
                    store.update(found);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in applying DB sync event " + row, e);
            }
        }
    }

    /** Criteria on the new VALUEs of the module's KEY columns. */
    private static Criteria keyCriteria(String module, String table, JSONObject row) {
        Criteria criteria = null;
        JSONArray columns = row.getJSONArray("COLUMNS");
        for (int i = 0; i < columns.length(); i++) {
            JSONObject column = columns.getJSONObject(i);
            JSONObject details = DBSyncModulesContainer.getColumnSyncDetailsForModule(module, column.getString("NAME"));
            if (details != null && details.optBoolean("KEY")) {
                Criteria one = new Criteria(new Column(table, details.getString("COLUMN_NAME")), column.optString("VALUE"), 0);
                criteria = criteria == null ? one : criteria.and(one);
            }
        }
        return criteria;
    }

    private static void setValues(String module, String table, JSONObject row, Row target) {
        JSONArray columns = row.getJSONArray("COLUMNS");
        for (int i = 0; i < columns.length(); i++) {
            JSONObject column = columns.getJSONObject(i);
            JSONObject details = DBSyncModulesContainer.getColumnSyncDetailsForModule(module, column.getString("NAME"));
            if (details != null) {
                String columnName = details.getString("COLUMN_NAME");
                target.set(columnName, DBSyncModulesContainer.getColumnValueForExecutor(table, columnName, column.optString("VALUE"), details));
            }
        }
    }
}
