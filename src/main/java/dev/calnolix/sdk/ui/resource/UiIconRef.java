/*
 * Wraps one CubismIcon and rejects null at construction.
 */
package dev.calnolix.sdk.ui.resource;

import java.util.Objects;

/** A reference to an editor icon, resolved by the host's {@link UiResourceService}. */
public record UiIconRef(CubismIcon icon) {
    public UiIconRef {
        Objects.requireNonNull(icon, "icon");
    }
}
