/*
 * Collects the static checks applied to plugin.json values: fixed sets of allowed values,
 * regular-expression shapes with length caps, delegation to PluginVersion, VersionRange and
 * HttpLinks, and one normalized-path check. That path check is shared by resource roots, base
 * names and contract artifacts. The boolean checks answer false for null, while the two Failure
 * methods return a reason text that is empty when the value passes.
 */
package dev.calnolix.core.descriptor;

import dev.calnolix.core.net.HttpLinks;
import dev.calnolix.core.version.PluginVersion;
import dev.calnolix.core.version.VersionRange;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/** The value rules plugin.json fields are checked against. Every predicate returns false for null. */
final class DescriptorPredicates {

    /** Values of {@code environment.ui}; {@code none} is the default. */
    static final Set<String> ALLOWED_ENV_UI = ordered("none", "swing");
    static final Set<String> ALLOWED_DEPENDENCY_TYPES = ordered("required", "optional");
    static final Set<String> ALLOWED_DEPENDENCY_ORDERINGS = ordered("none", "before", "after");
    static final Set<String> ALLOWED_PERMISSION_SCOPES = ordered("application", "user");

    /** The permissions the runtime checks; a descriptor may request only these. */
    static final Set<String> KNOWN_PERMISSION_IDS = ordered(
            "calnolix.cubism.model.read",
            "calnolix.cubism.model.write",
            "calnolix.cubism.project.read",
            "calnolix.cubism.mesh.automesh.contribute",
            "calnolix.event.subscribe",
            "calnolix.ui.panel.contribute",
            "calnolix.ui.toolbar.contribute",
            "calnolix.ui.toolbar.main.contribute",
            "calnolix.ui.viewport.read",
            "calnolix.ui.recent-preview.contribute",
            "calnolix.ui.recent-preview.manage");

    /**
     * Plugin and event ids may have up to 128 characters; paths and binary names up to 256.
     */
    private static final int MAX_ID_LENGTH = 128;
    private static final int MAX_PATH_LENGTH = 256;
    private static final String CONTRACT_PREFIX = "META-INF/calnolix/contracts/";

    /** Two or more lowercase dot-separated segments, each starting with a letter: {@code dev.example.tool}. */
    private static final Pattern PLUGIN_ID = Pattern.compile("[a-z][a-z0-9-]*(\\.[a-z][a-z0-9-]*)+");
    /**
     * Unlike PLUGIN_ID, one segment is enough, so parameter is a valid event id, while a plugin id
     * needs at least two segments, as in dev.example.
     */
    private static final Pattern EVENT_ID = Pattern.compile("[a-z][a-z0-9-]*(\\.[a-z][a-z0-9-]*)*");
    /**
     * A hyphen may only join non-empty runs: mesh-tools matches, while mesh--tools, -mesh and
     * mesh- do not.
     */
    private static final Pattern KEBAB = Pattern.compile("[a-z][a-z0-9]*(-[a-z0-9]+)*");
    /**
     * A language, an optional four-letter script and an optional region of two capitals or three
     * digits. en, zh-Hans-CN and es-419 match; EN and en_US do not.
     */
    private static final Pattern LOCALE = Pattern.compile("[a-z]{2,3}(-[A-Z][a-z]{3})?(-([A-Z]{2}|[0-9]{3}))?");
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
    /**
     * Only letters, digits, underscore, dot and hyphen, so backslashes, spaces and colons fail.
     * The segments . and .. fit this pattern and are refused by name in isNormalizedPath.
     */
    private static final Pattern PATH_SEGMENT = Pattern.compile("[A-Za-z0-9_.-]+");

    private DescriptorPredicates() {
    }

    static boolean isValidPluginId(String value) {
        // The length is tested before the match, so over-long text never reaches the regex.
        return value != null && value.length() <= MAX_ID_LENGTH && PLUGIN_ID.matcher(value).matches();
    }

    /** {@code MAJOR.MINOR.PATCH}, optionally with semantic-version pre-release and build parts. */
    static boolean isValidVersion(String value) {
        return PluginVersion.isValid(value);
    }

    /** Dot-separated Java identifiers, {@code $} allowed, as {@link Class#forName} takes them. */
    static boolean isJavaBinaryName(String value) {
        if (value == null || value.isEmpty() || value.length() > MAX_PATH_LENGTH) {
            return false;
        }
        // The limit -1 keeps trailing empty strings, so a.b. and .a yield an empty segment and
        // fail. With the default split, a.b. would pass.
        for (String segment : value.split("\\.", -1)) {
            // Working on code points judges characters outside the basic plane as whole
            // characters.
            if (segment.isEmpty() || !Character.isJavaIdentifierStart(segment.codePointAt(0))) {
                return false;
            }
            if (!segment.codePoints().allMatch(Character::isJavaIdentifierPart)) {
                return false;
            }
        }
        return true;
    }

    /** Why {@code value} is not a {@link VersionRange}; empty when it is one. */
    static Optional<String> versionRangeFailure(String value) {
        if (value == null) {
            return Optional.of("range is missing");
        }
        try {
            // Only IllegalArgumentException becomes a reason, using the parser's own message.
            VersionRange.parse(value);
            return Optional.empty();
        } catch (IllegalArgumentException invalid) {
            return Optional.of(invalid.getMessage());
        }
    }

    /** Why {@code value} is not an acceptable website; empty when it is one. */
    static Optional<String> websiteFailure(String value) {
        if (value == null || value.isBlank()) {
            return Optional.of("website must not be empty");
        }
        // Blank text is caught above, so HttpLinks only sees non-blank text.
        return HttpLinks.isAllowed(value)
                ? Optional.empty()
                : Optional.of("website must be an absolute http or https URL");
    }

    /** A normalized relative path prefix ending in {@code /}, such as {@code assets/icons/}. */
    static boolean isResourceRoot(String value) {
        // length > 1 refuses a bare slash. The text before the final slash must itself be a
        // normalized path: assets/icons/ passes, while assets//, /assets/ and ./ fail.
        return value != null && value.length() > 1 && value.endsWith("/")
                && isNormalizedPath(value.substring(0, value.length() - 1));
    }

    /** A normalized relative resource path without extension slash, such as {@code i18n/messages}. */
    static boolean isResourceBaseName(String value) {
        // Any normalized path passes, dots included, so i18n/messages.properties is accepted as
        // well.
        return value != null && isNormalizedPath(value);
    }

    /** A language tag of the form {@code en}, {@code zh-CN} or {@code zh-Hans-CN}. */
    static boolean isLocaleId(String value) {
        return value != null && LOCALE.matcher(value).matches();
    }

    /** Lowercase dot-separated segments, such as {@code parameter.changed}. */
    static boolean isEventId(String value) {
        return value != null && value.length() <= MAX_ID_LENGTH && EVENT_ID.matcher(value).matches();
    }

    /** A lowercase kebab-case token of 2 to 32 characters, such as {@code mesh-tools}. */
    static boolean isKebabToken(String value) {
        return value != null && value.length() >= 2 && value.length() <= 32 && KEBAB.matcher(value).matches();
    }

    /** A lowercase hexadecimal SHA-256 digest. */
    static boolean isSha256(String value) {
        return value != null && SHA256.matcher(value).matches();
    }

    /** A normalized JAR entry below {@code META-INF/calnolix/contracts/}. */
    static boolean isContractArtifact(String value) {
        // The length check refuses the bare prefix. The path check then refuses a trailing slash,
        // as in META-INF/calnolix/contracts/x/, because split yields an empty last segment.
        return value != null && value.startsWith(CONTRACT_PREFIX)
                && value.length() > CONTRACT_PREFIX.length()
                && isNormalizedPath(value);
    }

    /** Relative, '/'-separated, no empty, {@code .} or {@code ..} segments, no backslashes. */
    private static boolean isNormalizedPath(String value) {
        // The 256 cap covers the whole path, so a contract artifact's prefix counts toward it.
        if (value.isEmpty() || value.length() > MAX_PATH_LENGTH) {
            return false;
        }
        for (String segment : value.split("/", -1)) {
            if (segment.equals(".") || segment.equals("..") || !PATH_SEGMENT.matcher(segment).matches()) {
                return false;
            }
        }
        return true;
    }

    private static Set<String> ordered(String... values) {
        // List.of refuses nulls, LinkedHashSet keeps declaration order and drops duplicates, and
        // the wrapper makes the shared sets read-only.
        return Collections.unmodifiableSet(new LinkedHashSet<>(List.of(values)));
    }
}
