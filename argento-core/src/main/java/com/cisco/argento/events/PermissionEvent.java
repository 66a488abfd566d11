/*
 * Records a permission check as an event on a SecurityEvent's transaction permission list. It
 * keeps the message, library source and the SecurityEvent's temporary info map, plus tracing ids
 * from EventUtils. After storing the event, addPermissionEvent adds a "permission" span event to
 * the OTEL pipeline and calls the inline permission callbacks with the Permission object.
 */
package com.cisco.argento.events;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.sdk.SecurityEventInlineCallbackManager;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.security.Permission;
import java.util.Map;

import lombok.ToString;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ToString
public class PermissionEvent extends AEvent {

    /**
     * Jackson ignores these constants, so they are never written into serialized events.
     */
    @JsonIgnore
    public static final String COMMAND_ARGS_ARG = "Command:";
    @JsonIgnore
    public static final String PATH_ARG = "WorkingDir:";

    public String permission;
    public String library_source;
    /**
     * Taken from the SecurityEvent's temporary info map when the event is built.
     */
    public Map<String, String> security_event_info_map;

    public PermissionEvent() {
    }
    
    /**
     * Private, so only addPermissionEvent builds filled events. The class method is always "N/A",
     * while the blocking flag is passed through.
     */
    private PermissionEvent(String permission, String stackTrace, String librarySource,
            Map<String, String> tempSecurityEventInfoMap, long suppressedEvents, long btId, String requestGuid,
            String traceId, String spanId, boolean isBlock) {
        super(stackTrace, suppressedEvents, btId, requestGuid, traceId, spanId, isBlock, "N/A");
        this.permission = HandlerUtils.checkAndFixNullString(permission);
        this.library_source = HandlerUtils.checkAndFixNullString(librarySource);
        this.security_event_info_map = HandlerUtils.checkAndFixNullMap(tempSecurityEventInfoMap);
    }

    /**
     * The text message is what is stored as the permission field. The Permission object reaches
     * only the callback.
     */
    public static void addPermissionEvent(String message, Permission permission, String stackTrace, String library_source,
            SecurityEvent se, long suppressedEvents, boolean isBlock) {
        // When policy withholds stacks, both the stored event and the callback receive "N/A".
        if (!AgentPolicy.getPolicy().isEventProvideStack()) {
            stackTrace = "N/A";
        }
        EventUtils eventUtils = ArgentoPicoContainer.getInstance(EventUtils.class);
        se.transaction_permission_event_list.add(new PermissionEvent(message, stackTrace, library_source,
                se.getTempSecurityEventInfoMap(),
                suppressedEvents, eventUtils.extractBtIdFromAPM(), eventUtils.extractRequestGuidFromAPM(),
                eventUtils.getTraceId(), eventUtils.getSpanId(), isBlock));
        eventUtils.addOTELSpanEventToPipeline("permission");
        // The callback gets the info map read again from se, not the value stored in the event.
        SecurityEventInlineCallbackManager.getManager().callPermissionEventCallback(permission, stackTrace,
                library_source, se.getTempSecurityEventInfoMap(), se);
    }
}
