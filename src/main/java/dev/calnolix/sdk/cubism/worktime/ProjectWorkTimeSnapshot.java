/*
 * Captures one observation of work time: the foreground flag, the active project's session
 * foreground time, the active project if any, every project, and the observation instant. The
 * constructor copies the project list into an unmodifiable one. It neither sorts the list nor
 * checks that the active project appears in it.
 */
package dev.calnolix.sdk.cubism.worktime;

import dev.calnolix.sdk.CubismEditor;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Work time as last observed.
 *
 * @param editorForeground whether the editor was in the foreground
 * @param sessionForegroundTime foreground time of the active project in this session
 * @param activeProject the active project
 * @param projects every project with time, longest total first
 * @param observedAt time of the observation
 */
@CubismEditor
public record ProjectWorkTimeSnapshot(
        boolean editorForeground,
        Duration sessionForegroundTime,
        Optional<ProjectWorkTime> activeProject,
        List<ProjectWorkTime> projects,
        Instant observedAt) {
    public ProjectWorkTimeSnapshot {
        Objects.requireNonNull(sessionForegroundTime, "sessionForegroundTime");
        Objects.requireNonNull(activeProject, "activeProject");
        projects = List.copyOf(projects);
        Objects.requireNonNull(observedAt, "observedAt");
    }

    /** The snapshot before anything was observed. */
    public static ProjectWorkTimeSnapshot empty(Instant observedAt) {
        // Zero time, no active project and no projects, but the caller's instant is kept, so even
        // an empty snapshot says when it was taken.
        return new ProjectWorkTimeSnapshot(false, Duration.ZERO, Optional.empty(), List.of(), observedAt);
    }
}
