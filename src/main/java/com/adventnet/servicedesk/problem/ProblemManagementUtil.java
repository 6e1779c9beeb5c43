/*
 * Deletes the ProblemToIncidentMapping rows that link one problem to a set of work orders, then
 * logs who did it.
 */
package com.adventnet.servicedesk.problem;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ProblemManagementUtil {

    private static final Logger LOGGER = Logger.getLogger(ProblemManagementUtil.class.getName());

    private static final ProblemManagementUtil INSTANCE = new ProblemManagementUtil();

    public static ProblemManagementUtil getInstance() {
        return INSTANCE;
    }

    /** Removes the links between the problem and the work orders. */
    public void dissociateIncidentsFromProblem(String problemId, String[] woIds, Long userId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ProblemToIncidentMapping", "PROBLEMID"), problemId, QueryConstants.EQUAL);
        // Both conditions must hold, so links of these work orders to other problems stay.
        criteria = criteria.and(new Criteria(Column.getColumn("ProblemToIncidentMapping", "WORKORDERID"), woIds, QueryConstants.IN));
        ResourcesUtil.getInstance().delete(criteria);
        // userId is used only for this log line.
        LOGGER.log(Level.INFO, "User {0} dissociated requests from problem {1}", new Object[]{userId, problemId});
    }
}
