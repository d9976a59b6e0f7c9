/*
 * Holds an exclusive operating-system lock on one lock file for as long as an updater transaction
 * runs. acquire creates the work folder and lock file when they are missing, while acquireFile
 * locks a file that must already exist. Both go through open, which closes the channel on every
 * failure path, so a caller only ever gets a lock together with the open channel that owns it.
 * close releases the lock and then always closes the channel, which suits try-with-resources.
 */
package dev.calnolix.update;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Objects;
import java.util.Set;

/**
 * An exclusive, non-blocking file lock held by one updater transaction: the helper program, the
 * startup health confirmation or a cache writer. A lock that is already held, by this or another
 * process, fails at once with an IOException; callers that want to wait retry.
 */
final class FrameworkUpdateLock implements AutoCloseable {
    static final String LOCK_FILE = "update.lock";

    private final FileChannel channel;
    private final FileLock lock;

    private FrameworkUpdateLock(FileChannel channel, FileLock lock) {
        this.channel = channel;
        this.lock = lock;
    }

    /** Locks the transaction of the work folder, creating the folder and lock file when missing. */
    static FrameworkUpdateLock acquire(Path work) throws IOException {
        // The path is made absolute and normalized so that different spellings of the same folder
        // lead to the same lock file.
        Path directory = Objects.requireNonNull(work, "work").toAbsolutePath().normalize();
        Files.createDirectories(directory);
        // NOFOLLOW_LINKS means a symbolic link in place of the lock file is not followed to some
        // other file.
        return open(directory.resolve(LOCK_FILE), Set.of(StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS));
    }

    /** Locks an existing lock file; a missing file fails. */
    static FrameworkUpdateLock acquireFile(Path lockFile) throws IOException {
        // Without CREATE, a missing file makes FileChannel.open throw before any channel exists,
        // so there is nothing to close.
        return open(Objects.requireNonNull(lockFile, "lockFile"),
                Set.of(StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS));
    }

    private static FrameworkUpdateLock open(Path file, Set<java.nio.file.OpenOption> options)
            throws IOException {
        FileChannel channel = FileChannel.open(file, options);
        try {
            // tryLock returns null when another process holds an overlapping lock. It throws
            // OverlappingFileLockException when this JVM already holds one, and both cases end up
            // as an IOException.
            FileLock lock = channel.tryLock();
            if (lock == null) {
                throw new IOException("Framework update lock is held by another process: " + file);
            }
            return new FrameworkUpdateLock(channel, lock);
        } catch (OverlappingFileLockException heldHere) {
            channel.close();
            throw new IOException("Framework update lock is already held in this process: " + file, heldHere);
        } catch (IOException | RuntimeException failure) {
            channel.close();
            throw failure;
        }
    }

    @Override
    public void close() throws IOException {
        try {
            // Release is skipped for a lock that is no longer valid, so a second close only closes
            // a channel that is already closed.
            if (lock.isValid()) {
                lock.release();
            }
        } finally {
            channel.close();
        }
    }
}
