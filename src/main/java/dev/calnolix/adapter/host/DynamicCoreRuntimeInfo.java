/*
 * Forwards Core runtime queries to the runtime connected at the moment of each call, so callers
 * can keep one object across reconnects.
 */
package dev.calnolix.adapter.host;

import dev.calnolix.sdk.cubism.core.CoreCapabilities;
import dev.calnolix.sdk.cubism.core.CubismCoreRuntime;
import dev.calnolix.sdk.cubism.core.MocInspector;

import java.util.Objects;

/** The session's Core runtime across reconnects: calls go to the runtime connected now. */
final class DynamicCoreRuntimeInfo implements CubismCoreRuntime {
    /**
     * Volatile so a swap by connect or deactivate on one thread is seen by callers on others; each
     * method reads it exactly once per call.
     */
    private volatile CubismCoreRuntime current = CubismCoreRuntime.unavailable();

    void connect(CubismCoreRuntime runtime) {
        current = Objects.requireNonNull(runtime, "runtime");
    }

    void deactivate() {
        current = CubismCoreRuntime.unavailable();
    }

    @Override
    public CoreCapabilities capabilities() {
        return current.capabilities();
    }

    @Override
    public MocInspector mocInspector() {
        return current.mocInspector();
    }

    @Override
    public boolean isAvailable() {
        return current.isAvailable();
    }
}
