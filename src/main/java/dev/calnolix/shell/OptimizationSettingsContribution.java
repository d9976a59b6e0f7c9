/*
 * Builds the settings rows for the performance tab: a preset choice, one heading note per section
 * and one toggle per placed optimization, each with an ordering index. Every row is given the same
 * tab value from settingsTab. The toggles and the preset read and write through
 * OptimizationSettingsService each time they are bound, and referenceLink looks up an optional
 * help link for a row by its contribution id.
 */
package dev.calnolix.shell;

import dev.calnolix.config.optimization.Optimization;
import dev.calnolix.config.optimization.OptimizationCatalog;
import dev.calnolix.config.optimization.OptimizationPreset;
import dev.calnolix.internal.core.OptimizationSettingsService;
import dev.calnolix.sdk.i18n.PluginLocalization;
import dev.calnolix.sdk.ui.settings.SettingsBinding;
import dev.calnolix.sdk.ui.settings.SettingsContribution;
import dev.calnolix.sdk.ui.settings.SettingsControl;
import dev.calnolix.sdk.ui.settings.SettingsLink;
import dev.calnolix.sdk.ui.settings.SettingsTab;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

final class OptimizationSettingsContribution {
    static final String PRESET_CONTRIBUTION_ID = "performance-preset";
    static final String PRESET_TOOLTIP_KEY = "settings.performance.preset.tooltip";
    private static final String PRESET_LABEL_KEY = "settings.performance.preset";
    /**
     * 48 is below the first section index, 50.
     */
    private static final int PRESET_INDEX = 48;
    private static final String PERFORMANCE_TAB_ID = "performance";
    private static final String PERFORMANCE_TAB_LABEL_KEY = "settings.tab.performance";
    private static final int PERFORMANCE_TAB_INDEX = 200;
    private static final String REFERENCE_OPEN_FAILED_KEY = "settings.optimization.reference-open-failed";
    /**
     * Each id is checked against the catalog's section list when this class initializes, so an
     * unknown id makes class initialization fail.
     */
    private static final List<Section> SECTIONS = List.of(
            new Section("hotpath", 50),
            new Section("heavy-model", 60),
            new Section("model", 71),
            new Section("rendering", 80),
            new Section("upload", 90),
            new Section("mesh", 100),
            new Section("jvm", 110));

    private OptimizationSettingsContribution() {}

    static SettingsContribution createPreset(
            PluginLocalization i18n, OptimizationSettingsService settings) {
        Objects.requireNonNull(i18n, "i18n");
        Objects.requireNonNull(settings, "settings");
        List<SettingsControl.Option> options = Arrays.stream(OptimizationPreset.values())
                .map(preset -> new SettingsControl.Option(preset.configValue(), i18n.text(preset.labelKey())))
                .toList();
        // The choice shows the detected preset. Saving Off, Balanced or Heavy editing applies its
        // flags; Custom keeps the toggles as they are.
        return new SettingsContribution(
                PRESET_CONTRIBUTION_ID,
                settingsTab(i18n),
                OptionalInt.of(PRESET_INDEX),
                new SettingsControl.Choice(
                        PRESET_CONTRIBUTION_ID,
                        i18n.text(PRESET_LABEL_KEY),
                        options,
                        SettingsBinding.of(() -> OptimizationPreset.detect(settings).configValue(), value -> {
                            // Maps the saved string back to a preset; presets for which
                            // appliesFlags is false write nothing.
                            OptimizationPreset preset = OptimizationPreset.fromConfigValue(value);
                            if (preset.appliesFlags()) preset.apply(settings);
                        })));
    }

    static List<SettingsContribution> create(PluginLocalization i18n, OptimizationSettingsService settings) {
        Objects.requireNonNull(i18n, "i18n");
        Objects.requireNonNull(settings, "settings");
        List<SettingsContribution> contributions = new ArrayList<>();
        // The list holds the section notes first, then the toggles in the order placed() returns
        // them. The returned copy is unmodifiable.
        for (Section section : SECTIONS) {
            contributions.add(createSection(i18n, section));
        }
        for (Optimization optimization : OptimizationCatalog.placed()) {
            contributions.add(create(i18n, settings, optimization));
        }
        return List.copyOf(contributions);
    }

    static SettingsContribution create(
            PluginLocalization i18n, OptimizationSettingsService settings, Optimization optimization) {
        Objects.requireNonNull(i18n, "i18n");
        Objects.requireNonNull(settings, "settings");
        // An optimization without a placement has no row and is rejected with
        // IllegalArgumentException.
        Optimization.Placement placement = optimization.placement()
                .orElseThrow(() -> new IllegalArgumentException(
                        optimization.contributionId() + " renders no settings row"));
        String id = optimization.contributionId();
        String key = optimization.key();
        return new SettingsContribution(
                id,
                settingsTab(i18n),
                OptionalInt.of(placement.index()),
                new SettingsControl.Toggle(
                        id,
                        i18n.text(optimization.labelKey()),
                        SettingsBinding.of(
                                () -> settings.enabled(key),
                                value -> settings.setEnabled(key, value))));
    }

    static Optional<SettingsLink> referenceLink(PluginLocalization i18n, String contributionId) {
        Objects.requireNonNull(i18n, "i18n");
        Objects.requireNonNull(contributionId, "contributionId");
        // The result is empty when the id is not in the catalog or the optimization has no
        // reference link. The failure message carries the link's URI.
        return OptimizationCatalog.byContributionId(contributionId)
                .flatMap(Optimization::referenceLink)
                .map(ref -> new SettingsLink(
                        i18n.text(ref.labelKey()),
                        ref.uri(),
                        i18n.format(REFERENCE_OPEN_FAILED_KEY, ref.uri())));
    }

    private static SettingsContribution createSection(PluginLocalization i18n, Section section) {
        String contributionId = section.contributionId();
        return new SettingsContribution(
                contributionId,
                settingsTab(i18n),
                OptionalInt.of(section.index()),
                new SettingsControl.Note(
                        contributionId,
                        i18n.text("settings.performance.section." + section.id())));
    }

    private static SettingsTab settingsTab(PluginLocalization i18n) {
        // A new tab value is built on every call, each with the same id, label and index.
        return new SettingsTab(
                PERFORMANCE_TAB_ID,
                i18n.text(PERFORMANCE_TAB_LABEL_KEY),
                OptionalInt.of(PERFORMANCE_TAB_INDEX));
    }

    private record Section(String id, int index) {
        private Section {
            Objects.requireNonNull(id, "id");
            if (!OptimizationCatalog.SECTIONS.contains(id)) {
                throw new IllegalArgumentException("Unknown performance section: " + id);
            }
        }

        private String contributionId() {
            return "performance.section." + id;
        }
    }
}
