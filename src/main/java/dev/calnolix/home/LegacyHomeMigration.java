/*
 * Upgrades a home from the old home/runtime folder to home/state/runtime, using CalnolixHomeLayout
 * to compute the target so both classes agree on the place. move does nothing without a legacy
 * folder or when the target holds anything. Otherwise it clears an empty target and renames the
 * legacy folder into place in one step.
 */
package dev.calnolix.home;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Moves what an earlier home layout kept at the top level into the current layout: the runtime's
 * own state lived in {@code home/runtime/} before it moved to {@code home/state/runtime/}. A
 * folder is moved only when its new place is absent or an empty folder (as
 * {@link CalnolixHomeLayout#create} leaves it), so running the migration again, or on a current
 * home, changes nothing.
 */
public final class LegacyHomeMigration {

    private LegacyHomeMigration() {
    }

    /**
     * Migrates {@code home} in place.
     *
     * @return whether anything was moved
     * @throws UncheckedIOException when a move fails
     */
    public static boolean migrate(Path home) {
        CalnolixHomeLayout layout = new CalnolixHomeLayout(Objects.requireNonNull(home, "home"));
        return move(layout.home().resolve("runtime"), layout.runtimeStateDir());
    }

    private static boolean move(Path legacy, Path current) {
        // A link or a plain file named runtime is not treated as a legacy folder and is left
        // alone.
        if (!Files.isDirectory(legacy, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        try {
            if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)) {
                if (!isEmptyDirectory(current)) {
                    return false;
                }
                // The empty target left by create must be deleted first, because Files.move
                // without REPLACE_EXISTING fails when the target exists.
                Files.delete(current);
            }
            // Makes the target's parents for a home that create never prepared, where state may
            // not exist yet.
            Files.createDirectories(current.getParent());
            // ATOMIC_MOVE makes the folder appear at its new place whole or not at all. Where the
            // file system cannot rename atomically, the move throws and surfaces as
            // UncheckedIOException.
            Files.move(legacy, current, StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException failure) {
            throw new UncheckedIOException("Cannot move " + legacy + " to " + current, failure);
        }
    }

    private static boolean isEmptyDirectory(Path path) throws IOException {
        // A file or link at the target counts as occupied, so the migration leaves it and reports
        // that nothing moved.
        if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        try (Stream<Path> entries = Files.list(path)) {
            return entries.findAny().isEmpty();
        }
    }
}
