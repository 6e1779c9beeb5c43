// Stand-in for outside code: a criteria of the query API, turned into SQL with bound values or
// evaluated on a row in memory.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.Arrays;
import java.util.List;

public class Criteria {

    private Column column;
    private Object value;
    private int comparator;
    private Criteria leftCriteria;
    private Criteria rightCriteria;
    private String operator;

    public Criteria(Column column, Object value, int comparator) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
    }

    private Criteria(Criteria leftCriteria, String operator, Criteria rightCriteria) {
        this.leftCriteria = leftCriteria;
        this.operator = operator;
        this.rightCriteria = rightCriteria;
    }

    public Criteria and(Criteria criteria) {
        return new Criteria(this, "AND", criteria);
    }

    public Criteria or(Criteria criteria) {
        return new Criteria(this, "OR", criteria);
    }

    public Criteria getLeftCriteria() {
        return leftCriteria;
    }

    public Criteria getRightCriteria() {
        return rightCriteria;
    }

    /** "AND" or "OR" for a compound criteria, null for a leaf. */
    public String getOperator() {
        return operator;
    }

    public Object getValue() {
        return value;
    }

    public Column getColumn() {
        return column;
    }

    public int getComparator() {
        return comparator;
    }

    /** The table of the first leaf. */
    public String getTableName() {
        return column != null ? column.getTableAlias() : leftCriteria.getTableName();
    }

    public String toSQL(List<Object> params) {
        if (operator != null) {
            return "(" + leftCriteria.toSQL(params) + " " + operator + " " + rightCriteria.toSQL(params) + ")";
        }
        String name = column.toSQL();
        if (comparator == QueryConstants.IN) {
            if (value instanceof DerivedColumn) {
                return name + " IN (" + ((DerivedColumn) value).getSubQuery().toSQL(params) + ")";
            }
            Object[] values = (Object[]) value;
            if (values.length == 0) {
                return "1 = 0";
            }
            params.addAll(Arrays.asList(values));
            return name + " IN (" + String.join(", ", java.util.Collections.nCopies(values.length, "?")) + ")";
        }
        // Every comparator other than IN and EQUAL is handled as not-equal, both in SQL and in
        // matches. The query API's Criteria also evaluates comparators such as LIKE and
        // GREATER_THAN by their own meaning.
        boolean equal = comparator == QueryConstants.EQUAL;
        if (value == null) {
            return name + (equal ? " IS NULL" : " IS NOT NULL");
        }
        params.add(value);
        return name + (equal ? " = ?" : " <> ?");
    }

    public boolean matches(Row row) {
        if ("AND".equals(operator)) {
            return leftCriteria.matches(row) && rightCriteria.matches(row);
        }
        if ("OR".equals(operator)) {
            return leftCriteria.matches(row) || rightCriteria.matches(row);
        }
        Object rowValue = row.get(column.getColumnName());
        if (comparator == QueryConstants.IN) {
            return Arrays.stream((Object[]) value).anyMatch(v -> sameValue(v, rowValue));
        }
        return sameValue(value, rowValue) == (comparator == QueryConstants.EQUAL);
    }

    private static boolean sameValue(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.equals(b) || a.toString().equalsIgnoreCase(b.toString());
    }
}
