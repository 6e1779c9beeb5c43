/*
 * Help-desk lookups plus one write path, built on the package's other singletons. Single values
 * are read through DBUtilities, multi-row reads go through DataAccessUtil, and inserts go through
 * ResourcesUtil. getSiteTechnicianAsTree builds an id-to-name map that getSortedMap can reorder by
 * name and getAsArrayListWithDefault can turn into a request attribute list. addNewUser stores the
 * user row before the SDUser and department rows, because those need the user id read back after
 * the first add.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class HdServiceDeskUtil {

    private static final HdServiceDeskUtil INSTANCE = new HdServiceDeskUtil();

    public static HdServiceDeskUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Delegates to ServiceDeskUtil, which takes the signed-in user from SignIn.
     */
    public Long getUserId() {
        return ServiceDeskUtil.getInstance().getUserId();
    }

    /** Sites are enabled once any site is defined. */
    public boolean isSiteEnabled() throws Exception {
        // A null criteria reads the table unfiltered, so a single SiteDefinition row makes the
        // result non-empty.
        return !DataAccessUtil.getInstance().get("SiteDefinition", null).isEmpty();
    }

    public Long getStatusID(String statusName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), statusName, QueryConstants.EQUAL);
        // Matches the status name exactly, and the value read is cast to Long.
        return (Long) DBUtilities.getInstance().getResultObject("StatusDefinition", criteria, "STATUSID");
    }

    public String getUserEMailID(Long userId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("AaaContactInfo", "USER_ID"), userId, QueryConstants.EQUAL);
        return (String) DBUtilities.getInstance().getResultObject("AaaContactInfo", criteria, "EMAILID");
    }

    /** Technician id to first name of the site's active technicians, or of all sites when siteId is null. */
    public Map getSiteTechnicianAsTree(Long siteId, boolean includeInactive) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
        query.addJoin(new Join("AaaUser", "PortalUsers", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        query.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaUser", "UserSiteMapping", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
        // The site filter sits on the left-joined UserSiteMapping, so with a siteId only
        // technicians mapped to that site remain. With a null siteId, technicians without any
        // mapping rows are kept too.
        Criteria criteria = siteId == null ? null : new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteId, QueryConstants.EQUAL);
        if (!includeInactive) {
            Criteria active = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
            // When both filters apply they are ANDed. When siteId is null and includeInactive is
            // true, the criteria stays null and every technician row is read.
            criteria = criteria == null ? active : criteria.and(active);
        }
        query.setCriteria(criteria);
        // A LinkedHashMap keeps the order the rows come back in, and a repeated USER_ID keeps a
        // single entry holding the last name put.
        Map technicians = new LinkedHashMap();
        Iterator rows = DataAccessUtil.getInstance().get(query).getRows("AaaUser");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            technicians.put(row.get("USER_ID"), row.get("FIRST_NAME"));
        }
        return technicians;
    }

    /** The map ordered by its names. */
    public Map getSortedMap(Map map) {
        Map sorted = new LinkedHashMap();
        // Sorts entries by the string form of each value, ignoring case. For example, {1:"bob",
        // 2:"Alice"} becomes Alice then bob, and a null value sorts as "null". The LinkedHashMap
        // then keeps that order.
        map.entrySet().stream().sorted(Map.Entry.comparingByValue((a, b) -> String.valueOf(a).compareToIgnoreCase(String.valueOf(b))))
                .forEach(e -> sorted.put(((Map.Entry) e).getKey(), ((Map.Entry) e).getValue()));
        return sorted;
    }

    /**
     * Creates an active requester with the given name, in the department given by input's
     * "department" id, else in the "General" department of the given site (none when neither),
     * and returns the new user's id.
     */
    public Long addNewUser(String userName, String email, String source, Long siteId, JSONObject input) throws Exception {
        DataObject userDO = ResourcesUtil.getInstance().constructDataObject();
        Row user = new Row("AaaUser");
        user.set("FIRST_NAME", userName);
        userDO.addRow(user);
        // USER_ID is read from the same Row object once it has been added, so the add must come
        // before that read.
        ResourcesUtil.getInstance().add(userDO);
        Long userId = (Long) user.get("USER_ID");
        DataObject detailsDO = ResourcesUtil.getInstance().constructDataObject();
        Row sdUser = new Row("SDUser");
        sdUser.set("USERID", userId);
        detailsDO.addRow(sdUser);
        // input must not be null, since optJSONObject is called on it directly.
        JSONObject department = input.optJSONObject("department");
        Object deptId = department == null ? null : department.opt("id");
        if (deptId == null && siteId != null) {
            // Consulted only when input names no department and a site is given. The id is parsed
            // with Long.valueOf below, so non-numeric text throws NumberFormatException.
            deptId = MSPWorkOrderUtil.getInstance().getDepartmentId(siteId.toString());
        }
        if (deptId != null) {
            Row userDept = new Row("UserDepartment");
            userDept.set("USERID", userId);
            userDept.set("DEPTID", Long.valueOf(deptId.toString()));
            detailsDO.addRow(userDept);
        }
        ResourcesUtil.getInstance().add(detailsDO);
        return userId;
    }

    /** Puts the map as a list of {id, name} pairs, after a default {defaultId, "--"} pair, into the request attribute. */
    public static ArrayList getAsArrayListWithDefault(Map map, HttpServletRequest request, String attribute, Long defaultId) {
        ArrayList list = new ArrayList();
        // The default pair always comes first, so an empty map still yields a one-entry list.
        list.add(new Object[]{defaultId, "--"});
        for (Object entry : map.entrySet()) {
            list.add(new Object[]{((Map.Entry) entry).getKey(), ((Map.Entry) entry).getValue()});
        }
        request.setAttribute(attribute, list);
        return list;
    }
}
