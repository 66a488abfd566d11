/*
 * Gives the Kafka exit interceptors a shared skeleton: subclasses supply identity, logging, a
 * begin-time gate and the two propagation hooks. onMethodBegin reads the current transaction from
 * the transaction monitor and, when the gate allows, writes the transaction context and then any
 * trace context into the invoked call. populateSnapshot asks the request data store for a snapshot
 * exit call and passes it to decorateSnapshotExitCall, which labels it and records any failure.
 * The delegate given at construction is the only state and only steers the exit point name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

/**
 * Base of the Kafka exit interceptors. On method begin it propagates the current transaction and
 * its trace context into the call; populateSnapshot records the exit call in the snapshot.
 */
public abstract class AKafkaExitInterceptor {

   /**
    * Null when the no-argument constructor is used; getExitPointName then falls back to "KAFKA".
    */
   private final AGenericExitPointDelegate genericExitPointDelegate;

   protected AKafkaExitInterceptor() {
      this(null, null);
   }

   protected AKafkaExitInterceptor(AFTEPConstructorArgs constructorArgs, AGenericExitPointDelegate genericExitPointDelegate) {
      this.genericExitPointDelegate = genericExitPointDelegate;
   }

   public abstract int getInterceptorId();

   public abstract String getName();

   public abstract String getDescription();

   protected abstract IADLogger getLogger();

   /**
    * Gates onMethodBegin: returning false for a transformation id skips both propagation steps for
    * that call.
    */
   protected abstract boolean isTransactionCorrelationOnMethodBegin(int transformationId);

   /**
    * onMethodBegin calls this with null thrownException and returnValue, because the intercepted
    * call has not run yet.
    */
   protected abstract void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue,
                                                       ICurrentTransactionContext context, int transformationId);

   protected abstract void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext);

   /**
    * The delegate's exit point name, "KAFKA" without a delegate.
    */
   public String getExitPointName() {
      return genericExitPointDelegate != null ? genericExitPointDelegate.getExitPointName() : "KAFKA";
   }

   /**
    * Does nothing outside a transaction.
    */
   public void onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
      ICurrentTransactionContext context = TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction();
      if (context == null || !isTransactionCorrelationOnMethodBegin(transformationId)) {
         return;
      }
      propagateTransactionContext(invokedObject, className, methodName, paramValues, null, null, context, transformationId);
      // A transaction may carry no trace context; then only the transaction context is propagated.
      // When both are present, trace propagation runs after transaction propagation for the same
      // call.
      if (context.getTraceContext() != null) {
         propagateTraceContext(invokedObject, paramValues, null, null, context.getTraceContext());
      }
   }

   protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName, Object[] paramValues,
                                               Throwable thrownException, Object returnValue, ICurrentTransactionContext context,
                                               ICurrentRequestContext requestContext, IRequestDataStore exitCallTracker,
                                               CurrentExitCall currentExitCall, boolean isDBCall, int timeTaken,
                                               IErrorObject errorObject, ADLevel logLevel) {
      // A null context counts as snapshot off instead of failing, so the store is asked with
      // false. decorateSnapshotExitCall tolerates a null result from the store.
      boolean isSnapshotActive = context != null && context.isSnapshotEnabled();
      SnapshotExitCall snapshotExitCall = exitCallTracker.getSnapshotExitCall(isSnapshotActive);
      return decorateSnapshotExitCall(snapshotExitCall, currentExitCall, invokedObject, className, methodName, paramValues, thrownException,
            returnValue, context, exitCallTracker, isSnapshotActive, isDBCall, logLevel);
   }

   /**
    * Fills in the exit point, backend and called method, and the failure if there was one. A null
    * exit call is returned as it is.
    */
   protected SnapshotExitCall decorateSnapshotExitCall(SnapshotExitCall snapshotExitCall, CurrentExitCall currentExitCall, Object invokedObject,
                                                       String className, String methodName, Object[] paramValues, Throwable thrownException,
                                                       Object returnValue, ICurrentTransactionContext context, IRequestDataStore exitCallTracker,
                                                       boolean isSnapshotActive, boolean isDBCall, ADLevel logLevel) {
      if (snapshotExitCall != null) {
         snapshotExitCall.setExitPointName(getExitPointName());
         // currentExitCall is read only when an exit call exists, and it must then be non-null.
         snapshotExitCall.setComponentID(currentExitCall.getComponentID());
         // For example, class a.b.Producer and method send give the detail string
         // "a.b.Producer.send".
         snapshotExitCall.setDetailString(className + "." + methodName);
         if (thrownException != null) {
            // Error details use the throwable's toString, which is its class name plus any
            // message, while the log entry at the caller's level carries the full throwable.
            // Without an exit call, the failure is neither recorded nor logged here.
            snapshotExitCall.setErrorDetails(thrownException.toString());
            getLogger().log(logLevel, getName() + " exit call " + className + "." + methodName + " failed", thrownException);
         }
      }
      return snapshotExitCall;
   }
}
