/*
 * Describes an installed build in the terms that discovery and verification compare. current()
 * takes the running build's identity and infers the layout from where its agent jar lies. from()
 * takes an identity such as a receipt's and always uses the receipt layout. The version is parsed
 * leniently, so an unparsable one becomes empty instead of failing. The display text appends the
 * build number when there is one.
 */
package dev.calnolix.update;

import dev.calnolix.core.FrameworkBuildInfo;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;

/**
 * What is installed, as update discovery and verification compare it with an offered release.
 *
 * @param version the numeric version core; empty when the installed version does not parse
 * @param buildNumber the CI build number; empty for an unnumbered build
 * @param display the version as shown to the user
 * @param channel the wire name of the channel the build was made for, such as {@code stable}
 * @param variant the installation layout, such as {@code windows-standard-zip}
 */
public record InstalledBuild(
        Optional<UpdateVersion> version,
        OptionalLong buildNumber,
        String display,
        String channel,
        String variant) {
    static final String UNKNOWN_VARIANT = "unknown";

    public InstalledBuild {
        Objects.requireNonNull(version, "version");
        Objects.requireNonNull(buildNumber, "buildNumber");
        Objects.requireNonNull(display, "display");
        Objects.requireNonNull(channel, "channel");
        Objects.requireNonNull(variant, "variant");
    }

    /** The running build, with the layout of the folder its agent jar lies in. */
    public static InstalledBuild current() {
        FrameworkBuildInfo info = FrameworkBuildInfo.current();
        Path artifact = FrameworkRuntimeArtifact.resolve();
        // A missing artifact, or one with no parent folder, gives the unknown variant without
        // touching the disk.
        String variant = artifact == null || artifact.getParent() == null
                ? UNKNOWN_VARIANT : inferVariant(artifact.getParent());
        // channelFor turns the build's channel into the wire name, such as stable, that discovery
        // compares with.
        return new InstalledBuild(parse(info.version()), info.buildNumber(), display(info),
                channelFor(info.channel()), variant);
    }

    /** A build known from its identity, such as the one an installation receipt records. */
    static InstalledBuild from(FrameworkBuildInfo info) {
        Objects.requireNonNull(info, "info");
        return new InstalledBuild(parse(info.version()), info.buildNumber(), display(info),
                channelFor(info.channel()), FrameworkInstallationReceiptLoader.LAYOUT);
    }

    /** The wire name manifests and discovery use for {@code channel}. */
    static String channelFor(FrameworkBuildInfo.Channel channel) {
        return Objects.requireNonNull(channel, "channel").wireName();
    }

    /**
     * The layout of the installation under {@code root}: the standard ZIP layout when the agent
     * jar lies directly in it, otherwise {@value #UNKNOWN_VARIANT}.
     */
    static String inferVariant(Path root) {
        // NOFOLLOW_LINKS makes a symbolic link named calnolix-agent.jar not count as the standard
        // layout.
        return Files.isRegularFile(root.resolve("calnolix-agent.jar"), LinkOption.NOFOLLOW_LINKS)
                ? FrameworkInstallationReceiptLoader.LAYOUT : UNKNOWN_VARIANT;
    }

    private static Optional<UpdateVersion> parse(String version) {
        try {
            return Optional.of(UpdateVersion.parseInstalled(version));
        } catch (IllegalArgumentException unparsable) {
            // Only IllegalArgumentException is turned into an empty version, and anything else
            // parseInstalled throws propagates.
            return Optional.empty();
        }
    }

    private static String display(FrameworkBuildInfo info) {
        // For example, version "1.4.0" with build 212 shows as "1.4.0 (build 212)", and without a
        // build number it shows as just "1.4.0".
        return info.buildNumber().isPresent()
                ? info.version() + " (build " + info.buildNumber().getAsLong() + ")"
                : info.version();
    }
}
