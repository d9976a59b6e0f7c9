package dev.calnolix.sdk.cubism.mesh;

import dev.calnolix.sdk.CubismEditor;

import java.util.Optional;

/** Resolves the mirror counterpart of a mesh point for the current mirror axis. */
@FunctionalInterface
@CubismEditor
public interface MeshMirrorCounterpartResolver {
  /**
   * Return an empty Optional when the source has no counterpart.
   */
  Optional<MeshPointRef> counterpart(
      MeshPointRef source, MeshSnapshot snapshot, MirrorAxisState axis);
}
