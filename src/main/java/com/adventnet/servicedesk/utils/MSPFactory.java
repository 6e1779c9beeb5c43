/*
 * Static accessors returning the AccountUtil and MSPDeskUtil singletons, giving callers one place
 * to obtain both.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;

public class MSPFactory {

    public static AccountUtil getAccountUtil() {
        return AccountUtil.getInstance();
    }

    public static MSPDeskUtil getMSPDeskUtil() {
        return MSPDeskUtil.getInstance();
    }
}
