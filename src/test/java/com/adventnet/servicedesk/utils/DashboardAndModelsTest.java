/*
 * Tests of UTIL's request dashboards, notifications, cached JSON models, work order lookups, time
 * helpers, delivery time and default views. They seed rows with insert and upd on top of the data
 * that Fixture provides, then check counts, maps and JSON text. Cache tests also check that
 * MSPThreadLocal holds the same map before and after a model is built.
 */
package com.adventnet.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.authentication.SignIn;
import com.adventnet.ds.query.*;
import com.adventnet.persistence.*;
import java.util.*;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class DashboardAndModelsTest extends Fixture {

    /**
     * A map placed in MSPThreadLocal so the tests can see it is there again after a model is
     * built.
     */
    static final HashMap m = new HashMap();
    static final String C = "NotifyRequesterOnCreation", R = "NotifyRequesterOnResolution", M = "E-Mail";

    /**
     * Checks the notification for work order 50, which is on account 1.
     */
    static boolean on(String n, String mode) throws Exception {
        return UTIL.checkNotifyEnabled(n, mode, 50L);
    }

    /**
     * Creates a user plus PortalUsers and PortalTechnicians rows sharing one ID.
     */
    static void tech(long id) throws Exception {
        user(id, "T" + id, null);
        insert("PortalUsers", "ID", id, "USERID", id);
        insert("PortalTechnicians", "ID", id);
    }

    /**
     * Returns a JSON value as text, so an array compares as "[1]".
     */
    static String at(JSONObject o, String key) {
        return o.get(key).toString();
    }

    @Test
    void instanceIsRegisteredClass() {
        // UTIL and WorkOrderUtil.getInstance() are both MSPWorkOrderUtil instances.
        assertSame(MSPWorkOrderUtil.class, UTIL.getClass());
        assertSame(MSPWorkOrderUtil.class, WorkOrderUtil.getInstance().getClass());
    }

    @Test
    void pendingRequestsCount() throws Exception {
        assertEquals(1, UTIL.getPendingRequestsCount(1L));
    }

    @Test
    void dashboardCountsPendingParentsAndStageRules() throws Exception {
        // Request 52 with status 2, and non-parent work order 53, leave the pending count at 1.
        request(52L, 3L, 10L, 2L, 1L);
        insert("WorkOrder", "WORKORDERID", 53L, "SITEID", 10L, "ISPARENT", false);
        insert("WorkOrderStates", "WORKORDERID", 53L, "STATUSID", 1L);
        assertEquals(1, UTIL.getPendingRequestsCount(1L));
        insert("Change_StageDefinition", "WFSTAGEID", 1);
        insert("Change_StageDefinition", "WFSTAGEID", 6);
        for (long i = 1; i <= 3; i++) {
            // Problems and changes 1 and 2 are at site 10 and 3 at site 20; only item 2 gets
            // status 2.
            Long site = i < 3 ? 10L : 20L, st = i == 2 ? 2L : 1L;
            insert("Problem", "PROBLEMID", i, "SITEID", site, "STATUSID", st);
            insert("ChangeDetails", "CHANGEID", i, "SITEID", site, "WFSTATUSID", st);
            // Status 2 maps to stage 6 and the others to stage 1.
            insert("Change_StatusDefinition", "WFSTATUSID", i, "WFSTAGEID", i == 2 ? 6 : 1);
        }
        // Only problem 1 counts: 2 has status 2 and 3 is at site 20. For changes, only change 1
        // counts: change 2 is at stage 6.
        assertEquals(1, UTIL.getPendingProblemCount(1L));
        assertEquals(1, UTIL.getOpenChangesCount(1L));
    }

    @Test
    void requestNotificationDO() throws Exception {
        var d = UTIL.getRequestNotificationDO(50L, 1L, null);
        // With a null notify type, the account's name and point of contact 3 are included.
        assertEquals("Acme", d.getFirstValue("AccountDefinition", "ORG_NAME"));
        assertEquals(3L, d.getFirstValue("AccountDefinition", "POCID"));
    }

    @Test
    void notificationColumnsByNotifyTypeAndAttachments() throws Exception {
        for (String n : new String[]{C, R, "Other"}) {
            var d = UTIL.getRequestNotificationDO(50L, 1L, n);
            boolean all = !n.equals("Other");
            // Only the two requester notifications load SUPPORTEMAIL and POCID; any other name
            // leaves them null.
            assertEquals(all ? "help@acme.test" : null, d.getFirstValue("AccountDefinition", "SUPPORTEMAIL"));
            assertEquals(all ? 3L : null, d.getFirstValue("AccountDefinition", "POCID"));
        }
        for (long w = 50; w <= 51; w++) {
            insert("WorkOrderToDescription", "WORKORDERID", w, "FULLDESCRIPTION", "kept", "ATTACHMENTID", w);
            // w + 10 gives resolution attachments 60 and 61.
            insert("RequestResolution", "WORKORDERID", w, "RESOLUTION", "kept", "ATTACHMENTID", w + 10);
        }
        insert("Attachment", "ATTACHMENTID", 50L, "CONTENT", "desc");
        insert("Attachment", "ATTACHMENTID", 60L, "CONTENT", "res");
        insert("Attachment", "ATTACHMENTID", 51L, "CONTENT", "");
        var d = UTIL.getRequestNotificationDO(50L, 1L, "Other");
        // Work order 50's attachments 50 and 60 have content, which replaces the text.
        assertEquals("desc", d.getFirstValue("WorkOrderToDescription", "FULLDESCRIPTION"));
        assertEquals("res", d.getFirstValue("RequestResolution", "RESOLUTION"));
        d = UTIL.getRequestNotificationDO(51L, 1L, "Other");
        // Attachment 51 is empty and 61 has no row, so work order 51 keeps its stored text.
        assertEquals("kept", d.getFirstValue("WorkOrderToDescription", "FULLDESCRIPTION"));
        assertEquals("kept", d.getFirstValue("RequestResolution", "RESOLUTION"));
    }

    @Test
    void checkNotifyEnabledUsesAccountSetting() throws Exception {
        // Account 1 enables the creation notification by e-mail, stored as name, underscore, mode.
        insert("AccountNotification", "ACCOUNTID", 1L, "NOTIFYNAME", C + "_" + M, "ISENABLED", true);
        assertTrue(on(C, M));
        // Work order 51's account has no such setting.
        assertFalse(UTIL.checkNotifyEnabled(C, M, 51L));
    }

    @Test
    void accountSettingOnlyForListedEmailElseGlobalRule() throws Exception {
        for (String[] r : new String[][]{{R, M}, {C, "SMS"},
                {"Other", M}, {"NotifyTechnicianOnAssign_E-Mail", M}}) {
            insert("NotifyRules", "NOTIFYNAME", r[0], "MODE", r[1], "ISENABLED", true);
        }
        // Although the global rule is on, resolution by e-mail follows the account, so it is off
        // until account 1's row is stored.
        assertFalse(on(R, M));
        insert("AccountNotification", "ACCOUNTID", 1L, "NOTIFYNAME", R, "ISENABLED", true);
        assertTrue(on(R, M));
        // SMS, other names and technician notifications follow the global rules.
        assertTrue(on(C, "SMS"));
        assertTrue(on("Other", M));
        assertTrue(on("NotifyTechnicianOnAssign", M));
    }

    static Hashtable poc(long e, String mode) throws Exception {
        // Resolves escalation e for work order 50 in the given mode, starting from an empty table.
        return UTIL.getOrgRoleUserIncludedMap(e, mode, 50L, new Hashtable());
    }

    @Test
    void pocAddedForRoleWithDottedMailSmsCleanedWithGateway() throws Exception {
        // Escalation 9 maps to the Point of Contact role 5 and escalation 8 to role 6.
        insert("OrgRoleDefinition", "ORGROLEID", 5L, "ORGROLENAME", "Point of Contact");
        insert("EscalateToN", "ESCALATETOID", 9L, "ORGROLEID", 5L);
        insert("EscalateToN", "ESCALATETOID", 8L, "ORGROLEID", 6L);
        insert("AaaContactInfo", "USER_ID", 3L, "EMAILID", "paul@acme.test", "MOBILE", "+1 (555) 123-4567");
        // The account's point of contact 3 appears only for escalation 9.
        assertEquals(Map.of(3L, "paul@acme.test"), poc(9, M));
        assertTrue(poc(8, M).isEmpty());
        upd("SDUser", "SMSMAILID", "paul@sms", "USERID", 3L);
        // With no gateway configured, SMS uses the SDUser SMSMAILID.
        assertEquals("paul@sms", poc(9, "SMS").get(3L));
        insert("GlobalConfig", "CATEGORY", "SMSGateway", "PARAMETER", "Configured", "PARAMVALUE", "true");
        // With a gateway, the mobile number is reduced to digits only.
        assertEquals("15551234567", poc(9, "SMS").get(3L));
        upd("AaaContactInfo", "EMAILID", "paul@acme", "USER_ID", 3L);
        // An e-mail address with no dot after the at sign is left out, and so is a null mobile.
        assertTrue(poc(9, M).isEmpty());
        upd("AaaContactInfo", "MOBILE", null, "USER_ID", 3L);
        assertTrue(poc(9, "SMS").isEmpty());
    }

    @Test
    void siteTechModel() throws Exception {
        insert("UserSiteMapping", "USERID", 1L, "SITEID", 10L);
        // Keys are site IDs as text, with the technician IDs of each site as an array.
        assertEquals("[1]", at(UTIL.getSiteTechModel(), "10"));
    }

    @Test
    void siteTechModelCachedRebuiltNoSiteThreadLocalRestored() throws Exception {
        tech(5);
        tech(6);
        insert("UserSiteMapping", "USERID", 1L, "SITEID", 10L);
        MSPThreadLocal.set(m);
        var a = UTIL.getSiteTechModel();
        assertSame(m, MSPThreadLocal.get());
        // Unchanged mappings return the cached object.
        assertSame(a, UTIL.getSiteTechModel());
        insert("UserSiteMapping", "USERID", 5L);
        insert("UserSiteMapping", "USERID", 6L, "SITEID", 10L);
        a = UTIL.getSiteTechModel();
        // New rows force a rebuild; technician 5, with no site, is listed under "0".
        assertEquals("[5]", at(a, "0"));
        assertEquals("[1,6]", at(a, "10"));
    }

    @Test
    void groupAndNameModelsAndSiteGroupTimestamp() throws Exception {
        Long t = UTIL.getSiteGroupModelTimestamp();
        // The timestamp stays the same until a Queue_Technician row is added.
        assertEquals(t, UTIL.getSiteGroupModelTimestamp());
        insert("Queue_Technician", "QUEUEID", 7L, "TECHNICIANID", 1L);
        assertTrue(UTIL.getSiteGroupModelTimestamp() > t);
        var g = UTIL.getGroupTechModel();
        // Groups map to technician IDs and the model is cached; the name model maps ID 1 to its
        // name.
        assertEquals("[1]", at(g, "7"));
        assertSame(g, UTIL.getGroupTechModel());
        assertEquals("Tom", at(UTIL.getTechID_NameModel(), "1"));
    }

    @Test
    void csiModelCachedAgainstCategoryAccountMapping() throws Exception {
        insert("CategoryDefinition", "CATEGORYID", 1L);
        insert("SubCategoryDefinition", "SUBCATEGORYID", 11L, "CATEGORYID", 1L);
        insert("ItemDefinition", "ITEMID", 111L, "SUBCATEGORYID", 11L);
        MSPThreadLocal.set(m);
        var a = UTIL.getCSIModel();
        assertSame(m, MSPThreadLocal.get());
        // The model nests category, then subcategory, then item IDs.
        assertEquals("[111]", at(a.getJSONObject("1"), "11"));
        assertSame(a, UTIL.getCSIModel());
        insert("CategoryAccountMapping", "CATEGORYID", 1L, "ACCOUNTID", 1L);
        // A new CategoryAccountMapping row invalidates the cached model.
        assertNotSame(a, UTIL.getCSIModel());
    }

    @Test
    void workOrderLookups() throws Exception {
        insert("Arc_WorkOrder", "WORKORDERID", 90L, "REQUESTERID", 4L);
        insert("WorkOrder", "WORKORDERID", 60L, "COMPLETEDTIME", 123L);
        // Archived work order 90's requester 4 is on account 2; 60 is the latest work order ID,
        // and 51 is closed.
        assertEquals(2L, UTIL.getArcWOAccountId(90L));
        assertEquals(60L, UTIL.getLastWoId());
        assertEquals(123L, UTIL.getWOCompletedTime(60L));
        assertEquals(2L, UTIL.getUserIDFromWorkorder(50L));
        assertTrue(UTIL.isWorkOrderClosed(51L));
    }

    @Test
    void lookupsOfMissingRowsAndOnlyClosedStatusCloses() throws Exception {
        insert("Arc_WorkOrder", "WORKORDERID", 91L, "REQUESTERID", 1L);
        // Requester 1 has no account, so null; missing work order 99 also gives null.
        assertNull(UTIL.getArcWOAccountId(91L));
        assertNull(UTIL.getWOCompletedTime(99L));
        insert("StatusDefinition", "STATUSID", 3L, "STATUSNAME", "Resolved", "ISPENDING", false);
        request(61L, 2L, 10L, 3L, 1L);
        // A non-pending status that is not the closed one does not count as closed.
        assertFalse(UTIL.isWorkOrderClosed(61L));
    }

    @Test
    void timeHelpers() {
        // 5,459,000 ms is 1 h 30 min 59 s, and the seconds are dropped, giving "1:30"; 2 h 15 min
        // is 8,100,000 ms.
        assertEquals("1:30", UTIL.getMillisInHHMM(5_459_000L));
        assertEquals(8_100_000L, UTIL.getMilliSeconds(2L, 15L));
    }

    @Test
    void minutesPaddedAndNullsCountAsZero() {
        // 3,900,000 ms is 1 h 5 min, so the minutes are zero-padded; a null hour or minute counts
        // as zero.
        assertEquals("1:05", UTIL.getMillisInHHMM(3_900_000L));
        assertEquals(3_600_000L, UTIL.getMilliSeconds(1L, null));
        assertEquals(300_000L, UTIL.getMilliSeconds(null, 5L));
    }

    /**
     * Stores an SLA of 1 day, the given hours and 3 minutes.
     */
    static void sla(long id, int hours) throws Exception {
        insert("SLADefinition", "SLAID", id, "DUEBYDAYS", 1, "DUEBYHOURS", hours, "DUEBYMINUTES", 3);
    }

    @Test
    void deliveryTimeOfAccountSla() throws Exception {
        insert("ServiceTempAccMapping", "TEMPLATEID", 5L, "ACCOUNTID", 1L, "SLAID", 70L);
        sla(70, 2);
        // Template 5's account 1 row names SLA 70, so delivery time is 1 day, 2 hours and 3
        // minutes at site 10.
        assertEquals("Delivery time: 1 days 2 hours 3 minutes", UTIL.getDeliveryTime(5L, 10L));
    }

    @Test
    void deliveryTimeSharedRowSwitchOffAndNoSla() throws Exception {
        insert("RequestTemplate_List", "TEMPLATEID", 6L, "DEFAULTWORKFLOW", true);
        insert("ServiceTempAccMapping", "TEMPLATEID", 6L, "SLAID", 71L);
        insert("ServiceTempAccMapping", "TEMPLATEID", 6L, "ACCOUNTID", 1L, "SLAID", 72L);
        sla(71, 4);
        // For default-workflow template 6, the row with no account supplies SLA 71 (4 hours) over
        // the account row.
        assertEquals("Delivery time: 1 days 4 hours 3 minutes", UTIL.getDeliveryTime(6L, 10L));
        // Site 30, an unmapped template, a null template and ShowSLATime set to False all give
        // null.
        assertNull(UTIL.getDeliveryTime(6L, 30L));
        assertNull(UTIL.getDeliveryTime(7L, 10L));
        assertNull(UTIL.getDeliveryTime(null, 10L));
        insert("GlobalConfig", "CATEGORY", "RequestFeatures", "PARAMETER", "ShowSLATime", "PARAMVALUE", "False");
        assertNull(UTIL.getDeliveryTime(6L, 10L));
    }

    @Test
    void defaultViewsAddAccountViewsForAccountRequestManager() throws Exception {
        SignIn.signIn(2L);
        insert("UserManager", "USERID", 2L, "MANAGERROLE", 2);
        var v = UTIL.getDefaultViews(new MockHttpServletRequest());
        // Manager role 2 adds the account views to the user's own.
        assertEquals("My Open Requests", v.get("Open_User"));
        assertEquals("Account Open Requests", v.get("Open_Account"));
    }

    @Test
    void defaultViewsByManagerRoleAccountManagerAndSalesRep() throws Exception {
        SignIn.signIn(2L);
        insert("UserManager", "USERID", 2L, "MANAGERROLE", 1);
        // Role 1 gives 3 views, and role 2 with SDAccountManager gives 12.
        assertEquals(3, UTIL.getDefaultViews(null).size());
        upd("UserManager", "MANAGERROLE", 2, "USERID", 2L);
        insert("AaaAuthorizedRole", "USER_ID", 2L, "ROLE_NAME", "SDAccountManager");
        var v = UTIL.getDefaultViews(null, true);
        assertEquals(12, v.size());
        assertEquals("Account Overdue Requests", v.get("Overdue_Account"));
        upd("SDUser", "USERTYPE", "SalesRep", "USERID", 2L);
        v = UTIL.getDefaultViews(new MockHttpServletRequest());
        // A SalesRep gets 9 views and loses Open_User.
        assertEquals(9, v.size());
        assertFalse(v.containsKey("Open_User"));
    }

    @Test
    void managerRoleCriteriaAndAccountFilterValues() throws Exception {
        assertTrue(UTIL.canShowAccountFiltersForManagerRole(2));
        assertFalse(UTIL.canShowAccountFiltersForManagerRole(1));
        var d = new HashMap(Map.of("requesterID", 4L));
        // For role 2 the criterion filters ACCOUNTID by requester 4's account 2 and records it as
        // requesterAccount.
        var c = UTIL.getWorkOrderCriteriaForManagerRole(d, 2);
        assertEquals("ACCOUNTID", c.getColumn().getColumnName());
        assertEquals(2L, c.getValue());
        assertEquals(2L, d.get("requesterAccount"));
        SignIn.signIn(2L);
        d = new HashMap();
        // Role 1 gives no criterion, yet records signed-in user 2's account 1.
        assertNull(UTIL.getWorkOrderCriteriaForManagerRole(d, 1));
        assertEquals(1L, d.get("requesterAccount"));
        var vals = new HashMap();
        UTIL.updateValuesForAccountFilterInRequest(2L, vals);
        assertEquals(Map.of("USER_ID", 2L, "ACCOUNT_ID", 1L), vals);
        upd("SDUser", "USERTYPE", "SalesRep", "USERID", 2L);
        insert("UserAccountMapping", "USERID", 2L, "ACCOUNTID", 2L);
        UTIL.updateValuesForAccountFilterInRequest(2L, vals);
        // A SalesRep's mapped accounts go into ACCOUNT_ID_ARRAY.
        assertArrayEquals(new Object[]{2L}, (Object[]) vals.get("ACCOUNT_ID_ARRAY"));
    }
}
