/*
 * Defines one manifest row and refuses, at construction, any path, size or digest outside its
 * rules. The compact constructor runs the path shape checks, then the allowlist, then the
 * reserved-name scan, then size and digest bounds, so the first failing rule sets the message.
 * UpdateManifest builds these rows from parsed JSON and adds the cross-row rule against
 * case-folded duplicates.
 */
package dev.calnolix.update;

import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A single manifest row: a relative path with its expected size and SHA-256
 * digest. Only framework-owned root files and Graal library JARs are accepted.
 */
public record UpdateManifestEntry(
        String relativePath,
        long bytes,
        String sha256
) {
    /**
     * 536870912 is 512 MiB, equal to UpdateManifest.MAX_FILE_BYTES. Zero-byte files are allowed.
     */
    public static final long MAX_ENTRY_BYTES = 536870912L;

    private static final Pattern SHA256_PATTERN = Pattern.compile("[0-9a-f]{64}");
    static final Set<String> FRAMEWORK_ROOT_FILES = Set.of(
            "EULA.en.txt", "EULA.ja.txt", "EULA.ko.txt", "EULA.zh-Hans.txt",
            "LICENSE.txt",
            "README.ja.txt", "README.ko.txt", "README.txt", "README.zh.txt",
            "bootstrap-receipt.ps1", "configure_calnolix.ps1",
            "cubism-launch-common.ps1", "install-jar-payload.ps1",
            "install-managed-graal.ps1", "install-script-engine.ps1",
            "launch-cubism-calnolix.bat", "launch-cubism-calnolix.ps1",
            "managed-graal.json", "retired-plugins.txt", "script-engine.json",
            "calnolix-agent.jar", "calnolix.ico", "calnolix.png"
    );
    private static final Pattern GRAAL_LIB_PATTERN =
            Pattern.compile("graal/lib/[A-Za-z0-9._-]+\\.jar");
    private static final Set<String> WINDOWS_RESERVED_DEVICE_NAMES = Set.of(
            "con", "prn", "aux", "nul",
            "com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "com9",
            "lpt1", "lpt2", "lpt3", "lpt4", "lpt5", "lpt6", "lpt7", "lpt8", "lpt9"
    );

    public UpdateManifestEntry {
        Objects.requireNonNull(relativePath, "relativePath");
        Objects.requireNonNull(sha256, "sha256");
        /* Reject overlong, backslashed, parent-escaping or absolute paths. */
        if (relativePath.length() > 240
                || relativePath.contains("\\") || relativePath.contains("..")
                || relativePath.startsWith("/")) {
            throw new IllegalArgumentException(
                    "unnormalized or escaping relativePath: " + relativePath);
        }
        // The substring test above refuses any double dot, so graal/lib/a..jar fails even though
        // GRAAL_LIB_PATTERN alone would accept it.
        validateEligiblePath(relativePath);
        validateNoWindowsReservedNames(relativePath);
        if (bytes < 0 || bytes > MAX_ENTRY_BYTES) {
            throw new IllegalArgumentException("entry bytes out of bounds: " + bytes);
        }
        if (!SHA256_PATTERN.matcher(sha256).matches()) {
            throw new IllegalArgumentException("SHA-256 must be 64 lowercase hex characters: " + sha256);
        }
    }

    /**
     * A path passes only as an exact root file name or as a single .jar directly under graal/lib.
     * The pattern's character class has no slash, so graal/lib/sub/x.jar fails.
     */
    private static void validateEligiblePath(String relativePath) {
        if (FRAMEWORK_ROOT_FILES.contains(relativePath)
                || GRAAL_LIB_PATTERN.matcher(relativePath).matches()) {
            return;
        }
        throw new IllegalArgumentException(
                "FRAMEWORK_OWNERSHIP_VIOLATION: path is outside this slice: " + relativePath);
    }

    /**
     * Takes the text before each segment's first dot and compares it case-insensitively with the
     * device names. graal/lib/nul.x.jar yields nul and is rejected, while graal/lib/console.jar
     * yields console and passes.
     */
    private static void validateNoWindowsReservedNames(String relativePath) {
        for (String segment : relativePath.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            int extensionDot = segment.indexOf('.');
            String firstComponent = extensionDot >= 0 ? segment.substring(0, extensionDot) : segment;
            if (WINDOWS_RESERVED_DEVICE_NAMES.contains(firstComponent.toLowerCase(Locale.ROOT))) {
                throw new IllegalArgumentException(
                        "path segment contains Windows reserved device name: " + segment);
            }
        }
    }
}
