package dev.calnolix.ui.panel;

import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.ui.host.EdtDispatch;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

/// Maintains the latest hosted panel for a stable contribution key and closes it asynchronously.
///
/// Replacing runs on the EDT: a new key installs a panel, a known key updates the existing panel's content.
/// Each replacement starts a new generation; a returned registration only closes the panel when it is still
/// the latest generation for its key, and the closing is queued on the EDT.
final class ReplacingPanelRegistry {
    private static final String UPDATE_OPERATION = "viewport contribution update";
    private static final String CLOSE_OPERATION = "viewport contribution removal";
    /**
     * This map is only read or written inside EDT tasks (replace and the queued close), so it
     * takes no lock.
     */
    private final Map<PanelKey, Entry> entries = new HashMap<>();
    Registration replace(
            EmbeddedPanelContributionDescriptor descriptor,
            Supplier<EmbeddedPanelHostOperations.PanelHandle> installer) {
        Objects.requireNonNull(descriptor, "descriptor");
        Objects.requireNonNull(installer, "installer");
        return EdtDispatch.call(
                UPDATE_OPERATION,
                () -> {
                    PanelKey key = new PanelKey(descriptor.pluginId(), descriptor.contributionId());
                    Entry entry = entries.get(key);
                    if (entry == null) {
                        // The installer runs on the EDT. If it returns null, that throws and
                        // nothing is stored for the key.
                        entry = new Entry(Objects.requireNonNull(installer.get(), "panel"));
                        entries.put(key, entry);
                    } else {
                        entry.panel.updateContent(descriptor);
                    }
                    Entry installed = entry;
                    // A fresh identity token for this call. A later replace for the same key
                    // overwrites it, which turns older registrations' close into a no-op.
                    Object generation = new Object();
                    installed.generation = generation;
                    return () -> EdtDispatch.runEventually(
                            CLOSE_OPERATION,
                            () -> {
                                // The entry check skips an entry that was removed and re-created
                                // for this key. The generation check skips registrations
                                // superseded by a later replace.
                                if (entries.get(key) == installed && installed.generation == generation) {
                                    entries.remove(key);
                                    installed.panel.close();
                                }
                            });
                });
    }

    private record PanelKey(String pluginId, String contributionId) {}
    private static final class Entry {
        private final EmbeddedPanelHostOperations.PanelHandle panel;
        private Object generation;
        private Entry(EmbeddedPanelHostOperations.PanelHandle panel) {
            this.panel = panel;
        }
    }
}
