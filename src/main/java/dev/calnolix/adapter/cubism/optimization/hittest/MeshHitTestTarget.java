/*
 * Identifies which host builds a mesh hit-test optimization can target, and records the host
 * classes, methods and JVM descriptors that the optimization relies on. A target is normally
 * obtained through of. of looks up the host version recorded for an artifact digest and keeps the
 * target only when that version is in SUPPORTED_VERSIONS. all applies of to every reviewed
 * artifact. methodDependencies turns the constants into owner, name and descriptor triples. Owners
 * use slash-separated internal JVM names.
 */
package dev.calnolix.adapter.cubism.optimization.hittest;

import dev.calnolix.internal.ReviewedVersions;
import dev.calnolix.mapping.verification.HostArtifactDigest;
import dev.calnolix.mapping.verification.ReviewedHostArtifacts;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public record MeshHitTestTarget(HostArtifactDigest digest, String version) {

  public static final String ENABLE_PROPERTY = "calnolix.optimization.meshHitTest";
  /**
   * of filters with Set.contains, so a recorded version string must equal an entry here exactly.
   */
  public static final Set<String> SUPPORTED_VERSIONS = ReviewedVersions.since("5.0.00");

  public static final String OWNER = "com/live2d/graphics3d/mesh/a";
  public static final String GMESH2_OWNER = "com/live2d/graphics3d/mesh/GMesh2";
  public static final String GMESH3_OWNER = "com/live2d/graphics3d/mesh/GMesh3";
  public static final String BOUNDS_OWNER = "com/live2d/graphics3d/type/GBounds";
  public static final String VECTOR2_OWNER = "com/live2d/graphics3d/type/GVector2";
  public static final String KOTLIN_INTRINSICS_OWNER = "kotlin/jvm/internal/Intrinsics";

  public static final String CHECK_NOT_NULL_PARAMETER_METHOD = "checkNotNullParameter";
  public static final String CHECK_NOT_NULL_PARAMETER_DESCRIPTOR =
      "(Ljava/lang/Object;Ljava/lang/String;)V";
  public static final String CONTAINS_METHOD = "contains";
  public static final String CONTAINS_IN_MESH_METHOD = "containsInMesh";
  /**
   * Shared by contains and containsInMesh: each takes a GVector2 and an int array and returns a
   * boolean.
   */
  public static final String CONTAINS_DESCRIPTOR = "(Lcom/live2d/graphics3d/type/GVector2;[I)Z";
  public static final String GET_POSITIONS_METHOD = "getPositions";
  public static final String GET_POSITIONS_DESCRIPTOR = "()[F";
  public static final String GET_BOUNDS_METHOD = "getBounds";
  public static final String GET_BOUNDS_DESCRIPTOR = "()Lcom/live2d/graphics3d/type/GBounds;";
  /**
   * Same name as BOUNDS_CONTAINS_METHOD, so only the descriptor tells the two apart. The trailing
   * int and Object parameters match Kotlin's shape for synthetic default-argument methods.
   */
  public static final String BOUNDS_CONTAINS_DEFAULT_METHOD = "a";
  public static final String BOUNDS_CONTAINS_DEFAULT_DESCRIPTOR =
      "(Lcom/live2d/graphics3d/type/GBounds;Lcom/live2d/graphics3d/type/GVector2;FILjava/lang/Object;)Z";
  public static final String BOUNDS_CONTAINS_METHOD = "a";
  public static final String BOUNDS_CONTAINS_DESCRIPTOR =
      "(Lcom/live2d/graphics3d/type/GVector2;F)Z";
  public static final String INIT_METHOD = "<init>";
  /**
   * Constructor descriptor taking a float array and an int, returning void.
   */
  public static final String BOUNDS_ARRAY_INIT_DESCRIPTOR = "([FI)V";
  public static final String GET_X_METHOD = "getX";
  public static final String GET_Y_METHOD = "getY";
  public static final String FLOAT_GETTER_DESCRIPTOR = "()F";
  public static final String UTIL_PACKAGE_PREFIX = "com/live2d/util/";
  public static final String TOLERANCE_GETTER_METHOD = "f";
  public static final String CLINIT_METHOD = "<clinit>";
  public static final String VOID_DESCRIPTOR = "()V";
  public static final float REVIEWED_BOUNDS_MARGIN = 1.0E-6f;

  /**
   * Only rejects nulls; the SUPPORTED_VERSIONS check happens in of, not here.
   */
  public MeshHitTestTarget {
    Objects.requireNonNull(digest, "digest");
    Objects.requireNonNull(version, "version");
  }

  /**
   * A digest with no recorded version gives empty. A recorded version that is not in
   * SUPPORTED_VERSIONS is filtered to empty as well.
   */
  public static Optional<MeshHitTestTarget> of(HostArtifactDigest digest) {
    Objects.requireNonNull(digest, "digest");
    return ReviewedHostArtifacts.cubismVersionOf(digest)
        .filter(SUPPORTED_VERSIONS::contains)
        .map(version -> new MeshHitTestTarget(digest, version));
  }

  /**
   * Optional.stream yields zero or one element, so unsupported artifacts simply vanish. Order
   * follows ReviewedHostArtifacts.all().
   */
  public static List<MeshHitTestTarget> all() {
    return ReviewedHostArtifacts.all().stream()
        .flatMap(artifact -> of(artifact).stream())
        .toList();
  }

  /**
   * Returns an immutable list of nine entries. getBounds appears once for each of the three mesh
   * owners.
   */
  public List<MethodDep> methodDependencies() {
    return List.of(
        new MethodDep(OWNER, CONTAINS_METHOD, CONTAINS_DESCRIPTOR),
        new MethodDep(OWNER, CONTAINS_IN_MESH_METHOD, CONTAINS_DESCRIPTOR),
        new MethodDep(OWNER, GET_POSITIONS_METHOD, GET_POSITIONS_DESCRIPTOR),
        new MethodDep(OWNER, GET_BOUNDS_METHOD, GET_BOUNDS_DESCRIPTOR),
        new MethodDep(GMESH2_OWNER, GET_BOUNDS_METHOD, GET_BOUNDS_DESCRIPTOR),
        new MethodDep(GMESH3_OWNER, GET_BOUNDS_METHOD, GET_BOUNDS_DESCRIPTOR),
        new MethodDep(VECTOR2_OWNER, GET_X_METHOD, FLOAT_GETTER_DESCRIPTOR),
        new MethodDep(VECTOR2_OWNER, GET_Y_METHOD, FLOAT_GETTER_DESCRIPTOR),
        new MethodDep(BOUNDS_OWNER, BOUNDS_CONTAINS_METHOD, BOUNDS_CONTAINS_DESCRIPTOR));
  }

  public record MethodDep(String owner, String name, String descriptor) {

    public MethodDep {
      Objects.requireNonNull(owner, "owner");
      Objects.requireNonNull(name, "name");
      Objects.requireNonNull(descriptor, "descriptor");
    }
  }
}
