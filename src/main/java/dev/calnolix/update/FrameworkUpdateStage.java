/*
 * Turns a completed download into a staging directory. The signed manifest and signature, plus
 * every object the plan marks DOWNLOAD, are copied into a sibling ".building" directory, with each
 * copied file hashed again. The directory is then renamed atomically to the target, so the target
 * either appears complete or not at all. Any failure deletes the building directory and rethrows.
 * expectedFiles reports the same DOWNLOAD set as a path-to-hash map.
 */
package dev.calnolix.update;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Stream;

final class FrameworkUpdateStage {
    private FrameworkUpdateStage() {
    }

    static Path materialize(FrameworkUpdateDownloader.Downloaded downloaded, Path target)
            throws IOException, InterruptedException {
        Objects.requireNonNull(downloaded, "downloaded");
        Path destination = target.toAbsolutePath().normalize();
        // The target must not exist; this method never merges into an existing stage.
        if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Stage already exists");
        }
        Path parent = destination.getParent();
        if (parent == null) {
            throw new IOException("Stage needs a parent directory");
        }
        Files.createDirectories(parent);
        // Example: target /x/stage builds in /x/stage.building. Leftovers from an earlier attempt
        // are removed first.
        Path building = parent.resolve(destination.getFileName() + ".building");
        deleteTree(building);
        Files.createDirectory(building);
        try {
            copyDocument(downloaded.manifest(), building.resolve("manifest.json"), 1048576);
            copyDocument(downloaded.envelope(), building.resolve("manifest.json.sig"), 16384);
            for (FrameworkDeltaPlanner.Decision decision : downloaded.plan().decisions()) {
                if (decision.action() != FrameworkDeltaPlanner.Action.DOWNLOAD) {
                    continue;
                }
                // The interrupt is checked once per downloaded file, and the flag is left set.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Staging cancelled");
                }
                UpdateManifestEntry entry = decision.entry();
                // Objects are looked up by content hash, so entries with the same hash share one
                // object.
                Path object = downloaded.objects().get(entry.sha256());
                if (object == null) {
                    throw new IOException("Downloaded object missing for " + entry.relativePath());
                }
                // Normalizing before the prefix check rejects paths like ../x that would resolve
                // outside files/.
                Path file = building.resolve("files").resolve(entry.relativePath()).normalize();
                if (!file.startsWith(building.resolve("files"))) {
                    throw new IOException("Path escapes stage");
                }
                Files.createDirectories(file.getParent());
                // This copy does not overwrite, so two entries with the same relative path fail
                // here.
                Files.copy(object, file);
                // The copy is hashed again, with the expected size, so a cache object changed
                // after download is caught.
                if (!FrameworkUpdateCache.hash(file, entry.bytes()).equals(entry.sha256())) {
                    throw new IOException("Cache object no longer matches manifest: "
                            + entry.relativePath());
                }
            }
            try {
                // Without atomic move support, staging fails instead of falling back to a
                // non-atomic rename.
                Files.move(building, destination, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                throw new IOException("Atomic stage publication unavailable", unsupported);
            }
            return destination;
        } catch (IOException | InterruptedException | RuntimeException failure) {
            deleteTree(building);
            throw failure;
        }
    }

    static Map<String, String> expectedFiles(FrameworkUpdateDownloader.Downloaded downloaded) {
        // The TreeMap keeps paths sorted. A repeated path keeps the hash of its last DOWNLOAD
        // decision.
        TreeMap<String, String> result = new TreeMap<>();
        for (FrameworkDeltaPlanner.Decision decision : downloaded.plan().decisions()) {
            if (decision.action() == FrameworkDeltaPlanner.Action.DOWNLOAD) {
                result.put(decision.entry().relativePath(), decision.entry().sha256());
            }
        }
        return result;
    }

    /**
     * Rejects a source that is missing, not a regular file, a link, or over the limit. The copy
     * fails if the target already exists.
     */
    private static void copyDocument(Path source, Path target, int limit) throws IOException {
        BasicFileAttributes attributes = FrameworkUpdateCache.attributes(source);
        if (attributes == null || !attributes.isRegularFile() || attributes.isSymbolicLink()
                || attributes.size() > limit) {
            throw new IOException("Signed document missing or invalid");
        }
        Files.copy(source, target);
    }

    private static void deleteTree(Path directory) throws IOException {
        if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(directory)) {
            // Reverse order deletes children before their parent directories.
            for (Path p : stream.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        }
    }
}
