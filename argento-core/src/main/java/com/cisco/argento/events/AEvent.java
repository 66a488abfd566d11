/*
 * Base for event records whose data sits in public fields: a stack trace, creation time, thread
 * name, suppressed-event count and request and trace ids. The constructors chain, so the four- and
 * eight-argument forms both go through the six-argument one that stamps time and thread.
 */
package com.cisco.argento.events;

import com.cisco.argento.utils.HandlerUtils;

public abstract class AEvent {
    public String stack_trace;
    public long stamp_epoch_msec;
    public String thread_name;
    public long suppressed_events;
    public long bt_id;
    public String request_guid;
    public String trace_id;
    public String span_id;
    public boolean will_block;
    public String class_method;

    /**
     * Leaves every field at its default: null strings, zero numbers and false.
     */
    public AEvent() {}

    /**
     * Stamps the event with the current time and the constructing thread's name, so building it on
     * another thread would record that thread instead.
     */
    public AEvent(String stackTrace, long suppressedEvents, long btId, String requestGuid, String traceId, String spanId) {
        // Only the stack trace passes through HandlerUtils.checkAndFixNullString; the id strings
        // are stored as given.
        stack_trace = HandlerUtils.checkAndFixNullString(stackTrace);
        stamp_epoch_msec = System.currentTimeMillis();
        thread_name = Thread.currentThread().getName();
        suppressed_events = suppressedEvents;
        bt_id = btId;
        request_guid = requestGuid;
        trace_id = traceId;
        span_id = spanId;
    }

    public AEvent(String stackTrace, long suppressedEvents, long btId, String requestGuid) {
        // Trace and span ids stay null.
        this(stackTrace, suppressedEvents, btId, requestGuid, null, null);
    }

    public AEvent(String stackTrace, long suppressedEvents, long btId, String requestGuid, String traceId, String spanId, boolean willBlock, String classMethod) {
        this(stackTrace, suppressedEvents, btId, requestGuid, traceId, spanId);
        // Set after delegation, since the six-argument constructor never assigns these two fields.
        will_block = willBlock;
        class_method = classMethod;
    }
}
