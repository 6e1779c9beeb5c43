package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;

public class CMDBUtil {

    private static final CMDBUtil INSTANCE = new CMDBUtil();

    public static CMDBUtil getInstance() {
        return INSTANCE;
    }

    /** The id of the user's CI, or null. */
    public Long getCIIDForUser(Long userId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("CI", "USERID"), userId, QueryConstants.EQUAL);
        return (Long) DBUtilities.getInstance().getResultObject("CI", criteria, "CIID");
    }

    /** Adds the relationship of the user's CI to the department into dobj; nothing when the user has no CI. */
    public DataObject addUserDeptRelationships(DataObject dobj, Long deptId, Long userCIId) {
        if (userCIId != null) {
            Row relationship = new Row("CIRelationships");
            relationship.set("CIID", userCIId);
            relationship.set("DEPTID", deptId);
            dobj.addRow(relationship);
        }
        return dobj;
    }
}
