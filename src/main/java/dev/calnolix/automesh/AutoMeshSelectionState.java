/*
 * Keeps each auto-mesh algorithm's remembered parameter values, its selected preset name and its
 * user-edited preset list, and mirrors every committed change into an AutoMeshPresetStore.
 * Algorithm selection itself is delegated to the session, while the three maps here are keyed by
 * algorithm id and are read back through the codec, so values the codec rejects are dropped on
 * read. Each public mutator except setParameterValuesTransient ends with persist(), which writes a
 * full snapshot of all three maps. The constructor loads the store's snapshot before any other
 * call can run.
 */
package dev.calnolix.automesh;

import dev.calnolix.sdk.cubism.mesh.automesh.AlgorithmPreset;
import dev.calnolix.sdk.cubism.mesh.automesh.AutoMeshAlgorithm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class AutoMeshSelectionState {
    private final AutoMeshSessionAlgorithms session;
    private final AutoMeshPresetStore store;
    /**
     * Last values per algorithm id, stored as unmodifiable maps of canonicalized values; an absent
     * entry reads as an empty map through valuesOf.
     */
    private final Map<String, Map<String, String>> lastValues = new HashMap<>();
    /**
     * Selected preset name per algorithm id; an absent entry means no preset is selected, which
     * the controller shows as the "none" entry.
     */
    private final Map<String, String> presetNames = new HashMap<>();
    /**
     * Present only once an algorithm's presets were edited; then it replaces algorithm.presets()
     * entirely, so an empty list means every preset was deleted rather than "use defaults".
     */
    private final Map<String, List<AlgorithmPreset>> customizedPresets = new HashMap<>();

    public AutoMeshSelectionState(final AutoMeshSessionAlgorithms session) {
        this(session, AutoMeshPresetStore.inMemory());
    }

    public AutoMeshSelectionState(final AutoMeshSessionAlgorithms session, final AutoMeshPresetStore store) {
        this.session = Objects.requireNonNull(session, "session");
        this.store = Objects.requireNonNull(store, "store");
        // Restoring here means a fresh instance reflects earlier sessions before any caller reads
        // it.
        restore(store.load());
    }

    public Optional<String> selectedAlgorithmId() {
        return this.session.selectedAlgorithmId();
    }

    public Optional<AutoMeshAlgorithm> find(final String algorithmId) {
        return this.session.find(algorithmId);
    }

    public void selectAlgorithm(final String algorithmId) {
        this.session.select(algorithmId);
    }

    public Map<String, String> parameterValues(final AutoMeshAlgorithm algorithm) {
        Objects.requireNonNull(algorithm, "algorithm");
        final var codec = AutoMeshValueCodec.forAlgorithm(algorithm);
        // Remembered values are filtered through the codec first, so an entry whose value
        // canonicalize rejects is skipped instead of failing the whole read.
        return codec.resolve(declaredValues(codec, valuesOf(algorithm.id())));
    }

    public Optional<String> selectedPresetName(final String algorithmId) {
        return Optional.ofNullable(this.presetNames.get(algorithmId));
    }

    /**
     * Returns the algorithm's own presets until it is customized; customized presets are
     * re-sanitized on every call, so values loaded from the store are checked against the current
     * parameter declarations.
     */
    public List<AlgorithmPreset> presets(final AutoMeshAlgorithm algorithm) {
        Objects.requireNonNull(algorithm, "algorithm");
        final var stored = this.customizedPresets.get(algorithm.id());
        if (stored == null) {
            return algorithm.presets();
        }
        final var codec = AutoMeshValueCodec.forAlgorithm(algorithm);
        final var sanitized = new ArrayList<AlgorithmPreset>(stored.size());
        for (final AlgorithmPreset preset : stored) {
            final var declared = declaredValues(codec, preset.values());
            // A preset whose values were all rejected is dropped, but for an algorithm with no
            // parameters an empty value map is the expected case and is kept.
            if (declared.isEmpty() && !algorithm.parameters().isEmpty()) {
                continue;
            }
            sanitized.add(new AlgorithmPreset(preset.name(), codec.resolve(declared)));
        }
        return List.copyOf(sanitized);
    }

    public void selectPreset(final AutoMeshAlgorithm algorithm, final String presetName) {
        Objects.requireNonNull(algorithm, "algorithm");
        final var codec = AutoMeshValueCodec.forAlgorithm(algorithm);
        // The name must match exactly, without trimming; an unknown name throws and leaves all
        // state untouched.
        final var preset = presets(algorithm).stream()
                .filter(candidate -> candidate.name().equals(presetName))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("algorithm " + algorithm.id()
                        + " declares no preset named " + presetName));
        final var values = new LinkedHashMap<String, String>();
        preset.values()
                .forEach((parameterId, value) -> values.put(parameterId, codec.canonicalize(parameterId, value)));
        // Overwrites the remembered values wholesale with the preset's, so parameters the preset
        // does not name are no longer remembered.
        this.lastValues.put(algorithm.id(), Collections.unmodifiableMap(values));
        this.presetNames.put(algorithm.id(), preset.name());
        persist();
    }

    public void setParameterValue(final AutoMeshAlgorithm algorithm, final String parameterId, final String value) {
        Objects.requireNonNull(algorithm, "algorithm");
        final var codec = AutoMeshValueCodec.forAlgorithm(algorithm);
        final var values = new LinkedHashMap<>(valuesOf(algorithm.id()));
        values.put(parameterId, codec.canonicalize(parameterId, value));
        this.lastValues.put(algorithm.id(), Collections.unmodifiableMap(values));
        // Editing a single value always clears the preset selection, unlike storeValues, which
        // keeps it when the values still match.
        this.presetNames.remove(algorithm.id());
        persist();
    }

    public void setParameterValues(final AutoMeshAlgorithm algorithm, final Map<String, String> values) {
        storeValues(algorithm, values);
        persist();
    }

    /**
     * Updates memory only; the change still reaches the store on the next call that persists,
     * because persist writes the whole current state.
     */
    public void setParameterValuesTransient(final AutoMeshAlgorithm algorithm, final Map<String, String> values) {
        storeValues(algorithm, values);
    }

    private void storeValues(final AutoMeshAlgorithm algorithm, final Map<String, String> values) {
        Objects.requireNonNull(algorithm, "algorithm");
        Objects.requireNonNull(values, "values");
        final var codec = AutoMeshValueCodec.forAlgorithm(algorithm);
        final var canonical = new LinkedHashMap<String, String>();
        values.forEach((parameterId, value) -> canonical.put(parameterId, codec.canonicalize(parameterId, value)));
        this.lastValues.put(algorithm.id(), Collections.unmodifiableMap(canonical));
        // Must run after lastValues is updated, since keepSelectedPreset compares the new values
        // with the selected preset.
        keepSelectedPreset(algorithm, codec);
    }

    public AlgorithmPreset savePreset(
            final AutoMeshAlgorithm algorithm,
            final String presetName,
            final Map<String, String> values) {
        Objects.requireNonNull(algorithm, "algorithm");
        // The trimmed name is used for both lookup and storage, so saving " A " replaces an
        // existing preset named "A".
        final var trimmedName = requirePresetName(presetName, "presetName");
        final var codec = AutoMeshValueCodec.forAlgorithm(algorithm);
        final var canonical = codec.resolve(Objects.requireNonNull(values, "values"));
        final var saved = new AlgorithmPreset(trimmedName, canonical);
        // Building on presets() means the first save copies the algorithm's default presets into
        // the customized list before adding the new one.
        final var updated = new ArrayList<>(presets(algorithm));
        final var existing = indexOf(updated, trimmedName);
        if (existing >= 0) {
            updated.set(existing, saved);
        } else {
            updated.add(saved);
        }
        this.customizedPresets.put(algorithm.id(), List.copyOf(updated));
        // The saved preset also becomes the current values and the selected preset.
        this.lastValues.put(algorithm.id(), canonical);
        this.presetNames.put(algorithm.id(), trimmedName);
        persist();
        return saved;
    }

    public AlgorithmPreset renamePreset(
            final AutoMeshAlgorithm algorithm,
            final String oldName,
            final String newName) {
        Objects.requireNonNull(algorithm, "algorithm");
        final var trimmedNewName = requirePresetName(newName, "newName");
        final var current = new ArrayList<>(presets(algorithm));
        // The old name is looked up exactly as given, while the new name is trimmed.
        final var index = indexOf(current, oldName);
        if (index < 0) {
            throw new IllegalArgumentException("algorithm " + algorithm.id()
                    + " declares no preset named " + oldName);
        }
        final var conflicting = indexOf(current, trimmedNewName);
        // A match at the same index is allowed, so renaming "A" to " A " succeeds and keeps one
        // entry.
        if (conflicting >= 0 && conflicting != index) {
            throw new IllegalArgumentException("algorithm " + algorithm.id()
                    + " already declares a preset named " + trimmedNewName);
        }
        final var renamed = new AlgorithmPreset(trimmedNewName, current.get(index).values());
        current.set(index, renamed);
        this.customizedPresets.put(algorithm.id(), List.copyOf(current));
        // The selection follows the rename only if the renamed preset was the selected one.
        if (oldName != null && oldName.equals(this.presetNames.get(algorithm.id()))) {
            this.presetNames.put(algorithm.id(), trimmedNewName);
        }
        persist();
        return renamed;
    }

    public boolean deletePreset(final AutoMeshAlgorithm algorithm, final String presetName) {
        Objects.requireNonNull(algorithm, "algorithm");
        final var remaining = new ArrayList<>(presets(algorithm));
        final var index = indexOf(remaining, presetName);
        if (index < 0) {
            return false;
        }
        remaining.remove(index);
        this.customizedPresets.put(algorithm.id(), List.copyOf(remaining));
        // When the selected preset is deleted, the one before it is selected; for example deleting
        // C from [A, B, C] selects B, and deleting A from [A, B] selects B through Math.max(0, -1)
        // = 0.
        if (presetName != null && presetName.equals(this.presetNames.get(algorithm.id()))) {
            if (remaining.isEmpty()) {
                this.presetNames.remove(algorithm.id());
            } else {
                // selectPreset persists and overwrites the remembered values; the persist that
                // follows writes the same state again.
                selectPreset(algorithm, remaining.get(Math.max(0, index - 1)).name());
            }
        }
        persist();
        return true;
    }

    public List<AlgorithmPreset> restoreDefaultPresets(final AutoMeshAlgorithm algorithm) {
        Objects.requireNonNull(algorithm, "algorithm");
        // Dropping the customization makes presets() fall back to algorithm.presets().
        this.customizedPresets.remove(algorithm.id());
        if (algorithm.presets().isEmpty()) {
            this.presetNames.remove(algorithm.id());
            this.lastValues.remove(algorithm.id());
            persist();
        } else {
            // Selecting the first default also resets the remembered values and persists through
            // selectPreset.
            selectPreset(algorithm, algorithm.presets().get(0).name());
        }
        return presets(algorithm);
    }

    private void restore(final AutoMeshPresetStore.Snapshot snapshot) {
        snapshot.algorithms().forEach((algorithmId, state) -> {
            // A preset list is restored only when flagged as customized, so a stored empty list
            // stays distinct from "use defaults".
            if (state.customized()) {
                this.customizedPresets.put(algorithmId, List.copyOf(state.presets()));
            }
            state.selectedPreset().ifPresent(name -> this.presetNames.put(algorithmId, name));
            // Empty value maps are not restored, which keeps them out of lastValues and out of
            // later snapshots.
            if (!state.values().isEmpty()) {
                this.lastValues.put(algorithmId, Map.copyOf(state.values()));
            }
        });
    }

    private void persist() {
        // The union of all keys lets an algorithm that has only values, only a selection or only
        // presets still get an entry.
        final var algorithmIds = new HashSet<String>(this.customizedPresets.keySet());
        algorithmIds.addAll(this.presetNames.keySet());
        algorithmIds.addAll(this.lastValues.keySet());
        final var states = new HashMap<String, AutoMeshPresetStore.AlgorithmState>();
        for (final String algorithmId : algorithmIds) {
            states.put(algorithmId, new AutoMeshPresetStore.AlgorithmState(
                    this.customizedPresets.containsKey(algorithmId),
                    this.customizedPresets.getOrDefault(algorithmId, List.of()),
                    Optional.ofNullable(this.presetNames.get(algorithmId)),
                    this.lastValues.getOrDefault(algorithmId, Map.of())));
        }
        this.store.save(new AutoMeshPresetStore.Snapshot(states));
    }

    /**
     * Keeps the selected preset only while the current values, after resolve, equal the preset's
     * resolved values; a selected name that no longer exists, or any difference, clears the
     * selection.
     */
    private void keepSelectedPreset(final AutoMeshAlgorithm algorithm, final AutoMeshValueCodec codec) {
        final var selected = this.presetNames.get(algorithm.id());
        if (selected == null) {
            return;
        }
        final var preset = presets(algorithm).stream()
                .filter(candidate -> candidate.name().equals(selected))
                .findFirst();
        final var resolved = codec.resolve(valuesOf(algorithm.id()));
        if (preset.isPresent() && resolved.equals(codec.resolve(preset.get().values()))) {
            return;
        }
        this.presetNames.remove(algorithm.id());
    }

    /**
     * Returns a new ordered map holding only the entries whose values canonicalize accepts.
     */
    private static Map<String, String> declaredValues(
            final AutoMeshValueCodec codec,
            final Map<String, String> stored) {
        final var declared = new LinkedHashMap<String, String>();
        stored.forEach((parameterId, value) -> {
            try {
                declared.put(parameterId, codec.canonicalize(parameterId, value));
            } catch (IllegalArgumentException ignored) {
                // Values the codec rejects are dropped.
            }
        });
        return declared;
    }

    /**
     * Linear search by exact name; a null name never matches, so it yields -1.
     */
    private static int indexOf(final List<AlgorithmPreset> presets, final String name) {
        for (int index = 0; index < presets.size(); index++) {
            if (presets.get(index).name().equals(name)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Rejects null, empty and whitespace-only names, and returns the name trimmed for storage.
     */
    private static String requirePresetName(final String name, final String field) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return name.trim();
    }

    private Map<String, String> valuesOf(final String algorithmId) {
        return this.lastValues.getOrDefault(algorithmId, Map.of());
    }
}
