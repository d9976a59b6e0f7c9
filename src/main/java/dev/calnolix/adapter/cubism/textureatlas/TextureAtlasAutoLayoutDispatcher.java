/*
 * Decides, on each automatic atlas layout the editor starts, whether a plugin algorithm does the
 * work. The callback reads the current selection and looks the algorithm up in the registry. It
 * then takes the layout service's current snapshot and has the algorithm's planner build a plan
 * from the snapshot's items and constraints. Finally it applies that plan to the snapshot's
 * target. Only a plan the service reports as applied returns true; every earlier exit returns
 * false.
 */
package dev.calnolix.adapter.cubism.textureatlas;

import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.runtime.log.RuntimeDiagnostics;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutAlgorithm;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutApplyResult;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutPlan;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutSelection;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutService;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutSnapshot;

import java.util.Objects;
import java.util.Optional;
import java.util.function.BooleanSupplier;

/**
 * Runs the editor's automatic atlas layout with the selected plugin algorithm. The callback
 * answers whether the runtime handled the layout; false lets the editor run its own, which is
 * also what happens for the native selection, an algorithm no longer registered, or any failure.
 */
public final class TextureAtlasAutoLayoutDispatcher {
    private static final String DIAGNOSTIC = "texture-atlas";

    private final RuntimeTextureAtlasLayoutAlgorithmRegistry algorithms;
    private final TextureAtlasAutoLayoutSelection selection;
    private final TextureAtlasLayoutService layouts;

    public TextureAtlasAutoLayoutDispatcher(RuntimeTextureAtlasLayoutAlgorithmRegistry algorithms,
            TextureAtlasAutoLayoutSelection selection, TextureAtlasLayoutService layouts) {
        this.algorithms = Objects.requireNonNull(algorithms, "algorithms");
        this.selection = Objects.requireNonNull(selection, "selection");
        this.layouts = Objects.requireNonNull(layouts, "layouts");
    }

    /**
     * The supplier is a method reference, so each call reads the selection, registry and snapshot
     * afresh and nothing is kept between layouts.
     */
    public BooleanSupplier callback() {
        return this::dispatch;
    }

    private boolean dispatch() {
        TextureAtlasLayoutSelection selected = selection.current();
        if (selected.isNative()) {
            return false;
        }
        // A registry entry that is itself native counts as not registered here, so it takes the
        // same logged path as an unknown id.
        Optional<TextureAtlasLayoutAlgorithm> algorithm = algorithms.find(selected.algorithmId())
                .filter(found -> !found.isNative());
        if (algorithm.isEmpty()) {
            RuntimeDiagnostics.info(DIAGNOSTIC, "Selected atlas algorithm " + selected.algorithmId()
                    + " is not registered; the editor lays out the atlas");
            return false;
        }
        try {
            Optional<TextureAtlasLayoutSnapshot> snapshot = layouts.current();
            // No snapshot means there is nothing to lay out; this returns false without logging.
            if (snapshot.isEmpty()) {
                return false;
            }
            TextureAtlasLayoutSnapshot current = snapshot.get();
            // Parallel planning needs both the selection's request and the algorithm's support; a
            // selection asking for parallel with an algorithm whose parallelPlanning() is false
            // plans sequentially.
            boolean parallel = selected.parallel() && algorithm.get().parallelPlanning();
            TextureAtlasLayoutPlan plan = algorithm.get().planner()
                    .plan(current.items(), current.constraints(), parallel);
            TextureAtlasLayoutApplyResult result = layouts.apply(current.target(), plan);
            // A present status marks the plan as applied. Without one the result is expected to
            // carry a failure code; if it has none, orElseThrow throws inside the try, and the
            // catch below logs it as a failure.
            if (result.status().isPresent()) {
                return true;
            }
            RuntimeDiagnostics.warn(DIAGNOSTIC, "Atlas algorithm " + algorithm.get().id() + " was refused: "
                    + result.failureCode().orElseThrow() + " " + result.message().orElse(""));
            return false;
        } catch (Throwable failure) {
            // Covers the planner, apply and the refusal logging alike. FatalErrors.rethrowIfFatal
            // sees each failure first, so whatever it rethrows leaves the callback; any other
            // failure is logged with its stack and gives false.
            FatalErrors.rethrowIfFatal(failure);
            RuntimeDiagnostics.error(DIAGNOSTIC, "Atlas algorithm " + algorithm.get().id()
                    + " failed; the editor lays out the atlas", failure);
            return false;
        }
    }
}
