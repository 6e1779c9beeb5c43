/*
 * Checks MSPWorkOrderUtil against the Fixture data. The areas covered are history diffs and
 * display names, request-page attributes, sharing and access, templates, contract units across
 * trash and restore, worklog billing meta, site and department assignment, system mail, filter
 * columns, account mapping of work orders, and finding or creating requesters. Each test adds only
 * the rows it needs and then calls UTIL. It then reads results from the database through value and
 * w, from request attributes on a MockHttpServletRequest, or from a DataObject it built itself.
 * Tests that switch user call SignIn.signIn and are then evaluated as that user.
 */
package com.adventnet.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.authentication.SignIn;
import com.adventnet.ds.query.*;
import com.adventnet.persistence.*;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import java.util.*;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class RequestPageAndBillingTest extends Fixture {

    /**
     * Used wherever a column or value is resolved to English display text.
     */
    static final SDResourceBundle B = new SDResourceBundle(Locale.ENGLISH);
    static final String WAM = "WorkOrderAccountMapping";
    /**
     * JUnit creates a new test instance per method by default, so each test starts with an empty
     * request holding no attributes.
     */
    final MockHttpServletRequest q = new MockHttpServletRequest();

    /**
     * Unlike insert, row and dobj store nothing. They build DataObjects that are handed directly
     * to UTIL and inspected in memory.
     */
    static Row row(String t, Object... kv) {
        Row r = new Row(t);
        for (int i = 0; i < kv.length; i += 2) r.set((String) kv[i], kv[i + 1]);
        return r;
    }

    static DataObject dobj(Row... rows) {
        DataObject d = new DataObject();
        for (Row r : rows) d.addRow(r);
        return d;
    }

    static WorkOrderForm form(Long acc, String site) {
        WorkOrderForm f = new WorkOrderForm();
        f.setAccountID(acc);
        f.setSiteID(site);
        return f;
    }

    /**
     * A share links a work order to a user through two rows that carry the same SHAREID.
     */
    static void share(long id, long wo, long user) throws Exception {
        insert("WO_Share_List", "SHAREID", id, "WORKORDERID", wo);
        insert("User_Share_List", "SHAREID", id, "USERID", user);
    }

    static void svc(long s) throws Exception {
        upd("WorkOrder", "SERVICEID", s, "WORKORDERID", 50L);
    }

    /**
     * Reads the account from the given DataObject, not from the database, so it sees rows UTIL
     * added but has not saved.
     */
    static Object acc(DataObject d, long wo) {
        return d.getRow(WAM, new Criteria(Column.getColumn(WAM, "WORKORDERID"), wo, QueryConstants.EQUAL)).get("ACCOUNTID");
    }

    static Object w(String t, String c, long id) throws Exception { return value(t, c, "WORKORDERID", id); }

    /**
     * Packs three values into one string: the ISDELETED flag of request 50, the CONSUMEDUNITS of
     * contract 7, and the CONTRACTID on the billing meta for charge 900. After a trash the result
     * is "[true, 7, null]".
     */
    static String billed() throws Exception {
        return Arrays.asList(w("WorkOrder", "ISDELETED", 50), value("AccountContract", "CONSUMEDUNITS", "CONTRACTID", 7L),
                value("WorklogBillingMeta", "CONTRACTID", "CHARGEID", 900L)).toString();
    }

    static Object meta() throws Exception { return value("WorklogBillingMeta", "SERVICEID", "CHARGEID", 900L); }

    /**
     * Asks whether the signed-in user may open wo, passing the work order's personality
     * DataObject.
     */
    static boolean see(long wo) throws Exception { return UTIL.checkUserAccessPersmission(wo, UTIL.getWorkOrderPersonality(wo), null, false); }

    /**
     * Only the display names are compared, and the HashSet makes their order irrelevant.
     */
    static Set cols() throws Exception { return new HashSet<>(UTIL.getColumnDetailsForFilter(1, Locale.ENGLISH).values()); }

    @Test
    void historyDiffRowOnlyOnChangeAndAccountNames() throws Exception {
        DataObject d = new DataObject();
        // Equal old and new values add no diff row. The pair "1" to "2" adds one row whose
        // CURRENT_VALUE is "2".
        UTIL.insertHistoryDiffRow(d, 9L, "ACCOUNTID", "1", "1");
        assertEquals(0, d.size("WorkOrderHistoryDiff"));
        UTIL.insertHistoryDiffRow(d, 9L, "ACCOUNTID", "1", "2");
        assertEquals("2", d.getFirstValue("WorkOrderHistoryDiff", "CURRENT_VALUE"));
        assertEquals("Acme", UTIL.resolveColumnValue(B, "ACCOUNTID", "1", null));
        assertEquals("Account Name", UTIL.resolveColumnName(B, "AccountId", null));
    }

    @Test
    void resolveContractNoneAndOtherColumns() throws Exception {
        insert("AccountContract", "CONTRACTID", 7L, "CONTRACTNAME", "Gold");
        assertEquals("Gold", UTIL.resolveColumnValue(B, "CONTRACTID", 7L, null));
        // A null value resolves to "None" for both the account column and the contract column.
        assertEquals("None", UTIL.resolveColumnValue(B, "ACCOUNTID", null, null));
        assertEquals("None", UTIL.resolveColumnValue(B, "CONTRACTID", null, null));
        assertEquals("Open", UTIL.resolveColumnValue(B, "STATUSID", 1L, null));
        assertEquals("Status", UTIL.resolveColumnName(B, "STATUSID", null));
    }

    @Test
    void requestPageGetsUsersAccountSitesSharedFlagAndAccount() throws Exception {
        // Rita is mapped to site 11 of Acme and to site 20 of Globex. The expected list keeps site
        // 11 after a leading entry with id 0, so the Globex site 20 is left out.
        insert("SiteDefinition", "SITEID", 11L);
        insert("AccountSiteMapping", "SITEID", 11L, "ACCOUNTID", 1L);
        insert("UserSiteMapping", "USERID", 2L, "SITEID", 11L);
        insert("UserSiteMapping", "USERID", 2L, "SITEID", 20L);
        UTIL.setSitesListInRequest(q, "50", 2L);
        assertEquals(List.of(0L, 11L), ((List<Object[]>) q.getAttribute("siteArrayList")).stream().map(o -> o[0]).toList());
        assertEquals(false, q.getAttribute("isSharedRequest"));
        assertTrue(UTIL.setRequestFormValues(50L, q, null));
        assertEquals(1L, ((Map) q.getAttribute("WOProp")).get("ACCOUNTID"));
    }

    @Test
    void sharedFlagOnlyWhenAccessComesFromShare() throws Exception {
        // Request 50 is shared with Paul (3) and with Rita (2). Rita is its requester, so her
        // access does not come from the share and the flag is false. Paul can reach it only
        // through the share, so the flag is true.
        share(1, 50, 3);
        share(2, 50, 2);
        for (long u = 2; u < 4; u++) {
            SignIn.signIn(u);
            UTIL.setSharedDetailsInRequest(q, 50L, null);
            assertEquals(u == 3, q.getAttribute("isSharedRequest"));
        }
    }

    @Test
    void formValuesWithoutMappingAndVipIcon() throws Exception {
        // Request 52 has no account mapping, so WOProp must not contain ACCOUNTID at all.
        request(52L, 2L, 10L, 1L, null);
        assertTrue(UTIL.setRequestFormValues(52L, q, null));
        assertFalse(((Map) q.getAttribute("WOProp")).containsKey("ACCOUNTID"));
        // Map.of is immutable, so it is copied into a Hashtable that getVipIconForMSP can change.
        // With ISVIPUSER true, an img tag is appended to the name.
        Hashtable h = new Hashtable(Map.of("REQUESTERNAME", "Rita", "ISVIPUSER", true));
        UTIL.getVipIconForMSP(h, 2L);
        assertTrue(((String) h.get("REQUESTERNAME")).startsWith("Rita <img"));
    }

    @Test
    void templateNameForAccountTemplatesOnly() throws Exception {
        // All three templates are mapped to account 1. Only the plain template 5 yields its name;
        // the catalog template 6, the default template 7 and the unknown id 0 all give an empty
        // map.
        insert("RequestTemplate_List", "TEMPLATEID", 5L, "TEMPLATENAME", "A");
        insert("RequestTemplate_List", "TEMPLATEID", 6L, "TEMPLATENAME", "C", "ISCATALOG", true);
        insert("RequestTemplate_List", "TEMPLATEID", 7L, "TEMPLATENAME", "D", "ISDEFAULT", true);
        for (long t = 5; t < 8; t++) insert("ReqtempAccountMapping", "TEMPLATEID", t, "ACCOUNTID", 1L);
        assertEquals(Map.of(5L, "A"), UTIL.templateDefinition(5L));
        for (long t : new long[]{0, 6, 7}) assertEquals(Map.of(), UTIL.templateDefinition(t));
    }

    /**
     * Contract 7 is the default for Acme and has 10 units consumed. Request 50 holds 3 units on
     * it, and its worklog charge 900 carries meta pointing to contract 7 and service 3.
     */
    static void billing() throws Exception {
        insert("AccountContract", "CONTRACTID", 7L, "ACCOUNTID", 1L, "ISDEFAULT", true, "CONSUMEDUNITS", 10L);
        insert("WorkOrderContract", "WORKORDERID", 50L, "CONTRACTID", 7L, "UNITS", 3L);
        insert("WorkLogCharges", "CHARGEID", 900L, "WORKORDERID", 50L);
        insert("WorklogBillingMeta", "CHARGEID", 900L, "WORKORDERID", 50L, "CONTRACTID", 7L, "SERVICEID", 3L);
    }

    @Test
    void trashAndRestoreMoveUnitsAndWorklogMeta() throws Exception {
        billing();
        // Trashing takes back the request's 3 units, so 10 - 3 = 7, and clears the meta's
        // contract. Restoring puts the units back to 10 and the meta's contract back to 7.
        UTIL.deleteToTrash(50L);
        assertEquals("[true, 7, null]", billed());
        UTIL.restoreWorkorder(50L);
        assertEquals("[false, 10, 7]", billed());
        assertEquals(7L, UTIL.getContractIDToApplyForRequestInBR(null, 1L));
    }

    @Test
    void worklogMetaRebuiltOnlyOnServiceOrTypeChange() throws Exception {
        billing();
        // Request 50 now has service 4. None of the next three calls changes the meta: a null old
        // service, an old service equal to the new one (4 to 4), and a null old service with both
        // flags true. The meta therefore still says 3.
        svc(4);
        UTIL.handleWorklogMetaForServiceChange(50L, null, 4L);
        UTIL.handleWorklogMetaForServiceChange(50L, 4L, 4L);
        UTIL.handleWorklogMetaForServiceChange(50L, null, 4L, true, true);
        assertEquals(3L, meta());
        // An old service of 3 that differs from the new 4 rebuilds the meta with 4. With flags
        // false and true, a null old service also rebuilds it, this time to 5.
        UTIL.handleWorklogMetaForServiceChange(50L, 3L, 4L);
        assertEquals(4L, meta());
        svc(5);
        UTIL.handleWorklogMetaForServiceChange(50L, null, 5L, false, true);
        assertEquals(5L, meta());
        svc(6);
        // The request-type change takes the current SERVICEID of the work order, which is 6 after
        // svc(6).
        UTIL.handleWorklogMetaForChangingRequestType(50L, null, true);
        assertEquals(6L, meta());
    }

    @Test
    void assignUserToSiteJoinsGeneralDeptAndMovesCI() throws Exception {
        user(5L, "Ned", null);
        insert("CI", "CIID", 60L, "USERID", 5L);
        // Ned has no department. Moving him to site 20 puts him in that site's "General"
        // department 200, and his CI 60 follows with department 200 and site 20.
        UTIL.assignUserToSite("5", "20");
        assertEquals(200L, value("UserDepartment", "DEPTID", "USERID", 5L));
        assertEquals(200L, value("CIRelationships", "DEPTID", "CIID", 60L));
        assertEquals(20L, value("CI", "SITEID", "CIID", 60L));
    }

    @Test
    void noGeneralDepartmentAssignsNothing() throws Exception {
        // The department id comes back as a string. Site 30 has only an "IT" department, so the
        // lookup gives null, assignUserToSite then throws NumberFormatException, and no
        // UserDepartment row is written.
        assertEquals("100", UTIL.getDepartmentId("10"));
        insert("DepartmentDefinition", "DEPTID", 300L, "DEPTNAME", "IT", "SITEID", 30L);
        assertNull(UTIL.getDepartmentId("30"));
        user(5L, "Ned", null);
        assertThrows(NumberFormatException.class, () -> UTIL.assignUserToSite("5", "30"));
        assertNull(value("UserDepartment", "DEPTID", "USERID", 5L));
    }

    @Test
    void systemMailIncludesAccountSupportAddresses() throws Exception {
        // The configured sender address counts as a system address, and so does the Acme support
        // address set in Fixture. A requester's address and null do not.
        insert("GlobalConfig", "CATEGORY", "SystemMail", "PARAMETER", "from", "PARAMVALUE", "desk@sd.test");
        assertTrue(UTIL.checkIfSystemMailId("help@acme.test"));
        assertTrue(UTIL.checkIfSystemMailId("desk@sd.test"));
        assertFalse(UTIL.checkIfSystemMailId("rita@acme.test"));
        assertFalse(UTIL.checkIfSystemMailId(null));
    }

    @Test
    void filterColumnsByAccountManagerRoleAndBillingPermission() throws Exception {
        // For Tom without roles the filter shows "Account". Once he has both roles, "Account" is
        // gone and "Contract Name" and "Billing Status" appear.
        assertEquals(Set.of("Subject", "Status", "Created Time", "Account"), cols());
        insert("AaaAuthorizedRole", "USER_ID", 1L, "ROLE_NAME", "SDAccountManager");
        insert("AaaAuthorizedRole", "USER_ID", 1L, "ROLE_NAME", "SDBillingContractView");
        assertEquals(Set.of("Subject", "Status", "Created Time", "Contract Name", "Billing Status"), cols());
    }

    @Test
    void sharedListAndCriteriaKeepRequestersInOwnAccount() throws Exception {
        // Request 50 (Acme) and request 51 (Globex) are both shared with Paul, and request 51 also
        // with Tom, who is given Acme department 100. Paul keeps only the share inside his own
        // account. Tom's share on 51 still counts.
        share(1, 50, 3);
        share(2, 51, 3);
        share(3, 51, 1);
        insert("UserDepartment", "USERID", 1L, "DEPTID", 100L);
        assertTrue(UTIL.checkSharedList(50L, 3L));
        assertFalse(UTIL.checkSharedList(51L, 3L));
        assertTrue(UTIL.checkSharedList(51L, 1L));
        // Ned has no department. The account check fails for him, so his share on 50 is refused.
        user(6L, "Ned", null);
        share(4, 50, 6);
        assertFalse(UTIL.checkSharedList(50L, 6L), "a failed account check refuses");
        // Each pair is a user and the only work order its share criteria may return: Paul gets 50
        // and Tom gets 51.
        for (long[] c : new long[][]{{3, 50}, {1, 51}}) {
            DataObject d = DataAccess.get("WorkOrder", UTIL.getShareRequestCriteria(c[0], "WorkOrder", true));
            assertEquals(1, d.size("WorkOrder"));
            assertEquals(c[1], d.getFirstValue("WorkOrder", "WORKORDERID"));
        }
    }

    @Test
    void salesRepOpensOnlyPermittedAccountsRequests() throws Exception {
        assertTrue(see(50));
        // User 5 has an SDUser row of type SalesRep but no AaaUser row. Mapped to account 2, he
        // may open Globex's request 51 and not Acme's request 50.
        insert("SDUser", "USERID", 5L, "USERTYPE", "SalesRep");
        insert("UserAccountMapping", "USERID", 5L, "ACCOUNTID", 2L);
        SignIn.signIn(5L);
        assertTrue(see(51));
        assertFalse(see(50));
    }

    @Test
    void accountMappingFromFormElseSiteUpdatesRow() throws Exception {
        // Work order 60 sits at site 10. Form account 2 maps it to account 2. Form account 0 falls
        // back to the account of site 10, which is 1, and rewrites the same mapping row, so the
        // count stays 1.
        DataObject d = dobj(row("WorkOrder", "WORKORDERID", 60L, "SITEID", 10L));
        UTIL.addWorkOrderAccountMapping(form(2L, null), d, "WorkOrder", WAM, false);
        assertEquals(2L, acc(d, 60));
        UTIL.addWorkOrderAccountMapping(form(0L, null), d, "WorkOrder", WAM, false);
        assertEquals(1, d.size(WAM));
        assertEquals(1L, acc(d, 60));
        // A new work order at site 20 with no id gets Globex's account 2 from its site.
        d = dobj(row("WorkOrder", "SITEID", 20L));
        UTIL.modifyWODOForAdd(d);
        assertEquals(2L, d.getFirstValue(WAM, "ACCOUNTID"));
    }

    @Test
    void accountMappingCopiedFromOldWorkOrderAndAssociated() throws Exception {
        DataObject d = dobj(row("WorkOrder", "WORKORDERID", 61L));
        // The mapping is copied from the old request 51, so the new work order 61 gets account 2.
        // An empty old DataObject yields a null account.
        assertEquals(2L, acc(UTIL.addWorkOrderAccountMapping(UTIL.getWorkOrderPersonality(51L), d), 61));
        assertNull(acc(UTIL.addWorkOrderAccountMapping(new DataObject(), dobj(row("WorkOrder", "WORKORDERID", 62L))), 62));
        d.addRow(row("WorkOrder", "WORKORDERID", 60L));
        // Every work order in d is set to account 1, including 61, which had been copied as 2.
        UTIL.associateWOToAccount(1L, d, null);
        assertEquals(1L, acc(d, 60));
        assertEquals(1L, acc(d, 61));
    }

    @Test
    void activateUnknownUsersWOTakesParentsAccount() throws Exception {
        insert("AccountContract", "CONTRACTID", 8L, "ACCOUNTID", 2L, "ISDEFAULT", true);
        // Request 52 has no site and no account. Although the arguments include 1, 10 and 100, the
        // expected values are all Globex's: account 2, site 20 and its default contract 8.
        request(52L, 2L, null, 1L, null);
        assertEquals(List.of(52L), UTIL.activateUnknownUsersWO(UTIL.getWorkOrderPersonality(52L), 1L, 10L, 100L, 4L));
        assertEquals(List.of(2L, 20L, 8L), List.of(w(WAM, "ACCOUNTID", 52), w("WorkOrder", "SITEID", 52), w("WorkOrderContract", "CONTRACTID", 52)));
    }

    @Test
    void checkForUserFindsOrCreatesAccountRequester() throws Exception {
        // Rita belongs to Acme through department 100, so a lookup at Acme site 10 finds her as
        // "2". Gina is in Globex, so a new user is created there in department 100.
        assertEquals("2", UTIL.checkForUser(null, "Rita", 10L));
        String id = UTIL.checkForUser(null, "Gina", 10L);
        assertNotEquals("4", id);
        assertEquals(100L, value("UserDepartment", "DEPTID", "USERID", Long.valueOf(id)));
        insert("DepartmentDefinition", "DEPTID", 300L, "DEPTNAME", "General", "SITEID", 30L);
        // Once site 30 has a "General" department, the first call creates Walker and the second
        // finds him, so both calls return the same id.
        assertEquals(UTIL.checkForUser(null, "Walker", 30L), UTIL.checkForUser(null, "Walker", 30L));
    }

    @Test
    void checkForUserAccountFromFormThreadLocalOrSite() throws Exception {
        // An account id on the form wins, so account 2 finds Gina even though the form names Acme
        // site 10.
        assertEquals("4", UTIL.checkForUser(null, "Gina", form(2L, "10")));
        HashMap m = new HashMap(Map.of(MSPThreadLocal.ACCOUNT_ID, "2"));
        MSPThreadLocal.set(m);
        // With no form account, the thread-local ACCOUNT_ID "2" is used. The non-numeric "x" falls
        // back to site 20, which also resolves to Globex.
        assertEquals("4", UTIL.checkForUser(null, "Gina", form(null, "10")));
        m.put(MSPThreadLocal.ACCOUNT_ID, "x");
        assertEquals("4", UTIL.checkForUser(null, "Gina", form(null, "20")));
        // Form account 0 falls back to site 10, so the new user Ned lands in Acme department 100.
        String id = UTIL.checkForUser(null, "Ned", form(0L, "10"));
        assertEquals(100L, value("UserDepartment", "DEPTID", "USERID", Long.valueOf(id)));
    }

    @Test
    void anonymizedUserKeptWithoutCreatingOne() throws Exception {
        // User 9 has a UserDeletionProperties row. Its id is returned as it is, and no user named
        // "Anon" is created.
        insert("UserDeletionProperties", "USERID", 9L);
        assertEquals("9", UTIL.checkForUser(9L, "Anon", 10L));
        assertNull(value("AaaUser", "USER_ID", "FIRST_NAME", "Anon"));
    }
}
