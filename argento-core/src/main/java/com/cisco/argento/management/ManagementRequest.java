/*
 * Carries one snapshot of an agent's identity, environment flags and running counters as an
 * immutable value laid out for Jackson serialization, and can also render itself as an HTML
 * fragment. The single constructor takes every value by position and copies it into a public final
 * field, except agent_type, which it fixes to "JAVA" itself. Jackson writes the public fields, and
 * the class-level include rule drops null String and List fields. toString turns a subset of the
 * fields into label lines separated by <br>, passing every string through escapeHtml, the one
 * helper, before it enters the markup.
 */
package com.cisco.argento.management;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;
import java.util.List;

/**
 * NON_NULL only affects reference-typed fields here: the Strings and request_response can be left
 * out of the JSON when null, but every long and boolean is always written, even when it is zero or
 * false.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ManagementRequest {
    /**
     * Static, so with Jackson defaults it is not written as a property of each request; its long
     * type matches message_type, so it can be passed straight to the constructor.
     */
    final public static long MESSAGE_TYPE_REGISTRATION = 0;

    /**
     * Fields are public and final, so with default Jackson visibility each one is serialized under
     * its exact name, underscores and mixed case such as http_requestBytes included; renaming a
     * field changes the JSON key a receiver sees.
     */
    final public long message_type;
    /**
     * Milliseconds since the Unix epoch, because toString hands this value to new Date(long).
     */
    final public long epoch_msec;
    final public boolean force;
    final public String instance;
    final public String file_name;
    final public long version;
    final public String app;
    final public String tier;
    final public String node;
    final public String access_key;
    final public String account_name;
    final public String node_uuid;
    final public boolean is_started;
    final public boolean is_enabled;
    final public boolean is_blocking;
    final public boolean is_container;
    final public boolean is_otel;
    final public boolean is_on_prem;
    final public String agent_build_version;
    final public String agent_type;              // JAVA
    final public String agent_platform_type;
    final public String agent_mode;
    final public String server_type;
    final public String launch_command;
    final public String java_version;
    final public String java_name;               // Java vendor
    final public String os_version;
    final public String os_name;
    final public String user;
    final public long agent_errors;
    final public long learned_events_count;      // Size of the learned event map
    final public long batch_events_sent;         // Total Batch Runtime Security Events sent
    final public long events_sent;               // Total Runtime Events Sent
    final public long events_sent_successful;    // Total Runtime Events Post Operation Successful
    final public long reporting_events_sent;               // Total Reporting Events Sent
    final public long reporting_events_sent_successful;    // Total Reporting Events Post Operation Successful
    final public long vulnerability_reports;           // Number of Vulnerability Reports Generated
    final public long vulnerability_report_time_spent;           // Number of MS taken to generate report
    final public String vulnerability_report_last_time;      // Time Last Report Generated
    final public long vulnerability_report_jarcount_last_time;   // Number of jars used to create report

    /**
     * Unlike the counters above, these four batch counters are not printed by toString; they are
     * visible only in the serialized form.
     */
    final public long  batch_events_dropped;                    // Number of runtime events with n security event components dropped
    final public long  batch_events_with_errors;                // Number of runtime events with error on processing enough that appd event not generated/posted
    final public long  batch_events_with_parsing_errors;        // Number of runtime events with error on parsing enough that appd event not generated/posted
    final public long  batch_events_with_size_errors;
    final public long  max_generic_events_in_security_event;
    final public long  max_exception_events_in_security_event;
    final public long  max_permission_events_in_security_event;
    final public long  exceeded_max_generic_events_in_security_event;
    final public long  exceeded_max_exception_events_in_security_event;
    final public long  exceeded_max_permission_events_in_security_event;
    final public long  auth_token_requests;
    final public long  auth_token_errors;
    final public long  auth_token_refresh_requests;
    final public long  auth_token_refresh_errors;
    /**
     * Stored and printed as a raw millisecond number; toString does not turn it into a date the
     * way it does epoch_msec.
     */
    final public long  auth_token_last_expiration_time;
    final public String  auth_current_token;
    final public String  auth_refresh_token;
    final public String auth_token_last_error;
    final public boolean using_proxy;
    final public long  http_requests;
    final public long  http_requestBytes;                   // total http bytes sent in request
    final public long  http_requestBytesMax;                // max http bytes sent in a single request
    final public long  http_responseBytes;
    final public long  http_errors;
    final public long  http_bad_token_errors;
    final public long  http_no_token_errors;
    final public long  otel_implementations;
    final public long  otel_start_spans;
    final public long  otel_end_spans;
    final public String last_http_error;

    /**
     * The constructor stores the caller's reference without copying it, so final fixes only which
     * list is held, not its contents; entries the caller adds or removes later show up in later
     * toString and serialization output.
     */
    final public List<String> request_response;

    /**
     * Every argument is positional and many neighbours share a type, such as the run of identity
     * Strings and the long counters, so swapping two of them still compiles. Callers must follow
     * this parameter order, which differs from the field order: here the node name comes before
     * tier and app, while the fields declare app, tier, node.
     */
    public ManagementRequest(long message_type,
                             String instance, String file_name, long epoch_msec, boolean force, long version,
                             String nodeUUID, String appdNodeName, String appdTierName, String appdAppName, String appdAccessKey, String appdAccountName,
                             String agent_build_version,
                             boolean is_started, boolean is_enabled, boolean is_blocking, boolean is_container, boolean is_otel, boolean is_on_prem,
                             String user,
                             String agent_platform_type, String agent_mode, String server_type, String launch_command,
                             String java_version, String java_name, String os_version, String os_name,
                             long agent_errors, long learned_events_count,
                             long batch_events_sent, long events_sent, long events_sent_successful, long reporting_events_sent, long reporting_events_sent_successful,
                             long vulnerability_reports, long vulnerability_report_time_spent, String vulnerability_report_last_time, long vulnerability_report_jarcount_last_time,
                             long batch_events_dropped,               // Number of runtime events with n security event components dropped
                             long batch_events_with_errors,           // Number of runtime events with error on processing enough that appd event not generated/posted
                             long batch_events_with_parsing_errors,   // Number of runtime events with error on parsing enough that appd event not generated/posted
                             long batch_events_with_size_errors,
                             long max_generic_events_in_security_event,
                             long max_exception_events_in_security_event,
                             long max_permission_events_in_security_event,
                             long exceeded_max_generic_events_in_security_event,
                             long exceeded_max_exception_events_in_security_event,
                             long exceeded_max_permission_events_in_security_event,
                             boolean using_proxy,
                             long auth_token_requests,
                             long auth_token_errors,
                             long auth_token_refresh_requests,
                             long auth_token_refresh_errors,
                             String auth_current_token,
                             String auth_refresh_token,
                             long auth_token_last_expiration_time,
                             String auth_token_last_error,
                             long http_requests,
                             long http_requestBytes,
                             long http_requestBytesMax,
                             long http_responseBytes,
                             long http_errors,
                             long http_bad_token_errors,
                             long http_no_token_errors,
                             long otel_implementations,
                             long otel_start_spans,
                             long otel_end_spans,
                             String last_http_error,
                             List<String> request_response) {
        // Each field is final, so each must be assigned exactly once in this constructor; adding a
        // field without an assignment here is a compile error. No assignment reads another field,
        // so the order of the lines below does not matter.
        this.message_type = message_type;

        this.file_name = file_name;
        this.epoch_msec = epoch_msec;
        this.force = force;
        this.instance = instance;
        this.version = version;

        // Parameter names differ from field names in this group: nodeUUID goes to node_uuid, and
        // the appd-prefixed names go to app, tier and node, whose JSON keys are those short field
        // names.
        this.node_uuid = nodeUUID;
        this.app = appdAppName;
        this.tier = appdTierName;
        this.node = appdNodeName;
        this.access_key = appdAccessKey;
        this.account_name = appdAccountName;

        this.is_enabled = is_enabled;
        this.is_started = is_started;
        this.is_blocking = is_blocking;
        this.is_container = is_container;
        this.is_otel = is_otel;
        this.is_on_prem = is_on_prem;

        this.user = user;

        this.agent_build_version = agent_build_version;
        // Not taken from a parameter: every instance reports this same value, and toString prints
        // it through escapeHtml like the other strings.
        this.agent_type = "JAVA";
        this.agent_platform_type = agent_platform_type;
        this.agent_mode = agent_mode;
        this.server_type = server_type;
        this.launch_command = launch_command;
        this.java_name = java_name;
        this.java_version = java_version;
        this.os_name = os_name;
        this.os_version = os_version;

        this.agent_errors = agent_errors;
        this.learned_events_count = learned_events_count;
        this.batch_events_sent = batch_events_sent;
        this.events_sent = events_sent;
        this.events_sent_successful = events_sent_successful;
        this.reporting_events_sent = reporting_events_sent;
        this.reporting_events_sent_successful = reporting_events_sent_successful;
        this.vulnerability_reports = vulnerability_reports;
        this.vulnerability_report_time_spent = vulnerability_report_time_spent;
        this.vulnerability_report_last_time = vulnerability_report_last_time;
        this.vulnerability_report_jarcount_last_time = vulnerability_report_jarcount_last_time;

        this.batch_events_dropped = batch_events_dropped;               // Number of runtime events with n security event components dropped
        this.batch_events_with_errors = batch_events_with_errors;           // Number of runtime events with error on processing enough that appd event not generated/posted
        this.batch_events_with_parsing_errors = batch_events_with_parsing_errors;   // Number of runtime events with error on parsing enough that appd event not generated/posted
        this.batch_events_with_size_errors = batch_events_with_size_errors;
        this.max_generic_events_in_security_event = max_generic_events_in_security_event;
        this.max_exception_events_in_security_event = max_exception_events_in_security_event;
        this.max_permission_events_in_security_event = max_permission_events_in_security_event;
        this.exceeded_max_generic_events_in_security_event = exceeded_max_generic_events_in_security_event;
        this.exceeded_max_exception_events_in_security_event = exceeded_max_exception_events_in_security_event;
        this.exceeded_max_permission_events_in_security_event = exceeded_max_permission_events_in_security_event;
        this.using_proxy = using_proxy;
        this.auth_token_errors = auth_token_errors;
        this.auth_token_requests = auth_token_requests;
        this.auth_token_refresh_errors = auth_token_refresh_errors;
        this.auth_token_refresh_requests = auth_token_refresh_requests;
        this.auth_token_last_error = auth_token_last_error;
        this.auth_current_token = auth_current_token;
        this.auth_refresh_token = auth_refresh_token;
        this.auth_token_last_expiration_time = auth_token_last_expiration_time;
        this.request_response = request_response;
        this.http_requests = http_requests;
        this.http_requestBytes = http_requestBytes;
        this.http_responseBytes = http_responseBytes;
        this.http_errors = http_errors;
        this.http_bad_token_errors = http_bad_token_errors;
        this.http_no_token_errors = http_no_token_errors;
        this.otel_implementations = otel_implementations;
        this.otel_start_spans = otel_start_spans;
        this.otel_end_spans = otel_end_spans;
        // Assigned out of declaration order next to the other HTTP values; this has no effect,
        // because no assignment depends on an earlier one.
        this.http_requestBytesMax = http_requestBytesMax;
        this.last_http_error = last_http_error;
    }

    @Override
    public String toString() {
        // One builder collects the whole report. Each append below adds a label line that starts
        // with <br>, so the result begins with a line break and has no enclosing element.
        StringBuilder sbuf = new StringBuilder();

        // Every String field goes through escapeHtml, so a value such as a<b prints as text
        // instead of opening a tag, and a null string shows as the word null instead of being
        // skipped.
        sbuf.append("<br>App: " + escapeHtml(app));
        sbuf.append("<br>Tier: " + escapeHtml(tier));
        sbuf.append("<br>Node: " + escapeHtml(node));
        // Date.toString formats the timestamp in the JVM's default time zone; the text comes from
        // a number, so it is not escaped. With epoch_msec 0 and a UTC default zone this prints Thu
        // Jan 01 00:00:00 UTC 1970.
        sbuf.append("<br>Last Update: " + new Date(epoch_msec).toString());
        sbuf.append("<br>Agent Version: " + escapeHtml(agent_build_version));
        sbuf.append("<br>Agent Type: " + escapeHtml(agent_type));
        sbuf.append("<br>Agent Platform Type: " + escapeHtml(agent_platform_type));
        sbuf.append("<br>Agent Mode: " + escapeHtml(agent_mode));
        sbuf.append("<br>App Server Type: " + escapeHtml(server_type));
        sbuf.append("<br>Launch Command: " + escapeHtml(launch_command));
        sbuf.append("<br>Java Version: " + escapeHtml(java_version));
        sbuf.append("<br>Java Vendor: " + escapeHtml(java_name));
        sbuf.append("<br>OS Version: " + escapeHtml(os_version));
        sbuf.append("<br>OS Name: " + escapeHtml(os_name));
        sbuf.append("<br>User: " + escapeHtml(user));
        // Booleans and longs are concatenated without escaping, since their text is only digits, a
        // minus sign, true or false.
        sbuf.append("<br>Using HTTP Proxy: " + using_proxy);
        sbuf.append("<br>Started: " + is_started);
        sbuf.append("<br>Enabled: " + is_enabled);
        sbuf.append("<br>Blocking Allowed: " + is_blocking);
        sbuf.append("<br>In Container: " + is_container);
        sbuf.append("<br>Agent Errors: " + agent_errors);
        sbuf.append("<br>Learned Event Map Size: " + learned_events_count);
        sbuf.append("<br>Batch Runtime Events Sent: " + batch_events_sent);
        sbuf.append("<br>Runtime Events Sent: " + events_sent);
        sbuf.append("<br>Runtime Events Sent Successful: " + events_sent_successful);
        sbuf.append("<br>Reporting Events Sent: " + reporting_events_sent);
        sbuf.append("<br>Reporting Events Sent Successful: " + reporting_events_sent_successful);
        sbuf.append("<br>Vulnerability Reports Generated: " + vulnerability_reports);
        // This time is held as a String rather than a millisecond long like epoch_msec, so it is
        // escaped and printed exactly as given instead of being formatted as a date.
        sbuf.append("<br>Last Vulnerability Report Generated: " + escapeHtml(vulnerability_report_last_time));
        sbuf.append("<br>Time spent to generate Report (ms): " + vulnerability_report_time_spent);
        sbuf.append("<br>Number of Jars Sent to be checked: " + vulnerability_report_jarcount_last_time);
        sbuf.append("<br>Max Generic Events in Transaction:  " + max_generic_events_in_security_event);
        sbuf.append("<br>Max Exception Events in Transaction:  " + max_exception_events_in_security_event);
        sbuf.append("<br>Max Permission Events in Transaction:  " + max_permission_events_in_security_event);
        sbuf.append("<br>Exceeded Max Generic Events in Transaction:  " + exceeded_max_generic_events_in_security_event);
        sbuf.append("<br>Exceeded Max Exception Events in Transaction:  " + exceeded_max_exception_events_in_security_event);
        sbuf.append("<br>Exceeded Max Permission Events in Transaction:  " + exceeded_max_permission_events_in_security_event);
        sbuf.append("<br>Auth Token Requests: " + auth_token_requests);
        sbuf.append("<br>Auth Token Errors: " + auth_token_errors);
        sbuf.append("<br>Auth Token Refresh Requests: " + auth_token_refresh_requests);
        sbuf.append("<br>Auth Token Refresh Errors: " + auth_token_refresh_errors);
        sbuf.append("<br>Auth Token Current: " + escapeHtml(auth_current_token));
        sbuf.append("<br>Auth Token Refresh: " + escapeHtml(auth_refresh_token));
        // Printed as the raw millisecond count, unlike Last Update, which goes through Date.
        sbuf.append("<br>Auth Token Last Expiration (ms): " + auth_token_last_expiration_time);
        sbuf.append("<br>Auth Token Last Error: " + escapeHtml(auth_token_last_error));
        sbuf.append("<br>Http Requests: " + http_requests);
        sbuf.append("<br>Http Request Bytes: " + http_requestBytes);
        sbuf.append("<br>Http Request Bytes Max: " + http_requestBytesMax);
        sbuf.append("<br>Http Response Bytes: " + http_responseBytes);
        sbuf.append("<br>Http Errors: " + http_errors);
        sbuf.append("<br>Http Bad Token Errors: " + http_bad_token_errors);
        sbuf.append("<br>Http No Token Errors: " + http_no_token_errors);
        sbuf.append("<br>Otel Implementations: " + otel_implementations);
        sbuf.append("<br>Otel Start Spans: " + otel_start_spans);
        sbuf.append("<br>Otel Stop Spans: " + otel_end_spans);
        sbuf.append("<br>Http Last Error: " + escapeHtml(last_http_error));

        // The heading and entries appear only when the list holds at least one entry. A null or
        // empty list adds nothing, so the report then ends with the Http Last Error line.
        if (request_response != null && request_response.size() > 0) {
            sbuf.append("<br>Command Responses==><br>");
            for (String response : request_response) {
                // Each entry gets a <br> on both sides, so two entries are separated by two
                // consecutive breaks. A null entry prints as null because escapeHtml accepts it.
                sbuf.append("<br>" + escapeHtml(response) + "<br>");
            }
        }

        return sbuf.toString();
    }

    /**
     * Escapes the five HTML-significant characters in a single pass, one character at a time.
     * Because of this, the '&' written as part of "&lt;" is never escaped again, which chained
     * replace calls could do. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A null
     * value comes out as the four characters null because of String.valueOf, and an empty string
     * stays empty.
     */
    private static String escapeHtml(String value) {
        String text = String.valueOf(value);
        // Sized to the input length because the output is never shorter; each escaped character
        // adds three to five characters, and the builder then grows on its own.
        StringBuilder out = new StringBuilder(text.length());
        // Walks UTF-16 code units one at a time. Anything outside the five cases, including each
        // half of a surrogate pair, is copied unchanged, so non-ASCII text comes through intact.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                // The apostrophe becomes the numeric reference &#39;, which HTML parsers accept
                // both in text and inside single-quoted attribute values.
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

}
