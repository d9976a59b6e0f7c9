/*
 * Bundles an undo label with parallel target and layout lists. Both lists are copied, and
 * List.copyOf also rejects null entries. A size mismatch is refused, so the layout at each index
 * pairs with the target at that index.
 */
package dev.calnolix.automesh;

import java.util.List;
import java.util.Objects;

/** One mesh write: an undo label and exactly one layout per target. */
public record AutoMeshWrite<T extends AutoMeshTarget>(
    String undoLabel,
    List<T> targets,
    List<AutoMeshWriteLayout> layouts
) {
  public AutoMeshWrite {
    undoLabel = Objects.requireNonNull(undoLabel, "undoLabel");
    targets = List.copyOf(Objects.requireNonNull(targets, "targets"));
    layouts = List.copyOf(Objects.requireNonNull(layouts, "layouts"));
    if (targets.size() != layouts.size()) {
      throw new IllegalArgumentException("every resolved target needs exactly one layout");
    }
  }
}
