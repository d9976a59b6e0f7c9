/*
 * Names the AWT members that the cursor elision concerns, as JVM internal class names, method
 * names and descriptors, plus jrt paths to the Container and Component class files. Each record
 * pairs a host artifact digest with the version that ReviewedHostArtifacts reports for it. of
 * yields a target only for digests with a known version, and all builds one for each such
 * artifact.
 */
package dev.calnolix.adapter.cubism.optimization.cursor;

import dev.calnolix.mapping.verification.HostArtifactDigest;
import dev.calnolix.mapping.verification.ReviewedHostArtifacts;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record CursorValidationElisionTarget(
        HostArtifactDigest digest,
        String version) {

    public static final String CONTAINER_OWNER = "java/awt/Container";
    public static final String VALIDATE_METHOD = "validate";
    public static final String VALIDATE_DESCRIPTOR = "()V";

    public static final String UPDATE_CURSOR_METHOD = "updateCursorImmediately";
    public static final String UPDATE_CURSOR_DESCRIPTOR = "()V";

    public static final String GET_MOUSE_POSITION_METHOD = "getMousePosition";
    public static final String GET_MOUSE_POSITION_DESCRIPTOR = "(Z)Ljava/awt/Point;";

    /**
     * The trailing $ matches nested and anonymous classes declared inside Container.
     */
    public static final String CONTAINER_POINTER_ACTION_PREFIX = "java/awt/Container$";

    public static final String COMPONENT_OWNER = "java/awt/Component";
    public static final String SET_CURSOR_METHOD = "setCursor";
    public static final String SET_CURSOR_DESCRIPTOR = "(Ljava/awt/Cursor;)V";
    public static final String SHOW_METHOD = "show";
    public static final String SHOW_DESCRIPTOR = "()V";
    public static final String HIDE_METHOD = "hide";
    public static final String HIDE_DESCRIPTOR = "()V";

    /**
     * Paths inside the jrt filesystem under the java.desktop module.
     */
    public static final String CONTAINER_JRT_PATH = "/modules/java.desktop/java/awt/Container.class";
    public static final String COMPONENT_JRT_PATH = "/modules/java.desktop/java/awt/Component.class";

    /**
     * Rejects null components before the record is built.
     */
    public CursorValidationElisionTarget {
        Objects.requireNonNull(digest, "digest");
        Objects.requireNonNull(version, "version");
    }

    public static Optional<CursorValidationElisionTarget> of(HostArtifactDigest digest) {
        Objects.requireNonNull(digest, "digest");
        // Returns an empty Optional when no version is known for the digest.
        return ReviewedHostArtifacts.cubismVersionOf(digest)
                .map(version -> new CursorValidationElisionTarget(digest, version));
    }

    public static List<CursorValidationElisionTarget> all() {
        // Artifacts without a version are dropped, and the order follows
        // ReviewedHostArtifacts.all().
        return ReviewedHostArtifacts.all().stream()
                .flatMap(artifact -> of(artifact).stream())
                .toList();
    }
}
