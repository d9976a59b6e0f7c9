/*
 * Fans out editor-object changes to plugin hooks held in three PluginHookTables. Semantic relays
 * native edits decoded from the editor's history, and DeformerLifecycle performs a grid write and
 * then reports it. Both inner classes share the outer tables and the closed flag. Registration and
 * unregistration always touch all three tables together, and close sets closed before closing the
 * tables.
 */
package dev.calnolix.adapter.cubism.lifecycle;

import dev.calnolix.core.event.PluginEventOwnerKey;
import dev.calnolix.sdk.cubism.history.HistoryEntryDetail;
import dev.calnolix.sdk.cubism.model.WarpDeformer;
import dev.calnolix.sdk.cubism.model.WarpGrid;
import dev.calnolix.sdk.plugin.CalnolixPlugin;
import dev.calnolix.sdk.plugin.PluginLogger;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Reports changes to the active model's objects: edits the user made in the editor as the native
 * edit ingress decodes them ({@code onEditStarted(String)}, {@code onEditObserved(HistoryEntryDetail)})
 * and deformer writes made through the runtime ({@code onWarpGridReplaced(WarpDeformer, WarpGrid)}).
 */
public final class EditorObjectLifecycleCoordinator implements AutoCloseable {
    /**
     * Each table is built from a hook name and its parameter types, which the plugins' hook
     * methods must match.
     */
    private final PluginHookTable editStartedHooks = new PluginHookTable("onEditStarted", String.class);
    private final PluginHookTable editObservedHooks =
            new PluginHookTable("onEditObserved", HistoryEntryDetail.class);
    private final PluginHookTable gridReplacedHooks =
            new PluginHookTable("onWarpGridReplaced", WarpDeformer.class, WarpGrid.class);
    /**
     * Single instances handed out by the accessors; their private constructors leave creation to
     * this class.
     */
    private final Semantic semantic = new Semantic();
    private final DeformerLifecycle deformer = new DeformerLifecycle();
    /**
     * Volatile so publishers on other threads see close.
     */
    private volatile boolean closed;

    public Semantic semantic() {
        return semantic;
    }

    public DeformerLifecycle deformer() {
        return deformer;
    }

    /** Native edits the editor made, as decoded from its history. */
    public final class Semantic {
        private Semantic() {
        }

        /** A native edit began under this label. */
        public void publishObservedStart(String label) {
            Objects.requireNonNull(label, "label");
            // After close the label is dropped without dispatch.
            if (!closed) {
                editStartedHooks.dispatch(label);
            }
        }

        /** A native edit completed with this decoded detail. */
        public void publishObserved(HistoryEntryDetail detail) {
            Objects.requireNonNull(detail, "detail");
            if (!closed) {
                editObservedHooks.dispatch(detail);
            }
        }
    }

    /** Deformer writes the runtime makes on behalf of plugins. */
    public final class DeformerLifecycle {
        private DeformerLifecycle() {
        }

        /**
         * Writes the grid, then reports the replacement. A write that throws reports nothing.
         */
        public void replaceGrid(WarpDeformer target, WarpGrid grid, Consumer<WarpGrid> write) {
            Objects.requireNonNull(target, "target");
            Objects.requireNonNull(grid, "grid");
            // Null target or grid fails before the write; the write itself still runs after close,
            // only the report is skipped then.
            Objects.requireNonNull(write, "write").accept(grid);
            if (!closed) {
                gridReplacedHooks.dispatch(target, grid);
            }
        }
    }

    /**
     * All three tables get the same owner, so unregisterHooks with that owner clears every hook
     * the plugin had here.
     */
    void registerHooks(PluginEventOwnerKey owner, List<? extends CalnolixPlugin> entrypoints, PluginLogger logger) {
        editStartedHooks.register(owner, entrypoints, logger);
        editObservedHooks.register(owner, entrypoints, logger);
        gridReplacedHooks.register(owner, entrypoints, logger);
    }

    void unregisterHooks(PluginEventOwnerKey owner) {
        editStartedHooks.unregister(owner);
        editObservedHooks.unregister(owner);
        gridReplacedHooks.unregister(owner);
    }

    @Override
    public void close() {
        // Set before the tables close so a concurrent publish sees closed and stops dispatching.
        closed = true;
        editStartedHooks.close();
        editObservedHooks.close();
        gridReplacedHooks.close();
    }
}
