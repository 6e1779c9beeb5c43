/*
 * Lowers the stored association counts of assets for one module: it loads the matching
 * AssetModuleCount rows, changes them in memory and writes them all back in a single update.
 */
package com.manageengine.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.Iterator;

public class MSPHdCMDBUtil {

    private static final MSPHdCMDBUtil INSTANCE = new MSPHdCMDBUtil();

    public static MSPHdCMDBUtil getInstance() {
        return INSTANCE;
    }

    /** Lowers by one the count of the module's associations of each asset. */
    public void decrementCount(Long[] assetIds, String module) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("AssetModuleCount", "CIID"), assetIds, QueryConstants.IN);
        criteria = criteria.and(new Criteria(Column.getColumn("AssetModuleCount", "MODULE"), module, QueryConstants.EQUAL));
        // Assets that have no row for this module are skipped; no row is created for them.
        DataObject countDO = DataAccessUtil.getInstance().get("AssetModuleCount", criteria);
        Iterator rows = countDO.getRows("AssetModuleCount");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // Counts never drop below zero: 3 becomes 2, while 0 stays 0.
            row.set("ASSOCIATEDCOUNT", Math.max(0, (Integer) row.get("ASSOCIATEDCOUNT") - 1));
            countDO.updateRow(row);
        }
        // Without this call the row changes would stay in countDO and never reach the database.
        ResourcesUtil.getInstance().update(countDO);
    }
}
