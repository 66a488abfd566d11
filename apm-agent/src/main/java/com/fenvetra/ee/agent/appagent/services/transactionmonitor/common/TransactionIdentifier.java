/*
 * Holds a request GUID, caller chain and snapshot sequence string, which are set once in the
 * constructor and handed back unchanged through the ITransactionIdentifier getters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;

import java.util.List;

/**
 * A transaction identity as a plain value, for example one read back from a correlation header.
 */
public class TransactionIdentifier implements ITransactionIdentifier {

    private final String requestGuid;
    private final List<ComponentLink> callerChain;
    private final String primarySnapshotSequenceString;

    public TransactionIdentifier(String requestGuid, List<ComponentLink> callerChain, String primarySnapshotSequenceString) {
        this.requestGuid = requestGuid;
        // The list reference is stored as given, so later changes the caller makes to that list
        // show through getCallerChain. Nothing is checked for null, so a null argument comes back
        // as null.
        this.callerChain = callerChain;
        this.primarySnapshotSequenceString = primarySnapshotSequenceString;
    }

    public String getRequestGuid() {
        return requestGuid;
    }

    public List<ComponentLink> getCallerChain() {
        return callerChain;
    }

    public String getPrimarySnapshotSequenceString() {
        return primarySnapshotSequenceString;
    }
}
