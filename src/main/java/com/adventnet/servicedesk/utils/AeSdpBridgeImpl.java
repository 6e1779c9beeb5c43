package com.adventnet.servicedesk.utils;

import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;

public class AeSdpBridgeImpl implements AeSdpBridgeInterface {

    /** True when the configuration (GlobalConfig SMSGateway / Configured) says "true". */
    public boolean isSMSGatewayConfigured() throws Exception {
        return MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("SMSGateway", "Configured", false);
    }
}
