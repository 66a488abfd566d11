/*
 * Filters learned events against patterns read from an exclude file named by the policy, then
 * throttles the rest one event at a time. processExistingExcludeFile fills a copy-on-write pattern
 * list, so checks can read it while lines are still being added.
 * isLearnedEventExcludedOrSuppressed gets the LearnedEvent from LearnedEventUtils, marks it
 * excluded on a match, and otherwise defers to the event's reportOrSuppress.
 */
package com.cisco.argento.events.learning;

import com.cisco.argento.management.AgentPolicy;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Decides per learned event whether to record it: excluded events never are, blocking events
 * always are, others once per quiet period with the count suppressed in between.
 */
public class LearnedEventExcludeUtils {
	/**
	 * A suppressed count starts at zero and only grows, so -1 cannot be mistaken for a count.
	 */
	public static final long SKIP_THIS_LEARNED_EVENT = -1;

	private final MTAgentTenantAPI mtAgentTenantAPI;
	private final LearnedEventUtils learnedEventUtils;
	// Patterns (* for any run) matched against learned event keys, one a line in the exclude file (# starts a comment)
	private final List<MTAgentTenantAPI.TenantPolicyMatchObjectWrapper> excludePatterns = new CopyOnWriteArrayList<MTAgentTenantAPI.TenantPolicyMatchObjectWrapper>();

	public LearnedEventExcludeUtils(MTAgentTenantAPI mtAgentTenantAPI, LearnedEventUtils learnedEventUtils) {
		this.mtAgentTenantAPI = mtAgentTenantAPI;
		this.learnedEventUtils = learnedEventUtils;
	}

	public void processExistingExcludeFile() {
		String excludeFile = AgentPolicy.getPolicy().getLearnedEventExcludeFile();
		// With no setting or no file the list stays empty, and only events already flagged
		// excluded are skipped.
		if (excludeFile == null || !new File(excludeFile).exists())
			return;
		try {
			// All lines are read before the loop, so a read or UTF-8 decoding error adds no
			// pattern at all; calling again appends the same patterns a second time.
			for (String line : Files.readAllLines(new File(excludeFile).toPath(), StandardCharsets.UTF_8)) {
				// The check runs on the trimmed line, so "  # note" is skipped too, and stored
				// patterns never carry edge spaces.
				if (!line.trim().isEmpty() && !line.trim().startsWith("#"))
					excludePatterns.add(new MTAgentTenantAPI.TenantPolicyMatchObjectWrapper(line.trim()));
			}
			mtAgentTenantAPI.log("Read " + excludePatterns.size() + " learned event exclusions from " + excludeFile);
		} catch (Exception e) {
			mtAgentTenantAPI.logError("Unable to read the learned event exclude file " + excludeFile + ": " + e);
		}
	}

	public long isLearnedEventExcludedOrSuppressed(boolean isBlocking, int type, String[] args, String skipTo,
			StackTraceElement[] stackTraceElements, String msg, long quietPeriod) {
		// The result is used without a null check, so getLearnedEvent must always return an event.
		LearnedEvent learnedEvent = learnedEventUtils.getLearnedEvent(type, args, skipTo, stackTraceElements);
		if (learnedEvent.isExcluded() || mtAgentTenantAPI.doesMatchObjectWrapper(excludePatterns.toArray(new MTAgentTenantAPI.TenantPolicyMatchObjectWrapper[0]), learnedEvent.getKey())) {
			// Once flagged, later calls stop at isExcluded() without matching the patterns again.
			learnedEvent.setExcluded(true);
			return SKIP_THIS_LEARNED_EVENT;
		}
		// Blocking events skip reportOrSuppress, so they neither wait out the quiet period nor
		// move lastReportedTime or the suppressed counts.
		if (isBlocking)
			return 0;
		// With a 60000 ms quiet period and a report at 0 s, calls at 10 s and 20 s return -1, and
		// a call at 70 s returns 2 and resets the count.
		long suppressed = learnedEvent.reportOrSuppress(quietPeriod);
		if (suppressed == SKIP_THIS_LEARNED_EVENT && mtAgentTenantAPI.isDebug())
			mtAgentTenantAPI.logDebug("Suppressed learned event " + learnedEvent.id + ": " + msg);
		return suppressed;
	}
}
