/*
 * Mediates file access for plugins. request shows a chooser and yields a result that may carry a
 * UserFileHandle, and later reads and writes pass that handle back so the host resolves the path.
 * Every operation returns a CompletionStage that carries a result record instead of throwing for
 * ordinary failures. The Unavailable singleton serves runtimes without a UI and completes every
 * call at once with an UNAVAILABLE status or error.
 */
package dev.calnolix.sdk.ui;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Files the user picks for the plugin. The plugin never sees a path, only a {@link UserFileHandle}
 * it reads or writes through this service.
 */
public interface UserFileAccessService {
    /**
     * Shows the chooser.
     *
     * @return the outcome, with a handle when granted
     */
    CompletionStage<UserFileRequestResult> request(UserFileRequest request);

    /**
     * Reads at most {@code maxBytes}; a longer file yields its leading bytes marked truncated.
     *
     * @param handle READ handle
     * @return the bytes read, or the error
     */
    CompletionStage<UserFileReadResult<byte[]>> readBytesBounded(UserFileHandle handle, long maxBytes);

    /**
     * Same as {@link #readBytesBounded(UserFileHandle, long)}.
     */
    default CompletionStage<UserFileReadResult<byte[]>> readBytes(final UserFileHandle handle, final long maxBytes) {
        // Pure alias that delegates unchanged, so overriding readBytesBounded changes both
        // methods.
        return readBytesBounded(handle, maxBytes);
    }

    /**
     * Replaces the file atomically, refusing content larger than {@code maxBytes}.
     *
     * @param handle WRITE handle
     * @return whether the file was written, or the error
     */
    CompletionStage<UserFileWriteResult> writeBytesAtomicBounded(UserFileHandle handle, byte[] bytes, long maxBytes);

    /**
     * @return whether a chooser can be shown
     */
    default boolean isAvailable() {
        return true;
    }

    /**
     * @return service of a runtime without a UI: every request is UNAVAILABLE
     */
    static UserFileAccessService unavailable() {
        // Always the shared enum constant.
        return Unavailable.INSTANCE;
    }

    /** Service without a UI. */
    enum Unavailable implements UserFileAccessService {
        INSTANCE;

        /**
         * One shared error instance is reused for every failed read and write, since the record is
         * immutable.
         */
        private static final UserFileError ERROR =
                new UserFileError(UserFileError.Code.UNAVAILABLE, "user file access is not available");

        @Override
        public boolean isAvailable() {
            return false;
        }

        @Override
        public CompletionStage<UserFileRequestResult> request(final UserFileRequest request) {
            // Only request itself is checked; its fields were already validated by the
            // UserFileRequest constructor.
            Objects.requireNonNull(request, "request");
            // completedFuture returns a stage that is already done, so dependent stages run at
            // once; UNAVAILABLE goes through of(), which carries no handle, as
            // UserFileRequestResult requires.
            return CompletableFuture.completedFuture(UserFileRequestResult.of(UserFileRequestStatus.UNAVAILABLE));
        }

        @Override
        public CompletionStage<UserFileReadResult<byte[]>> readBytesBounded(final UserFileHandle handle,
                                                                          final long maxBytes) {
            Objects.requireNonNull(handle, "handle");
            // maxBytes is ignored; any handle, active or not, yields the same UNAVAILABLE error.
            return CompletableFuture.completedFuture(UserFileReadResult.failed(ERROR));
        }

        @Override
        public CompletionStage<UserFileWriteResult> writeBytesAtomicBounded(final UserFileHandle handle,
                                                                           final byte[] bytes, final long maxBytes) {
            Objects.requireNonNull(handle, "handle");
            Objects.requireNonNull(bytes, "bytes");
            // Null bytes are rejected first, so a bad argument surfaces as NullPointerException
            // rather than as a failed result.
            return CompletableFuture.completedFuture(UserFileWriteResult.failed(ERROR));
        }
    }
}
