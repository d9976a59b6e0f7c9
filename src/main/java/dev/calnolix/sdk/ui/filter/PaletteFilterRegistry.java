/*
 * Exposes only whether palette filters can reach an editor; the Unavailable singleton reports
 * false where no editor is running.
 */
package dev.calnolix.sdk.ui.filter;

/**
 * Capability for adding plugin filters to the editor's palettes.
 */
public interface PaletteFilterRegistry {
    /**
     * @return whether the service is backed by a running editor
     */
    default boolean isAvailable() {
        return true;
    }

    /**
     * @return the service of a runtime without an editor
     */
    static PaletteFilterRegistry unavailable() {
        // Returns the one shared constant, which overrides isAvailable to return false.
        return Unavailable.INSTANCE;
    }

    /** The service without an editor. */
    enum Unavailable implements PaletteFilterRegistry {
        INSTANCE;

        @Override
        public boolean isAvailable() {
            return false;
        }
    }
}
