/*
 * Shares the strict JSON mapper and two file helpers across the update code. One helper reads a
 * path's own attributes, giving null when it is missing. The other replaces a file's contents with
 * a copy of another file through DurableFile's staged replace.
 */
package dev.calnolix.update;

import dev.calnolix.agent.shaded.jackson.databind.ObjectMapper;
import dev.calnolix.core.io.DurableFile;
import dev.calnolix.runtime.json.RuntimeJson;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;

/** File and JSON helpers shared by the updater, the helper program and plugin management. */
public final class UpdateFileSupport {
    /** Strict mapper: duplicate keys and trailing tokens are rejected. */
    public static final ObjectMapper JSON = RuntimeJson.strict();

    private UpdateFileSupport() {
    }

    /**
     * The attributes of {@code path} itself, links not followed; null when nothing exists there.
     */
    public static BasicFileAttributes ancestorAttributesIfPresent(Path path) throws IOException {
        Objects.requireNonNull(path, "path");
        try {
            // NOFOLLOW_LINKS makes a symbolic link report its own attributes, so isSymbolicLink is
            // true rather than the target's type.
            return Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException missing) {
            // Only absence maps to null; any other I/O failure, such as denied access, still
            // propagates.
            return null;
        }
    }

    /**
     * Copies {@code source} over {@code target} through a staged sibling, so the target holds
     * either its old bytes or all of the new ones. The source stays in place.
     */
    public static void copyAtomic(Path source, Path target) throws IOException {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(target, "target");
        DurableFile.at(target).replaceStreaming(output -> {
            // The source is opened without following links. If reading fails part way, the
            // exception leaves replaceStreaming and the target keeps its old bytes.
            try (InputStream input = Files.newInputStream(source, LinkOption.NOFOLLOW_LINKS)) {
                input.transferTo(output);
            }
        });
    }
}
