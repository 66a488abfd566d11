package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

/**
 * Marks the Kafka interceptors; they share no constants yet.
 */
public interface KafkaConstants {
}
