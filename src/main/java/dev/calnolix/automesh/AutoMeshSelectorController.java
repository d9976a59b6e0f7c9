/*
 * Turns the selection state into index-based lists for a selector row: an algorithm list whose
 * entry at index 0 stands for the native algorithm, and a preset list whose index 0 is a localized
 * "none" entry followed by the presets. Every call reads the source afresh, so indexes are
 * recomputed from the current algorithm and preset lists rather than cached. Preset actions apply
 * to the algorithm currently selected in the session, and when no algorithm resolves they return
 * an empty or false result without touching state.
 */
package dev.calnolix.automesh;

import dev.calnolix.sdk.cubism.mesh.automesh.AlgorithmPreset;
import dev.calnolix.sdk.cubism.mesh.automesh.AutoMeshAlgorithm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

public final class AutoMeshSelectorController {
    private static final String NATIVE_LABEL_KEY = "selector.algorithm.native";
    private static final String NO_PRESET_KEY = "selector.preset.none";
    /**
     * Algorithm index 0 is treated as the native entry both when selecting and as the fallback
     * index.
     */
    private static final int NATIVE_INDEX = 0;
    /**
     * Preset index 0 is the "none" entry, so preset i in the list is shown at index i + 1.
     */
    private static final int NO_PRESET_INDEX = 0;

    private final AutoMeshSelectorSource source;
    private final Locale locale;

    public AutoMeshSelectorController(final AutoMeshSelectorSource source, final Locale locale) {
        this.source = Objects.requireNonNull(source, "source");
        this.locale = locale;
    }

    public boolean rowVisible() {
        // The row is worth showing only if at least one algorithm is not native.
        return this.source.algorithms().stream().anyMatch(algorithm -> !algorithm.isNative());
    }

    public List<AlgorithmEntry> algorithmEntries() {
        final var entries = new ArrayList<AlgorithmEntry>();
        for (final AutoMeshAlgorithm algorithm : this.source.algorithms()) {
            entries.add(new AlgorithmEntry(algorithm.id(), labelOf(algorithm)));
        }
        return List.copyOf(entries);
    }

    public int selectedAlgorithmIndex() {
        final var entries = algorithmEntries();
        final var selected = this.source.selection().selectedAlgorithmId().orElse(null);
        for (int index = 0; index < entries.size(); index++) {
            if (entries.get(index).id().equals(selected)) {
                return index;
            }
        }
        // With no selection, or an id not in the list, index 0 is reported.
        return NATIVE_INDEX;
    }

    public Optional<AutoMeshAlgorithm> selectAlgorithm(final int index) {
        final var entries = algorithmEntries();
        // Index 0, negative or out-of-range indexes all select the id "native"; for example with
        // three entries index 3 falls back as well.
        final var id = index > NATIVE_INDEX && index < entries.size() ? entries.get(index).id()
                : "native";
        this.source.selection().selectAlgorithm(id);
        // Returns empty when the selected algorithm is native or unknown, so callers only get
        // algorithms that carry parameters and presets.
        return this.source.selection().find(id).filter(algorithm -> !algorithm.isNative());
    }

    public List<String> presetEntries() {
        final var entries = new ArrayList<String>();
        entries.add(AutoMeshText.text(this.locale, NO_PRESET_KEY));
        presets().stream().map(AlgorithmPreset::name).forEach(entries::add);
        return List.copyOf(entries);
    }

    public int selectedPresetIndex() {
        final var algorithm = selectedAlgorithm();
        if (algorithm.isEmpty()) {
            return NO_PRESET_INDEX;
        }
        final var chosen = this.source.selection().selectedPresetName(algorithm.get().id());
        if (chosen.isEmpty()) {
            return NO_PRESET_INDEX;
        }
        final var presets = this.source.selection().presets(algorithm.get());
        for (int index = 0; index < presets.size(); index++) {
            if (presets.get(index).name().equals(chosen.get())) {
                // The + 1 skips the "none" entry; a preset at list position 0 is shown at index 1.
                return index + 1;
            }
        }
        // A remembered name that matches no current preset shows as "none".
        return NO_PRESET_INDEX;
    }

    public boolean selectPreset(final int index) {
        final var algorithm = selectedAlgorithm();
        // Index 0 or below returns false and leaves the current preset selection unchanged.
        if (algorithm.isEmpty() || index <= NO_PRESET_INDEX) {
            return false;
        }
        final var presets = this.source.selection().presets(algorithm.get());
        // Valid indexes run from 1 to presets.size(); with two presets, index 3 is rejected.
        if (index > presets.size()) {
            return false;
        }
        this.source.selection().selectPreset(algorithm.get(), presets.get(index - 1).name());
        return true;
    }

    public List<AlgorithmPreset> presets() {
        return selectedAlgorithm()
                .<List<AlgorithmPreset>>map(algorithm -> this.source.selection().presets(algorithm))
                .orElseGet(List::of);
    }

    public Optional<String> selectedPresetName() {
        return selectedAlgorithm()
                .flatMap(algorithm -> this.source.selection().selectedPresetName(algorithm.id()));
    }

    public Optional<AlgorithmPreset> savePreset(final String presetName, final Map<String, String> values) {
        Objects.requireNonNull(values, "values");
        // With no algorithm selected nothing is saved and empty is returned; the values are still
        // required to be non-null.
        return selectedAlgorithm().map(algorithm -> this.source.selection().savePreset(algorithm, presetName, values));
    }

    public Optional<AlgorithmPreset> renamePreset(final String oldName, final String newName) {
        return selectedAlgorithm().map(algorithm -> this.source.selection().renamePreset(algorithm, oldName, newName));
    }

    public boolean deletePreset(final String presetName) {
        return selectedAlgorithm().map(algorithm -> this.source.selection().deletePreset(algorithm, presetName))
                .orElse(false);
    }

    public List<AlgorithmPreset> restoreDefaultPresets() {
        return selectedAlgorithm()
                .<List<AlgorithmPreset>>map(algorithm -> this.source.selection().restoreDefaultPresets(algorithm))
                .orElseGet(List::of);
    }

    public boolean parametersAvailable() {
        return selectedAlgorithm().map(algorithm -> !algorithm.parameters().isEmpty()).orElse(false);
    }

    public Optional<AutoMeshAlgorithm> selectedAlgorithm() {
        // A selected id that find cannot resolve is treated as no selection.
        return this.source.selection().selectedAlgorithmId().flatMap(this.source.selection()::find);
    }

    public Optional<AutoMeshParameterModel> parameterModel() {
        return selectedAlgorithm()
                .map(algorithm -> new AutoMeshParameterModel(
                        algorithm,
                        this.source.selection().parameterValues(algorithm)));
    }

    public void storeParameters(final AutoMeshAlgorithm algorithm, final Map<String, String> values) {
        Objects.requireNonNull(algorithm, "algorithm");
        Objects.requireNonNull(values, "values");
        this.source.selection().setParameterValues(algorithm, values);
    }

    public void storeParametersTransient(final AutoMeshAlgorithm algorithm, final Map<String, String> values) {
        Objects.requireNonNull(algorithm, "algorithm");
        Objects.requireNonNull(values, "values");
        this.source.selection().setParameterValuesTransient(algorithm, values);
    }

    public void placeCurrentSelection(final Object container, final Consumer<String> diagnostics) {
        this.source.placeCurrentSelection(container, diagnostics);
    }

    private String labelOf(final AutoMeshAlgorithm algorithm) {
        // Native algorithms get a localized label, while others use their own display name.
        return algorithm.isNative() ? AutoMeshText.text(this.locale, NATIVE_LABEL_KEY) : algorithm.displayName();
    }

    public record AlgorithmEntry(String id, String label) {
        public AlgorithmEntry {
            id = Objects.requireNonNull(id, "id");
            label = Objects.requireNonNull(label, "label");
        }
    }
}
