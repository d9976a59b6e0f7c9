package dev.calnolix.sdk.cubism.mesh;

import dev.calnolix.sdk.CubismEditor;

/** Adds SDK content to a host mesh deletion. */
@FunctionalInterface
@CubismEditor
public interface MeshEditParticipant {
  /**
   * Receives the pending deletion and returns what joins it.
   */
  MeshEditContribution onDeleting(MeshDeletion deletion);
}
