/*
 * Adds account-aware behaviour to the shared work-order utility. Work orders are tied to accounts
 * through WorkOrderAccountMapping rows, and that link drives per-account counts, notification
 * checks, share and access rules, filter columns, merge and link validation, and billing worklog
 * updates. Callers get one lazily created instance from getInstance, and many overrides run the
 * parent logic first and then adjust its result with account data. Some model builders swap the
 * per-thread MSPThreadLocal map for the length of a call and restore it in a finally block. When a
 * request's account changes, handleWOUponAccountChange runs four steps in a fixed order: billing
 * contract, cross-module associations, task account rows, then share entries.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.problem.ProblemManagementUtil;
import com.adventnet.servicedesk.setup.action.MSPDefaultConfigAction;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.manageengine.sdpod.v3api.SDPAPIException;
import com.manageengine.servicedesk.change.CMPlanningReview;
import com.manageengine.servicedesk.compliance.pii.PIIUtil;
import com.manageengine.servicedesk.project.util.ProjectRequestAssociationUtil;
import com.manageengine.servicedesk.purchase.core.PurchaseRequestFactory;
import com.manageengine.servicedesk.utils.MSPHdCMDBUtil;
import com.manageengine.servicedesk.utils.MSPServiceCatalogUtil;
import com.manageengine.servicedesk.utils.MSPWorkOrderToCIUtil;
import com.manageengine.servicedesk.utils.SDQueryExecutor;
import com.manageengine.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Most overrides here call the WorkOrderUtil version and then add account rules. The parent's
 * hooks, such as isTableRowPresentForCriteria and checkUserAccessPersmission, therefore reach
 * these versions whenever the instance in use is of this class.
 */
public class MSPWorkOrderUtil extends WorkOrderUtil {

    private static final Logger LOGGER = Logger.getLogger(MSPWorkOrderUtil.class.getName());

    private static ArrayList<String> siteDefCacheList = new ArrayList<>();

    /**
     * Table names passed with the "GRP_TECH_MODEL" cache key in getGroupTechModel. The list is
     * built once in the static block and is only read afterwards.
     */
    private static ArrayList<String> groupTechCacheList;
    static {
        siteDefCacheList.add("SiteDefinition");
        groupTechCacheList = new ArrayList<>();
        groupTechCacheList.add("PortalTechnicians");
        groupTechCacheList.add("Queue_Technician");
        initializeValues();
    }

    private static MSPWorkOrderUtil mspWorkOrderUtil = null;

    public MSPWorkOrderUtil() throws Exception {
    }

    /**
     * Lazy-holder idiom. The JVM runs this static block only on the first getInstance call and
     * does it under its class-initialisation lock, so creation is thread-safe without explicit
     * synchronisation. If creation throws, the exception is logged and instance stays null; the
     * block never runs again, so every later getInstance also returns null.
     */
    private static class ObjectHolder {

        public static MSPWorkOrderUtil instance;

        static {
            try {
                // Prefers the implementation registered under the "WORKORDER_UTIL" key. A
                // registered class that is not an MSPWorkOrderUtil fails the cast, and that
                // ClassCastException is caught by the handler below. A null lookup falls back to a
                // plain instance of this class.
                instance = (MSPWorkOrderUtil) ServiceDeskUtil.getUtilClassInstance("WORKORDER_UTIL", null);
                if (instance == null) {
                    instance = new MSPWorkOrderUtil();
                }

            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Unable to instantiate class for MSPWorkOrderUtil:", e);
            }
        }
    }

    /**
     * Returns the holder's single instance, which is null if construction failed during class
     * initialisation.
     */
    public static MSPWorkOrderUtil getInstance() {
        return ObjectHolder.instance;
    }

    /**
     * Resolves the SLA for a service template in the account that owns the given site. A null
     * siteID, or a site with no account, gives null without any query. For example, with template
     * 5 in the default-workflow list and site 10 in account 3, the lookup is TEMPLATEID=5 AND
     * ACCOUNTID IS NULL, a global mapping row. For any other template it is TEMPLATEID=5 AND
     * ACCOUNTID=3.
     */
    protected Long getServiceSLA(Long serviceTemplateId, Long siteID) throws Exception {
        Long slaId = null;
        Long accountId = null;
        // Runs before the site check, so the default-workflow template list is fetched even when
        // siteID is null.
        ArrayList defaultTemplates = MSPServiceCatalogUtil.getInstance().getTemplatesWithDefaultWorkflow();

        if (siteID != null) {
            accountId = AccountUtil.getInstance().getAccountForSite(siteID);
        }
        if (accountId != null) {
            String tableName = "ServiceTempAccMapping";
            Criteria cri = new Criteria(Column.getColumn(tableName, "TEMPLATEID"), serviceTemplateId, QueryConstants.EQUAL);
            if (defaultTemplates != null && defaultTemplates.contains(serviceTemplateId)) {
                cri = cri.and(new Criteria(Column.getColumn(tableName, "ACCOUNTID"), null, QueryConstants.EQUAL));
            } else {
                cri = cri.and(new Criteria(Column.getColumn(tableName, "ACCOUNTID"), accountId, QueryConstants.EQUAL));
            }
            // Reads the SLAID column of the ServiceTempAccMapping row matching the criteria, or
            // null when no mapping exists.
            slaId = (Long) DBUtilities.getInstance().getResultObject(tableName, cri, "SLAID");
        }
        return slaId;
    }

    /**
     * Counts pending parent requests in an account's sites. It follows the path AccountDefinition
     * (ORG_ID) → AccountSiteMapping → WorkOrder (SITEID) → WorkOrderStates → StatusDefinition, all
     * inner joins, so work orders with no states row or status row are not counted. The result is
     * the number of WorkOrder rows in the fetched DataObject.
     */
    public int getPendingRequestsCount(Long accountId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AccountDefinition"));
        query.addJoin(new Join("AccountDefinition", "AccountSiteMapping", new String[]{"ORG_ID"},
                new String[]{"ACCOUNTID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AccountSiteMapping", "WorkOrder", new String[]{"SITEID"},
                new String[]{"SITEID"}, Join.INNER_JOIN));
        query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"},
                new String[]{"WORKORDERID"}, Join.INNER_JOIN));
        query.addJoin(new Join("WorkOrderStates", "StatusDefinition", new String[]{"STATUSID"},
                new String[]{"STATUSID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
        query.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        query.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        query.addSelectColumn(Column.getColumn("StatusDefinition", "*"));
        // The final filter is ISPENDING = true AND (ORG_ID = accountId AND ISPARENT = true).
        // Without the ISPARENT term, child requests would be counted as well.
        Criteria ct1 = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), true, QueryConstants.EQUAL);
        Criteria ct2 = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, QueryConstants.EQUAL);
        ct2 = ct2.and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), true, QueryConstants.EQUAL));
        ct1 = ct1.and(ct2);
        query.setCriteria(ct1);
        DataObject accountSiteDO = DataAccessUtil.getInstance().get(query);
        return accountSiteDO.size("WorkOrder");
    }

    /**
     * Same pattern as getPendingRequestsCount, applied to problems. Problem rows join
     * StatusDefinition directly by STATUSID, and there is no parent/child filter, so every pending
     * problem in the account's sites is counted.
     */
    public int getPendingProblemCount(Long accountId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AccountDefinition"));
        query.addJoin(new Join("AccountDefinition", "AccountSiteMapping", new String[]{"ORG_ID"},
                new String[]{"ACCOUNTID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AccountSiteMapping", "Problem", new String[]{"SITEID"},
                new String[]{"SITEID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Problem", "StatusDefinition", new String[]{"STATUSID"},
                new String[]{"STATUSID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
        query.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
        query.addSelectColumn(Column.getColumn("Problem", "*"));
        query.addSelectColumn(Column.getColumn("StatusDefinition", "*"));
        Criteria ct1 = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), true, QueryConstants.EQUAL);
        Criteria ct2 = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, QueryConstants.EQUAL);
        ct1 = ct1.and(ct2);
        query.setCriteria(ct1);
        DataObject accountSiteDO = DataAccessUtil.getInstance().get(query);
        return accountSiteDO.size("Problem");
    }

    /**
     * Counts changes in an account's sites. The status definition links each change to its stage,
     * and the count excludes changes whose stage id equals 6. Because every join is an inner join,
     * a change without a status or stage row is never counted.
     */
    public int getOpenChangesCount(Long accountId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AccountDefinition"));
        query.addJoin(new Join("AccountDefinition", "AccountSiteMapping", new String[]{"ORG_ID"},
                new String[]{"ACCOUNTID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AccountSiteMapping", "ChangeDetails", new String[]{"SITEID"},
                new String[]{"SITEID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ChangeDetails", "Change_StatusDefinition", new String[]{"WFSTATUSID"},
                new String[]{"WFSTATUSID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Change_StatusDefinition", "Change_StageDefinition", new String[]{"WFSTAGEID"},
                new String[]{"WFSTAGEID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
        query.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
        query.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
        query.addSelectColumn(Column.getColumn("Change_StatusDefinition", "*"));
        query.addSelectColumn(Column.getColumn("Change_StageDefinition", "*"));
        Criteria ct1 = new Criteria(Column.getColumn("Change_StageDefinition", "WFSTAGEID"), Integer.valueOf(6), QueryConstants.NOT_EQUAL);
        Criteria ct2 = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, QueryConstants.EQUAL);
        ct1 = ct1.and(ct2);
        query.setCriteria(ct1);
        DataObject accountSiteDO = DataAccessUtil.getInstance().get(query);
        return accountSiteDO.size("ChangeDetails");
    }

    /**
     * Loads the notification data for request woID and adds account columns according to notify.
     * If notify, or notify + "_E-Mail", is in NOTIFYLIST, every AccountDefinition column is added.
     * Any other non-null notify adds ORG_ID and ORG_NAME. A null notify adds POCID as well. The
     * userID argument is not read by this method.
     */
    public DataObject getRequestNotificationDO(Long woID, Long userID, String notify) throws Exception {
        LOGGER.log(Level.FINE, " woid {0} ", woID);
        SelectQuery sql = NotificationFactory.getInstance().getSelectQuery("Request", woID);
        if (MSPDefaultConfigAction.NOTIFYLIST.contains(notify) || MSPDefaultConfigAction.NOTIFYLIST.contains(notify + "_E-Mail")) {
            sql.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
        } else {
            if (notify != null) {
                sql.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID"));
                sql.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_NAME"));
            } else {
                sql.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID"));
                sql.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_NAME"));
                sql.addSelectColumn(Column.getColumn("AccountDefinition", "POCID"));
            }
        }
        DataObject dObject = DataAccessUtil.getInstance().get(sql);

        // Only the first WorkOrderToDescription row is examined. When the description is stored as
        // an attachment with non-empty content, FULLDESCRIPTION is replaced in the returned
        // DataObject. No write call is made here, so the change affects only the returned data.
        if (dObject.containsTable("WorkOrderToDescription")) {
            Iterator tmpItr = dObject.getRows("WorkOrderToDescription");
            Row tmpRow = (Row) tmpItr.next();
            Long attachID = (Long) tmpRow.get("ATTACHMENTID");

            if (attachID != null) {
                String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                if (content.length() > 0) {
                    tmpRow.set("FULLDESCRIPTION", content);
                    dObject.updateRow(tmpRow);
                }
            }
        }

        // Resolution text is handled the same way as the description: the first RequestResolution
        // row's RESOLUTION is replaced by non-empty attachment content.
        if (dObject.containsTable("RequestResolution")) {
            Iterator tmpItr = dObject.getRows("RequestResolution");
            Row tmpRow = (Row) tmpItr.next();
            Long attachID = (Long) tmpRow.get("ATTACHMENTID");
            if (attachID != null) {
                String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
                if (content.length() > 0) {
                    tmpRow.set("RESOLUTION", content);
                    dObject.updateRow(tmpRow);
                }
            }
        }
        return dObject;
    }

    /**
     * Clears the per-thread map while the parent builds the model, so the parent sees no
     * thread-local entries. The finally block puts the caller's map back even when the parent
     * throws.
     */
    @Override
    public JSONObject getCSIModel() throws Exception {
        HashMap hashMap = MSPThreadLocal.get();
        try {
            MSPThreadLocal.set(null);
            return super.getCSIModel();
        } finally {
            MSPThreadLocal.set(hashMap);
        }
    }

    /**
     * SCP licenses use the parent model directly. In every other case the thread-local map is
     * replaced by a one-entry map ("1" → "0") while the model is built, and the finally block
     * restores the caller's map on every exit path, including returns and exceptions.
     */
    @Override
    public JSONObject getSiteTechModel() throws Exception {
        if (ServiceDeskUtil.isSCPLicense()) {
            return super.getSiteTechModel();
        }
        
        HashMap resources = MSPThreadLocal.get();
        try {
            HashMap accMap = new HashMap();
            accMap.put("1", "0");
            MSPThreadLocal.set(accMap);
            if (ServiceDeskUtil.isIT360()) {
                return getSiteTechModel_IT360();
            } else {
                if (!showSGTModel()) {
                    return null;
                }
                ArrayList<String> tableNames = new ArrayList<>();
                tableNames.add("UserSiteMapping");
                tableNames.add("PortalTechnicians");
                // The result is cached under "SITE_TECH_MODEL" together with the UserSiteMapping
                // and PortalTechnicians table names. Lookup and store below use the same key and
                // list.
                JSONObject siteTechJSON = (JSONObject) MSPCacheUtil.getFromCache("SITE_TECH_MODEL", tableNames, false);
                if (siteTechJSON == null) {
                    // Double-checked locking on this instance. The second lookup inside the lock
                    // stops a thread that waited for the lock from running the query again after
                    // another thread has already cached the model.
                    synchronized (this) {
                        siteTechJSON = (JSONObject) MSPCacheUtil.getFromCache("SITE_TECH_MODEL", tableNames, false);
                        if (siteTechJSON == null) {
                            //Preparing query to fetch all the Users who are associated with site
                            SelectQuery siteSQL = new SelectQueryImpl(Table.getTable("AaaUser"));
                            siteSQL.addJoin(new Join("AaaUser", "UserSiteMapping", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
                            siteSQL.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
                            siteSQL.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, Join.INNER_JOIN));
                            siteSQL.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, Join.INNER_JOIN));
                            siteSQL.addSelectColumn(Column.getColumn("UserSiteMapping", "*"));
                            siteSQL.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
                            siteSQL.setCriteria(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
                            LOGGER.log(Level.INFO, "Database connection Is Requested : getSiteTechModel");
                            // Groups technician ids by site id string. A null SITEID is grouped
                            // under "0". The first user for a key creates the array with put, and
                            // later users are appended with accumulate. For example, rows (2,7),
                            // (2,9) and (null,4) produce {"2":[7,9],"0":[4]}.
                            siteTechJSON = SDQueryExecutor.execQuery(siteSQL, new SDQueryExecutor.SDDataSetTransformer<JSONObject>() {
                                @Override
                                public JSONObject transform(DataSet userSitesSet) {
                                    JSONObject siteTechModel = new JSONObject();
                                    try {
                                    while (userSitesSet.next()) {
                                        Long siteId = (Long) userSitesSet.getValue("SITEID");
                                        Long userId = (Long) userSitesSet.getValue("USERID");
                                        if (siteId == null) {
                                            siteId = 0L;
                                        }
                                        String siteKey = String.valueOf(siteId);
                                        if (!siteTechModel.has(siteKey)) {
                                            ArrayList<Long> techsArr = new ArrayList<>();
                                            techsArr.add(userId);
                                            siteTechModel.put(siteKey, techsArr);
                                        } else {
                                            siteTechModel.accumulate(siteKey, userId);
                                        }
                                    }
                                    }catch(Exception e){
                                        e.printStackTrace();
                                    }
                                    return siteTechModel;
                                }
                            });
                            // Stores the model under the same key and table list used for the
                            // lookup, so later calls take the cached copy instead of querying.
                            MSPCacheUtil.addToCache("SITE_TECH_MODEL", siteTechJSON, tableNames);
                        }
                    }
                }
                return siteTechJSON;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            MSPThreadLocal.set(resources);
        }
        return null;
    }

    @Override
    public JSONObject getTechID_NameModel() throws Exception {
        if (showSGTModel()) {
            return super.getTechID_NameModel();
        }
        return null;
    }

    /**
     * Returns the cached group-technician model when present. On a miss it returns the parent's
     * model, and this method does not add that model to the cache itself.
     */
    @Override
    public JSONObject getGroupTechModel() throws Exception {
        if (showSGTModel()) {
            JSONObject groupTechJSON = (JSONObject) CacheUtil.getFromCache("GRP_TECH_MODEL", groupTechCacheList, false);
            if (groupTechJSON != null) {
                return groupTechJSON;
            }
            return super.getGroupTechModel();
        }
        return null;
    }

    /**
     * Builds the site-technician model used under IT360. Key "0" holds every technician id in the
     * order given by getSortedMap. Each site id key holds that site's technician ids after the
     * same sorting. The result is cached under "SITE_TECH_MODEL" with eight dependent table names,
     * through CacheManager rather than MSPCacheUtil.
     */
    private JSONObject getSiteTechModel_IT360() throws Exception {
        ArrayList tableNames = new ArrayList();
        tableNames.add("SiteDefinition");
        tableNames.add("SDOrganization");
        tableNames.add("AaaUser");
        tableNames.add("PortalTechnicians");
        tableNames.add("AaaAuthorizedRole");
        tableNames.add("AaaImplieRole");
        tableNames.add("UserSiteMapping");
        tableNames.add("SiteConfigSettings");
        JSONObject siteTechJSON = (JSONObject) CacheManager.getCacheRepository().getFromCache("SITE_TECH_MODEL", tableNames, true);
        if (siteTechJSON == null) {
            // Fetching All the active sites
            SelectQuery siteSQL = new SelectQueryImpl(Table.getTable("SiteDefinition"));
            Join j = new Join("SiteDefinition", "UserSiteMapping",
                    new String[]{"SITEID"}, new String[]{"SITEID"},
                    Join.LEFT_JOIN);
            siteSQL.addJoin(j);
            siteSQL.addSelectColumn(Column.getColumn("UserSiteMapping",
                    "USERID"));
            siteSQL.addSelectColumn(Column.getColumn("UserSiteMapping",
                    "SITEID"));
            siteSQL.addSelectColumn(Column.getColumn("UserSiteMapping",
                    "USERSITEMAPPINGID"));
            Criteria crit = new Criteria(Column.getColumn("SiteDefinition",
                    "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);

            siteSQL.setCriteria(crit);
            DataObject siteDO = DataAccessUtil.getInstance().get(siteSQL);
            siteTechJSON = new JSONObject();

            // Fills the "0" entry from the full technician tree, so that key lists every
            // technician whatever their site.
            ArrayList allTechIds = new ArrayList();
            //Tech
            Map allTechs = HdServiceDeskUtil.getInstance()
                    .getSiteTechnicianAsTree(null, false);
            allTechs = HdServiceDeskUtil.getInstance().getSortedMap(allTechs);
            Iterator allTechIter = allTechs.keySet().iterator();
            while (allTechIter.hasNext()) {
                Long techId = (Long) allTechIter.next();
                allTechIds.add(techId);
            }

            siteTechJSON.put("0", allTechIds);

            // Collects technician names by user id. The inner join to PortalTechnicians limits the
            // result to technicians, and the ACTIVE criterion below narrows it to active users
            // under IT360.
            SelectQuery userSQL = new SelectQueryImpl(Table.getTable("AaaUser"));
            userSQL.addJoin(new Join("AaaUser", "SDUser",
                    new String[]{"USER_ID"}, new String[]{"USERID"},
                    Join.LEFT_JOIN));
            userSQL.addJoin(new Join("SDUser", "PortalUsers",
                    new String[]{"USERID"}, new String[]{"USERID"},
                    Join.LEFT_JOIN));
            userSQL.addJoin(new Join("PortalUsers", "PortalTechnicians",
                    new String[]{"ID"}, new String[]{"ID"},
                    Join.INNER_JOIN));

            userSQL.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            userSQL.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            userSQL.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
            if (ServiceDeskUtil.isIT360()) {
                Criteria usrStatusCriteria = new Criteria(Column.getColumn("SDUser", "STATUS"),
                        "ACTIVE", QueryConstants.EQUAL);
                userSQL.addJoin(new Join("AaaUser", "SDUser",
                        new String[]{"USER_ID"}, new String[]{"USERID"},
                        Join.INNER_JOIN));
                userSQL.setCriteria(usrStatusCriteria);
            }

            DataObject userDO = DataAccessUtil.getInstance().get(userSQL);
            Hashtable userHash = new Hashtable();
            if (userDO != null && userDO.containsTable("AaaUser")) {
                Iterator iter = userDO.getRows("AaaUser");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    userHash.put(row.get("USER_ID"), row.get("FIRST_NAME"));
                }
            }
            Hashtable siteTechList = new Hashtable();

            if (siteDO != null && siteDO.containsTable("UserSiteMapping")) {
                Iterator siteIter = siteDO.getRows("UserSiteMapping");
                while (siteIter.hasNext()) {
                    Row siteRow = (Row) siteIter.next();
                    Long siteId = (Long) siteRow.get("SITEID");
                    Long userId = (Long) siteRow.get("USERID");

                    // Mapping rows whose user is not in userHash, which means not an active
                    // technician, are left out of every site list.
                    if (userHash.get(userId) == null) {
                        continue;
                    }

                    // Builds site id → (user id → first name). A site's inner table is created on
                    // its first technician and reused for later ones.
                    if (siteTechList.get(siteId) == null) {

                        Hashtable temp = new Hashtable();
                        temp.put(userId, userHash.get(userId));
                        siteTechList.put(siteId, temp);

                    } else {

                        Hashtable temp = (Hashtable) siteTechList.get(siteId);
                        temp.put(userId, userHash.get(userId));

                    }
                }
            }

            // Each site's table is sorted with getSortedMap. Only the key set, the user ids, is
            // stored under the site id string, so the names are used for ordering but are not part
            // of the JSON.
            Enumeration e = siteTechList.keys();

            while (e.hasMoreElements()) {
                Object id = e.nextElement();
                Map techList = (Hashtable) siteTechList.get(id);
                techList = HdServiceDeskUtil.getInstance().getSortedMap(
                        techList);
                siteTechJSON.put(id.toString(), techList.keySet());
            }

            CacheManager.getCacheRepository().addToCache("SITE_TECH_MODEL", siteTechJSON,
                    tableNames);
        }
        return siteTechJSON;
    }

    /**
     * Gate for the site-, group- and technician-name models. It returns true unconditionally.
     */
    private boolean showSGTModel() throws Exception {
        return true;
    }

    /**
     * Finds the account of an archived request through its requester's department:
     * Arc_WorkOrder.REQUESTERID → UserDepartment → DepartmentDefinition.SITEID →
     * AccountSiteMapping. The result comes from the requester's department site, not from a site
     * column on the request. It returns the ACCOUNTID of the AccountSiteMapping row that getRow
     * returns, or null when nothing matches.
     */
    public Long getArcWOAccountId(Long woId) throws Exception {
        Long dbAccountId = null;
        SelectQuery query = new SelectQueryImpl(Table.getTable("Arc_WorkOrder"));
        query.addJoin(new Join("Arc_WorkOrder", "UserDepartment", new String[]{"REQUESTERID"},
                        new String[]{"USERID"}, Join.INNER_JOIN));
        query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"},
                        new String[]{"DEPTID"}, Join.INNER_JOIN));
        query.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[]{"SITEID"},
                        new String[]{"SITEID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(
                Column.getColumn("Arc_WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
        query.addSelectColumn(new Column("Arc_WorkOrder", "WORKORDERID"));
        query.addSelectColumn(new Column("AccountSiteMapping", "*"));
        DataObject dataObject = DataAccessUtil.getInstance().get(query);
        if (!dataObject.isEmpty()) {
            Row accountRow = dataObject.getRow("AccountSiteMapping");
            dbAccountId = (Long) accountRow.get("ACCOUNTID");
        }
        return dbAccountId;
    }

    /**
     * Reads MAX(WORKORDERID). The aggregate column is renamed and aliased as WORKORDERID under
     * table alias WorkOrder, so the value comes back in a WorkOrder row that can be read with
     * get("WORKORDERID").
     */
    public Long getLastWoId() throws Exception {
        Long woId = null;
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        Column col = Column.getColumn("WorkOrder", "WORKORDERID");
        col = col.maximum();
        col.setColumnName("WORKORDERID");
        col.setColumnAlias("WORKORDERID");
        col.setTableAlias("WorkOrder");

        query.addSelectColumn(col);
        DataObject dataObject = DataAccessUtil.getInstance().get(query);
        if (!dataObject.isEmpty()) {
            Row woRow = dataObject.getFirstRow("WorkOrder");
            woId = (Long) woRow.get("WORKORDERID");
        }
        return woId;
    }

    /**
     * The account-level path applies only without an SCP license, with mode "E-Mail", and with
     * notify or notify + "_E-Mail" in NOTIFYLIST. That path asks MSPDeskUtil whether the
     * notification is enabled for the request's account and preferably uses the suffixed name. For
     * example, notify "X" with "X_E-Mail" in the list checks "X_E-Mail" for that account. Every
     * other case goes to the parent check. Any exception is logged and gives false.
     */
    @Override
    public boolean checkNotifyEnabled(String notify, String mode, Long woID) throws Exception {
        boolean isNotificationEnabled = false;
        List mspNotificationList = MSPDefaultConfigAction.NOTIFYLIST;
        List scpNotificationList = MSPDefaultConfigAction.MSPNOTIFYLIST;

        try {
            if (!ServiceDeskUtil.isSCPLicense() && mode.equals("E-Mail") && (mspNotificationList.contains(notify + "_E-Mail") || mspNotificationList.contains(notify))) {
                MSPDeskUtil mspUtil = MSPDeskUtil.getInstance();
                Long woAccountId = mspUtil.getWOAccountId(woID);
                if (mspNotificationList.contains(notify + "_E-Mail")) {
                     notify = notify + "_E-Mail";
                }
                isNotificationEnabled = mspUtil.isNotificationEnabled(notify, woAccountId);
                return isNotificationEnabled;
               
            }
            // On the path that reaches the parent check, an e-mail notification listed under
            // MSPNOTIFYLIST with the "_E-Mail" suffix is passed to the parent under the suffixed
            // name.
            if (scpNotificationList.contains(notify + "_E-Mail") && mode.equals("E-Mail")) {
                notify = notify + "_E-Mail";
            }
            return super.checkNotifyEnabled(notify, mode, woID);
        } catch (Exception e) {
            e.printStackTrace();
            String msg = "Exception while trying to check whether to send notification" + notify + "to the requester.";
            LOGGER.log(Level.SEVERE, msg, e);
        }
        return isNotificationEnabled;
    }

    public String getMillisInHHMM(Long timeInMillis) {
        // Worked example: 5,430,000 ms is 5430 s, which gives 1 hour with 1830 s left over, or 30
        // minutes, so the result is "1:30". Leftover seconds are dropped and minutes are
        // zero-padded, so 3,900,000 ms gives "1:05". A null argument throws on unboxing.
        long timeInSecs = timeInMillis / 1000L;
        long hours = timeInSecs / 3600;
        long secs = timeInSecs % 3600;
        long mins = secs / 60;

        return hours + ":" + String.format("%02d", mins);
    }

    /**
     * Null hours or minutes count as zero. For example, hrs=1 and mins=30 give 90 minutes, so the
     * result is 90 × 60 × 1000 = 5,400,000 ms. Both null give 0.
     */
    public Long getMilliSeconds(Long hrs, Long mins) {
        long tmins = 0L;
        if (hrs != null) {
            tmins = hrs.longValue() * 60;
        }

        if (mins != null) {
            tmins += mins.longValue();
        }
        return tmins * 60 * 1000;
    }

    /**
     * Builds the localized delivery-time text from the SLA that getServiceSLA resolves for the
     * template and site. It returns null when the template id is null, when the GlobalConfig
     * RequestFeatures/ShowSLATime value is "false" (case-insensitive), when no SLA is mapped, when
     * the SLA row is missing, or when any step throws.
     */
    public String getDeliveryTime(Long serviceTemplateId, Long siteID) {
        if (serviceTemplateId == null) {
            return null;
        }
        try {
            DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            Criteria reqF = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestFeatures", QueryConstants.EQUAL);
            Criteria param = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ShowSLATime", QueryConstants.EQUAL);
            if (!globalConfigDO.isEmpty()) {
                // Filters the cached global-config DataObject in memory. No database query is made
                // for this check, and when the row or its value is absent, delivery time is shown.
                Row globalConfigRow = globalConfigDO.getRow("GlobalConfig", reqF.and(param));
                if (globalConfigRow != null) {
                    String configuredValue = (String) globalConfigRow.get("PARAMVALUE");
                    if (configuredValue != null) {
                        if (configuredValue.equalsIgnoreCase("false")) {
                            return null;
                        }
                    }
                }
            }
            Long slaId = getServiceSLA(serviceTemplateId, siteID);
            if (slaId == null) {
                return null;
            }
            Criteria slaCr = new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaId, QueryConstants.EQUAL);
            DataObject slaDo = DataAccessUtil.getInstance().get("SLADefinition", slaCr);
            if (slaDo.isEmpty()) {
                return null;
            }
            Row slaRow = slaDo.getRow("SLADefinition");
            // The days, hours and minutes are converted with toString. A null in any of them
            // throws, and the catch block turns that into a null result.
            String days = slaRow.get("DUEBYDAYS").toString();
            String hours = slaRow.get("DUEBYHOURS").toString();
            String minutes = slaRow.get("DUEBYMINUTES").toString();
            Long userID = ServiceDeskUtil.getInstance().getUserId();
            String[] vals = new String[3];
            vals[0] = days;
            vals[1] = hours;
            vals[2] = minutes;
            // The text uses the current user's locale, and the three values fill the placeholders
            // of "sdp.requests.newrequest.deliverytime" in order: days, hours, minutes.
            Locale locale = ResourcesUtil.getInstance().getLocale(userID);
            SDResourceBundle bnd = new SDResourceBundle(locale);
            return bnd.getString("sdp.requests.newrequest.deliverytime", vals);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Convenience overload for web callers; fromAPI is false.
     */
    public TreeMap getDefaultViews(HttpServletRequest request) throws Exception{
        return getDefaultViews(request, false);
    }
    /**
     * Starts from the parent's views. Labels come from the request's bundle for web calls, and
     * otherwise from the user's locale. Sales-rep user types get only the account views, which
     * replace the parent's list. Requesters whose UserManager role allows account requests get the
     * account views merged into the parent's list.
     */
    @Override
    public TreeMap getDefaultViews(HttpServletRequest request, boolean fromAPI) throws Exception {

        SDResourceBundle bnd = null;
        Long userID = HdServiceDeskUtil.getInstance().getUserId();
        TreeMap viewList = super.getDefaultViews(request, fromAPI);
        if (request != null && !fromAPI) {
            bnd = new SDResourceBundle(request);

        } else  {
            try {
                Locale locale = ResourcesUtil.getInstance().getLocale(userID);
                bnd = new SDResourceBundle(locale);
            }
            catch(Exception ex) {ex.printStackTrace();}
        } 
        LOGGER.log(Level.FINE,"Going to get account level filters for the user::{0}",userID);
        if(ServiceDeskUtil.getInstance().isSalesRepSDUserType()) {
            return getAccountDefaultViews(bnd, userID);
        }
        
        if(UserAdminUtil.getInstance().isRequester(userID)) {
            Criteria userManagerCrit = new Criteria(Column.getColumn("UserManager", "USERID"), userID, QueryConstants.EQUAL);
            DataObject userManagerDO = DataAccessUtil.getInstance().get("UserManager", userManagerCrit);
            if(!userManagerDO.isEmpty()) {
                // Only the first UserManager row of the user is consulted for the manager role.
                Integer managerRole = (Integer) userManagerDO.getFirstValue("UserManager", "MANAGERROLE");
               
                if(canShowAccountFiltersForManagerRole(managerRole)) {
                    viewList.putAll(getAccountDefaultViews(bnd, userID));
                }
            }
        }
        
        return viewList;
    }
    /**
     * Builds the account view list in CompareImpl order. "GROUPOPT3" maps to a literal heading
     * rather than a bundle key. Every other entry is a view key mapped to its localized label.
     */
    private TreeMap getAccountDefaultViews(SDResourceBundle bnd,Long userID) throws Exception {
        TreeMap viewList = new TreeMap(new CompareImpl());
        viewList.put("GROUPOPT3", "Account Requests");
        viewList.put("Open_Account", bnd.getString("sdp.msp.requests.viewrequest.requester.accountopenrequests"));
        viewList.put("Onhold_Account", bnd.getString("sdp.msp.requests.viewrequest.requester.accountrequestsonhold"));
        viewList.put("Closed_Account", bnd.getString("sdp.msp.requests.viewrequest.requester.accountclosedrequests"));
        viewList.put("Pending_Account", bnd.getString("sdp.msp.requests.viewrequest.accountpendingrequests"));
        viewList.put("Completed_Account", bnd.getString("sdp.msp.requests.viewrequest.accountcompletedrequests"));
        viewList.put("All_Account", bnd.getString("sdp.msp.requests.viewrequest.requester.accountallrequests"));
        if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", userID)) {  // if the user is an account manager, special views for the account manager need to be provided.
            viewList = getFiltersAsTree(bnd, viewList, false);
        }
        
        return viewList;
    }

    /**
     * Adds a history diff row only when the values differ, so equal values such as "Open" → "Open"
     * record nothing. prevVal must be non-null because equals is called on it.
     */
    public void insertHistoryDiffRow(DataObject dobj, Object historyId, String column, String prevVal, String currVal) throws Exception {
        if (!prevVal.equals(currVal)) {
            dobj.addRow(createHistoryDiffRow(historyId, column, prevVal, currVal));
        }
    }

    /**
     * Returns the REQUESTERID stored on the WorkOrder row with the given id.
     */
    public Long getUserIDFromWorkorder(Long requestId) throws Exception {
        Criteria cri = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestId, QueryConstants.EQUAL);
        Long userId = (Long) DBUtilities.getInstance().getResultObject("WorkOrder", cri, "REQUESTERID");
        return userId;
    }

    public Long getSiteGroupModelTimestamp() throws Exception {
        return MSPDeskUtil.getInstance().getSiteGroupModelTimestamp();
    }

    /**
     * Does nothing when sites are disabled. Otherwise it sets the shared flag, then lists the
     * sites of the request's account that the logged-in user may see and stores them as
     * "siteArrayList" with 0 as the default entry. woIDStr must be numeric, or the Long
     * constructor throws NumberFormatException.
     */
    public void setSitesListInRequest(HttpServletRequest request, String woIDStr, Long loggedUserID) throws Exception {
        if (!HdServiceDeskUtil.getInstance().isSiteEnabled()) {
            return;
        }
        
        Long woID = new Long(woIDStr);
        setSharedDetailsInRequest(request, woID, null);
        Long woAccountId = MSPFactory.getMSPDeskUtil().getWOAccountId(woID);
        Map sites = MSPFactory.getAccountUtil().getSitesForAccount(woAccountId, loggedUserID);
        HdServiceDeskUtil.getAsArrayListWithDefault(sites, request, "siteArrayList", Long.valueOf(0L));
    }

    /**
     * Sets request attribute "isSharedRequest". The value is true only when the user lacks direct
     * access to the request but appears on its share list. A null woId, or any failure during the
     * check, leaves it false.
     */
    public void setSharedDetailsInRequest(HttpServletRequest request,Long woId,String mode) throws Exception {
        boolean isShared=false;
        try {
            if(woId != null) {

                // considerShared is false, so this check reflects direct access only. The share
                // list is consulted separately below.
                boolean normalRequest = checkUserAccessPersmission(woId,getWorkOrderPersonality(woId),mode,false); 
                if(!normalRequest) {
                    isShared=WorkOrderUtil.getInstance().checkSharedList(woId, ServiceDeskUtil.getInstance().getUserId());
                }

            }

        }catch(Exception e) {
            LOGGER.log(Level.SEVERE,"Unable to check shared status of the workorder {0}. Setting is shared request as false",woId);
            e.printStackTrace();
        }

        request.setAttribute("isSharedRequest", isShared);

    }
    /**
     * Passes null request-type flags, so only a change of service id can trigger the worklog
     * update.
     */
    public void handleWorklogMetaForServiceChange(Long workorderId, Long oldServiceId, Long newServiceId) throws Exception
    {
        handleWorklogMetaForServiceChange(workorderId, oldServiceId, newServiceId, null, null);
    }

    /**
     * Updates worklog billing metadata when the service changed (old id non-null and different
     * from the new id) or when both request-type flags are given and differ. For example, old 4
     * and new 4 with flags true/false still runs, while old null with null flags does nothing. The
     * metadata for the old service is removed before addOrUpdateWorklogsMeta rebuilds it from the
     * same charges DataObject.
     */
    public void handleWorklogMetaForServiceChange(Long workorderId, Long oldServiceId, Long newServiceId, Boolean isServiceRequestBefore, Boolean isServiceRequestAfter) throws Exception
    {
        if ((oldServiceId != null && !oldServiceId.equals(newServiceId)) || (isServiceRequestBefore != null && isServiceRequestAfter != null && !isServiceRequestBefore.equals(isServiceRequestAfter)))
        {
            DataObject chargesDO = MSPBillingUtil.getInstance().getRequestChargesDO(workorderId);
            MSPBillingUtil.getInstance().removeWorklogsMeta(workorderId, chargesDO, oldServiceId, null, isServiceRequestBefore);
            MSPBillingUtil.getInstance().addOrUpdateWorklogsMeta(chargesDO, workorderId);
        }
    }  
    /**
     * Puts a user into the site's "General" department. It inserts a UserDepartment row plus the
     * CMDB relationships for the user's CI, then moves the user's CI table entries to that
     * department's site. Both ids must be numeric strings, and getDepartmentId must find the
     * department, or the Long conversion of a null department id throws.
     */
    public void assignUserToSite(String userID, String siteId) throws Exception {
        String deptId = getDepartmentId(siteId);
        DataObject userDeptDO = ResourcesUtil.getInstance().constructDataObject();
        Row userDeptRow = new Row("UserDepartment");
        userDeptRow.set("DEPTID", new Long(deptId));
        userDeptRow.set("USERID",Long.parseLong(userID));
        userDeptDO.addRow(userDeptRow);
        Long userCIId = CMDBUtil.getInstance().getCIIDForUser(Long.parseLong(userID));
        userDeptDO = CMDBUtil.getInstance().addUserDeptRelationships(userDeptDO, new Long(deptId), userCIId);
        
        LOGGER.log(Level.FINE, "The DataObject to insert UserDepartment" + userDeptDO);
        ResourcesUtil.getInstance().add(userDeptDO);
        Object[] userIDobj = {userID};
        MSPCMDBUtil.getInstance().updateCITablesSiteIdForUserDeptChange(userIDobj, deptId);
        LOGGER.log(Level.INFO, "User {0} is assigned to the Department {1} in Site {2} successfully", new Object[]{userID, deptId, siteId});
    }

    /**
     * Looks up the department named "General" in the site and returns its DEPTID as a string. When
     * no row matches or any step throws, the error is logged and null is returned.
     */
    public String getDepartmentId(String siteId) {

        try {
            SelectQuery deptQuery = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
            Criteria cr = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL);
            cr = cr.and(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), "General", QueryConstants.EQUAL));
            deptQuery.setCriteria(cr);
            deptQuery.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
            DataObject deptDO = DataAccessUtil.getInstance().get(deptQuery);
            Row deptRow =  deptDO.getFirstRow("DepartmentDefinition");
            return deptRow.get("DEPTID").toString();
        }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured in obtaining department Id" + e);
        }    
        return null;
        
    }
    
    /**
     * Treats an address as a system mail id when the parent says so or when any account has it
     * configured as its support e-mail id.
     */
    @Override
    public boolean checkIfSystemMailId(String emailid) throws Exception {
        if (super.checkIfSystemMailId(emailid)) {
            return true;
        } else {
            Long accountId = AccountUtil.getInstance().getAccountForSupportEmailId(emailid);
            if (accountId != null) {
                LOGGER.log(Level.INFO, "Email id : {0} is configured as support email id for account id {1} ", new Object[]{emailid, accountId});
                return true;
            }else {
                return false;
            }
            
        }
    }
    /**
     * Returns true only when the request's WorkOrderStates row carries the status id of the status
     * named "Closed".
     */
    @Override
    public Boolean isWorkOrderClosed(Long requestID) throws Exception {
        Long statClosed = HdServiceDeskUtil.getInstance().getStatusID("Closed");
        SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
        sqImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        Criteria criteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), requestID, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), statClosed, QueryConstants.EQUAL));
        sqImpl.setCriteria(criteria);
        DataObject woDO = DataAccessUtil.getInstance().get(sqImpl);
        if (woDO.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Replaces REQUESTERNAME in the given table with the name that getRequesterNameWithVIPIcon
     * builds from the ISVIPUSER flag. The table is changed in place.
     */
    public void getVipIconForMSP(Hashtable woHash, Long userId) throws Exception {
        String reqstrName = UserAdminUtil.getInstance().getRequesterNameWithVIPIcon((String) woHash.get("REQUESTERNAME"), (Boolean) woHash.get("ISVIPUSER"));
        woHash.put("REQUESTERNAME", reqstrName);
    }

    /**
     * Trashes the request through the parent first. It then releases its consumed billing units
     * under the DELETE action and removes its worklog metadata. Any failure is logged and not
     * rethrown, so the caller cannot tell whether the billing steps ran.
     */
    @Override
    public void deleteToTrash(Long woID) {

        try {
            super.deleteToTrash(woID);
            MSPBillingUtil.getInstance().removeConsumedUnitsForRequest(woID, MSPBillingUtilStub.ActionOnWorkOrder.DELETE);
            DataObject chargesDO = MSPBillingUtil.getInstance().getRequestChargesDO(woID);
            MSPBillingUtil.getInstance().removeWorklogsMeta(woID, chargesDO);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while removing consumed units on moving to trash" + e);
            e.printStackTrace();
        }
    }

   /**
    * Mirrors deleteToTrash: the parent restores the request first, then consumed units are added
    * back under the RESTORE action and worklog metadata is rebuilt. Failures are logged and
    * swallowed.
    */
   @Override
    public void restoreWorkorder(Long woID) {
        try {
            super.restoreWorkorder(woID);
            MSPBillingUtil.getInstance().addConsumedUnitsForRequest(woID, MSPBillingUtilStub.ActionOnWorkOrder.RESTORE);
            DataObject chargesDO = MSPBillingUtil.getInstance().getRequestChargesDO(woID);
            MSPBillingUtil.getInstance().addOrUpdateWorklogsMeta(chargesDO, woID);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while adding consumed units on restoring from trash" + e);
            e.printStackTrace();
        }
    }

    /**
     * The contract depends only on the account: its default contract is returned whatever the woDO
     * contains.
     */
    protected Long getContractIDToApplyForRequestInBR(DataObject woDO, Long accountID) throws Exception {
        return MSPBillingUtil.getInstance().getDefaultContId(accountID);
    }

    /**
     * Trims account-related columns from the parent's filter map. The map's values are localized
     * labels, so the matching uses the text in the given locale. The Account column is removed for
     * account managers. Contract name and billing status are removed when the user may not view
     * billing contracts. Sub-account, industry and account time zone are always removed when
     * present.
     */
    @Override
    public HashMap getColumnDetailsForFilter(Integer moduleId, Locale locale) throws Exception {
        HashMap hash = super.getColumnDetailsForFilter(moduleId, locale);
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(locale);
        String account = bnd.getString("sdp.msp.common.account");
        String contractName = bnd.getString("msp.contract.name");
        String billingStatus = bnd.getString("msp.billing.status");
        String subAccount = bnd.getString("msp.report.subaccount");
        String industry = bnd.getString("msp.report.industry");
        String accTimeZone = bnd.getString("sdp.msp.account.timezone");
        // Skips the scan entirely when none of the six labels occurs among the map's values.
        if (hash.containsValue(account) || hash.containsValue(contractName) || hash.containsValue(billingStatus) || hash.containsValue(subAccount) || hash.containsValue(industry) || hash.containsValue(accTimeZone)) {

            Iterator iter = hash.keySet().iterator();
            while (iter.hasNext()) {
                String temp = (String) iter.next();
                if (hash.get(temp).equals(account)) {
                    if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
                        // Removal goes through the iterator, which keeps the keySet iteration
                        // valid while entries are dropped.
                        iter.remove();
                        continue;
                    }
                } else if (hash.get(temp).equals(contractName) || hash.get(temp).equals(billingStatus)) {
                    if (!MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract()) {
                        iter.remove();
                        continue;
                    }
                } else if (hash.get(temp).equals(subAccount) || hash.get(temp).equals(industry) || hash.get(temp).equals(accTimeZone)) {
                    iter.remove();
                }
            }
        }
        return hash;
    }

    /**
     * Narrows the parent's share check for requesters: a shared request stays visible only when it
     * belongs to the requester's own account. For example, a requester in account 3 shared on a
     * request of account 5 gets false. Any exception, such as a requester without an account,
     * gives false.
     */
    @Override
    public boolean checkSharedList(Long woID, Long userID) {
        boolean checkShare=false;
        try {
            checkShare= super.checkSharedList(woID, userID);
        if(checkShare && "Requester".equals(ServiceDeskUtil.getInstance().getUserType(userID))) {
            Long reqAcc = AccountUtil.getInstance().getRequesterAccount(userID);
            Long woAcc = MSPDeskUtil.getInstance().getWOAccountId(woID);
            if(!reqAcc.equals(woAcc)) {
                checkShare = false;
            }
        }
        }catch(Exception ex) {
            checkShare = false;
            LOGGER.log( Level.SEVERE,"Exception while checking shared request list:",ex);
        }
        return checkShare;
    }

    /**
     * Outside SCP, requesters get an extra SITEID IN filter on aliasTable covering every site of
     * their account, ANDed onto the parent's criteria. If a step throws, the exception is logged
     * and the criteria built up to that point is returned.
     */
    @Override
    public Criteria getShareRequestCriteria(Long userID, String aliasTable, Boolean fromListView) {
        Criteria woCriteria=null;
        try {
            woCriteria = super.getShareRequestCriteria(userID, aliasTable, fromListView);
        if(!ServiceDeskUtil.isSCPLicense() && "Requester".equals(ServiceDeskUtil.getInstance().getUserType(userID))) {
            Long reqAcc = AccountUtil.getInstance().getRequesterAccount(userID);
            Criteria siteCrit = new Criteria(Column.getColumn(aliasTable, "SITEID"),AccountUtil.getInstance().getSitesForAccount(reqAcc).keySet().toArray(),QueryConstants.IN);
            woCriteria = woCriteria.and(siteCrit);
        }
        }catch(Exception ex) {
            LOGGER.log( Level.SEVERE,"Exception while getting share request criteria:",ex);
        }
        return woCriteria;
    }

    /**
     * Returns COMPLETEDTIME of the request, or null when the request is not found or has no
     * completion time.
     */
    public Long getWOCompletedTime(Long woID) throws Exception{
        SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "COMPLETEDTIME"));
        Criteria crit = new Criteria(new Column("WorkOrder", "WORKORDERID"),woID,QueryConstants.EQUAL);
        sq.setCriteria(crit);
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        Long completedTime = null;
        if(!dobj.isEmpty()){
            completedTime = (Long) dobj.getRow("WorkOrder").get("COMPLETEDTIME");
        }
        return completedTime;
    }

    /**
     * Turns ACCOUNTID and CONTRACTID values into names, and gives the "none" label for null. An
     * ACCOUNTID value is cast to String before parsing, whereas a CONTRACTID value is parsed from
     * toString. Every other column goes to the parent.
     */
    @Override
    public String resolveColumnValue(SDResourceBundle bundle, String columnName, Object value, HttpServletRequest request)throws Exception {
        if(columnName.equals("ACCOUNTID")) {
            if (value != null) {
                return AccountUtil.getInstance().getAccountName(new Long((String) value));
            } else {
                return bundle.getString("sdp.admin.requesterDef.none");
            }            
        } else if (columnName.equals("CONTRACTID")) {
                if (value != null) {
                    Long contractId = Long.parseLong(value.toString());
                    return MSPBillingUtil.getInstance().getContractNameFromContractId(contractId);
                }else {
                    return bundle.getString("sdp.admin.requesterDef.none");
                }
            }
        return super.resolveColumnValue(bundle, columnName, value, request);
    }

    /**
     * Matches the exact spelling "AccountId". Other columns, including "ACCOUNTID", use the
     * parent's label.
     */
    @Override
    public String resolveColumnName(SDResourceBundle bundle, String columnName, Long serviceTemplateId) throws Exception {
        String resultStr = "";
        if(columnName.equals("AccountId")) {
            resultStr = bundle.getString("sdp.admin.account.accountName");
        }
        else {
            resultStr = super.resolveColumnName(bundle, columnName, serviceTemplateId);
        }
        return resultStr;
    }

    /**
     * Adds a missing entry for a plain request template. The name is filled in when the id is
     * non-null, non-zero, not a catalog template, not the default template, and not already in the
     * parent's table.
     */
    @Override
    public Hashtable templateDefinition(Long tmplId) throws Exception {
        Hashtable hash = super.templateDefinition(tmplId); 
        if(tmplId != null && tmplId.longValue()!= 0L && !ServiceCatalogUtil.getInstance().isCatalogTemplate(tmplId) && hash.get(tmplId) == null && !tmplId.equals(WOTemplateUtil.getInstance().getDefaultTemplateID())) {
            hash.put(tmplId, MSPWOTemplateUtil.getInstance().getTemplateName(tmplId));
        }
        return hash;
    }

    /**
     * After the parent succeeds, copies the request's ACCOUNTID into the "WOProp" table stored on
     * the request. When no DataObject is passed, the request's personality is loaded. A mapping
     * row with a null account leaves WOProp unchanged.
     */
    @Override
    public boolean setRequestFormValues(Long woID, HttpServletRequest request, DataObject woDO) throws Exception {
        
        LOGGER.log(Level.FINE, "The DO IS {0} ", woDO);
        boolean result = super.setRequestFormValues(woID, request, woDO);
        if (result) {
            if (woDO == null) {
                woDO = getWorkOrderPersonality(woID);
            }
            Long accountId = null;
            LOGGER.log(Level.FINE, "The DO IS {0} ", woDO);
            if (woDO.containsTable("WorkOrderAccountMapping")) {
                Row woRow = woDO.getRow("WorkOrderAccountMapping");
                accountId = (Long) woRow.get("ACCOUNTID");
                if (accountId != null) {
                    Hashtable woHash = (Hashtable) request.getAttribute("WOProp");
                    woHash.put("ACCOUNTID", accountId);
                    request.setAttribute("WOProp", woHash);
                }
            }
        }
        return result;
    }

    
    /**
     * The account is taken from the form. A null or 0 account becomes null under an SCP license,
     * and otherwise becomes the account of the base row's SITEID. For example, form account 0 with
     * site 12 in account 4 maps the request to account 4. The work-order id comes from the base
     * row when that table is present.
     */
    public DataObject addWorkOrderAccountMapping(WorkOrderForm form, DataObject woDO, String baseTableName, String mappingTableName, boolean isUpdate) throws Exception {
        LOGGER.log(Level.FINE, "inside addWorkOrderAccountMapping");
        Long accountId = form.getAccountID();
        if (accountId == null || accountId == 0l) {
            if (ServiceDeskUtil.isSCPLicense()) {
                accountId = null;
            } else {
                Row woRow = woDO.getRow(baseTableName);
                Long siteId = (Long) woRow.get("SITEID");
                LOGGER.log(Level.FINE, "inside addWorkOrderAccountMapping {0}", siteId);
                accountId = AccountUtil.getInstance().getAccountForSite(siteId);
            }
        }
        LOGGER.log(Level.FINE, "The account id is : " + accountId);
        Object woId = null;
        if (woDO.containsTable(baseTableName)) {
            Row woRow = woDO.getRow(baseTableName);
            woId = woRow.get("WORKORDERID");

        }
        return addWorkOrderAccountMapping(woId, accountId, woDO, baseTableName, mappingTableName, isUpdate);
    }

    
    /**
     * Copies the account mapping from the old DataObject into the new one for the new WORKORDERID.
     * The account is null when the old object has no mapping. Only the new DataObject is changed,
     * and it is returned.
     */
    public DataObject addWorkOrderAccountMapping(DataObject oldWODO,DataObject newWODO) throws Exception {
        Object woId = null;
        Long accountId = null;
        if (oldWODO.containsTable("WorkOrderAccountMapping")) {
            Row accRow = oldWODO.getRow("WorkOrderAccountMapping");
            accountId = (Long) accRow.get("ACCOUNTID");

        }
        if ( newWODO.containsTable("WorkOrder")) {
            Row woRow = newWODO.getRow("WorkOrder");
            woId = woRow.get("WORKORDERID");

        }
        addWorkOrderAccountMapping(woId, accountId,newWODO, "WorkOrder", "WorkOrderAccountMapping", false);
        return newWODO;
    }

    /**
     * The isUpdate argument is overwritten. Whether the row is updated or added depends only on
     * whether woDO already holds a row of mappingTableName, and only the row that getRow returns
     * is changed. The change is made in woDO, not written to the database.
     */
    protected DataObject addWorkOrderAccountMapping(Object woId, Long accountId, DataObject woDO, String baseTableName, String mappingTableName, boolean isUpdate) throws Exception {
        Row woAccMapping = woDO.getRow(mappingTableName);
        isUpdate = true;
        if (woAccMapping == null) {
            woAccMapping = new Row(mappingTableName);
            isUpdate = false;
        }
        woAccMapping.set("WORKORDERID", woId);
        woAccMapping.set("ACCOUNTID", accountId);
        if (isUpdate) {
            woDO.updateRow(woAccMapping);
        } else {
            woDO.addRow(woAccMapping);
        }
        LOGGER.log(Level.INFO, "The mapping added is: woid - {0}, accountid - {1} ", new Object[]{woId, accountId});
        return woDO;
    }

    

    /**
     * Resolves the account in this order: the form, then the per-thread account, then the account
     * of the form's site when the result is still null or 0. A NumberFormatException from the
     * thread-local read is logged and the next source is tried. The returned user id is either
     * existing or newly created.
     */
    public String checkForUser(Long userID, String userName, WorkOrderForm form) throws Exception {
        Long accountId = null;
        if (form.getAccountID()!= null) {
            accountId = form.getAccountID();
        } else {
            try {
                accountId = MSPThreadLocal.getAccountId();
            } catch (NumberFormatException nfe) {
                LOGGER.log(Level.INFO, "Exception when trying to get Account ID from thread local", nfe);
            }
        }
        if ((accountId == null || accountId == 0) && form.getSiteID() != null) {
            Long siteId = new Long(form.getSiteID());
            accountId = AccountUtil.getInstance().getAccountForSite(siteId);
        }
        LOGGER.info("ACCOUNTID:" + accountId);
        Long newUserID = checkForUser(userID, userName, form.getSiteID()==null?null:Long.valueOf(form.getSiteID()), accountId);
        return newUserID.toString();
    }

    /**
     * Uses the account of the given site.
     */
    public String checkForUser(Long userID, String userName, Long siteID) throws Exception {
            return checkForUser(userID, userName, siteID, AccountUtil.getInstance().getAccountForSite(siteID)).toString();
    }

    /**
     * Reuses an existing user with this name in the site or account. Failing that, an anonymized
     * userID is kept as it is. Otherwise a requester is created with {"account":{"id":A}}, plus
     * {"department":{"id":D}} for the account's default department outside SCP. For example,
     * account 7 adds account 7 and its default department, while a null or 0 account sets
     * "account" to JSONObject.NULL.
     */
    protected Long checkForUser(Long userID, String userName, Long siteId, Long accountId) throws Exception {
        Long newUserID = MSPDeskUtil.getInstance().getUserIdForUserNameSite(userID, userName, siteId, accountId);
        if (newUserID == null) {
            if (userID != null && !PIIUtil.getInstance().getUserDeletionPropertiesDOForUser(userID).isEmpty()) {
                LOGGER.info("Update request created by/for an Anonymized user");
                return userID;
            }
            JSONObject userInputData = new JSONObject();
            if (accountId != null && accountId != 0) {
                JSONObject accountJSON = new JSONObject();
                accountJSON.put("id", accountId);
                userInputData.put("account", accountJSON);
                if (!ServiceDeskUtil.isSCPLicense()) {
                    Long defaultDeptID = MSPDeskUtil.getInstance().getDefaultDepartmentForAccount(accountId);
                    JSONObject deptJSON = new JSONObject();
                    deptJSON.put("id", defaultDeptID);
                    userInputData.put("department", deptJSON);
                }
            } else {
                userInputData.put("account", JSONObject.NULL);
            }

            newUserID = HdServiceDeskUtil.getInstance().addNewUser(userName, null, "request", siteId, userInputData);
            LOGGER.log(Level.INFO, "User created with User ID {0} and Account ID {1}", new Object[]{newUserID, accountId});
        }
        return newUserID;

    }

    /**
     * Only leaf criteria, which have no left or right part, reach the two special cases. A
     * null-valued AccountDefinition.POCID test becomes a check of whether the requester is the
     * account's point of contact. Any test on AccountAdditionalFields becomes an account-field
     * lookup. Compound criteria and every other leaf use the parent logic.
     */
    @Override
    protected boolean isTableRowPresentForCriteria(DataObject dataObject, Criteria criteria, String tableName) throws Exception {
        Criteria lc = criteria.getLeftCriteria(), rc = criteria.getRightCriteria();
        if (lc == null && rc == null) {
            Object value = criteria.getValue();
            String columnName = criteria.getColumn().getColumnName();
            if (value == null && tableName.equals("AccountDefinition") && columnName.equals("POCID")) {
                return isRequesterPOC(dataObject, criteria);
            }
            if(tableName!= null && tableName.equalsIgnoreCase("AccountAdditionalFields")) {
                return isAccountUDFMatches(dataObject,criteria);
            }
        }
        
        return super.isTableRowPresentForCriteria(dataObject, criteria, tableName);
    }
   
    /**
     * Uses the criterion's comparator against the requester. With AccountDefinition loaded, the
     * row's POCID is compared in memory. Otherwise the point of contact of the requester's account
     * is looked up. For example, requester 15 with contact 15 gives true under EQUAL and false
     * under NOT_EQUAL. Other comparators, or no account, give false.
     */
    public boolean isRequesterPOC(DataObject dataObject, Criteria criteria) throws Exception {
        Long requesterID = (Long) dataObject.getFirstValue("WorkOrder", "REQUESTERID");
        int comp = criteria.getComparator();
        if (dataObject.containsTable("AccountDefinition")) {
            Criteria crit = new Criteria(Column.getColumn("AccountDefinition", "POCID"), requesterID, comp);
            return dataObject.getRow("AccountDefinition", crit) != null;
        } else {
            Long accId = MSPFactory.getAccountUtil().getRequesterAccount(requesterID);
            if (accId != null) {
                Long pocId = AccountUtil.getInstance().getPointOfContactForAccount(accId);
                if((requesterID.equals(pocId) && comp == QueryConstants.EQUAL) || (!requesterID.equals(pocId) && comp == QueryConstants.NOT_EQUAL)) return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 instead of null when the request has no category.
     */
    private Long getWorkOrderCategory(Long workOrderId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), workOrderId, QueryConstants.EQUAL);
        Long categoryId = (Long) DBUtilities.getInstance().getResultObject("WorkOrderStates", crit, "CATEGORYID");
        if (categoryId == null) {
            return 0L;
        }
        return categoryId;
    }
    
    /**
     * Does nothing for a null or empty list. Otherwise it unlinks the assets, decrements each
     * asset's request count, and records CI_DETACHED history with the ids joined by commas, so
     * [11, 12] is stored as "11,12". A failure while writing history is logged, and the unlinking
     * still stands.
     */
    private void removeAssetsForWorkOrder(Long requestId, List<Long> assetIds) throws Exception {
        if (assetIds != null && !assetIds.isEmpty()) {
            MSPWorkOrderToCIUtil.getInstance().removeAssetsForWorkOrder(requestId, assetIds);
		Long[] assetIdsArr = assetIds.toArray(new Long[0]);
		MSPHdCMDBUtil.getInstance().decrementCount(assetIdsArr, "Request");
            try {
                DataObject historyDO = addWOHistory(ServiceDeskUtil.getInstance().getUserId(), requestId, "CI_DETACHED");
                if (historyDO != null && !historyDO.isEmpty()) {
                    Long historyId = (Long) historyDO.getFirstValue("WorkOrderHistory", "HISTORYID");
                    String historyDiffValue = StringUtils.join(assetIds, ',');
                    addWOHistoryDiff(historyId, "CIID", historyDiffValue);
                } 
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while trying to add history for removing the Assets of a Work Order", e);
            }
            LOGGER.log(Level.FINE, "Asset IDs {0} have been disassociated from the Request {1}", new Object[]{assetIdsArr, requestId});
        }
    }
    
    /**
     * Detaches the request from a linked change, a causing change, a problem and a project, and
     * from purchase requests when a site id is given. Each lookup reads a single associated id,
     * and each detach runs only when that id is non-null.
     */
    public void clearWorkOrderAssociations(Long woId, Long siteId) throws Exception {
        String workOrderIdStr = woId.toString();
        String associatedId = null;
        String[] incidents = {workOrderIdStr};
        LOGGER.info("Work Order undergoing association clearance:" + workOrderIdStr);
        
        associatedId = DBUtilities.getInstance().getSingleValueForField("IncidentToChangeMapping", "WORKORDERID", workOrderIdStr, "CHANGEID");
        LOGGER.info("Changes associated to Incident requestId:"+associatedId);
        if(associatedId != null) {
            CMPlanningReview.getInstance().dissociateIncidentsFromChange(associatedId, incidents, ServiceDeskUtil.getInstance().getUserId(), "change");
        }
        
        associatedId = DBUtilities.getInstance().getSingleValueForField("IncidentCausedByChange", "WORKORDERID", workOrderIdStr, "CHANGEID");
        LOGGER.info("Incident caused by Change requestId:"+associatedId);
        if(associatedId != null) {
            CMPlanningReview.getInstance().dissociateIncidentsFromChange(associatedId, incidents, ServiceDeskUtil.getInstance().getUserId(), "causedbychange");
        }
        
        associatedId = DBUtilities.getInstance().getSingleValueForField("ProblemToIncidentMapping", "WORKORDERID", workOrderIdStr, "PROBLEMID");
        LOGGER.info("Problems associated to Incident requestId:"+associatedId);
        if(associatedId != null) {
            ProblemManagementUtil.getInstance().dissociateIncidentsFromProblem(associatedId, incidents, ServiceDeskUtil.getInstance().getUserId());
        }
        
        associatedId = DBUtilities.getInstance().getSingleValueForField("WOToProjects", "WORKORDERID", workOrderIdStr, "PROJECTID");
        LOGGER.info("Projects associated to Incident requestId:"+associatedId);
        if(associatedId != null) {
            ProjectRequestAssociationUtil.getInstance().disassociateProjectToRequestInDB(Long.valueOf(associatedId), new Long[]{woId});
        }
        
        if(siteId != null){
            new PurchaseRequestFactory().dissociatePRsFromSR(woId, siteId);
        }else{
            LOGGER.info("Site ID is null whe trying to clear PurchaseRequest association and so not clearing it");
        }
    }
    /**
     * Propagates the account chage to the work order task
     * @param workOrderId
     * @param accountId 
     * @param oldAccountId 
     * @throws java.lang.Exception 
     */
    public void updateWorkOrderAssociatedTaskAccount(Long workOrderId,Long accountId,Long oldAccountId) throws Exception{
        // Three cases. With both accounts given, one UPDATE sets ACCOUNTID on every
        // TaskAccountMapping row whose TASKID is in the request's task subquery. With no new
        // account, those mapping rows are deleted. With only a new account, one mapping row per
        // task is inserted. For example, old 3 → new 8 updates, null → 8 inserts, and 3 → null
        // deletes.
        SelectQueryImpl taskListSql = new SelectQueryImpl(Table.getTable("WorkOrderToTaskDetails"));
        Criteria taskListCrit = new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), workOrderId, QueryConstants.EQUAL);
        taskListSql.setCriteria(taskListCrit);
        taskListSql.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "TASKID"));
        if(accountId!=null && oldAccountId!=null){
            // Update the account in the task
            DerivedColumn column = new DerivedColumn("TASKID",taskListSql) ; 
            UpdateQueryImpl upSql = new UpdateQueryImpl("TaskAccountMapping"); 
            Criteria crit = new Criteria(Column.getColumn("TaskAccountMapping", "TASKID"), column, QueryConstants.IN); 
            upSql.setCriteria(crit); 
            upSql.setUpdateColumn("ACCOUNTID", accountId); 
            ResourcesUtil.getInstance().update(upSql); 
        }else if(accountId==null){
            // Remove account mapping from task 
            DerivedColumn column = new DerivedColumn("TASKID",taskListSql) ; 
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("TaskAccountMapping", "TASKID"), column, QueryConstants.IN));
        }else{
            // Add the account mapping for each task of the work order
            taskListSql.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"));
            DataObject woToTaskObj = DataAccessUtil.getInstance().get(taskListSql);
            
            if (!woToTaskObj.isEmpty()) {
                DataObject taskAccMapDO = ResourcesUtil.getInstance().constructDataObject();
                Iterator it = woToTaskObj.getRows("WorkOrderToTaskDetails");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    Long taskID = (Long) row.get("TASKID");
                    Row taskAccRow = new Row("TaskAccountMapping");
                    taskAccRow.set("TASKID", taskID);
                    taskAccRow.set("ACCOUNTID", accountId);
                    taskAccMapDO.addRow(taskAccRow);
                }
                ResourcesUtil.getInstance().add(taskAccMapDO);
            }
        }
        LOGGER.log(Level.INFO, "Tasks of work order ID {0} moved to Account ID {1}", new Object[]{workOrderId, accountId});
    }
    public void handleSharedRequestForAccountChange(Long workOrderId) throws Exception{
        //We are deleting the shared entries in the WO share list
        SelectQuery shareTablesSQL = getShareTablesSQL(false, false);
        
        Criteria woCrit = new Criteria(Column.getColumn("WO_Share_List", "WORKORDERID"), workOrderId, QueryConstants.EQUAL);
        
        shareTablesSQL.setCriteria(woCrit);
        
        DataObject shareTablesDO = DataAccessUtil.getInstance().get(shareTablesSQL);
        ArrayList shareIDsToDelete = new ArrayList();
        
        //Collect the share ids to delete
        Row itrRow = null;
        Long shareId = null;
        
        Iterator itr = shareTablesDO.getRows("User_Share_List");
        while(itr.hasNext()){
            itrRow = (Row) itr.next();
            shareId = (Long) itrRow.get("SHAREID");
            shareIDsToDelete.add(shareId);
        }
        itr = shareTablesDO.getRows("Department_Share_List");
        while(itr.hasNext()){
            itrRow = (Row) itr.next();
            shareId = (Long) itrRow.get("SHAREID");
            shareIDsToDelete.add(shareId);
        }
        itr = shareTablesDO.getRows("Site_Share_List");
        while(itr.hasNext()){
            itrRow = (Row) itr.next();
            shareId = (Long) itrRow.get("SHAREID");
            shareIDsToDelete.add(shareId);
        }
        Criteria deleteShareCrit = new Criteria(Column.getColumn("WO_Share_List", "SHAREID"),shareIDsToDelete.toArray(), QueryConstants.IN);
        ResourcesUtil.getInstance().delete(deleteShareCrit);
    }
/**
 * Clears the associations of a work order
 * @param workOrderId
 * @param oldWoAccountId
 * @param newWoAccountId
 * @param newSiteId
 * @throws java.lang.Exception
 */
   public void handleWOUponAccountChange(Long workOrderId,Long oldWoAccountId,Long newWoAccountId, Long newSiteId) throws Exception{       
        // Passes a null old service id on to the full version.
        handleWOUponAccountChange(workOrderId, oldWoAccountId, newWoAccountId, newSiteId, null);
    }

    /**
     * Does nothing unless the new account is non-null and differs from the old one. The billing
     * contract is handled first, then associations are cleared, task accounts are updated and
     * share entries are removed. If any step throws, the error is logged and the remaining steps
     * are skipped.
     */
    public void handleWOUponAccountChange(Long workOrderId, Long oldWoAccountId, Long newWoAccountId, Long newSiteId, Long oldServiceId) throws Exception {
        LOGGER.log(Level.FINE,"Work Order ID {0} account changed from old Account:{1} to new Account:{2}", new Object[]{workOrderId,oldWoAccountId,newWoAccountId});
        if(isWorkOrderAccountChanged(oldWoAccountId, newWoAccountId)){
            try {
                MSPBillingUtil.getInstance().handleRequestContractForAccountChange(workOrderId,oldWoAccountId,newWoAccountId,oldServiceId );
                
                clearWorkOrderAssociations(workOrderId, newSiteId);
                updateWorkOrderAssociatedTaskAccount(workOrderId,newWoAccountId,oldWoAccountId);

                handleSharedRequestForAccountChange(workOrderId);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception while trying to handle associations of a Work Order", e);
            }
        }
    }

    /**
     * True only when the new account is non-null and differs from the old. For example, null → 5
     * is a change, while 5 → null and 5 → 5 are not.
     */
    protected boolean isWorkOrderAccountChanged(Long oldWoAccountId,Long newWoAccountId){
        if(newWoAccountId != null && !(newWoAccountId.equals(oldWoAccountId))){
            return true;
        }
        return false;
    }

    /**
     * With SLA by service plan enabled, contract id 0 is passed to the plan lookup and siteID is
     * not consulted. Otherwise the SLAs for the site are returned.
     */
    public DataObject getSLADO(Long siteID,DataObject woDo) throws Exception {
        LOGGER.log(Level.FINE,"Inside MSPWorkOrderUtil getSLADO::: "+woDo);
        if(MSPDeskUtil.getInstance().isSLAbyServicePlanEnabled()) {
            LOGGER.log(Level.INFO,"Inside MSPWorkOrderUtil getSLADO::: serviceplan flow");
            Long contractId = 0L;
            return getSLADOForContract(contractId);
        } else {
            return getSLADO(siteID);
        }
    }

    /**
     * Adds non-deleted and non-service-SLA filters to the plan query and sorts by ORDERID with the
     * second SortColumn argument set to true.
     */
    public DataObject getSLADOForContract(Long contractId) throws Exception {
        SelectQueryImpl sql = createSLASelectQueryForContract(contractId);
        sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("SLADefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL)));
        sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), Boolean.FALSE, QueryConstants.EQUAL)));
        SortColumn sc = new SortColumn(Column.getColumn("SLADefinition", "ORDERID"), true);
        sql.addSortColumn(sc);
        DataObject slaDO = DataAccessUtil.getInstance().get(sql);
        return slaDO;
    }

    /**
     * Starts from the SLA query built with a null site and left-joins the SLAs to their service
     * plans. An ACTIVE contract restricts the plans to those of that contract, while any other
     * status uses the plan with ISDEFAULT "true". setCriteria replaces any criteria already on the
     * base query.
     */
    private SelectQueryImpl createSLASelectQueryForContract(Long contractId) throws Exception{
        Long slaSiteID = null;
        String conStatus = MSPBillingUtil.getInstance().getContractStatus(contractId);
        SelectQueryImpl sqi = createSLASelectQuery(slaSiteID);
        String[] slaIdColumns = {"SLAID"};
        Join servicePlanMappingJoin = new Join("SLADefinition", "SLAServicePlanMapping", slaIdColumns, slaIdColumns, Join.LEFT_JOIN);
        sqi.addJoin(servicePlanMappingJoin);
        String[] servicePlanIdColumns = {"SERVICEPLANID"};
        Join servicePlanJoin = new Join("SLAServicePlanMapping", "ServicePlan", servicePlanIdColumns, servicePlanIdColumns, Join.LEFT_JOIN);
        sqi.addJoin(servicePlanJoin);
        Criteria crit = null;
        if("ACTIVE".equals(conStatus)) {
            Join contractJoin = new Join("ServicePlan", "AccountContract", servicePlanIdColumns, servicePlanIdColumns, Join.LEFT_JOIN);
            sqi.addJoin(contractJoin);
            crit = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, QueryConstants.EQUAL);
        } else {
            crit = new Criteria(Column.getColumn("ServicePlan", "ISDEFAULT"), "true", QueryConstants.EQUAL);
        }
        sqi.setCriteria(crit);
        LOGGER.log(Level.INFO,"createSLASelectQuery >>> sql is " + sqi);
        return sqi;
    }

    /**
     * Adds INSTANCE_ID = the request's account to the incoming criterion and returns true when any
     * AccountAdditionalFields row matches. A request without an account mapping gives false.
     */
    public boolean isAccountUDFMatches(DataObject dataObject,Criteria criteria) throws Exception {
         Long accId = (Long) dataObject.getFirstValue("WorkOrderAccountMapping","ACCOUNTID");
        if(accId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("AccountAdditionalFields", "INSTANCE_ID"), accId, QueryConstants.EQUAL));
            DataObject accDo = DataAccessUtil.getInstance().get("AccountAdditionalFields", criteria);
           return !accDo.isEmpty();
        }
        return false;
    }

    /**
     * Runs only when the escalation's org roles include the point-of-contact role. In that case it
     * adds the contact of the request's account to hash, keyed by user id. In "E-Mail" mode the
     * value is the e-mail address, when it contains a dot. In any other mode it is the SMS address
     * or mobile number. The same table is changed and returned.
     */
    public Hashtable getOrgRoleUserIncludedMap(Long escToID, String mode, Long woID, Hashtable hash) throws Exception {
        Vector orgRoleUsers = DBUtilities.getInstance().getResultVector("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escToID, QueryConstants.EQUAL), "ORGROLEID");
        if(orgRoleUsers.contains(MSPFactory.getMSPDeskUtil().getPointOfContactRoleId())) {
            Long accId = MSPDeskUtil.getInstance().getWOAccountId(woID);
            Long pocId = AccountUtil.getInstance().getPointOfContactForAccount(accId);
            if(mode.equals("E-Mail")) {
                String pocEmail = HdServiceDeskUtil.getInstance().getUserEMailID(pocId);
                if(pocEmail != null && pocEmail != "" && pocEmail.contains(".")) {
                    hash.put(pocId, pocEmail);
                }
            } else {
                DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(pocId);
                String temp = (String) userDO.getFirstValue("SDUser", "SMSMAILID");
                // The bridge class is loaded by name on every call, so a missing class or
                // constructor failure propagates to the caller.
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                // With an SMS gateway the mobile number replaces SMSMAILID, stripped of ()+_- and
                // whitespace; for example "+1 (555) 123-4567" becomes "15551234567". Without a
                // mobile number the contact is not added.
                if (sdpBridge.isSMSGatewayConfigured()) {
                    temp = (String) userDO.getFirstValue("AaaContactInfo", "MOBILE");
                    if (temp != null) {
                        temp = temp.replaceAll("[()+_-]", "");
                        temp = temp.replaceAll("\\s","");
                    }
                }
                if(temp != null && !temp.equals("")) {
                    hash.put(pocId, temp);
                }
            }
        }
        return hash;
    }

    /**
     * Points every WorkOrder row in dobj at accountId, updating an existing mapping row or adding
     * a new one. Only dobj is changed, and parentUserId is not read.
     */
    public void associateWOToAccount(Long accountId, DataObject dobj, Long parentUserId) throws Exception {
        Iterator itr = dobj.getRows("WorkOrder");
        while(itr.hasNext()) {
            Row woRow = (Row) itr.next();
            Long woId = (Long) woRow.get("WORKORDERID");
            
            Criteria crit = new Criteria(Column.getColumn("WorkOrderAccountMapping", "WORKORDERID"), woId, QueryConstants.EQUAL);
            Row woACMapRow = dobj.getRow("WorkOrderAccountMapping", crit);
            if(woACMapRow == null){
                woACMapRow = new Row("WorkOrderAccountMapping");
                woACMapRow.set("WORKORDERID", woId);
                woACMapRow.set("ACCOUNTID",accountId);
                dobj.addRow(woACMapRow);
            }else {
                woACMapRow.set("WORKORDERID", woId);
                woACMapRow.set("ACCOUNTID",accountId);
                dobj.updateRow(woACMapRow);
            }
        }
    }

    /**
     * The left join keeps requests without an account mapping, and their ACCOUNTID comes back
     * null.
     */
    @Override
    public SelectQuery getRequestersWOSqi(Long[] requesterIds) throws Exception {
        SelectQuery sqi = super.getRequestersWOSqi(requesterIds);
        Join join = new Join("WorkOrder", "WorkOrderAccountMapping", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
        sqi.addJoin(join);
        sqi.addSelectColumn(Column.getColumn("WorkOrderAccountMapping", "WORKORDERID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrderAccountMapping", "ACCOUNTID"));
        return sqi;
    }

    /**
     * A parent user overrides the given account and site with their own. Requests are mapped to
     * the account before the parent activation runs. Afterwards each request goes through
     * handleWOUponAccountChange with a null old account, so the account-change steps run whenever
     * the account is non-null. The list of request ids is returned.
     */
    @Override
    public ArrayList activateUnknownUsersWO(DataObject dobj, Long accountId, Long siteId, Long deptId, Long parentUserId) throws Exception {
        
        if(parentUserId != null) {
             accountId = AccountUtil.getInstance().getRequesterAccount(parentUserId);
             siteId = ServiceDeskUtil.getInstance().getUserSite(parentUserId);
        }
        if(accountId != null) {
            associateWOToAccount(accountId, dobj, parentUserId);
        }
        super.activateUnknownUsersWO(dobj, accountId, siteId, deptId, parentUserId);
        ArrayList woIdList = new ArrayList();
        Iterator it = dobj.getRows("WorkOrder");
        while (it.hasNext()) {
            Row woRow = (Row) it.next();
            Long woId = (Long) woRow.get("WORKORDERID");
            woIdList.add(woId);
            handleWOUponAccountChange(woId, null, accountId, siteId);
        }
        return woIdList; 
    }
    
     /**
      * A cross-account failure is returned at once, and the parent's merge checks are skipped.
      */
     @Override
    public JSONObject validateWOMerge(ArrayList woIDs) throws Exception {
        JSONObject result = new JSONObject();
        validateCrossAccountWOMerge(result, woIDs);
        if (result.has("status")) {
                return result;
        }
        return super.validateWOMerge(woIDs);
    }
    
    /**
     * Expects the last id in the list to be the parent, so the list must not be empty. Every other
     * request must share the parent's account, and two null accounts count as equal. For example,
     * [101, 102, 100] with 100 and 101 in account 5 and 102 in account 6 sets status "failure" at
     * 102 and stops.
     */
    protected JSONObject validateCrossAccountWOMerge(JSONObject result, ArrayList woIDs) throws Exception {
        int childListSize = woIDs.size()-1;
        Long parentWoId = (Long) woIDs.get(childListSize);
        Long parentAccId = MSPDeskUtil.getInstance().getWOAccountId(parentWoId);
        for (int i = 0; i < childListSize; i++) {
            Long childWoId = (Long) woIDs.get(i);
            Long childAccId = MSPDeskUtil.getInstance().getWOAccountId(childWoId);
            if ((parentAccId == null && childAccId == null) || ((parentAccId != null) && parentAccId.equals(childAccId))) {
                continue;
            }
            result.put("status", "failure");
            result.put("message", "Cannot merge across accounts");
            break;
        }
        return result;
    }
    /**
     * The flag sent to removeWorklogsMeta describes the request type before the change. Converting
     * to a service request (isWoToSC true) means it was not one before, so false is sent. A null
     * old service is sent as 0. Metadata is then rebuilt from the same charges data.
     */
    public void handleWorklogMetaForChangingRequestType(Long workorderId, Long oldServiceId, boolean isWoToSC) throws Exception {
        DataObject chargesDO = MSPBillingUtil.getInstance().getRequestChargesDO(workorderId);
        Boolean isServiceRequest = true;
        if(isWoToSC) {
            isServiceRequest = false;
        }
        if(oldServiceId == null) {
            oldServiceId = 0L;
        }
        MSPBillingUtil.getInstance().removeWorklogsMeta(workorderId, chargesDO, oldServiceId,null,isServiceRequest);
        MSPBillingUtil.getInstance().addOrUpdateWorklogsMeta(chargesDO, workorderId);
    }
  
    public boolean canShowAccountFiltersForManagerRole(Integer managerRole) throws Exception {
        return (UserAdminUtil.MANAGERROLE_ACCOUNT_REQUEST.equals(managerRole));
    }
    
    /**
     * Fills USER_ID and ACCOUNT_ID, the requester's account, which may be null. Sales reps also
     * get ACCOUNT_ID_ARRAY with every account they cover.
     */
    protected void updateValuesForAccountFilterInRequest(Long userID, HashMap values) throws Exception {
        Long accountID = AccountUtil.getInstance().getRequesterAccount(userID);
        values.put("USER_ID", userID);
        values.put("ACCOUNT_ID",accountID);
        if(ServiceDeskUtil.getInstance().isSalesRepSDUserType(userID)){
            values.put("ACCOUNT_ID_ARRAY",AccountUtil.getInstance().getSalesRepAccounts(userID).keySet().toArray());
        }
    }

    /**
     * A null requesterID defaults to the current user. The requester's account is always written
     * back into requesterDetails as "requesterAccount", even when no criterion is built. Only the
     * account-request manager role gets the ACCOUNTID = account criterion; other roles get null.
     */
    public Criteria getWorkOrderCriteriaForManagerRole(HashMap requesterDetails,Integer managerRole) throws Exception {
        Criteria managerRoleCrit = null;
        Long requesterID = (Long) requesterDetails.get("requesterID");
        if(requesterID == null) {
            requesterID = ServiceDeskUtil.getInstance().getUserId();
        }
        Long requesterAccount = AccountUtil.getInstance().getRequesterAccount(requesterID);
        requesterDetails.put("requesterAccount", requesterAccount );
        if(UserAdminUtil.MANAGERROLE_ACCOUNT_REQUEST.equals(managerRole)) {
            managerRoleCrit = new Criteria(Column.getColumn("WorkOrderAccountMapping", "ACCOUNTID"), requesterAccount, QueryConstants.EQUAL);
        }
        return managerRoleCrit;
    }
     /**
      * Sales-rep users pass only when the request has an account that the logged-in user is
      * permitted for. A denial is logged, and the parent check, including any shared access, is
      * skipped. Other users use the parent check.
      */
     @Override
    public boolean checkUserAccessPersmission(Long woID, DataObject personalityDO,String mode,boolean considerShared) throws Exception {
        if(ServiceDeskUtil.getInstance().isSalesRepSDUserType()) {
            Row wamRow = personalityDO.getFirstRow("WorkOrderAccountMapping");
            Long woAccountID = (Long) wamRow.get("ACCOUNTID");
            if(woAccountID != null && AccountUtil.getInstance().isLoggedInUserPermittedForAccount(woAccountID.toString()) ) {
                return true;
            }
            LOGGER.log(Level.WARNING, "UNAUTHORISED ACCESS.  Account Manager with id : " + ServiceDeskUtil.getInstance().getUserId() + " tried to view request " + woID + ", but the request does not belong to his account, it belongs to account " + woAccountID + ".  Entry rejected.");
            return  false;
        }
        return super.checkUserAccessPersmission(woID, personalityDO, mode, considerShared);
    }

    @Override
    public void modifyWODOForAdd(DataObject woDO) throws Exception {
        super.modifyWODOForAdd(woDO);
        // An empty form carries no account, so the mapping takes the account of the request's
        // site, or null under SCP.
        addWorkOrderAccountMapping(new WorkOrderForm(), woDO, "WorkOrder", "WorkOrderAccountMapping", false);

    }

    /**
     * Account managers may validate only requesters in their own account. A requester with no
     * account gives false, and other users use the parent check.
     */
    @Override
    public boolean validateAssociatedAssetsForRequester(Long userId) throws Exception {
        
        if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
            Long requesterAccount = AccountUtil.getInstance().getRequesterAccount(userId);
            if(requesterAccount != null) {
                return requesterAccount.equals(AccountUtil.getInstance().getRequesterAccount(ServiceDeskUtil.getInstance().getUserId()));
            } else {
                return false;
            }
        } else {
            return super.validateAssociatedAssetsForRequester(userId);
        }
    }

    /**
     * The decision comes from the template, the requester and the request's account. templateRow
     * is not read.
     */
    public boolean getAssignTechIfApprovedValue(Long requestId, Long templateId, Long requesterID, Row templateRow) throws Exception{
        Long woAccId = MSPDeskUtil.getInstance().getWOAccountId(requestId);
        return MSPServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(templateId, requesterID, woAccId);
    }

    /**
     * Adds CategoryAccountMapping to the caller's list in place.
     */
    protected void modifyCategoryCacheTables(List tableNames) {
        tableNames.add("CategoryAccountMapping");
    }
    /**
     * Administrators in the API context and the system user are not restricted. Others see only
     * templates mapped to one of their accounts or having a null mapped account, which includes
     * unmapped templates because of the left join. For example, accounts {2,5} give TEMPLATEID IN
     * (templates with ACCOUNTID IN (2,5) OR ACCOUNTID IS NULL), ANDed onto any base criteria.
     */
    public Criteria getBaseCriteriaForWorkOrderTemplate(Criteria baseCriteria) throws Exception
    {
        boolean isViewAll = ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDAdmin");
        if(!isViewAll && (!ServiceDeskUtil.getInstance().isSystemUserInAPI())){
            Set accountList = AccountUtil.getInstance().getUserAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
            SelectQuery accmappingQuery = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
            Join accountMappingJoin = new Join("RequestTemplate_List", "ReqtempAccountMapping",new String[]{"TEMPLATEID"},new String[]{"TEMPLATEID"}, Join.LEFT_JOIN);
            accmappingQuery.addJoin(accountMappingJoin);
            accmappingQuery.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
            Criteria accountCriteria = new Criteria(Column.getColumn("ReqtempAccountMapping", "ACCOUNTID"), accountList.toArray(), QueryConstants.IN);
            accountCriteria = accountCriteria.or(new Criteria(Column.getColumn("ReqtempAccountMapping", "ACCOUNTID"),null, QueryConstants.EQUAL));
            accmappingQuery.setCriteria(accountCriteria);
            DerivedColumn templateIdColumn = new DerivedColumn("TEMPLATEID",accmappingQuery);
            Criteria accMappingcrit  = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),templateIdColumn, QueryConstants.IN);
            
            if(baseCriteria != null){
                baseCriteria = baseCriteria.and(accMappingcrit);
            }else{
                baseCriteria = accMappingcrit;
            }
         }
	return baseCriteria;
    }
    /**
     * Rejects linking across accounts with an SDPAPIException carrying the resource key
     * "msp.request.merge.across.accounts".
     */
    public void validateLinkRequestsForMSP(Long parentId, ArrayList<Long> linkedRequestIDs) throws Exception {
        if (!isLinkRequestsAccountValid(parentId, linkedRequestIDs)) {
                throw new SDPAPIException("msp.request.merge.across.accounts", 4001);
        }
    }

    /**
     * When the LinkRequests/AllowAcrossAccount setting is false, which is also its default, every
     * linked request must share the parent's account, and two null accounts count as equal. The
     * first mismatch gives false. When the setting is true, or the list is empty, the result is
     * true.
     */
    public boolean isLinkRequestsAccountValid(Long parentId, ArrayList<Long> linkedRequestIDs) throws Exception {
        if(!MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("LinkRequests", "AllowAcrossAccount", false)) {
        Long parentAccId = MSPDeskUtil.getInstance().getWOAccountId(parentId);
            for (int i = 0; i < linkedRequestIDs.size(); i++) {
                Long childWoId = linkedRequestIDs.get(i);
                Long childAccId = MSPDeskUtil.getInstance().getWOAccountId(childWoId);
                if((parentAccId == null && childAccId == null) || ((parentAccId != null) && parentAccId.equals(childAccId))) {
                    continue;
                }
                return false;
            }
        }
        return true;
    }
}
