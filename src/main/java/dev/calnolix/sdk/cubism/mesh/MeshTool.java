/*
 * Describes a plugin mesh tool: its identity, icons, toolbar order, stroke selection mode and
 * lifecycle hooks. The tool receives its context through activate.
 */
package dev.calnolix.sdk.cubism.mesh;

import dev.calnolix.sdk.CubismEditor;

/** Plugin-owned mesh editing tool. */
@CubismEditor
public interface MeshTool {
  String id();

  String label();

  String iconResourcePath();

  /**
   * Each icon-state getter falls back to iconResourcePath, so overriding only that one method
   * gives every state the same icon.
   */
  default String activeIconResourcePath() {
    return iconResourcePath();
  }

  default String rollOverIconResourcePath() {
    return iconResourcePath();
  }

  default String selectedIconResourcePath() {
    return iconResourcePath();
  }

  default String disabledIconResourcePath() {
    return iconResourcePath();
  }

  default String disabledSelectedIconResourcePath() {
    return iconResourcePath();
  }

  default int order() {
    return 0;
  }

  /** Select how stroke-style tools should combine with the current mesh selection while held. */
  default SelectionMode strokeSelectionMode(boolean shiftDown, boolean controlDown, boolean altDown) {
    // The default ignores all modifier keys, so strokes always add to the selection unless this
    // method is overridden.
    return SelectionMode.ADD;
  }

  void activate(MeshToolContext context);

  default void deactivate() {}
}
