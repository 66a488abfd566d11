package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;

import java.util.List;

/**
 * What identifies a transaction across tiers: request GUID, caller chain and snapshot sequence.
 */
public interface ITransactionIdentifier {

    String getRequestGuid();

    List<ComponentLink> getCallerChain();

    String getPrimarySnapshotSequenceString();
}
