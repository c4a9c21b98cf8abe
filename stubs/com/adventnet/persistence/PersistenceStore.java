// Stand-in for the host server's database: the one in-memory store of typed tables that every getPersistence() answers.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PersistenceStore implements Persistence {

    /** Schema and row files may carry // comments. */
    private static final ObjectMapper JSON = new ObjectMapper().enable(JsonParser.Feature.ALLOW_COMMENTS);
    private static final Logger LOGGER = Logger.getLogger(PersistenceStore.class.getName());
    private static final PersistenceStore INSTANCE = new PersistenceStore();
    private static final List<String> TYPES = Arrays.asList("BIGINT", "INTEGER", "CHAR", "BOOLEAN", "DOUBLE");
    private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^}]+)}");

    private final Map<String, LinkedHashMap<String, String>> schemas = new HashMap<>();
    private final Map<String, String> autoColumns = new HashMap<>();
    private final Map<String, List<Row>> tables = new HashMap<>();
    private final Map<String, Long> nextAuto = new HashMap<>();
    private long lastId;

    public static PersistenceStore getInstance() {
        return INSTANCE;
    }

    /** Adds the tables of a schema file: {"Table": {"COLUMN": "TYPE", ...}, ...}; "BIGINT AUTO" marks a generated key. */
    public synchronized void loadSchema(File json) throws IOException {
        Map<String, LinkedHashMap<String, String>> parsed =
                JSON.readValue(json, new TypeReference<LinkedHashMap<String, LinkedHashMap<String, String>>>() { });
        parsed.forEach((table, columns) -> {
            LinkedHashMap<String, String> types = new LinkedHashMap<>();
            columns.forEach((column, type) -> {
                String name = type.trim();
                if (name.equals("BIGINT AUTO")) {
                    autoColumns.put(table, column);
                    name = "BIGINT";
                }
                if (!TYPES.contains(name)) {
                    throw new IllegalArgumentException("Unknown type " + type + " of " + table + "." + column + " in " + json);
                }
                types.put(column, name);
            });
            schemas.put(table, types);
            tables.putIfAbsent(table, new ArrayList<>());
        });
        LOGGER.log(Level.INFO, "Loaded schema of {0} tables from {1}", new Object[] {parsed.size(), json});
    }

    /** Inserts the rows of a rows file: {"Table": [{"COLUMN": value, ...}, ...], ...}; ${name} becomes System property name. */
    public synchronized void loadRows(File json) throws IOException {
        Map<String, List<LinkedHashMap<String, Object>>> parsed =
                JSON.readValue(json, new TypeReference<LinkedHashMap<String, List<LinkedHashMap<String, Object>>>>() { });
        parsed.forEach((table, rows) -> rows.forEach(values -> {
            Row row = new Row(table);
            values.forEach((column, value) -> row.set(column, value instanceof String ? resolve((String) value) : value));
            insert(row);
        }));
        LOGGER.log(Level.INFO, "Loaded rows of {0} tables from {1}", new Object[] {parsed.size(), json});
    }

    private static String resolve(String text) {
        Matcher matcher = PROPERTY.matcher(text);
        return matcher.replaceAll(m -> Matcher.quoteReplacement(System.getProperty(m.group(1), m.group())));
    }

    /** Drops every row; the schemas stay. */
    public synchronized void clear() {
        tables.values().forEach(List::clear);
        nextAuto.clear();
    }

    public synchronized List<String> getColumns(String tableName) {
        LinkedHashMap<String, String> schema = schemas.get(tableName);
        if (schema == null) {
            throw new IllegalArgumentException("Unknown table " + tableName);
        }
        return new ArrayList<>(schema.keySet());
    }

    public synchronized String getColumnType(String tableName, String columnName) {
        getColumns(tableName);
        String type = schemas.get(tableName).get(columnName);
        if (type == null) {
            throw new IllegalArgumentException("Unknown column " + tableName + "." + columnName);
        }
        return type;
    }

    private List<Row> rows(String tableName) {
        getColumns(tableName);
        return tables.get(tableName);
    }

    private void insert(Row row) {
        List<Row> rows = rows(row.tableName);
        String auto = autoColumns.get(row.tableName);
        if (auto != null) {
            long next = nextAuto.getOrDefault(row.tableName, 1L);
            Object value = row.values.get(auto);
            if (value == null) {
                row.values.put(auto, next);
                next++;
            } else {
                next = Math.max(next, ((Long) value) + 1);
            }
            nextAuto.put(row.tableName, next);
        }
        row.id = ++lastId;
        rows.add(row.copy());
    }

    private static DataAccessException failure(RuntimeException e) {
        return new DataAccessException(String.valueOf(e.getMessage()), e);
    }

    @Override
    public synchronized DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQueryImpl query = new SelectQueryImpl(new Table(tableName));
        query.setCriteria(criteria);
        return get(query);
    }

    @Override
    public synchronized DataObject get(String tableName, Row row) throws DataAccessException {
        try {
            WritableDataObject result = new WritableDataObject();
            for (Row stored : rows(tableName)) {
                if (row.values.entrySet().stream().allMatch(e -> MetaDataUtil.compare(stored.values.get(e.getKey()), e.getValue()) == 0)) {
                    result.addRow(stored.copy());
                }
            }
            return result;
        } catch (RuntimeException e) {
            throw failure(e);
        }
    }

    @Override
    public synchronized DataObject get(List<String> tableNames, Criteria criteria) throws DataAccessException {
        boolean[] leftJoins = new boolean[tableNames.size()];
        Arrays.fill(leftJoins, true);
        try {
            return get(QueryConstructor.get(tableNames, leftJoins, criteria));
        } catch (RuntimeException e) {
            throw failure(e);
        }
    }

    /** Joins, filters and sorts, then answers the distinct rows of each table taking part in a result (copies). */
    @Override
    public synchronized DataObject get(SelectQuery selectQuery) throws DataAccessException {
        try {
            SelectQueryImpl query = (SelectQueryImpl) selectQuery;
            List<String> order = new ArrayList<>(List.of(query.getTableName()));
            List<Map<String, Row>> results = new ArrayList<>();
            for (Row row : rows(query.getTableName())) {
                results.add(new HashMap<>(Map.of(query.getTableName(), row)));
            }
            for (Join join : query.getJoins()) {
                String[] baseColumns = join.getBaseColumns();
                String[] refColumns = join.getReferencedColumns();
                for (int i = 0; i < baseColumns.length; i++) {
                    getColumnType(join.getBaseTableName(), baseColumns[i]);
                    getColumnType(join.getReferencedTableName(), refColumns[i]);
                }
                order.add(join.getReferencedTableName());
                List<Map<String, Row>> joined = new ArrayList<>();
                for (Map<String, Row> result : results) {
                    Row base = result.get(join.getBaseTableName());
                    boolean found = false;
                    for (Row ref : rows(join.getReferencedTableName())) {
                        boolean match = base != null;
                        for (int i = 0; i < baseColumns.length && match; i++) {
                            Object value = base.values.get(baseColumns[i]);
                            match = value != null && MetaDataUtil.compare(value, ref.values.get(refColumns[i])) == 0;
                        }
                        if (match) {
                            Map<String, Row> combined = new HashMap<>(result);
                            combined.put(join.getReferencedTableName(), ref);
                            joined.add(combined);
                            found = true;
                        }
                    }
                    if (!found && join.getJoinType() == Join.LEFT_JOIN) {
                        joined.add(result);
                    }
                }
                results = joined;
            }
            Criteria criteria = query.getCriteria();
            if (criteria != null) {
                results.removeIf(result -> !criteria.matches(result));
            }
            Comparator<Map<String, Row>> sort = (a, b) -> 0;
            for (SortColumn sortColumn : query.getSortColumns()) {
                String table = sortColumn.getColumn().getTableName();
                String column = sortColumn.getColumn().getColumnName();
                getColumnType(table, column);
                Comparator<Map<String, Row>> byColumn = Comparator.comparing(
                        result -> result.get(table) == null ? null : result.get(table).values.get(column), MetaDataUtil::compare);
                sort = sort.thenComparing(sortColumn.isAscending() ? byColumn : byColumn.reversed());
            }
            results.sort(sort);
            WritableDataObject answer = new WritableDataObject();
            Set<Row> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            for (Map<String, Row> result : results) {
                for (String table : order) {
                    Row row = result.get(table);
                    if (row != null && seen.add(row)) {
                        answer.addRow(row.copy());
                    }
                }
            }
            return answer;
        } catch (RuntimeException e) {
            throw failure(e);
        }
    }

    /** Inserts the rows of the DataObject that are not stored yet; a generated key shows in the DataObject's row. */
    @Override
    public synchronized void add(DataObject dataObject) throws DataAccessException {
        try {
            for (Row row : ((WritableDataObject) dataObject).allRows()) {
                if (row.id == 0) {
                    insert(row);
                }
            }
        } catch (RuntimeException e) {
            throw failure(e);
        }
    }

    /** Inserts the rows not stored yet and writes back the rows marked by updateRow. */
    @Override
    public synchronized void update(DataObject dataObject) throws DataAccessException {
        try {
            WritableDataObject writable = (WritableDataObject) dataObject;
            for (Row row : writable.allRows()) {
                if (row.id == 0) {
                    insert(row);
                } else if (writable.isUpdated(row)) {
                    for (Row stored : rows(row.tableName)) {
                        if (stored.id == row.id) {
                            stored.values.clear();
                            stored.values.putAll(row.values);
                        }
                    }
                }
            }
            writable.clearUpdated();
        } catch (RuntimeException e) {
            throw failure(e);
        }
    }

    /** Sets column to value on the first row of the table that criteria matches, or adds newRow holding it. */
    public synchronized void setOrAdd(String tableName, Criteria criteria, Row newRow, String column, Object value) throws DataAccessException {
        DataObject dataObject = get(tableName, criteria);
        boolean found = !dataObject.isEmpty();
        Row row = found ? dataObject.getFirstRow(tableName) : newRow;
        row.set(column, value);
        if (found) {
            dataObject.updateRow(row);
        } else {
            dataObject.addRow(row);
        }
        update(dataObject);
    }

    @Override
    public synchronized void update(UpdateQuery updateQuery) throws DataAccessException {
        try {
            UpdateQueryImpl query = (UpdateQueryImpl) updateQuery;
            String table = query.getTableName();
            Row changes = new Row(table);
            query.getUpdateColumns().forEach(changes::set);
            for (Row stored : rows(table)) {
                if (query.getCriteria() == null || query.getCriteria().matches(Map.of(table, stored))) {
                    stored.values.putAll(changes.values);
                }
            }
        } catch (RuntimeException e) {
            throw failure(e);
        }
    }

    /** Deletes the rows of the criteria's table that it matches. */
    @Override
    public synchronized void delete(Criteria criteria) throws DataAccessException {
        try {
            String table = criteria.getTableName();
            rows(table).removeIf(row -> criteria.matches(Map.of(table, row)));
        } catch (RuntimeException e) {
            throw failure(e);
        }
    }
}
