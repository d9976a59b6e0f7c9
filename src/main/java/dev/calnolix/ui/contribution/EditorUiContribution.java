/*
 * Immutable record that carries a contribution from a plugin registry to the authority and on to
 * the family's provider. The descriptor stays untyped until a provider asks for it as its own
 * type.
 */
package dev.calnolix.ui.contribution;

import dev.calnolix.ui.host.EditorUiFamily;

import java.util.Objects;

/**
 * One plugin contribution on its way to an editor surface.
 *
 * @param family         the surface family it belongs to
 * @param pluginId       the contributing plugin
 * @param contributionId id unique within the plugin and family
 * @param order          position among the family's contributions, lower first; ties keep
 *                       contribution order
 * @param descriptor     the family's own description of the contribution
 */
public record EditorUiContribution(
        EditorUiFamily family,
        String pluginId,
        String contributionId,
        int order,
        Object descriptor) {

    /**
     * order is unchecked and may be any int, negative included; only the references are checked
     * for null.
     */
    public EditorUiContribution {
        Objects.requireNonNull(family, "family");
        Objects.requireNonNull(pluginId, "pluginId");
        Objects.requireNonNull(contributionId, "contributionId");
        Objects.requireNonNull(descriptor, "descriptor");
    }

    /** The descriptor as the type the family's provider expects. */
    public <T> T descriptor(Class<T> type) {
        // Fails at once with the family, the id and both class names, so a provider that receives
        // the wrong descriptor learns which class it really got. A null type throws
        // NullPointerException at isInstance.
        if (!type.isInstance(descriptor)) {
            throw new IllegalArgumentException(family + " contribution " + contributionId
                    + " carries " + descriptor.getClass().getName() + ", not " + type.getName());
        }
        return type.cast(descriptor);
    }
}
