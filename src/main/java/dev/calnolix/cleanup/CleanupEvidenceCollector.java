/*
 * Collects the cleanup steps for one plugin id in a list guarded by the instance's monitor. record
 * appends a step, evidence returns a snapshot, and clean reports whether any step is FAILED;
 * SKIPPED steps still count as clean.
 */
package dev.calnolix.cleanup;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * What one plugin generation's teardown did, step by step, so an unload report can show which
 * resources were released and which were left behind.
 */
public final class CleanupEvidenceCollector {

    /** How one cleanup step ended. */
    public enum Outcome {
        RELEASED,
        FAILED,
        SKIPPED
    }

    /**
     * One recorded step.
     *
     * @param resource what was cleaned up, such as {@code scope} or {@code classloader}
     * @param outcome how it ended
     * @param detail human-readable detail, empty when there is none
     */
    public record Evidence(String resource, Outcome outcome, String detail) {
        public Evidence {
            Objects.requireNonNull(resource, "resource");
            Objects.requireNonNull(outcome, "outcome");
            Objects.requireNonNull(detail, "detail");
        }
    }

    private final String pluginId;
    private final List<Evidence> evidence = new ArrayList<>();

    public CleanupEvidenceCollector(String pluginId) {
        this.pluginId = Objects.requireNonNull(pluginId, "pluginId");
    }

    public String pluginId() {
        return pluginId;
    }

    /**
     * Synchronized so steps recorded from several threads are not lost; their order follows the
     * order in which the monitor was acquired.
     */
    public synchronized void record(String resource, Outcome outcome, String detail) {
        evidence.add(new Evidence(resource, outcome, detail));
    }

    /** The steps in the order they were recorded. */
    public synchronized List<Evidence> evidence() {
        // A copy, so callers can iterate it while further steps are being recorded.
        return List.copyOf(evidence);
    }

    /** Whether no step failed. */
    public synchronized boolean clean() {
        // An empty collector counts as clean, because noneMatch is true when there are no steps.
        return evidence.stream().noneMatch(step -> step.outcome() == Outcome.FAILED);
    }
}
