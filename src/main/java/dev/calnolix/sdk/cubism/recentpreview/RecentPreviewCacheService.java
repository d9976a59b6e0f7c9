package dev.calnolix.sdk.cubism.recentpreview;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.recentfile.RecentFileId;
import dev.calnolix.sdk.plugin.Registration;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/** Declares support for recent preview cached bytes without exposing their storage location. */
@CubismEditor
public interface RecentPreviewCacheService {

    /**
     * Deletes cached bytes owned by the requested session-local recent-file identifier.
     *
     * @param id Session-local recent-file identifier.
     * @return Completion with {@code true} when an owned cache file was removed.
     */
    CompletionStage<Boolean> delete(RecentFileId id);

    /**
     * Registers only the optional cache-deletion capability.
     *
     * @param deletionHandler Handler for cached-byte pruning requests.
     * @return Registration removing deletion support.
     */
    Registration provide(DeletionHandler deletionHandler);

    /**
     * Registers cache-deletion support; by default the replay handler is only checked for null.
     *
     * @param deletionHandler Handler for cached-byte pruning requests.
     * @param replayHandler Handler for queued recent-preview replay requests.
     * @return Registration removing the optional capabilities.
     */
    default Registration provide(DeletionHandler deletionHandler, ReplayHandler replayHandler) {
        // The replay handler is only null-checked. The delegated registration covers deletion
        // alone, so replay support requires an override.
        Objects.requireNonNull(replayHandler, "replayHandler");
        return provide(deletionHandler);
    }

    /**
     * Requests current recent-preview cache replay when supported.
     *
     * @return Completion resolved after replay dispatch.
     */
    default CompletionStage<Void> requestReplay() {
        // Completes immediately with null and dispatches nothing, unless a host overrides it.
        return CompletableFuture.completedStage(null);
    }

    /** @return Whether the host exposes this service. */
    default boolean isAvailable() {
        return true;
    }

    /** Returns a service for hosts that do not expose recent preview cache capabilities. */
    static RecentPreviewCacheService unavailable() {
        return Unavailable.INSTANCE;
    }

    /** Host cache-deletion callback. */
    @FunctionalInterface
    interface DeletionHandler {

        /**
         * @param id Session-local recent-file identifier whose cached bytes are pruned.
         * @return Completion with {@code true} when an owned cache file was removed.
         */
        CompletionStage<Boolean> delete(RecentFileId id);
    }

    /** Host cache-replay callback. */
    @FunctionalInterface
    interface ReplayHandler {

        /** @return Completion resolved after queued preview replay dispatch. */
        CompletionStage<Void> replay();
    }

    /** Immutable unavailable service. */
    enum Unavailable implements RecentPreviewCacheService {
        /** The unavailable service instance. */
        INSTANCE;

        @Override
        public boolean isAvailable() {
            return false;
        }

        @Override
        public CompletionStage<Boolean> delete(RecentFileId id) {
            // A null id throws NullPointerException before the unsupported error, so argument
            // errors surface first.
            Objects.requireNonNull(id, "id");
            throw new UnsupportedOperationException("recent preview cache service is not available");
        }

        @Override
        public Registration provide(DeletionHandler handler) {
            // Throws synchronously instead of returning a registration, so there is nothing for
            // the caller to close.
            throw new UnsupportedOperationException("recent preview cache service is not available");
        }

        @Override
        public Registration provide(DeletionHandler deletionHandler, ReplayHandler replayHandler) {
            // Overridden so the two-argument form throws directly rather than delegating. Neither
            // handler is null-checked first.
            throw new UnsupportedOperationException("recent preview cache service is not available");
        }

        @Override
        public CompletionStage<Void> requestReplay() {
            // Throws instead of inheriting the completed default stage, so callers should check
            // isAvailable before requesting replay.
            throw new UnsupportedOperationException("recent preview cache service is not available");
        }
    }
}
