/*
 * Keeps request billing in step. A request's units count toward its contract's CONSUMEDUNITS, and
 * each worklog charge of the request carries metadata naming its request, contract and service.
 * Units move by reading the request's WorkOrderContract row and adding or subtracting its UNITS on
 * that contract. Metadata is rebuilt by deleting rows by charge id and writing fresh ones.
 * handleRequestContractForAccountChange chains these in a fixed order: take the units off the old
 * contract, point the request at the new account's default contract, put the units on it, then
 * rebuild the charges' metadata.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPBillingUtilStub.ActionOnWorkOrder;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The account billing: account contracts (AccountContract), the contract of each request with the
 * units it consumed (WorkOrderContract), and the billing metadata of each worklog charge of a
 * request (WorkLogCharges, WorklogBillingMeta).
 */
public class MSPBillingUtil {

    private static final Logger LOGGER = Logger.getLogger(MSPBillingUtil.class.getName());

    private static final MSPBillingUtil INSTANCE = new MSPBillingUtil();

    public static MSPBillingUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Shorthand for one equality condition, used by most lookups here.
     */
    private static Criteria equal(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    public DataObject getRequestChargesDO(Long woId) throws Exception {
        // All charge rows of the request; chargeIds reads their CHARGEID values.
        return DataAccessUtil.getInstance().get("WorkLogCharges", equal("WorkLogCharges", "WORKORDERID", woId));
    }

    /**
     * Collects CHARGEID in row order; a DataObject without charge rows gives an empty array.
     */
    private static Object[] chargeIds(DataObject chargesDO) {
        List ids = new ArrayList();
        Iterator rows = chargesDO.getRows("WorkLogCharges");
        while (rows.hasNext()) {
            ids.add(((Row) rows.next()).get("CHARGEID"));
        }
        return ids.toArray();
    }

    public void removeWorklogsMeta(Long woId, DataObject chargesDO) throws Exception {
        // With no contract given, metadata is removed for every contract of these charges.
        removeWorklogsMeta(woId, chargesDO, null, null, null);
    }

    /** Removes the billing metadata of the charges, only that of contractId when it is given. */
    public void removeWorklogsMeta(Long woId, DataObject chargesDO, Long oldServiceId, Long contractId, Boolean isServiceRequest) throws Exception {
        // Rows are matched by charge id, not by their WORKORDERID column.
        Criteria criteria = new Criteria(Column.getColumn("WorklogBillingMeta", "CHARGEID"), chargeIds(chargesDO), QueryConstants.IN);
        if (contractId != null) {
            // Narrowing to one contract keeps these charges' metadata for other contracts;
            // oldServiceId and isServiceRequest only reach the log line.
            criteria = criteria.and(equal("WorklogBillingMeta", "CONTRACTID", contractId));
        }
        ResourcesUtil.getInstance().delete(criteria);
        LOGGER.log(Level.FINE, "Worklog metadata of request {0} removed (service {1}, service request {2})", new Object[]{woId, oldServiceId, isServiceRequest});
    }

    /** Gives each charge metadata of the request's current contract and service. */
    public void addOrUpdateWorklogsMeta(DataObject chargesDO, Long woId) throws Exception {
        // Contract and service are read once and written to every charge; each is null when the
        // request has no matching row.
        Object contractId = DBUtilities.getInstance().getResultObject("WorkOrderContract", equal("WorkOrderContract", "WORKORDERID", woId), "CONTRACTID");
        Object serviceId = DBUtilities.getInstance().getResultObject("WorkOrder", equal("WorkOrder", "WORKORDERID", woId), "SERVICEID");
        Object[] chargeIds = chargeIds(chargesDO);
        // Existing metadata for all the charges is loaded in one query, and each charge is then
        // looked up in memory.
        DataObject metaDO = DataAccessUtil.getInstance().get("WorklogBillingMeta", new Criteria(Column.getColumn("WorklogBillingMeta", "CHARGEID"), chargeIds, QueryConstants.IN));
        for (Object chargeId : chargeIds) {
            Row meta = metaDO.getRow("WorklogBillingMeta", equal("WorklogBillingMeta", "CHARGEID", chargeId));
            // A charge without metadata gets a new row keyed by CHARGEID, and an existing row is
            // marked for update; either way the three columns below are overwritten.
            if (meta == null) {
                meta = new Row("WorklogBillingMeta");
                meta.set("CHARGEID", chargeId);
                metaDO.addRow(meta);
            } else {
                metaDO.updateRow(meta);
            }
            meta.set("WORKORDERID", woId);
            meta.set("CONTRACTID", contractId);
            meta.set("SERVICEID", serviceId);
        }
        // One write stores both the new and the updated rows.
        ResourcesUtil.getInstance().update(metaDO);
    }

    /** The request's units leave its contract. */
    public void removeConsumedUnitsForRequest(Long woId, ActionOnWorkOrder action) throws Exception {
        // Sign -1 subtracts the request's UNITS from its contract's CONSUMEDUNITS.
        moveConsumedUnits(woId, -1, action);
    }

    /** The request's units return to its contract. */
    public void addConsumedUnitsForRequest(Long woId, ActionOnWorkOrder action) throws Exception {
        moveConsumedUnits(woId, 1, action);
    }

    private void moveConsumedUnits(Long woId, int sign, Object reason) throws Exception {
        Row request = DataAccessUtil.getInstance().get("WorkOrderContract", equal("WorkOrderContract", "WORKORDERID", woId)).getRow("WorkOrderContract");
        // With no contract row or no contract id, nothing changes and nothing is logged.
        if (request == null || request.get("CONTRACTID") == null) {
            return;
        }
        DataObject contractDO = DataAccessUtil.getInstance().get("AccountContract", equal("AccountContract", "CONTRACTID", request.get("CONTRACTID")));
        Row contract = contractDO.getRow("AccountContract");
        // Example: CONSUMEDUNITS 40 and UNITS 5 give 35 with sign -1 and 45 with sign 1. A null in
        // either column, or a missing AccountContract row, throws NullPointerException during
        // unboxing.
        contract.set("CONSUMEDUNITS", (Long) contract.get("CONSUMEDUNITS") + sign * (Long) request.get("UNITS"));
        contractDO.updateRow(contract);
        ResourcesUtil.getInstance().update(contractDO);
        LOGGER.log(Level.FINE, "Units of request {0} moved on {1}", new Object[]{woId, reason});
    }

    public Long getDefaultContId(Long accountId) throws Exception {
        // Requires both the account and ISDEFAULT true; null when the account has no default
        // contract.
        Criteria criteria = equal("AccountContract", "ACCOUNTID", accountId).and(equal("AccountContract", "ISDEFAULT", Boolean.TRUE));
        return (Long) DBUtilities.getInstance().getResultObject("AccountContract", criteria, "CONTRACTID");
    }

    public String getContractNameFromContractId(Long contractId) throws Exception {
        return (String) DBUtilities.getInstance().getResultObject("AccountContract", equal("AccountContract", "CONTRACTID", contractId), "CONTRACTNAME");
    }

    public String getContractStatus(Long contractId) throws Exception {
        return (String) DBUtilities.getInstance().getResultObject("AccountContract", equal("AccountContract", "CONTRACTID", contractId), "STATUS");
    }

    /** Moves the request, its units and its charges' metadata to the new account's default contract. */
    public void handleRequestContractForAccountChange(Long woId, Long oldAccountId, Long newAccountId, Long oldServiceId) throws Exception {
        // Must run before CONTRACTID changes, because moveConsumedUnits finds the contract through
        // WorkOrderContract; run later, it would subtract from the new contract.
        removeConsumedUnitsForRequest(woId, null);
        DataObject requestDO = DataAccessUtil.getInstance().get("WorkOrderContract", equal("WorkOrderContract", "WORKORDERID", woId));
        Row request = requestDO.getRow("WorkOrderContract");
        Long oldContractId = null;
        // A request without a contract row gets one. oldContractId then stays null, so the removal
        // below clears metadata for every contract.
        if (request == null) {
            request = new Row("WorkOrderContract");
            request.set("WORKORDERID", woId);
            requestDO.addRow(request);
        } else {
            oldContractId = (Long) request.get("CONTRACTID");
            requestDO.updateRow(request);
        }
        // Null when the new account has no default contract; addConsumedUnitsForRequest then
        // returns early and no units are added.
        request.set("CONTRACTID", getDefaultContId(newAccountId));
        ResourcesUtil.getInstance().update(requestDO);
        addConsumedUnitsForRequest(woId, null);
        // Charges are fetched once and feed both steps; the removal must come first, or it would
        // also delete the rows the second step writes for the old contract.
        DataObject chargesDO = getRequestChargesDO(woId);
        removeWorklogsMeta(woId, chargesDO, oldServiceId, oldContractId, null);
        addOrUpdateWorklogsMeta(chargesDO, woId);
        LOGGER.log(Level.INFO, "Request {0} moved from account {1} to account {2}", new Object[]{woId, oldAccountId, newAccountId});
    }
}
