/*
 * Forwards model access calls to the access connected at each call, so holders of this object keep
 * working across reconnects; connect swaps in a new access and deactivate falls back to the
 * unavailable form.
 */
package dev.calnolix.adapter.host;

import dev.calnolix.adapter.cubism.ReleasableModelAccess;
import dev.calnolix.sdk.cubism.model.CubismModel;
import dev.calnolix.sdk.cubism.model.CubismModelAccess;

import java.util.Objects;

/** The session's model access across reconnects: calls go to the access connected now. */
final class DynamicCubismModelAccess implements CubismModelAccess {
    private volatile CubismModelAccess current = CubismModelAccess.unavailable();

    void connect(CubismModelAccess access) {
        current = Objects.requireNonNull(access, "access");
    }

    void deactivate() {
        current = CubismModelAccess.unavailable();
    }

    /** Called when a model content closed; only an access that borrows models has one to release. */
    void releaseUnboundBorrowedModel() {
        // Pattern match on the access current now: any other kind, including the unavailable form,
        // makes this call do nothing.
        if (current instanceof ReleasableModelAccess releasable) {
            releasable.releaseUnboundBorrowedModel();
        }
    }

    @Override
    public CubismModel active() {
        return current.active();
    }

    @Override
    public boolean isAvailable() {
        return current.isAvailable();
    }
}
