/*
 * Deletes the rows that link work orders to one change, from one of two link tables picked by the
 * link type, and logs who did it. Callers reach it through the single shared instance returned by
 * getInstance.
 */
package com.manageengine.servicedesk.change;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CMPlanningReview {

    private static final Logger LOGGER = Logger.getLogger(CMPlanningReview.class.getName());

    private static final CMPlanningReview INSTANCE = new CMPlanningReview();

    public static CMPlanningReview getInstance() {
        return INSTANCE;
    }

    /** Removes the links of the work orders to the change: "change" for incidents, "causedbychange" for incidents it caused. */
    public void dissociateIncidentsFromChange(String changeId, String[] woIds, Long userId, String linkType) throws Exception {
        // Any link type other than exactly "causedbychange", including null, targets
        // IncidentToChangeMapping.
        String table = "causedbychange".equals(linkType) ? "IncidentCausedByChange" : "IncidentToChangeMapping";
        Criteria criteria = new Criteria(Column.getColumn(table, "CHANGEID"), changeId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn(table, "WORKORDERID"), woIds, QueryConstants.IN));
        // One delete removes only the rows that match both the change ID and one of the listed
        // work order IDs.
        ResourcesUtil.getInstance().delete(criteria);
        LOGGER.log(Level.INFO, "User {0} dissociated requests from change {1} ({2})", new Object[]{userId, changeId, linkType});
    }
}
