package dev.calnolix.adapter.cubism.textureatlas;

import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutPlan;

import java.util.Optional;

/**
 * Abstraction over CubismEditor's texture atlas layout operation: captures the current authoring
 * state and applies a layout plan against an expected prior state.
 */
public interface TextureAtlasLayoutProvider {

    /**
     * Empty when no authoring state can be captured, so callers must handle the absent case before
     * building a plan.
     */
    Optional<TextureAtlasAuthoringState> current();

    /**
     * expectedBefore is the prior state the plan was built against; the outcome distinguishes
     * applied, unchanged and rejected.
     */
    ApplyOutcome apply(TextureAtlasAuthoringState expectedBefore, TextureAtlasLayoutPlan plan);

    enum ApplyOutcome {
        APPLIED, NO_CHANGE, REJECTED
    }
}
