/*
 * Deletes a work order's purchase request links when the purchase request belongs to a site other
 * than the given one, using a subquery inside one delete criterion.
 */
package com.manageengine.servicedesk.purchase.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ResourcesUtil;

public class PurchaseRequestFactory {

    /** Removes the work order's links to purchase requests of other sites. */
    public void dissociatePRsFromSR(Long woId, Long siteId) throws Exception {
        SelectQuery otherSites = new SelectQueryImpl(Table.getTable("PurchaseRequest"));
        otherSites.addSelectColumn(Column.getColumn("PurchaseRequest", "PRID"));
        // The subquery yields the PRID of every purchase request not at siteId; with PR 5 at site
        // 10 and PR 6 at site 20, siteId 20 yields PR 5, so only the link to PR 5 is deleted.
        otherSites.setCriteria(new Criteria(Column.getColumn("PurchaseRequest", "SITEID"), siteId, QueryConstants.NOT_EQUAL));
        Criteria criteria = new Criteria(Column.getColumn("PurchaseRequestToWO", "WORKORDERID"), woId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("PurchaseRequestToWO", "PRID"), new DerivedColumn("PRID", otherSites), QueryConstants.IN));
        ResourcesUtil.getInstance().delete(criteria);
    }
}
