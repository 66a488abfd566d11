// Stand-in for the APM controller's snapshot exit call record.
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;

public class SnapshotExitCall {

    private String exitPointName;
    private String componentID;
    private String detailString;
    private String errorDetails;
    private IErrorObject errorObject;

    public String getExitPointName() { return exitPointName; }
    public void setExitPointName(String exitPointName) { this.exitPointName = exitPointName; }
    public String getComponentID() { return componentID; }
    public void setComponentID(String componentID) { this.componentID = componentID; }
    public String getDetailString() { return detailString; }
    public void setDetailString(String detailString) { this.detailString = detailString; }
    public String getErrorDetails() { return errorDetails; }
    public void setErrorDetails(String errorDetails) { this.errorDetails = errorDetails; }
    public void setErrorObject(IErrorObject errorObject) { this.errorObject = errorObject; }
}
