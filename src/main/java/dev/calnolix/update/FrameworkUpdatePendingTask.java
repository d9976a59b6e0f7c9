/*
 * Persists the single pending update as a small JSON object in the work folder and reads it back.
 * write stores both paths absolute and normalized with a format tag, replacing the file through
 * DurableFile. read treats a missing file as no task. Before building a Task it checks the file
 * type, the size, the format tag, the field types and that the paths are absolute, so anything
 * write produced reads back. discard deletes the file.
 */
package dev.calnolix.update;

import dev.calnolix.agent.shaded.jackson.databind.JsonNode;
import dev.calnolix.agent.shaded.jackson.databind.node.ObjectNode;
import dev.calnolix.core.io.DurableFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

/**
 * The update waiting for the helper: which installation, which stage folder and which version.
 * Written to {@code <work>/pending.json} before the helper is scheduled, read by the next launch
 * and discarded once the helper has dealt with it. While it exists, automatic plugin updates
 * hold back (see {@code PluginUpdateGate}).
 */
final class FrameworkUpdatePendingTask {
    static final String FILE = "pending.json";
    static final String FORMAT = "calnolix-update-pending-v1";
    /**
     * 16 KiB is the largest file read will parse.
     */
    private static final long MAX_BYTES = 16 * 1024;

    /**
     * @param root the installation to update
     * @param stage the stage folder holding {@code manifest.json}, its signature and {@code files/}
     * @param version the version the stage installs
     */
    record Task(Path root, Path stage, String version) {
        Task {
            Objects.requireNonNull(root, "root");
            Objects.requireNonNull(stage, "stage");
            Objects.requireNonNull(version, "version");
        }
    }

    private FrameworkUpdatePendingTask() {
    }

    static void write(Path work, Path root, Path stage, String version) throws IOException {
        ObjectNode task = UpdateFileSupport.JSON.createObjectNode();
        task.put("format", FORMAT);
        // The paths are stored absolute because read rejects relative ones. A relative path would
        // otherwise resolve against the working directory of whichever process reads it.
        task.put("root", root.toAbsolutePath().normalize().toString());
        task.put("stage", stage.toAbsolutePath().normalize().toString());
        // Only version is null-checked explicitly, because a null root or stage already fails at
        // toAbsolutePath.
        task.put("version", Objects.requireNonNull(version, "version"));
        Files.createDirectories(work);
        DurableFile.at(work.resolve(FILE)).replace(UpdateFileSupport.JSON.writeValueAsBytes(task));
    }

    /** The pending task; empty when there is none. A file that is not a valid task throws. */
    static Optional<Task> read(Path work) throws IOException {
        Path file = work.resolve(FILE);
        // With NOFOLLOW_LINKS, a symbolic link, even a dangling one, counts as existing. It then
        // fails the regular-file test below instead of reading as no task.
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
            return Optional.empty();
        }
        // The size is checked before the file is read, so an oversized file is refused without
        // loading it.
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.size(file) > MAX_BYTES) {
            throw new IOException("Pending update task is not a plain file");
        }
        JsonNode node = UpdateFileSupport.JSON.readTree(Files.readAllBytes(file));
        // path() yields a missing node for absent fields, and asText on that node gives an empty
        // string, so a missing format fails the equals check. isTextual rejects numbers, nulls and
        // absent fields.
        if (!(node instanceof ObjectNode task) || !FORMAT.equals(task.path("format").asText())
                || !task.path("root").isTextual() || !task.path("stage").isTextual()
                || !task.path("version").isTextual()) {
            throw new IOException("Invalid pending update task");
        }
        Path root = Path.of(task.path("root").textValue());
        Path stage = Path.of(task.path("stage").textValue());
        if (!root.isAbsolute() || !stage.isAbsolute()) {
            throw new IOException("Pending update task paths must be absolute");
        }
        return Optional.of(new Task(root, stage, task.path("version").textValue()));
    }

    static void discard(Path work) throws IOException {
        // deleteIfExists does not fail when the file is already gone, so discarding twice is
        // harmless.
        Files.deleteIfExists(work.resolve(FILE));
    }
}
