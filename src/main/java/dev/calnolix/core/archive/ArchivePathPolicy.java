package dev.calnolix.core.archive;

import java.util.List;

public interface ArchivePathPolicy {
    /**
     * Refusal is signalled by throwing ArchiveStructureException.
     */
    void validateEntry(String path, boolean directory) throws ArchiveStructureException;
    void validateCollisions(List<String> paths) throws ArchiveStructureException;
    /** Whether default directory metadata entries are permitted; refused unless overridden. */
    default boolean permitsDefaultDirectoryMetadata() { return false; }
    /** Short reason code for an archive problem. */
    default String shortArchiveCode() { return "ARCHIVE_TRUNCATED"; }
}
