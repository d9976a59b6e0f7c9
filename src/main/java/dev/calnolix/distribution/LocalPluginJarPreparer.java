/*
 * Stages a plugin jar in three steps: copy it into a temporary file in the staging folder, run
 * PluginJarPreflight.inspect on that copy, then atomically rename the copy to its final name.
 * Every failure becomes a PreparationRejected, and the finally block deletes the temporary copy
 * unless the rename succeeded.
 */
package dev.calnolix.distribution;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;

/**
 * Copies a plugin jar into a staging folder and runs the preflight on the copy, so what is later
 * installed is exactly what was checked. The copy is named after the plugin id, version and jar
 * digest.
 */
public final class LocalPluginJarPreparer {

    /** How preparing a jar went. */
    public sealed interface Preparation permits Prepared, PreparationRejected {
    }

    /** The jar passed and is staged as {@code value}. */
    public record Prepared(PreparedPluginJar value) implements Preparation {
        public Prepared {
            Objects.requireNonNull(value, "value");
        }
    }

    /**
     * The jar was refused; nothing stays in the staging folder.
     *
     * @param code stable reason code, such as {@code PLUGIN_JAR_CONTRACT_VIOLATION}
     * @param message detail
     */
    public record PreparationRejected(String code, String message) implements Preparation {
        public PreparationRejected {
            Objects.requireNonNull(code, "code");
            Objects.requireNonNull(message, "message");
        }
    }

    public LocalPluginJarPreparer() {
    }

    public Preparation prepare(Path jar, Path stagingDirectory) {
        Objects.requireNonNull(jar, "jar");
        Objects.requireNonNull(stagingDirectory, "stagingDirectory");
        Path copy = null;
        try {
            // The plain-file and size checks run on the source before copying, so a symbolic link
            // or an oversized file is never copied; inspect repeats them on the copy.
            if (!Files.isRegularFile(jar, LinkOption.NOFOLLOW_LINKS)
                    || Files.size(jar) > PluginJarPreflight.MAX_JAR_BYTES) {
                return new PreparationRejected("PLUGIN_JAR_UNREADABLE", "not a plain plugin jar: " + jar.getFileName());
            }
            Files.createDirectories(stagingDirectory);
            // The temporary file sits in the staging folder itself, so the later atomic move is a
            // rename within one folder.
            copy = Files.createTempFile(stagingDirectory, "prepare-", ".jar");
            Files.copy(jar, copy, StandardCopyOption.REPLACE_EXISTING);
            PluginJarPreflight.Inspection inspection = PluginJarPreflight.inspect(copy);
            // The name is id, version and the first 16 hex digits of the jar digest; staging the
            // same jar again replaces the earlier file of that name.
            Path staged = stagingDirectory.resolve(inspection.descriptor().id() + "-"
                    + inspection.descriptor().version() + "-" + inspection.jarSha256().substring(0, 16) + ".jar");
            Files.move(copy, staged, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            // Clearing copy tells the finally block that nothing is left to delete.
            copy = null;
            return new Prepared(new PreparedPluginJar(staged.toAbsolutePath().normalize(), inspection.descriptor(),
                    inspection.descriptorSha256(), inspection.jarSha256(), inspection.jarSize()));
        } catch (PluginJarPreflight.Rejection rejected) {
            return new PreparationRejected(rejected.code(), rejected.getMessage());
        } catch (IOException | RuntimeException failure) {
            // String.valueOf turns a null exception message into the text null, since the record
            // refuses null.
            return new PreparationRejected("PLUGIN_STAGING_FAILED", String.valueOf(failure.getMessage()));
        } finally {
            // Runs on every rejection and failure path, which is what keeps refused jars out of
            // the staging folder.
            if (copy != null) {
                try {
                    Files.deleteIfExists(copy);
                } catch (IOException ignored) {
                    // A leftover temporary copy is never referenced by pending operations.
                }
            }
        }
    }
}
