// Stand-in for outside code: the table of the query API, written from its callers.
package com.adventnet.ds.query;

public class Table {

    private final String tableName;

    private Table(String tableName) {
        this.tableName = tableName;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public String getTableName() {
        return tableName;
    }
}
