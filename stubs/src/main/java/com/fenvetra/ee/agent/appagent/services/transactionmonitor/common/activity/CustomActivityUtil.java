// Stand-in for the APM agent's activity helpers.
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;

import java.util.ArrayList;
import java.util.List;

public class CustomActivityUtil {

    public static List<ComponentLink> clonedCallerChain(List<ComponentLink> callerChain) {
        return callerChain == null ? null : new ArrayList<ComponentLink>(callerChain);
    }
}
