/*
 * Exercises ErrorObjectFactory with a scrubber and an error registry set up once for the whole
 * class. The scrubber redacts digit runs in throwable messages that contain "card" and masks error
 * pages that contain "secret"; the registry drops InterruptedException. Results are read back
 * through the returned objects: proxies around throwables, reused HTTP code objects, masked
 * wrappers for sensitive error pages, and agent internal errors passed through unchanged. Ignore
 * rules for exceptions and logger messages are set in the second test.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.*;
import com.fenvetra.ee.agent.appagent.services.opentelemetry.*;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.*;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.*;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.*;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.*;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.*;
import com.fenvetra.ee.agent.util.scrub.*;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.*;
import org.junit.jupiter.api.*;

import java.io.*;
import java.util.*;

import static com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch.MatchType.CONTAINS;
import static org.junit.jupiter.api.Assertions.*;

class ErrorObjectFactoryTest {

    /**
     * Runs once for the class; the injector supplies the configured scrubber and an OpenTelemetry
     * module, and the registry config names the one type that yields no error object.
     */
    @BeforeAll
    static void injector() throws Exception {
        SensitiveDataScrubber scrubber = new SensitiveDataScrubber();
        // The throwable filter replaces each digit run with ***** in messages containing "card";
        // the error-page filter has no regex, so a matching page is masked whole.
        scrubber.parseAndSetFiltersFromXml(SensitiveDataScrubberTest.xml("<c><sensitive-message-filters>"
                + "<sensitive-message-filter message-type='throwable' match-type='CONTAINS' match-pattern='card' redaction-regex='\\d+'/>"
                + "<sensitive-message-filter message-type='error-page' match-type='CONTAINS' match-pattern='secret'/>"
                + "</sensitive-message-filters></c>"));
        LifeCycleManager.setInjector(new ServiceComponent() {
            public SensitiveDataScrubber getSensitiveDataScrubber() { return scrubber; }
            public OpenTelemetryModule getOpenTelemetryModule() { return new OpenTelemetryModule(); }
        });
        ErrorObjectFactory.registerErrorRegistryConfig(new ErrorRegistryConfig(Collections.singleton("java.lang.InterruptedException")));
    }

    /**
     * Unwraps the proxy to the underlying AErrorObject to read the transaction-error flag that the
     * ignore rules decide.
     */
    static boolean isTransactionError(Throwable t) {
        return ((AErrorObject) ((ProxyErrorObject) ErrorObjectFactory.getErrorObject(t, "checkout")).getRealErrorObject()).isTransactionError();
    }

    @Test
    void throwablesComeBackAsRedactedProxiesUnlessDropped() {
        ProxyErrorObject error = (ProxyErrorObject) ErrorObjectFactory.getErrorObject(new IllegalStateException("card 1234 declined"), "checkout");
        // "1234" becomes ***** in both the event summary and the stack-trace message.
        assertEquals("java.lang.IllegalStateException: card ***** declined", error.getEventSummary());
        assertEquals("card ***** declined", error.getMessagesForStackTrace());
        assertTrue(error.isApplicationErrorEvent());
        assertEquals("java.lang.RuntimeException: plain", ErrorObjectFactory.getErrorObject(new RuntimeException("plain"), "c").getSummary());
        // InterruptedException is in the registry, so null comes back instead of an object.
        assertNull(ErrorObjectFactory.getErrorObject(new InterruptedException(), "checkout"));

        // With a current transaction set, the same kind of error is expected not to count as an
        // application error event; it is cleared in finally so later tests start with none.
        TransactionMonitoringService.setCurrentTransaction(new CurrentTransactionContext(new AgentBusinessTransaction(1), null, "1", false, null, null));
        try {
            assertFalse(ErrorObjectFactory.getErrorObject(new RuntimeException(), "checkout").isApplicationErrorEvent());
        } finally {
            TransactionMonitoringService.setCurrentTransaction(null);
        }
    }

    @Test
    void ignoreRulesKeepTheErrorButNotAsTransactionError() {
        // The two arrays are parallel: each class entry pairs with the message match at the same
        // index, where null means any message, "A:B" names a type and a cause type, and "*" any
        // type. Traced: IllegalStateException "bad" is ignored with an IOException cause or no
        // cause, but not with a RuntimeException cause. An ignored error still gets an object,
        // only not flagged as a transaction error.
        ErrorObjectFactory.setIgnoreExceptions(new String[]{"java.lang.IllegalArgumentException", "java.lang.IllegalStateException:java.io.IOException", "*"},
                new StringMatch[]{null, new StringMatch(CONTAINS, "bad"), new StringMatch(CONTAINS, "noise")});
        assertFalse(isTransactionError(new IllegalArgumentException("anything")));
        assertFalse(isTransactionError(new IllegalStateException("bad", new IOException())));
        assertFalse(isTransactionError(new IllegalStateException("bad")));
        assertTrue(isTransactionError(new IllegalStateException("bad", new RuntimeException())));
        assertFalse(isTransactionError(new RuntimeException("just noise")));
        assertTrue(isTransactionError(new RuntimeException("real")));

        // Logger message patterns are kept apart from the exception rules and only decide
        // isMessageIgnored.
        ErrorObjectFactory.setIgnoreLoggerMsgPatterns(new StringMatch[]{new StringMatch(CONTAINS, "heartbeat")});
        assertTrue(ErrorObjectFactory.isMessageIgnored("heartbeat missed"));
        assertFalse(ErrorObjectFactory.isMessageIgnored("disk full"));
    }

    @Test
    void httpCodesErrorPagesAndOtherSources() {
        // HTTP codes are summarized as "HTTP <code> <message>"; a second lookup for 404 on the
        // same URL is expected to return the very same instance.
        IErrorObject notFound = ErrorObjectFactory.getErrorObject(new HttpErrorCodeConfig(404, "Not Found"), "/shop");
        assertEquals("HTTP 404 Not Found", notFound.getSummary());
        assertEquals("HTTP 500 Server Error", ErrorObjectFactory.getErrorObject(new HttpErrorCodeConfig(500, "Server Error"), "/shop").getSummary());
        assertSame(notFound, ErrorObjectFactory.getErrorObject(new HttpErrorCodeConfig(404, "Not Found"), "/shop"));
        // A config that already carries an HttpErrorCodeObject gets that object back, even when
        // asked for a different URL.
        HttpErrorCodeConfig carrying = new HttpErrorCodeConfig(503, "Unavailable");
        HttpErrorCodeObject carried = new HttpErrorCodeObject(carrying, "/other");
        carrying.setHttpErrorCodeObject(carried);
        assertSame(carried, ErrorObjectFactory.getErrorObject(carrying, "/shop"));

        // A page containing "secret" comes back with the fixed masked summary and detail, while a
        // plain page is an ErrorPageObject.
        IErrorObject secret = ErrorObjectFactory.getErrorObject(new ErrorPageConfig("secret page", "holds the secret"), "/err");
        assertEquals(RedactedMessageErrorObjectWrapper.MASKED_ERROR_SUMMARY_MESSAGE, secret.getSummary());
        assertEquals(RedactedMessageErrorObjectWrapper.MASKED_ERROR_EVENT_DETAIL_MESSAGE, secret.getEventDetail());
        assertTrue(ErrorObjectFactory.getErrorObject(new ErrorPageConfig("oops", "plain"), "/err") instanceof ErrorPageObject);

        // An AgentInternalError is returned as it is, and an unsupported source type such as
        // String throws IllegalArgumentException.
        AgentInternalError internal = new AgentInternalError("agent", "detail");
        assertSame(internal, ErrorObjectFactory.getErrorObject(internal, "x"));
        assertThrows(IllegalArgumentException.class, () -> ErrorObjectFactory.getErrorObject("text", "x"));
    }
}
