/*
 * Builds a tiny data set and stores it: account 1 (Acme) owning site 10, status 1 pending and
 * status 2 not, and requests 100, 101 and 102 on that site and account. Requests 100 and 101 are
 * in status 1 and request 102 is in status 2. It then signs in user 7 and prints three
 * MSPWorkOrderUtil results: the account's pending count, each request's closed flag and the last
 * request id.
 */
package com.adventnet.servicedesk.example;

import com.adventnet.authentication.SignIn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * Stores an account with one site, three requests and two statuses, signs a technician in and
 * prints what the work-order utility computes from those rows.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        DataObject rows = ResourcesUtil.getInstance().constructDataObject();
        rows.addRow(row("AccountDefinition", "ORG_ID", 1L, "ORG_NAME", "Acme"));
        rows.addRow(row("SiteDefinition", "SITEID", 10L, "SITENAME", "Acme HQ"));
        rows.addRow(row("AccountSiteMapping", "SITEID", 10L, "ACCOUNTID", 1L));
        rows.addRow(row("StatusDefinition", "STATUSID", 1L, "STATUSNAME", "Open", "ISPENDING", true));
        rows.addRow(row("StatusDefinition", "STATUSID", 2L, "STATUSNAME", "Closed", "ISPENDING", false));
        // Each pair is {work order id, status id}, so request[0] keys the three rows below and
        // request[1] picks one of the two statuses defined above.
        long[][] requests = {{100, 1}, {101, 1}, {102, 2}};
        for (long[] request : requests) {
            rows.addRow(row("WorkOrder", "WORKORDERID", request[0], "SITEID", 10L));
            rows.addRow(row("WorkOrderStates", "WORKORDERID", request[0], "STATUSID", request[1]));
            rows.addRow(row("WorkOrderAccountMapping", "WORKORDERID", request[0], "ACCOUNTID", 1L));
        }
        rows.addRow(row("AaaUser", "USER_ID", 7L, "FIRST_NAME", "Tom"));
        // Every row goes in one call, before the sign-in and the queries that read these tables.
        ResourcesUtil.getInstance().add(rows);
        // User 7 is the AaaUser row added just above.
        SignIn.signIn(7L);

        MSPWorkOrderUtil util = MSPWorkOrderUtil.getInstance();
        System.out.println("Pending requests of Acme: " + util.getPendingRequestsCount(1L));
        for (long[] request : requests) {
            System.out.println("Request " + request[0] + " closed: " + util.isWorkOrderClosed(request[0]));
        }
        System.out.println("Last request id: " + util.getLastWoId());
    }

    /**
     * Arguments alternate column name and value; an odd count throws
     * ArrayIndexOutOfBoundsException at i + 1, and a non-String name throws ClassCastException.
     */
    private static Row row(String table, Object... columnsAndValues) {
        Row row = new Row(table);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        return row;
    }
}
