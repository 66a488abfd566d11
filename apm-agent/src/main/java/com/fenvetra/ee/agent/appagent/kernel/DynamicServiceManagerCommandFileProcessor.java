package com.fenvetra.ee.agent.appagent.kernel;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.management.ObjectName;

/**
 * Runs a service commands file. Each line other than blank ones and "#" comments reads
 * "objectName operation [argument ...]" and invokes that MBean operation with string arguments,
 * for example "<the manager's object name> deactivateService myService". The results
 * file gets "OK line" or "FAILED line: reason" per command.
 */
@Singleton
public class DynamicServiceManagerCommandFileProcessor {

    private final DynamicServiceMBeanManager mbeanManager;

    @Inject
    public DynamicServiceManagerCommandFileProcessor(DynamicServiceMBeanManager mbeanManager) {
        this.mbeanManager = mbeanManager;
    }

    /**
     * Returns the number of commands that succeeded at index 0 and that failed at index 1.
     */
    public int[] processCommands(File commandsFile, File resultsFile) {
        int[] counts = new int[2];
        List<String> results = new ArrayList<String>();
        try {
            for (String line : Files.readAllLines(commandsFile.toPath(), StandardCharsets.UTF_8)) {
                String command = line.trim();
                if (command.isEmpty() || command.startsWith("#")) {
                    continue;
                }
                String[] words = command.split("\\s+");
                try {
                    if (words.length < 2) {
                        throw new IllegalArgumentException("expected: objectName operation [argument ...]");
                    }
                    mbeanManager.invoke(new ObjectName(words[0]), words[1], Arrays.copyOfRange(words, 2, words.length));
                    results.add("OK " + command);
                    counts[0]++;
                } catch (Exception e) {
                    results.add("FAILED " + command + ": " + e);
                    counts[1]++;
                }
            }
            Files.write(resultsFile.toPath(), results, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return counts;
    }
}
