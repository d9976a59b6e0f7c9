/*
 * Names Cubism palette classes for the palette extensions. Two entries end in _PREFIX, and one is
 * a JVM method descriptor rather than a class name.
 */
package dev.calnolix.adapter.cubism.profile;

/** Cubism type names used by palette extensions. */
public final class CubismPaletteHostProfile {
  public static final String FRAME_PREFIX = "com.live2d.ui.window.CFrame";
  public static final String DEFORMER_TABLE_PREFIX = "com.live2d.cubism.view.palette.deformer.CDeformerTreeTable";
  public static final String SCENE_LISTENER_CLASS = "com.live2d.cubism.view.palette.scene.m";
  public static final String PARAMETER_FOLDER_CLASS = "com.live2d.ui.swingImpl.n";
  public static final String PARAMETER_ROW_CLASS = "com.live2d.ui.swingImpl.p";
  public static final String DEFORMER_NODE_CLASS = "com.live2d.ui.treeTable.c";
  /**
   * The descriptor uses the internal slash form, unlike the dotted names above; it describes a
   * no-argument method returning com/live2d/ui/menu/k.
   */
  public static final String PARAMETER_MENU_DESCRIPTOR = "()Lcom/live2d/ui/menu/k;";

  private CubismPaletteHostProfile() {}
}
