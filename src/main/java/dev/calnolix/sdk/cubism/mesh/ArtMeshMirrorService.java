/*
 * Declares the host's ArtMesh mirror controls with a null-object fallback: callers should check
 * isAvailable first, because the Unavailable singleton from unavailable() reports false there and
 * throws UnsupportedOperationException from every other method.
 */
package dev.calnolix.sdk.cubism.mesh;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.plugin.Registration;

/** ArtMesh mirror-axis controls exported by the host. */
@CubismEditor(from = "5.0.00")
public interface ArtMeshMirrorService {
  /**
   * Real implementations inherit true, and only the Unavailable fallback overrides it.
   */
  default boolean isAvailable() {
    return true;
  }

  Registration participate();

  void setEnabled(boolean enabled);

  boolean isEnabled();

  /** Reset the mirror axis to its default. */
  void resetAxis();

  /** Indicates whether a native ArtMesh mirror is active. */
  boolean nativeMirrorActive();

  static ArtMeshMirrorService unavailable() {
    return Unavailable.INSTANCE;
  }

  enum Unavailable implements ArtMeshMirrorService {
    INSTANCE;

    @Override
    public boolean isAvailable() {
      return false;
    }

    @Override
    public Registration participate() {
      throw failure();
    }

    @Override
    public void setEnabled(boolean enabled) {
      throw failure();
    }

    @Override
    public boolean isEnabled() {
      throw failure();
    }

    @Override
    public void resetAxis() {
      throw failure();
    }

    @Override
    public boolean nativeMirrorActive() {
      throw failure();
    }

    /**
     * Each call builds a fresh exception, so its stack trace includes the method that was called.
     */
    private static UnsupportedOperationException failure() {
      return new UnsupportedOperationException("ArtMesh mirror service is not available");
    }
  }
}
