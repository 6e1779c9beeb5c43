// Stand-in for outside code: the select query of the query API.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

    void addJoin(Join join);

    void addSelectColumn(Column column);

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addSortColumn(SortColumn sortColumn);

    /** The select columns with each "*" expanded to the table's columns. */
    List<Column> getExpandedColumns();

    /** The SQL of the query; its values are appended to params, to be bound in order. */
    String toSQL(List<Object> params);
}
