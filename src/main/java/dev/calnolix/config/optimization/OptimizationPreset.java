/*
 * Turns each preset into a target on/off flag for each optimization, and classifies existing flags
 * back into a preset. targetFlag holds the single rule. flags and apply walk
 * OptimizationCatalog.persisted() and use it for every entry, while detect re-derives the same
 * targets and compares them against a reader. OFF and HEAVY_EDITING set every entry alike,
 * BALANCED differs only on the trade-off set, and CUSTOM has no targets, so flags and apply refuse
 * it.
 */
package dev.calnolix.config.optimization;

import dev.calnolix.internal.core.OptimizationSettingsService;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

public enum OptimizationPreset {
    OFF("off", "settings.performance.preset.off"),
    BALANCED("balanced", "settings.performance.preset.balanced"),
    HEAVY_EDITING("heavy-editing", "settings.performance.preset.heavy-editing"),
    CUSTOM("custom", "settings.performance.preset.custom");

    private final String configValue;
    private final String labelKey;

    OptimizationPreset(String configValue, String labelKey) {
        this.configValue = configValue;
        this.labelKey = labelKey;
    }

    public String configValue() { return configValue; }
    public String labelKey() { return labelKey; }
    /**
     * Only CUSTOM returns false, and it is also the only preset whose targetFlag is empty. flags
     * and apply check this first, so their orElseThrow calls cannot fail.
     */
    public boolean appliesFlags() { return this != CUSTOM; }

    /** Target state of one optimization under this preset. Absent means the preset preserves it. */
    public Optional<Boolean> targetFlag(Optimization optimization) {
        Objects.requireNonNull(optimization, "optimization");
        // Diagnostic-only probes store no flag, so asking for their target is rejected rather than
        // answered.
        if (!optimization.persisted()) {
            throw new IllegalArgumentException("Diagnostic-only optimization has no preset flag");
        }
        return switch (this) {
            case OFF -> Optional.of(false);
            // Balanced enables everything except the workload trade-offs.
            case BALANCED -> Optional.of(!WORKLOAD_TRADE_OFF_OPTIMIZATIONS.contains(optimization));
            case HEAVY_EDITING -> Optional.of(true);
            case CUSTOM -> Optional.empty();
        };
    }

    /** Every persisted flag this preset sets. Prefer {@link #apply} for live settings. */
    public Map<String, Boolean> flags() {
        if (!appliesFlags()) {
            throw new IllegalStateException("Custom preset does not define fixed flags");
        }
        // Insertion order follows the catalogue's persisted order, so callers see keys in that
        // order. A repeated key would keep its first position and take the last value.
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Optimization optimization : OptimizationCatalog.persisted()) {
            result.put(optimization.key(), targetFlag(optimization).orElseThrow());
        }
        return Collections.unmodifiableMap(result);
    }

    public void apply(OptimizationSettingsService settings) {
        Objects.requireNonNull(settings, "settings");
        if (!appliesFlags()) throw new IllegalStateException("Custom preset cannot be applied to settings");
        for (Optimization optimization : OptimizationCatalog.persisted()) {
            settings.setEnabled(optimization.key(), targetFlag(optimization).orElseThrow());
        }
    }

    public static OptimizationPreset fromConfigValue(String value) {
        if (value != null) {
            for (OptimizationPreset preset : values()) {
                // Matches the config value exactly and case-sensitively, so 'heavy-editing'
                // matches but 'Heavy-Editing' does not. Null and unknown values both reach the
                // exception.
                if (preset.configValue.equals(value)) return preset;
            }
        }
        throw new IllegalArgumentException("Unknown optimization preset: " + value);
    }

    /** Classifies current settings without mutating them, so Custom is an observable outcome. */
    public static OptimizationPreset detect(OptimizationSettingsService settings) {
        Objects.requireNonNull(settings, "settings");
        return detect(settings::enabled);
    }

    public static OptimizationPreset detect(Map<String, Boolean> flags) {
        Objects.requireNonNull(flags, "flags");
        // A key missing from the map, or mapped to null, reads as disabled.
        return detect(key -> Boolean.TRUE.equals(flags.get(key)));
    }

    public static OptimizationPreset detect(Predicate<String> enabledReader) {
        Objects.requireNonNull(enabledReader, "enabledReader");
        boolean off = true;
        boolean balanced = true;
        boolean heavy = true;
        for (Optimization optimization : OptimizationCatalog.persisted()) {
            boolean enabled = enabledReader.test(optimization.key());
            // One enabled entry rules out OFF, and one disabled entry rules out HEAVY_EDITING.
            // BALANCED survives only if every entry matches its Balanced target.
            if (enabled) off = false; else heavy = false;
            boolean balancedTarget = !WORKLOAD_TRADE_OFF_OPTIMIZATIONS.contains(optimization);
            if (enabled != balancedTarget) balanced = false;
        }
        // The checks run in this order, so ties resolve to the earlier preset, and an empty
        // persisted catalogue leaves all three true and yields OFF. Example with three entries,
        // one of them a trade-off, read as true, true, false: off and heavy are cleared, balanced
        // holds, and the result is BALANCED.
        if (off) return OFF;
        if (balanced) return BALANCED;
        if (heavy) return HEAVY_EDITING;
        return CUSTOM;
    }

    /** Workload trade-offs that Balanced leaves disabled. */
    private static final Set<Optimization> WORKLOAD_TRADE_OFF_OPTIMIZATIONS = Set.of(
            OptimizationCatalog.INCREMENTAL_UPDATE,
            OptimizationCatalog.INCREMENTAL_UPDATE_AFFECTERS,
            OptimizationCatalog.ASYNC_READBACK,
            OptimizationCatalog.MESA_GL_THREAD);
}
