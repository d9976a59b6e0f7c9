package dev.calnolix.kernel;

import dev.calnolix.cleanup.CleanupEvidenceCollector;
import dev.calnolix.core.event.RuntimeEventBroker;
import dev.calnolix.kernel.context.CorePluginContext;
import dev.calnolix.sdk.i18n.PluginLocalization;

import java.util.Objects;

/**
 * What the context factory builds for one plugin or shell generation: the context itself, the
 * generation's event owner, its message bundle and the evidence its cleanup is checked against.
 */
record PluginContextBundle(
        CorePluginContext context,
        RuntimeEventBroker.Owner eventOwner,
        PluginLocalization localization,
        CleanupEvidenceCollector cleanupEvidence) {
    PluginContextBundle {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(eventOwner, "eventOwner");
        Objects.requireNonNull(localization, "localization");
        Objects.requireNonNull(cleanupEvidence, "cleanupEvidence");
    }
}
