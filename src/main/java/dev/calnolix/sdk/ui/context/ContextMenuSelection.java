/*
 * Lists the kind and id of each object under an opened context menu.
 */
package dev.calnolix.sdk.ui.context;

import java.util.List;
import java.util.Objects;

/**
 * The objects a context menu was opened on.
 */
public record ContextMenuSelection(List<Item> items) {
    public ContextMenuSelection {
        // Immutable copy; an empty selection is allowed, and a null item throws.
        items = List.copyOf(items);
    }

    /** One selected object. */
    public record Item(ContextMenuRegistry.ObjectKind kind, String id) {
        public Item {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(id, "id");
        }
    }
}
