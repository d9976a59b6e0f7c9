/*
 * Describes the running framework build, loaded lazily from a properties resource through the
 * holder class Loaded. It falls back to LOCAL when the resource is absent, cannot be read, or
 * holds a value the record refuses. The compact constructor checks for nulls and that the version
 * parses, so every instance, LOCAL included, can give an apiVersion without failing.
 */
package dev.calnolix.core;

import dev.calnolix.core.version.PluginVersion;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.Properties;

/**
 * The identity of the running framework build, read once from the
 * {@value #RESOURCE} resource the build writes into the agent jar.
 *
 * <p>The resource holds {@code version}, {@code channel} (stable, beta or nightly),
 * {@code buildNumber}, {@code sourceRevision}, {@code buildKind} ({@code ci} for a numbered
 * release build) and {@code dirty}. A build without the resource, such as a developer's
 * classes folder, reports {@link #LOCAL}: an unnumbered, dirty local build on the UNKNOWN
 * channel, which the self-update paths refuse.</p>
 *
 * @param version the framework version, such as {@code 0.1.0} or {@code 0.2.0-beta.1}
 * @param channel the release channel the build was made for
 * @param buildNumber the CI build number; empty for a local build
 * @param sourceRevision the source revision the build was made from
 * @param buildKind {@code ci} for a release build, {@code local} otherwise
 * @param dirty whether the sources had uncommitted changes
 */
public record FrameworkBuildInfo(
        String version,
        Channel channel,
        OptionalLong buildNumber,
        String sourceRevision,
        String buildKind,
        boolean dirty) {

    /** Classpath resource with the build identity. */
    public static final String RESOURCE = "/META-INF/calnolix/build-info.properties";

    /** The identity of a build without build metadata. */
    public static final FrameworkBuildInfo LOCAL = new FrameworkBuildInfo(
            "0.1.0", Channel.UNKNOWN, OptionalLong.empty(), "unknown", "local", true);

    /** Release channels; {@link #wireName()} is the spelling used in manifests and catalogs. */
    public enum Channel {
        STABLE, BETA, NIGHTLY, UNKNOWN;

        public String wireName() {
            // Locale.ROOT keeps the lowercase form independent of the default locale, so BETA
            // always becomes beta.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public FrameworkBuildInfo {
        Objects.requireNonNull(version, "version");
        Objects.requireNonNull(channel, "channel");
        Objects.requireNonNull(buildNumber, "buildNumber");
        Objects.requireNonNull(sourceRevision, "sourceRevision");
        Objects.requireNonNull(buildKind, "buildKind");
        // The API version must be derivable from every identity, so a bad version fails here.
        parseApiVersion(version);
    }

    /** The running build, read on first use. */
    public static FrameworkBuildInfo current() {
        // The holder class defers reading the resource until the first call. Class initialization
        // runs that read once, even when the first calls arrive concurrently.
        return Loaded.CURRENT;
    }

    /** The Calnolix API version plugins declare ranges against; see {@link #parseApiVersion}. */
    public PluginVersion apiVersion() {
        // Parsed again on each call rather than stored. The constructor has already shown that it
        // parses.
        return parseApiVersion(version);
    }

    /**
     * The API version of a framework version: its {@code MAJOR.MINOR.PATCH} core, without
     * pre-release or build parts, so {@code 0.2.0-beta.1} offers API {@code 0.2.0}.
     *
     * @throws IllegalArgumentException when the text is not a semantic version
     */
    public static PluginVersion parseApiVersion(String frameworkVersion) {
        return PluginVersion.parse(Objects.requireNonNull(frameworkVersion, "frameworkVersion")).release();
    }

    /** Reads the identity from properties; a missing or malformed resource gives {@link #LOCAL}. */
    static FrameworkBuildInfo read(Properties properties) {
        try {
            // An absent or blank buildNumber gives an empty OptionalLong instead of a parse
            // failure.
            String buildNumber = properties.getProperty("buildNumber", "").strip();
            // The channel text is uppercased before valueOf, so beta maps to BETA, while an
            // unknown name such as alpha throws. An absent dirty defaults to true, and any text
            // other than true, such as yes, reads as false.
            return new FrameworkBuildInfo(
                    properties.getProperty("version", LOCAL.version()).strip(),
                    Channel.valueOf(properties.getProperty("channel", "unknown").strip().toUpperCase(Locale.ROOT)),
                    buildNumber.isEmpty() ? OptionalLong.empty() : OptionalLong.of(Long.parseLong(buildNumber)),
                    properties.getProperty("sourceRevision", LOCAL.sourceRevision()).strip(),
                    properties.getProperty("buildKind", LOCAL.buildKind()).strip(),
                    Boolean.parseBoolean(properties.getProperty("dirty", "true").strip()));
        } catch (IllegalArgumentException malformed) {
            // The catch covers a bad buildNumber, an unknown channel and a version the constructor
            // refuses, since all of these are IllegalArgumentException. One bad field discards the
            // whole resource, not just that field.
            return LOCAL;
        }
    }

    private static final class Loaded {
        /**
         * Initialized when Loaded is first touched, which only current() does.
         */
        private static final FrameworkBuildInfo CURRENT = load();

        private static FrameworkBuildInfo load() {
            try (InputStream in = FrameworkBuildInfo.class.getResourceAsStream(RESOURCE)) {
                // getResourceAsStream gives null when the resource is absent, as in a plain
                // classes folder.
                if (in == null) {
                    return LOCAL;
                }
                Properties properties = new Properties();
                properties.load(in);
                return read(properties);
            } catch (IOException unreadable) {
                // Falling back to LOCAL keeps a read failure out of class initialization. A failed
                // initialization would make every later current() call fail as well.
                return LOCAL;
            }
        }
    }
}
