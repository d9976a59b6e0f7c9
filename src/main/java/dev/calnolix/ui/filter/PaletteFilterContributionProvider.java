/*
 * Implements the contribution provider for the palette filter family. It returns the admission it
 * was built with and refuses every contribution with an UnsupportedOperationException that names
 * the contribution id. Both constructor arguments must be non-null.
 */
package dev.calnolix.ui.filter;

import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.ui.contribution.EditorUiContribution;
import dev.calnolix.ui.contribution.EditorUiContributionProvider;
import dev.calnolix.ui.contribution.EditorUiProviderAdmission;
import dev.calnolix.ui.palette.PaletteSurfaceCoordinator;

import java.util.Objects;

/**
 * Serves the palette filter family of a host connection. Its installation is what makes the
 * plugins' palette filter registries report themselves available; the registries take no
 * contributions, so none ever reaches this provider.
 */
public final class PaletteFilterContributionProvider implements EditorUiContributionProvider {
    private final EditorUiProviderAdmission admission;

    public PaletteFilterContributionProvider(EditorUiProviderAdmission admission, PaletteSurfaceCoordinator surface) {
        this.admission = Objects.requireNonNull(admission, "admission");
        Objects.requireNonNull(surface, "surface");
    }

    @Override
    public EditorUiProviderAdmission admission() {
        return admission;
    }

    @Override
    public Registration contribute(EditorUiContribution contribution) {
        // The contribution id is read while the message is built, so a null contribution ends in a
        // NullPointerException instead of this error.
        throw new UnsupportedOperationException("palette filters take no contributions: "
                + contribution.contributionId());
    }
}
