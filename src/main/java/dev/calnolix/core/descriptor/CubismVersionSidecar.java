package dev.calnolix.core.descriptor;

import dev.calnolix.agent.shaded.jackson.databind.JsonNode;
import dev.calnolix.agent.shaded.jackson.databind.ObjectMapper;
import dev.calnolix.runtime.json.RuntimeJson;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

/**
 * The archive-relative declaration naming the exact Cubism editor versions a community JAR
 * descriptor supports.
 *
 * <p>The sidecar lives in the JAR under {@code META-INF/calnolix/cubism-versions.json}.</p>
 *
 * <p>This reader is total: each unreadable or malformed sidecar is a {@link Read.Malformed} value
 * rather than an exception, so callers expose exactly the declared sidecar fault without parser or
 * I/O detail. Its only I/O is the bounded {@link #read(JarFile, String)} entry read.</p>
 */
public final class CubismVersionSidecar {
    /** Total raw JSON byte bound. */
    public static final int MAX_SIDECAR_BYTES = 64 * 1024;
    /** The fixed archive-relative path of the declaration. */
    public static final String ENTRY = "META-INF/calnolix/cubism-versions.json";

    private static final String FORMAT = "calnolix.plugin-cubism-versions/v1";
    private static final int MAX_VERSIONS = 256;
    /** Longest accepted version string. */
    private static final int MAX_VERSION_LENGTH = 32;
    /** MAJOR.MINOR.PATCH with decimal numeric identifiers. */
    private static final Pattern VERSION = Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+");
    private static final ObjectMapper JSON = RuntimeJson.strict();

    private CubismVersionSidecar() {}

    /**
     * Reads the sidecar entry of {@code archive}. Streams at most {@link #MAX_SIDECAR_BYTES} plus one
     * byte, so the bound is enforced on the decompressed bytes, never on the entry's declared size.
     */
    public static Read read(JarFile archive, String pluginId) {
        JarEntry entry = archive.getJarEntry(ENTRY);
        if (entry == null) return new Read.Absent();
        try (InputStream source = archive.getInputStream(entry)) {
            // Reading one byte past the bound lets the byte[] overload detect an oversized entry
            // by length alone.
            return read(source.readNBytes(MAX_SIDECAR_BYTES + 1), pluginId);
        } catch (IOException unreadable) {
            return new Read.Malformed("CUBISM_SIDECAR_UNREADABLE",
                    "entry bytes could not be read from the archive");
        }
    }

    /** Parses raw sidecar bytes; {@code null} models an absent entry. */
    public static Read read(byte[] bytes, String pluginId) {
        if (bytes == null) return new Read.Absent();
        // The message hardcodes 65536, so it must change together with MAX_SIDECAR_BYTES.
        if (bytes.length > MAX_SIDECAR_BYTES) return new Read.Malformed("CUBISM_SIDECAR_TOO_LARGE", "sidecar exceeds 65536 bytes");
        JsonNode document;
        try {
            document = JSON.readTree(bytes);
        } catch (IOException | IllegalArgumentException invalid) {
            return new Read.Malformed("CUBISM_SIDECAR_INVALID_JSON",
                    "sidecar is not a readable JSON document");
        }
        // Covers a root that parses to null or to any non-object node, such as an array or a
        // scalar.
        if (document == null || !document.isObject()) {
            return new Read.Malformed("CUBISM_SIDECAR_NOT_AN_OBJECT", "sidecar root must be a JSON object");
        }
        // The format must name this sidecar version.
        JsonNode format = document.get("format");
        // Checks run in this order (format, plugin, supportedVersions, fullFeatureVersions), and
        // only the first failure is reported.
        if (format == null || !format.isTextual() || !FORMAT.equals(format.textValue())) {
            return new Read.Malformed("CUBISM_SIDECAR_BAD_FORMAT", "format must be " + FORMAT);
        }
        JsonNode declaredPlugin = document.get("plugin");
        // A null pluginId never equals a textual value, so it always reports a mismatch.
        if (declaredPlugin == null || !declaredPlugin.isTextual() || !Objects.equals(pluginId, declaredPlugin.textValue())) {
            return new Read.Malformed("CUBISM_SIDECAR_PLUGIN_MISMATCH", "plugin must equal the owning descriptor id");
        }
        try {
            List<String> supported = versions(document.get("supportedVersions"), "supportedVersions");
            // Only an absent key gives empty. An explicit JSON null is present and fails as
            // CUBISM_SIDECAR_MISSING_VERSIONS.
            Optional<List<String>> fullFeatures = document.has("fullFeatureVersions")
                    ? Optional.of(versions(document.get("fullFeatureVersions"), "fullFeatureVersions"))
                    : Optional.<List<String>>empty();
            // Both lists are already duplicate-free, so containsAll is a true subset test.
            if (fullFeatures.isPresent() && !supported.containsAll(fullFeatures.orElseThrow())) {
                return new Read.Malformed("CUBISM_SIDECAR_FULL_FEATURE_NOT_SUPPORTED",
                        "fullFeatureVersions must be a subset of supportedVersions");
            }
            return new Read.Declared(new Declaration(declaredPlugin.textValue(), supported, fullFeatures));
        } catch (MalformedVersion malformed) {
            return new Read.Malformed(malformed.code, malformed.getMessage());
        }
    }

    private static List<String> versions(JsonNode node, String field) {
        if (node == null || !node.isArray() || node.size() == 0) {
            throw new MalformedVersion("CUBISM_SIDECAR_MISSING_VERSIONS", field + " must be a non-empty array");
        }
        if (node.size() > MAX_VERSIONS) {
            // The message hardcodes 256, so it must change together with MAX_VERSIONS.
            throw new MalformedVersion("CUBISM_SIDECAR_TOO_MANY_VERSIONS", field + " declares more than 256 versions");
        }
        List<String> versions = new ArrayList<>(node.size());
        Set<String> seen = new HashSet<>();
        for (int index = 0; index < node.size(); index++) {
            JsonNode item = node.get(index);
            String version = item != null && item.isTextual() ? item.textValue() : null;
            // The length cap runs before the regex. [0-9] is ASCII only. "01.2.3" passes, while
            // "1.2" and "v1.2.3" fail.
            if (version == null || version.length() > MAX_VERSION_LENGTH || !VERSION.matcher(version).matches()) {
                throw new MalformedVersion("CUBISM_SIDECAR_BAD_VERSION",
                        field + "[" + index + "] is not a MAJOR.MINOR.PATCH version");
            }
            // Duplicates are compared as strings, so "1.02.3" and "1.2.3" both count as distinct.
            if (!seen.add(version)) {
                throw new MalformedVersion("CUBISM_SIDECAR_DUPLICATE_VERSION",
                        field + "[" + index + "] repeats a declared version");
            }
            versions.add(version);
        }
        return List.copyOf(versions);
    }

    /** The outcome of reading a sidecar. */
    public sealed interface Read {
        /** A readable declaration whose plugin matches the owning descriptor. */
        record Declared(Declaration declaration) implements Read {}

        /** No sidecar entry exists. */
        record Absent() implements Read {}

        /**
         * The sidecar exists but is unreadable, ill-typed, or names another plugin. The detail is
         * a case-derived summary; raw parser text is never reproduced.
         */
        record Malformed(String code, String detail) implements Read {
            public Malformed {
                Objects.requireNonNull(code, "code");
                Objects.requireNonNull(detail, "detail");
            }
        }
    }

    /**
     * One sidecar's content after all structural validation. {@code supportedVersions} are the
     * declared versions in file order; {@code fullFeatureVersions}, when declared, is a non-empty,
     * de-duplicated subset of them.
     */
    public record Declaration(String pluginId,
                              List<String> supportedVersions,
                              Optional<List<String>> fullFeatureVersions) {
        /**
         * A null version list, element or Optional throws here. The lists are stored as immutable
         * copies.
         */
        public Declaration {
            Objects.requireNonNull(pluginId, "pluginId");
            supportedVersions = List.copyOf(supportedVersions);
            fullFeatureVersions = fullFeatureVersions.map(List::copyOf);
        }
    }

    /** Internal fail-closed unwinding channel; never escapes {@link #read(byte[], String)}. */
    private static final class MalformedVersion extends RuntimeException {
        private final String code;

        MalformedVersion(String code, String detail) {
            // No suppression and no stack trace, because this exception only unwinds to read,
            // which turns it into a value.
            super(detail, null, false, false);
            this.code = code;
        }
    }
}
