package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.Vector;

public class DBUtilities {

    private static final DBUtilities INSTANCE = new DBUtilities();

    public static DBUtilities getInstance() {
        return INSTANCE;
    }

    /** The column's value in the first matching row, or null. */
    public Object getResultObject(String tableName, Criteria criteria, String columnName) throws Exception {
        return DataAccessUtil.getInstance().get(tableName, criteria).getFirstValue(tableName, columnName);
    }

    /** The column's values in every matching row. */
    public Vector getResultVector(String tableName, Criteria criteria, String columnName) throws Exception {
        Vector values = new Vector();
        Iterator rows = DataAccessUtil.getInstance().get(tableName, criteria).getRows(tableName);
        while (rows.hasNext()) {
            values.add(((Row) rows.next()).get(columnName));
        }
        return values;
    }

    /** The text of resultColumn in the first row whose column holds value, or null. */
    public String getSingleValueForField(String tableName, String columnName, String value, String resultColumn) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), value, QueryConstants.EQUAL);
        Object result = getResultObject(tableName, criteria, resultColumn);
        return result == null ? null : result.toString();
    }
}
