/*
 * Gives plugins the open atlas as a snapshot and applies a planned layout back through the
 * snapshot's target. Hosts without the feature hand out the Unavailable constant. It reports no
 * atlas and answers every apply with a CAPABILITY_UNAVAILABLE failure instead of throwing.
 */
package dev.calnolix.sdk.cubism.textureatlas;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;
import java.util.Optional;

/** Reads the open atlas and applies planned layouts to it. */
@CubismEditor
public interface TextureAtlasLayoutService {

    /** Returns the open atlas; empty when none is open. */
    Optional<TextureAtlasLayoutSnapshot> current();

    /** Applies a plan to the atlas the target came from. Failures are reported, not thrown. */
    TextureAtlasLayoutApplyResult apply(TextureAtlasLayoutTarget target, TextureAtlasLayoutPlan plan);

    /** Missing or unauthorized services must return false. */
    default boolean isAvailable() {
        return true;
    }

    static TextureAtlasLayoutService unavailable() {
        return Unavailable.INSTANCE;
    }

    /** Shared unavailable service: no atlas, and every apply fails as unavailable. */
    enum Unavailable implements TextureAtlasLayoutService {
        INSTANCE;

        @Override
        public Optional<TextureAtlasLayoutSnapshot> current() {
            return Optional.empty();
        }

        @Override
        public TextureAtlasLayoutApplyResult apply(TextureAtlasLayoutTarget target, TextureAtlasLayoutPlan plan) {
            // The arguments are still checked, so a null target or plan throws rather than getting
            // the failure result.
            Objects.requireNonNull(target, "target");
            Objects.requireNonNull(plan, "plan");
            return TextureAtlasLayoutApplyResult.failed(TextureAtlasLayoutFailureCode.CAPABILITY_UNAVAILABLE,
                    "texture atlas layout service is not available");
        }

        @Override
        public boolean isAvailable() {
            return false;
        }
    }
}
