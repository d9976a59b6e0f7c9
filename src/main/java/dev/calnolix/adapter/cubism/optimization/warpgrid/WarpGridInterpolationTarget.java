/*
 * Decides which reviewed host artifacts the warp grid interpolation optimization applies to, and
 * lists the host names it targets and depends on. `of` keeps a digest only when its reviewed
 * version is in SUPPORTED_VERSIONS, which starts at 5.0.00, and `all` applies `of` to each
 * reviewed artifact and drops the rest. `dependencies` names the warp deformer, form and source
 * getters by owner, name and descriptor.
 */
package dev.calnolix.adapter.cubism.optimization.warpgrid;

import dev.calnolix.internal.ReviewedVersions;
import dev.calnolix.mapping.verification.HostArtifactDigest;
import dev.calnolix.mapping.verification.ReviewedHostArtifacts;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Public identity and dependency contract of the warp grid interpolation target.
 */
public record WarpGridInterpolationTarget(
    HostArtifactDigest digest,
    String version
) {
    /**
     * Owner, method name and descriptor identify the target only together, since overloads in a
     * class share a name and differ by descriptor.
     */
    public static final String OWNER = "com/live2d/cubism/doc/model/deformer/warp/o";
    public static final String METHOD = "a";
    public static final String DESCRIPTOR = "([F[FIII[FIIZ)V";
    public static final String SINGLETON_FIELD = "a";
    /**
     * Internal JVM names, with slashes instead of dots, as they appear in class files and ASM
     * calls.
     */
    public static final String WARP_DEFORMER_OWNER =
        "com/live2d/cubism/doc/model/deformer/warp/CWarpDeformer";
    public static final String WARP_FORM_OWNER =
        "com/live2d/cubism/doc/model/deformer/warp/CWarpDeformerForm";
    public static final String WARP_SOURCE_OWNER =
        "com/live2d/cubism/doc/model/deformer/warp/CWarpDeformerSource";
    public static final String GET_CALCULATED_FORM_METHOD = "getCalculatedForm";
    /**
     * The return-type descriptors tie each getter to the exact form and source classes named
     * above; a host method returning another type would not match.
     */
    public static final String GET_CALCULATED_FORM_DESCRIPTOR =
        "()Lcom/live2d/cubism/doc/model/deformer/warp/CWarpDeformerForm;";
    public static final String GET_SOURCE_METHOD = "getSource";
    public static final String GET_SOURCE_DESCRIPTOR =
        "()Lcom/live2d/cubism/doc/model/deformer/warp/CWarpDeformerSource;";
    public static final String GET_POSITIONS_METHOD = "getPositions";
    public static final String GET_POSITIONS_DESCRIPTOR = "()[F";
    public static final String GET_COL_METHOD = "getCol";
    public static final String GET_COL_DESCRIPTOR = "()I";
    public static final String GET_ROW_METHOD = "getRow";
    public static final String GET_ROW_DESCRIPTOR = "()I";
    public static final String IS_QUAD_TRANSFORM_METHOD = "isQuadTransform";
    public static final String IS_QUAD_TRANSFORM_DESCRIPTOR = "()Z";

    /**
     * The floor of 5.0.00 means more reviewed releases qualify here than for the warp draw target,
     * which starts at 5.0.06.
     */
    public static final Set<String> SUPPORTED_VERSIONS =
        ReviewedVersions.since("5.0.00");

    public WarpGridInterpolationTarget {
        Objects.requireNonNull(digest, "digest");
        Objects.requireNonNull(version, "version");
    }

    /**
     * Empty when the digest is not a reviewed artifact or its version is unsupported; a null
     * digest throws.
     */
    public static Optional<WarpGridInterpolationTarget> of(HostArtifactDigest digest) {
        Objects.requireNonNull(digest, "digest");
        return ReviewedHostArtifacts.cubismVersionOf(digest)
            .filter(SUPPORTED_VERSIONS::contains)
            .map(version -> new WarpGridInterpolationTarget(digest, version));
    }

    /**
     * Returns an unmodifiable list, empty when no reviewed artifact has a supported version.
     */
    public static List<WarpGridInterpolationTarget> all() {
        return ReviewedHostArtifacts.all().stream()
            .flatMap(artifact -> of(artifact).stream())
            .toList();
    }

    /** Host methods, by owner, name and descriptor, that this target depends on. */
    public List<Dep> dependencies() {
        // Six entries: the calculated form and the source from the deformer, the positions from
        // the form, and the column count, row count and quad flag from the source.
        return List.of(
            new Dep(WARP_DEFORMER_OWNER,
                    GET_CALCULATED_FORM_METHOD,
                    GET_CALCULATED_FORM_DESCRIPTOR),
            new Dep(WARP_DEFORMER_OWNER, GET_SOURCE_METHOD, GET_SOURCE_DESCRIPTOR),
            new Dep(WARP_FORM_OWNER, GET_POSITIONS_METHOD, GET_POSITIONS_DESCRIPTOR),
            new Dep(WARP_SOURCE_OWNER, GET_COL_METHOD, GET_COL_DESCRIPTOR),
            new Dep(WARP_SOURCE_OWNER, GET_ROW_METHOD, GET_ROW_DESCRIPTOR),
            new Dep(WARP_SOURCE_OWNER,
                    IS_QUAD_TRANSFORM_METHOD,
                    IS_QUAD_TRANSFORM_DESCRIPTOR)
        );
    }

    /**
     * A single host method reference; any null component is rejected at construction.
     */
    public record Dep(String owner, String name, String descriptor) {
        public Dep {
            Objects.requireNonNull(owner, "owner");
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(descriptor, "descriptor");
        }
    }
}
