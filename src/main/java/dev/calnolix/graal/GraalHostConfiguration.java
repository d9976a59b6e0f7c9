/*
 * Decides from the launcher settings and the running environment which Graal runtime the script
 * host uses, and records the answer as a source plus an optional folder. detect returns at the
 * first source that applies, and every path that finds nothing ends in the disabled configuration.
 * Consumers read enabled and location rather than re-running detection.
 */
package dev.calnolix.graal;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * Where the script host's Graal runtime comes from, if anywhere.
 *
 * @param source how the runtime was found
 * @param location the runtime's folder, empty when it is not a folder of its own
 */
public record GraalHostConfiguration(Source source, Optional<Path> location) {

    /** How the Graal runtime was found. */
    public enum Source {
        /** The installer-managed runtime under {@code <home>/graal}. */
        MANAGED,
        /** The polyglot API shipped inside the agent itself, as older packages did. */
        LEGACY_PACKAGED,
        /** The JVM the editor runs on is a GraalVM. */
        EXTERNAL,
        /** The folder the {@code launcher.graalVmPath} setting names. */
        EXPLICIT,
        /** Scripting is off, by setting or for want of a runtime. */
        DISABLED
    }

    /** The launcher setting value that asks for a Graal runtime. */
    public static final String GRAAL_JVM = "graalvm";

    public GraalHostConfiguration {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(location, "location");
    }

    /**
     * Only the source decides this; a configuration with no location, such as LEGACY_PACKAGED,
     * still counts as enabled.
     */
    public boolean enabled() {
        return source != Source.DISABLED;
    }

    public static GraalHostConfiguration disabled() {
        return new GraalHostConfiguration(Source.DISABLED, Optional.empty());
    }

    /**
     * Finds the runtime: an explicit folder first, then the managed one, then a GraalVM the editor
     * runs on, then the polyglot API inside the agent.
     *
     * @param cubismJvm the {@code launcher.cubismJvm} setting; anything but {@value #GRAAL_JVM} disables
     * @param graalVmPath the {@code launcher.graalVmPath} setting, empty when unset
     */
    public static GraalHostConfiguration detect(Path home, String cubismJvm, String graalVmPath) {
        Objects.requireNonNull(home, "home");
        // The comparison is exact and case-sensitive, and a null setting also disables, because
        // equals is called on the constant.
        if (!GRAAL_JVM.equals(cubismJvm)) {
            return disabled();
        }
        // A set path is final: if it is not a directory, scripting is disabled rather than falling
        // back to the managed or external runtime.
        if (graalVmPath != null && !graalVmPath.isBlank()) {
            // Surrounding whitespace is stripped before the path is parsed.
            Path explicit = Path.of(graalVmPath.strip());
            return Files.isDirectory(explicit)
                    ? new GraalHostConfiguration(Source.EXPLICIT, Optional.of(explicit))
                    : disabled();
        }
        Optional<Path> managed = ManagedGraalRuntimeService.locate(home);
        if (managed.isPresent()) {
            return new GraalHostConfiguration(Source.MANAGED, managed);
        }
        // Either property mentioning graalvm, in any letter case, marks the running JVM as a
        // GraalVM, and its java.home becomes the location.
        if (System.getProperty("java.vendor.version", "").toLowerCase(Locale.ROOT).contains("graalvm")
                || System.getProperty("java.vm.name", "").toLowerCase(Locale.ROOT).contains("graalvm")) {
            return new GraalHostConfiguration(Source.EXTERNAL, Optional.of(Path.of(System.getProperty("java.home"))));
        }
        // Reached only when no folder was found; a known polyglot version means the API is
        // packaged with the agent, so there is no separate folder to record.
        if (!"unknown".equals(ManagedGraalRuntimeService.GRAAL_VERSION)) {
            return new GraalHostConfiguration(Source.LEGACY_PACKAGED, Optional.empty());
        }
        return disabled();
    }
}
