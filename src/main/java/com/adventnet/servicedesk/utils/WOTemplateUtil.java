/*
 * Singleton that finds the default request template. It selects RequestTemplate_List rows whose
 * ISDEFAULT is true and reads one TEMPLATEID through DBUtilities, cast to Long.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

public class WOTemplateUtil {

    private static final WOTemplateUtil INSTANCE = new WOTemplateUtil();

    public static WOTemplateUtil getInstance() {
        return INSTANCE;
    }

    public Long getDefaultTemplateID() throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("RequestTemplate_List", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL);
        return (Long) DBUtilities.getInstance().getResultObject("RequestTemplate_List", criteria, "TEMPLATEID");
    }
}
