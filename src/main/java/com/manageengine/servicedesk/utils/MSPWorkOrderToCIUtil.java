/*
 * Deletes the WorkOrderToCI rows that link one work order to the listed assets, through a single
 * shared instance.
 */
package com.manageengine.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.List;

public class MSPWorkOrderToCIUtil {

    private static final MSPWorkOrderToCIUtil INSTANCE = new MSPWorkOrderToCIUtil();

    public static MSPWorkOrderToCIUtil getInstance() {
        return INSTANCE;
    }

    /** Removes the links of the work order to the assets. */
    public void removeAssetsForWorkOrder(Long woId, List<Long> assetIds) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("WorkOrderToCI", "WORKORDERID"), woId, QueryConstants.EQUAL);
        // The list becomes an Object array for the IN condition; links of the work order to assets
        // that are not in the list are kept.
        criteria = criteria.and(new Criteria(Column.getColumn("WorkOrderToCI", "CIID"), assetIds.toArray(), QueryConstants.IN));
        ResourcesUtil.getInstance().delete(criteria);
    }
}
