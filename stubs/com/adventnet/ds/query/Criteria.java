// Stand-in for the host server's query API: a condition on columns; and/or build a new Criteria.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.PersistenceStore;
import com.adventnet.persistence.Row;
import java.util.Map;

public class Criteria {
    private final Column column;
    private final Object value;
    private final int comparator;
    private final boolean caseSensitive;
    private final Criteria left;
    private final Criteria right;
    private final boolean isAnd;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        if (comparator != QueryConstants.EQUAL && comparator != QueryConstants.NOT_EQUAL) {
            throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
        this.left = null;
        this.right = null;
        this.isAnd = false;
    }

    private Criteria(Criteria left, Criteria right, boolean isAnd) {
        this.column = null;
        this.value = null;
        this.comparator = 0;
        this.caseSensitive = true;
        this.left = left;
        this.right = right;
        this.isAnd = isAnd;
    }

    public Criteria and(Criteria criteria) {
        return criteria == null ? this : new Criteria(this, criteria, true);
    }

    public Criteria or(Criteria criteria) {
        return criteria == null ? this : new Criteria(this, criteria, false);
    }

    /** The table of the first column this criteria names. */
    public String getTableName() {
        return left != null ? left.getTableName() : column.getTableName();
    }

    /** Whether the rows (one per table name; a missing table reads as null values) satisfy this criteria. */
    public boolean matches(Map<String, Row> rows) {
        if (left != null) {
            return isAnd ? left.matches(rows) && right.matches(rows) : left.matches(rows) || right.matches(rows);
        }
        String table = column.getTableName();
        String type = PersistenceStore.getInstance().getColumnType(table, column.getColumnName());
        Object expected = MetaDataUtil.convert(value == null ? null : String.valueOf(value), type);
        Row row = rows.get(table);
        Object actual = row == null ? null : row.get(column.getColumnName());
        boolean equal = (!caseSensitive && actual instanceof String && expected instanceof String)
                ? ((String) actual).equalsIgnoreCase((String) expected)
                : MetaDataUtil.compare(actual, expected) == 0;
        return comparator == QueryConstants.EQUAL ? equal : !equal;
    }

    /** SQL text of the condition, with ? for each value. */
    @Override
    public String toString() {
        if (left != null) {
            return "(" + left + (isAnd ? " AND " : " OR ") + right + ")";
        }
        return column + (comparator == QueryConstants.EQUAL ? " = ?" : " != ?");
    }
}
