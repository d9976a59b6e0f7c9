/*
 * Checks and writes files below one home folder. Every path is made absolute and normalized, then
 * must start with home, and rejectLinks walks each step from home down and refuses symbolic links.
 * parent records a folder's path and file key; writeBytes re-reads that identity and compares it
 * before writing through DurableFile.
 */
package dev.calnolix.pluginmanagement;

import dev.calnolix.core.io.DurableFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;

/**
 * File access confined to the home folder: a path outside it, or one that passes through a
 * symbolic link anywhere from the home folder down, is refused. Writes check that the folder
 * they write into is still the one inspected before, so a folder swapped for a link in between
 * is caught.
 */
final class ConfinedPluginFiles {
    private final Path home;

    /**
     * The identity of a folder as inspected: its path and its file key (where the file system
     * has one).
     */
    record ParentIdentity(Path directory, Object fileKey) {
        ParentIdentity {
            Objects.requireNonNull(directory, "directory");
        }
    }

    ConfinedPluginFiles(Path home) {
        // Normalized once, so the component-wise startsWith checks compare like with like.
        this.home = Objects.requireNonNull(home, "home").toAbsolutePath().normalize();
    }

    /** Refuses a path outside home, or a link at home or at any existing step down to the path. */
    void rejectLinks(Path path) throws IOException {
        Path target = confined(path);
        Path current = home;
        // A link at home itself is refused too, since every later step resolves through it.
        requireNoLink(current);
        for (Path part : home.relativize(target)) {
            // Relativizing home against itself yields one empty name, which is skipped so home is
            // not resolved twice.
            if (part.toString().isEmpty()) {
                continue;
            }
            current = current.resolve(part);
            requireNoLink(current);
        }
    }

    /** Inspects the folder {@code path} lies in, which must exist. */
    ParentIdentity parent(Path path) throws IOException {
        Path directory = confined(path).getParent();
        // The parent of home itself lies outside home, so writing to the home path is refused
        // here.
        if (directory == null || !directory.startsWith(home)) {
            throw new IOException("No confined parent folder for " + path);
        }
        rejectLinks(directory);
        // NOFOLLOW_LINKS makes the attributes, and so the file key, belong to the entry itself
        // rather than to where a link points.
        BasicFileAttributes attributes = Files.readAttributes(directory, BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS);
        if (!attributes.isDirectory()) {
            throw new IOException("Parent is not a folder: " + directory);
        }
        return new ParentIdentity(directory, attributes.fileKey());
    }

    /**
     * Writes {@code bytes} to {@code path} atomically, after checking that its folder is still
     * {@code parent}. Without {@code replaceExisting} an existing file is not overwritten.
     */
    void writeBytes(Path path, byte[] bytes, ParentIdentity parent, boolean replaceExisting) throws IOException {
        Objects.requireNonNull(bytes, "bytes");
        // Re-inspection yields the current path and file key. A folder swapped for a link is
        // refused by rejectLinks, and a different file key makes the records unequal.
        if (!parent(path).equals(Objects.requireNonNull(parent, "parent"))) {
            throw new IOException("Folder changed before write: " + parent.directory());
        }
        // The target itself must not be a link either, since parent only checked the steps down to
        // its folder.
        rejectLinks(path);
        Path target = confined(path);
        (replaceExisting ? DurableFile.at(target) : DurableFile.createOnce(target)).replace(bytes);
    }

    private Path confined(Path path) throws IOException {
        Path normalized = Objects.requireNonNull(path, "path").toAbsolutePath().normalize();
        // Normalization removes ".." first, so home/../x fails. startsWith compares whole names,
        // so a sibling such as home2 fails as well.
        if (!normalized.startsWith(home)) {
            throw new IOException("Path lies outside the home folder: " + path);
        }
        return normalized;
    }

    private static void requireNoLink(Path path) throws IOException {
        if (Files.isSymbolicLink(path)) {
            throw new IOException("Symbolic link refused: " + path);
        }
    }
}
