/*
 * Singleton that resolves a request template's name from its id. It matches TEMPLATEID exactly on
 * RequestTemplate_List, reads one TEMPLATENAME value through DBUtilities and casts it to String.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

public class MSPWOTemplateUtil {

    private static final MSPWOTemplateUtil INSTANCE = new MSPWOTemplateUtil();

    public static MSPWOTemplateUtil getInstance() {
        return INSTANCE;
    }

    public String getTemplateName(Long templateId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
        return (String) DBUtilities.getInstance().getResultObject("RequestTemplate_List", criteria, "TEMPLATENAME");
    }
}
