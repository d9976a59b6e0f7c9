/*
 * Checks how SettingsContributionStore groups each plugin's contributions into tabs and orders
 * them. layout flattens one plugin's snapshot into strings such as "General[first, second]", so
 * the order of tabs and of controls within them is compared in a single assertion. Tests cover
 * explicit indexes, ties, tabs sharing an id, duplicate ids, and cleanup when a contribution is
 * withdrawn.
 */
package dev.calnolix.ui.settings;

import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.ui.settings.SettingsContribution;
import dev.calnolix.sdk.ui.settings.SettingsControl;
import dev.calnolix.sdk.ui.settings.SettingsSnapshot;
import dev.calnolix.sdk.ui.settings.SettingsTab;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.OptionalInt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SettingsContributionStoreTest {
    private final SettingsContributionStore store = new SettingsContributionStore();

    private static SettingsContribution note(String id, SettingsTab tab, OptionalInt index) {
        return new SettingsContribution(id, tab, index, new SettingsControl.Note(id, id));
    }

    private List<String> layout(String pluginId) {
        return store.snapshotForPlugin(pluginId).stream()
                .map(tab -> tab.title() + tab.contributions().stream()
                        .map(entry -> entry.contribution().id()).toList())
                .toList();
    }

    @Test
    void indexedPagesAndControlsComeFirstThenContributionOrder() {
        SettingsTab general = new SettingsTab("general", "General");
        // This tab has index 0, so it is listed before General, which has none, although General
        // was contributed to first.
        SettingsTab advanced = new SettingsTab("advanced", "Advanced", OptionalInt.of(0));
        store.contribute("a.plugin", note("late", general, OptionalInt.empty()));
        store.contribute("a.plugin", note("second", general, OptionalInt.of(2)));
        store.contribute("a.plugin", note("tuning", advanced, OptionalInt.empty()));
        store.contribute("a.plugin", note("first", general, OptionalInt.of(1)));
        store.contribute("a.plugin", note("later", general, OptionalInt.empty()));
        // Within General, indexed controls come first by index: first (1), then second and tie
        // (both 2, the earlier contribution winning the tie). Unindexed ones follow in
        // contribution order: late, later, renamed.
        store.contribute("a.plugin", note("tie", general, OptionalInt.of(2)));
        // A tab is matched by id: this contribution joins the existing "general" tab, and its
        // first title "General" is kept.
        store.contribute("a.plugin", note("renamed", new SettingsTab("general", "Ignored"), OptionalInt.empty()));

        assertEquals(List.of(
                "Advanced[tuning]",
                "General[first, second, tie, late, later, renamed]"), layout("a.plugin"));
    }

    @Test
    void removalDropsEmptyPagesAndPluginsAndFreesTheId() {
        SettingsTab tab = new SettingsTab("main", "Main");
        Registration only = store.contribute("b.plugin", note("x", tab, OptionalInt.empty()));
        store.contribute("c.plugin", note("y", tab, OptionalInt.empty()));
        // The same id in the same plugin is refused while registered; "y" from c.plugin in the
        // same tab does not clash.
        assertThrows(IllegalStateException.class,
                () -> store.contribute("b.plugin", note("x", tab, OptionalInt.empty())));
        assertEquals(List.of("b.plugin", "c.plugin"), store.contributingPluginIds());

        only.close();
        // A second close has no further effect.
        only.close();
        // Withdrawing b.plugin's only control removes its tab and the plugin itself, and frees the
        // id "x" for reuse.
        assertEquals(List.of("c.plugin"), store.contributingPluginIds());
        assertEquals(List.<SettingsSnapshot.Tab>of(), store.snapshotForPlugin("b.plugin"));
        store.contribute("b.plugin", note("x", tab, OptionalInt.empty()));
        assertEquals(List.of("Main[x]"), layout("b.plugin"));
    }
}
