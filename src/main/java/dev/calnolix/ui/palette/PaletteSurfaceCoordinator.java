/*
 * Final palette surface type that adds no behavior and hands the resource registry to its
 * filter-host superclass.
 */
package dev.calnolix.ui.palette;

import dev.calnolix.ui.filter.PaletteFilterHostOperations;
import dev.calnolix.ui.toolbar.EditorUiPluginResourceRegistry;

public final class PaletteSurfaceCoordinator extends PaletteFilterHostOperations {
  public PaletteSurfaceCoordinator(EditorUiPluginResourceRegistry resources) {
    super(resources);
  }
}
