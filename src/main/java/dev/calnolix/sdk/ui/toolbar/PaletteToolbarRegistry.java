package dev.calnolix.sdk.ui.toolbar;

import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.ui.resource.UiIconRef;

import java.util.Objects;

/** Capability for placing plugin-owned buttons on the editor's palette toolbar. {@link #isAvailable()} reports whether the registry is usable. */
public interface PaletteToolbarRegistry {
    /** A palette toolbar button contributed by a plugin; {@code nativeIcon} is optional. */
    record PaletteToolbarContribution(String contributionId, String actionId, String labelKey,
                                      String iconResourcePath, String paletteId, String anchor,
                                      int order, UiIconRef nativeIcon) {
        /**
         * Convenience form for buttons without a native icon; nativeIcon is left null.
         */
        public PaletteToolbarContribution(String contributionId, String actionId, String labelKey,
                                          String iconResourcePath, String paletteId, String anchor,
                                          int order) {
            this(contributionId, actionId, labelKey, iconResourcePath, paletteId, anchor,
                    order, null);
        }
    }

    /** Adds the button and returns its registration. */
    Registration contribute(PaletteToolbarContribution contribution);

    /**
     * Queries whether palette-toolbar contributions can be attached.
     *
     * @return {@code true}
     *     if {@link #contribute(PaletteToolbarContribution)} can be used; {@code false} for the Unavailable registry
     */
    default boolean isAvailable() { return true; }

    /** Explicit unavailable registry rather than Java null; {@link #contribute(PaletteToolbarContribution)} fails fast and callers can branch in advance via {@code isAvailable()}. */
    static PaletteToolbarRegistry unavailable() { return Unavailable.INSTANCE; }

    /**
     * A single-constant enum gives every caller of unavailable() the same shared instance.
     */
    enum Unavailable implements PaletteToolbarRegistry {
        INSTANCE;

        @Override public boolean isAvailable() { return false; }

        @Override public Registration contribute(PaletteToolbarContribution contribution) {
            // A null contribution fails with NullPointerException before the unsupported-operation
            // error is thrown.
            Objects.requireNonNull(contribution, "contribution");
            throw new UnsupportedOperationException("paletteToolbar registry is not available");
        }
    }
}
