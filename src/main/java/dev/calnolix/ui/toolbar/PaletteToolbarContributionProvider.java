/*
 * Takes admitted palette toolbar contributions, reads their PaletteToolbarButton descriptor and
 * hands them to the palette surface with a callback that runs the plugin's action. The surface's
 * registration is returned unchanged, so closing it is how the button goes away.
 */
package dev.calnolix.ui.toolbar;

import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.ui.action.EditorUiActionRouter;
import dev.calnolix.ui.contribution.EditorUiContribution;
import dev.calnolix.ui.contribution.EditorUiContributionProvider;
import dev.calnolix.ui.contribution.EditorUiProviderAdmission;
import dev.calnolix.ui.palette.PaletteSurfaceCoordinator;

import java.util.Objects;
import java.util.Optional;

/** Puts plugin palette toolbar buttons on the editor's palettes; a press runs the plugin's action. */
public final class PaletteToolbarContributionProvider implements EditorUiContributionProvider {
    private final EditorUiProviderAdmission admission;
    private final PaletteSurfaceCoordinator surface;
    private final EditorUiActionRouter actions;

    public PaletteToolbarContributionProvider(
            EditorUiProviderAdmission admission, PaletteSurfaceCoordinator surface, EditorUiActionRouter actions) {
        this.admission = Objects.requireNonNull(admission, "admission");
        this.surface = Objects.requireNonNull(surface, "surface");
        this.actions = Objects.requireNonNull(actions, "actions");
    }

    @Override
    public EditorUiProviderAdmission admission() {
        return admission;
    }

    @Override
    public Registration contribute(EditorUiContribution contribution) {
        PaletteToolbarButton button = contribution.descriptor(PaletteToolbarButton.class);
        // The plugin id, contribution id and order come from the contribution; the visible fields
        // come from the button. A press invokes the button's action through the router, under the
        // contributing plugin's id, with an empty Optional as its argument.
        return surface.addToolbarButton(contribution.pluginId(), contribution.contributionId(), button,
                contribution.order(),
                () -> actions.invoke(contribution.pluginId(), button.actionId(), Optional.empty()));
    }
}
