/*
 * Looks up accounts (AccountDefinition rows keyed by ORG_ID) and their links to sites and users.
 * Single values come from DBUtilities.getResultObject, which yields the first matching row's
 * column or null. The map methods join a mapping table to a definition table and turn the rows
 * into insertion-ordered id-to-name maps through toMap. getUserAccounts_ReadOnly joins the user's
 * directly mapped accounts with the account of the user's site, and
 * isLoggedInUserPermittedForAccount tests the signed-in user's id against that set.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class AccountUtil {

    /**
     * Holds no state, so one shared instance serves every caller.
     */
    private static final AccountUtil INSTANCE = new AccountUtil();

    public static AccountUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Matches one AccountDefinition column by equality; callers cast the result, which is null
     * when no account matches.
     */
    private Object accountValue(String column, Object value, String resultColumn) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("AccountDefinition", column), value, QueryConstants.EQUAL);
        return DBUtilities.getInstance().getResultObject("AccountDefinition", criteria, resultColumn);
    }

    public Long getAccountForSite(Long siteId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("AccountSiteMapping", "SITEID"), siteId, QueryConstants.EQUAL);
        // A site with no mapping gives null; when several rows match, only the first row's account
        // is returned.
        return (Long) DBUtilities.getInstance().getResultObject("AccountSiteMapping", criteria, "ACCOUNTID");
    }

    public Long getAccountForSupportEmailId(String email) throws Exception {
        // A null email returns null without running a query.
        return email == null ? null : (Long) accountValue("SUPPORTEMAIL", email, "ORG_ID");
    }

    public String getAccountName(Long accountId) throws Exception {
        return (String) accountValue("ORG_ID", accountId, "ORG_NAME");
    }

    public Long getPointOfContactForAccount(Long accountId) throws Exception {
        return (Long) accountValue("ORG_ID", accountId, "POCID");
    }

    /** The account of the site of the user's department, or null. */
    public Long getRequesterAccount(Long userId) throws Exception {
        Long siteId = ServiceDeskUtil.getInstance().getUserSite(userId);
        // A user without a site gets null without the mapping being queried.
        return siteId == null ? null : getAccountForSite(siteId);
    }

    /** Account id to name of the accounts mapped to the user. */
    public Map getSalesRepAccounts(Long userId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("UserAccountMapping"));
        // The inner join drops mappings whose ACCOUNTID has no AccountDefinition row.
        query.addJoin(new Join("UserAccountMapping", "AccountDefinition", new String[]{"ACCOUNTID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
        query.setCriteria(new Criteria(Column.getColumn("UserAccountMapping", "USERID"), userId, QueryConstants.EQUAL));
        return toMap(DataAccessUtil.getInstance().get(query).getRows("AccountDefinition"), "ORG_ID", "ORG_NAME");
    }

    private static Map toMap(Iterator rows, String keyColumn, String valueColumn) {
        // LinkedHashMap keeps row order; a repeated key keeps its first position but takes the
        // later value.
        Map map = new LinkedHashMap();
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            map.put(row.get(keyColumn), row.get(valueColumn));
        }
        return map;
    }

    /** Site id to name of the account's sites. */
    public Map getSitesForAccount(Long accountId) throws Exception {
        // A null user means the site filter below is skipped.
        return getSitesForAccount(accountId, null);
    }

    /** Site id to name of the account's sites; for a user mapped to sites, only those sites. */
    public Map getSitesForAccount(Long accountId, Long userId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AccountSiteMapping"));
        query.addJoin(new Join("AccountSiteMapping", "SiteDefinition", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
        Map sites = toMap(DataAccessUtil.getInstance().get(query).getRows("SiteDefinition"), "SITEID", "SITENAME");
        if (userId != null) {
            Criteria criteria = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, QueryConstants.EQUAL);
            Set userSites = new HashSet(DBUtilities.getInstance().getResultVector("UserSiteMapping", criteria, "SITEID"));
            // A user mapped to no sites is not restricted and sees all of the account's sites. For
            // example, account sites {10, 11, 12} and user sites {11, 13} leave {11}, because
            // retainAll on the key set removes the other entries from the map.
            if (!userSites.isEmpty()) {
                sites.keySet().retainAll(userSites);
            }
        }
        return sites;
    }

    /** The accounts mapped to the user, and the account of the user's own department. */
    public Set getUserAccounts_ReadOnly(Long userId) throws Exception {
        // Copied into a new set so the add below leaves the map alone; an account that is both
        // mapped and the requester account appears once.
        Set accounts = new HashSet(getSalesRepAccounts(userId).keySet());
        Long requesterAccount = getRequesterAccount(userId);
        if (requesterAccount != null) {
            accounts.add(requesterAccount);
        }
        return accounts;
    }

    public boolean isLoggedInUserPermittedForAccount(String accountId) throws Exception {
        // Long.valueOf throws NumberFormatException for a null or non-numeric id.
        return getUserAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserId()).contains(Long.valueOf(accountId));
    }
}
