/*
 * Rebuilds the test database before every test through the JUnit BeforeEach hook and seeds the
 * accounts, users, statuses and requests that subclasses assert against. Every seed row goes
 * through insert, which wraps one row in its own DataObject and adds it with DataAccess, so each
 * row is stored at once. The user and request helpers bundle the rows that belong together, and
 * tests call them again after the reset to add more data. upd and value change or read a single
 * column of the rows found by a key column.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.authentication.SignIn;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.junit.jupiter.api.BeforeEach;

/**
 * Resets the database before each test and stores two accounts: Acme (1, site 10, department
 * 100, point of contact Paul 3) and Globex (2, site 20, department 200). Users: technician Tom 1,
 * Acme requesters Rita 2 and Paul 3, Globex requester Gina 4. Statuses: Open 1 (pending), Closed 2.
 * Requests: 50 (Acme, Rita, Open) and 51 (Globex, Gina, Closed). Tom is signed in.
 */
abstract class Fixture {

    /**
     * Fetched once for the whole class, so each test gets isolation only from the database and
     * thread-local reset below, not from a new instance.
     */
    static final MSPWorkOrderUtil UTIL = MSPWorkOrderUtil.getInstance();

    @BeforeEach
    void resetDatabase() throws Exception {
        // The reset must come before any insert. Clearing MSPThreadLocal stops an account id set
        // by one test, as checkForUserAccountFromFormThreadLocalOrSite does, from reaching the
        // next.
        DataAccess.reset();
        MSPThreadLocal.set(null);
        insert("AccountDefinition", "ORG_ID", 1L, "ORG_NAME", "Acme", "POCID", 3L, "SUPPORTEMAIL", "help@acme.test", "DEFAULTDEPTID", 100L);
        insert("AccountDefinition", "ORG_ID", 2L, "ORG_NAME", "Globex");
        // Ids are derived from n. For n = 1 that gives site 10, account 1, department 100 and
        // status 1 "Open" with ISPENDING true; for n = 2 it gives site 20, account 2, department
        // 200 and status 2 "Closed" with ISPENDING false.
        for (long n = 1; n <= 2; n++) {
            insert("SiteDefinition", "SITEID", n * 10, "SITENAME", "Site " + n * 10);
            insert("AccountSiteMapping", "SITEID", n * 10, "ACCOUNTID", n);
            insert("DepartmentDefinition", "DEPTID", n * 100, "DEPTNAME", "General", "SITEID", n * 10);
            insert("StatusDefinition", "STATUSID", n, "STATUSNAME", n == 1 ? "Open" : "Closed", "ISPENDING", n == 1);
        }
        // Tom gets no UserDepartment row, only the PortalUsers and PortalTechnicians rows with ID
        // 1.
        user(1L, "Tom", null);
        insert("PortalUsers", "ID", 1L, "USERID", 1L);
        insert("PortalTechnicians", "ID", 1L);
        user(2L, "Rita", 100L);
        user(3L, "Paul", 100L);
        user(4L, "Gina", 200L);
        request(50L, 2L, 10L, 1L, 1L);
        request(51L, 4L, 20L, 2L, 2L);
        // Signing in happens last, so every test runs as user 1 unless it calls SignIn.signIn
        // itself.
        SignIn.signIn(1L);
    }

    /**
     * columnsAndValues alternates a column name and its value, so insert("T", "A", 1L) sets A to
     * 1. An odd length throws ArrayIndexOutOfBoundsException at i + 1, and a name that is not a
     * String throws ClassCastException. The returned Row lets a caller read back what was stored.
     */
    static Row insert(String table, Object... columnsAndValues) throws Exception {
        Row row = new Row(table);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        DataObject dataObject = new DataObject();
        dataObject.addRow(row);
        DataAccess.add(dataObject);
        return row;
    }

    static void user(Long id, String name, Long deptId) throws Exception {
        insert("AaaUser", "USER_ID", id, "FIRST_NAME", name);
        insert("SDUser", "USERID", id);
        // A null deptId leaves the user with no department, as happens for Tom.
        if (deptId != null) {
            insert("UserDepartment", "USERID", id, "DEPTID", deptId);
        }
    }

    static void request(Long id, Long requesterId, Long siteId, Long statusId, Long accountId) throws Exception {
        insert("WorkOrder", "WORKORDERID", id, "REQUESTERID", requesterId, "SITEID", siteId);
        insert("WorkOrderStates", "WORKORDERID", id, "STATUSID", statusId);
        // A null accountId leaves the request with no WorkOrderAccountMapping row, which the tests
        // use for requests that have no account.
        if (accountId != null) {
            insert("WorkOrderAccountMapping", "WORKORDERID", id, "ACCOUNTID", accountId);
        }
    }

    /**
     * Sets one column on the rows whose keyColumn equals key. For example, upd("WorkOrder",
     * "SERVICEID", 4L, "WORKORDERID", 50L) sets the service of request 50.
     */
    static void upd(String table, String column, Object value, String keyColumn, Long key) throws Exception {
        UpdateQueryImpl update = new UpdateQueryImpl(table);
        update.setUpdateColumn(column, value);
        update.setCriteria(new Criteria(Column.getColumn(table, keyColumn), key, QueryConstants.EQUAL));
        DataAccess.update(update);
    }

    /**
     * The tests treat a null result as "no matching row", for instance with assertNull on a
     * UserDepartment lookup.
     */
    static Object value(String table, String column, String keyColumn, Object key) throws Exception {
        return DBUtilities.getInstance().getResultObject(table, new Criteria(Column.getColumn(table, keyColumn), key, QueryConstants.EQUAL), column);
    }
}
