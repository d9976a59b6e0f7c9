/*
 * Base for deformer wrappers. Before forwarding each call to the wrapped deformer, it has the
 * shared facade require read or write permission under names prefixed with "deformer.". Subclasses
 * reuse the package-visible facade and owner fields for their own checks. Equality and hashing
 * follow the wrapped deformer, so wrappers from separate lookups of the same deformer compare
 * equal.
 */
package dev.calnolix.adapter.cubism;

import dev.calnolix.sdk.cubism.id.DeformerId;
import dev.calnolix.sdk.cubism.model.Deformer;
import dev.calnolix.sdk.cubism.model.OrdinaryKeyformWriteSupport;
import dev.calnolix.sdk.cubism.model.PartId;

import java.util.Objects;
import java.util.Optional;

/**
 * A deformer whose reads need the plugin's model read permission and whose writes its model
 * write permission, named {@code deformer.<method>}. Kind-specific subclasses add their own
 * members the same way.
 */
abstract class PermissionCheckedDeformer implements Deformer {
    /**
     * Shared with the model wrapper that created this deformer, so both check against the same
     * plugin's permissions.
     */
    final CubismFacadeImpl facade;
    /** The permission-checked object this deformer was reached through. */
    final Object wrapperOwner;
    /**
     * Private, so subclasses reach the wrapped deformer only through these methods or a reference
     * of their own.
     */
    private final Deformer delegate;

    PermissionCheckedDeformer(CubismFacadeImpl facade, Object wrapperOwner, Deformer delegate) {
        this.facade = Objects.requireNonNull(facade, "facade");
        this.wrapperOwner = Objects.requireNonNull(wrapperOwner, "wrapperOwner");
        this.delegate = Objects.requireNonNull(delegate, "delegate");
    }

    @Override
    public DeformerId id() {
        facade.requireModelRead("deformer.id");
        return delegate.id();
    }

    @Override
    public Optional<DeformerId> parentDeformerId() {
        facade.requireModelRead("deformer.parentDeformerId");
        return delegate.parentDeformerId();
    }

    @Override
    public Optional<PartId> parentPartId() {
        facade.requireModelRead("deformer.parentPartId");
        return delegate.parentPartId();
    }

    @Override
    public boolean visible() {
        facade.requireModelRead("deformer.visible");
        return delegate.visible();
    }

    @Override
    public void setVisible(boolean visible) {
        facade.requireModelWrite("deformer.setVisible");
        delegate.setVisible(visible);
    }

    @Override
    public boolean locked() {
        facade.requireModelRead("deformer.locked");
        return delegate.locked();
    }

    @Override
    public void setLocked(boolean locked) {
        facade.requireModelWrite("deformer.setLocked");
        delegate.setLocked(locked);
    }

    @Override
    public void setTargetDeformer(Optional<DeformerId> target) {
        facade.requireModelWrite("deformer.setTargetDeformer");
        // A null target is rejected only after the permission check; an empty Optional is
        // forwarded as is.
        delegate.setTargetDeformer(Objects.requireNonNull(target, "target"));
    }

    @Override
    public void setOpacity(float opacity) {
        facade.requireModelWrite("deformer.setOpacity");
        delegate.setOpacity(opacity);
    }

    @Override
    public OrdinaryKeyformWriteSupport ordinaryKeyformWriteSupport() {
        // Asking which keyform writes are supported is only a read.
        facade.requireModelRead("deformer.ordinaryKeyformWriteSupport");
        return delegate.ordinaryKeyformWriteSupport();
    }

    /** Two wrappers are equal when they wrap the same deformer. */
    @Override
    public boolean equals(Object other) {
        // Any subclass counts, so a warp wrapper and a generic wrapper around the same deformer
        // are equal. Neither equals nor hashCode makes a permission check.
        return other instanceof PermissionCheckedDeformer checked && checked.delegate.equals(delegate);
    }

    @Override
    public int hashCode() {
        // Hashes the delegate to stay consistent with equals.
        return delegate.hashCode();
    }
}
