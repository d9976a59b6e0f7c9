package dev.calnolix.sdk.cubism.mesh;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.plugin.Registration;

/** Registration point for custom mesh tools and their toolbar settings. */
@CubismEditor(from = "5.0.00")
public interface MeshToolRegistry extends AutoCloseable {
  /** Registers a custom tool. */
  Registration register(MeshTool tool);

  /** Adds a slider to the mesh toolbar. */
  Registration contributeSlider(MeshToolbarSlider slider);

  /**
   * Redeclared without a checked exception, so try-with-resources needs no catch clause.
   */
  @Override
  void close();
}
