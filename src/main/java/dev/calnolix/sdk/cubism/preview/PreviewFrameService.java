package dev.calnolix.sdk.cubism.preview;

import dev.calnolix.sdk.CubismEditor;

import java.util.Optional;

/** Resolves the rendering preview surface currently bound to its panel. */
@CubismEditor
public interface PreviewFrameService {

    /** @return The focused rendering preview frame source. */
    Optional<PreviewFrameSource> focused();

    /** @return Whether the host exposes this service. */
    default boolean isAvailable() {
        return true;
    }

    /** Returns a service for hosts that do not expose rendering preview capture. */
    static PreviewFrameService unavailable() {
        // Always the single shared constant, so every host without capture gets the same instance.
        return Unavailable.INSTANCE;
    }

    /** Immutable unavailable service. */
    enum Unavailable implements PreviewFrameService {
        /** The unavailable service instance. */
        INSTANCE;

        @Override
        public boolean isAvailable() {
            return false;
        }

        @Override
        public Optional<PreviewFrameSource> focused() {
            // Empty here, so callers cannot tell an unavailable service from no focused preview
            // without isAvailable.
            return Optional.empty();
        }
    }
}
