/*
 * Converts between org.json values and plain Maps and Lists in both directions, recursing through
 * nesting. toPlain and toJSON each handle one value and call back into the public methods for each
 * nested object, array, Map or Collection. A null input gives an empty Map, List or JSONObject
 * rather than null.
 */
package com.me.rmm.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Conversions between org.json values and plain Maps / Lists.
 */
public class CommonUtil {

    /**
     * Nested objects become Maps, arrays become Lists and JSONObject.NULL becomes null.
     */
    public static Map jsonObjectToMap(JSONObject jsonObject) {
        Map map = new HashMap();
        if (jsonObject == null) {
            return map;
        }
        Iterator keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            // Each value goes through toPlain, so {"a":{"b":[1,null]}} becomes a Map holding a Map
            // whose list is [1, null].
            map.put(key, toPlain(jsonObject.opt(key)));
        }
        return map;
    }

    public static List jsonArrayToList(JSONArray jsonArray) {
        List list = new ArrayList();
        if (jsonArray == null) {
            return list;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(toPlain(jsonArray.opt(i)));
        }
        return list;
    }

    /**
     * Nested Maps and Collections become JSON objects and arrays; null values are kept as JSONObject.NULL.
     */
    public static JSONObject mapToJSONObject(Map map) {
        JSONObject jsonObject = new JSONObject();
        if (map != null) {
            for (Object key : map.keySet()) {
                // Keys pass through String.valueOf, so 5 and "5" land on one key, and the later
                // one in iteration wins.
                jsonObject.put(String.valueOf(key), toJSON(map.get(key)));
            }
        }
        return jsonObject;
    }

    private static Object toJSON(Object value) {
        if (value instanceof Map) {
            return mapToJSONObject((Map) value);
        } else if (value instanceof Collection) {
            JSONArray jsonArray = new JSONArray();
            for (Object item : (Collection) value) {
                jsonArray.put(toJSON(item));
            }
            return jsonArray;
        }
        return value == null ? JSONObject.NULL : JSONObject.wrap(value);
    }

    private static Object toPlain(Object value) {
        if (value instanceof JSONObject) {
            return jsonObjectToMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            return jsonArrayToList((JSONArray) value);
        }
        // JSONObject.NULL.equals is true for JSON null and for a plain null, so both come back as
        // null.
        return JSONObject.NULL.equals(value) ? null : value;
    }
}
