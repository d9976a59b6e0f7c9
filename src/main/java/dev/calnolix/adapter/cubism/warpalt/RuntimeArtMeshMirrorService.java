package dev.calnolix.adapter.cubism.warpalt;

import dev.calnolix.sdk.cubism.mesh.ArtMeshMirrorService;
import dev.calnolix.sdk.plugin.Registration;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ArtMesh symmetry editing: while at least one plugin participates and the mirror is enabled, the
 * editor's vertex drags are mirrored across a movable axis (vertical by default).
 */
public final class RuntimeArtMeshMirrorService implements ArtMeshMirrorService {
    /** The symmetry bridge's mode for a vertical axis. */
    private static final int VERTICAL_MODE = 1;

    private final AtomicInteger participants = new AtomicInteger();

    @Override
    public Registration participate() {
        participants.incrementAndGet();
        AtomicBoolean closed = new AtomicBoolean();
        return () -> {
            if (closed.compareAndSet(false, true)) {
                participants.decrementAndGet();
            }
        };
    }

    boolean hasParticipants() {
        return participants.get() > 0;
    }

    @Override
    public void setEnabled(boolean enabled) {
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
        return NativeWarpAltMirrorBridge.active();
    }
}
