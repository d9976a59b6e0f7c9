/*
 * Editor icons a plugin can name in a UiIconRef, such as the lock shown in palette rows.
 */
package dev.calnolix.sdk.ui.resource;

/** Icons of the editor that plugins can show by reference. */
public enum CubismIcon {
    WARP_DEFORMER,
    ROTATION_DEFORMER,
    LOCK,
    /** Blank space the size of {@link #LOCK}, shown where a row is unlocked. */
    LOCK_PLACEHOLDER
}
