package dev.calnolix.sdk.cubism.mesh.automesh;

import dev.calnolix.sdk.CubismEditor;

/**
 * A failure of the algorithm itself, as opposed to {@link AutoMeshResult.Rejected}, which is a
 * normal outcome.
 */
@CubismEditor
public final class AutoMeshComputeException extends Exception {

  /**
   * This is a checked exception, so every compute implementation must declare it or handle it.
   */
  public AutoMeshComputeException(String message) {
    super(message);
  }

  public AutoMeshComputeException(String message, Throwable cause) {
    super(message, cause);
  }
}
