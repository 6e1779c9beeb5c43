package com.adventnet.servicedesk.setup.action;

import java.util.Arrays;
import java.util.List;

public class MSPDefaultConfigAction {

    /** Notifications that each account sets for itself. */
    public static final List NOTIFYLIST = Arrays.asList("NotifyRequesterOnCreation_E-Mail", "NotifyRequesterOnClosure_E-Mail", "NotifyRequesterOnResolution");

    /** Notifications whose e-mail form carries the "_E-Mail" suffix. */
    public static final List MSPNOTIFYLIST = Arrays.asList("NotifyTechnicianOnAssign_E-Mail");
}
