/*
 * Groups the three parts built for one generation and rejects a null part at construction.
 * localization() and cleanupEvidence() forward to the services part, so callers reach the message
 * bundle and the cleanup evidence through the bundle alone.
 */
package dev.calnolix.kernel;

import dev.calnolix.cleanup.CleanupEvidenceCollector;
import dev.calnolix.core.event.RuntimeEventBroker;
import dev.calnolix.i18n.RuntimePluginLocalization;
import dev.calnolix.kernel.context.CorePluginContext;

import java.util.Objects;

/**
 * What the context factory builds for one plugin or shell generation: the context itself, the
 * generation's event owner and its runtime services (among them its message bundle and the evidence
 * its cleanup is checked against).
 */
record PluginContextBundle(
        CorePluginContext context,
        RuntimeEventBroker.Owner eventOwner,
        PreviewPluginServices services) {
    /**
     * The checks sit in the compact constructor, so no bundle can exist with a missing part.
     */
    PluginContextBundle {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(eventOwner, "eventOwner");
        Objects.requireNonNull(services, "services");
    }

    /** The generation's message bundle. */
    RuntimePluginLocalization localization() {
        return services.localization();
    }

    /** The evidence the generation's cleanup is checked against. */
    CleanupEvidenceCollector cleanupEvidence() {
        return services.cleanupEvidence();
    }
}
