/*
 * Holds the message and headers name strings shared by the Netty instrumentation code.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty;

public class NettyConstants {
    public static final String MESSAGE = "message";
    public static final String HEADERS = "headers";
}
