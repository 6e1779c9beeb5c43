/*
 * Holds an account ID and a site ID for a work order form; each is a plain field with a getter and
 * a setter and no checks.
 */
package com.adventnet.servicedesk.workorder.form;

public class WorkOrderForm {

    private Long accountID;
    private String siteID;

    public Long getAccountID() {
        return accountID;
    }

    public void setAccountID(Long accountID) {
        this.accountID = accountID;
    }

    public String getSiteID() {
        return siteID;
    }

    public void setSiteID(String siteID) {
        this.siteID = siteID;
    }
}
