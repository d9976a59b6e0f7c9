package dev.calnolix.automesh;

import dev.calnolix.sdk.cubism.mesh.automesh.AlgorithmParameterDescriptor;
import dev.calnolix.sdk.cubism.mesh.automesh.AlgorithmPreset;
import dev.calnolix.sdk.cubism.mesh.automesh.AutoMeshAlgorithm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Detached editable state for one algorithm's options.
 *
 * <p>The model stores canonical codec strings for every SDK-declared parameter. It stays
 * Swing-free, so it stores the widget choice and message text rather than constructing a
 * component.
 */
public final class AutoMeshParameterModel {
    public enum Control {
        STEPPER,
        SLIDER,
        CHECKBOX,
        COMBO,
        FIELD
    }

    /**
     * Every component is required, so rows() throws if the value map lacks any declared parameter
     * id.
     */
    public record Row(
            AlgorithmParameterDescriptor descriptor,
            Control control,
            String value,
            Optional<String> message) {
        public Row {
            descriptor = Objects.requireNonNull(descriptor, "descriptor");
            control = Objects.requireNonNull(control, "control");
            value = Objects.requireNonNull(value, "value");
            message = Objects.requireNonNull(message, "message");
        }

        public String parameterId() {
            return descriptor.id();
        }

        public String label() {
            return descriptor.label();
        }

        public boolean invalid() {
            return message.isPresent();
        }
    }

    private final AutoMeshAlgorithm algorithm;
    private final AutoMeshValueCodec codec;
    private final LinkedHashMap<String, String> values = new LinkedHashMap<>();
    private final LinkedHashMap<String, String> messages = new LinkedHashMap<>();
    /**
     * Ids from algorithm.parameters(); set() rejects any id outside this set before touching the
     * codec.
     */
    private final Set<String> declared;
    /**
     * Baseline restored by reset(); replaced whenever a preset is applied.
     */
    private Map<String, String> resetValues;

    public AutoMeshParameterModel(
            final AutoMeshAlgorithm algorithm, final Map<String, String> currentValues) {
        this.algorithm = Objects.requireNonNull(algorithm, "algorithm");
        this.codec = AutoMeshValueCodec.forAlgorithm(algorithm);
        this.declared = algorithm.parameters().stream()
                .map(AlgorithmParameterDescriptor::id)
                .collect(Collectors.toUnmodifiableSet());
        // The resolved map, not currentValues itself, is the starting state; its copy becomes the
        // first baseline.
        this.values.putAll(codec.resolve(Objects.requireNonNull(currentValues, "currentValues")));
        this.resetValues = Map.copyOf(values);
    }

    public AutoMeshAlgorithm algorithm() {
        return algorithm;
    }

    /**
     * Complete parameter bag that may be submitted after every row has parsed.
     *
     * @return the canonical parameter strings
     */
    public Map<String, String> values() {
        // Copied so callers cannot alter the model's state through the returned map.
        return Map.copyOf(values);
    }

    public List<Row> rows() {
        final var rows = new ArrayList<Row>(algorithm.parameters().size());
        for (final AlgorithmParameterDescriptor descriptor : algorithm.parameters()) {
            rows.add(new Row(
                    descriptor,
                    controlOf(descriptor),
                    values.get(descriptor.id()),
                    Optional.ofNullable(messages.get(descriptor.id()))));
        }
        // Rows follow the algorithm's declared parameter order, not the insertion order of values.
        return List.copyOf(rows);
    }

    public boolean valid() {
        return messages.isEmpty();
    }

    /**
     * An undeclared id throws; a value the codec rejects is instead recorded as the row's message
     * and reported by returning false.
     */
    public boolean set(final String parameterId, final String value) {
        requireDeclared(parameterId);
        final String canonical;
        try {
            canonical = codec.canonicalize(parameterId, value);
        } catch (final IllegalArgumentException rejected) {
            // The previous canonical value stays in place, so values() still holds the last
            // accepted input.
            messages.put(parameterId, rejected.getMessage());
            return false;
        }
        values.put(parameterId, canonical);
        messages.remove(parameterId);
        return true;
    }

    /**
     * Leaves the stored value as is, so the row shows the last accepted value without an error.
     */
    public void clearMessage(final String parameterId) {
        messages.remove(parameterId);
    }

    /**
     * Restores the baseline values and clears all messages.
     */
    public void reset() {
        values.clear();
        values.putAll(resetValues);
        messages.clear();
    }

    /**
     * Applies one of the algorithm's declared presets.
     *
     * @param presetName preset name returned by {@link AutoMeshAlgorithm#presets()}
     * @return {@code true} when the preset was found
     */
    public boolean applyPreset(final String presetName) {
        return applyPreset(algorithm.presets(), presetName);
    }

    /**
     * Applies one preset from the given list, which may include custom presets.
     *
     * @param availablePresets presets available to the caller
     * @param presetName preset name requested by the caller
     * @return {@code true} when the preset was found
     */
    public boolean applyPreset(
            final List<AlgorithmPreset> availablePresets, final String presetName) {
        Objects.requireNonNull(availablePresets, "availablePresets");
        // The first preset with a matching name wins when names repeat.
        final var preset = availablePresets.stream()
                .filter(candidate -> candidate.name().equals(presetName))
                .findFirst();
        if (preset.isEmpty()) {
            return false;
        }

        // Applying a preset also becomes the new baseline, so reset() does not undo it.
        final var applied = new LinkedHashMap<>(values);
        preset.get().values().forEach((parameterId, value) ->
                applied.put(parameterId, codec.canonicalize(parameterId, value)));
        values.clear();
        values.putAll(applied);
        messages.clear();
        resetValues = Map.copyOf(values);
        return true;
    }

    private void requireDeclared(final String parameterId) {
        if (!declared.contains(parameterId)) {
            throw new IllegalArgumentException("parameter is not declared by this algorithm: " + parameterId);
        }
    }

    /**
     * Subtype checks run in this order; any other descriptor kind falls back to a plain text
     * field.
     */
    public static Control controlOf(final AlgorithmParameterDescriptor descriptor) {
        Objects.requireNonNull(descriptor, "descriptor");
        if (descriptor instanceof AlgorithmParameterDescriptor.IntParameter) {
            return Control.STEPPER;
        }
        if (descriptor instanceof AlgorithmParameterDescriptor.DoubleParameter) {
            return Control.SLIDER;
        }
        if (descriptor instanceof AlgorithmParameterDescriptor.BoolParameter) {
            return Control.CHECKBOX;
        }
        if (descriptor instanceof AlgorithmParameterDescriptor.EnumParameter) {
            return Control.COMBO;
        }
        return Control.FIELD;
    }
}
