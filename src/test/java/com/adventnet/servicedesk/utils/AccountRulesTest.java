/*
 * Tests of the account rules in UTIL: criteria checked against in-memory DataObjects, what an
 * account change does to a work order's contract, links, task accounts and shares, SLA choice by
 * contract, plan and site, merge and link checks across accounts, asset access by role, and
 * template visibility. Small helpers build DataObjects, criteria and ID lists. Each test seeds
 * rows with insert, calls UTIL, then reads the stored result back with value.
 */
package com.adventnet.servicedesk.utils;

import static com.adventnet.ds.query.QueryConstants.EQUAL;
import static com.adventnet.ds.query.QueryConstants.NOT_EQUAL;
import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.authentication.SignIn;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.sdpod.v3api.SDPAPIException;
import java.util.*;
import org.junit.jupiter.api.Test;

class AccountRulesTest extends Fixture {

    /**
     * Pairs of link table and key column. linked() stores each pair with key 5 for work order 50.
     * An account change clears the first four outright, while PurchaseRequestToWO is filtered by
     * site, so the loop at 391 stops before it.
     */
    static final String[][] LINKS = {{"IncidentToChangeMapping", "CHANGEID"}, {"IncidentCausedByChange", "CHANGEID"},
        {"ProblemToIncidentMapping", "PROBLEMID"}, {"WOToProjects", "PROJECTID"}, {"PurchaseRequestToWO", "PRID"}};

    static final String AD = "AccountDefinition", AF = "AccountAdditionalFields", WO = "WORKORDERID";

    /**
     * Builds a criterion on one column; comparator is a QueryConstants value such as EQUAL.
     */
    static Criteria c(String table, String column, Object value, int comparator) {
        return new Criteria(Column.getColumn(table, column), value, comparator);
    }

    /**
     * Builds a DataObject from alternating column and value arguments. A "+" key closes the
     * current row and opens a row of the table named by the next value, so dobj("WorkOrder",
     * "REQUESTERID", 2L, "+", AD, "POCID", 2L) gives one WorkOrder row and one AccountDefinition
     * row. kv must have even length.
     */
    static DataObject dobj(String table, Object... kv) {
        DataObject d = new DataObject();
        Row r = new Row(table);
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i].equals("+")) {
                d.addRow(r);
                r = new Row((String) kv[i + 1]);
            } else {
                r.set((String) kv[i], kv[i + 1]);
            }
        }
        // The last row is added after the loop, so a trailing "+" with a table name adds an empty
        // row of that table.
        d.addRow(r);
        return d;
    }

    /**
     * Collects one column of every row of a table, in iteration order; the tests compare the
     * result with List.of, so order matters.
     */
    static List<Object> ids(DataObject d, String table, String column) {
        List<Object> ids = new ArrayList<>();
        for (Iterator it = d.getRows(table); it.hasNext(); ) {
            ids.add(((Row) it.next()).get(column));
        }
        return ids;
    }

    static boolean rule(DataObject d, Criteria crit, String table) throws Exception {
        return UTIL.isTableRowPresentForCriteria(d, crit, table);
    }

    /**
     * With no AccountDefinition row loaded, a POCID leaf with a null value checks the requester
     * against the account's stored point of contact: requester 3 matches and requester 2 does not.
     */
    @Test
    void businessRuleCriteria_pocNullLeafMeansRequesterIsPointOfContact() throws Exception {
        Criteria poc = c(AD, "POCID", null, EQUAL);
        assertTrue(rule(dobj("WorkOrder", "REQUESTERID", 3L), poc, AD));
        assertFalse(rule(dobj("WorkOrder", "REQUESTERID", 2L), poc, AD));
    }

    @Test
    void requesterPOC_loadedAccountTableComparatorAndNoAccount() throws Exception {
        // POCID 2 equals REQUESTERID 2, so the null POCID leaf holds from the loaded row.
        DataObject loaded = dobj("WorkOrder", "REQUESTERID", 2L, "+", AD, "POCID", 2L, "ORG_NAME", "Acme");
        assertTrue(rule(loaded, c(AD, "POCID", null, EQUAL), AD));
        Criteria notPoc = c(AD, "POCID", null, NOT_EQUAL);
        // The loaded row makes the requester the point of contact, so NOT_EQUAL fails; without
        // that row requester 2 is not the stored contact and passes, while requester 1 gives
        // false.
        assertFalse(UTIL.isRequesterPOC(loaded, notPoc));
        assertTrue(UTIL.isRequesterPOC(dobj("WorkOrder", "REQUESTERID", 2L), notPoc));
        assertFalse(UTIL.isRequesterPOC(dobj("WorkOrder", "REQUESTERID", 1L), notPoc));
        // a POCID leaf with a value is an ordinary row match
        assertTrue(rule(dobj("WorkOrder", "REQUESTERID", 3L, "+", AD, "POCID", 2L), c(AD, "POCID", 2L, EQUAL), AD));
        // A null POCID leaf ANDed with an ordinary leaf is checked against the same loaded row.
        Criteria both = c(AD, "POCID", null, EQUAL).and(c(AD, "ORG_NAME", "Acme", EQUAL));
        assertTrue(rule(loaded, both, AD));
    }

    @Test
    void accountAdditionalFields_matchOnlyTheWorkOrdersAccount() throws Exception {
        // Account 1 holds Gold and account 2 holds Silver, keyed by INSTANCE_ID.
        insert(AF, "INSTANCE_ID", 1L, "UDF_CHAR1", "Gold");
        insert(AF, "INSTANCE_ID", 2L, "UDF_CHAR1", "Silver");
        // The mapping row ties work order 50 to account 1. Only that account's row is checked, so
        // Silver fails although a Silver row exists.
        DataObject acme = dobj("WorkOrderAccountMapping", WO, 50L, "ACCOUNTID", 1L);
        Criteria gold = c(AF, "UDF_CHAR1", "Gold", EQUAL), silver = c(AF, "UDF_CHAR1", "Silver", EQUAL);
        assertTrue(rule(acme, gold, AF));
        assertFalse(rule(acme, silver, AF));
        // Without a WorkOrderAccountMapping row no account is found, and the match fails.
        assertFalse(UTIL.isAccountUDFMatches(dobj("WorkOrder", WO, 50L), gold));
        assertTrue(rule(acme, silver.or(gold), AF));
        assertFalse(rule(acme, gold.and(silver), AF));
    }

    /**
     * Seeds work order 50 on account 1: contract 7, which is account 1's default (account 2's
     * default is 8), purchase requests 5 at site 10 and 6 at site 20, each link in LINKS, a task
     * mapped to account 1, and a share to user 4.
     */
    void linked() throws Exception {
        insert("AccountContract", "CONTRACTID", 7L, "ACCOUNTID", 1L, "ISDEFAULT", true);
        insert("AccountContract", "CONTRACTID", 8L, "ACCOUNTID", 2L, "ISDEFAULT", true);
        insert("WorkOrderContract", WO, 50L, "CONTRACTID", 7L);
        insert("PurchaseRequest", "PRID", 5L, "SITEID", 10L);
        insert("PurchaseRequest", "PRID", 6L, "SITEID", 20L);
        insert("PurchaseRequestToWO", "PRID", 6L, WO, 50L);
        for (String[] l : LINKS) {
            // The PurchaseRequestToWO row inserted here links purchase request 5, at site 10.
            insert(l[0], l[1], 5L, WO, 50L);
        }
        insert("WorkOrderToTaskDetails", "TASKID", 1L, WO, 50L);
        insert("TaskAccountMapping", "TASKID", 1L, "ACCOUNTID", 1L);
        insert("WO_Share_List", "SHAREID", 1L, WO, 50L);
        insert("User_Share_List", "SHAREID", 1L, "USERID", 4L);
    }

    @Test
    void accountChange_movesContractAndClearsChangeLink() throws Exception {
        linked();
        // Moves work order 50 from account 1 to account 2 at site 20: the contract becomes account
        // 2's default, 8, and the change link is removed.
        UTIL.handleWOUponAccountChange(50L, 1L, 2L, 20L);
        assertEquals(8L, value("WorkOrderContract", "CONTRACTID", WO, 50L));
        assertNull(value("IncidentToChangeMapping", "CHANGEID", WO, 50L));
    }

    @Test
    void accountChange_clearsLinksOtherSitePurchasesTaskAccountsAndShares() throws Exception {
        linked();
        // With site 20, the link to purchase request 5 at site 10 goes and the link to 6 stays.
        // The task moves to account 2 and the share row is removed.
        UTIL.handleWOUponAccountChange(50L, 1L, 2L, 20L, null);
        for (int i = 0; i < 4; i++) {
            assertNull(value(LINKS[i][0], LINKS[i][1], WO, 50L), LINKS[i][0]);
        }
        assertEquals(6L, value("PurchaseRequestToWO", "PRID", WO, 50L));
        assertEquals(2L, value("TaskAccountMapping", "ACCOUNTID", "TASKID", 1L));
        assertNull(value("WO_Share_List", WO, "SHAREID", 1L));
    }

    @Test
    void accountChange_nothingWhenNewAccountNullOrSame() throws Exception {
        linked();
        // A null new account and an unchanged account both leave every row as linked() stored it.
        UTIL.handleWOUponAccountChange(50L, 1L, null, 20L);
        UTIL.handleWOUponAccountChange(50L, 1L, 1L, 20L);
        assertEquals(7L, value("WorkOrderContract", "CONTRACTID", WO, 50L));
        for (String[] l : LINKS) {
            assertNotNull(value(l[0], l[1], WO, 50L), l[0]);
        }
        assertEquals(1L, value("TaskAccountMapping", "ACCOUNTID", "TASKID", 1L));
        assertEquals(50L, value("WO_Share_List", WO, "SHAREID", 1L));
    }

    @Test
    void accountChange_taskAccountsAddedFromNoAccountRemovedForNull() throws Exception {
        // Task 2 of work order 51 starts with no account mapping.
        insert("WorkOrderToTaskDetails", "TASKID", 2L, WO, 51L);
        // Moving from no account to account 1 adds a TaskAccountMapping row for account 1.
        UTIL.handleWOUponAccountChange(51L, null, 1L, 10L);
        assertEquals(1L, value("TaskAccountMapping", "ACCOUNTID", "TASKID", 2L));
        // Called with null as the second argument, this removes the mapping again.
        UTIL.updateWorkOrderAssociatedTaskAccount(51L, null, 1L);
        assertNull(value("TaskAccountMapping", "ACCOUNTID", "TASKID", 2L));
    }

    /**
     * Plan 1 is the default. SLA 1 has ORDERID 2, SLA 2 has ORDERID 1, SLA 3 is deleted and SLA 4
     * is a service SLA. SLA 6 belongs to site 10 and has no plan. Contract 7 is active and
     * contract 8 expired, both on plan 2.
     */
    void plans() throws Exception {
        insert("ServicePlan", "SERVICEPLANID", 1L, "ISDEFAULT", true);
        insert("ServicePlan", "SERVICEPLANID", 2L);
        insert("SLADefinition", "SLAID", 1L, "ORDERID", 2);
        insert("SLADefinition", "SLAID", 2L, "ORDERID", 1);
        insert("SLADefinition", "SLAID", 3L, "ISDELETED", true);
        insert("SLADefinition", "SLAID", 4L, "ISSERVICESLA", true);
        insert("SLADefinition", "SLAID", 5L);
        insert("SLADefinition", "SLAID", 6L, "SITEID", 10L);
        for (long i = 1; i <= 5; i++) {
            // i < 5 maps SLAs 1 to 4 to plan 1 and SLA 5 to plan 2.
            insert("SLAServicePlanMapping", "SLAID", i, "SERVICEPLANID", i < 5 ? 1L : 2L);
        }
        insert("AccountContract", "CONTRACTID", 7L, "ACCOUNTID", 1L, "STATUS", "ACTIVE", "SERVICEPLANID", 2L);
        insert("AccountContract", "CONTRACTID", 8L, "ACCOUNTID", 1L, "STATUS", "EXPIRED", "SERVICEPLANID", 2L);
    }

    static List<Object> sla(DataObject d) {
        return ids(d, "SLADefinition", "SLAID");
    }

    @Test
    void slaForContract_activeContractsPlan() throws Exception {
        plans();
        // Active contract 7 uses its own plan 2, which holds only SLA 5.
        assertEquals(List.of(5L), sla(UTIL.getSLADOForContract(7L)));
    }

    @Test
    void slaSelection_defaultPlanWithoutDeletedOrServiceSlasInOrder_siteUnlessServicePlanMode() throws Exception {
        plans();
        // Expired contract 8 falls back to default plan 1. Deleted SLA 3 and service SLA 4 are
        // dropped, and ORDERID puts 2 before 1.
        assertEquals(List.of(2L, 1L), sla(UTIL.getSLADOForContract(8L)));
        // Site 10's own SLA 6 is chosen until the SLAbyServicePlan setting switches selection to
        // the default plan.
        assertEquals(List.of(6L), sla(UTIL.getSLADO(10L, null)));
        insert("GlobalConfig", "CATEGORY", "SLA", "PARAMETER", "SLAbyServicePlan", "PARAMVALUE", "true");
        assertEquals(List.of(2L, 1L), sla(UTIL.getSLADO(10L, null)));
    }

    /**
     * Returns a mutable list, since the methods under test take ArrayList.
     */
    static ArrayList<Long> al(Long... ids) {
        return new ArrayList<>(Arrays.asList(ids));
    }

    static void role(Long user, String role) throws Exception {
        insert("AaaAuthorizedRole", "USER_ID", user, "ROLE_NAME", role);
    }

    /**
     * Going by the merge tests, 52 and 53 share account 1 with 50, 53 is closed, and 54 and 55
     * have no account.
     */
    static void requests() throws Exception {
        request(52L, 2L, 10L, 1L, 1L);
        request(53L, 2L, 10L, 2L, 1L);
        request(54L, 2L, 10L, 1L, null);
        request(55L, 2L, 10L, 1L, null);
    }

    /**
     * Tests check substrings of the result's string form.
     */
    static String merge(Long... ids) throws Exception {
        return UTIL.validateWOMerge(al(ids)).toString();
    }

    @Test
    void merge_refusedAcrossAccounts() throws Exception {
        requests();
        // 51 is on another account than 50, while 52 shares account 1.
        assertTrue(merge(51L, 50L).contains("Cannot merge across accounts"));
        assertTrue(merge(52L, 50L).contains("success"));
    }

    @Test
    void merge_unmappedPairAllowed_oneSidedAccountRefused_closedLeftToParent() throws Exception {
        requests();
        // Two unmapped requests merge; an unmapped and a mapped one are refused in either order,
        // and closed 53 is refused for its status.
        assertTrue(merge(54L, 55L).contains("success"));
        assertTrue(merge(54L, 50L).contains("across accounts"));
        assertTrue(merge(50L, 54L).contains("across accounts"));
        assertTrue(merge(53L, 50L).contains("closed"));
    }

    @Test
    void linkRequests_accountRuleErrorCodeAndGlobalOverride() throws Exception {
        requests();
        // A link is valid when every target shares the source's account, and an empty list is
        // valid; one unmapped target among mapped ones fails the whole list.
        assertTrue(UTIL.isLinkRequestsAccountValid(50L, al(52L)));
        assertTrue(UTIL.isLinkRequestsAccountValid(54L, al(55L)));
        assertTrue(UTIL.isLinkRequestsAccountValid(50L, al()));
        assertFalse(UTIL.isLinkRequestsAccountValid(50L, al(52L, 54L)));
        UTIL.validateLinkRequestsForMSP(50L, al(52L));
        // The failure surfaces as SDPAPIException code 4001; a valid list returns normally.
        assertEquals(4001, assertThrows(SDPAPIException.class, () -> UTIL.validateLinkRequestsForMSP(50L, al(51L))).getCode());
        // The AllowAcrossAccount setting lets any mix of accounts pass.
        insert("GlobalConfig", "CATEGORY", "LinkRequests", "PARAMETER", "AllowAcrossAccount", "PARAMVALUE", "true");
        assertTrue(UTIL.isLinkRequestsAccountValid(50L, al(51L, 54L)));
    }

    @Test
    void requestersWorkOrders_leftJoinKeepsUnmapped() throws Exception {
        request(52L, 2L, 10L, 1L, null);
        // The left join keeps work order 52, which has no mapping, so two work orders come back
        // with only one account row.
        DataObject d = DataAccess.get(UTIL.getRequestersWOSqi(new Long[]{2L}));
        assertEquals(List.of(50L, 52L), ids(d, "WorkOrder", WO));
        assertEquals(List.of(1L), ids(d, "WorkOrderAccountMapping", "ACCOUNTID"));
    }

    @Test
    void requesterAssets_accountManagerOnlyForOwnAccount() throws Exception {
        // Account manager 3 sees assets of requester 2, on its account, but not requester 4, on
        // account 2.
        role(3L, "SDAccountManager");
        SignIn.signIn(3L);
        assertTrue(UTIL.validateAssociatedAssetsForRequester(2L));
        assertFalse(UTIL.validateAssociatedAssetsForRequester(4L));
    }

    @Test
    void requesterAssets_noAccountRefused_othersByParentRule() throws Exception {
        role(3L, "SDAccountManager");
        user(5L, "Nora", null);
        SignIn.signIn(3L);
        // A requester with no account is refused for the account manager; users 1 and 2 get the
        // base rule's answers.
        assertFalse(UTIL.validateAssociatedAssetsForRequester(5L));
        SignIn.signIn(1L);
        assertTrue(UTIL.validateAssociatedAssetsForRequester(4L));
        SignIn.signIn(2L);
        assertTrue(UTIL.validateAssociatedAssetsForRequester(2L));
        assertFalse(UTIL.validateAssociatedAssetsForRequester(3L));
    }

    @Test
    void assignTechIfApproved_usesWorkOrdersAccount() throws Exception {
        // The flag follows work order 50's account 1, although requester 4 is on account 2; work
        // order 51 gives false.
        insert("ServiceTempAccMapping", "TEMPLATEID", 9L, "ACCOUNTID", 1L, "ASSIGNTECHIFAPPROVED", true);
        assertTrue(UTIL.getAssignTechIfApprovedValue(50L, 9L, 4L, null));
        assertFalse(UTIL.getAssignTechIfApprovedValue(51L, 9L, 2L, null));
    }

    static List<Object> templates(Criteria base) throws Exception {
        // Runs the criterion UTIL builds from base against RequestTemplate_List and returns the
        // matching template IDs.
        return ids(DataAccess.get("RequestTemplate_List", UTIL.getBaseCriteriaForWorkOrderTemplate(base)), "RequestTemplate_List", "TEMPLATEID");
    }

    /**
     * Template 1 is mapped to account 1, template 2 to account 2, and template 3 is unmapped.
     */
    void templates() throws Exception {
        for (long i = 1; i <= 3; i++) {
            insert("RequestTemplate_List", "TEMPLATEID", i);
        }
        insert("ReqtempAccountMapping", "TEMPLATEID", 1L, "ACCOUNTID", 1L);
        insert("ReqtempAccountMapping", "TEMPLATEID", 2L, "ACCOUNTID", 2L);
    }

    @Test
    void templateVisibility_ownAccountsAndUnmapped() throws Exception {
        templates();
        SignIn.signIn(2L);
        // User 2, on account 1, sees its own account's template 1 and unmapped template 3.
        assertEquals(List.of(1L, 3L), templates(null));
    }

    @Test
    void templateVisibility_baseAnded_adminAndSystemUserSeeAll() throws Exception {
        templates();
        SignIn.signIn(2L);
        Criteria base = c("RequestTemplate_List", "TEMPLATEID", 3L, NOT_EQUAL);
        // base is ANDed with the account rule, so excluding 3 leaves only template 1.
        assertEquals(List.of(1L), templates(base));
        SignIn.signIn(1L);
        role(1L, "SDAdmin");
        // For an SDAdmin, base comes back as the same object, and a null base shows all three
        // templates; signed out, a null base stays null.
        assertSame(base, UTIL.getBaseCriteriaForWorkOrderTemplate(base));
        assertEquals(List.of(1L, 2L, 3L), templates(null));
        SignIn.signOut();
        assertNull(UTIL.getBaseCriteriaForWorkOrderTemplate(null));
    }
}
