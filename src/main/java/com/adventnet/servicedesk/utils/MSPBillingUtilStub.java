package com.adventnet.servicedesk.utils;

public class MSPBillingUtilStub {

    /** What happens to a request whose consumed units leave or return to its contract. */
    public enum ActionOnWorkOrder {
        DELETE, RESTORE
    }
}
