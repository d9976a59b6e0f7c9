/*
 * Exposes ArtMesh mirroring to plugins by delegation. Participation counting goes to a
 * RuntimeMeshMirrorMoveParticipation, enabling and axis reset go to NativeArtMeshSymmetryBridge,
 * and the native-mirror check goes to NativeWarpAltMirrorBridge. It keeps no mirror state beyond
 * the participant count.
 */
package dev.calnolix.adapter.cubism.warpalt;

import dev.calnolix.adapter.cubism.mesh.RuntimeMeshMirrorMoveParticipation;
import dev.calnolix.sdk.cubism.mesh.ArtMeshMirrorService;
import dev.calnolix.sdk.plugin.Registration;

/**
 * ArtMesh symmetry editing: while at least one plugin participates and the mirror is enabled, the
 * editor's vertex drags are mirrored across a movable axis (vertical by default).
 */
public final class RuntimeArtMeshMirrorService implements ArtMeshMirrorService {
    /** The symmetry bridge's mode for a vertical axis. */
    private static final int VERTICAL_MODE = 1;

    /** Counts the participations the same way the mesh editor's mirrored moves do. */
    private final RuntimeMeshMirrorMoveParticipation participants = new RuntimeMeshMirrorMoveParticipation();

    @Override
    public Registration participate() {
        return participants.participate();
    }

    boolean hasParticipants() {
        return participants.active();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabling always selects mode 1, the vertical mode; disabling passes 0.
        NativeArtMeshSymmetryBridge.setMode(enabled ? VERTICAL_MODE : 0);
    }

    @Override
    public boolean isEnabled() {
        return NativeArtMeshSymmetryBridge.isEnabled();
    }

    @Override
    public void resetAxis() {
        NativeArtMeshSymmetryBridge.resetAxes();
    }

    @Override
    public boolean nativeMirrorActive() {
        // Reports whether the warp input ingress was woven, not the symmetry bridge's own state.
        return NativeWarpAltMirrorBridge.active();
    }
}
