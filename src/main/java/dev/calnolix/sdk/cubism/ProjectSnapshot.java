/*
 * Captures the open project: session id, name, saved directory if there is one, its contents and
 * its open documents.
 */
package dev.calnolix.sdk.cubism;

import dev.calnolix.sdk.CubismEditor;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The open project.
 *
 * @param projectId editor id of the project session
 * @param name display name
 * @param projectDirectory directory of the saved project; empty before the first save
 * @param contents project contents
 * @param documents open documents
 */
@CubismEditor
public record ProjectSnapshot(
        String projectId,
        String name,
        Optional<Path> projectDirectory,
        List<ProjectContentSnapshot> contents,
        List<DocumentSnapshot> documents) {
    public ProjectSnapshot {
        Objects.requireNonNull(projectId, "projectId");
        Objects.requireNonNull(name, "name");
        // An unsaved project uses Optional.empty() for its directory, not null.
        Objects.requireNonNull(projectDirectory, "projectDirectory");
        // Both lists are copied as immutable, so later changes to the caller's lists do not affect
        // this snapshot; null elements throw.
        contents = List.copyOf(contents);
        documents = List.copyOf(documents);
    }
}
