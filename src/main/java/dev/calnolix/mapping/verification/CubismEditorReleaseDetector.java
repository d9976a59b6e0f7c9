/*
 * Reads the Cubism release a jar claims from its manifest's main attributes. It opens the jar
 * without signature verification and takes the manifest. Each present version attribute is trimmed
 * and checked against the Cubism pattern, and one malformed value ends the detection as empty.
 * Equal values collapse in a set, and only exactly one distinct value becomes a Declaration. An
 * IOException from opening the jar goes to the caller.
 */
package dev.calnolix.mapping.verification;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

/**
 * Reads the Cubism Editor release a host jar declares: the {@code Implementation-Version} and
 * {@code Specification-Version} attributes of its manifest's main section, in the Cubism form
 * {@code major.minor.patch} with a two-digit patch (for example {@code 5.3.04}). The declaration
 * is only a claim; admission checks it against the reviewed tables or the probe.
 */
public final class CubismEditorReleaseDetector {
    /**
     * Whole-string match with a two-digit patch: "5.3.04" passes, while "5.3.4" and "5.3.004" do
     * not.
     */
    private static final Pattern CUBISM_VERSION = Pattern.compile("\\d+\\.\\d+\\.\\d{2}");
    private static final Attributes.Name[] DECLARING_ATTRIBUTES = {
            Attributes.Name.IMPLEMENTATION_VERSION,
            Attributes.Name.SPECIFICATION_VERSION
    };

    /** One declared release. */
    public record Declaration(String version) {
        public Declaration {
            Objects.requireNonNull(version, "version");
        }
    }

    private CubismEditorReleaseDetector() {
    }

    /**
     * The declared release, or empty when the jar declares none, declares one that is not a
     * Cubism version, or declares two that disagree.
     */
    public static Optional<Declaration> detect(Path artifact) throws IOException {
        Objects.requireNonNull(artifact, "artifact");
        final Manifest manifest;
        // The false argument skips jar signature verification. The jar is closed before the
        // manifest is used; the Manifest object is read only after that.
        try (JarFile jar = new JarFile(artifact.toFile(), false)) {
            manifest = jar.getManifest();
        }
        if (manifest == null) {
            return Optional.empty();
        }
        // Counts distinct values: two "5.3.04" give size 1 and a declaration, "5.3.04" and
        // "5.3.05" give size 2 and empty, and neither attribute gives size 0 and empty.
        Set<String> declared = new LinkedHashSet<>();
        for (Attributes.Name name : DECLARING_ATTRIBUTES) {
            String value = manifest.getMainAttributes().getValue(name);
            if (value == null) {
                continue;
            }
            // Surrounding whitespace is ignored, so " 5.3.04 " is accepted.
            String version = value.trim();
            if (!CUBISM_VERSION.matcher(version).matches()) {
                // One malformed attribute rejects the whole jar, even when the other attribute is
                // well formed.
                return Optional.empty();
            }
            declared.add(version);
        }
        return declared.size() == 1
                ? Optional.of(new Declaration(declared.iterator().next()))
                : Optional.empty();
    }
}
