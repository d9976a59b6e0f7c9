/*
 * Pairs one request's raw string map with the algorithm's descriptors, indexed by id. Every typed
 * getter goes through `canonical`, which rejects ids no descriptor declares, returns the
 * descriptor's canonical default when the value is absent, and otherwise lets the descriptor
 * canonicalize it before parsing.
 */
package dev.calnolix.plugin.turbomesh.algorithm;

import dev.calnolix.sdk.cubism.mesh.automesh.AlgorithmParameterDescriptor;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thin, typed view over the raw parameter values of one request. Each value is canonicalized by its
 * descriptor; a missing value falls back to the descriptor's canonical default.
 */
final class AlgorithmParameters {

    /**
     * If two descriptors share an id, the later one in the list replaces the earlier.
     */
    private final Map<String, AlgorithmParameterDescriptor> descriptors = new HashMap<>();
    /**
     * The request's map is kept by reference rather than copied.
     */
    private final Map<String, String> values;

    private AlgorithmParameters(List<AlgorithmParameterDescriptor> parameters, Map<String, String> values) {
        for (AlgorithmParameterDescriptor parameter : parameters) {
            this.descriptors.put(parameter.id(), parameter);
        }
        this.values = values;
    }

    static AlgorithmParameters of(List<AlgorithmParameterDescriptor> parameters, Map<String, String> values) {
        return new AlgorithmParameters(parameters, values);
    }

    /** The plain decimal spelling of {@code value} without trailing zeros. */
    static String canonicalDecimal(double value) {
        // `BigDecimal.valueOf` goes through `Double.toString`: 0.05 gives "0.05", and 100.0 strips
        // to 1E+2, which `toPlainString` writes as "100".
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    int integer(String id) {
        // Throws `NumberFormatException` when the canonical text is not an integer.
        return Integer.parseInt(canonical(id));
    }

    double decimal(String id) {
        return Double.parseDouble(canonical(id));
    }

    boolean flag(String id) {
        String value = canonical(id);
        // Only the exact lowercase spellings "true" and "false" are accepted;
        // `Boolean.parseBoolean` alone would read anything else as false.
        if (!"true".equals(value) && !"false".equals(value)) {
            throw new IllegalArgumentException("parameter " + id + " is not a boolean");
        }
        return Boolean.parseBoolean(value);
    }

    String option(String id) {
        return canonical(id);
    }

    private String canonical(String id) {
        AlgorithmParameterDescriptor descriptor = descriptors.get(id);
        if (descriptor == null) {
            throw new IllegalArgumentException("parameter " + id + " is not declared by this algorithm");
        }
        String value = values.get(id);
        // A key mapped to null is treated the same as a missing key and yields the default.
        return value == null ? descriptor.canonicalDefaultValue() : descriptor.canonicalize(value);
    }
}
