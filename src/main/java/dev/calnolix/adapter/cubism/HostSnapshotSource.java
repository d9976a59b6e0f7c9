/*
 * Declares the host reads that the adapter turns into plugin snapshots: a focus flag, a cheap
 * project id, the full project with its documents, and the selection. Each method reads the host
 * afresh, so nothing is cached here and two calls may differ. The two nested records carry the raw
 * project and document data that HostSnapshots converts into SDK snapshots.
 */
package dev.calnolix.adapter.cubism;

import dev.calnolix.sdk.cubism.ProjectContentKind;
import dev.calnolix.sdk.cubism.SelectionSnapshot;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * What the editor shows right now, read from the host on each call: whether it is in the
 * foreground, which project is active, and the current selection.
 */
public interface HostSnapshotSource {

    /** Whether an editor window has focus. */
    boolean isForeground();

    /**
     * The session id of the active project: cheap to read and stable while the same project stays
     * open. Empty when no project is open.
     */
    Optional<String> activeProjectId();

    /** The active project with its documents; empty when none is open. */
    Optional<HostProject> activeProject();

    /** The editor's current selection. */
    SelectionSnapshot selection();

    /**
     * The active project as read from the host.
     *
     * @param sessionId   id of the project for this editor session
     * @param name        display name
     * @param directory   directory of the saved project; empty before the first save
     * @param documents   the project's open documents
     */
    record HostProject(String sessionId, String name, Optional<Path> directory, List<HostDocument> documents) {
        /**
         * Optional components must be non-null Optionals, so absence is always an empty Optional
         * and never null.
         */
        public HostProject {
            Objects.requireNonNull(sessionId, "sessionId");
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(directory, "directory");
            // The documents are copied into an unmodifiable list, so later changes to the caller's
            // list do not reach the project. A null list or a null element throws
            // NullPointerException.
            documents = List.copyOf(documents);
        }
    }

    /**
     * One open document as read from the host.
     *
     * @param documentId  id of the document
     * @param name        display name
     * @param kind        document kind
     * @param contentId   project content the document shows, when it has one
     * @param contentName display name of that content
     * @param modelId     id of the model a modeling document edits, when one is loaded
     */
    record HostDocument(
            String documentId,
            String name,
            ProjectContentKind kind,
            Optional<String> contentId,
            Optional<String> contentName,
            Optional<String> modelId) {
        /**
         * Every component, including each Optional, must be non-null, so a document without
         * content or a model carries empty Optionals.
         */
        public HostDocument {
            Objects.requireNonNull(documentId, "documentId");
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(contentId, "contentId");
            Objects.requireNonNull(contentName, "contentName");
            Objects.requireNonNull(modelId, "modelId");
        }
    }
}
