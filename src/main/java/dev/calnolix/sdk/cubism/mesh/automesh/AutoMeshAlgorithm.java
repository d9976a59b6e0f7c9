/*
 * Describes an auto-mesh algorithm as an immutable record whose constructor validates the whole
 * declaration up front. It copies the parameter and preset lists, indexes the parameters by id,
 * and runs every preset value through the matching descriptor's canonicalize, so an invalid preset
 * fails construction. It then requires that the reserved native id and a missing compute function
 * go together. It also requires that the native entry carries no parameters, presets or keyform
 * capability.
 */
package dev.calnolix.sdk.cubism.mesh.automesh;

import dev.calnolix.sdk.CubismEditor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An auto-mesh algorithm: its parameter schema, named presets and compute function. Every preset
 * value is checked against the declared parameters at construction.
 */
@CubismEditor
public record AutoMeshAlgorithm(
    String id,
    String displayName,
    String description,
    List<AlgorithmParameterDescriptor> parameters,
    List<AlgorithmPreset> presets,
    boolean supportsMultiKeyform,
    AutoMeshCompute compute) {

  /**
   * The reserved identifier of the native algorithm, the only one declared without a compute
   * function, parameters, presets or keyform capability.
   */
  public static final String NATIVE_ALGORITHM_ID = "native";

  /**
   * Caps on the declared parameters and presets; exceeding either throws IllegalArgumentException.
   */
  public static final int MAX_PARAMETERS = 32;
  public static final int MAX_PRESETS = 64;
  /** Maximum accepted length, in UTF-16 code units, of a display name. */
  public static final int MAX_DISPLAY_NAME_LENGTH = 128;

  public AutoMeshAlgorithm {
    id = AutoMeshContracts.requireId(id, "id");
    displayName =
        AutoMeshContracts.requireText(displayName, "displayName", MAX_DISPLAY_NAME_LENGTH);
    description = AutoMeshContracts.requireDescription(description);
    parameters = List.copyOf(Objects.requireNonNull(parameters, "parameters"));
    presets = List.copyOf(Objects.requireNonNull(presets, "presets"));
    if (parameters.size() > MAX_PARAMETERS) {
      throw new IllegalArgumentException("parameters must contain at most 32 entries");
    }
    if (presets.size() > MAX_PRESETS) {
      throw new IllegalArgumentException("presets must contain at most 64 entries");
    }
    // Id-to-descriptor index, built before the preset loop because that loop looks up each preset
    // key here.
    Map<String, AlgorithmParameterDescriptor> byId = new HashMap<>();
    for (AlgorithmParameterDescriptor parameter : parameters) {
      Objects.requireNonNull(parameter, "parameter");
      if (byId.put(parameter.id(), parameter) != null) {
        throw new IllegalArgumentException("parameter ids must be unique: " + parameter.id());
      }
    }
    HashSet<String> presetNames = new HashSet<>();
    for (AlgorithmPreset preset : presets) {
      Objects.requireNonNull(preset, "preset");
      if (!presetNames.add(preset.name())) {
        throw new IllegalArgumentException("preset names must be unique: " + preset.name());
      }
      // Presets may be partial, since only the keys present are checked. canonicalize runs only
      // for its checks and its result is discarded, so a preset keeps "2.50" even though the
      // descriptor would return "2.5".
      preset.values()
          .forEach(
              (parameterId, value) -> {
                AlgorithmParameterDescriptor descriptor = byId.get(parameterId);
                if (descriptor == null) {
                  throw new IllegalArgumentException(
                      "preset " + preset.name() + " names an undeclared parameter: " + parameterId);
                }
                descriptor.canonicalize(value);
              });
    }
    boolean nativeAlgorithm = NATIVE_ALGORITHM_ID.equals(id);
    // Native id and null compute must coincide: a native entry with a compute function and a
    // non-native one without it both throw here.
    if (nativeAlgorithm != (compute == null)) {
      throw new IllegalArgumentException(
          "only the reserved native algorithm may omit its compute function");
    }
    if (nativeAlgorithm && (!parameters.isEmpty() || !presets.isEmpty())) {
      throw new IllegalArgumentException("the native algorithm declares no parameters and no presets");
    }
    if (nativeAlgorithm && supportsMultiKeyform) {
      throw new IllegalArgumentException(
          "the native algorithm declares no keyform capability; the host remaps keyforms itself");
    }
  }

  /** Whether this is the reserved native algorithm, which has no compute function. */
  public boolean isNative() {
    // Testing compute instead of id gives the same answer, because the constructor ties a null
    // compute to the native id.
    return compute == null;
  }
}
