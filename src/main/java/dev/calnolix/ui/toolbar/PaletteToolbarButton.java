/*
 * Immutable descriptor that carries one palette toolbar button from the plugin's registry to the
 * editor, together with the plugin's class loader and optional native icon.
 */
package dev.calnolix.ui.toolbar;

import dev.calnolix.sdk.ui.resource.UiIconRef;

import java.util.Objects;
import java.util.Optional;

/**
 * A palette toolbar button as it goes to the editor.
 *
 * @param actionId         the plugin action the button invokes
 * @param label            localized label, shown as tooltip and accessible name
 * @param iconResourcePath icon in the plugin's jar
 * @param paletteId        palette whose toolbar holds the button
 * @param anchor           where in the toolbar: {@code "start"} or anything else for the end
 * @param nativeIcon       editor icon used instead of the plugin's own, when set
 * @param resources        the plugin's class loader, for its icon
 */
public record PaletteToolbarButton(
        String actionId,
        String label,
        String iconResourcePath,
        String paletteId,
        String anchor,
        Optional<UiIconRef> nativeIcon,
        ClassLoader resources) {

    /**
     * Only null rules are enforced. The icon path and anchor may be null. The native icon must be
     * an Optional, empty when unset and never null.
     */
    public PaletteToolbarButton {
        Objects.requireNonNull(actionId, "actionId");
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(paletteId, "paletteId");
        Objects.requireNonNull(nativeIcon, "nativeIcon");
        Objects.requireNonNull(resources, "resources");
    }
}
