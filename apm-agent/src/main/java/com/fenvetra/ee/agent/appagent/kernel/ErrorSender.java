/*
 * Holds one event and one scheduler; attemptToSend only queues a logging task and returns at once,
 * so the event is logged later on a scheduler thread, and each call queues another log entry.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

/**
 * Reports an agent event off the caller's thread, on the given scheduler, to the agent log.
 */
public class ErrorSender {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ErrorSender");

    private final AgentEventData eventData;
    private final IAgentScheduledExecutorService scheduler;

    public ErrorSender(AgentEventData eventData, IAgentScheduledExecutorService scheduler) {
        this.eventData = eventData;
        this.scheduler = scheduler;
    }

    public void attemptToSend() {
        // eventData is turned into text only when the task runs, through string concatenation, so
        // its state at that moment is what gets logged.
        scheduler.execute(() -> logger.info("Agent event: " + eventData));
    }
}
