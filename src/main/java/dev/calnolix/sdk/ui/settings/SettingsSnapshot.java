/*
 * Carries a plugin's settings pages as nested immutable lists, from snapshot to tabs to entries,
 * and each entry wraps one contribution. Every list is copied with List.copyOf, which rejects null
 * lists and null elements.
 */
package dev.calnolix.sdk.ui.settings;

import java.util.List;
import java.util.Objects;

/**
 * The settings pages contributed by one plugin, in display order.
 */
public record SettingsSnapshot(List<Tab> tabs) {
    public SettingsSnapshot {
        tabs = List.copyOf(tabs);
    }

    /** One page with its controls in display order. */
    public record Tab(String id, String title, List<Entry> contributions) {
        public Tab {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(title, "title");
            contributions = List.copyOf(contributions);
        }
    }

    /** One contributed control. */
    public record Entry(SettingsContribution contribution) {
        public Entry {
            Objects.requireNonNull(contribution, "contribution");
        }
    }
}
