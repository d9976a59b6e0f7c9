/*
 * Funnels every read and write of config.json through load, under a lock taken from PathLocks for
 * the normalized file path. read returns the parsed object. update loads the object, applies the
 * caller's change and replaces the whole file through DurableFile. load accepts an absent file or
 * a bounded JSON object; anything else is reported and becomes an IllegalStateException.
 */
package dev.calnolix.config;

import dev.calnolix.agent.shaded.jackson.databind.JsonNode;
import dev.calnolix.agent.shaded.jackson.databind.node.JsonNodeFactory;
import dev.calnolix.agent.shaded.jackson.databind.node.ObjectNode;
import dev.calnolix.core.io.DurableFile;
import dev.calnolix.core.io.PathLocks;
import dev.calnolix.runtime.json.RuntimeJson;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

/**
 * The runtime settings file {@code <home>/config.json}: one JSON object shared by the startup
 * policy, the performance and launcher settings, the guide and the other runtime preferences.
 * A missing file reads as an empty object. A file that is not a small regular file holding one
 * JSON object is rejected: the rejection goes to the diagnostic and {@link #read()} throws, so
 * each caller decides which defaults stand in for it, and {@link #update} leaves it untouched.
 */
public final class RuntimeConfigRepository {
    static final String FILE_NAME = "config.json";
    /**
     * One MiB; a larger file is rejected by its size before any of its bytes are read.
     */
    private static final long MAX_BYTES = 1024L * 1024L;

    private final Path file;
    private final Consumer<String> diagnostic;
    private final Object lock;

    public RuntimeConfigRepository(Path home, Consumer<String> diagnostic) {
        // Normalizing to an absolute path gives one spelling of the file for equivalent homes,
        // such as a relative home and its absolute form, for both the lock and the file.
        this.file = Objects.requireNonNull(home, "home").toAbsolutePath().normalize().resolve(FILE_NAME);
        this.diagnostic = Objects.requireNonNull(diagnostic, "diagnostic");
        this.lock = PathLocks.forPath(file);
    }

    /**
     * The stored object, a fresh copy on every call.
     *
     * @throws IllegalStateException when the file is rejected
     */
    public ObjectNode read() {
        synchronized (lock) {
            return load();
        }
    }

    /**
     * Replaces the stored object with what {@code change} makes of a copy of it. The change may
     * edit the copy in place and return it.
     *
     * @throws IllegalStateException when the present file is rejected; it is not overwritten
     * @throws UncheckedIOException  when the file cannot be written
     */
    public void update(UnaryOperator<ObjectNode> change) {
        Objects.requireNonNull(change, "change");
        synchronized (lock) {
            // Loading inside the lock, before the change runs, means a rejected file throws here
            // and is never overwritten. A change that returns null is refused before anything is
            // written.
            ObjectNode changed = Objects.requireNonNull(change.apply(load()), "changed config");
            try {
                // The home folder may not exist yet, because a missing file reads as an empty
                // object, so it is created on the first write.
                Files.createDirectories(file.getParent());
                // The whole object is written pretty-printed with the standard mapper, while load
                // parses with the strict one.
                DurableFile.at(file).replace(RuntimeJson.standard().writerWithDefaultPrettyPrinter()
                        .writeValueAsBytes(changed));
            } catch (IOException failure) {
                // Reported before throwing, so a caller that catches the exception still leaves a
                // record in the diagnostic.
                diagnostic.accept("RUNTIME_CONFIG_WRITE_FAILED: " + failure.getMessage());
                throw new UncheckedIOException("Cannot write " + file, failure);
            }
        }
    }

    private ObjectNode load() {
        // NOFOLLOW_LINKS makes a symbolic link count as present, even a dangling one. The next
        // check then rejects it as not a regular file.
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
            return JsonNodeFactory.instance.objectNode();
        }
        try {
            if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.size(file) > MAX_BYTES) {
                throw new IOException("not a small regular file");
            }
            JsonNode root = RuntimeJson.strict().readTree(Files.readAllBytes(file));
            if (!(root instanceof ObjectNode object)) {
                throw new IOException("the file does not hold a JSON object");
            }
            return object;
        } catch (IOException | RuntimeException rejected) {
            diagnostic.accept("RUNTIME_CONFIG_REJECTED: " + file + ": " + rejected.getMessage());
            throw new IllegalStateException("Rejected runtime config " + file, rejected);
        }
    }
}
