/*
 * Answers two questions about Graal: whether the installer's runtime folder under the home holds a
 * usable jar, and which polyglot API version is on this class's class path. The version is
 * computed once when the class initializes and is read by GraalHostConfiguration.detect as its
 * last fallback.
 */
package dev.calnolix.graal;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * The Graal runtime the installer manages under {@code <home>/graal}: its {@code lib} folder holds
 * the polyglot jars the script host loads.
 */
public final class ManagedGraalRuntimeService {

    /** The managed runtime's folder below the home. */
    public static final String DIRECTORY = "graal";

    /**
     * The version of the Graal polyglot API the script host runs on, as its jar declares it;
     * {@code unknown} when the API is not on the class path.
     */
    public static final String GRAAL_VERSION = polyglotVersion();

    private ManagedGraalRuntimeService() {
    }

    /** The managed runtime folder when its {@code lib} folder holds at least one jar. */
    public static Optional<Path> locate(Path home) {
        Path root = Objects.requireNonNull(home, "home").resolve(DIRECTORY);
        Path lib = root.resolve("lib");
        // Links are not followed, so a symbolic link in place of lib does not count as a managed
        // runtime.
        if (!Files.isDirectory(lib, LinkOption.NOFOLLOW_LINKS)) {
            return Optional.empty();
        }
        try (Stream<Path> entries = Files.list(lib)) {
            // One regular file ending in .jar is enough, and a jar that is a link does not count;
            // the returned path is the graal folder, not lib.
            return entries.anyMatch(entry -> entry.getFileName().toString().endsWith(".jar")
                    && Files.isRegularFile(entry, LinkOption.NOFOLLOW_LINKS))
                    ? Optional.of(root) : Optional.empty();
        } catch (IOException unreadable) {
            // An unreadable folder is treated as no runtime instead of making detection fail.
            return Optional.empty();
        }
    }

    private static String polyglotVersion() {
        try {
            // Passing false loads the class without running its static initializers, only to read
            // its package's implementation version.
            Package api = Class.forName("org.graalvm.polyglot.Engine", false,
                    ManagedGraalRuntimeService.class.getClassLoader()).getPackage();
            String version = api == null ? null : api.getImplementationVersion();
            return version == null || version.isBlank() ? "unknown" : version;
        } catch (ClassNotFoundException | LinkageError absent) {
            return "unknown";
        }
    }
}
