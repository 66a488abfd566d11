package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.AgentInternalError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.ErrorPageConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.ErrorPageObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ThrowableErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.agent.util.scrub.SensitiveMessageConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicReferenceImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;
import com.fenvetra.ee.util.spi.IAgentAtomicReference;

import java.util.Collections;

/**
 * Static factory that turns a raw error source (Throwable, HttpErrorCodeConfig, ErrorPageConfig or
 * AgentInternalError) into an IErrorObject. Ignore settings are held in atomic references, so a
 * reader always sees one whole configuration and never a half-replaced one.
 */
public class ErrorObjectFactory
{
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.ErrorObjectFactory");

    private static SensitiveDataScrubber sensitiveDataScrubber = null;

    private static ADConcurrentHashMap<String, HttpErrorCodeObject> httpErrorCodeCache;

    private static IAgentAtomicReference<IgnoreExceptionsConfiguration> ignoreExceptionConfigurationAtomicReference = new AgentAtomicReferenceImpl<IgnoreExceptionsConfiguration>();

    private static IAgentAtomicReference<StringMatch[]> ignoreLoggerMsgPatternSet = new AgentAtomicReferenceImpl<StringMatch[]>();

    private static final IAgentAtomicReference<ErrorRegistryConfig> errorRegistryConfig = new AgentAtomicReferenceImpl<ErrorRegistryConfig>(
            new ErrorRegistryConfig(Collections.<String>emptySet()));


    /**
     * The HTTP error code cache holds at most 500 entries, keyed by code, name and context.
     */
    static
    {
    	// Use bounded cache for http error codes.
    	httpErrorCodeCache = new BoundedConcurrentHashMap<String, HttpErrorCodeObject>(500, "TransactionMonitoringService", "ErrorObjectFactory-httpErrorCodeCache-limit");
    }


    private ErrorObjectFactory()
    {

    }


    /**
     * Replaces the whole ignore configuration in one step. ignore() reads a single snapshot per
     * call, so an update never mixes old and new rules within one check.
     */
    public static void setIgnoreExceptions(String[] ignoredExceptionClassNames, StringMatch[] ignoredMsgPatterns)
    {
        ignoreExceptionConfigurationAtomicReference.set(new IgnoreExceptionsConfiguration(ignoredExceptionClassNames, ignoredMsgPatterns));
    }


    public static void setIgnoreLoggerMsgPatterns(StringMatch[] ignoreLoggerMsgPatterns)
    {
        ignoreLoggerMsgPatternSet.set(ignoreLoggerMsgPatterns);

    }


    /**
     * A true result does not drop the error. getErrorObject still returns it, only marked as not
     * being a transaction error. The wildcard entry is tried first, then the entry for the
     * exception's exact class name. A cause configured without a message pattern never ignores
     * anything.
     */
    private static boolean ignore(Throwable t)
    {
        boolean isTraceEnabled = logger.isTraceEnabled();

        IgnoreExceptionsConfiguration ignoreExceptionsConfiguration = ignoreExceptionConfigurationAtomicReference.get();

        if (ignoreExceptionsConfiguration != null)
        {
            if (ignoreExceptionsConfiguration.allExceptionsWildcardPresentField)
            {
                // we cannot use exceptionClassName to identify the right configuration since the entry for wildcard is
                // "*". Hard code the right value here since there is no other way to assign value to the key
                IgnoreExceptionConfig ignoreExceptionConfig = ignoreExceptionsConfiguration.ignoredExceptions.get("*");

                // When the wildcard flag is set, an entry under "*" is expected in the map. A
                // message match alone is enough here. On a miss, the exact class check below still
                // runs.
                if (ignoreExceptionConfig.patternMatchFoundInMessage(t))
                {
                    return true;
                }
                else if (isTraceEnabled)
                {
                    logger.trace("Wild card * present in exception class but did not match");
                }
            }

            // The lookup uses the exact class name, so a subclass of a configured exception does
            // not match its parent's entry.
            String exceptionClassName = ReflectionUtilityCommon.getName(t.getClass());

            IgnoreExceptionConfig ignoreExceptionConfig = ignoreExceptionsConfiguration.ignoredExceptions.get(
                                                                                            exceptionClassName);

            // this exception event was not configured to be ignored
            if (ignoreExceptionConfig == null)
            {
                return false;
            }
            else if (!ignoreExceptionConfig.causeConfigured && !ignoreExceptionConfig.msgPatternConfigured)
            {
                // only the class has been configured to be ignored. accept everything.
                return true;
            }
            else if (ignoreExceptionConfig.msgPatternConfigured)
            {
                if (ignoreExceptionConfig.causeConfigured)
                {
                    // check if the cause and the pattern in the msg both match

                    if (ignoreExceptionConfig.messageAndCauseMatchFoundInException(t))
                    {
                        return true;
                    }
                }

                // If the combined message-and-cause check failed, a message-only match can still
                // ignore the exception, but only when it has no real cause.
                Throwable cause = t.getCause();

                // ignore typical java exceptions with no cause set
                if (isTraceEnabled && !ignoreExceptionConfig.causeConfigured)
                {
                    if (cause != null && cause != t)
                    {
                        logger.trace("Cause not configured but cause in exception is not empty.");
                    }
                }

                // An exception whose cause is itself counts as having no cause.
                if (cause == null || cause == t)
                {
                    // check for msg pattern match alone only when we have no cause
                    if (ignoreExceptionConfig.patternMatchFoundInMessage(t))
                    {
                        return true;
                    }
                }
            }
            else
            {
                // Don't use the cause config alone since if the msg present in the exception event
                // does not match our configured criterion, it would no make sense to ignore the
                // event arbitrarily while the cause matches.
                // Hence if the cause is configured, be mindful of matching the pattern in the msg
                // inside our dangerous ignore Logic.

                if (isTraceEnabled)
                {
                    logger.trace("The ignore message pattern is not configured while the cause is configured.  So unable to ignore the exception");
                }
            }
        }

        return false;
    }


    /**
     * The first scrubber obtained is kept for every later call. If the injector was missing at
     * that moment, the fallback scrubber stays in use even after an injector becomes available.
     */
    private static void initializeDataScrubber()
    {
        if (sensitiveDataScrubber == null)
        {
            // The scrubber is obtained from the injector only once and then kept,
            // so it is not read from the injector again on later calls.
            ServiceComponent injector = LifeCycleManager.getInjector();
            synchronized (ErrorObjectFactory.class)
            {

                if (injector != null)
                    sensitiveDataScrubber = LifeCycleManager.getInjector().getSensitiveDataScrubber();
                else
                {
                    // The RuntimeException is passed only so the log carries the caller's stack
                    // trace.
                    logger.error("SensitiveDataScrubber was not properly initialized, data will not be properly masked.",
                                 new RuntimeException());

                    sensitiveDataScrubber = new SensitiveDataScrubber();
                }
            }
        }

    }


    /**
     * Returns null when the error registry ignores a Throwable, and throws
     * IllegalArgumentException for any unsupported type. Until registerErrorRegistryConfig runs,
     * the registry drops no Throwable.
     */
    public static IErrorObject getErrorObject(Object errorObject, String context)
    {
        initializeDataScrubber();

        if (errorObject instanceof Throwable)
        {
            Throwable t = (Throwable) errorObject;

            // The registry check drops the error entirely, unlike ignore(t) below, which only
            // keeps it from marking the transaction as an error.
            if (errorRegistryConfig.get().ignoreException(t))
            {
                return null;
            }

            ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
            ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();

            ThrowableErrorObject throwableErrorObject = new ThrowableErrorObject(t, context);
            SensitiveMessageConfig filter = sensitiveDataScrubber.getFilterForObject(throwableErrorObject);

            ProxyErrorObject proxy = new ProxyErrorObject(throwableErrorObject, filter);

            // With no current transaction, the error is reported as an application-level event.
            if (ctc == null)
            {
                proxy.setApplicationErrorEvent(true);
            }
            if (ignore(t))
            {
                proxy.setIsTransactionError(false);
            }
            else
            {
                proxy.setIsTransactionError(true);
            }

            return proxy;
        }
        else if (errorObject instanceof HttpErrorCodeConfig)
        {
            HttpErrorCodeConfig hec = (HttpErrorCodeConfig) errorObject;
            // A config that already carries its object returns that object directly, bypassing the
            // cache.
            if (hec.getHttpErrorCodeObject() != null)
            {
            	return hec.getHttpErrorCodeObject();
            }

        	// Keyed by code, name and context, so each config gets its own object per context. Two
        	// threads that miss at once may each build an object, and the later put replaces the
        	// earlier one.
        	String cacheKey = hec.getCode() + ":" + hec.getName() + ":" + context;
        	HttpErrorCodeObject httpErrorCodeObject = httpErrorCodeCache.get(cacheKey);
        	if (httpErrorCodeObject == null)
        	{
				httpErrorCodeObject = new HttpErrorCodeObject(hec, context);
				httpErrorCodeCache.put(cacheKey, httpErrorCodeObject);
			}
			return httpErrorCodeObject;
        }
        else if (errorObject instanceof ErrorPageConfig)
        {
            ErrorPageConfig ep = (ErrorPageConfig) errorObject;
            // Error pages are masked by the scrubber directly and are not wrapped in a proxy.
            return sensitiveDataScrubber.maskErrorObjectIfSensitive(new ErrorPageObject(ep, context));
        }
        else if (errorObject instanceof AgentInternalError)
        {
            // Agent internal errors are returned as they are, with no redaction.
            return (IErrorObject) errorObject;
        }
        else
        {
            throw new IllegalArgumentException(errorObject + " is not an supported error object type");
        }
    }


    /**
     * A null or empty pattern set ignores nothing. The first matching pattern decides.
     */
    public static boolean isMessageIgnored(String message)
    {
        // go through all logger message patterns and if any match, return true
        StringMatch[] ignoreLoggerMsgPatterns = ignoreLoggerMsgPatternSet.get();

        if (ignoreLoggerMsgPatterns != null && ignoreLoggerMsgPatterns.length > 0)
        {
            for (StringMatch match : ignoreLoggerMsgPatterns)
            {
                if (match.matchString(message))
                {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Sets the shared reference, which getErrorObject reads on every call, so it sees the latest
     * config.
     */
    public static void registerErrorRegistryConfig(ErrorRegistryConfig config)
    {
        errorRegistryConfig.set(config);
    }

}
