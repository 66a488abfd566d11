package com.cisco.argento.events.learning;

import java.util.Arrays;

import lombok.Getter;
import lombok.Setter;

// One learned event: a distinct context key with its counts and when it was last reported
@Getter
public class LearnedEvent {
	public String id;
	private final String key;
	private final int type;
	private final String[] args;
	private long events;
	private long suppressedEvents;
	private long latency;
	@Setter private volatile boolean excluded;
	// Suppressed since the last reported event, and when that was
	private long suppressedSinceReport;
	private long lastReportedTime;

	public LearnedEvent(String key, int type, String[] args, StackTraceElement[] stackTraceElements) {
		this.key = key;
		this.type = type;
		this.args = args;
	}

	public synchronized void update(long latency) {
		events++;
		this.latency += latency;
	}

	// Returns -1 while within the quiet period after the last report, else the count suppressed since it
	public synchronized long reportOrSuppress(long quietPeriod) {
		long now = System.currentTimeMillis();
		if (lastReportedTime != 0 && now - lastReportedTime < quietPeriod) {
			suppressedEvents++;
			suppressedSinceReport++;
			return LearnedEventExcludeUtils.SKIP_THIS_LEARNED_EVENT;
		}
		long suppressed = suppressedSinceReport;
		suppressedSinceReport = 0;
		lastReportedTime = now;
		return suppressed;
	}

	public String toString() {
		return "LearnedEvent " + id + " type " + type + " args " + Arrays.toString(args) + " events " + events + " suppressed " + suppressedEvents
				+ (excluded ? " excluded" : "") + " key " + key;
	}
}
