/*
 * Exposes the editor's Core library through capabilities and a MOC3 inspector. Check
 * capabilities().mocInspection() before calling mocInspector(). Hosts without a usable library get
 * the shared Unavailable runtime.
 */
package dev.calnolix.sdk.cubism.core;

import dev.calnolix.sdk.CubismEditor;

/** The editor's Core library, as far as plugins may use it. */
@CubismEditor
public interface CubismCoreRuntime {

    /**
     * Callers read this first to find out whether mocInspector() will work.
     */
    CoreCapabilities capabilities();

    /**
     * Returns the MOC3 inspector.
     *
     * @throws UnsupportedOperationException when {@link CoreCapabilities#mocInspection()} is false
     */
    MocInspector mocInspector();

    /** Missing or unauthorized runtimes must return false. */
    default boolean isAvailable() {
        return true;
    }

    /** Returns the runtime of hosts without a usable Core library. */
    static CubismCoreRuntime unavailable() {
        return Unavailable.INSTANCE;
    }

    /** Shared unavailable runtime. */
    enum Unavailable implements CubismCoreRuntime {
        /**
         * One shared enum constant that has no capabilities.
         */
        INSTANCE;

        @Override
        public CoreCapabilities capabilities() {
            // Reports mocInspection false, which matches mocInspector() below always throwing.
            return CoreCapabilities.none();
        }

        @Override
        public MocInspector mocInspector() {
            // Always throws, keeping the contract that a false mocInspection means
            // UnsupportedOperationException.
            throw new UnsupportedOperationException("Cubism Core runtime is not available");
        }

        @Override
        public boolean isAvailable() {
            return false;
        }
    }
}
