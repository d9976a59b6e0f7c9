package dev.calnolix.sdk.ui.workspace.layout;

import java.util.List;

/// A dock area holding palettes as tabs.
///
/// @param paletteIds palette ids in tab order
public record PaletteDock(List<String> paletteIds) implements DockComponent {
    public PaletteDock {
        paletteIds = List.copyOf(paletteIds);
    }
}
