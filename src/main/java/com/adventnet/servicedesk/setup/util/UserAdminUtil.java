/*
 * Requester helpers: a user-type check through ServiceDeskUtil, and an HTML suffix that marks VIP
 * names.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

public class UserAdminUtil {

    /** The manager role that lets a requester see every request of the account. */
    public static final Integer MANAGERROLE_ACCOUNT_REQUEST = 2;

    private static final UserAdminUtil INSTANCE = new UserAdminUtil();

    public static UserAdminUtil getInstance() {
        return INSTANCE;
    }

    public boolean isRequester(Long userId) throws Exception {
        // The constant comes first, so a null user type gives false.
        return "Requester".equals(ServiceDeskUtil.getInstance().getUserType(userId));
    }

    public String getRequesterNameWithVIPIcon(String name, Boolean isVip) {
        // A null isVip counts as not VIP.
        return Boolean.TRUE.equals(isVip) ? name + " <img src=\"/images/vipuser.png\" title=\"VIP\">" : name;
    }
}
