/*
 * Keeps a plugin's contributions in insertion order, each wrapped in a Held that tracks its
 * forwarded registration, and forwards them to at most one authority at a time. bind forwards the
 * existing contributions, and contribute forwards new ones while bound. Unbinding retracts the
 * forwarded copies but keeps the records, while a contribution's own registration withdraws it for
 * good. The instance monitor guards the map, the binding and the localization state, and each Held
 * guards its own fields. Calls into the authority run outside the registry's monitor.
 */
package dev.calnolix.ui.contribution;

import dev.calnolix.sdk.i18n.PluginLocalization;
import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.ui.host.EditorUiFamily;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/// One plugin's contributions of one family, as handed to the plugin through an SDK registry.
///
/// A registry whose contributions carry label keys must be bound to the plugin's localization or
/// locked without one before its first label is resolved; labels are then resolved through the
/// localization, or shown as their keys.
/// Contributions are kept here and forwarded to the host session's
/// [EditorUiContributionAuthority] while the registry is bound to one, so a registry without a
/// host still accepts contributions and shows them nowhere.
public abstract class PluginContributionRegistry {
    private final String pluginId;
    private final EditorUiFamily family;
    /**
     * Keyed by contribution id. LinkedHashMap keeps contribution order, and bind forwards in that
     * order.
     */
    private final Map<String, Held> contributions = new LinkedHashMap<>();
    private PluginLocalization localization;
    /**
     * Set once, by either bindLocalization or lockWithoutLocalization; after that both throw.
     */
    private boolean localizationSettled;
    /**
     * Non-null while bound. bind refuses another authority until unbind clears this.
     */
    private EditorUiContributionAuthority authority;

    protected PluginContributionRegistry(String pluginId, EditorUiFamily family) {
        this.pluginId = Objects.requireNonNull(pluginId, "pluginId");
        this.family = Objects.requireNonNull(family, "family");
    }

    public final String pluginId() {
        return pluginId;
    }

    /** Resolves labels through the plugin's messages. Settles the registry's localization. */
    public final synchronized void bindLocalization(PluginLocalization pluginLocalization) {
        Objects.requireNonNull(pluginLocalization, "pluginLocalization");
        if (localizationSettled) {
            throw new IllegalStateException(family + " registry localization is already settled");
        }
        localization = pluginLocalization;
        localizationSettled = true;
    }

    /** Settles the registry without a localization; labels are shown as their keys. */
    public final synchronized void lockWithoutLocalization() {
        if (localizationSettled) {
            throw new IllegalStateException(family + " registry localization is already settled");
        }
        localizationSettled = true;
    }

    /**
     * Forwards every present and later contribution to the authority.
     *
     * @return registration that takes the forwarded contributions off the editor again; they stay
     *     recorded here
     */
    public final Registration bind(EditorUiContributionAuthority target) {
        Objects.requireNonNull(target, "target");
        List<Held> held;
        synchronized (this) {
            if (authority != null) {
                throw new IllegalStateException(family + " registry is already bound");
            }
            authority = target;
            // Copied under the monitor and forwarded outside it, so the authority's lock is never
            // taken while this registry's monitor is held.
            held = List.copyOf(contributions.values());
        }
        try {
            held.forEach(entry -> entry.forward(target));
        } catch (RuntimeException refused) {
            // When the authority refuses one, for example because it is closed, the registry
            // unbinds, which retracts those already forwarded, and rethrows.
            unbind(target);
            throw refused;
        }
        // Unbinds only while still bound to this authority; after a rebind to another authority,
        // closing this does nothing.
        return () -> unbind(target);
    }

    /** Whether contributions currently reach the editor. */
    public boolean isAvailable() {
        EditorUiContributionAuthority current;
        synchronized (this) {
            current = authority;
        }
        return current != null && current.isAvailable(family);
    }

    /** The label for the key, once the localization is settled. */
    protected final synchronized String label(String key) {
        Objects.requireNonNull(key, "key");
        if (!localizationSettled) {
            throw new IllegalStateException(family + " registry is used before its localization was settled");
        }
        // With no localization the key itself is the label: key menu.rename shows as menu.rename.
        return localization == null ? key : localization.text(key);
    }

    /**
     * Records one contribution and forwards it when bound.
     *
     * @return registration that withdraws it everywhere
     */
    protected final Registration contribute(String contributionId, int order, Object descriptor) {
        // Built before the duplicate check, so a null id or descriptor fails here without touching
        // the map.
        EditorUiContribution contribution =
                new EditorUiContribution(family, pluginId, contributionId, order, descriptor);
        Held held = new Held(contribution);
        EditorUiContributionAuthority target;
        synchronized (this) {
            // Ids are unique within the registry until withdrawn; a withdrawn id can be registered
            // again.
            if (contributions.containsKey(contributionId)) {
                throw new IllegalStateException(family + " contribution " + contributionId
                        + " is already registered by " + pluginId);
            }
            contributions.put(contributionId, held);
            target = authority;
        }
        if (target != null) {
            try {
                held.forward(target);
            } catch (RuntimeException refused) {
                synchronized (this) {
                    // The two-argument remove drops the mapping only while it still holds this
                    // Held.
                    contributions.remove(contributionId, held);
                }
                throw refused;
            }
        }
        return () -> {
            synchronized (this) {
                // A second close, or a close after the id was registered again, finds another Held
                // or none and returns, so the registration acts only once.
                if (contributions.get(contributionId) != held) {
                    return;
                }
                contributions.remove(contributionId);
            }
            // Called outside the monitor. It marks the Held withdrawn, so a forward still in
            // flight closes its late registration.
            held.withdraw();
        };
    }

    private void unbind(EditorUiContributionAuthority target) {
        List<Held> held;
        synchronized (this) {
            if (authority != target) {
                return;
            }
            authority = null;
            held = List.copyOf(contributions.values());
        }
        // Retracting leaves withdrawn false, so a later bind forwards these again.
        held.forEach(Held::retract);
    }

    private static final class Held {
        private final EditorUiContribution contribution;
        private Registration forwarded;
        private boolean withdrawn;

        private Held(EditorUiContribution contribution) {
            this.contribution = contribution;
        }

        private void forward(EditorUiContributionAuthority target) {
            Registration registration = target.contribute(contribution);
            synchronized (this) {
                // The check and the store happen under the Held's monitor, so withdraw either
                // finds this registration or makes this method close it.
                if (!withdrawn) {
                    forwarded = registration;
                    return;
                }
            }
            // Withdrawn while it was being forwarded.
            registration.close();
        }

        /** Takes the contribution off for good. */
        private void withdraw() {
            synchronized (this) {
                withdrawn = true;
            }
            retract();
        }

        /** Takes the forwarded copy off; a later bind forwards it again. */
        private void retract() {
            Registration registration;
            synchronized (this) {
                registration = forwarded;
                // Cleared before closing, so a second retract or withdraw finds nothing to close.
                forwarded = null;
            }
            if (registration != null) {
                registration.close();
            }
        }
    }
}
