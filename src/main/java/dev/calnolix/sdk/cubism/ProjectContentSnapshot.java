/*
 * Describes one project content and the ids of the documents that show it.
 */
package dev.calnolix.sdk.cubism;

import dev.calnolix.sdk.CubismEditor;

import java.util.List;
import java.util.Objects;

/**
 * One content of a project (a model or an animation) and the documents showing it.
 *
 * @param contentId editor id of the content
 * @param name display name
 * @param kind content kind
 * @param documentIds ids of the open documents showing this content
 */
@CubismEditor
public record ProjectContentSnapshot(String contentId, String name, ProjectContentKind kind, List<String> documentIds) {
    public ProjectContentSnapshot {
        Objects.requireNonNull(contentId, "contentId");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(kind, "kind");
        // List.copyOf gives an immutable copy and throws on a null list or null ids; an empty list
        // means no document shows this content.
        documentIds = List.copyOf(documentIds);
    }
}
