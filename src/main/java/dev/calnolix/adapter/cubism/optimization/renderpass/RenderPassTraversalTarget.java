/*
 * Holds the parameters that differ between reviewed Cubism host builds for render pass traversal:
 * owner classes, the render method descriptor, the shader helper owner, whether the recursive
 * traverse method is present, and how many sites are expected. of() turns an artifact digest into
 * its reviewed version, keeps it only if it is in SUPPORTED_VERSIONS, and then picks either the
 * 5.3 parameter set or the shared 5.0 set with a version-dependent shader helper. all() applies
 * of() to every reviewed artifact and drops the ones that produce no target. dependencies() lists
 * the host members the traversal calls, and 5.3-style targets get one extra entry.
 */
package dev.calnolix.adapter.cubism.optimization.renderpass;

import dev.calnolix.internal.ReviewedVersions;
import dev.calnolix.mapping.verification.HostArtifactDigest;
import dev.calnolix.mapping.verification.ReviewedHostArtifacts;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public record RenderPassTraversalTarget(
        HostArtifactDigest digest,
        String version,
        String renderSystemOwner,
        String renderImplDescriptor,
        String shaderHelperOwner,
        boolean hasRecursiveTraverseMethod,
        int expectedSites) {

    /**
     * of() yields a target only for versions in this set, so an artifact whose version is reviewed
     * but not listed here gets Optional.empty().
     */
    public static final Set<String> SUPPORTED_VERSIONS = ReviewedVersions.since("5.0.00");

    public static final String RENDER_SYSTEM_50 = "com/live2d/graphics3d/rendering/d";
    public static final String RENDER_SYSTEM_53 = "com/live2d/graphics3d/rendering/e";

    public static final String RENDER_IMPL_METHOD = "b";
    /**
     * The two render descriptors differ only in their trailing boolean parameters: the 5.0 form
     * takes one (Z) and the 5.3 form takes two (ZZ). The return type is void in both.
     */
    public static final String RENDER_IMPL_DESCRIPTOR_50 =
            "(Lcom/live2d/graphics3d/a;Lcom/live2d/type/CRect;Z)V";
    public static final String RENDER_IMPL_DESCRIPTOR_53 =
            "(Lcom/live2d/graphics3d/a;Lcom/live2d/type/CRect;ZZ)V";

    public static final String TRAVERSE_METHOD = "a";
    /**
     * Takes a GEntity, three booleans and a java.util.ArrayList, and returns void.
     */
    public static final String TRAVERSE_DESCRIPTOR =
            "(Lcom/live2d/graphics3d/entity/GEntity;ZZZLjava/util/ArrayList;)V";

    public static final String SHADER_HELPER_50 = "com/live2d/graphics3d/shader/w";
    public static final String SHADER_HELPER_52 = "com/live2d/graphics3d/shader/y";
    public static final String SHADER_HELPER_53 = "com/live2d/graphics3d/shader/A";

    public static final String ENTITY_OWNER = "com/live2d/graphics3d/entity/GEntity";
    public static final String ENTITIES_OWNER = "com/live2d/graphics3d/entity/Entities";
    public static final String RENDERER_OWNER = "com/live2d/graphics3d/component/AGRenderer";
    public static final String GROUP_RENDERER_OWNER = "com/live2d/graphics3d/component/GGroupRenderer";
    public static final String CARRAY_LIST_OWNER = "com/live2d/type/CArrayList";
    public static final String SORTING_INFO_OWNER = "com/live2d/graphics3d/component/a/b";

    public static final String SHADER_DEFAULT_METHOD = "a";
    // Descriptor tail after the first parameter, which is the version's shader helper owner.
    private static final String SHADER_DEFAULT_DESCRIPTOR_TAIL =
            ";Lcom/jogamp/opengl/GL;Ljava/lang/String;ZILjava/lang/Object;)I";

    /**
     * Version defaults for expectedSites. Build 5.3 targets use 9 and all other versions use 8.
     */
    public static final int EXPECTED_SITES_50 = 8;
    public static final int EXPECTED_SITES_53 = 9;

    private static final String VERSION_PREFIX_53 = "5.3.";
    private static final String VERSION_PREFIX_52 = "5.2.";

    // Members listed by dependencies().
    private static final String GET_CHILDREN_METHOD = "getChildren";
    private static final String GET_CHILDREN_DESCRIPTOR = "()Lcom/live2d/graphics3d/entity/Entities;";
    private static final String GET_ENABLED_METHOD = "getEnabled";
    private static final String BOOLEAN_GETTER_DESCRIPTOR = "()Z";
    private static final String GET_IGNORE_GROUP_METHOD = "getIgnoreGroupRenderer";
    private static final String GET_RENDERER_METHOD = "getRenderer";
    private static final String GET_RENDERER_DESCRIPTOR = "()Lcom/live2d/graphics3d/component/AGRenderer;";
    private static final String GET_LIST_METHOD = "getList";
    private static final String GET_LIST_DESCRIPTOR = "()Ljava/util/List;";
    private static final String GET_SORTING_INFO_METHOD = "getSortingInfo";
    private static final String GET_SORTING_INFO_DESCRIPTOR =
            "(Lcom/live2d/graphics3d/GCamera;)Lcom/live2d/graphics3d/component/a/b;";

    /**
     * Rejects null references and a non-positive expectedSites, so a target built by hand cannot
     * expect zero sites.
     */
    public RenderPassTraversalTarget {
        Objects.requireNonNull(digest, "digest");
        Objects.requireNonNull(version, "version");
        Objects.requireNonNull(renderSystemOwner, "renderSystemOwner");
        Objects.requireNonNull(renderImplDescriptor, "renderImplDescriptor");
        Objects.requireNonNull(shaderHelperOwner, "shaderHelperOwner");
        if (expectedSites <= 0) {
            throw new IllegalArgumentException("expectedSites must be positive: " + expectedSites);
        }
    }

    public static Optional<RenderPassTraversalTarget> of(HostArtifactDigest digest) {
        Objects.requireNonNull(digest, "digest");
        // An unknown digest and an unsupported version both end up as an empty Optional.
        return ReviewedHostArtifacts.cubismVersionOf(digest)
                .filter(SUPPORTED_VERSIONS::contains)
                .map(version -> targetForVersion(digest, version));
    }

    public static List<RenderPassTraversalTarget> all() {
        // Optional.stream yields zero or one element, so artifacts without a supported target
        // simply disappear from the list, which Stream.toList makes unmodifiable.
        return ReviewedHostArtifacts.all().stream().flatMap(artifact -> of(artifact).stream()).toList();
    }

    public String shaderDefaultDescriptor() {
        // With SHADER_HELPER_53 this gives
        // "(Lcom/live2d/graphics3d/shader/A;Lcom/jogamp/opengl/GL;Ljava/lang/String;ZILjava/lang/Object;)I".
        return "(L" + shaderHelperOwner + SHADER_DEFAULT_DESCRIPTOR_TAIL;
    }

    public List<Dep> dependencies() {
        // Always holds six entries, two of them sharing the "()Z" getter descriptor on different
        // owners. The seventh entry, getIgnoreGroupRenderer, is added only when
        // hasRecursiveTraverseMethod is true. List.copyOf returns an immutable result.
        List<Dep> deps = new ArrayList<>();
        deps.add(new Dep(ENTITY_OWNER, GET_CHILDREN_METHOD, GET_CHILDREN_DESCRIPTOR));
        deps.add(new Dep(ENTITY_OWNER, GET_ENABLED_METHOD, BOOLEAN_GETTER_DESCRIPTOR));
        deps.add(new Dep(ENTITY_OWNER, GET_RENDERER_METHOD, GET_RENDERER_DESCRIPTOR));
        deps.add(new Dep(ENTITIES_OWNER, GET_LIST_METHOD, GET_LIST_DESCRIPTOR));
        deps.add(new Dep(RENDERER_OWNER, GET_ENABLED_METHOD, BOOLEAN_GETTER_DESCRIPTOR));
        deps.add(new Dep(RENDERER_OWNER, GET_SORTING_INFO_METHOD, GET_SORTING_INFO_DESCRIPTOR));
        if (hasRecursiveTraverseMethod) {
            deps.add(new Dep(ENTITY_OWNER, GET_IGNORE_GROUP_METHOD, BOOLEAN_GETTER_DESCRIPTOR));
        }
        return List.copyOf(deps);
    }

    private static RenderPassTraversalTarget targetForVersion(HostArtifactDigest digest, String version) {
        // The prefix includes the trailing dot, so "5.3.00" matches but a version such as "5.30.0"
        // would not.
        if (version.startsWith(VERSION_PREFIX_53)) {
            return new RenderPassTraversalTarget(
                    digest,
                    version,
                    RENDER_SYSTEM_53,
                    RENDER_IMPL_DESCRIPTOR_53,
                    SHADER_HELPER_53,
                    true,
                    EXPECTED_SITES_53);
        }
        // Every version that does not start with "5.3." gets the 5.0 render system and descriptor,
        // no recursive traverse method and 8 sites. For example, "5.2.01" uses SHADER_HELPER_52
        // and any other version uses SHADER_HELPER_50.
        String shaderHelper = version.startsWith(VERSION_PREFIX_52) ? SHADER_HELPER_52 : SHADER_HELPER_50;
        return new RenderPassTraversalTarget(
                digest,
                version,
                RENDER_SYSTEM_50,
                RENDER_IMPL_DESCRIPTOR_50,
                shaderHelper,
                false,
                EXPECTED_SITES_50);
    }

    /**
     * One host member named by owner internal name, method name and JVM descriptor, with all three
     * required to be non-null.
     */
    public record Dep(String owner, String name, String descriptor) {
        public Dep {
            Objects.requireNonNull(owner, "owner");
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(descriptor, "descriptor");
        }
    }
}
