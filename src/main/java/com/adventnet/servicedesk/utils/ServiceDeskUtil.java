/*
 * Session and user lookups plus process-wide settings. servicedesk.properties is loaded from the
 * classpath into SETTINGS once, when the class initialises, and license flags and pluggable class
 * names are read from it. User queries join AaaUser, SDUser, PortalUsers and related tables and
 * run through DataAccessUtil or DBUtilities. The current user always comes from SignIn, so the
 * role and type checks without a user id act on whoever is signed in.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.authentication.SignIn;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.CacheUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceDeskUtil {

    private static final Logger LOGGER = Logger.getLogger(ServiceDeskUtil.class.getName());

    private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

    private static final Properties SETTINGS = new Properties();
    static {
        try (InputStream in = ServiceDeskUtil.class.getResourceAsStream("/servicedesk.properties")) {
            SETTINGS.load(in);
        } catch (IOException e) {
            // A read failure is only logged and leaves SETTINGS empty. Every property lookup then
            // returns null, and the boolean flags read false.
            LOGGER.log(Level.SEVERE, "Unable to read servicedesk.properties", e);
        }
    }

    public static ServiceDeskUtil getInstance() {
        return INSTANCE;
    }

    /** An instance of the class registered for the key in the settings file, or null. */
    public static Object getUtilClassInstance(String key, Object[] args) throws Exception {
        String className = SETTINGS.getProperty(key);
        if (className == null) {
            return null;
        }
        // Reflection errors such as ClassNotFoundException or NoSuchMethodException propagate to
        // the caller. The registered class needs a no-argument constructor.
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    public static boolean isSCPLicense() {
        // Boolean.parseBoolean is true only for "true", ignoring case, so an absent or other value
        // gives false.
        return Boolean.parseBoolean(SETTINGS.getProperty("SCP_LICENSE"));
    }

    public static boolean isIT360() {
        return Boolean.parseBoolean(SETTINGS.getProperty("IT360"));
    }

    public DataObject getGlobalConfigCache() throws Exception {
        List<String> tables = new ArrayList<>();
        tables.add("GlobalConfig");
        // The cache entry is keyed GLOBAL_CONFIG with the GlobalConfig table list. On a miss the
        // whole table is read and stored, so later calls are served from the cache.
        DataObject globalConfigDO = (DataObject) CacheUtil.getFromCache("GLOBAL_CONFIG", tables, false);
        if (globalConfigDO == null) {
            globalConfigDO = DataAccessUtil.getInstance().get("GlobalConfig", null);
            CacheUtil.addToCache("GLOBAL_CONFIG", globalConfigDO, tables);
        }
        return globalConfigDO;
    }

    public DataObject getUserFromLRUCache(Long userId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
        // Reads straight from the database on every call. The left joins keep the AaaUser row even
        // when the user has no SDUser or contact rows.
        query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AaaUser", "AaaContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
        query.addSelectColumn(Column.getColumn("SDUser", "*"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
        return DataAccessUtil.getInstance().get(query);
    }

    public Long getUserId() {
        return SignIn.getUserId();
    }

    public Long getUserIdFromAPIContext() {
        return getUserId();
    }

    /** No user signed in is an API call by the system user. */
    public boolean isSystemUserInAPI() {
        return getUserId() == null;
    }

    /** The site of the user's department. */
    public Long getUserSite(Long userId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("UserDepartment"));
        query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));
        query.setCriteria(new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, QueryConstants.EQUAL));
        // The inner join drops departments that have no definition row. When the user is in
        // several departments, only the first SITEID value is returned.
        return (Long) DataAccessUtil.getInstance().get(query).getFirstValue("DepartmentDefinition", "SITEID");
    }

    /** "Technician" for a portal technician, else "Requester". */
    public String getUserType(Long userId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("PortalUsers"));
        query.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
        query.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL));
        // The inner join to PortalTechnicians leaves rows only for technicians, so any other id is
        // reported as "Requester".
        return DataAccessUtil.getInstance().get(query).isEmpty() ? "Requester" : "Technician";
    }

    public boolean isSalesRepSDUserType() throws Exception {
        return isSalesRepSDUserType(getUserId());
    }

    public boolean isSalesRepSDUserType(Long userId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL);
        // "SalesRep".equals tolerates a null USERTYPE and returns false for it.
        return "SalesRep".equals(DBUtilities.getInstance().getResultObject("SDUser", criteria, "USERTYPE"));
    }

    public boolean isUserContainsRole(String role) throws Exception {
        return isUserContainsRole(role, getUserId());
    }

    public boolean isUserContainsRole(String role, Long userId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("AaaAuthorizedRole", "USER_ID"), userId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_NAME"), role, QueryConstants.EQUAL));
        // True only when one AaaAuthorizedRole row matches both the user and the exact role name.
        return !DataAccessUtil.getInstance().get("AaaAuthorizedRole", criteria).isEmpty();
    }

    public boolean isUserContainsRoleInAPIContext(String role) throws Exception {
        // getUserIdFromAPIContext returns getUserId, so this gives the same answer as
        // isUserContainsRole(role).
        return isUserContainsRole(role, getUserIdFromAPIContext());
    }
}
