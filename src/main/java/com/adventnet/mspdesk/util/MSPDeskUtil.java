/*
 * Request- and account-level lookups: a request's account, per-account notification switches, an
 * account's default department, the point-of-contact role id, boolean GlobalConfig flags, and a
 * user id found by first name within an account or site. It also serves a site/group model
 * timestamp kept in the cache bound to three technician mapping tables. Repeated reads return the
 * same value until a write to one of those tables drops it and a new, larger time is issued.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Arrays;
import java.util.List;

public class MSPDeskUtil {

    private static final MSPDeskUtil INSTANCE = new MSPDeskUtil();

    /**
     * A write to any of these tables evicts the cached timestamp.
     */
    private static final List<String> SITE_GROUP_TABLES = Arrays.asList("UserSiteMapping", "PortalTechnicians", "Queue_Technician");

    /**
     * The last time issued, kept so a new timestamp is always greater than the previous one.
     */
    private long lastSiteGroupModelTime;

    public static MSPDeskUtil getInstance() {
        return INSTANCE;
    }

    public Long getWOAccountId(Long woId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("WorkOrderAccountMapping", "WORKORDERID"), woId, QueryConstants.EQUAL);
        // Null when the request has no account mapping; with several rows, the first row's account
        // is returned.
        return (Long) DBUtilities.getInstance().getResultObject("WorkOrderAccountMapping", criteria, "ACCOUNTID");
    }

    /** The account's own setting for the notification; off when the account has none. */
    public boolean isNotificationEnabled(String notify, Long accountId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("AccountNotification", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("AccountNotification", "NOTIFYNAME"), notify, QueryConstants.EQUAL));
        // A missing row gives null, and null, false or any non-Boolean value all read as disabled.
        return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("AccountNotification", criteria, "ISENABLED"));
    }

    /** A time that is taken anew after any of the site and group technician tables changes. */
    public synchronized Long getSiteGroupModelTimestamp() throws Exception {
        // The method is synchronized, so after an eviction only one caller creates the new time
        // and later callers read it from the cache.
        Long time = (Long) MSPCacheUtil.getFromCache("SITE_GROUP_MODEL_TIME", SITE_GROUP_TABLES, false);
        if (time == null) {
            // Guards against a clock that stalls or goes back. For example, last 1000 and now 1000
            // give 1001, and now 900 also gives 1001.
            lastSiteGroupModelTime = Math.max(System.currentTimeMillis(), lastSiteGroupModelTime + 1);
            time = lastSiteGroupModelTime;
            MSPCacheUtil.addToCache("SITE_GROUP_MODEL_TIME", time, SITE_GROUP_TABLES);
        }
        return time;
    }

    /**
     * The id of the user with that name (and that id, when given) in a department of the account's
     * sites, or of the site when no account is given; null when there is none.
     */
    public Long getUserIdForUserNameSite(Long userId, String userName, Long siteId, Long accountId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
        // Left joins keep users without a department; the account or site filter below drops them
        // again, so only a name-only search returns them.
        query.addJoin(new Join("AaaUser", "UserDepartment", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        Criteria criteria = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), userName, QueryConstants.EQUAL);
        if (userId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
        }
        // An account id of 0 counts as no account, so the site filter applies instead.
        if (accountId != null && accountId != 0) {
            criteria = criteria.and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
        } else if (siteId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        // With several matches the first row's id is returned, and null when none match.
        return (Long) DataAccessUtil.getInstance().get(query).getFirstValue("AaaUser", "USER_ID");
    }

    public Long getDefaultDepartmentForAccount(Long accountId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, QueryConstants.EQUAL);
        // Null when the account has no row or no default department.
        return (Long) DBUtilities.getInstance().getResultObject("AccountDefinition", criteria, "DEFAULTDEPTID");
    }

    /** The GlobalConfig value of the category and parameter as a boolean, or the default when none. */
    public boolean getGlobalconfigBooleanValue(String category, String parameter, boolean defaultValue) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL));
        // Read from the GlobalConfig cache held by ServiceDeskUtil, not by a new query.
        Row row = ServiceDeskUtil.getInstance().getGlobalConfigCache().getRow("GlobalConfig", criteria);
        // Boolean.parseBoolean gives true only for "true" in any case. Text such as "yes" gives
        // false, not the default; the default applies only to a missing row or value.
        return row == null || row.get("PARAMVALUE") == null ? defaultValue : Boolean.parseBoolean((String) row.get("PARAMVALUE"));
    }

    /** Whether the signed-in user holds the role that shows billing contracts. */
    public boolean hasPermissionToViewAssociatedBillingContract() throws Exception {
        return ServiceDeskUtil.getInstance().isUserContainsRole("SDBillingContractView");
    }

    public boolean isSLAbyServicePlanEnabled() throws Exception {
        // Off unless GlobalConfig says otherwise.
        return getGlobalconfigBooleanValue("SLA", "SLAbyServicePlan", false);
    }

    public Long getPointOfContactRoleId() throws Exception {
        // Matches the role name exactly; null when no such role exists.
        Criteria criteria = new Criteria(Column.getColumn("OrgRoleDefinition", "ORGROLENAME"), "Point of Contact", QueryConstants.EQUAL);
        return (Long) DBUtilities.getInstance().getResultObject("OrgRoleDefinition", criteria, "ORGROLEID");
    }
}
