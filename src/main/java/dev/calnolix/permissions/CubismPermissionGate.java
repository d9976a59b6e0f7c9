/*
 * Decides whether one owner holds a permission id. The owner's permissions are reduced to a set of
 * ids once, at construction. check returns when the id is in that set. Otherwise it builds the
 * exception first, sends a Denial stamped with the clock's instant to the audit sink, and then
 * throws. Any RuntimeException from the sink is attached to the thrown exception as suppressed, so
 * the denial is still thrown.
 */
package dev.calnolix.permissions;

import dev.calnolix.sdk.permission.CubismPermissionException;
import dev.calnolix.sdk.permission.PluginPermission;

import java.time.Clock;
import java.time.Instant;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * The permission gate of one owner (a plugin, or the runtime itself). A granted permission passes
 * silently; a denied one is recorded on the audit sink, with the time from the clock, and then
 * thrown as a {@link CubismPermissionException}. A failing audit sink never turns a denial into a
 * pass.
 */
public final class CubismPermissionGate {

    /**
     * One refused operation.
     *
     * @param ownerId the owner whose permission was missing
     * @param permissionId the permission the operation needed
     * @param operationId the operation that was refused
     * @param at when it was refused
     */
    public record Denial(String ownerId, String permissionId, String operationId, Instant at) {
        /**
         * All four components are required, so the audit sink never receives a Denial with a null
         * field.
         */
        public Denial {
            Objects.requireNonNull(ownerId, "ownerId");
            Objects.requireNonNull(permissionId, "permissionId");
            Objects.requireNonNull(operationId, "operationId");
            Objects.requireNonNull(at, "at");
        }
    }

    private final String ownerId;
    /**
     * Only the ids are kept, so several permissions with the same id count once. toUnmodifiableSet
     * throws NullPointerException if any id is null.
     */
    private final Set<String> granted;
    private final Consumer<? super Denial> auditSink;
    private final Clock clock;

    public CubismPermissionGate(String ownerId, Collection<? extends PluginPermission> permissions,
            Consumer<? super Denial> auditSink, Clock clock) {
        this.ownerId = Objects.requireNonNull(ownerId, "ownerId");
        // The ids are copied now, so later changes to the passed collection do not change what
        // this gate grants.
        this.granted = Objects.requireNonNull(permissions, "permissions").stream()
                .map(PluginPermission::id)
                .collect(Collectors.toUnmodifiableSet());
        this.auditSink = Objects.requireNonNull(auditSink, "auditSink");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * Passes when {@code permissionId} is granted.
     *
     * @throws CubismPermissionException after auditing, when it is not
     */
    public void check(String permissionId, String operationId) {
        Objects.requireNonNull(permissionId, "permissionId");
        Objects.requireNonNull(operationId, "operationId");
        // A granted check neither audits nor reads the clock.
        if (granted.contains(permissionId)) {
            return;
        }
        // The exception is created before auditing so a sink failure can be attached to it. For
        // example, owner p, permission x and operation y give "p lacks permission x for y".
        CubismPermissionException denied = new CubismPermissionException(
                ownerId + " lacks permission " + permissionId + " for " + operationId);
        try {
            // The clock is read only on denial, so each Denial carries the time of that refusal.
            auditSink.accept(new Denial(ownerId, permissionId, operationId, clock.instant()));
        } catch (RuntimeException auditFailure) {
            // Only RuntimeException is caught here; an Error from the sink propagates in place of
            // the permission exception.
            denied.addSuppressed(auditFailure);
        }
        throw denied;
    }
}
