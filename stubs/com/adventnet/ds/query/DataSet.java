// Stand-in for outside code: the rows of a query read one by one, values by column name.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class DataSet implements AutoCloseable {

    private final ResultSet resultSet;
    private final List<Column> columns;

    public DataSet(ResultSet resultSet, List<Column> columns) {
        this.resultSet = resultSet;
        this.columns = columns;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public Object getValue(String columnName) throws SQLException {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).getColumnAlias().equalsIgnoreCase(columnName)) {
                return resultSet.getObject(i + 1);
            }
        }
        throw new SQLException("No column " + columnName + " in the data set");
    }

    public void close() throws SQLException {
        resultSet.getStatement().close();
    }
}
