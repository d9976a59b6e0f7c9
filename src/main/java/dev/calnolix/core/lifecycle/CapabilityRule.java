package dev.calnolix.core.lifecycle;

import java.util.Objects;
import java.util.Set;

/**
 * One admission rule for a named capability hook: a plugin is entitled when it holds any
 * one of {@link #anyOfCapabilities} and every one of {@link #allOfPermissions}.
 */
public record CapabilityRule(String hookId, Set<String> anyOfCapabilities, Set<String> allOfPermissions) {

    /**
     * The copies make the record immutable and reject null elements. Admission needs one matching
     * capability, so an empty anyOfCapabilities is refused, while an empty allOfPermissions
     * demands nothing.
     */
    public CapabilityRule {
        if (hookId == null || hookId.isBlank()) {
            throw new IllegalArgumentException("hookId must not be blank");
        }
        anyOfCapabilities = Set.copyOf(Objects.requireNonNull(anyOfCapabilities, "anyOfCapabilities"));
        if (anyOfCapabilities.isEmpty()) {
            throw new IllegalArgumentException("anyOfCapabilities must not be empty for " + hookId);
        }
        allOfPermissions = Set.copyOf(Objects.requireNonNull(allOfPermissions, "allOfPermissions"));
    }
}
