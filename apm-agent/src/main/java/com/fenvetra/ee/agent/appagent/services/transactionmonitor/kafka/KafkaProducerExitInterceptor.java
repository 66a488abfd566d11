/*
 * Adds correlation and trace headers to an outgoing Kafka producer record and shapes the exit-call
 * snapshot for that send. Both propagate methods take the record as the first call argument, fetch
 * its headers() object by reflection and call add(String, byte[]) on it, so no Kafka types are
 * needed at compile time. The correlator held by the instance builds the correlation header value,
 * while the trace context supplies traceparent and tracestate. populateSnapshot either records the
 * exit call itself or hands off to the base class, depending on snapshot state and the exit-call
 * limit.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.messagetypes.AsyncMessagingType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

public class KafkaProducerExitInterceptor extends AKafkaExitInterceptor implements KafkaConstants {

   private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.apache.kafkaKafkaProducerExitInterceptor");

   private static final String NAME = "com.fenvetra.KafkaProducerExitInterceptor";
   private static final String DESC = "exit.kafka.KafkaProducerExitInterceptor";
   private static final int ID = FastInterceptorClassRegistry.Id.KafkaProducerExitInterceptor.ordinal();

   /**
    * Parameter types that select the add(String, byte[]) overload on the headers object; both
    * propagate methods share this array.
    */
   private static final Class[] STRING_BYTE_ARRAY_CLASS_ARRAY = new Class[]{String.class, byte[].class};
   /**
    * Builds the correlation header value; the no-argument and two-argument constructors create a
    * fresh one, while the three-argument constructor takes one from the caller.
    */
   private final TransactionCorrelatorInstance txCorrelator;

   public KafkaProducerExitInterceptor(AFTEPConstructorArgs constructorArgs, AGenericExitPointDelegate genericExitPointDelegate) {
      this(constructorArgs, genericExitPointDelegate, new TransactionCorrelatorInstance());
   }

   public KafkaProducerExitInterceptor(AFTEPConstructorArgs constructorArgs, AGenericExitPointDelegate genericExitPointDelegate, TransactionCorrelatorInstance txCorrelator) {
      super(constructorArgs, genericExitPointDelegate);
      this.txCorrelator = txCorrelator;
   }

   public KafkaProducerExitInterceptor() {
      super();
      this.txCorrelator = new TransactionCorrelatorInstance();
   }

   @Override
   public int getInterceptorId() {
      return ID;
   }

   @Override
   public String getName() {
      return NAME;
   }

   @Override
   public String getDescription() {
      return DESC;
   }

   @Override
   protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
      // Returns true for every transformation id, so the base class is told to correlate when the
      // intercepted method begins.
      return true;
   }

   @Override
   protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue,
                                              ICurrentTransactionContext context, int transformationId) {

      // Without a first argument there is no record to carry the header, so nothing is added.
      if (paramValues == null || paramValues.length < 1) {
         return;
      }

      Object producerRecord = paramValues[0];
      Object headers;
      try {
         // Calls headers() on the record; if that fails, the method ends with no header added.
         headers = ReflectionUtility.invokeMethod(producerRecord, "headers");
      } catch (ReflectionException e) {
         // Logs only for exceptions not marked as cached; cached ones return silently.
         if (!e.isCached()) {
            logger.warn("Unable to get header field for Kafka Producer client. This could be because this version of Kafka does not support headers.", e);
         }
         return;
      }
      String header = txCorrelator.getCorrelationHeader(context, true);

      // The value is sent as bytes under the name singularityheader; getBytes() encodes with the
      // platform default charset.
      Object[] argValues = {"singularityheader", header.getBytes()};

      try {
         // A failure to add is logged at error level but not rethrown, so the method still returns
         // normally.
         ReflectionUtility.invokeMethod(headers, "add", STRING_BYTE_ARRAY_CLASS_ARRAY, argValues);
      } catch (ReflectionException e) {
         if (!e.isCached()) {
            logger.error("Unable to add header for Kafka Producer client", e);
         }
      }
   }

   @Override
   protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {
      if (paramValues == null || paramValues.length < 1) {
         return;
      }

      Object producerRecord = paramValues[0];
      Object headers;
      try {
         headers = ReflectionUtility.invokeMethod(producerRecord, "headers");
      } catch (ReflectionException e) {
         if (!e.isCached()) {
            logger.warn("Unable to get header field for kafka producer client. This could be because this version of Kafka does not support headers.", e);
         }
         return;
      }
      // One catch covers both adds, so if adding traceparent fails, tracestate is never attempted.
      try {
         String traceparentHeader = traceContext.getTraceparent();
         // With no traceparent, neither trace header is written, because tracestate is only
         // reached after traceparent has been added.
         if (traceparentHeader == null) {
            return;
         }

         Object[] argValues = {"traceparent", traceparentHeader.getBytes()};

         ReflectionUtility.invokeMethod(headers, "add", STRING_BYTE_ARRAY_CLASS_ARRAY, argValues);

         String tracestateHeader = traceContext.getTracestate();
         // tracestate is optional: when it is null, only traceparent stays on the record.
         if (tracestateHeader == null) {
            return;
         }

         Object[] tracestateArgValues = {"tracestate", tracestateHeader.getBytes()};

         ReflectionUtility.invokeMethod(headers, "add", STRING_BYTE_ARRAY_CLASS_ARRAY, tracestateArgValues);

      } catch (ReflectionException e) {
         if (!e.isCached()) {
            logger.error("Unable to add trace context headers for kafka producer client", e);
         }
      }
   }

   @Override
   protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName, Object[] paramValues,
                                               Throwable thrownException, Object returnValue, ICurrentTransactionContext context,
                                               ICurrentRequestContext requestContext, IRequestDataStore exitCallTracker,
                                               CurrentExitCall currentExitCall, boolean isDBCall, int timeTaken,
                                               IErrorObject errorObject, ADLevel logLevel) {
      SnapshotExitCall snapshotExitCall = null;
      // With no transaction context, the snapshot counts as inactive.
      boolean isSnapshotActive = context != null && context.isSnapshotEnabled();
      // This branch needs a component id, room under the exit-call limit and no active snapshot;
      // if any of these fails, the base implementation handles the call.
      if (currentExitCall.getComponentID() != null && !exitCallTracker.isExitCallLimitReached() && !isSnapshotActive) {
         // Only non-database calls that threw, or whose exit point name is a custom async
         // messaging service, are saved and counted here; other calls reach the decorate step with
         // a null snapshot exit call.
         if (!isDBCall && (thrownException != null || AsyncMessagingType.isCustomAsyncMessagingService(this.getExitPointName()))) {
            snapshotExitCall = exitCallTracker.getSnapshotExitCall(true);
            // exit in failure or async messaging exit, hence must be tracked
            exitCallTracker.saveCurrentExitCall(errorObject);
            exitCallTracker.incrementGlobalExitCallCounter();
         }

         // decorateSnapshotExitCall gets the snapshot exit call, which may still be null, together
         // with the isSnapshotActive flag computed above.
         return decorateSnapshotExitCall(snapshotExitCall, currentExitCall, invokedObject, className, methodName, paramValues, thrownException, returnValue, context, exitCallTracker, isSnapshotActive, isDBCall, logLevel);
      } else {
         // Otherwise defer to the base implementation.
         return super.populateSnapshot(invokedObject, className, methodName, paramValues, thrownException, returnValue,
            context, requestContext, exitCallTracker, currentExitCall, isDBCall, timeTaken, errorObject, logLevel);
      }
   }

   @Override
   protected IADLogger getLogger() {
      return logger;
   }
}
