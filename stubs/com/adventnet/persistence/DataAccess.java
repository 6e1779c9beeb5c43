// Stand-in for outside code: runs the query API on an embedded H2 database through JDBC, every
// value bound as a parameter. The JDBC URL comes from the system property "sd.db.url"
// (in-memory by default); the first connection runs the schema shipped with the main code.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.cache.CacheManager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DataAccess {

    private static Connection connection;
    private static final Map<String, List<String>> COLUMNS = new HashMap<>();
    private static final Map<String, List<String>> PRIMARY_KEYS = new HashMap<>();

    private DataAccess() {
    }

    private static synchronized Connection getConnection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection(System.getProperty("sd.db.url", "jdbc:h2:mem:servicedesk;DB_CLOSE_DELAY=-1"));
            runSchema();
        }
        return connection;
    }

    private static void runSchema() throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
        }
    }

    /** Drops every table, runs the schema again and empties the cache. */
    public static synchronized void reset() throws SQLException {
        try (Statement statement = getConnection().createStatement()) {
            statement.execute("DROP ALL OBJECTS");
        }
        runSchema();
        CacheManager.getCacheRepository().clear();
    }

    private static synchronized List<String> metadata(Map<String, List<String>> cache, String tableName, boolean primaryKey) {
        return cache.computeIfAbsent(tableName.toUpperCase(), name -> {
            List<String> names = new ArrayList<>();
            try {
                DatabaseMetaData meta = getConnection().getMetaData();
                try (ResultSet rs = primaryKey ? meta.getPrimaryKeys(null, "PUBLIC", name) : meta.getColumns(null, "PUBLIC", name, null)) {
                    while (rs.next()) {
                        names.add(rs.getString("COLUMN_NAME"));
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            if (names.isEmpty() && !primaryKey) {
                throw new IllegalArgumentException("Unknown table " + tableName);
            }
            return names;
        });
    }

    public static List<String> getColumnNames(String tableName) {
        return metadata(COLUMNS, tableName, false);
    }

    private static PreparedStatement prepare(String sql, List<Object> params, boolean keys) throws SQLException {
        PreparedStatement statement = getConnection().prepareStatement(sql, keys ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS);
        for (int i = 0; i < params.size(); i++) {
            statement.setObject(i + 1, params.get(i));
        }
        return statement;
    }

    public static synchronized DataSet executeQuery(SelectQuery query) throws SQLException {
        List<Object> params = new ArrayList<>();
        String sql = query.toSQL(params);
        return new DataSet(prepare(sql, params, false).executeQuery(), query.getExpandedColumns());
    }

    public static synchronized DataObject get(SelectQuery query) throws SQLException {
        List<Object> params = new ArrayList<>();
        String sql = query.toSQL(params);
        List<Column> columns = query.getExpandedColumns();
        DataObject dataObject = new DataObject();
        try (PreparedStatement statement = prepare(sql, params, false); ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                Map<String, Row> rows = new LinkedHashMap<>();
                for (int i = 0; i < columns.size(); i++) {
                    Column column = columns.get(i);
                    rows.computeIfAbsent(column.getTableAlias(), Row::new).set(column.getColumnAlias(), rs.getObject(i + 1));
                }
                for (Row row : rows.values()) {
                    if (row.getValues().values().stream().anyMatch(v -> v != null)) {
                        dataObject.addReadRow(row);
                    }
                }
            }
        }
        return dataObject;
    }

    public static DataObject get(String tableName, Criteria criteria) throws SQLException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        query.setCriteria(criteria);
        return get(query);
    }

    private static int execute(String tableName, String sql, List<Object> params) throws SQLException {
        try (PreparedStatement statement = prepare(sql, params, false)) {
            return statement.executeUpdate();
        } finally {
            CacheManager.getCacheRepository().tableWritten(tableName);
        }
    }

    private static void insert(Row row) throws SQLException {
        List<String> names = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        row.getValues().forEach((name, value) -> {
            if (value != null) {
                names.add(name);
                params.add(value);
            }
        });
        String sql = "INSERT INTO " + row.getTableName() + " (" + String.join(", ", names) + ") VALUES ("
                + String.join(", ", java.util.Collections.nCopies(names.size(), "?")) + ")";
        List<String> keys = metadata(PRIMARY_KEYS, row.getTableName(), true);
        try (PreparedStatement statement = prepare(sql, params, true)) {
            statement.executeUpdate();
            try (ResultSet generated = statement.getGeneratedKeys()) {
                if (keys.size() == 1 && row.get(keys.get(0)) == null && generated.next()) {
                    row.set(keys.get(0), generated.getObject(1));
                }
            }
        } finally {
            CacheManager.getCacheRepository().tableWritten(row.getTableName());
        }
    }

    private static void updateRow(Row row) throws SQLException {
        List<String> keys = metadata(PRIMARY_KEYS, row.getTableName(), true);
        List<String> sets = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        row.getValues().forEach((name, value) -> {
            if (!keys.contains(name)) {
                sets.add(name + " = ?");
                params.add(value);
            }
        });
        List<String> where = new ArrayList<>();
        for (String key : keys) {
            where.add(key + " = ?");
            params.add(row.get(key));
        }
        if (!sets.isEmpty()) {
            execute(row.getTableName(), "UPDATE " + row.getTableName() + " SET " + String.join(", ", sets)
                    + " WHERE " + String.join(" AND ", where), params);
        }
    }

    /** Inserts the added rows and fills generated ids back into them. */
    public static synchronized void add(DataObject dataObject) throws SQLException {
        update(dataObject);
    }

    /** Writes the updated rows, then inserts the added ones. */
    public static synchronized void update(DataObject dataObject) throws SQLException {
        for (Row row : dataObject.updatedRows) {
            updateRow(row);
        }
        for (Row row : dataObject.addedRows) {
            insert(row);
        }
        dataObject.updatedRows.clear();
        dataObject.addedRows.clear();
    }

    public static synchronized int update(UpdateQueryImpl query) throws SQLException {
        List<Object> params = new ArrayList<>();
        String sql = query.toSQL(params);
        return execute(query.getTableName(), sql, params);
    }

    /** Deletes the rows of the criteria's table that match it. */
    public static synchronized int delete(Criteria criteria) throws SQLException {
        List<Object> params = new ArrayList<>();
        String sql = "DELETE FROM " + criteria.getTableName() + " WHERE " + criteria.toSQL(params);
        return execute(criteria.getTableName(), sql, params);
    }
}
