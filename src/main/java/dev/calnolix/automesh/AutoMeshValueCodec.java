/*
 * Builds an id-keyed map of an algorithm's declared parameters in declaration order, and routes
 * every lookup through it so that an undeclared id fails with IllegalArgumentException. Each
 * descriptor supplies its own canonical text. resolve layers caller overrides over the canonical
 * defaults, and value parses canonical text into one of the typed Value records. canonicalPresets
 * rewrites preset maps into canonical form. Instances come only from forAlgorithm, which reads the
 * algorithm's parameter list once.
 */
package dev.calnolix.automesh;

import dev.calnolix.sdk.cubism.mesh.automesh.AlgorithmParameterDescriptor;
import dev.calnolix.sdk.cubism.mesh.automesh.AlgorithmPreset;
import dev.calnolix.sdk.cubism.mesh.automesh.AutoMeshAlgorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Validates and canonicalizes parameter values against an algorithm's declared parameters. */
public final class AutoMeshValueCodec {
  private final Map<String, AlgorithmParameterDescriptor> parameters;

  private AutoMeshValueCodec(Map<String, AlgorithmParameterDescriptor> parameters) {
    this.parameters = parameters;
  }

  /**
   * Rounds half up to the given number of places, then drops trailing zeros; for example, 2.50
   * with 3 places becomes 2.500 and then "2.5". toPlainString keeps whole numbers free of
   * exponents: 100 with 0 places strips to 1E+2 but prints "100".
   */
  public static String canonicalDecimal(double value, int decimals) {
    return BigDecimal.valueOf(value)
        .setScale(decimals, RoundingMode.HALF_UP)
        .stripTrailingZeros()
        .toPlainString();
  }

  public static AutoMeshValueCodec forAlgorithm(AutoMeshAlgorithm algorithm) {
    Objects.requireNonNull(algorithm, "algorithm");
    LinkedHashMap<String, AlgorithmParameterDescriptor> declared = new LinkedHashMap<>();
    for (AlgorithmParameterDescriptor parameter : algorithm.parameters()) {
      // A repeated id replaces the earlier descriptor but keeps the position where that id first
      // appeared.
      declared.put(parameter.id(), parameter);
    }
    return new AutoMeshValueCodec(declared);
  }

  /** Re-creates preset maps in canonical form without changing declaration order or metadata;
   * returns the same algorithm object when every preset is already canonical. */
  public static AutoMeshAlgorithm canonicalPresets(AutoMeshAlgorithm algorithm) {
    AutoMeshValueCodec codec = forAlgorithm(algorithm);
    boolean changed = false;
    List<AlgorithmPreset> presets = new ArrayList<>(algorithm.presets().size());
    for (AlgorithmPreset preset : algorithm.presets()) {
      LinkedHashMap<String, String> canonical = new LinkedHashMap<>();
      // A preset entry that names an undeclared parameter throws here, so the whole call fails
      // instead of dropping the entry.
      preset.values().forEach((parameterId, value) ->
          canonical.put(parameterId, codec.canonicalize(parameterId, value)));
      // Map equality ignores order, so a preset whose values were already canonical is reused as
      // is.
      if (canonical.equals(preset.values())) {
        presets.add(preset);
      } else {
        presets.add(new AlgorithmPreset(preset.name(), canonical));
        changed = true;
      }
    }
    // Only the presets list differs in the rebuilt algorithm; every other component is passed
    // through unchanged.
    return changed
        ? new AutoMeshAlgorithm(algorithm.id(), algorithm.displayName(), algorithm.description(),
            algorithm.parameters(), presets, algorithm.supportsMultiKeyform(), algorithm.compute())
        : algorithm;
  }

  public String canonicalize(String parameterId, String value) { return parameter(parameterId).canonicalize(value); }

  /** Applies overrides over the canonical defaults in declaration order; rejects undeclared ids. */
  public Map<String, String> resolve(Map<String, String> overrides) {
    Objects.requireNonNull(overrides, "overrides");
    // The loop below only walks declared ids, so without this pass an override for an unknown id
    // would be silently ignored.
    overrides.keySet().forEach(this::parameter);
    LinkedHashMap<String, String> resolved = new LinkedHashMap<>();
    parameters.forEach((parameterId, parameter) -> {
      // A key mapped to null counts as absent and falls back to the default.
      String override = overrides.get(parameterId);
      resolved.put(parameterId, override == null
          ? parameter.canonicalDefaultValue() : parameter.canonicalize(override));
    });
    // The result always holds every declared id, in declaration order.
    return Collections.unmodifiableMap(resolved);
  }

  /** Canonicalizes one value and returns it typed according to its declared parameter. */
  public Value value(String parameterId, String value) {
    AlgorithmParameterDescriptor parameter = parameter(parameterId);
    String canonical = parameter.canonicalize(value);
    // Parsing assumes the descriptor's canonical text is valid for its own type. Any descriptor
    // kind not matched below becomes a TextValue.
    if (parameter instanceof AlgorithmParameterDescriptor.IntParameter) {
      return new Value.IntegerValue(parameterId, Integer.parseInt(canonical));
    }
    if (parameter instanceof AlgorithmParameterDescriptor.DoubleParameter) {
      return new Value.DecimalValue(parameterId, Double.parseDouble(canonical));
    }
    if (parameter instanceof AlgorithmParameterDescriptor.BoolParameter) {
      return new Value.BooleanValue(parameterId, Boolean.parseBoolean(canonical));
    }
    if (parameter instanceof AlgorithmParameterDescriptor.EnumParameter) {
      return new Value.EnumValue(parameterId, canonical);
    }
    return new Value.TextValue(parameterId, canonical);
  }

  /** Already-canonical typed value of a declared parameter. */
  public sealed interface Value permits Value.IntegerValue, Value.DecimalValue,
      Value.BooleanValue, Value.EnumValue, Value.TextValue {
    String parameterId();

    record IntegerValue(String parameterId, int value) implements Value {}
    record DecimalValue(String parameterId, double value) implements Value {}
    record BooleanValue(String parameterId, boolean value) implements Value {}
    record EnumValue(String parameterId, String optionValue) implements Value {}
    record TextValue(String parameterId, String value) implements Value {}
  }

  private AlgorithmParameterDescriptor parameter(String parameterId) {
    AlgorithmParameterDescriptor parameter = parameters.get(parameterId);
    if (parameter == null) {
      throw new IllegalArgumentException("parameter is not declared by this algorithm: " + parameterId);
    }
    return parameter;
  }
}
