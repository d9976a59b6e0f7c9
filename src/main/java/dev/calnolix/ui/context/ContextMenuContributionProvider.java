/*
 * Turns an admitted context-menu contribution into an entry added through the host's menu
 * operations. The entry's callback routes through the action router to the plugin's action. The
 * objects the menu was opened on become the action's context. The registration the host returns is
 * handed back to the caller, who removes the entry with it.
 */
package dev.calnolix.ui.context;

import dev.calnolix.sdk.action.ActionRegistry;
import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.ui.action.EditorUiActionRouter;
import dev.calnolix.ui.contribution.EditorUiContribution;
import dev.calnolix.ui.contribution.EditorUiContributionProvider;
import dev.calnolix.ui.contribution.EditorUiProviderAdmission;

import java.util.Objects;
import java.util.Optional;

/**
 * Puts plugin entries into the editor's object context menus through the host's menu operations;
 * choosing an entry runs the plugin's action with the objects the menu was opened on.
 */
public final class ContextMenuContributionProvider implements EditorUiContributionProvider {
    private final EditorUiProviderAdmission admission;
    private final ContextMenuHostOperations operations;
    private final EditorUiActionRouter actions;

    public ContextMenuContributionProvider(
            EditorUiProviderAdmission admission, ContextMenuHostOperations operations, EditorUiActionRouter actions) {
        this.admission = Objects.requireNonNull(admission, "admission");
        this.operations = Objects.requireNonNull(operations, "operations");
        this.actions = Objects.requireNonNull(actions, "actions");
    }

    @Override
    public EditorUiProviderAdmission admission() {
        return admission;
    }

    @Override
    public Registration contribute(EditorUiContribution contribution) {
        // Works only when the contribution carries a context-menu descriptor.
        ContextMenuContributionDescriptor descriptor =
                contribution.descriptor(ContextMenuContributionDescriptor.class);
        // Read once when the entry is added, so the entry keeps naming this action id for its
        // whole life.
        String actionId = descriptor.contribution().actionId();
        // The callback's extension id is not used; the router finds the action by plugin id and
        // action id at each choice, so an action withdrawn meanwhile makes invoke return false.
        return operations.addItem(descriptor, (selection, extensionId) -> actions.invoke(
                descriptor.pluginId(), actionId, new ActionRegistry.ActionContext(Optional.of(selection))));
    }
}
