// Stand-in for outside code: the select query of the query API, turned into SQL with bound values.
package com.adventnet.ds.query;

import com.adventnet.persistence.DataAccess;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

    private final Table table;
    private final List<Join> joins = new ArrayList<>();
    private final List<Column> selectColumns = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public List<Column> getExpandedColumns() {
        List<Column> columns = new ArrayList<>();
        for (Column column : selectColumns) {
            if ("*".equals(column.getColumnName())) {
                for (String name : DataAccess.getColumnNames(column.getTableAlias())) {
                    columns.add(new Column(column.getTableAlias(), name));
                }
            } else {
                columns.add(column);
            }
        }
        return columns;
    }

    public String toSQL(List<Object> params) {
        StringBuilder sql = new StringBuilder("SELECT ");
        List<Column> columns = getExpandedColumns();
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(columns.get(i).toSQL()).append(" AS C").append(i);
        }
        sql.append(" FROM ").append(table.getTableName());
        for (Join join : joins) {
            sql.append(join.toSQL());
        }
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSQL(params));
        }
        for (int i = 0; i < sortColumns.size(); i++) {
            sql.append(i > 0 ? ", " : " ORDER BY ").append(sortColumns.get(i).toSQL());
        }
        return sql.toString();
    }
}
