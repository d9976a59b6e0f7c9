/*
 * Records whether an editor window had focus and which project was active at one moment, together
 * with the time it was seen.
 */
package dev.calnolix.sdk.cubism;

import dev.calnolix.sdk.CubismEditor;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/**
 * Whether the editor is in the foreground and which project is active, as last observed.
 *
 * @param editorForeground whether an editor window has focus
 * @param activeProject the active project, when one is open and readable
 * @param observedAt time of the observation
 */
@CubismEditor
public record CubismActivitySnapshot(boolean editorForeground, Optional<ProjectSnapshot> activeProject, Instant observedAt) {
    public CubismActivitySnapshot {
        // Absence is expressed as Optional.empty(), never null, for both the project and the
        // timestamp.
        Objects.requireNonNull(activeProject, "activeProject");
        Objects.requireNonNull(observedAt, "observedAt");
    }

    /** Returns the state before anything was observed: background, no project. */
    public static CubismActivitySnapshot inactive(Instant observedAt) {
        // Gives the starting state before anything is observed: editorForeground false and no
        // project, stamped with the given time.
        return new CubismActivitySnapshot(false, Optional.empty(), observedAt);
    }
}
