package dev.calnolix.core.io;

import java.util.Objects;

/**
 * Immutable options for a durable file publication.
 *
 * <p>Options are data; {@link DurableFile} interprets them.</p>
 */
public record WriteOptions(
        WriteOptions.Atomicity atomicity,
        WriteOptions.Permissions permissions,
        WriteOptions.Durability durability
) {

    /**
     * Atomic replacement is required, permissions are left to the file system, and only the file
     * is forced; the directory entry created by the move is not forced.
     */
    public static final WriteOptions DEFAULT = new WriteOptions(
            Atomicity.REQUIRED,
            Permissions.INHERIT,
            Durability.FILE);

    /**
     * Rejecting nulls here means DurableFile can compare and switch on every option without null
     * checks.
     */
    public WriteOptions {
        atomicity = Objects.requireNonNull(atomicity, "atomicity");
        permissions = Objects.requireNonNull(permissions, "permissions");
        durability = Objects.requireNonNull(durability, "durability");
    }

    /**
     * Each with-method returns a new record and leaves the receiver unchanged; a null value fails
     * in the constructor.
     */
    public WriteOptions withAtomicity(Atomicity value) {
        return new WriteOptions(value, permissions, durability);
    }

    public WriteOptions withPermissions(Permissions value) {
        return new WriteOptions(atomicity, value, durability);
    }

    public WriteOptions withDurability(Durability value) {
        return new WriteOptions(atomicity, permissions, value);
    }

    /** How strictly publication must be atomic. */
    public enum Atomicity {
        /** Publication must be atomic and otherwise fail. */
        REQUIRED,
        /**
         * Request atomic publication, falling back to a plain move when unsupported.
         *
         * <p>The implementation still moves the completely forced staged file into place. It never
         * opens the target and writes in place.</p>
         */
        PREFERRED
    }

    /** Desired access permissions. */
    public enum Permissions {
        /** Use the file system's default permissions for new files. */
        INHERIT,
        /** On POSIX, require owner-only permissions; otherwise try ACL enforcement. */
        OWNER_ONLY
    }

    /** The durability boundary guaranteed before publication returns. */
    public enum Durability {
        /** Force the file contents before the move. */
        FILE,
        /**
         * Also force the parent directory after publication.
         *
         * <p>{@link DurableFile#append append} calls never force the directory.</p>
         */
        FILE_AND_DIRECTORY
    }
}
