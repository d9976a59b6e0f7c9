package dev.calnolix.adapter.cubism.mesh;

import dev.calnolix.sdk.cubism.mesh.MeshEditContributionSurface;
import dev.calnolix.sdk.cubism.mesh.MeshEditParticipant;
import dev.calnolix.sdk.plugin.Registration;

import java.util.Objects;

/**
 * A {@link MeshEditContributionSurface} that routes the two kinds of edit participation to
 * their runtime services:
 *
 * <ul>
 *   <li><strong>Algorithmic</strong> ({@link #participate}) is handed to the
 *       {@link RuntimeMeshEditParticipation}.</li>
 *   <li><strong>UI-only</strong> ({@link #contributeMirrorAxisAngleControl}) is handed straight to
 *       the {@link RuntimeMeshEditUiService}.</li>
 * </ul>
 */
public final class RuntimeMeshEditContributionSurface implements MeshEditContributionSurface {
    private final RuntimeMeshEditParticipation participation;
    private final RuntimeMeshEditUiService ui;

    public RuntimeMeshEditContributionSurface(RuntimeMeshEditParticipation participation, RuntimeMeshEditUiService ui) {
        // Both services are required up front, so the delegating methods below never need to check
        // them.
        this.participation = Objects.requireNonNull(participation, "participation");
        this.ui = Objects.requireNonNull(ui, "ui");
    }

    @Override
    public Registration participate(MeshEditParticipant participant) {
        // The returned Registration is the participation service's own; this surface keeps no
        // record of it.
        return participation.participate(participant);
    }

    @Override
    public Registration contributeMirrorAxisAngleControl(MirrorAxisAngleControl contribution) {
        // A null contribution is rejected here, under its own name, before the UI service sees it.
        Objects.requireNonNull(contribution, "contribution");
        return ui.contributeMirrorAxisAngleControl(contribution);
    }
}
