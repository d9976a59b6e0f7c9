package dev.calnolix.sdk.cubism.mesh.automesh;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.model.ArtMeshGeometry;
import dev.calnolix.sdk.cubism.model.TexturePixels;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Immutable input delivered to an algorithm's {@link AutoMeshCompute compute} function: one
 * target's geometry, optional texture pixels, keyform count and validated parameter values.
 */
@CubismEditor
public record AutoMeshRequest(
    String targetId,
    ArtMeshGeometry geometry,
    Optional<TexturePixels> texture,
    int keyformCount,
    Map<String, String> parameterValues,
    int vertexTarget) {

  /** Sentinel {@link #vertexTarget} value for "no vertex target". */
  public static final int UNSPECIFIED_VERTEX_TARGET = 0;

  public AutoMeshRequest {
    targetId = AutoMeshContracts.requireHostId(targetId, "targetId");
    geometry = Objects.requireNonNull(geometry, "geometry");
    // An absent texture is Optional.empty(), never null.
    texture = Objects.requireNonNull(texture, "texture");
    if (keyformCount < 1) {
      throw new IllegalArgumentException("keyformCount must be at least 1");
    }
    Objects.requireNonNull(parameterValues, "parameterValues");
    // Keys are checked as ids and values only by length. Nothing here checks them against the
    // algorithm's descriptors.
    LinkedHashMap<String, String> copied = new LinkedHashMap<>();
    parameterValues.forEach(
        (parameterId, value) ->
            copied.put(
                AutoMeshContracts.requireId(parameterId, "parameterValues key"),
                AutoMeshContracts.requireValue(value, "parameterValues[" + parameterId + "]")));
    parameterValues = Collections.unmodifiableMap(copied);
    // 0 means no target and any positive count is a target. The same constant doubles as the lower
    // bound.
    if (vertexTarget < UNSPECIFIED_VERTEX_TARGET) {
      throw new IllegalArgumentException("vertexTarget must not be negative");
    }
  }

  /** Whether the request carries a vertex target other than {@link #UNSPECIFIED_VERTEX_TARGET}. */
  public boolean hasVertexTarget() {
    return vertexTarget != UNSPECIFIED_VERTEX_TARGET;
  }
}
