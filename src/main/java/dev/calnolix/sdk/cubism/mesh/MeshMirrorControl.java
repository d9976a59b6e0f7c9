package dev.calnolix.sdk.cubism.mesh;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.plugin.Registration;

import java.util.Set;

/** Control over host mesh mirror state and editing behavior. */
@CubismEditor(from = "5.0.00")
public interface MeshMirrorControl {
  /** Mirror axis orientation in degrees. */
  float currentAngleDegrees();

  /** Sets the mirror axis orientation in degrees. */
  void setCurrentAngleDegrees(float angleDegrees);

  /** Resolves the mirrored contribution for a deletion. */
  MeshEditContribution mirrorOf(MeshDeletion deletion);

  /** Registers a resolver that overrides mirror counterpart lookup. */
  Registration overrideResolver(MeshMirrorCounterpartResolver resolver);

  /** Joins the mirror participant chain. */
  Registration participate();

  /** Extends the set of tools eligible for mirroring. */
  Registration extendEligibleTools(Set<MeshEditTool> tools);

  /**
   * Only Unavailable returns false; check before calling, since every other method there throws,
   * including the getter currentAngleDegrees().
   */
  default boolean isAvailable() { return true; }

  /**
   * Shared singleton, so callers get a usable object instead of null when the host lacks mirror
   * control.
   */
  static MeshMirrorControl unavailable() {
    return Unavailable.INSTANCE;
  }

  enum Unavailable implements MeshMirrorControl {
    INSTANCE;

    @Override
    public boolean isAvailable() { return false; }

    @Override public float currentAngleDegrees() { throw unavailable(); }

    @Override public void setCurrentAngleDegrees(float angleDegrees) { throw unavailable(); }

    @Override public MeshEditContribution mirrorOf(MeshDeletion deletion) { throw unavailable(); }

    @Override public Registration overrideResolver(MeshMirrorCounterpartResolver resolver) { throw unavailable(); }

    @Override public Registration participate() { throw unavailable(); }

    @Override public Registration extendEligibleTools(Set<MeshEditTool> tools) { throw unavailable(); }

    /**
     * A new exception per call; the message names this service, setting its failures apart from
     * the other unavailable services.
     */
    private static UnsupportedOperationException unavailable() {
      return new UnsupportedOperationException("meshMirrorControl service is not available");
    }
  }
}
