package com.adventnet.servicedesk.utils;

import java.util.HashMap;

public class MSPThreadLocal {

    /** The key of the account id; MSPWorkOrderUtil.getSiteTechModel stores account "0" under it. */
    public static final String ACCOUNT_ID = "1";

    private static final ThreadLocal<HashMap> RESOURCES = new ThreadLocal<>();

    public static HashMap get() {
        return RESOURCES.get();
    }

    public static void set(HashMap resources) {
        RESOURCES.set(resources);
    }

    /** The account id of the current thread, or null; NumberFormatException when it is not a number. */
    public static Long getAccountId() {
        HashMap resources = get();
        Object accountId = resources == null ? null : resources.get(ACCOUNT_ID);
        return accountId == null ? null : Long.valueOf(accountId.toString());
    }
}
