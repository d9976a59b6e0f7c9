/*
 * Resolves an executable name to every matching file along a PATH string, optionally adding
 * Windows PATHEXT suffixes. The overload that takes PATH and PATHEXT as arguments lets callers
 * supply other values. Each candidate is normalised, checked to be a regular executable file and
 * resolved to its real path. Each one is kept once, in first-seen order.
 */
package dev.calnolix.plugin.acp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/** Finds agent executables the way a shell would: by name along {@code PATH}. */
final class AgentLocator {
    private AgentLocator() {
    }

    /**
     * Every executable file called name along {@code PATH}, in {@code PATH} order, each once. On
     * Windows the {@code PATHEXT} extensions are tried too. A name with a directory part is taken as
     * a path.
     */
    static List<Path> findExecutables(String name) {
        return findExecutables(name, System.getenv("PATH"), System.getenv("PATHEXT"));
    }

    static List<Path> findExecutables(String name, String path, String pathExtensions) {
        Objects.requireNonNull(name, "name");
        if (name.isBlank()) {
            return List.of();
        }
        var names = new ArrayList<String>();
        names.add(name);
        // Extensions are tried only where the path separator is ';', that is on Windows. Elsewhere
        // PATHEXT is ignored even when it is set.
        if (pathExtensions != null && File.pathSeparatorChar == ';') {
            for (var extension : pathExtensions.split(";")) {
                if (!extension.isBlank()) {
                    // Extensions are lowercased. With PATHEXT ".EXE;.CMD", the name codex is tried
                    // as codex, codex.exe and codex.cmd, in that order.
                    names.add(name + extension.toLowerCase(Locale.ROOT));
                }
            }
        }
        var found = new LinkedHashSet<Path>();
        // A name with a directory part is never searched along PATH, and a relative one resolves
        // against the current working directory.
        if (name.indexOf('/') >= 0 || name.indexOf(File.separatorChar) >= 0) {
            names.forEach(candidate -> add(found, candidate));
            return List.copyOf(found);
        }
        for (var directory : (path == null ? "" : path).split(File.pathSeparator)) {
            if (directory.isBlank()) {
                continue;
            }
            for (var candidate : names) {
                add(found, directory + File.separator + candidate);
            }
        }
        return List.copyOf(found);
    }

    private static void add(LinkedHashSet<Path> found, String candidate) {
        try {
            var path = Path.of(candidate).toAbsolutePath().normalize();
            if (Files.isRegularFile(path) && Files.isExecutable(path)) {
                // Symlinks are resolved, so two PATH entries that lead to the same file are
                // reported only once.
                found.add(path.toRealPath());
            }
        } catch (InvalidPathException | IOException | SecurityException unusable) {
            // An unreadable PATH entry is skipped, as a shell would.
        }
    }
}
