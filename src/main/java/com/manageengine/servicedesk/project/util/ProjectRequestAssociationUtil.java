/*
 * Deletes the links between one project and chosen work orders from WOToProjects, through a single
 * shared instance.
 */
package com.manageengine.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ResourcesUtil;

public class ProjectRequestAssociationUtil {

    private static final ProjectRequestAssociationUtil INSTANCE = new ProjectRequestAssociationUtil();

    public static ProjectRequestAssociationUtil getInstance() {
        return INSTANCE;
    }

    /** Removes the links between the project and the work orders. */
    public void disassociateProjectToRequestInDB(Long projectId, Long[] woIds) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("WOToProjects", "PROJECTID"), projectId, QueryConstants.EQUAL);
        // Both conditions are ANDed, so links of this project to other work orders, and links of
        // these work orders to other projects, stay in place.
        criteria = criteria.and(new Criteria(Column.getColumn("WOToProjects", "WORKORDERID"), woIds, QueryConstants.IN));
        ResourcesUtil.getInstance().delete(criteria);
    }
}
