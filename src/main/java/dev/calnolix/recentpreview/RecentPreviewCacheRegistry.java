/*
 * Holds at most one deletion provider, with an optional replay handler, behind a single monitor.
 * provide installs or replaces the provider and returns a Registration tied to that registration's
 * generation. delete and requestReplay take a snapshot of the provider under the monitor and then
 * call plugin code outside it, turning synchronous exceptions into failed stages. close is
 * permanent and makes later provide calls throw.
 */
package dev.calnolix.recentpreview;

import dev.calnolix.sdk.cubism.recentfile.RecentFileId;
import dev.calnolix.sdk.cubism.recentpreview.RecentPreviewCacheService;
import dev.calnolix.sdk.plugin.Registration;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/** Owns the single current deletion provider and dispatches to it without
 * holding a monitor while plugin code runs.
 */
public final class RecentPreviewCacheRegistry {
    private final Object monitor = new Object();
    private Provider provider;
    /**
     * Incremented on every successful provide, so a stale Registration cannot remove a newer
     * provider. For example, an owner registers (generation 1) and re-registers (generation 2);
     * closing the first Registration leaves generation 2 in place.
     */
    private long generation;
    private boolean closed;

    public Registration provide(
            String ownerPluginId,
            RecentPreviewCacheService.DeletionHandler handler
    ) {
        return provide(ownerPluginId, handler, null);
    }

    public Registration provide(
            String ownerPluginId,
            RecentPreviewCacheService.DeletionHandler deletionHandler,
            RecentPreviewCacheService.ReplayHandler replayHandler
    ) {
        Objects.requireNonNull(ownerPluginId, "ownerPluginId");
        Objects.requireNonNull(deletionHandler, "deletionHandler");
        final long registrationGeneration;
        synchronized (monitor) {
            if (closed) {
                throw new IllegalStateException(
                        "recent preview cache registry is closed");
            }
            // The same owner may replace its own provider, while another owner is refused until
            // the current one unregisters.
            if (provider != null
                    && !provider.ownerPluginId().equals(ownerPluginId)) {
                throw new IllegalStateException(
                        "A recent preview cache provider is already registered");
            }
            registrationGeneration = ++generation;
            provider = new Provider(
                    ownerPluginId,
                    deletionHandler,
                    replayHandler,
                    registrationGeneration);
        }
        // Repeated calls, or calls after close, find no matching provider and do nothing.
        return () -> {
            synchronized (monitor) {
                if (provider != null
                        && provider.generation() == registrationGeneration) {
                    provider = null;
                }
            }
        };
    }

    public CompletionStage<Boolean> delete(RecentFileId id) {
        Objects.requireNonNull(id, "id");
        final Provider current;
        synchronized (monitor) {
            current = provider;
        }
        // No provider counts as "not deleted" rather than an error.
        if (current == null) {
            return CompletableFuture.completedStage(false);
        }
        try {
            return current.deletionHandler().delete(id);
        } catch (RuntimeException failure) {
            return CompletableFuture.failedStage(failure);
        }
    }

    /**
     * Asks the current provider to replay, if it has a replay handler.
     * A missing provider or handler is treated as complete.
     */
    public CompletionStage<Void> requestReplay() {
        final Provider current;
        synchronized (monitor) {
            current = provider;
        }
        if (current == null || current.replayHandler() == null) {
            return CompletableFuture.completedStage(null);
        }
        try {
            CompletionStage<Void> stage = current.replayHandler().replay();
            // A handler that returns null is normalised to an already-completed stage so callers
            // can chain safely.
            return stage == null
                    ? CompletableFuture.completedStage(null)
                    : stage;
        } catch (RuntimeException failure) {
            return CompletableFuture.failedStage(failure);
        }
    }

    public void close() {
        synchronized (monitor) {
            // Registrations issued before close become no-ops, and delete then returns false.
            closed = true;
            provider = null;
        }
    }

    private record Provider(
            String ownerPluginId,
            RecentPreviewCacheService.DeletionHandler deletionHandler,
            RecentPreviewCacheService.ReplayHandler replayHandler,
            long generation
    ) {
    }
}
