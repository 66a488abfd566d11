/*
 * Carries the identity of a business transaction as it moves to other threads, async segments and
 * downstream calls: request GUID, business transaction id, caller chain, snapshot sequence string,
 * timestamps, trace context and async end-to-end latency configs. Instances are built from a live
 * ICurrentTransactionContext or copied from another instance, and both paths pass through
 * initialize. Snapshot sequence strings are derived by adding "|n" suffixes for child segments and
 * exit calls. Equality between two instances is identity by a per-instance sequence number, while
 * hashCode and the correlation header are computed lazily from content and cached. A retention
 * counter starting at 1 supports reference counting by callers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.appdynamics.opentelemetry.api.NoOpSpan;
import com.appdynamics.opentelemetry.api.OtelSpan;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTimestamp;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.ETELatencyTimestamp;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionContinuationInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfigType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.collections.EqualsUtil;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicLongImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentAtomicLong;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;

public class TransactionIdentificationContext implements ITransactionIdentifier, ITransactionContinuationInfo {
    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.TransactionIdentificationContext");
    /**
     * Shared across all instances; each new instance takes the next value for
     * uniqueValueForEqualsComparison.
     */
    static IAgentAtomicLong sequence = new AgentAtomicLongImpl(0L);
    /**
     * Built with the no-argument constructor, so every field keeps its default: null GUID and
     * chain, btID 0, null span, retention count 1.
     */
    public static final TransactionIdentificationContext disableDownStreamTxDetectionMarker = new TransactionIdentificationContext();

    private String requestGuid;
    private List<ComponentLink> callerChain;
    private String primarySnapshotSequenceString;
    private boolean snapshotEnabled;
    private boolean devModeEnabled;
    private boolean disableDownStreamTxDetection;

    private OtelSpan otelSpan;
    private boolean isMarkedForReuse;
    /**
     * Counts calls to generateChildSegmentSnapshotSequenceString; the first call yields 1.
     */
    private IAgentAtomicInteger childCounter = new AgentAtomicIntegerImpl(0);
    private String skewAdjustedOriginTimeStamp;
    private long btID;
    /**
     * Volatile so a timestamp set on one thread is visible to threads that pick this context up
     * later.
     */
    private volatile AsyncTimestamp asyncTimestamp;

    private volatile ETELatencyTimestamp eteLatencyTimestamp;
    private String addRegisteredName;
    /**
     * Fixed at construction, so a copy made with the copy constructor gets a new value and is not
     * equal to its source.
     */
    private final long uniqueValueForEqualsComparison = sequence.getAndIncrement();
    /**
     * Zero means not yet computed; the setters that change hashed fields reset it to zero.
     */
    private int cachedHashCode = 0;
    private String cachedCorrelationHeader = null;
    private boolean doNotResolve;
    /**
     * Held weakly so this context does not keep the exit call reachable; getAsyncExitCall returns
     * null once it has been collected.
     */
    private WeakReference<SnapshotExitCall> asyncExitCallWeakRef;
    /**
     * Starts at 1; the ICurrentTransactionContext constructor passes this same object into
     * initialize, so it stays the instance's own counter.
     */
    private IAgentAtomicInteger retentionCount = new AgentAtomicIntegerImpl(1);
    private AgentBusinessTransaction agentBusinessTransaction;
    private Set<AsyncTransactionConfig> asyncTransactionConfigs;
    private IAgentAtomicInteger asyncSegmentCount;
    private boolean fromDispatchHandOff;
    private WeakReference<ICurrentTransactionContext> originalCTC;

    private TraceContext traceContext;


    public TransactionIdentificationContext(ICurrentTransactionContext ctc, boolean checkAndDisableDownStreamTxDetection,
                                            boolean cloneCallerChain, String requestGuid) {
        // A weak reference lets the transaction context be collected even while this identifier is
        // still held, so getOriginalCTC may later return null.
        WeakReference<ICurrentTransactionContext> ctcWeakReference;

        // Prefers the context's own original, if it reports one, so a context made from a
        // handed-off context points back to that original rather than to the intermediate one.
        if(ctc.getOriginalCTC()!=null){
            ctcWeakReference = new WeakReference<>(ctc.getOriginalCTC());
        }else{
            ctcWeakReference = new WeakReference<>(ctc);
        }

        // The caller chain is cloned only when cloneCallerChain is true; otherwise the list is
        // shared with the context and changes show in both.
        initialize(requestGuid, ctc.getTransaction().getId(),
                ctc.getCallerComponentList(), ctc.getCorrelatedSequenceString(),
                ctc.getSkewAdjustedBeginTimestamp(), ctc.isSnapshotEnabled(),
                ctc.isDevModeEnabled(), cloneCallerChain, ctc.getTransaction(),
                checkAndDisableDownStreamTxDetection, ctc.getInProcessSegmentsCounter(),
                retentionCount, ctc.getTraceContext(), ctcWeakReference);
    }

    /**
     * Copies all identifying state, always cloning the caller chain, but the result has its own
     * equality value and child counter starting at 0.
     */
    protected TransactionIdentificationContext(TransactionIdentificationContext tic) {

        IAgentAtomicInteger asyncSegmentCount = null;
        // The counters are copied by value into new atomic objects, so decrements on the copy do
        // not affect the source; a null counter stays null.
        if (tic.asyncSegmentCount != null) {
            asyncSegmentCount = new AgentAtomicIntegerImpl(tic.asyncSegmentCount.get());
        }

        IAgentAtomicInteger retentionCount = null;
        if (tic.retentionCount != null) {
            retentionCount = new AgentAtomicIntegerImpl(tic.retentionCount.get());
        }

        initialize(tic.requestGuid, tic.btID,
                tic.callerChain, tic.primarySnapshotSequenceString,
                tic.skewAdjustedOriginTimeStamp, tic.snapshotEnabled,
                tic.devModeEnabled, true, tic.agentBusinessTransaction,
                tic.disableDownStreamTxDetection, asyncSegmentCount,
                retentionCount, tic.traceContext, tic.originalCTC);
    }

    /**
     * Shared by both building constructors; the span is also captured here, so it reflects
     * whatever span is current on the constructing thread.
     */
    private void initialize(String requestGuid, long btID,
                            List<ComponentLink> callerChain, String snapshotSequenceString,
                            String skewAdjustedOriginTimeStamp , boolean snapshotEnabled, boolean devModeEnabled,
                            boolean cloneCallerChain, AgentBusinessTransaction agentBusinessTransaction,
                            boolean disableDownStreamTxDetection, IAgentAtomicInteger asyncSegmentCount, IAgentAtomicInteger retentionCount,
                            TraceContext traceContext, WeakReference<ICurrentTransactionContext> originalCTC) {
        this.disableDownStreamTxDetection = disableDownStreamTxDetection;
        this.requestGuid = requestGuid;
        this.btID = btID;
        if (cloneCallerChain) {
            this.callerChain = CustomActivityUtil.clonedCallerChain(callerChain);
        } else {
            this.callerChain = callerChain;
        }
        this.primarySnapshotSequenceString = snapshotSequenceString;
        this.skewAdjustedOriginTimeStamp = skewAdjustedOriginTimeStamp;
        this.snapshotEnabled = snapshotEnabled;
        this.devModeEnabled = devModeEnabled;
        this.agentBusinessTransaction = agentBusinessTransaction;
        this.asyncSegmentCount = asyncSegmentCount;
        this.retentionCount = retentionCount;

        this.originalCTC = originalCTC;
        this.traceContext = traceContext;

        ServiceComponent serviceComponent = LifeCycleManager.getInjector();
        // With no injector available, for example before the agent kernel is up, the no-op span is
        // used so getOtelSpan never returns null after initialize.
        if (serviceComponent != null) {
            otelSpan = serviceComponent.getOpenTelemetryModule().getOtelSdk().peekSpan();
        } else {
            otelSpan = NoOpSpan.INSTANCE;
        }
    }

    public TransactionIdentificationContext() {
    }

    public void setAsyncTimestamp(AsyncTimestamp asyncTimestamp) {
        this.asyncTimestamp = asyncTimestamp;
    }

    public AsyncTimestamp getAsyncTimestamp() {
        return this.asyncTimestamp;
    }

    public ETELatencyTimestamp getETELatencyTimestamp() {
        return eteLatencyTimestamp;
    }

    public void setETELatencyTimestamp(ETELatencyTimestamp eteLatencyTimestamp) {
        this.eteLatencyTimestamp = eteLatencyTimestamp;
    }

    public AgentBusinessTransaction getBusinessTransaction() {
        return agentBusinessTransaction;
    }

    public SnapshotExitCall getAsyncExitCall() {
        return (asyncExitCallWeakRef != null) ? asyncExitCallWeakRef.get() : null;
    }

    public void setAsyncExitCall(SnapshotExitCall asyncExitCall) {
        this.asyncExitCallWeakRef = new WeakReference<SnapshotExitCall>(asyncExitCall);
    }

    public String getAddRegisteredName() {
        return addRegisteredName;
    }

    public void setAddRegisteredName(String addRegisteredName) {
        this.addRegisteredName = addRegisteredName;
    }

    public String getRequestGuid() {
        return requestGuid;
    }

    public OtelSpan getOtelSpan() {
        return otelSpan;
    }

    public void setRequestGuid(String requestGuid) {
        this.requestGuid = requestGuid;
        // Clears the cached hash so the next hashCode call recomputes it with the new GUID.
        cachedHashCode = 0;
    }

    public List<ComponentLink> getCallerChain() {
        return callerChain;
    }

    public void setCallerChain(List<ComponentLink> callerChain) {
        this.callerChain = callerChain;
        cachedHashCode = 0;
    }

    public boolean isSnapshotEnabled() {
        return snapshotEnabled;
    }

    public void setSnapshotEnabled(boolean snapshotEnabled) {
        this.snapshotEnabled = snapshotEnabled;
    }

    public boolean isDevModeEnabled() {
        return devModeEnabled;
    }

    public void setDevModeEnabled(boolean devModeEnabled) {
        this.devModeEnabled = devModeEnabled;
    }

    /**
     * After this, each child segment gets its own suffixed sequence string instead of reusing the
     * primary one.
     */
    public void markForMultipleUse() {
        isMarkedForReuse = true;
    }

    public String getPrimarySnapshotSequenceString() {
        return primarySnapshotSequenceString;
    }

    /**
     * Example with primary "5|2": marked for reuse, calls return "5|2|1", "5|2|2", and so on; not
     * marked, every call returns "5|2", and the second call also logs a warning once.
     */
    public String generateChildSegmentSnapshotSequenceString() {
        int seq = childCounter.incrementAndGet();
        if (isMarkedForReuse) {
            String newId = snapshotSequenceWithSuffix(seq);
            logger.traceParams("Synthesized child segment snapshot sequence {}", new Object[]{newId});
            return newId;
        } else if (seq == 1) {
            // we can reuse snapshotSequenceString as our id.
            return primarySnapshotSequenceString;
        } else {
            if (seq == 2) {
                logger.warn("Going to reuse " + primarySnapshotSequenceString + " for segment identification");
            }
            // we can reuse snapshotSequenceString as our id, but now there is a potential for conflicts.
            return primarySnapshotSequenceString;
        }
    }

    public void setPrimarySnapshotSequenceString(String snapshotSequenceString) {
        this.primarySnapshotSequenceString = snapshotSequenceString;
        cachedHashCode = 0;
    }

    /**
     * Replaces the primary string itself, so two calls with 1 then 2 on "5" give "5|1" and then
     * "5|1|2", not "5|2".
     */
    public void prepareSnapshotSequenceStringForDownstream(int exitCallCounter) {
        this.primarySnapshotSequenceString = snapshotSequenceWithSuffix(exitCallCounter);
        cachedHashCode = 0;
    }

    /**
     * A null or empty primary gives just the number, e.g. 3 becomes "3"; otherwise "abc" with 3
     * becomes "abc|3".
     */
    private String snapshotSequenceWithSuffix(int exitCallCounter) {
        StringBuilder sb = new StringBuilder();
        if (primarySnapshotSequenceString != null) {
            sb.append(primarySnapshotSequenceString);
        }
        if (sb.length() > 0) {
            sb.append("|");
        }
        sb.append(exitCallCounter);
        return sb.toString();
    }

    public String getSkewAdjustedOriginTimeStamp() {
        return skewAdjustedOriginTimeStamp;
    }

    public void setSkewAdjustedOriginTimeStamp(String skewAdjustedOriginTimeStamp) {
        this.skewAdjustedOriginTimeStamp = skewAdjustedOriginTimeStamp;
    }

    @Override
    public long getBtID() {
        return btID;
    }

    @Override
    public void setBtID(long btID) {
        this.btID = btID;
    }


    public ICurrentTransactionContext getOriginalCTC() {
        return (originalCTC != null) ? originalCTC.get() : null;
    }

    /**
     * Starts from the GUID hash (or from 0 when the GUID is null), then folds in each caller chain
     * link and the sequence string with the usual 31 multiplier. If the result happens to be 0 it
     * is recomputed on every call. setBtID and setSnapshotEnabled do not reset the cache because
     * those fields are not hashed.
     */
    public int hashCode() {
        if (cachedHashCode != 0) {
            return cachedHashCode;
        }

        if (requestGuid != null) {
            cachedHashCode = requestGuid.hashCode();
        }

        if (callerChain != null && !callerChain.isEmpty()) {
            for (ComponentLink cl : callerChain) {
                cachedHashCode = 31 * cachedHashCode + cl.hashCode();
            }
        }
        if (primarySnapshotSequenceString != null) {
            cachedHashCode = 31 * cachedHashCode + primarySnapshotSequenceString.hashCode();
        }
        return cachedHashCode;
    }

    /**
     * Two TransactionIdentificationContext objects are equal only if they are the identical object. Other
     * TransactionIdentifier instances are compared by request GUID, caller chain and snapshot sequence string.
     */
    public boolean equals(Object other) {
        // Any two instances of this class compare by their construction sequence number only, so
        // two instances with identical content are still unequal.
        if (other instanceof TransactionIdentificationContext) {
            return uniqueValueForEqualsComparison == ((TransactionIdentificationContext) other).uniqueValueForEqualsComparison;
        }
        // Other TransactionIdentifier types are compared by GUID, caller chain and sequence
        // string.
        if (other instanceof TransactionIdentifier) {
            TransactionIdentifier otherIdentifier = (TransactionIdentifier) other;
            return EqualsUtil.safeCompareStrings(requestGuid, otherIdentifier.getRequestGuid()) &&
                    EqualsUtil.safeCompareCollections(callerChain, otherIdentifier.getCallerChain()) &&
                    EqualsUtil.safeCompareStrings(primarySnapshotSequenceString, otherIdentifier.getPrimarySnapshotSequenceString());
        }
        return false;
    }

    public void recycle() {
        /* Intentionally empty: nothing is reset here. */
    }

    /**
     * With an empty or null caller chain the plain GUID is returned. Otherwise the header is built
     * by TransactionCorrelator from this object and then reused for the life of the object, since
     * no setter clears cachedCorrelationHeader.
     */
    public String getRequestGuidOrCorrelationHeader() {
        if (callerChain == null || callerChain.isEmpty()) {
            return requestGuid;
        } else {
            // generate the correlation header only once and cache it
            if (cachedCorrelationHeader == null) {
                cachedCorrelationHeader = TransactionCorrelator.getCorrelationHeader(this);
            }
            return cachedCorrelationHeader;
        }
    }


    public boolean isDisableDownStreamTxDetection() {
        return disableDownStreamTxDetection;
    }

    public boolean isDoNotResolve() {
        return doNotResolve;
    }

    public void setDoNotResolve(boolean doNotResolve) {
        this.doNotResolve = doNotResolve;
    }


    /**
     * Timestamps, span, trace context and async configs other than asyncTimestamp are left out of
     * the text.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[ requestGuid [").append(requestGuid).append("]");
        sb.append(", btID [").append(btID).append("]");
        sb.append(", callerChain [");

        if(callerChain != null) {
            for (int i = 0; i < callerChain.size(); i++) {
                ComponentLink cl = callerChain.get(i);
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(cl.toString());
            }
        }
        sb.append("]");
        sb.append(", snapshotSeqString [").append(primarySnapshotSequenceString).append("], snapshotEnabled [").append(snapshotEnabled).append("]");
        sb.append(", skewAdjustedTimestamp [").append(skewAdjustedOriginTimeStamp).append("]");
        sb.append(", checkAndDisableDownStreamTxDetection [").append(disableDownStreamTxDetection).append("]");
        sb.append(", asyncTimestamp [").append(asyncTimestamp).append("]");
        sb.append(" ]");
        return sb.toString();
    }

    //for reference counting
    public void setRetentionCount(int refCount) {
        // Overwrites the count on the existing atomic object, which the copy constructor creates
        // per instance and the other constructors start at 1.
        this.retentionCount.set(refCount);
    }

    /**
     * Returns the count after the decrement, so a caller starting from 1 sees 0 after one release.
     */
    public int decrementAndGetRetentionCount() {
        return this.retentionCount.decrementAndGet();
    }

    public int getRetentionCount() {
        return retentionCount.get();
    }

    public Set<AsyncTransactionConfig> getAsyncTransactionConfigs() {
        return asyncTransactionConfigs;
    }

    public void setAsyncTransactionConfigs(Set<AsyncTransactionConfig> asyncTransactionConfigs) {
        this.asyncTransactionConfigs = asyncTransactionConfigs;
    }

    /**
     * True only for a non-null, non-empty set; an empty set counts as not defined.
     */
    public boolean isDefinedETELatencyTransaction() {
        return (asyncTransactionConfigs != null && asyncTransactionConfigs.size() > 0);
    }

    public boolean isETELatencyLastThreadOnTierConfigPresent() {
        return (getETELatencyConfigOfType(AsyncTransactionConfigType.LAST_THREAD_ON_TIER) != null);
    }

    public boolean isETELatencyDemarcatorConfigPresent() {
        return (getETELatencyConfigOfType(AsyncTransactionConfigType.CLASS_METHOD_DEMARCATION) != null);

    }

    public AsyncTransactionConfig getAsyncTransactionConfigForEndOnThisTier() {
        return getETELatencyConfigOfType(AsyncTransactionConfigType.LAST_THREAD_ON_TIER);
    }

    // returns the first config of the given type; LAST_THREAD_ON_TIER configs must also belong to this component
    private AsyncTransactionConfig getETELatencyConfigOfType(AsyncTransactionConfigType configType) {
        AsyncTransactionConfig returnObject = null;
        if (asyncTransactionConfigs != null) {
            for (AsyncTransactionConfig nextConfig : asyncTransactionConfigs) {
                if (nextConfig.getConfigType() == configType) {
                    if (configType == AsyncTransactionConfigType.LAST_THREAD_ON_TIER) {
                        // The component id comes from the running transaction monitor's
                        // configuration channel, so this branch needs that service to be
                        // available.
                        IConfigurationChannel config = TransactionMonitoringService.getTransactionMonitor().getConfigChannel();
                        // A LAST_THREAD_ON_TIER config for a different application component is
                        // skipped and the search goes on.
                        if (!(config.getComponentID() == nextConfig.getApplicationComponentId())) {
                            continue;
                        }
                    }
                    returnObject = nextConfig;
                    break;
                }
            }
        }
        return returnObject;
    }

    /**
     * May be null when the building context had no in-process segment counter or it was never set.
     */
    public IAgentAtomicInteger getAsyncSegmentCounter() {
        return this.asyncSegmentCount;
    }

    public void setAsyncSegmentCounter(IAgentAtomicInteger asyncSegmentCount) {
        this.asyncSegmentCount = asyncSegmentCount;
    }

    /**
     * Plain field, not volatile, unlike the timestamp fields.
     */
    public void setFromDispatchHandOff(boolean fromDispatchHandOff){
        this.fromDispatchHandOff = fromDispatchHandOff;
    }

    public boolean isFromDispatchHandOff() {
        return fromDispatchHandOff;
    }

    @Override
    public TraceContext getTraceContext() {
        return traceContext;
    }

    @Override
    public void setTraceContext(TraceContext traceContext) {
        this.traceContext = traceContext;
    }
}
