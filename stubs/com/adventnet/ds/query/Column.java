// Stand-in for outside code: a column of the query API, written from its callers.
package com.adventnet.ds.query;

public class Column {

    private String tableAlias;
    private String columnName;
    private String columnAlias;
    private String function;

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public Column maximum() {
        Column max = new Column(tableAlias, columnName);
        max.function = "MAX";
        return max;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnAlias() {
        return columnAlias != null ? columnAlias : columnName;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    public String toSQL() {
        String name = tableAlias + "." + columnName;
        return function == null ? name : function + "(" + name + ")";
    }
}
