/*
 * Reads an attachment's CONTENT column by id and returns it as text.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

public class AttachmentUtil {

    private static final AttachmentUtil INSTANCE = new AttachmentUtil();

    public static AttachmentUtil getInstance() {
        return INSTANCE;
    }

    /** The stored text of the attachment, "" when there is none. */
    public String readDescriptionAsAttachment(Long attachmentId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("Attachment", "ATTACHMENTID"), attachmentId, QueryConstants.EQUAL);
        Object content = DBUtilities.getInstance().getResultObject("Attachment", criteria, "CONTENT");
        // Any stored type is turned into text with toString; both a missing row and a null content
        // give the empty string.
        return content == null ? "" : content.toString();
    }
}
