// Stand-in for the host server's metadata utility: converts text to a column type and orders typed values.
package com.adventnet.db.persistence.metadata.util;

import java.math.BigDecimal;

public class MetaDataUtil {

    /** Converts text to the value a column of the given type holds (BIGINT, INTEGER, CHAR, BOOLEAN, DOUBLE). */
    public static Object convert(String value, Object columnType) {
        String type = String.valueOf(columnType);
        if (value == null || (!"CHAR".equals(type) && value.trim().isEmpty())) {
            return null;
        }
        String text = value.trim();
        switch (type) {
            case "CHAR":
                return value;
            case "BIGINT":
                return new BigDecimal(text).longValueExact();
            case "INTEGER":
                return new BigDecimal(text).intValueExact();
            case "DOUBLE":
                return Double.valueOf(text);
            case "BOOLEAN":
                if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
                    return Boolean.valueOf(text);
                }
                throw new IllegalArgumentException("Not a BOOLEAN value: " + value);
            default:
                throw new IllegalArgumentException("Unknown column type " + type);
        }
    }

    /** Orders two column values: null first, numbers by value, otherwise by their natural order or text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || b instanceof Double || a instanceof Float || b instanceof Float) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
