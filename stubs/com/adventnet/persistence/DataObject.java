// Stand-in for outside code: the rows of several tables, read by a query or to be stored.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataObject {

    private final Map<String, List<Row>> tables = new LinkedHashMap<>();
    final List<Row> addedRows = new ArrayList<>();
    final List<Row> updatedRows = new ArrayList<>();

    private List<Row> rows(String tableName) {
        return tables.getOrDefault(tableName, Collections.emptyList());
    }

    /** Adds a row read from the database, once. */
    void addReadRow(Row row) {
        List<Row> rows = tables.computeIfAbsent(row.getTableName(), t -> new ArrayList<>());
        if (rows.stream().noneMatch(r -> r.getValues().equals(row.getValues()))) {
            rows.add(row);
        }
    }

    public boolean containsTable(String tableName) {
        return !rows(tableName).isEmpty();
    }

    public boolean isEmpty() {
        return tables.values().stream().allMatch(List::isEmpty);
    }

    public int size(String tableName) {
        return rows(tableName).size();
    }

    public Iterator getRows(String tableName) {
        return new ArrayList<>(rows(tableName)).iterator();
    }

    public Row getRow(String tableName) {
        return getFirstRow(tableName);
    }

    public Row getFirstRow(String tableName) {
        List<Row> rows = rows(tableName);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Row getRow(String tableName, Criteria criteria) {
        return rows(tableName).stream().filter(criteria::matches).findFirst().orElse(null);
    }

    public Object getFirstValue(String tableName, String columnName) {
        Row row = getFirstRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    public void addRow(Row row) {
        tables.computeIfAbsent(row.getTableName(), t -> new ArrayList<>()).add(row);
        addedRows.add(row);
    }

    public void updateRow(Row row) {
        List<Row> rows = tables.computeIfAbsent(row.getTableName(), t -> new ArrayList<>());
        if (!rows.contains(row)) {
            rows.add(row);
        }
        if (!addedRows.contains(row) && !updatedRows.contains(row)) {
            updatedRows.add(row);
        }
    }

    @Override
    public String toString() {
        return tables.toString();
    }
}
