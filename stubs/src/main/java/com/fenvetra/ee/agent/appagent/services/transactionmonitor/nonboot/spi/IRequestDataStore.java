// Stand-in for the APM agent's per-request exit call store.
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

public interface IRequestDataStore {

    boolean isExitCallLimitReached();

    SnapshotExitCall getSnapshotExitCall(boolean create);

    void saveCurrentExitCall(IErrorObject errorObject);

    void incrementGlobalExitCallCounter();
}
