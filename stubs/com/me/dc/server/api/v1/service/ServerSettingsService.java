// Stand-in for the host server's server settings service: settings kept as JSON values in the ServerSettings table.
package com.me.dc.server.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.PersistenceStore;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ServerSettingsService {

    private static final Logger LOGGER = Logger.getLogger("ServerSettingsLogger");

    /** Every setting by name; objects and arrays come back as maps and lists. */
    public Map getServerSettings() {
        Map<String, Object> settings = new HashMap<>();
        try {
            Iterator rows = PersistenceStore.getInstance().get("ServerSettings", (Criteria) null).getRows("ServerSettings");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                settings.put((String) row.get("SETTING_NAME"), fromJson((String) row.get("SETTING_VALUE")));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error in reading server settings", e);
        }
        return settings;
    }

    /** Stores every given setting, replacing its old value; settings not given are kept. */
    public void saveServerSettings(Map serverSettings) throws DataAccessException {
        PersistenceStore store = PersistenceStore.getInstance();
        for (Object entry : serverSettings.entrySet()) {
            String name = String.valueOf(((Map.Entry) entry).getKey());
            String value = JSONObject.valueToString(((Map.Entry) entry).getValue());
            Row row = new Row("ServerSettings");
            row.set("SETTING_NAME", name);
            store.setOrAdd("ServerSettings", new Criteria(new Column("ServerSettings", "SETTING_NAME"), name, 0), row, "SETTING_VALUE", value);
        }
        LOGGER.log(Level.INFO, "Saved server settings {0}", serverSettings.keySet());
    }

    /** The stored JSON text as a value; text that is not JSON is answered as it is. */
    private static Object fromJson(String text) {
        if (text == null) {
            return null;
        }
        JSONTokener tokener = new JSONTokener(text);
        Object value = tokener.nextValue();
        if (tokener.more() && tokener.nextClean() != 0) {
            return text;
        }
        if (value instanceof JSONObject) {
            return ((JSONObject) value).toMap();
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).toList();
        }
        return value == JSONObject.NULL ? null : value;
    }
}
