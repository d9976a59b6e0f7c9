/*
 * Describes which reviewed host builds the warp normal-point elision patch applies to, and the
 * host class, method, field and descriptor names it rewrites and relies on. `of` maps an artifact
 * digest to its reviewed version and keeps it only when that version is in SUPPORTED_VERSIONS.
 * `all` runs every reviewed artifact through `of` and drops those that yield nothing. The two
 * dependency lists name the host members that the injected bytecode calls or reads.
 */
package dev.calnolix.adapter.cubism.optimization.warpdraw;

import dev.calnolix.internal.ReviewedVersions;
import dev.calnolix.mapping.verification.HostArtifactDigest;
import dev.calnolix.mapping.verification.ReviewedHostArtifacts;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Public identity and byte-level shape of the reviewed Cubism releases this optimization targets.
 */
public record WarpNormalPointElisionTarget(HostArtifactDigest digest, String version) {
    public static final String ENABLE_PROPERTY = "calnolix.optimization.warpNormalPointElision";

    /**
     * Reviewed version strings from 5.0.06 onward, as ReviewedVersions.since returns them; a
     * digest whose version is outside this set yields no target.
     */
    public static final Set<String> SUPPORTED_VERSIONS = ReviewedVersions.since("5.0.06");

    public static final String OWNER = "com/live2d/cubism/doc/model/deformer/warp/WarpDeformer_Draw";
    public static final String DRAW_NORMAL_POINT_METHOD = "drawNormalPoint";
    /**
     * JVM descriptor for two booleans, a float array and a CColor, returning void; the transformer
     * requires both this descriptor and the method name, so an overload with other parameters is
     * left alone.
     */
    public static final String DRAW_NORMAL_POINT_DESCRIPTOR = "(ZZ[FLcom/live2d/type/CColor;)V";

    public static final String DEVELOPER_SETTING_OWNER = "com/live2d/cubism/setting/AppSetting$DeveloperSetting";
    public static final String HIGHLIGHT_OUTSIDE_METHOD = "getHighLightOutsideOfParentDeformer";
    public static final String BOOLEAN_GETTER_DESCRIPTOR = "()Z";

    public static final String SIMPLE_POINTS_OWNER = "com/live2d/graphics3d/geometry/GSimplePointsEntity";
    /**
     * Field-type form (L…;) of SIMPLE_POINTS_OWNER, needed by the two GETFIELD instructions the
     * transformer emits.
     */
    public static final String SIMPLE_POINTS_DESCRIPTOR = "Lcom/live2d/graphics3d/geometry/GSimplePointsEntity;";
    public static final String GET_ENABLED_METHOD = "getEnabled";
    public static final String SET_ENABLED_METHOD = "setEnabled";
    public static final String SET_ENABLED_DESCRIPTOR = "(Z)V";
    public static final String OUTSIDE_NORMAL_POINT_FIELD = "eWarpGridNormalPointOutSideOfParent";
    public static final String OUTSIDE_SELECT_POINT_FIELD = "selectOutSideOfParentPoint";

    public WarpNormalPointElisionTarget {
        Objects.requireNonNull(digest, "digest");
        Objects.requireNonNull(version, "version");
    }

    /**
     * Returns empty when the digest is not a reviewed artifact or its version is not in
     * SUPPORTED_VERSIONS; a null digest throws instead of returning empty.
     */
    public static Optional<WarpNormalPointElisionTarget> of(HostArtifactDigest digest) {
        Objects.requireNonNull(digest, "digest");
        return ReviewedHostArtifacts.cubismVersionOf(digest)
            .filter(SUPPORTED_VERSIONS::contains)
            .map(version -> new WarpNormalPointElisionTarget(digest, version));
    }

    public static List<WarpNormalPointElisionTarget> all() {
        return ReviewedHostArtifacts.all().stream()
            .flatMap(artifact -> of(artifact).stream())
            .toList();
    }

    /**
     * The injected code calls getEnabled on the normal-point field and setEnabled on the
     * selection-point field, so both must exist with these descriptors.
     */
    public List<MethodDep> methodDependencies() {
        return List.of(
            new MethodDep(SIMPLE_POINTS_OWNER, GET_ENABLED_METHOD, "()Z"),
            new MethodDep(SIMPLE_POINTS_OWNER, SET_ENABLED_METHOD, SET_ENABLED_DESCRIPTOR)
        );
    }

    /**
     * Both fields are read from OWNER with GETFIELD, so they must keep the points-entity type
     * given by SIMPLE_POINTS_DESCRIPTOR.
     */
    public List<FieldDep> fieldDependencies() {
        return List.of(
            new FieldDep(OWNER, OUTSIDE_NORMAL_POINT_FIELD, SIMPLE_POINTS_DESCRIPTOR),
            new FieldDep(OWNER, OUTSIDE_SELECT_POINT_FIELD, SIMPLE_POINTS_DESCRIPTOR)
        );
    }

    public record MethodDep(String owner, String name, String descriptor) {
        public MethodDep {
            Objects.requireNonNull(owner, "owner");
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(descriptor, "descriptor");
        }
    }

    public record FieldDep(String owner, String name, String descriptor) {
        public FieldDep {
            Objects.requireNonNull(owner, "owner");
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(descriptor, "descriptor");
        }
    }
}
