// Stand-in for the APM agent's correlation header writer: "guid=..*btid=..*seq=..*chain=..".
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionContinuationInfo;

import java.util.List;

public class TransactionCorrelator {

    public static String getCorrelationHeader(ITransactionContinuationInfo info) {
        return header(info.getRequestGuid(), info.getBtID(), info.getPrimarySnapshotSequenceString(), info.getCallerChain());
    }

    static String header(String guid, long btId, String sequence, List<ComponentLink> chain) {
        StringBuilder sb = new StringBuilder("guid=").append(guid).append("*btid=").append(btId).append("*seq=").append(sequence).append("*chain=");
        if (chain != null) {
            for (int i = 0; i < chain.size(); i++) {
                sb.append(i > 0 ? "," : "").append(chain.get(i));
            }
        }
        return sb.toString();
    }
}
