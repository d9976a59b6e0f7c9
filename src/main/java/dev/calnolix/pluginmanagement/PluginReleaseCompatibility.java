/*
 * Decides whether a catalog release may be installed on the running framework and reports the
 * first failed check as a Verdict instead of throwing. evaluate runs its checks in a fixed order:
 * declared API range, release channel, platform tag, then host version. Only the first rejection
 * is reported. evaluateDependencies is a separate pass that checks required dependencies against a
 * map of available plugin versions. All members are static and share no state, so results depend
 * only on the arguments.
 */
package dev.calnolix.pluginmanagement;

import dev.calnolix.core.FrameworkBuildInfo;
import dev.calnolix.core.version.PluginVersion;
import dev.calnolix.core.version.VersionRange;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Pure evaluation of whether a catalog release is admitted on this runtime.
 */
public final class PluginReleaseCompatibility {
    /**
     * REQUIRED_PLATFORM is the only tag evaluate looks for, and it is matched by exact string
     * equality against release.platforms().
     */
    public static final String PLATFORM_WINDOWS_X64 = "windows-x64";
    public static final String REQUIRED_PLATFORM = PLATFORM_WINDOWS_X64;

    private PluginReleaseCompatibility() {
    }

    /**
     * evaluate produces the first five constants, and evaluateDependencies produces only
     * DEPENDENCY.
     */
    public enum Rejection {
        CALNOLIX_API,
        CHANNEL,
        CUBISM_HOST,
        CUBISM_VERSION,
        PLATFORM,
        DEPENDENCY
    }

    /**
     * compatible() looks only at rejection, so a Verdict built directly with an empty rejection
     * and a detail still counts as compatible.
     */
    public record Verdict(Optional<Rejection> rejection, Optional<String> detail) {
        public Verdict {
            rejection = Objects.requireNonNull(rejection, "rejection");
            detail = Objects.requireNonNull(detail, "detail");
        }

        public static Verdict admitted() {
            return new Verdict(Optional.empty(), Optional.empty());
        }

        /**
         * Optional.of throws NullPointerException on a null detail, so every rejection built here
         * carries text.
         */
        public static Verdict rejected(Rejection rejection, String detail) {
            return new Verdict(
                    Optional.of(Objects.requireNonNull(rejection, "rejection")),
                    Optional.of(detail));
        }

        public boolean compatible() {
            return rejection.isEmpty();
        }
    }

    public static Verdict evaluate(
            PluginCatalog.CatalogRelease release,
            PluginVersion runtimeApi,
            FrameworkBuildInfo.Channel channel,
            Optional<String> cubismVersion
    ) {
        Objects.requireNonNull(release, "release");
        Objects.requireNonNull(runtimeApi, "runtimeApi");
        Objects.requireNonNull(channel, "channel");
        Objects.requireNonNull(cubismVersion, "cubismVersion");
        VersionRange apiRange;
        // A malformed declared range becomes a CALNOLIX_API rejection rather than an exception, so
        // one bad catalog entry cannot abort evaluation of the others.
        try {
            apiRange = VersionRange.parse(release.calnolixApi());
        } catch (IllegalArgumentException invalid) {
            return Verdict.rejected(
                    Rejection.CALNOLIX_API,
                    "Declared Calnolix API range is invalid");
        }
        // The API check comes before the channel check, so a release that fails both reports
        // CALNOLIX_API.
        if (!apiRange.contains(runtimeApi)) {
            return Verdict.rejected(
                    Rejection.CALNOLIX_API,
                    "Requires Calnolix API " + release.calnolixApi() + " (current is " + runtimeApi + ")");
        }
        if (!channelAccepts(channel, release.channel())) {
            return Verdict.rejected(
                    Rejection.CHANNEL,
                    "Release channel " + release.channel() + " is not offered to a " + channel.wireName() + " installation");
        }
        // A release that lists only other platform tags is rejected here even when the API and
        // channel checks pass.
        if (!release.platforms().contains(REQUIRED_PLATFORM)) {
            return Verdict.rejected(
                    Rejection.PLATFORM,
                    "Release does not support platform " + REQUIRED_PLATFORM);
        }
        // cubismVersion is read only when requiresCubism is set, so an empty Optional is
        // acceptable for releases that don't need the host.
        if (release.requiresCubism()) {
            if (cubismVersion.isEmpty()) {
                return Verdict.rejected(Rejection.CUBISM_HOST, "Requires Cubism host");
            }
            // Membership is exact string equality against the listed versions, with no range
            // semantics.
            if (!release.cubismVersions().contains(cubismVersion.orElseThrow())) {
                return Verdict.rejected(
                        Rejection.CUBISM_VERSION,
                        "Cubism " + cubismVersion.orElseThrow() + " is not in supported versions");
            }
        }
        return Verdict.admitted();
    }

    /**
     * Dependencies are checked in list order and the first failure is returned. Dependencies that
     * are not required are skipped even when absent.
     */
    public static Verdict evaluateDependencies(
            PluginCatalog.CatalogRelease release,
            Map<String, PluginVersion> availableVersions
    ) {
        Objects.requireNonNull(release, "release");
        Objects.requireNonNull(availableVersions, "availableVersions");
        for (PluginCatalog.CatalogDependency dependency : release.dependencies()) {
            if (!dependency.isRequired()) {
                continue;
            }
            PluginVersion available = availableVersions.get(dependency.id());
            // A missing dependency is reported before its range is parsed, so a missing entry with
            // a malformed range still reads "Requires plugin".
            if (available == null) {
                return Verdict.rejected(
                        Rejection.DEPENDENCY,
                        "Requires plugin " + dependency.id() + " " + dependency.version());
            }
            VersionRange range;
            try {
                range = VersionRange.parse(dependency.version());
            } catch (IllegalArgumentException invalid) {
                return Verdict.rejected(
                        Rejection.DEPENDENCY,
                        "Dependency " + dependency.id() + " declares an invalid range " + dependency.version());
            }
            if (!range.contains(available)) {
                return Verdict.rejected(
                        Rejection.DEPENDENCY,
                        "Requires plugin " + dependency.id() + " " + dependency.version() + " (installed is " + available + ")");
            }
        }
        return Verdict.admitted();
    }

    /**
     * UNKNOWN is treated like STABLE. A null releaseChannel yields false because equals(null) is
     * false. For example, BETA accepts "preview" but STABLE rejects it.
     */
    public static boolean channelAccepts(
            FrameworkBuildInfo.Channel frameworkChannel,
            String releaseChannel
    ) {
        Objects.requireNonNull(frameworkChannel, "frameworkChannel");
        // The switch expression lists every Channel constant with no default, so adding a constant
        // requires a case here.
        return switch (frameworkChannel) {
            case STABLE, UNKNOWN -> "stable".equals(releaseChannel);
            case BETA, NIGHTLY -> "stable".equals(releaseChannel) || "preview".equals(releaseChannel);
        };
    }
}
