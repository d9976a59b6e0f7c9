/*
 * Declares the scene table's availability flag and the value records that describe its changes: a
 * header click, a new item order and a full snapshot of columns and items. A running editor keeps
 * the default true, and runtimes without one get the Unavailable singleton, which reports false.
 * The records copy their lists with List.copyOf, so they are immutable and reject null lists or
 * elements.
 */
package dev.calnolix.sdk.ui.table;

import java.util.List;
import java.util.Objects;

/**
 * The editor's scene table. The events of its changes are {@link SceneTableHeaderClickEvent},
 * {@link SceneTableItemOrderEvent} and {@link SceneTableSnapshotEvent}; nothing in the runtime
 * publishes them, as no host slice reads the table's changes.
 */
public interface SceneTableService {
    /**
     * @return whether the service is backed by a running editor
     */
    default boolean isAvailable() {
        return true;
    }

    /**
     * @return the service of a runtime without an editor
     */
    static SceneTableService unavailable() {
        return Unavailable.INSTANCE;
    }

    /**
     * A click on a column header.
     *
     * @param columnIndex index of the column, from 0
     * @param columnId    id of the column
     */
    record HeaderClick(int columnIndex, String columnId) {
        public HeaderClick {
            // Column indexes start at 0, so 0 is accepted and -1 is rejected.
            if (columnIndex < 0) {
                throw new IllegalArgumentException("columnIndex must not be negative");
            }
            Objects.requireNonNull(columnId, "columnId");
        }
    }

    /**
     * The items in their new order.
     *
     * @param itemIds item ids, top to bottom
     */
    record ItemOrderChanged(List<String> itemIds) {
        public ItemOrderChanged {
            // An empty list is accepted and describes a table with no items.
            itemIds = List.copyOf(itemIds);
        }
    }

    /**
     * The table's columns and items.
     *
     * @param columnIds column ids, left to right
     * @param itemIds   item ids, top to bottom
     */
    record TableSnapshot(List<String> columnIds, List<String> itemIds) {
        public TableSnapshot {
            columnIds = List.copyOf(columnIds);
            itemIds = List.copyOf(itemIds);
        }
    }

    /** The service without an editor. */
    enum Unavailable implements SceneTableService {
        INSTANCE;

        @Override
        public boolean isAvailable() {
            return false;
        }
    }
}
