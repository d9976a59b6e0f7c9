/*
 * Pairs the open project and the front document as the editor's workspace at one moment. Both
 * Optionals must be non-null, and nothing checks that the document belongs to the project.
 */
package dev.calnolix.sdk.hostread;

import dev.calnolix.sdk.cubism.DocumentSnapshot;
import dev.calnolix.sdk.cubism.ProjectSnapshot;

import java.util.Objects;
import java.util.Optional;

/**
 * The editor's project workspace at one moment.
 *
 * @param activeProject  the open project, if any
 * @param activeDocument the document in front, if any
 */
public record ProjectWorkspaceSnapshot(Optional<ProjectSnapshot> activeProject,
                                       Optional<DocumentSnapshot> activeDocument) {
    public ProjectWorkspaceSnapshot {
        Objects.requireNonNull(activeProject, "activeProject");
        Objects.requireNonNull(activeDocument, "activeDocument");
    }
}
