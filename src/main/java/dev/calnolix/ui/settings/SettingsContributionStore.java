/*
 * Keeps each plugin's settings controls in contribution order, keyed by plugin id, and builds
 * display-ordered snapshots on demand. Pages are not stored. Each snapshot regroups the plugin's
 * controls by tab id and sorts both pages and controls with one comparator. A registration removes
 * its entry and drops the plugin once it has none. All access is synchronized on the store.
 */
package dev.calnolix.ui.settings;

import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.ui.settings.SettingsContribution;
import dev.calnolix.sdk.ui.settings.SettingsSnapshot;
import dev.calnolix.sdk.ui.settings.SettingsTab;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;

/// The settings controls plugins contribute to the Plugin Settings window.
///
/// Order rules, per plugin: pages with an index come first, by index, then pages without one in
/// the order they were first contributed to; a page's title is the one its first contribution
/// named. On a page, controls with an index come first, by index, then the others in contribution
/// order; equal indexes keep contribution order. A page exists while it has a control. A control
/// id is unique within its plugin while its registration is open.
public final class SettingsContributionStore {
    /**
     * Indexed items come before unindexed ones, then sort by index, then by sequence. For A(index
     * 2, seq 1), B(none, seq 2), C(index 1, seq 3), D(index 1, seq 4) the order is C, D, A, B.
     */
    private static final Comparator<Ordered> ORDER = Comparator
            .comparingInt((Ordered ordered) -> ordered.index().isPresent() ? 0 : 1)
            .thenComparingInt(ordered -> ordered.index().orElse(0))
            .thenComparingLong(Ordered::sequence);

    private final Map<String, List<Entry>> plugins = new LinkedHashMap<>();
    /**
     * One store-wide counter, so every entry gets a distinct, increasing sequence across all
     * plugins.
     */
    private long sequence;

    /**
     * Adds the control to the plugin's page.
     *
     * @return registration that removes it
     */
    public synchronized Registration contribute(String pluginId, SettingsContribution contribution) {
        Objects.requireNonNull(pluginId, "pluginId");
        Objects.requireNonNull(contribution, "contribution");
        List<Entry> entries = plugins.computeIfAbsent(pluginId, ignored -> new ArrayList<>());
        // A duplicate id within one plugin is rejected. The same id under another plugin is
        // allowed.
        for (Entry existing : entries) {
            if (existing.contribution.id().equals(contribution.id())) {
                throw new IllegalStateException("settings control " + contribution.id()
                        + " is already contributed by " + pluginId);
            }
        }
        Entry entry = new Entry(contribution, ++sequence);
        entries.add(entry);
        // Removal matches this exact entry, including its unique sequence. Calling it twice, or
        // after the id was contributed anew, leaves the other entries alone.
        return () -> remove(pluginId, entry);
    }

    /** The plugins with at least one control, in the order they first contributed. */
    public synchronized List<String> contributingPluginIds() {
        return List.copyOf(plugins.keySet());
    }

    /** The plugin's pages with their controls, in display order. */
    public synchronized List<SettingsSnapshot.Tab> snapshotForPlugin(String pluginId) {
        // An unknown plugin yields an empty list.
        List<Entry> entries = plugins.getOrDefault(pluginId, List.of());
        Map<String, Page> pages = new LinkedHashMap<>();
        for (Entry entry : entries) {
            SettingsTab tab = entry.contribution.tab();
            // A page takes the tab and sequence of its first entry in contribution order. Its
            // title and its tiebreak position therefore come from the first contribution to it,
            // even if later ones carry another title.
            pages.computeIfAbsent(tab.id(), ignored -> new Page(tab, entry.sequence)).entries.add(entry);
        }
        List<Page> ordered = new ArrayList<>(pages.values());
        ordered.sort(ORDER);
        List<SettingsSnapshot.Tab> tabs = new ArrayList<>();
        for (Page page : ordered) {
            List<Entry> controls = new ArrayList<>(page.entries);
            controls.sort(ORDER);
            tabs.add(new SettingsSnapshot.Tab(page.tab.id(), page.tab.title(),
                    controls.stream().map(control -> new SettingsSnapshot.Entry(control.contribution)).toList()));
        }
        return List.copyOf(tabs);
    }

    private synchronized void remove(String pluginId, Entry entry) {
        List<Entry> entries = plugins.get(pluginId);
        // Removing the last entry drops the plugin. It then leaves contributingPluginIds, and if
        // it contributes again it appears at the end.
        if (entries != null && entries.remove(entry) && entries.isEmpty()) {
            plugins.remove(pluginId);
        }
    }

    private interface Ordered {
        OptionalInt index();

        long sequence();
    }

    private record Entry(SettingsContribution contribution, long sequence) implements Ordered {
        @Override
        public OptionalInt index() {
            return contribution.index();
        }
    }

    private record Page(SettingsTab tab, long sequence, List<Entry> entries) implements Ordered {
        private Page(SettingsTab tab, long sequence) {
            this(tab, sequence, new ArrayList<>());
        }

        @Override
        public OptionalInt index() {
            return tab.index();
        }
    }
}
