// Stand-in for outside code: the update query of the query API, turned into SQL with bound values.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl {

    private final String tableName;
    private final Map<String, Object> updateColumns = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(columnName, value);
    }

    public String toSQL(List<Object> params) {
        StringBuilder sql = new StringBuilder("UPDATE ").append(tableName).append(" SET ");
        String separator = "";
        for (Map.Entry<String, Object> entry : updateColumns.entrySet()) {
            sql.append(separator).append(entry.getKey()).append(" = ?");
            params.add(entry.getValue());
            separator = ", ";
        }
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSQL(params));
        }
        return sql.toString();
    }
}
