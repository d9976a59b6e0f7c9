/*
 * Describes one open project document: its id, name, kind, and optionally the content it shows and
 * the model it edits.
 */
package dev.calnolix.sdk.cubism;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;
import java.util.Optional;

/**
 * One open document of a project.
 *
 * @param documentId editor id of the document
 * @param name display name
 * @param kind document kind
 * @param contentId project content the document shows, when it has one
 * @param model model the document edits, when it is a model document with a loaded model
 */
@CubismEditor
public record DocumentSnapshot(
        String documentId,
        String name,
        ProjectContentKind kind,
        Optional<String> contentId,
        Optional<ModelSnapshot> model) {
    public DocumentSnapshot {
        // Every component is checked, so optional parts are Optional.empty() and never null.
        Objects.requireNonNull(documentId, "documentId");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(contentId, "contentId");
        Objects.requireNonNull(model, "model");
    }

    /** Returns whether this document is a model document. */
    public boolean isModelDocument() {
        // The answer comes from kind alone, so a MODEL document can still have an empty model()
        // while no model is loaded.
        return kind == ProjectContentKind.MODEL;
    }
}
