/*
 * Holds the foreground editing time of one project for this session and over all sessions, plus
 * when time was last added. Null parts and negative durations fail at construction, while zero
 * durations are allowed.
 */
package dev.calnolix.sdk.cubism.worktime;

import dev.calnolix.sdk.CubismEditor;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

/**
 * Foreground editing time of one project.
 *
 * @param projectKey stable key of the project
 * @param projectName display name
 * @param sessionTime time in this editor session
 * @param totalTime time over all sessions
 * @param lastActiveAt when time was last added
 */
@CubismEditor
public record ProjectWorkTime(
        String projectKey, String projectName, Duration sessionTime, Duration totalTime, Instant lastActiveAt) {
    /** Rejects null parts and negative durations. */
    public ProjectWorkTime {
        Objects.requireNonNull(projectKey, "projectKey");
        Objects.requireNonNull(projectName, "projectName");
        Objects.requireNonNull(lastActiveAt, "lastActiveAt");
        // The null checks sit inside the condition, so a null sessionTime fails before totalTime
        // is checked. Nothing checks that sessionTime is at most totalTime.
        if (Objects.requireNonNull(sessionTime, "sessionTime").isNegative()
                || Objects.requireNonNull(totalTime, "totalTime").isNegative()) {
            throw new IllegalArgumentException("work time must not be negative");
        }
    }
}
