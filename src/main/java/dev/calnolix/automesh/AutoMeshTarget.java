/*
 * Exposes the Cubism drawable that an auto-mesh operation acts on.
 */
package dev.calnolix.automesh;

import dev.calnolix.sdk.cubism.model.Drawable;

public interface AutoMeshTarget {
    Drawable drawable();
}
