package dev.calnolix.adapter.cubism;

import dev.calnolix.sdk.cubism.model.CubismModelAccess;

/**
 * Model access that may hold on to a host model after its document closed (a model borrowed for a
 * Core publication), and can let it go.
 */
public interface ReleasableModelAccess extends CubismModelAccess {

    /** Releases a borrowed model no open document is bound to any more; a bound one is kept. */
    void releaseUnboundBorrowedModel();
}
