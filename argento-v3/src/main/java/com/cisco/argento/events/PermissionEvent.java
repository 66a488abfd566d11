/*
 * Records a permission check on the given security event. addPermissionEvent first applies the
 * stack policy. It then appends a PermissionEvent holding the message text, library source, the
 * security event's temporary info map and APM and trace identifiers. An OTEL span event follows,
 * then inline callbacks run. The Permission object itself goes only to the callback; the stored
 * permission field holds the message.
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

@ToString
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PermissionEvent extends AEvent {
    public String permission;
    public String library_source;
    public Map<String, String> security_event_info_map;

    @JsonIgnore
    public static final String COMMAND_ARGS_ARG = "Command:";
    @JsonIgnore
    public static final String PATH_ARG = "WorkingDir:";

    public PermissionEvent() {}

    private PermissionEvent(String permission, String stackTrace, String librarySource, Map<String, String> tempSecurityEventInfoMap, long suppressedEvents, long btId, String requestGuid, String traceId, String spanId) {
        super(stackTrace, suppressedEvents, btId, requestGuid, traceId, spanId);
        this.permission = HandlerUtils.checkAndFixNullString(permission);
        library_source = HandlerUtils.checkAndFixNullString(librarySource);
        // Null strings and a null map are passed through the HandlerUtils helpers before being
        // stored.
        security_event_info_map = HandlerUtils.checkAndFixNullMap(tempSecurityEventInfoMap);
    }

    public static void addPermissionEvent(String message, Permission permission, String stackTrace, String library_source, SecurityEvent se, long suppressedEvents, boolean isBlock) {
        // Done before recording, so the stored event and the callback both get "N/A" when policy
        // withholds stacks.
        if (!AgentPolicy.getPolicy().isEventProvideStack()) {
            stackTrace = "N/A";
        }

        EventUtils eventUtils = ArgentoPicoContainer.getInstance(EventUtils.class);
        // The message argument fills the event's permission field; the Permission object is not
        // stored.
        se.transaction_permission_event_list.add(
                new PermissionEvent(message, stackTrace, library_source, se.getTempSecurityEventInfoMap(), suppressedEvents, eventUtils.extractBtIdFromAPM(), eventUtils.extractRequestGuidFromAPM(), eventUtils.getTraceId(), eventUtils.getSpanId())
        );
        eventUtils.addOTELSpanEventToPipeline("permission");
        // The callback gets the map straight from getTempSecurityEventInfoMap, not the value after
        // checkAndFixNullMap.
        SecurityEventInlineCallbackManager.getManager().callPermissionEventCallback(permission, stackTrace, library_source, se.getTempSecurityEventInfoMap(), se);
    }

}
