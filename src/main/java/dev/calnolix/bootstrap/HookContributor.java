/*
 * Defines the contract for a hook contributor. A contributor has an id, a startup phase, an
 * admission test and an install step that returns a closeable handle. Defaults cover the policy
 * id, safe mode, runtime hook ids, binding and process-exit closing.
 */
package dev.calnolix.bootstrap;

import java.util.Set;

interface HookContributor {
    enum Phase { PREMAIN, HOST_RESOLVED, RUNTIME_STARTED }

    String id();

    Phase phase();

    boolean admitted(HookEnvironment environment);

    AutoCloseable install(HookEnvironment environment) throws Exception;

    /**
     * Without an override, the policy is looked up under the contributor's own id.
     */
    default String policyId() {
        return id();
    }

    default boolean requiredInSafeMode() {
        return false;
    }

    default Set<String> runtimeHookIds() {
        return Set.of();
    }

    default void bind(HookEnvironment environment) throws Exception {
    }

    default boolean closesOnProcessExit() {
        return false;
    }
}
