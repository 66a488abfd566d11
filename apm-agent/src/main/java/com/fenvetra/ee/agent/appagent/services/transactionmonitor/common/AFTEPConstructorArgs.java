package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Shared construction arguments of exit point interceptors; none are read yet.
 */
public class AFTEPConstructorArgs {
}
