/*
 * Checks that applying a preset writes a flag set that detection recognises as that preset again.
 * A single edit away from the preset's set detects as CUSTOM. CUSTOM cannot be applied, and config
 * spellings must match exactly.
 */
package dev.calnolix.config.optimization;

import dev.calnolix.internal.core.OptimizationSettingsService;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OptimizationPresetTest {
    /**
     * In-memory settings where any key never set reads as false.
     */
    private static final class MapSettings implements OptimizationSettingsService {
        final Map<String, Boolean> flags = new HashMap<>();
        @Override public boolean enabled(String key) { return flags.getOrDefault(key, false); }
        @Override public void setEnabled(String key, boolean enabled) { flags.put(key, enabled); }
    }

    @Test
    void appliedPresetIsDetectedAgainAndAnEditMakesItCustom() {
        MapSettings settings = new MapSettings();
        // The presets are applied in turn to the same map, so each detection passing shows a
        // preset overwrites every flag left over by the previous one that it cares about.
        for (OptimizationPreset preset : new OptimizationPreset[] {
                OptimizationPreset.OFF, OptimizationPreset.BALANCED, OptimizationPreset.HEAVY_EDITING}) {
            preset.apply(settings);
            assertEquals(preset, OptimizationPreset.detect(settings));
        }
        OptimizationPreset.BALANCED.apply(settings);
        assertFalse(settings.enabled(OptimizationCatalog.INCREMENTAL_UPDATE.key()));
        assertTrue(settings.enabled(OptimizationCatalog.MODEL_UPDATE_SKIP.key()));
        // Flipping one flag away from BALANCED's value makes detection fall through to CUSTOM.
        settings.setEnabled(OptimizationCatalog.INCREMENTAL_UPDATE.key(), true);
        assertEquals(OptimizationPreset.CUSTOM, OptimizationPreset.detect(settings));
    }

    @Test
    void customCannotBeAppliedAndUnknownSpellingsAreRefused() {
        // CUSTOM is only a detection result; applying it throws.
        assertThrows(IllegalStateException.class, () -> OptimizationPreset.CUSTOM.apply(new MapSettings()));
        assertEquals(OptimizationPreset.HEAVY_EDITING, OptimizationPreset.fromConfigValue("heavy-editing"));
        // Only the exact lowercase, hyphenated spelling is accepted, so "Balanced" is refused.
        assertThrows(IllegalArgumentException.class, () -> OptimizationPreset.fromConfigValue("Balanced"));
    }
}
