package dev.calnolix.sdk.cubism.mesh.automesh;

import dev.calnolix.sdk.CubismEditor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** Named partial or complete parameter values for an algorithm. */
@CubismEditor
public record AlgorithmPreset(String name, Map<String, String> values) {

  /** Maximum accepted length, in UTF-16 code units, of a preset name. */
  public static final int MAX_NAME_LENGTH = 128;

  public AlgorithmPreset {
    name = AutoMeshContracts.requireText(name, "name", MAX_NAME_LENGTH);
    Objects.requireNonNull(values, "values");
    // Copies into a LinkedHashMap so the caller's iteration order is kept and later changes to the
    // caller's map have no effect. Values are only length-checked here; AutoMeshAlgorithm checks
    // them against descriptors.
    LinkedHashMap<String, String> copied = new LinkedHashMap<>();
    values.forEach(
        (parameterId, value) ->
            copied.put(
                AutoMeshContracts.requireId(parameterId, "values key"),
                AutoMeshContracts.requireValue(value, "values[" + parameterId + "]")));
    values = Collections.unmodifiableMap(copied);
  }
}
