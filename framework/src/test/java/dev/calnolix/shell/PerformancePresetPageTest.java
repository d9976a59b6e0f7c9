/*
 * Renders the performance settings page, a preset selector followed by the individual optimization
 * controls, into a plain JPanel backed by an in-memory flag map. It then checks that picking the
 * "balanced" preset writes nothing to settings until every control's save callback runs.
 * Localization returns each key unchanged, so an option's label is its key.
 */
package dev.calnolix.shell;

import dev.calnolix.config.optimization.OptimizationCatalog;
import dev.calnolix.config.optimization.OptimizationPreset;
import dev.calnolix.internal.core.OptimizationSettingsService;
import dev.calnolix.sdk.i18n.PluginLocalization;
import dev.calnolix.sdk.ui.settings.SettingsContribution;
import dev.calnolix.sdk.ui.settings.SettingsControl;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PerformancePresetPageTest {
    @Test
    void choosingAPresetSetsTheTogglesAndApplySavesIt() {
        Map<String, Boolean> flags = new HashMap<>();
        // Keys that were never set read as false, so an empty map is what
        // OptimizationPreset.detect reports as OFF.
        OptimizationSettingsService settings = new OptimizationSettingsService() {
            @Override public boolean enabled(String key) { return flags.getOrDefault(key, false); }
            @Override public void setEnabled(String key, boolean enabled) { flags.put(key, enabled); }
        };
        PluginLocalization i18n = new PluginLocalization() {
            @Override public Locale locale() { return Locale.ROOT; }
            @Override public boolean contains(String key) { return false; }
            @Override public String text(String key) { return key; }
        };
        List<SettingsContribution> page = new ArrayList<>();
        page.add(OptimizationSettingsContribution.createPreset(i18n, settings));
        page.addAll(OptimizationSettingsContribution.create(i18n, settings));
        JPanel form = new JPanel();
        SettingsControlRenderer renderer = new SettingsControlRenderer(i18n);
        List<BooleanSupplier> saves = new ArrayList<>();
        for (SettingsContribution contribution : page) {
            // Each render call gets the number of saves so far as its row index and returns the
            // BooleanSupplier that stores that control's value when called.
            saves.add(renderer.render(null, form, saves.size(), contribution.control()));
        }

        // The cast relies on the renderer placing the preset's combo box at index 1 of the form.
        JComboBox<?> preset = (JComboBox<?>) form.getComponent(1);
        preset.setSelectedItem(new SettingsControl.Option("balanced", "settings.performance.preset.balanced"));
        // Selecting a preset changes only what the controls show; the settings stay OFF until the
        // saves below run.
        assertEquals(OptimizationPreset.OFF, OptimizationPreset.detect(settings));
        saves.forEach(BooleanSupplier::getAsBoolean);
        assertEquals(OptimizationPreset.BALANCED, OptimizationPreset.detect(settings));
        // After saving, the map holds exactly one entry per flag BALANCED defines, and
        // ASYNC_READBACK is stored as an explicit false rather than left absent.
        assertEquals(OptimizationPreset.BALANCED.flags().size(), flags.size());
        assertEquals(false, flags.get(OptimizationCatalog.ASYNC_READBACK.key()));
    }
}
