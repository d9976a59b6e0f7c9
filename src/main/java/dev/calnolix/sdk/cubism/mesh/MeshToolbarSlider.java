package dev.calnolix.sdk.cubism.mesh;

import dev.calnolix.sdk.CubismEditor;

/** Slider shown in the mesh toolbar. */
@CubismEditor
public interface MeshToolbarSlider {
  String id();

  String label();

  int minimum();

  int maximum();

  int value();

  void setValue(int value);

  default int order() {
    return 0;
  }
}
