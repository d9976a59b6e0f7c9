/*
 * Derives the identity for export settings from the host snapshot's active project. The first
 * model document in its document list supplies the document id, name and optional model id, and
 * the project supplies the session id.
 */
package dev.calnolix.exportsettings;

import dev.calnolix.adapter.cubism.HostSnapshotSource;
import dev.calnolix.sdk.cubism.ProjectContentKind;

import java.util.Objects;
import java.util.Optional;

/**
 * The identity export settings are recorded under: the model document of the editor's active
 * project, with the model id the editor recorded for it.
 */
public final class HostDocumentExportSettingsIdentitySource {
    /**
     * @param projectSessionId the active project's session
     * @param documentId the model document
     * @param displayName the document's name
     * @param modelId the model id recorded for the document, if any
     */
    public record Identity(String projectSessionId, String documentId, String displayName,
            Optional<String> modelId) {
        /**
         * modelId itself must be non-null; a missing recorded model id is Optional.empty().
         */
        public Identity {
            Objects.requireNonNull(projectSessionId, "projectSessionId");
            Objects.requireNonNull(documentId, "documentId");
            Objects.requireNonNull(displayName, "displayName");
            Objects.requireNonNull(modelId, "modelId");
        }
    }

    /**
     * Queried on every call to current, so the result follows the editor's active project as it
     * changes.
     */
    private final HostSnapshotSource source;

    public HostDocumentExportSettingsIdentitySource(HostSnapshotSource source) {
        this.source = Objects.requireNonNull(source, "source");
    }

    /** Empty when no project is open or it holds no model document. */
    public Optional<Identity> current() {
        // When a project holds several model documents, only the first in list order is used, and
        // non-model documents are skipped.
        return source.activeProject().flatMap(project -> project.documents().stream()
                .filter(document -> document.kind() == ProjectContentKind.MODEL)
                .findFirst()
                .map(document -> new Identity(project.sessionId(), document.documentId(),
                        document.name(), document.modelId())));
    }
}
