package dev.calnolix.sdk.cubism.mesh;

import dev.calnolix.sdk.CubismEditor;

/** Selection brush configured by the mesh edit stage. */
@CubismEditor(from = "5.0.00")
public interface MeshBrush extends AutoCloseable {
  int MIN_RADIUS_PIXELS = 8;
  int MAX_RADIUS_PIXELS = 128;

  int radiusPixels();

  void setRadiusPixels(int radiusPixels);

  /**
   * Redeclared without throws Exception, so try-with-resources needs no catch clause.
   */
  @Override
  void close();
}
