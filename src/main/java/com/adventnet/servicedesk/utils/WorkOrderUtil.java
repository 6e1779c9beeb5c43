/*
 * Work-order helpers on one overridable singleton. getInstance builds it lazily through the nested
 * holder and prefers a class registered under WORKORDER_UTIL, so a subclass can replace protected
 * hooks such as modifyCategoryCacheTables and isTableRowPresentForCriteria. Reads build
 * SelectQuery objects with the small select, join and eq helpers and run them through
 * DataAccessUtil, while writes go through ResourcesUtil. The category and group models are JSON
 * maps cached through CacheUtil with the table lists filled at class initialisation. Share checks
 * collect work-order ids from the user, department and site share tables before testing
 * membership.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.util.CacheUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderUtil {

    private static final Logger LOGGER = Logger.getLogger(WorkOrderUtil.class.getName());

    /** Module id of requests for getColumnDetailsForFilter. */
    public static final int REQUEST_MODULE = 1;

    /**
     * Table lists handed to CacheUtil with the CSI_MODEL and GRP_TECH_MODEL entries.
     * initializeValues fills them once.
     */
    private static final List<String> CATEGORY_CACHE_TABLES = new ArrayList<>();
    private static final List<String> GROUP_TECH_CACHE_TABLES = new ArrayList<>();

    static {
        initializeValues();
    }

    /** Fills the cache table lists; idempotent. */
    public static synchronized void initializeValues() {
        // Checking only the category list is enough because both lists are filled together inside
        // this synchronized method. A second call finds the list non-empty and adds nothing, so no
        // table is listed twice.
        if (CATEGORY_CACHE_TABLES.isEmpty()) {
            Collections.addAll(CATEGORY_CACHE_TABLES, "CategoryDefinition", "SubCategoryDefinition", "ItemDefinition");
            Collections.addAll(GROUP_TECH_CACHE_TABLES, "PortalTechnicians", "Queue_Technician");
        }
    }

    /** Lazy: a registered subclass's static setup must not run inside ours. */
    private static class Holder {

        /**
         * The JVM initialises the holder class once, on the first getInstance call, so create runs
         * at most once even with concurrent callers.
         */
        static final WorkOrderUtil INSTANCE = create();

        private static WorkOrderUtil create() {
            try {
                // A registered class that does not extend WorkOrderUtil fails the cast with
                // ClassCastException. The catch below logs it like any reflection failure.
                WorkOrderUtil registered = (WorkOrderUtil) ServiceDeskUtil.getUtilClassInstance("WORKORDER_UTIL", null);
                if (registered != null) {
                    return registered;
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Unable to instantiate the WORKORDER_UTIL class", e);
            }
            // Reached when nothing is registered or creating the registered class failed.
            return new WorkOrderUtil();
        }
    }

    /** The class registered under WORKORDER_UTIL, else a plain WorkOrderUtil. */
    public static WorkOrderUtil getInstance() {
        return Holder.INSTANCE;
    }

    private static DataObject get(SelectQuery query) throws Exception {
        return DataAccessUtil.getInstance().get(query);
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /**
     * Joins on the same column name on both sides. For example, join("WorkOrder",
     * "WorkOrderStates", "WORKORDERID", t) matches WorkOrder.WORKORDERID to
     * WorkOrderStates.WORKORDERID.
     */
    private static Join join(String base, String ref, String column, int type) {
        return new Join(base, ref, new String[]{column}, new String[]{column}, type);
    }

    /**
     * Each listed table adds its "*" columns, and the caller still adds the joins. For example,
     * select("A", "A", "B") selects all columns of A and B from base table A.
     */
    private static SelectQueryImpl select(String base, String... allColumnsOf) {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable(base));
        for (String table : allColumnsOf) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        return query;
    }

    private static Iterable<Row> rows(DataObject dobj, String table) {
        // Each iteration asks the DataObject for a fresh iterator, so one result can drive several
        // for-each loops.
        return () -> dobj.getRows(table);
    }

    /** Category id -> (subcategory id -> item ids), cached. */
    public JSONObject getCSIModel() throws Exception {
        // The static list is copied so the hook can extend the copy without changing the shared
        // list.
        List tableNames = new ArrayList(CATEGORY_CACHE_TABLES);
        modifyCategoryCacheTables(tableNames);
        // On a cache hit the stored model is returned without any query.
        JSONObject model = (JSONObject) CacheUtil.getFromCache("CSI_MODEL", tableNames, false);
        if (model != null) {
            return model;
        }
        // Left joins keep categories that have no subcategories and subcategories that have no
        // items, so these still appear as empty entries.
        SelectQuery query = select("CategoryDefinition", "CategoryDefinition", "SubCategoryDefinition", "ItemDefinition");
        query.addJoin(join("CategoryDefinition", "SubCategoryDefinition", "CATEGORYID", Join.LEFT_JOIN));
        query.addJoin(join("SubCategoryDefinition", "ItemDefinition", "SUBCATEGORYID", Join.LEFT_JOIN));
        DataObject dobj = get(query);
        model = new JSONObject();
        // The three passes must run in this order. Categories create empty objects, subcategories
        // add empty arrays under their category, and items append into those arrays. For example,
        // category 1 with subcategory 5 holding items 8 and 9 gives {"1":{"5":[8,9]}}.
        for (Row row : rows(dobj, "CategoryDefinition")) {
            model.put(String.valueOf(row.get("CATEGORYID")), new JSONObject());
        }
        for (Row row : rows(dobj, "SubCategoryDefinition")) {
            model.getJSONObject(String.valueOf(row.get("CATEGORYID"))).put(String.valueOf(row.get("SUBCATEGORYID")), new JSONArray());
        }
        for (Row row : rows(dobj, "ItemDefinition")) {
            Object subId = row.get("SUBCATEGORYID");
            // An item row carries only its SUBCATEGORYID, so its subcategory row is looked up in
            // the same result to find the category key.
            Row sub = dobj.getRow("SubCategoryDefinition", eq("SubCategoryDefinition", "SUBCATEGORYID", subId));
            model.getJSONObject(String.valueOf(sub.get("CATEGORYID"))).append(String.valueOf(subId), row.get("ITEMID"));
        }
        // Cached with the same table list that the lookup above used.
        CacheUtil.addToCache("CSI_MODEL", model, tableNames);
        return model;
    }

    /** Hook for the category cache tables; the parent adds none. */
    protected void modifyCategoryCacheTables(List tableNames) {
        // Only logs here. A subclass overrides it to add tables to the passed list in place.
        LOGGER.log(Level.FINEST, "Category cache tables: {0}", tableNames);
    }

    private DataObject getActiveTechnicians() throws Exception {
        // Inner joins keep only AaaUser rows that have a PortalUsers row linked to
        // PortalTechnicians, filtered to STATUS ACTIVE. Both the site model and the name model use
        // this.
        SelectQuery query = select("AaaUser", "AaaUser");
        query.addJoin(new Join("AaaUser", "PortalUsers", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        query.addJoin(join("PortalUsers", "PortalTechnicians", "ID", Join.INNER_JOIN));
        query.setCriteria(eq("PortalUsers", "STATUS", "ACTIVE"));
        return get(query);
    }

    /** Single-site model: "0" -> ids of all active technicians. */
    public JSONObject getSiteTechModel() throws Exception {
        JSONArray ids = new JSONArray();
        for (Row row : rows(getActiveTechnicians(), "AaaUser")) {
            ids.put(row.get("USER_ID"));
        }
        // Every id goes under the single key "0", for example {"0":[4,7]}.
        return new JSONObject().put("0", ids);
    }

    public JSONObject getTechID_NameModel() throws Exception {
        JSONObject model = new JSONObject();
        for (Row row : rows(getActiveTechnicians(), "AaaUser")) {
            // JSONObject.wrap turns a null first name into JSONObject.NULL. A technician without a
            // name therefore keeps its key, because put with a plain null would remove it.
            model.put(String.valueOf(row.get("USER_ID")), JSONObject.wrap(row.get("FIRST_NAME")));
        }
        return model;
    }

    /** Built and cached as GRP_TECH_MODEL; callers read the cache first. */
    public JSONObject getGroupTechModel() throws Exception {
        JSONObject model = new JSONObject();
        for (Row row : rows(DataAccessUtil.getInstance().get("Queue_Technician", null), "Queue_Technician")) {
            // append creates the array on a queue's first technician and adds to it afterwards.
            // For example, rows (2,10) and (2,11) give {"2":[10,11]}.
            model.append(String.valueOf(row.get("QUEUEID")), row.get("TECHNICIANID"));
        }
        // Always queries and overwrites the cache entry, because this method never reads the cache
        // itself.
        CacheUtil.addToCache("GRP_TECH_MODEL", model, GROUP_TECH_CACHE_TABLES);
        return model;
    }

    /** The global NotifyRules rule; false when none is stored. */
    public boolean checkNotifyEnabled(String notify, String mode, Long woID) throws Exception {
        Criteria crit = eq("NotifyRules", "NOTIFYNAME", notify).and(eq("NotifyRules", "MODE", mode));
        // Both the name and the mode must match, and a null or non-Boolean ISENABLED counts as
        // disabled.
        return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("NotifyRules", crit, "ISENABLED"));
    }

    public TreeMap getDefaultViews(HttpServletRequest request, boolean fromAPI) throws Exception {
        Long userID = HdServiceDeskUtil.getInstance().getUserId();
        // UI calls use the request's own locale. API calls, or calls without a request, use the
        // signed-in user's stored language through getLocale.
        SDResourceBundle bnd = (request != null && !fromAPI) ? new SDResourceBundle(request)
                : new SDResourceBundle(ResourcesUtil.getInstance().getLocale(userID));
        TreeMap viewList = new TreeMap(new CompareImpl());
        boolean requester = "Requester".equals(ServiceDeskUtil.getInstance().getUserType(userID));
        // Requesters get "my" views keyed with _User, and everyone else gets _System keys. For
        // example, a requester's Open view is "Open_User" labelled from
        // "sdp.requests.viewrequest.requester.myopenrequests", while a technician's is
        // "Open_System" from "sdp.requests.viewrequest.openrequests".
        String prefix = requester ? "sdp.requests.viewrequest.requester.my" : "sdp.requests.viewrequest.";
        for (String view : new String[]{"Open", "Closed", "All"}) {
            viewList.put(view + (requester ? "_User" : "_System"), bnd.getString(prefix + view.toLowerCase() + "requests"));
        }
        return viewList;
    }

    /** Adds the account manager's views to viewList, or to a copy of it when copy is true. */
    public TreeMap getFiltersAsTree(SDResourceBundle bnd, TreeMap viewList, boolean copy) throws Exception {
        // Without copy, the caller's map is changed and returned. With copy, new TreeMap(viewList)
        // resolves to the SortedMap constructor, so the copy keeps the CompareImpl ordering.
        TreeMap result = copy ? new TreeMap(viewList) : viewList;
        result.put("Unassigned_Account", bnd.getString("sdp.msp.requests.viewrequest.accountunassignedrequests"));
        result.put("Overdue_Account", bnd.getString("sdp.msp.requests.viewrequest.accountoverduerequests"));
        return result;
    }

    /**
     * Only builds the row; nothing is stored until a caller adds it.
     */
    public Row createHistoryDiffRow(Object historyId, String column, String prevValue, String currValue) {
        Row row = new Row("WorkOrderHistoryDiff");
        row.set("HISTORYID", historyId);
        row.set("COLUMNNAME", column);
        row.set("PREV_VALUE", prevValue);
        row.set("CURRENT_VALUE", currValue);
        return row;
    }

    /** The returned DataObject holds the stored row with its generated HISTORYID. */
    public DataObject addWOHistory(Long userId, Long woId, String operation) throws Exception {
        Row row = new Row("WorkOrderHistory");
        row.set("WORKORDERID", woId);
        row.set("OPERATION", operation);
        row.set("OPERATIONOWNERID", userId);
        // The time is stored as milliseconds since the epoch.
        row.set("OPERATIONTIME", System.currentTimeMillis());
        return store(row);
    }

    public void addWOHistoryDiff(Long historyId, String column, String value) throws Exception {
        // Diffs added here always have a null previous value.
        store(createHistoryDiffRow(historyId, column, null, value));
    }

    /** Inserts the row; the returned DataObject holds it with its generated id. */
    private static DataObject store(Row row) throws Exception {
        DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
        dobj.addRow(row);
        ResourcesUtil.getInstance().add(dobj);
        return dobj;
    }

    /** Status, site and requester ids become names; other values their text. */
    public String resolveColumnValue(SDResourceBundle bundle, String column, Object value, HttpServletRequest request) throws Exception {
        if (value == null) {
            // A null value returns the "none" label before any lookup runs.
            return bundle.getString("sdp.admin.requesterDef.none");
        }
        // String.valueOf turns a null column into "null", which reaches the default branch instead
        // of making the switch throw.
        String[] lookup = switch (String.valueOf(column)) {
            case "STATUSID" -> new String[]{"StatusDefinition", "STATUSID", "STATUSNAME"};
            case "SITEID" -> new String[]{"SiteDefinition", "SITEID", "SITENAME"};
            case "REQUESTERID" -> new String[]{"AaaUser", "USER_ID", "FIRST_NAME"};
            default -> null;
        };
        // Only the three id columns are looked up, and their value must parse as a Long or
        // NumberFormatException is thrown. For example, STATUSID 2 becomes that status's name, and
        // if the lookup gives null the text "2" is returned.
        Object name = lookup == null ? null : DBUtilities.getInstance().getResultObject(lookup[0],
                eq(lookup[0], lookup[1], Long.valueOf(value.toString())), lookup[2]);
        return String.valueOf(name != null ? name : value);
    }

    /** Label under "sdp.request.column." + column, else the column name. */
    public String resolveColumnName(SDResourceBundle bundle, String column, Long serviceTemplateId) throws Exception {
        try {
            // getString throws MissingResourceException for an unknown key, and that exception
            // triggers the fallback to the raw column name.
            return bundle.getString("sdp.request.column." + column);
        } catch (MissingResourceException e) {
            return column;
        }
    }

    public DataObject getWorkOrderPersonality(Long woID) throws Exception {
        SelectQuery query = select("WorkOrder", "WorkOrder", "WorkOrderStates", "WorkOrderAccountMapping");
        // Left joins keep a work order that has no state or account mapping row. The result feeds
        // checkUserAccessPersmission and setRequestFormValues.
        query.addJoin(join("WorkOrder", "WorkOrderStates", "WORKORDERID", Join.LEFT_JOIN));
        query.addJoin(join("WorkOrder", "WorkOrderAccountMapping", "WORKORDERID", Join.LEFT_JOIN));
        query.setCriteria(eq("WorkOrder", "WORKORDERID", woID));
        return get(query);
    }

    private boolean isSignedInTechnician() throws Exception {
        return "Technician".equals(ServiceDeskUtil.getInstance().getUserType(ServiceDeskUtil.getInstance().getUserId()));
    }

    public boolean checkUserAccessPersmission(Long woID, DataObject personalityDO, String mode, boolean considerShared) throws Exception {
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        // Access is granted to any signed-in technician, then to the work order's requester. When
        // considerShared is set and both earlier tests fail, a share to the user also grants
        // access.
        return isSignedInTechnician() || (userID != null && userID.equals(personalityDO.getFirstValue("WorkOrder", "REQUESTERID")))
                || (considerShared && checkSharedList(woID, userID));
    }

    /** Work orders shared with the user, the user's department or site. */
    private Set<Object> getSharedWorkOrderIds(Long userID) throws Exception {
        Set<Object> ids = new LinkedHashSet<>();
        // Nobody signed in means no shares.
        if (userID == null) {
            return ids;
        }
        Criteria crit = eq("User_Share_List", "USERID", userID);
        Object[] deptIds = DBUtilities.getInstance().getResultVector("UserDepartment", eq("UserDepartment", "USERID", userID), "DEPTID").toArray();
        // The user's department ids go into an IN criterion, and the user, department and site
        // matches are ORed, so any one of them is enough.
        crit = crit.or(new Criteria(Column.getColumn("Department_Share_List", "DEPTID"), deptIds, QueryConstants.IN));
        Long siteID = ServiceDeskUtil.getInstance().getUserSite(userID);
        // The site condition is added only when the user's department resolves to a site.
        if (siteID != null) {
            crit = crit.or(eq("Site_Share_List", "SITEID", siteID));
        }
        SelectQuery query = getShareTablesSQL(false, false);
        query.setCriteria(crit);
        for (Row row : rows(get(query), "WO_Share_List")) {
            // A LinkedHashSet keeps a work order shared several ways to a single entry.
            ids.add(row.get("WORKORDERID"));
        }
        return ids;
    }

    public boolean checkSharedList(Long woID, Long userID) {
        try {
            // Any query failure is logged and reported as not shared, so the shared route grants
            // no access.
            return getSharedWorkOrderIds(userID).contains(woID);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to check the shares of work order " + woID, e);
            return false;
        }
    }

    /** aliasTable.WORKORDERID IN the ids shared with the user (any view). */
    public Criteria getShareRequestCriteria(Long userID, String aliasTable, Boolean fromListView) {
        Object[] ids = new Object[0];
        try {
            // When reading fails, the empty array stays and the criteria is built with no ids.
            ids = getSharedWorkOrderIds(userID).toArray();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to read the shares of user " + userID, e);
        }
        return new Criteria(Column.getColumn(aliasTable, "WORKORDERID"), ids, QueryConstants.IN);
    }

    /** WO_Share_List left-joined to the three share tables on SHAREID, all columns. */
    public SelectQuery getShareTablesSQL(boolean woColumnsOnly, boolean withWorkOrder) {
        // Left joins keep a share row whichever kind of target it has, and the caller's criteria
        // selects the kind.
        SelectQuery query = select("WO_Share_List", "WO_Share_List", "User_Share_List", "Department_Share_List", "Site_Share_List");
        for (String table : new String[]{"User_Share_List", "Department_Share_List", "Site_Share_List"}) {
            query.addJoin(join("WO_Share_List", table, "SHAREID", Join.LEFT_JOIN));
        }
        return query;
    }

    /** A GlobalConfig SystemMail address, case ignored. */
    public boolean checkIfSystemMailId(String email) throws Exception {
        for (Row row : rows(ServiceDeskUtil.getInstance().getGlobalConfigCache(), "GlobalConfig")) {
            // Both the category and the address must match. String.valueOf turns a missing
            // PARAMVALUE into "null" instead of throwing.
            if ("SystemMail".equals(row.get("CATEGORY")) && String.valueOf(row.get("PARAMVALUE")).equalsIgnoreCase(email)) {
                return true;
            }
        }
        return false;
    }

    /** Every non-pending status counts as closed. */
    public Boolean isWorkOrderClosed(Long id) throws Exception {
        SelectQuery query = select("WorkOrderStates", "WorkOrderStates");
        query.addJoin(join("WorkOrderStates", "StatusDefinition", "STATUSID", Join.INNER_JOIN));
        // A work order counts as closed when its state row points to a status whose ISPENDING is
        // false. With no state row, the inner join gives an empty result and the answer is false.
        query.setCriteria(eq("WorkOrderStates", "WORKORDERID", id).and(eq("StatusDefinition", "ISPENDING", Boolean.FALSE)));
        return !get(query).isEmpty();
    }

    private void setDeleted(Long woID, boolean deleted) throws Exception {
        UpdateQueryImpl update = new UpdateQueryImpl("WorkOrder");
        // Only the ISDELETED flag changes and the row stays, so restoreWorkorder can clear it
        // again.
        update.setUpdateColumn("ISDELETED", deleted);
        update.setCriteria(eq("WorkOrder", "WORKORDERID", woID));
        ResourcesUtil.getInstance().update(update);
    }

    public void deleteToTrash(Long woID) throws Exception {
        setDeleted(woID, true);
    }

    public void restoreWorkorder(Long woID) throws Exception {
        setDeleted(woID, false);
    }

    public HashMap getColumnDetailsForFilter(Integer moduleId, Locale locale) throws Exception {
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(locale);
        HashMap columns = new HashMap();
        for (String column : new String[]{"WorkOrder.TITLE", "WorkOrderStates.STATUSID", "WorkOrder.CREATEDTIME"}) {
            // The label key uses the part after the dot. For example, "WorkOrder.TITLE" uses
            // "sdp.request.column.TITLE".
            columns.put(column, bnd.getString("sdp.request.column." + column.substring(column.indexOf('.') + 1)));
        }
        // The null check comes first because the comparison unboxes the Integer. A null module
        // therefore returns the three base columns instead of throwing.
        if (moduleId == null || moduleId != REQUEST_MODULE) {
            return columns;
        }
        // Column key, label key of the account columns.
        String[] pairs = {"AccountDefinition.ORG_NAME", "sdp.msp.common.account",
            "AccountContract.CONTRACTNAME", "msp.contract.name", "AccountContract.STATUS", "msp.billing.status",
            "AccountDefinition.SUBACCOUNT", "msp.report.subaccount", "AccountDefinition.INDUSTRY", "msp.report.industry",
            "AccountDefinition.TIMEZONE", "sdp.msp.account.timezone"};
        // Reads the array two entries at a time, so it must stay of even length. The first entry
        // of each pair is the map key and the second is the bundle key.
        for (int i = 0; i < pairs.length; i += 2) {
            columns.put(pairs[i], bnd.getString(pairs[i + 1]));
        }
        return columns;
    }

    /** Id -> name of a template with no account mapping; else empty. */
    public Hashtable templateDefinition(Long tmplId) throws Exception {
        Hashtable hash = new Hashtable();
        SelectQuery query = select("RequestTemplate_List", "RequestTemplate_List");
        query.addJoin(join("RequestTemplate_List", "ReqtempAccountMapping", "TEMPLATEID", Join.LEFT_JOIN));
        query.setCriteria(eq("RequestTemplate_List", "TEMPLATEID", tmplId).and(eq("ReqtempAccountMapping", "TEMPLATEID", null)));
        Object name = get(query).getFirstValue("RequestTemplate_List", "TEMPLATENAME");
        if (name != null) {
            hash.put(tmplId, name);
        }
        // The Hashtable is empty when no name is found.
        return hash;
    }

    public boolean setRequestFormValues(Long woID, HttpServletRequest request, DataObject woDO) throws Exception {
        if (woDO == null) {
            // When no DataObject is passed, the personality query runs so both the WorkOrder and
            // the state rows are present.
            woDO = getWorkOrderPersonality(woID);
        }
        Row woRow = woDO.getRow("WorkOrder", eq("WorkOrder", "WORKORDERID", woID));
        if (woRow == null) {
            return false;
        }
        Hashtable woHash = new Hashtable();
        // Hashtable rejects null values, so columns holding null are skipped rather than put.
        woRow.getValues().forEach((column, value) -> {
            if (value != null) {
                woHash.put(column, value);
            }
        });
        // STATUSID from WorkOrderStates is put last, so it replaces any same-named value taken
        // from the WorkOrder row.
        Object statusID = woDO.getFirstValue("WorkOrderStates", "STATUSID");
        if (statusID != null) {
            woHash.put("STATUSID", statusID);
        }
        request.setAttribute("WOProp", woHash);
        return true;
    }

    /** Compound criteria go leaf by leaf through this (overridable) method; a leaf needs a row. */
    protected boolean isTableRowPresentForCriteria(DataObject dataObject, Criteria criteria, String tableName) throws Exception {
        // A criterion with both children is compound. OR stops at the first true side; any other
        // operator needs both sides. Each leaf is tested on its own, so A AND B holds even when
        // different rows match A and B.
        if (criteria.getLeftCriteria() != null && criteria.getRightCriteria() != null) {
            boolean left = isTableRowPresentForCriteria(dataObject, criteria.getLeftCriteria(), tableName);
            return "OR".equalsIgnoreCase(criteria.getOperator())
                    ? left || isTableRowPresentForCriteria(dataObject, criteria.getRightCriteria(), tableName)
                    : left && isTableRowPresentForCriteria(dataObject, criteria.getRightCriteria(), tableName);
        }
        // A leaf holds when any row of tableName matches it.
        return dataObject.getRow(tableName, criteria) != null;
    }

    public DataObject getSLADO(Long siteID) throws Exception {
        // Uses the query built by createSLASelectQuery, so the SLA filter is defined in one place.
        return get(createSLASelectQuery(siteID));
    }

    public SelectQueryImpl createSLASelectQuery(Long siteID) throws Exception {
        SelectQueryImpl query = select("SLADefinition", "SLADefinition");
        query.setCriteria(eq("SLADefinition", "SITEID", siteID));
        return query;
    }

    public SelectQuery getRequestersWOSqi(Long[] requesterIds) throws Exception {
        SelectQuery query = select("WorkOrder", "WorkOrder");
        query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), requesterIds, QueryConstants.IN));
        return query;
    }

    /** Moves dobj's work orders to the site, stores dobj, returns their ids. */
    public ArrayList activateUnknownUsersWO(DataObject dobj, Long accountId, Long siteId, Long deptId, Long parentUserId) throws Exception {
        ArrayList woIds = new ArrayList();
        for (Row row : rows(dobj, "WorkOrder")) {
            // Each row is changed in memory and marked updated in dobj. All the rows are then
            // written by the single update call below.
            row.set("SITEID", siteId);
            dobj.updateRow(row);
            woIds.add(row.get("WORKORDERID"));
        }
        ResourcesUtil.getInstance().update(dobj);
        return woIds;
    }

    public JSONObject validateWOMerge(ArrayList woIDs) throws Exception {
        JSONObject result = new JSONObject();
        for (Object id : woIDs) {
            // Ids must be Long or the cast throws ClassCastException. The check stops at the first
            // closed id, so [5,6] with 6 closed fails with a message naming 6.
            if (Boolean.TRUE.equals(isWorkOrderClosed((Long) id))) {
                return result.put("status", "failure").put("message", "Request " + id + " is closed and cannot be merged");
            }
        }
        return result.put("status", "success");
    }

    public void modifyWODOForAdd(DataObject woDO) throws Exception {
        Row woRow = woDO.getRow("WorkOrder");
        // Only fills values the caller left null, so any given time or status is kept.
        if (woRow != null && woRow.get("CREATEDTIME") == null) {
            woRow.set("CREATEDTIME", System.currentTimeMillis());
        }
        Row stateRow = woDO.getRow("WorkOrderStates");
        if (stateRow != null && stateRow.get("STATUSID") == null) {
            // The default status is looked up by the name "Open".
            stateRow.set("STATUSID", HdServiceDeskUtil.getInstance().getStatusID("Open"));
        }
    }

    public boolean validateAssociatedAssetsForRequester(Long userId) throws Exception {
        // Technicians always pass; anyone else passes only for their own signed-in user id.
        return isSignedInTechnician() || (userId != null && userId.equals(ServiceDeskUtil.getInstance().getUserId()));
    }
}
