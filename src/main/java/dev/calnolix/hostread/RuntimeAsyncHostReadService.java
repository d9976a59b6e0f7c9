package dev.calnolix.hostread;

import dev.calnolix.sdk.hostread.AsyncHostReadErrorCode;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * One plugin's asynchronous reads of the project workspace, run on the shared host-read lane.
 * A read the lane refuses or drops, or that fails, completes as {@link AsyncHostReadErrorCode#CAPABILITY_UNAVAILABLE};
 * after {@link #close()} every read does.
 */
public final class RuntimeAsyncHostReadService implements AutoCloseable {

    private final SharedAsyncHostReadLane lane;
    private final ProjectWorkspaceHostReadSource source;
    private volatile boolean closed;

    public RuntimeAsyncHostReadService(SharedAsyncHostReadLane lane, ProjectWorkspaceHostReadSource source) {
        this.lane = Objects.requireNonNull(lane, "lane");
        this.source = Objects.requireNonNull(source, "source");
    }

    /** Reads the project workspace off the caller's thread. */
    public CompletionStage<ProjectWorkspaceHostReadResult> projectWorkspace() {
        CompletableFuture<ProjectWorkspaceHostReadResult> result = new CompletableFuture<>();
        if (closed || !lane.offer(() -> {
            try {
                result.complete(closed ? unavailable() : source.read());
            } catch (RuntimeException failure) {
                result.complete(unavailable());
            }
        }, () -> result.complete(unavailable()))) {
            result.complete(unavailable());
        }
        return result;
    }

    @Override
    public void close() {
        closed = true;
    }

    private static ProjectWorkspaceHostReadResult unavailable() {
        return ProjectWorkspaceHostReadResult.failed(AsyncHostReadErrorCode.CAPABILITY_UNAVAILABLE);
    }
}
