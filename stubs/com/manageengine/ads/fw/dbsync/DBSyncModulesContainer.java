// Stand-in for the host server's DB sync registry: the registered publishers/executors and the synced tables and columns of conf/RMM/dbsync-conf.json.
package com.manageengine.ads.fw.dbsync;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DBSyncModulesContainer {

    private static final Logger logger = Logger.getLogger("ADSLogger");
    static final Map<String, PublisherImpl> PUBLISHERS = new LinkedHashMap<>();
    static final Map<String, ExecutorImpl> EXECUTORS = new LinkedHashMap<>();
    private static JSONObject conf;

    /** Registers the product module's publisher and executor for the sync modules the configuration lists under its name. */
    public static synchronized void registerModule(String moduleName, PublisherImpl publisher, ExecutorImpl executor) {
        PUBLISHERS.put(moduleName, publisher);
        EXECUTORS.put(moduleName, executor);
        JSONObject modules = getConf().optJSONObject(moduleName, new JSONObject());
        for (String syncModule : modules.keySet()) {
            executor.moduleTableMap.put(syncModule, modules.getJSONObject(syncModule).getString("TABLE_NAME"));
        }
    }

    /** {module name: {sync module name: {TABLE_NAME, ROW_FILTER, COLUMNS: {column: {NAME, KEY}}}}}. */
    static synchronized JSONObject getConf() {
        if (conf == null) {
            try {
                File file = new File(System.getProperty("server.home"), "conf/RMM/dbsync-conf.json");
                conf = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in reading the DB sync configuration", e);
                return new JSONObject();
            }
        }
        return conf;
    }

    static JSONObject getSyncModule(String syncModule) {
        for (String module : getConf().keySet()) {
            if (getConf().getJSONObject(module).has(syncModule)) {
                return getConf().getJSONObject(module).getJSONObject(syncModule);
            }
        }
        return null;
    }

    static ExecutorImpl getExecutor(String syncModule) {
        for (String module : getConf().keySet()) {
            if (getConf().getJSONObject(module).has(syncModule)) {
                return EXECUTORS.get(module);
            }
        }
        return null;
    }

    private static JSONObject details(String syncModule, JSONObject moduleConf, String columnName) {
        JSONObject column = moduleConf.getJSONObject("COLUMNS").getJSONObject(columnName);
        return new JSONObject().put("MODULE_NAME", syncModule).put("TABLE_NAME", moduleConf.getString("TABLE_NAME"))
                .put("COLUMN_NAME", columnName).put("NAME", column.optString("NAME", columnName)).put("KEY", column.optBoolean("KEY"));
    }

    /** Sync details of a local column (MODULE_NAME, TABLE_NAME, COLUMN_NAME, NAME, KEY), or null when it does not sync. */
    public static JSONObject getColumnSyncDetails(String tableName, String columnName) {
        for (String module : getConf().keySet()) {
            JSONObject modules = getConf().getJSONObject(module);
            for (String syncModule : modules.keySet()) {
                JSONObject moduleConf = modules.getJSONObject(syncModule);
                if (moduleConf.getString("TABLE_NAME").equals(tableName) && moduleConf.getJSONObject("COLUMNS").has(columnName)) {
                    return details(syncModule, moduleConf, columnName);
                }
            }
        }
        return null;
    }

    /** Sync details of an event column (by its NAME) of a sync module, or null. */
    public static JSONObject getColumnSyncDetailsForModule(String moduleName, String columnName) {
        JSONObject moduleConf = getSyncModule(moduleName);
        if (moduleConf != null) {
            for (String column : moduleConf.getJSONObject("COLUMNS").keySet()) {
                if (moduleConf.getJSONObject("COLUMNS").getJSONObject(column).optString("NAME", column).equals(columnName)) {
                    return details(moduleName, moduleConf, column);
                }
            }
        }
        return null;
    }

    /** The local value of an event column's text: the text itself (the store converts it to the column's type). */
    public static String getColumnValueForExecutor(String tableName, String columnName, String columnValue, JSONObject columnSyncDetails) {
        return columnValue;
    }
}
