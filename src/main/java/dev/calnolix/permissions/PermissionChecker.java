/*
 * Defines a one-method permission check that returns normally on grant and throws
 * CubismPermissionException on denial. The two factories build one from a gate, which also audits
 * denials, or from a fixed permission collection with no audit.
 */
package dev.calnolix.permissions;

import dev.calnolix.sdk.permission.CubismPermissionException;
import dev.calnolix.sdk.permission.PluginPermission;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Checks one operation against the permissions a plugin was granted.
 */
@FunctionalInterface
public interface PermissionChecker {

    /**
     * Returns normally when {@code permissionId} is granted.
     *
     * @param permissionId the permission the operation needs, such as {@code calnolix.cubism.model.read}
     * @param operationId the operation being attempted, for the message and the audit
     * @throws CubismPermissionException when the permission is not granted
     */
    void check(String permissionId, String operationId);

    /** A checker backed by a gate, which also audits every denial. */
    static PermissionChecker from(CubismPermissionGate gate) {
        Objects.requireNonNull(gate, "gate");
        // The method reference binds this gate, so every check goes through its audit path.
        return gate::check;
    }

    /** A checker that grants exactly the given permissions' ids, without auditing. */
    static PermissionChecker from(Collection<? extends PluginPermission> permissions) {
        // Ids are copied when the checker is created, so later changes to the collection are not
        // seen. Duplicate ids collapse.
        Set<String> granted = Objects.requireNonNull(permissions, "permissions").stream()
                .map(PluginPermission::id)
                .collect(Collectors.toUnmodifiableSet());
        return (permissionId, operationId) -> {
            // Only the permission id must be non-null. A null operation id just appears as "null"
            // in the message.
            if (!granted.contains(Objects.requireNonNull(permissionId, "permissionId"))) {
                throw new CubismPermissionException(
                        "Permission " + permissionId + " is required for " + operationId);
            }
        };
    }
}
