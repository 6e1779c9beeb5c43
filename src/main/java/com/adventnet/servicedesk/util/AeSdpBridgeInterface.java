/*
 * Defines one check: whether an SMS gateway is configured.
 */
package com.adventnet.servicedesk.util;

public interface AeSdpBridgeInterface {

    boolean isSMSGatewayConfigured() throws Exception;
}
