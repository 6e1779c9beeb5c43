/*
 * Builds the notification select query for one work order without running it. The query joins the
 * order's state, status, description, resolution, requester and account mapping.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

public class NotificationFactory {

    private static final NotificationFactory INSTANCE = new NotificationFactory();

    public static NotificationFactory getInstance() {
        return INSTANCE;
    }

    /**
     * The "Request" notification query of the work order: its status, description, resolution and
     * requester, left-joined through WorkOrderAccountMapping to AccountDefinition, whose columns
     * the caller selects.
     */
    public SelectQuery getSelectQuery(String module, Long woID) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        // One column array shared by each join on WORKORDERID.
        String[] woId = {"WORKORDERID"};
        // This is the only inner join, so a work order with no WorkOrderStates row yields no
        // result. The other joins are left joins and keep the order when their rows are missing.
        query.addJoin(new Join("WorkOrder", "WorkOrderStates", woId, woId, Join.INNER_JOIN));
        query.addJoin(new Join("WorkOrderStates", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("WorkOrder", "WorkOrderToDescription", woId, woId, Join.LEFT_JOIN));
        query.addJoin(new Join("WorkOrder", "RequestResolution", woId, woId, Join.LEFT_JOIN));
        query.addJoin(new Join("WorkOrder", "AaaUser", new String[]{"REQUESTERID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("WorkOrder", "WorkOrderAccountMapping", woId, woId, Join.LEFT_JOIN));
        query.addJoin(new Join("WorkOrderAccountMapping", "AccountDefinition", new String[]{"ACCOUNTID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN));
        for (String table : new String[]{"WorkOrder", "WorkOrderStates", "StatusDefinition", "WorkOrderToDescription", "RequestResolution", "AaaUser", "WorkOrderAccountMapping"}) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        // Limits the query to the one work order.
        query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL));
        return query;
    }
}
