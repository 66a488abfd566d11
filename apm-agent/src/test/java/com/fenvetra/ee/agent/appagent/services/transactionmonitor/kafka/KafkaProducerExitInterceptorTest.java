/*
 * Checks two parts of KafkaProducerExitInterceptor. At send begin it writes a correlation header
 * and W3C trace headers onto the record it finds in the arguments. When it builds a snapshot, it
 * returns and saves exit calls only in some cases. The local Headers and ProducerRecord classes
 * offer headers() and add(key, bytes) and keep whatever was added for the assertions. transaction
 * builds a context with btid 3, sequence "7", one caller link and a trace carrying traceparent and
 * tracestate.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.*;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.*;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.*;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.*;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.*;
import com.fenvetra.ee.agent.util.log4j.*;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.*;
import org.junit.jupiter.api.*;

import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

class KafkaProducerExitInterceptorTest {

    public static class Headers {
        /**
         * Insertion-ordered; header bytes are turned back into strings with the platform charset.
         */
        final Map<String, String> added = new LinkedHashMap<String, String>();

        public void add(String key, byte[] value) {
            added.put(key, new String(value));
        }
    }

    public static class ProducerRecord {
        final Headers headers = new Headers();

        public Headers headers() {
            return headers;
        }
    }

    static CurrentTransactionContext transaction(boolean snapshotEnabled) {
        // snapshotEnabled is passed as the fourth argument; the trailing null means there is no
        // earlier context.
        return new CurrentTransactionContext(new AgentBusinessTransaction(3), Collections.singletonList(new ComponentLink("web", "orders")),
                "7", snapshotEnabled, new TraceContext("00-abc-def-01", "k=v"), null);
    }

    @Test
    void putsCorrelationAndTraceHeadersOnTheRecordWhenSendBegins() {
        CurrentTransactionContext ctc = transaction(false);
        ProducerRecord record = new ProducerRecord();
        KafkaProducerExitInterceptor interceptor = new KafkaProducerExitInterceptor();
        // The interceptor reads the current transaction, so it is set here and cleared in finally.
        TransactionMonitoringService.setCurrentTransaction(ctc);
        try {
            interceptor.onMethodBegin(null, "KafkaProducer", "send", new Object[]{record}, 1);
            // An argument without headers() is expected to be skipped without throwing.
            interceptor.onMethodBegin(null, "KafkaProducer", "send", new Object[]{"a record without headers"}, 1);
        } finally {
            TransactionMonitoringService.setCurrentTransaction(null);
        }
        // The exit call extends sequence "7" to "7|1" inside the singularityheader value.
        assertEquals("guid=" + ctc.getRequestGuid() + "*btid=3*seq=7|1*chain=web->orders", record.headers.added.get("singularityheader"));
        assertEquals("00-abc-def-01", record.headers.added.get("traceparent"));
        assertEquals("k=v", record.headers.added.get("tracestate"));
    }

    /**
     * Calls populateSnapshot with empty arguments, backend component "broker-1", the given failure
     * and WARN level; all other inputs are fixed or null.
     */
    SnapshotExitCall snapshot(KafkaProducerExitInterceptor interceptor, CurrentTransactionContext ctc, RequestDataStore store, Throwable failure) {
        return interceptor.populateSnapshot(null, "KafkaProducer", "send", new Object[0], failure, null, ctc, null, store,
                new CurrentExitCall("broker-1"), false, 5, null, ADLevel.WARN);
    }

    @Test
    void recordsFailedAndCustomAsyncExitCallsInTheSnapshot() {
        RequestDataStore store = new RequestDataStore(10);
        KafkaProducerExitInterceptor kafka = new KafkaProducerExitInterceptor(new AFTEPConstructorArgs(), new AGenericExitPointDelegate("KAFKA"));

        // No failure, snapshot disabled and the default KAFKA name: null comes back and nothing is
        // saved.
        assertNull(snapshot(kafka, transaction(false), store, null));
        // A failure yields an exit call carrying the exception text and "class.method" detail, and
        // exactly one is saved.
        SnapshotExitCall failed = snapshot(kafka, transaction(false), store, new IllegalStateException("broker down"));
        assertEquals("broker-1", failed.getComponentID());
        assertEquals("java.lang.IllegalStateException: broker down", failed.getErrorDetails());
        assertEquals("KafkaProducer.send", failed.getDetailString());
        assertEquals(1, store.getSavedExitCalls().size());

        // A custom exit-point name other than KAFKA is recorded even without a failure, so the
        // store grows to 2.
        KafkaProducerExitInterceptor custom = new KafkaProducerExitInterceptor(new AFTEPConstructorArgs(), new AGenericExitPointDelegate("OrdersQueue"));
        assertEquals("OrdersQueue", snapshot(custom, transaction(false), store, null).getExitPointName());
        assertEquals(2, store.getSavedExitCalls().size());

        // With snapshots enabled an exit call comes back, but the saved count stays at 2.
        assertNotNull(snapshot(kafka, transaction(true), store, null));
        assertEquals(2, store.getSavedExitCalls().size());
    }
}
