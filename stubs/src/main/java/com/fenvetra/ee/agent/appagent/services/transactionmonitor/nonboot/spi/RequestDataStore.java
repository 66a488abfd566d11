// Stand-in for the APM agent's per-request exit call store: one current exit call, the saved exit
// calls, and a limit on their number.
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.ArrayList;
import java.util.List;

public class RequestDataStore implements IRequestDataStore {

    private final int exitCallLimit;
    private final List<SnapshotExitCall> savedExitCalls = new ArrayList<SnapshotExitCall>();
    private SnapshotExitCall current;
    private int globalExitCallCounter;

    public RequestDataStore(int exitCallLimit) {
        this.exitCallLimit = exitCallLimit;
    }

    public boolean isExitCallLimitReached() {
        return globalExitCallCounter >= exitCallLimit;
    }

    public SnapshotExitCall getSnapshotExitCall(boolean create) {
        if (current == null && create) {
            current = new SnapshotExitCall();
        }
        return current;
    }

    public void saveCurrentExitCall(IErrorObject errorObject) {
        if (current != null) {
            current.setErrorObject(errorObject);
            savedExitCalls.add(current);
            current = null;
        }
    }

    public void incrementGlobalExitCallCounter() {
        globalExitCallCounter++;
    }

    public List<SnapshotExitCall> getSavedExitCalls() {
        return savedExitCalls;
    }
}
