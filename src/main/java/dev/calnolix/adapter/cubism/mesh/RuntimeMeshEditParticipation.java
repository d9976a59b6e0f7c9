/*
 * Merges the extra points and edges that registered participants want deleted along with a
 * deletion. onDeleting asks each participant in registration order and unions their answers into
 * insertion-ordered sets. It then strips anything the deletion already holds.
 */
package dev.calnolix.adapter.cubism.mesh;

import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.runtime.log.RuntimeDiagnostics;
import dev.calnolix.sdk.cubism.mesh.MeshDeletion;
import dev.calnolix.sdk.cubism.mesh.MeshEdgeRef;
import dev.calnolix.sdk.cubism.mesh.MeshEditContribution;
import dev.calnolix.sdk.cubism.mesh.MeshEditParticipant;
import dev.calnolix.sdk.cubism.mesh.MeshPointRef;
import dev.calnolix.sdk.plugin.Registration;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plugins that take part in the mesh editor's deletions. Before the editor deletes points or
 * edges, every participant may add more of them; their additions are merged, without duplicates,
 * into one contribution. A participant that throws adds nothing.
 */
public final class RuntimeMeshEditParticipation {
    private static final String DIAGNOSTIC = "mesh-edit";

    /**
     * Copy-on-write, so participants can register or close while a deletion is iterating; each
     * loop sees the list as it was when the loop began.
     */
    private final List<MeshEditParticipant> participants = new CopyOnWriteArrayList<>();

    public Registration participate(MeshEditParticipant participant) {
        Objects.requireNonNull(participant, "participant");
        participants.add(participant);
        return () -> participants.remove(participant);
    }

    public boolean hasParticipants() {
        return !participants.isEmpty();
    }

    /** The merged additions for the deletion; nothing deleted already is added again. */
    public MeshEditContribution onDeleting(MeshDeletion deletion) {
        Objects.requireNonNull(deletion, "deletion");
        Set<MeshPointRef> points = new LinkedHashSet<>();
        Set<MeshEdgeRef> edges = new LinkedHashSet<>();
        for (MeshEditParticipant participant : participants) {
            try {
                MeshEditContribution contribution = participant.onDeleting(deletion);
                // A null answer counts as adding nothing.
                if (contribution != null) {
                    points.addAll(contribution.points());
                    edges.addAll(contribution.edges());
                }
            } catch (Throwable failure) {
                FatalErrors.rethrowIfFatal(failure);
                RuntimeDiagnostics.error(DIAGNOSTIC, "Mesh edit participant failed", failure);
            }
        }
        // Removal runs after merging, so no participant can re-add a point or edge the deletion
        // already covers.
        deletion.points().forEach(points::remove);
        deletion.edges().forEach(edges::remove);
        return new MeshEditContribution(new ArrayList<>(points), new ArrayList<>(edges));
    }
}
