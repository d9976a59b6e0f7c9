/*
 * Converts raw host project and document records into SDK snapshots. project walks the documents
 * once: it converts each one through document, and it groups those that show content into builders
 * keyed by content id. The builders then become the project's content list. No state is kept
 * between calls.
 */
package dev.calnolix.adapter.cubism;

import dev.calnolix.sdk.cubism.DocumentSnapshot;
import dev.calnolix.sdk.cubism.ModelSnapshot;
import dev.calnolix.sdk.cubism.ProjectContentSnapshot;
import dev.calnolix.sdk.cubism.ProjectSnapshot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Turns host reads into the SDK snapshots plugins see. */
public final class HostSnapshots {
    private HostSnapshots() {
    }

    /**
     * The project's contents are the distinct contents its documents show, in document order;
     * each lists the ids of the documents showing it. A document without content adds none.
     */
    public static ProjectSnapshot project(HostSnapshotSource.HostProject project) {
        Objects.requireNonNull(project, "project");
        // Insertion order is kept, so contents come out in the order in which their first document
        // appears.
        Map<String, ContentBuilder> contents = new LinkedHashMap<>();
        List<DocumentSnapshot> documents = new ArrayList<>(project.documents().size());
        for (HostSnapshotSource.HostDocument document : project.documents()) {
            documents.add(document(document));
            // The first document showing a content fixes its name (its content name, or else the
            // document's own name) and its kind; later documents only add their ids. Example:
            // documents A and B both showing content c yield one content c with ids [A, B].
            document.contentId().ifPresent(contentId -> contents
                    .computeIfAbsent(contentId, id -> new ContentBuilder(id,
                            document.contentName().orElse(document.name()), document))
                    .documentIds.add(document.documentId()));
        }
        return new ProjectSnapshot(project.sessionId(), project.name(), project.directory(),
                contents.values().stream().map(ContentBuilder::build).toList(), documents);
    }

    /**
     * A present model id is wrapped in a ModelSnapshot; a document without a model gets an empty
     * Optional.
     */
    public static DocumentSnapshot document(HostSnapshotSource.HostDocument document) {
        Objects.requireNonNull(document, "document");
        return new DocumentSnapshot(document.documentId(), document.name(), document.kind(),
                document.contentId(), document.modelId().map(ModelSnapshot::new));
    }

    private static final class ContentBuilder {
        private final String contentId;
        private final String name;
        /**
         * Held only so build can give the content the kind of the first document that showed it.
         */
        private final HostSnapshotSource.HostDocument first;
        private final List<String> documentIds = new ArrayList<>();

        private ContentBuilder(String contentId, String name, HostSnapshotSource.HostDocument first) {
            this.contentId = contentId;
            this.name = name;
            this.first = first;
        }

        private ProjectContentSnapshot build() {
            return new ProjectContentSnapshot(contentId, name, first.kind(), documentIds);
        }
    }
}
