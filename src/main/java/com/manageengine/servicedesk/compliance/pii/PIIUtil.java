/*
 * Reads the UserDeletionProperties rows of one user, through a single shared instance.
 */
package com.manageengine.servicedesk.compliance.pii;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

public class PIIUtil {

    private static final PIIUtil INSTANCE = new PIIUtil();

    public static PIIUtil getInstance() {
        return INSTANCE;
    }

    /** The deletion rows of the user; empty unless the user was anonymized. */
    public DataObject getUserDeletionPropertiesDOForUser(Long userId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("UserDeletionProperties", "USERID"), userId, QueryConstants.EQUAL);
        // The lookup goes by USERID alone, so every matching row comes back in one DataObject,
        // which is empty when none match.
        return DataAccessUtil.getInstance().get("UserDeletionProperties", criteria);
    }
}
