/*
 * Gives a plugin file access mediated by grants and the user. request asks the grant source and,
 * if it gives no target, the chooser. A chosen path becomes a Handle registered in handles.
 * readBytesBounded and writeBytesAtomicBounded run on a single-thread lane and act only through a
 * registered, active handle of the matching mode. The handles list is also the monitor for the
 * closed flag and for every handle state change. close flips the flag, revokes the open handles
 * and shuts the lane down.
 */
package dev.calnolix.userfile;

import dev.calnolix.core.io.DurableFile;
import dev.calnolix.runtime.exec.RuntimeThreads;
import dev.calnolix.sdk.ui.UserFileAccessService;
import dev.calnolix.sdk.ui.UserFileError;
import dev.calnolix.sdk.ui.UserFileHandle;
import dev.calnolix.sdk.ui.UserFileHandleState;
import dev.calnolix.sdk.ui.UserFileLifetime;
import dev.calnolix.sdk.ui.UserFileMode;
import dev.calnolix.sdk.ui.UserFileReadResult;
import dev.calnolix.sdk.ui.UserFileRequest;
import dev.calnolix.sdk.ui.UserFileRequestResult;
import dev.calnolix.sdk.ui.UserFileRequestStatus;
import dev.calnolix.sdk.ui.UserFileWriteResult;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * One plugin's access to files the user chose. A request is first offered to the grant source,
 * then to the user through the chooser; the plugin only ever reaches the chosen file through the
 * returned handle, in the handle's mode. A one-operation handle closes after its first read or
 * write; every handle ends when the service closes. File work runs on one background thread.
 */
public final class RuntimeUserFileAccessService implements UserFileAccessService, AutoCloseable {

    /** Asks the user for a file; empty when the user cancelled. */
    @FunctionalInterface
    public interface Chooser {
        /**
         * The stage may also complete exceptionally; request then reports UNAVAILABLE.
         */
        CompletionStage<Optional<Path>> choose(UserFileRequest request);
    }

    private final UserFileGrantSource grants;
    private final Chooser chooser;
    private final ExecutorService io;
    /**
     * Guarded by synchronizing on the list itself, which also guards closed and each Handle's
     * state transitions.
     */
    private final List<Handle> handles = new ArrayList<>();
    private boolean closed;

    public RuntimeUserFileAccessService(UserFileGrantSource grants, Chooser chooser) {
        this.grants = Objects.requireNonNull(grants, "grants");
        this.chooser = Objects.requireNonNull(chooser, "chooser");
        // One serial lane runs all file work, so reads and writes for this service run one at a
        // time in submission order.
        this.io = RuntimeThreads.serialLane(
                RuntimeThreads.daemonThreadsWithFixedName(RuntimeThreads.THREAD_NAME_PREFIX + "-user-files"));
    }

    /** The editor-parented Swing file chooser. */
    public static Chooser swingChooser() {
        // The dialog is built and shown on the Swing event thread. The returned future completes
        // from there, with a runtime failure passed on as an exceptional completion.
        return request -> {
            CompletableFuture<Optional<Path>> chosen = new CompletableFuture<>();
            SwingUtilities.invokeLater(() -> {
                try {
                    chosen.complete(showChooser(request));
                } catch (RuntimeException failure) {
                    chosen.completeExceptionally(failure);
                }
            });
            return chosen;
        };
    }

    @Override
    public CompletionStage<UserFileRequestResult> request(UserFileRequest request) {
        Objects.requireNonNull(request, "request");
        if (isClosed()) {
            return CompletableFuture.completedFuture(UserFileRequestResult.of(UserFileRequestStatus.UNAVAILABLE));
        }
        // A grant with a target skips the chooser entirely; otherwise the user is asked.
        return grants.grant(request)
                .thenCompose(decision -> decision.target().isPresent()
                        ? CompletableFuture.completedFuture(decision.target())
                        : chooser.choose(request))
                .thenApply(target -> target
                        .map(path -> open(request, path))
                        .orElseGet(() -> UserFileRequestResult.of(UserFileRequestStatus.CANCELED)))
                .exceptionally(failure -> UserFileRequestResult.of(UserFileRequestStatus.UNAVAILABLE));
    }

    @Override
    public CompletionStage<UserFileReadResult<byte[]>> readBytesBounded(UserFileHandle handle, long maxBytes) {
        Objects.requireNonNull(handle, "handle");
        // The cap keeps the cast to int below the largest array size the JVM reliably allocates.
        if (maxBytes < 0 || maxBytes > Integer.MAX_VALUE - 8) {
            throw new IllegalArgumentException("maxBytes out of range: " + maxBytes);
        }
        return onIo(() -> {
            // The handle is checked on the I/O thread, so a close or revoke between submission and
            // execution yields HANDLE_INACTIVE.
            Handle own = active(handle, UserFileMode.READ);
            if (own == null) {
                return UserFileReadResult.failed(inactive());
            }
            try (InputStream in = Files.newInputStream(own.path, LinkOption.NOFOLLOW_LINKS)) {
                byte[] bytes = in.readNBytes((int) maxBytes);
                // Reading one more byte detects a longer file. With maxBytes 4, a 10-byte file
                // gives 4 bytes and truncated true; a 4-byte file gives false. With maxBytes 0,
                // any non-empty file is truncated.
                boolean truncated = in.read() >= 0;
                return UserFileReadResult.read(bytes, truncated);
            } catch (NoSuchFileException missing) {
                return UserFileReadResult.failed(new UserFileError(UserFileError.Code.NOT_FOUND, "the file no longer exists"));
            } catch (IOException failure) {
                return UserFileReadResult.failed(new UserFileError(UserFileError.Code.IO_ERROR, String.valueOf(failure.getMessage())));
            } finally {
                // A one-operation handle ends even when the read failed.
                own.afterOperation();
            }
        }, UserFileReadResult.failed(unavailable()));
    }

    @Override
    public CompletionStage<UserFileWriteResult> writeBytesAtomicBounded(UserFileHandle handle, byte[] bytes, long maxBytes) {
        Objects.requireNonNull(handle, "handle");
        Objects.requireNonNull(bytes, "bytes");
        // Copied before queuing, so the caller changing its array afterwards cannot change what
        // gets written.
        byte[] copy = bytes.clone();
        return onIo(() -> {
            Handle own = active(handle, UserFileMode.WRITE);
            if (own == null) {
                return UserFileWriteResult.failed(inactive());
            }
            try {
                // The size check sits inside the try, so a refused oversized write still uses up a
                // one-operation handle.
                if (copy.length > maxBytes) {
                    return UserFileWriteResult.failed(new UserFileError(UserFileError.Code.TOO_LARGE,
                            copy.length + " bytes exceed the limit of " + maxBytes));
                }
                // DurableFile replaces the file as a whole, so the user's file is not left
                // half-written by a failure.
                DurableFile.at(own.path).replace(copy);
                return UserFileWriteResult.ok();
            } catch (IOException failure) {
                return UserFileWriteResult.failed(new UserFileError(UserFileError.Code.IO_ERROR, String.valueOf(failure.getMessage())));
            } finally {
                own.afterOperation();
            }
        }, UserFileWriteResult.failed(unavailable()));
    }

    @Override
    public boolean isAvailable() {
        return !isClosed();
    }

    /** Revokes every handle and stops the file thread. */
    @Override
    public void close() {
        List<Handle> open;
        // Setting closed under the same lock that open uses means no handle can be added after
        // this snapshot.
        synchronized (handles) {
            closed = true;
            open = new ArrayList<>(handles);
        }
        // Revoking outside the lock is fine because each revoke takes the lock itself. Handles
        // removed meanwhile just end a second time, which end ignores.
        open.forEach(Handle::revoke);
        // shutdown lets queued tasks finish, but they find their handles revoked. Later
        // submissions are rejected and onIo returns the refused result.
        io.shutdown();
    }

    private boolean isClosed() {
        synchronized (handles) {
            return closed;
        }
    }

    private UserFileRequestResult open(UserFileRequest request, Path path) {
        Handle handle = new Handle(path.toAbsolutePath().normalize(), request.mode(), request.lifetime());
        synchronized (handles) {
            // Rechecked because close may have run while the grant source or chooser was pending.
            if (closed) {
                return UserFileRequestResult.of(UserFileRequestStatus.UNAVAILABLE);
            }
            handles.add(handle);
        }
        return UserFileRequestResult.granted(handle);
    }

    private Handle active(UserFileHandle handle, UserFileMode mode) {
        synchronized (handles) {
            // The handle must be this service's own, still registered, ACTIVE and in the requested
            // mode. A READ handle therefore cannot write, and the reverse is refused too.
            return handle instanceof Handle own && handles.contains(own)
                    && own.state() == UserFileHandleState.ACTIVE && own.mode == mode ? own : null;
        }
    }

    private <T> CompletionStage<T> onIo(java.util.function.Supplier<T> work, T refused) {
        try {
            // Once the lane is shut down, submission throws RejectedExecutionException, which is
            // turned into the UNAVAILABLE result.
            return CompletableFuture.supplyAsync(work, io);
        } catch (RejectedExecutionException closedLane) {
            return CompletableFuture.completedFuture(refused);
        }
    }

    private static UserFileError inactive() {
        return new UserFileError(UserFileError.Code.HANDLE_INACTIVE, "the file handle is not active for this operation");
    }

    private static UserFileError unavailable() {
        return new UserFileError(UserFileError.Code.UNAVAILABLE, "user file access is closed");
    }

    private static Optional<Path> showChooser(UserFileRequest request) {
        JFileChooser dialog = new JFileChooser();
        dialog.setDialogTitle(request.title());
        if (!request.allowedExtensions().isEmpty()) {
            dialog.setFileFilter(new FileNameExtensionFilter(String.join(", ", request.allowedExtensions()),
                    request.allowedExtensions().toArray(String[]::new)));
            dialog.setAcceptAllFileFilterUsed(false);
        }
        Frame parent = null;
        // The first showing frame parents the dialog. With none, parent stays null and Swing
        // centres the dialog on the screen.
        for (Frame frame : Frame.getFrames()) {
            if (frame.isShowing()) {
                parent = frame;
                break;
            }
        }
        int answer = request.mode() == UserFileMode.WRITE ? dialog.showSaveDialog(parent) : dialog.showOpenDialog(parent);
        if (answer != JFileChooser.APPROVE_OPTION || dialog.getSelectedFile() == null) {
            return Optional.empty();
        }
        File chosen = dialog.getSelectedFile();
        String name = chosen.getName().toLowerCase(Locale.ROOT);
        // The extension test ignores case, so "report.CSV" satisfies csv and keeps its name.
        // "report" becomes "report.csv".
        if (request.mode() == UserFileMode.WRITE && !request.allowedExtensions().isEmpty()
                && request.allowedExtensions().stream().noneMatch(extension ->
                name.endsWith("." + extension.toLowerCase(Locale.ROOT)))) {
            // A save without one of the allowed extensions gets the first one appended.
            return Optional.of(new File(chosen.getParentFile(), chosen.getName() + "."
                    + request.allowedExtensions().get(0)).toPath());
        }
        return Optional.of(chosen.toPath());
    }

    /** A granted file. */
    private final class Handle implements UserFileHandle {
        private final Path path;
        private final UserFileMode mode;
        private final UserFileLifetime lifetime;
        /**
         * Volatile so state() can be read without the lock; writes happen only inside end, under
         * the handles lock.
         */
        private volatile UserFileHandleState state = UserFileHandleState.ACTIVE;

        private Handle(Path path, UserFileMode mode, UserFileLifetime lifetime) {
            this.path = path;
            this.mode = mode;
            this.lifetime = lifetime;
        }

        @Override
        public String displayName() {
            Path name = path.getFileName();
            return name == null ? path.toString() : name.toString();
        }

        @Override
        public UserFileMode mode() {
            return mode;
        }

        @Override
        public UserFileLifetime lifetime() {
            return lifetime;
        }

        @Override
        public UserFileHandleState state() {
            return state;
        }

        @Override
        public void revoke() {
            end(UserFileHandleState.REVOKED);
        }

        @Override
        public void close() {
            end(UserFileHandleState.CLOSED);
        }

        /**
         * Lasting handles stay active after an operation; only ONE_OPERATION ones close.
         */
        private void afterOperation() {
            if (lifetime == UserFileLifetime.ONE_OPERATION) {
                close();
            }
        }

        /**
         * Only the first ending is kept: closing a revoked handle leaves it REVOKED. The handle is
         * removed from the list either way.
         */
        private void end(UserFileHandleState ending) {
            synchronized (handles) {
                if (state == UserFileHandleState.ACTIVE) {
                    state = ending;
                }
                handles.remove(this);
            }
        }
    }
}
