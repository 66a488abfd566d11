/*
 * check() asks the exclude utils about a learned event keyed on one argument. It returns 0 when
 * the event is counted, -1 when it is suppressed or excluded, and a positive count of events
 * suppressed in the quiet period once that period ends. The learned map is cleared before each
 * test. The second test loads an exclude file through a dynamic policy update that also caps
 * tracked events at 2, with overflow counted under "Other".
 */
package com.cisco.argento.events;

import com.cisco.argento.TestTenant;
import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.events.learning.LearnedEvent;
import com.cisco.argento.events.learning.LearnedEventExcludeUtils;
import com.cisco.argento.events.learning.LearnedEventUtils;
import com.cisco.argento.management.AgentPolicy;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LearnedEventsTest
{
	static LearnedEventUtils learned;
	static LearnedEventExcludeUtils exclude;
	static final StackTraceElement[] STACK = { new StackTraceElement("a.B", "c", "B.java", 1) };

	@BeforeAll
	static void startTenant() throws Exception
	{
		TestTenant.start();
		learned = ArgentoPicoContainer.getInstance(LearnedEventUtils.class);
		exclude = ArgentoPicoContainer.getInstance(LearnedEventExcludeUtils.class);
	}

	@BeforeEach
	void clear()
	{
		learned.clearLearnedEvents();
	}

	private long check(boolean blocking, String arg, long quietPeriod)
	{
		return exclude.isLearnedEventExcludedOrSuppressed(blocking, 0, new String[] { arg }, "none", STACK, "msg", quietPeriod);
	}

	@Test
	void suppressedWithinQuietPeriodThenCounted() throws Exception
	{
		assertEquals("No Events", learned.getLearnedEventsSummary());
		assertEquals(0, check(false, "a", 150));
		// Repeats within the 150 ms quiet period are suppressed.
		assertEquals(-1, check(false, "a", 150));
		assertEquals(-1, check(false, "a", 150));
		// A blocking check is counted even inside the quiet period.
		assertEquals(0, check(true, "a", 150));
		Thread.sleep(200);
		// After 200 ms, beyond the 150 ms period, the two suppressed events are reported. In total
		// 5 events were seen on 1 instance, 2 of them suppressed.
		assertEquals(2, check(false, "a", 150));
		assertEquals("Learned Event Instances: 1<br>Total Events: 5<br>Suppressed Events: 2", learned.getLearnedEventsSummary());
	}

	@Test
	void excludeFileKeysAreNeverRecorded() throws Exception
	{
		// Recorded before the exclude file is loaded, so the existing entry is later marked
		// excluded.
		check(false, "excluded", 0);
		LearnedEvent event = learned.getLearnedEventMap().values().iterator().next();
		File excludeFile = File.createTempFile("exclude", ".txt");
		Files.write(excludeFile.toPath(), "# learned\n[excluded]*\n".getBytes());
		File policyFile = File.createTempFile("policy", ".yaml");
		AgentPolicy.getNewPolicy().updateDynamicPolicyFileFromMgmtServer(null, true,
				"learnedEventExcludeFile: " + excludeFile.getPath() + "\nmaxEventTrackLearnedEvents: 2\n", policyFile.getPath());
		exclude.processExistingExcludeFile();
		// Once the file is processed the key is excluded, even for a blocking check.
		assertEquals(-1, check(true, "excluded", 0));
		assertTrue(event.isExcluded());
		assertEquals(0, check(false, "other", 0));

		// past the maximum every new key is tracked as the one "Other" event
		check(false, "more", 0);
		check(false, "andMore", 0);
		// The two tracked keys plus "Other": "more" and "andMore" both go to "Other", which gets
		// id 3.
		assertEquals(3, learned.getLearnedEventMap().size());
		assertEquals(2, learned.getLearnedEventMap().get("Other").getEvents());
		assertEquals("3", learned.getLearnedEventMap().get("Other").id);
		// after a clear the map fills again and a new "Other" takes what is past the maximum
		learned.clearLearnedEvents();
		check(false, "again", 0);
		check(false, "andAgain", 0);
		check(false, "pastMaximum", 0);
		// "again" and "andAgain" fill the two slots, so only "pastMaximum" is counted under the
		// new "Other".
		assertEquals(1, learned.getLearnedEventMap().get("Other").getEvents());
		excludeFile.delete();
		policyFile.delete();
	}
}
