/*
 * Tells whether a request template is marked as a catalog template by reading its ISCATALOG value,
 * through a single shared instance.
 */
package com.manageengine.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

public class ServiceCatalogUtil {

    private static final ServiceCatalogUtil INSTANCE = new ServiceCatalogUtil();

    public static ServiceCatalogUtil getInstance() {
        return INSTANCE;
    }

    public boolean isCatalogTemplate(Long templateId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
        // A missing template row or a null ISCATALOG value counts as false.
        return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("RequestTemplate_List", criteria, "ISCATALOG"));
    }
}
