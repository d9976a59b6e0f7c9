package dev.calnolix.core.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Implementation toolkit for {@link DurableFile}.
 *
 * <p>Owns the raw mechanisms — staging, forcing, the move, owner-only permissions, and
 * directory durability — so policy stays with the caller. Every {@code IOException} raised
 * here is converted to a {@link DurableWriteException}.</p>
 */
final class DurableFiles {

    private static final Set<PosixFilePermission> FILE_OWNER_ONLY =
            PosixFilePermissions.fromString("rw-------");

    private static final String STAGED_SUFFIX = ".tmp";

    private DurableFiles() {
    }

    static Path requireParent(Path target) throws DurableWriteException {
        Path parent = target.getParent();
        // DurableFile passes absolute normalized paths, so this only fires for a file-system root.
        if (parent == null) {
            throw new DurableWriteException(
                    DurableWriteException.Failure.IO_FAILURE,
                    "durable target has no parent directory: " + target);
        }
        return parent;
    }

    static void requireAbsent(Path target) throws DurableWriteException {
        // NOFOLLOW_LINKS makes even a dangling symbolic link count as present. This is only an
        // early check; another writer may create the target before the move.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            throw new DurableWriteException(
                    DurableWriteException.Failure.ALREADY_EXISTS,
                    "create-once target already exists: " + target);
        }
    }

    /**
     * Creates an empty staging sibling in {@code target}'s directory, so the publishing
     * {@link #move} stays on one file system. Owner-only permissions are applied at
     * creation, before any content.
     */
    static Path createStaged(Path target, WriteOptions.Permissions permissions) throws IOException {
        Path parent = requireParent(target);
        // For target config.json this yields .config.json.calnolix-<random UUID>.tmp in the same
        // directory; the random part keeps concurrent stagings of one target from sharing a name.
        Path staged = parent.resolve("." + target.getFileName()
                + ".calnolix-" + UUID.randomUUID() + STAGED_SUFFIX);
        try {
            createEmpty(staged, permissions);
            return staged;
        } catch (IOException failure) {
            throw asWriteFailure(failure, "cannot stage a sibling of " + target);
        }
    }

    /**
     * Creates {@code staged}, confined to its owner when {@code permissions} demand it.
     *
     * <p>A POSIX file system applies the permissions at creation. A file system without POSIX
     * creation attributes cannot create a file that is private from the outset; there the
     * restriction is applied right afterwards, and if applying it fails the file is deleted rather
     * than left behind.</p>
     */
    private static void createEmpty(Path staged, WriteOptions.Permissions permissions) throws IOException {
        if (permissions != WriteOptions.Permissions.OWNER_ONLY) {
            Files.createFile(staged);
            return;
        }
        try {
            Files.createFile(staged, PosixFilePermissions.asFileAttribute(FILE_OWNER_ONLY));
        } catch (UnsupportedOperationException noPosixCreationAttributes) {
            Files.createFile(staged);
        }
        try {
            // Runs on both branches; when creation already set rw-------, the equality check
            // inside skips the write.
            enforceOwnerOnly(staged);
        } catch (IOException | RuntimeException failure) {
            deleteQuietly(staged);
            throw failure;
        }
    }

    /**
     * Confines {@code path} to its owner with a file-only {@code rw-------} mode.
     *
     * @throws DurableWriteException when the file system supports neither POSIX permissions nor
     *         an ACL that can express an owner-only file
     */
    static void enforceOwnerOnly(Path path) throws IOException {
        try {
            PosixFileAttributeView posix = Files.getFileAttributeView(
                    path, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
            if (posix != null) {
                // Only write the mode when it differs.
                if (!FILE_OWNER_ONLY.equals(posix.readAttributes().permissions())) {
                    posix.setPermissions(FILE_OWNER_ONLY);
                }
                return;
            }
            AclFileAttributeView acl = Files.getFileAttributeView(
                    path, AclFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
            if (acl == null) {
                throw new DurableWriteException(
                        DurableWriteException.Failure.OWNER_ONLY_UNAVAILABLE,
                        "file system exposes neither POSIX permissions nor an ACL: " + path);
            }
            try {
                // The list replaces the whole ACL, leaving the owner's allow entry as the only
                // one.
                acl.setAcl(List.of(ownerOnlyEntry(acl.getOwner())));
            } catch (IOException | UnsupportedOperationException failure) {
                throw new DurableWriteException(
                        DurableWriteException.Failure.OWNER_ONLY_UNAVAILABLE,
                        "cannot apply an owner-only ACL to " + path, failure);
            }
        } catch (UnsupportedOperationException unsupported) {
            throw new DurableWriteException(
                    DurableWriteException.Failure.OWNER_ONLY_UNAVAILABLE,
                    "file system cannot carry an owner-only permission model: " + path, unsupported);
        }
    }

    /**
     * Allows data and attribute access only; delete, execute, ACL and ownership rights are left
     * out.
     */
    private static AclEntry ownerOnlyEntry(UserPrincipal owner) {
        // No inheritance flags: a file has no children to inherit to.
        Set<AclEntryPermission> permissions = EnumSet.noneOf(AclEntryPermission.class);
        permissions.add(AclEntryPermission.READ_DATA);
        permissions.add(AclEntryPermission.WRITE_DATA);
        permissions.add(AclEntryPermission.APPEND_DATA);
        permissions.add(AclEntryPermission.READ_ATTRIBUTES);
        permissions.add(AclEntryPermission.WRITE_ATTRIBUTES);
        permissions.add(AclEntryPermission.READ_NAMED_ATTRS);
        permissions.add(AclEntryPermission.WRITE_NAMED_ATTRS);
        permissions.add(AclEntryPermission.SYNCHRONIZE);
        return AclEntry.newBuilder()
                .setType(AclEntryType.ALLOW)
                .setPrincipal(owner)
                .setPermissions(permissions)
                .build();
    }

    static void writeBytes(Path staged, byte[] bytes, boolean cancellable) throws IOException {
        // Empty bytes skip the loop but the file is still forced, so an empty file is published.
        try (FileChannel channel = openForWrite(staged)) {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            // A single write may transfer only part of the buffer, so the loop runs until it is
            // drained.
            while (buffer.hasRemaining()) {
                if (cancellable) {
                    checkInterrupted();
                }
                channel.write(buffer);
            }
            channel.force(true);
        } catch (ClosedByInterruptException interrupted) {
            if (cancellable) {
                throw new InterruptPending();
            }
            throw asWriteFailure(interrupted, "cannot write " + staged);
        } catch (IOException failure) {
            throw asWriteFailure(failure, "cannot write " + staged);
        }
    }

    static void writeStreaming(Path staged, DurableFile.OutputStreamConsumer producer) throws IOException {
        try (FileChannel channel = openForWrite(staged)) {
            // The producer's IOExceptions become IO_FAILURE, and its runtime exceptions pass
            // through unwrapped. Contents are forced only when it returns normally.
            producer.accept(new ChannelSink(channel));
            channel.force(true);
        } catch (IOException failure) {
            throw asWriteFailure(failure, "cannot stream " + staged);
        }
    }

    static void forceFile(Path staged) throws IOException {
        // Opened without CREATE, so a missing staged path fails here as IO_FAILURE rather than
        // publishing an empty file.
        try (FileChannel channel = FileChannel.open(staged, StandardOpenOption.WRITE)) {
            channel.force(true);
        } catch (IOException failure) {
            throw asWriteFailure(failure, "cannot force " + staged);
        }
    }

    /**
     * Moves {@code staged} onto {@code target} atomically, or links it there without replacing when
     * create-once, and falls back to a plain move only when {@code options} allow it.
     */
    static void move(Path staged, Path target, WriteOptions options, boolean createOnce) throws IOException {
        // Catch order matters: AtomicMoveNotSupportedException and FileAlreadyExistsException are
        // both IOExceptions and must stay ahead of the generic catch.
        try {
            // An atomic move replaces an existing target even without REPLACE_EXISTING (rename(2),
            // MoveFileEx), so create-once publishes a hard link instead: it fails atomically with
            // FileAlreadyExistsException, which surfaces as ALREADY_EXISTS. A link the file system
            // or location refuses counts as an unsupported atomic move.
            if (createOnce) {
                try {
                    Files.createLink(target, staged);
                } catch (FileAlreadyExistsException exists) {
                    throw exists;
                } catch (IOException | UnsupportedOperationException noLink) {
                    throw (AtomicMoveNotSupportedException) new AtomicMoveNotSupportedException(staged.toString(),
                            target.toString(), "cannot link: " + noLink.getMessage()).initCause(noLink);
                }
                deleteQuietly(staged);
            } else {
                Files.move(staged, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (AtomicMoveNotSupportedException unsupported) {
            // Only PREFERRED reaches the plain move; REQUIRED fails with the staged file still
            // unpublished.
            if (options.atomicity() == WriteOptions.Atomicity.REQUIRED) {
                throw new DurableWriteException(
                        DurableWriteException.Failure.ATOMIC_REPLACE_UNAVAILABLE,
                        "file system cannot replace " + target + " atomically",
                        unsupported);
            }
            moveWithoutAtomicity(staged, target, createOnce);
        } catch (FileAlreadyExistsException exists) {
            throw alreadyExists(target, exists);
        } catch (IOException failure) {
            throw asWriteFailure(failure, "cannot publish " + target);
        }
    }

    private static void moveWithoutAtomicity(Path staged, Path target, boolean createOnce) throws IOException {
        try {
            if (createOnce) {
                Files.move(staged, target);
            } else {
                Files.move(staged, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (FileAlreadyExistsException exists) {
            throw alreadyExists(target, exists);
        } catch (IOException failure) {
            throw asWriteFailure(failure, "cannot publish " + target);
        }
    }

    /**
     * Forces the parent directory so the directory entry created by the move is durable.
     *
     * <p>Only file stores with POSIX attributes are forced; any other store is skipped rather
     * than failed.</p>
     */
    static void forceDirectory(Path directory) throws IOException {
        try {
            if (!Files.getFileStore(directory).supportsFileAttributeView("posix")) {
                return;
            }
            try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
                channel.force(true);
            }
        } catch (IOException failure) {
            throw asWriteFailure(failure, "cannot force directory " + directory);
        }
    }

    /**
     * There is no staging here, so a failed append can leave a partial record. Each call forces
     * the file, but a newly created file's directory entry is never forced.
     */
    static void append(Path target, byte[] bytes) throws IOException {
        try (FileChannel channel = FileChannel.open(
                target,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                StandardOpenOption.APPEND)) {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
            channel.force(true);
        } catch (IOException failure) {
            throw asWriteFailure(failure, "cannot append to " + target);
        }
    }

    /**
     * Throws {@link InterruptPending} when the calling thread carries a pending interrupt, leaving
     * the flag set so the caller can still observe it after abandoning a transfer.
     */
    static void checkInterrupted() {
        // isInterrupted reads the flag without clearing it, unlike Thread.interrupted.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptPending();
        }
    }

    /** Deletes {@code path} if it exists, ignoring any failure. */
    static void deleteQuietly(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
            // Best-effort cleanup: a staged sibling nothing else references is safe to leave behind,
            // and surfacing its cleanup failure would mask the write failure being reported.
        }
    }

    private static FileChannel openForWrite(Path staged) throws IOException {
        // No CREATE, so the staged file must already exist with its permissions set.
        // NOFOLLOW_LINKS refuses a symbolic link at the staged name, and TRUNCATE_EXISTING drops
        // earlier content.
        return FileChannel.open(
                staged,
                StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING,
                LinkOption.NOFOLLOW_LINKS);
    }

    private static DurableWriteException alreadyExists(Path target, FileAlreadyExistsException exists) {
        return new DurableWriteException(
                DurableWriteException.Failure.ALREADY_EXISTS,
                "create-once target already exists: " + target,
                exists);
    }

    private static DurableWriteException asWriteFailure(IOException failure, String message) {
        // An exception that already carries a failure kind, such as ALREADY_EXISTS or
        // OWNER_ONLY_UNAVAILABLE, is returned as is rather than rewrapped as IO_FAILURE.
        if (failure instanceof DurableWriteException durable) {
            return durable;
        }
        return new DurableWriteException(
                DurableWriteException.Failure.IO_FAILURE, message, failure);
    }

    /**
     * Signals an interrupt observed before a cancellable publication could reach its final move.
     *
     * <p>It carries neither a stack trace nor suppressed exceptions.</p>
     */
    static final class InterruptPending extends RuntimeException {

        private static final long serialVersionUID = 1L;

        private InterruptPending() {
            super("interrupted before publication", null, false, false);
        }
    }

    /**
     * Streams writes straight to a channel while ignoring {@code close()}.
     */
    private static final class ChannelSink extends OutputStream {

        private final FileChannel channel;

        private ChannelSink(FileChannel channel) {
            this.channel = channel;
        }

        @Override
        public void write(int value) throws IOException {
            write(new byte[]{(byte) value}, 0, 1);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, length);
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
        }

        /**
         * A producer that closes the stream, directly or through a wrapper, must not close the
         * channel before it is forced.
         */
        @Override
        public void close() {
            // The channel belongs to the caller; it forces and closes it in try-with-resources.
        }
    }
}
