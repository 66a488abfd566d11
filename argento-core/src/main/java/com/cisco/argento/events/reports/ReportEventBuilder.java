/*
 * Builds three reports, runtime configuration, class path entries and socket targets taken from
 * learned events, each as a map of detail strings. sendReport wraps a map in a new SecurityEvent,
 * adds report.type and report.reason, and ends it with a fresh event id. doSend is passed through
 * to endAndProcessSecurityEvent, and the event is returned either way.
 */
package com.cisco.argento.events.reports;

import com.cisco.argento.core.RuntimeInfo;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.events.learning.LearnedEvent;
import com.cisco.argento.events.learning.LearnedEventUtils;
import com.cisco.argento.utils.EventUtils;

import java.io.File;
import java.net.SocketPermission;
import java.util.HashMap;
import java.util.Map;

// Report events (configuration, components, socket connections) sent as non-transaction security events
public class ReportEventBuilder
{
	private final EventUtils eventUtils;
	private final RuntimeInfo runtimeInfo;
	private final LearnedEventUtils learnedEventUtils;

	public ReportEventBuilder(EventUtils eventUtils, RuntimeInfo runtimeInfo, LearnedEventUtils learnedEventUtils)
	{
		this.eventUtils = eventUtils;
		this.runtimeInfo = runtimeInfo;
		this.learnedEventUtils = learnedEventUtils;
	}

	public SecurityEvent sendConfigurationDetailsEvent(boolean doSend, String reason)
	{
		return sendReport("configuration", reason, runtimeInfo.getRuntimeInfoMap(), doSend);
	}

	// The jars and folders on the class path
	public SecurityEvent sendComponentDetailsEvent(boolean doSend, String reason)
	{
		Map<String,String> details = new HashMap<String,String>();
		// The key uses only the last name element, so "/a/lib.jar" and "/b/lib.jar" both map to
		// report.component.lib.jar and only the later path is kept.
		for (String component : System.getProperty("java.class.path", "").split(File.pathSeparator))
			if (!component.isEmpty())
				details.put("report.component." + new File(component).getName(), component);
		return sendReport("components", reason, details, doSend);
	}

	// The socket targets the security manager has seen (learned permission events)
	public SecurityEvent sendSocketConnectionDetailsEvent(boolean doSend, String reason)
	{
		Map<String,String> details = new HashMap<String,String>();
		for (LearnedEvent learnedEvent : learnedEventUtils.getLearnedEventMap().values())
		{
			String[] args = learnedEvent.getArgs();
			// Only learned events with at least three args whose first is the SocketPermission
			// class name are used; args[2] becomes the key, args[1] the value, and equal keys keep
			// the last one seen.
			if (args.length > 2 && SocketPermission.class.getName().equals(args[0]))
				details.put("report.connection." + args[2], args[1]);
		}
		return sendReport("connections", reason, details, doSend);
	}

	private SecurityEvent sendReport(String type, String reason, Map<String,String> details, boolean doSend)
	{
		SecurityEvent se = new SecurityEvent();
		// Details are added between start and end, and report.type and report.reason come before
		// the map, so map entries with those keys replace them.
		se.startSecurityEvent(true);
		se.addTransactionDetail("report.type", type);
		se.addTransactionDetail("report.reason", reason);
		se.addTransactionDetail(details);
		se.endAndProcessSecurityEvent(eventUtils.getEventId(), doSend, false);
		return se;
	}
}
