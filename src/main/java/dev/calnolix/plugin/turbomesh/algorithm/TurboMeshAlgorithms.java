package dev.calnolix.plugin.turbomesh.algorithm;

import dev.calnolix.sdk.cubism.mesh.automesh.AutoMeshAlgorithmRegistry;
import dev.calnolix.sdk.plugin.PluginContext;
import dev.calnolix.sdk.plugin.PluginLogger;
import dev.calnolix.sdk.plugin.Registration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registration of the Turbo Mesh auto-mesh algorithms (region and adaptive): registers each
 * through the SDK registry service when present and holds the {@link Registration} handles, which
 * are closed at most once. A missing or refusing registry logs a warning and degrades to an inert
 * handle; an algorithm already registered is rolled back when a later one is refused, so a partial
 * set is never left registered.
 */
public final class TurboMeshAlgorithms implements AutoCloseable {

    /** Warning emitted when the registry service is absent or unavailable. */
    public static final String UNAVAILABLE_MESSAGE =
        "Auto-mesh algorithm registration is unavailable; context-menu placement stays available";

    /** Warning emitted when registration is attempted but refused. */
    static final String REJECTED_MESSAGE = "Auto-mesh algorithm registration was refused";

    /** Number of algorithms registered. */
    private static final int ALGORITHM_COUNT = 2;

    private final List<Registration> registrations;
    private final AtomicBoolean closed = new AtomicBoolean();

    private TurboMeshAlgorithms(List<Registration> registrations) {
        this.registrations = registrations;
    }

    /**
     * Registers both algorithms with the host registry (localized with the plugin catalog, adaptive
     * progress sent to the plugin log), or returns an inert handle when registration is unavailable
     * or refused. A refusal is logged and rolls back a partially registered set.
     */
    public static TurboMeshAlgorithms register(PluginContext context) {
        PluginLogger logger = context.logger();
        AutoMeshAlgorithmRegistry registry = context.services().find(AutoMeshAlgorithmRegistry.class).orElse(null);
        // A missing or unavailable registry is not an error: it warns and returns a handle whose
        // close does nothing.
        if (registry == null || !registry.isAvailable()) {
            logger.warn(UNAVAILABLE_MESSAGE);
            return new TurboMeshAlgorithms(List.of());
        }
        List<Registration> registrations = new ArrayList<>(ALGORITHM_COUNT);
        try {
            // Region registers before adaptive. If adaptive is refused, the region registration is
            // rolled back, and close() releases them in reverse of this order.
            registrations.add(registry.register(RegionAlgorithm.create(context.localization())));
            registrations.add(registry.register(AdaptiveAlgorithm.create(context.localization(), logger::info)));
        } catch (RuntimeException failure) {
            // Roll back what was already registered; a failed close only warns.
            logger.warn(REJECTED_MESSAGE + ": " + failure.getMessage());
            // Cleanup failures only warn, so a refusal always ends in an inert handle rather than
            // an exception.
            closeAll(registrations, logger);
            return new TurboMeshAlgorithms(List.of());
        }
        // Unmodifiable, so the handle's list cannot change between registration and close.
        return new TurboMeshAlgorithms(Collections.unmodifiableList(registrations));
    }

    @Override
    public void close() {
        // Only the first call closes anything; later calls return at once, even if the first one
        // threw.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Close in reverse registration order; the first failure is thrown with later ones
        // suppressed onto it.
        RuntimeException first = null;
        for (int index = registrations.size() - 1; index >= 0; index--) {
            try {
                registrations.get(index).close();
            } catch (RuntimeException failure) {
                // Keeps the first failure and suppresses later ones onto it, so every registration
                // still gets a close attempt.
                first = append(first, failure);
            }
        }
        if (first != null) {
            throw first;
        }
    }

    private static void closeAll(List<Registration> registrations, PluginLogger logger) {
        for (int index = registrations.size() - 1; index >= 0; index--) {
            try {
                registrations.get(index).close();
            } catch (RuntimeException failure) {
                logger.warn(REJECTED_MESSAGE + " cleanup failed: " + failure.getMessage());
            }
        }
    }

    private static RuntimeException append(RuntimeException first, RuntimeException next) {
        if (first == null) {
            return next;
        }
        first.addSuppressed(next);
        return first;
    }
}
