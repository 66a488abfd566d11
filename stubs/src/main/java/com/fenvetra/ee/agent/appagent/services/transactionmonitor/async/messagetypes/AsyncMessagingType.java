// Stand-in for the APM agent's built-in async messaging types; any other exit point name is a
// custom async messaging service.
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.messagetypes;

public enum AsyncMessagingType {
    JMS, KAFKA, RABBITMQ;

    public static boolean isCustomAsyncMessagingService(String exitPointName) {
        if (exitPointName == null) {
            return false;
        }
        for (AsyncMessagingType type : values()) {
            if (type.name().equalsIgnoreCase(exitPointName)) {
                return false;
            }
        }
        return true;
    }
}
