package dev.calnolix.sdk.cubism.mesh.automesh;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.plugin.CancellationToken;

/** Compute function of an auto-mesh algorithm. */
@FunctionalInterface
@CubismEditor
public interface AutoMeshCompute {

  /**
   * Computes replacement target geometry for one request.
   *
   * @param request immutable snapshot of geometry, texture, keyforms, values and vertex target
   * @param cancellation cooperative cancellation signal
   * @return {@link AutoMeshResult.Success} with the computed geometry,
   *     {@link AutoMeshResult.Rejected} when the request is unsuitable, or
   *     {@link AutoMeshResult.Cancelled} after cancellation
   * @throws AutoMeshComputeException when the algorithm fails to process the request
   */
  AutoMeshResult compute(AutoMeshRequest request, CancellationToken cancellation)
      throws AutoMeshComputeException;
}
