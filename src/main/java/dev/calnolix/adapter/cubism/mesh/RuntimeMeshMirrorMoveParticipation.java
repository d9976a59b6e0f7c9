/*
 * Counts open move-mirroring participations with an atomic counter; active is true while any
 * registration from participate is still unclosed.
 */
package dev.calnolix.adapter.cubism.mesh;

import dev.calnolix.sdk.plugin.Registration;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plugins asking the mesh editor to move mirrored counterparts along when points move. Moves are
 * mirrored while at least one participation is open; closing a participation twice counts once.
 */
public final class RuntimeMeshMirrorMoveParticipation {
    private final AtomicInteger participants = new AtomicInteger();

    public Registration participate() {
        participants.incrementAndGet();
        // Each registration has its own flag. compareAndSet lets only the first close decrement,
        // so repeated or concurrent closes count once.
        AtomicBoolean closed = new AtomicBoolean();
        return () -> {
            if (closed.compareAndSet(false, true)) {
                participants.decrementAndGet();
            }
        };
    }

    public boolean active() {
        return participants.get() > 0;
    }
}
