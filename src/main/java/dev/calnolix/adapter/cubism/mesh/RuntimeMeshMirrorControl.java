package dev.calnolix.adapter.cubism.mesh;

import dev.calnolix.sdk.cubism.mesh.MeshDeletion;
import dev.calnolix.sdk.cubism.mesh.MeshEditContribution;
import dev.calnolix.sdk.cubism.mesh.MeshEditTool;
import dev.calnolix.sdk.cubism.mesh.MeshMirrorControl;
import dev.calnolix.sdk.cubism.mesh.MeshMirrorCounterpartResolver;
import dev.calnolix.sdk.plugin.Registration;

import java.util.Objects;
import java.util.Set;

/**
 * A {@link MeshMirrorControl} that delegates to its sibling services: the mirror axis lives in
 * {@link RuntimeMeshMirrorAxisService}, counterpart resolution in
 * {@link PluginMeshMirrorCounterparts}, point-move participation in
 * {@link RuntimeMeshMirrorMoveParticipation}, and tool eligibility in
 * {@link RuntimeMeshMirrorToolEligibility}.
 */
public final class RuntimeMeshMirrorControl implements MeshMirrorControl {
    private final RuntimeMeshMirrorAxisService axis;
    private final PluginMeshMirrorCounterparts counterparts;
    private final RuntimeMeshMirrorMoveParticipation moves;
    private final RuntimeMeshMirrorToolEligibility tools;

    public RuntimeMeshMirrorControl(
            RuntimeMeshMirrorAxisService axis,
            PluginMeshMirrorCounterparts counterparts,
            RuntimeMeshMirrorMoveParticipation moves,
            RuntimeMeshMirrorToolEligibility tools) {
        // All four collaborators are required, so no delegating method below needs a null check.
        this.axis = Objects.requireNonNull(axis, "axis");
        this.counterparts = Objects.requireNonNull(counterparts, "counterparts");
        this.moves = Objects.requireNonNull(moves, "moves");
        this.tools = Objects.requireNonNull(tools, "tools");
    }

    /**
     * Builds a control over the given {@link RuntimeMeshMirrorAxisService}, with the counterpart
     * reader/writer, the Move participation, and the tool-eligibility guards all sourced from
     * {@link NativeMeshMirrorBridge}.
     */
    public static RuntimeMeshMirrorControl forSession(RuntimeMeshMirrorAxisService axis) {
        // Only the counterparts are wrapped anew on each call; the move participation and tool
        // eligibility are whatever the bridge returns, and the axis is the caller's.
        return new RuntimeMeshMirrorControl(
                axis,
                new PluginMeshMirrorCounterparts(NativeMeshMirrorBridge.counterparts()),
                NativeMeshMirrorBridge.moveParticipation(),
                NativeMeshMirrorBridge.toolEligibility());
    }

    @Override
    public float currentAngleDegrees() {
        return axis.currentAngleDegrees();
    }

    @Override
    public void setCurrentAngleDegrees(float angleDegrees) {
        // The angle goes to the axis service unchanged; any range or wrapping rule is that
        // service's.
        axis.setCurrentAngleDegrees(angleDegrees);
    }

    @Override
    public MeshEditContribution mirrorOf(MeshDeletion deletion) {
        return counterparts.mirrorOf(deletion);
    }

    @Override
    public Registration overrideResolver(MeshMirrorCounterpartResolver resolver) {
        // Overrides and their Registration belong to the counterparts service; this control stores
        // nothing itself.
        return counterparts.overrideResolver(resolver);
    }

    @Override
    public Registration participate() {
        return moves.participate();
    }

    @Override
    public Registration extendEligibleTools(Set<MeshEditTool> eligible) {
        // The eligible set is handed on as given; this method neither copies nor checks it.
        return tools.extendEligibleTools(eligible);
    }
}
