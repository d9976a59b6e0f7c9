/*
 * Pairs a reviewed host artifact digest with its reviewed version and holds the JVM internal
 * names, method names and descriptors that the sibling-interpolation rewrite depends on. `of`
 * admits a digest only when its reviewed version is in `SUPPORTED_VERSIONS`, and `all` applies
 * `of` to every reviewed artifact. `methodDependencies` lists the target method first, then each
 * host method the emitted replacement invokes. The `getPartSourceSet` and `getAllObjects`
 * constants are only checked in the original body, so they are not in that list.
 */
package dev.calnolix.adapter.cubism.optimization.extinterpsibling;

import dev.calnolix.internal.ReviewedVersions;
import dev.calnolix.mapping.verification.HostArtifactDigest;
import dev.calnolix.mapping.verification.ReviewedHostArtifacts;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * The reviewed host artifacts on which {@code l.a(ACParameterControllableSource)V}
 * can be rewritten, together with the host members that method and its
 * replacement rely on.
 *
 * <p>The rewritten method updates the extended interpolation of the parts that
 * share the given source's parent part: it resolves the parent
 * {@code CPartSource} in the model, walks its child guids, and for each
 * resolved sibling calls {@code updateInterpolatedForms} on its first
 * {@code CExtendedInterpolationExtension}, discarding the returned value.
 */
public record ExtendedInterpolationSiblingTarget(HostArtifactDigest digest, String version) {

    public static final String ENABLE_PROPERTY =
            "calnolix.optimization.extendedInterpolationSiblingElision";

    /**
     * `of` keeps only digests whose reviewed version is contained in this set.
     */
    public static final Set<String> SUPPORTED_VERSIONS =
            ReviewedVersions.since("5.0.00");

    /**
     * This is a slash-separated JVM internal name, the form bytecode and `ClassFileTransformer`
     * class names use, so the transformer compares it directly with the loaded class name.
     */
    public static final String OWNER =
            "com/live2d/cubism/doc/model/interpolator/extendedInterpolation/l";
    public static final String TARGET_METHOD = "a";
    /**
     * The descriptor is one `ACParameterControllableSource` argument with a void return, so slot 1
     * of the method holds that argument.
     */
    public static final String TARGET_DESCRIPTOR =
            "(Lcom/live2d/cubism/doc/model/ACParameterControllableSource;)V";

    public static final String CONTROLLABLE_SOURCE_OWNER =
            "com/live2d/cubism/doc/model/ACParameterControllableSource";
    public static final String MODEL_SOURCE_OWNER = "com/live2d/cubism/doc/model/CModelSource";
    public static final String PART_SOURCE_OWNER = "com/live2d/cubism/doc/model/parts/CPartSource";
    public static final String EXTENSION_OWNER =
            "com/live2d/cubism/doc/model/interpolator/extendedInterpolation/"
                    + "CExtendedInterpolationExtension";
    /**
     * The replacement tests and casts each child-guid element to this type before passing it to
     * `getObject`.
     */
    public static final String GUID_OWNER = "com/live2d/type/Guid";

    public static final String GET_PARENT_GUID_METHOD = "getParentGuid";
    /**
     * The returned `CPartGuid` is passed unchanged to `getPartSource`, whose descriptor takes
     * exactly that type.
     */
    public static final String GET_PARENT_GUID_DESCRIPTOR =
            "()Lcom/live2d/type/CPartGuid;";
    public static final String GET_MODEL_SOURCE_METHOD = "getModelSource";
    public static final String GET_MODEL_SOURCE_DESCRIPTOR =
            "()Lcom/live2d/cubism/doc/model/CModelSource;";
    public static final String GET_EXTENSIONS_METHOD = "getExtensions";
    /**
     * This descriptor is shared by `getExtensions`, `getChildGuids` and `getAllObjects`, all
     * no-argument methods returning a raw `java.util.List`.
     */
    public static final String LIST_GETTER_DESCRIPTOR = "()Ljava/util/List;";
    public static final String GET_PART_SOURCE_METHOD = "getPartSource";
    public static final String GET_PART_SOURCE_DESCRIPTOR =
            "(Lcom/live2d/type/CPartGuid;)"
                    + "Lcom/live2d/cubism/doc/model/parts/CPartSource;";
    public static final String GET_PART_SOURCE_SET_METHOD = "getPartSourceSet";
    public static final String GET_PART_SOURCE_SET_DESCRIPTOR =
            "()Lcom/live2d/cubism/doc/model/parts/CPartSourceSet;";
    public static final String GET_ALL_OBJECTS_METHOD = "getAllObjects";
    public static final String GET_OBJECT_METHOD = "getObject";
    /**
     * The trailing `Z` is a boolean flag, and the replacement always passes false for it.
     */
    public static final String GET_OBJECT_DESCRIPTOR =
            "(Lcom/live2d/type/Guid;Z)"
                    + "Lcom/live2d/cubism/doc/model/ACParameterControllableSource;";
    public static final String GET_CHILD_GUIDS_METHOD = "getChildGuids";
    public static final String IS_ENABLED_METHOD = "isExtendedInterpolationEnabled";
    public static final String BOOLEAN_GETTER_DESCRIPTOR = "()Z";
    public static final String UPDATE_FORMS_METHOD = "updateInterpolatedForms";
    /**
     * The method takes a boolean and returns a boolean, and the replacement pops that result.
     */
    public static final String UPDATE_FORMS_DESCRIPTOR = "(Z)Z";

    /**
     * Only nulls are rejected here. The version is not checked against `SUPPORTED_VERSIONS`; only
     * `of` applies that filter.
     */
    public ExtendedInterpolationSiblingTarget {
        Objects.requireNonNull(digest, "digest");
        Objects.requireNonNull(version, "version");
    }

    public static Optional<ExtendedInterpolationSiblingTarget> of(HostArtifactDigest digest) {
        Objects.requireNonNull(digest, "digest");
        // An unknown digest or an unsupported version yields an empty Optional. A digest reviewed
        // at 5.0.00 yields a target only because `since("5.0.00")` is expected to include it.
        return ReviewedHostArtifacts.cubismVersionOf(digest)
                .filter(SUPPORTED_VERSIONS::contains)
                .map(version -> new ExtendedInterpolationSiblingTarget(digest, version));
    }

    public static List<ExtendedInterpolationSiblingTarget> all() {
        // `Optional.stream` turns each rejected artifact into zero elements, so the list keeps the
        // order of `ReviewedHostArtifacts.all()` minus the unsupported entries.
        return ReviewedHostArtifacts.all().stream()
                .<ExtendedInterpolationSiblingTarget>flatMap(artifact -> of(artifact).stream())
                .toList();
    }

    /**
     * The target method and the host methods its replacement calls.
     */
    public List<MethodDep> methodDependencies() {
        // The target method comes first, and the remaining eight entries match the calls
        // `emitFastSiblingUpdate` emits.
        return List.of(
                new MethodDep(OWNER, TARGET_METHOD, TARGET_DESCRIPTOR),
                new MethodDep(CONTROLLABLE_SOURCE_OWNER, GET_PARENT_GUID_METHOD,
                        GET_PARENT_GUID_DESCRIPTOR),
                new MethodDep(CONTROLLABLE_SOURCE_OWNER, GET_MODEL_SOURCE_METHOD,
                        GET_MODEL_SOURCE_DESCRIPTOR),
                new MethodDep(CONTROLLABLE_SOURCE_OWNER, GET_EXTENSIONS_METHOD,
                        LIST_GETTER_DESCRIPTOR),
                new MethodDep(MODEL_SOURCE_OWNER, GET_PART_SOURCE_METHOD,
                        GET_PART_SOURCE_DESCRIPTOR),
                new MethodDep(MODEL_SOURCE_OWNER, GET_OBJECT_METHOD,
                        GET_OBJECT_DESCRIPTOR),
                new MethodDep(PART_SOURCE_OWNER, GET_CHILD_GUIDS_METHOD,
                        LIST_GETTER_DESCRIPTOR),
                new MethodDep(EXTENSION_OWNER, IS_ENABLED_METHOD,
                        BOOLEAN_GETTER_DESCRIPTOR),
                new MethodDep(EXTENSION_OWNER, UPDATE_FORMS_METHOD,
                        UPDATE_FORMS_DESCRIPTOR));
    }

    /**
     * Identifies one method by owner internal name, simple name and JVM descriptor.
     */
    public record MethodDep(String owner, String name, String descriptor) {

        public MethodDep {
            Objects.requireNonNull(owner, "owner");
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(descriptor, "descriptor");
        }
    }
}
