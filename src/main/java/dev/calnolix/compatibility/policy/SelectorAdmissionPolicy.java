/*
 * Decides whether an observed version, capability set and alias set meet one selector's
 * requirements: a supported version, a capability ID and a set of aliases.
 */
package dev.calnolix.compatibility.policy;

import java.util.Objects;
import java.util.Set;

public final class SelectorAdmissionPolicy {
    private SelectorAdmissionPolicy() {
    }

    public static boolean admits(
            final Set<String> supportedVersions,
            final String capabilityId,
            final Set<String> requiredAliases,
            final String version,
            final Set<String> capabilities,
            final Set<String> availableAliases
    ) {
        // Only the selector-side arguments must be non-null; a null observed argument makes the
        // result false instead.
        Objects.requireNonNull(supportedVersions, "supportedVersions");
        Objects.requireNonNull(capabilityId, "capabilityId");
        Objects.requireNonNull(requiredAliases, "requiredAliases");

        // All checks use exact set membership, and an empty requiredAliases set is always
        // satisfied.
        return version != null && capabilities != null && availableAliases != null
                && supportedVersions.contains(version)
                && capabilities.contains(capabilityId)
                && availableAliases.containsAll(requiredAliases);
    }
}
