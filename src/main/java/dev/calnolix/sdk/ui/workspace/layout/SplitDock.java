package dev.calnolix.sdk.ui.workspace.layout;

import java.util.List;
import java.util.Objects;

/// A dock area split into children side by side or one above the other.
///
/// @param orientation how the children are laid out
/// @param children    the children, left to right or top to bottom
public record SplitDock(Orientation orientation, List<DockComponent> children) implements DockComponent {
    public SplitDock {
        Objects.requireNonNull(orientation, "orientation");
        children = List.copyOf(children);
    }

    /// Layout direction of a split.
    public enum Orientation {
        HORIZONTAL,
        VERTICAL
    }
}
