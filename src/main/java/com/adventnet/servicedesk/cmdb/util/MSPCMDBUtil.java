/*
 * Moves users' configuration items to their department's site. It looks up the department's SITEID
 * and sets it on every CI row whose USERID is among the given users, all in one update query.
 */
package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;

public class MSPCMDBUtil {

    private static final MSPCMDBUtil INSTANCE = new MSPCMDBUtil();

    public static MSPCMDBUtil getInstance() {
        return INSTANCE;
    }

    /** The users' CIs take the site of the department. */
    public void updateCITablesSiteIdForUserDeptChange(Object[] userIds, String deptId) throws Exception {
        Criteria deptCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL);
        // Null when the department has no row or no site; the update still runs with that value.
        Object siteId = DBUtilities.getInstance().getResultObject("DepartmentDefinition", deptCriteria, "SITEID");
        UpdateQueryImpl update = new UpdateQueryImpl("CI");
        // Matches every listed user in a single IN condition.
        update.setCriteria(new Criteria(Column.getColumn("CI", "USERID"), userIds, QueryConstants.IN));
        update.setUpdateColumn("SITEID", siteId);
        ResourcesUtil.getInstance().update(update);
    }
}
