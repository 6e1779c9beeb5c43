/*
 * Reads service catalog template settings: the IDs of templates flagged for the default workflow,
 * and one account's assign-technician-if-approved flag for a template.
 */
package com.manageengine.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.util.ArrayList;

public class MSPServiceCatalogUtil {

    private static final MSPServiceCatalogUtil INSTANCE = new MSPServiceCatalogUtil();

    public static MSPServiceCatalogUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the TEMPLATEID of every RequestTemplate_List row whose DEFAULTWORKFLOW is true,
     * copied into a new list.
     */
    public ArrayList getTemplatesWithDefaultWorkflow() throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("RequestTemplate_List", "DEFAULTWORKFLOW"), Boolean.TRUE, QueryConstants.EQUAL);
        return new ArrayList(DBUtilities.getInstance().getResultVector("RequestTemplate_List", criteria, "TEMPLATEID"));
    }

    /** The account's "assign technician if approved" setting of the template; off when it has none. */
    public boolean isAssignTechIfApprovedEnabled(Long templateId, Long requesterId, Long accountId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ServiceTempAccMapping", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ServiceTempAccMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
        // Boolean.TRUE.equals turns a missing row, or a null or false value, into false; the
        // lookup matches on template and account.
        return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("ServiceTempAccMapping", criteria, "ASSIGNTECHIFAPPROVED"));
    }
}
