/*
 * Decides whether a tool's edits are mirrored: the tool must be in the fixed native set or in a
 * set that a plugin still has registered.
 */
package dev.calnolix.adapter.cubism.mesh;

import dev.calnolix.sdk.cubism.mesh.MeshEditTool;
import dev.calnolix.sdk.plugin.Registration;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The mesh-edit tools whose edits are mirrored: the editor's own mirror covers moving and deleting
 * points and edges; plugins may extend the set while their registration is open.
 */
public final class RuntimeMeshMirrorToolEligibility {
    private static final Set<MeshEditTool> NATIVE =
            EnumSet.of(MeshEditTool.ARROW, MeshEditTool.POINT_REMOVE, MeshEditTool.ERASER, MeshEditTool.EDGE_DELETE);

    private final List<Set<MeshEditTool>> extensions = new CopyOnWriteArrayList<>();

    public Registration extendEligibleTools(Set<MeshEditTool> eligible) {
        // Copied so the caller's later changes have no effect. Set.copyOf also rejects null
        // elements.
        Set<MeshEditTool> copy = Set.copyOf(Objects.requireNonNull(eligible, "eligible"));
        extensions.add(copy);
        // Removes one equal set, so two registrations of equal sets each withdraw one copy.
        return () -> extensions.remove(copy);
    }

    public boolean eligible(MeshEditTool tool) {
        Objects.requireNonNull(tool, "tool");
        // Checked against the current extensions on every call, so closing a registration takes
        // effect at once.
        return NATIVE.contains(tool) || extensions.stream().anyMatch(extension -> extension.contains(tool));
    }
}
