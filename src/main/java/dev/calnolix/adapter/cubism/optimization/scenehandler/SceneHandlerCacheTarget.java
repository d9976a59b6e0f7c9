/*
 * Gathers the host class names, method names and descriptors that the scene handler cache works
 * with, and maps reviewed artifact digests to targets. of() accepts any version that
 * ReviewedHostArtifacts reports for the digest, without a supported-version filter. all() collects
 * the targets for all reviewed artifacts. dependencies() lists the four members that
 * SceneHandlerCacheBridge binds as method handles in its constructor.
 */
package dev.calnolix.adapter.cubism.optimization.scenehandler;

import dev.calnolix.mapping.verification.HostArtifactDigest;
import dev.calnolix.mapping.verification.ReviewedHostArtifacts;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record SceneHandlerCacheTarget(
        HostArtifactDigest digest,
        String version) {

    public static final String VIEW_CONTEXT_OWNER = "com/live2d/cubism/view/context/CEViewContext";
    public static final String INPUT_EVENT_METHOD = "onInputEvent_exe";
    /**
     * Takes one parameter of type com/live2d/ui/event/h and returns void.
     */
    public static final String INPUT_EVENT_DESCRIPTOR =
            "(Lcom/live2d/ui/event/h;)V";

    public static final String ENTITY_OWNER = "com/live2d/graphics3d/entity/GEntity";
    public static final String TRAVERSE_ALL_METHOD = "traverseAll";
    /**
     * Takes no arguments and returns a java.lang.Iterable.
     */
    public static final String TRAVERSE_ALL_DESCRIPTOR =
            "()Ljava/lang/Iterable;";
    public static final String GET_CHILDREN_METHOD = "getChildren";
    public static final String GET_CHILDREN_DESCRIPTOR =
            "()Lcom/live2d/graphics3d/entity/Entities;";
    public static final String GET_COMPONENTS_METHOD = "getComponents";
    public static final String GET_COMPONENTS_DESCRIPTOR =
            "()Lcom/live2d/graphics3d/entity/Components;";

    public static final String ENTITIES_OWNER = "com/live2d/graphics3d/entity/Entities";
    public static final String ENTITIES_LIST_METHOD = "getList";
    public static final String ENTITIES_LIST_DESCRIPTOR =
            "()Ljava/util/List;";
    public static final String ENTITIES_ADD_METHOD = "add";
    /**
     * Takes a GEntity and an int and returns void. The remove variants below take a GEntity, no
     * arguments, an int index, or a Kotlin Function1 predicate.
     */
    public static final String ENTITIES_ADD_DESCRIPTOR =
            "(Lcom/live2d/graphics3d/entity/GEntity;I)V";
    public static final String ENTITIES_REMOVE_METHOD = "remove";
    public static final String ENTITIES_REMOVE_DESCRIPTOR =
            "(Lcom/live2d/graphics3d/entity/GEntity;)V";
    public static final String ENTITIES_REMOVE_ALL_METHOD = "removeAll";
    public static final String ENTITIES_REMOVE_ALL_DESCRIPTOR = "()V";
    public static final String ENTITIES_REMOVE_AT_METHOD = "removeAt";
    public static final String ENTITIES_REMOVE_AT_DESCRIPTOR = "(I)V";
    public static final String ENTITIES_REMOVE_IF_METHOD = "removeIf";
    public static final String ENTITIES_REMOVE_IF_DESCRIPTOR =
            "(Lkotlin/jvm/functions/Function1;)V";

    public static final String COMPONENTS_OWNER = "com/live2d/graphics3d/entity/Components";
    /**
     * Bound by the bridge as componentsListHandle, and its descriptor returns java.util.List.
     */
    public static final String COMPONENTS_METHOD = "a";
    public static final String COMPONENTS_LIST_DESCRIPTOR =
            "()Ljava/util/List;";
    /**
     * Takes an IGComponent and an int and returns void. The remove descriptor below takes only the
     * IGComponent.
     */
    public static final String COMPONENTS_ADD_DESCRIPTOR =
            "(Lcom/live2d/graphics3d/component/IGComponent;I)V";
    public static final String COMPONENTS_REMOVE_DESCRIPTOR =
            "(Lcom/live2d/graphics3d/component/IGComponent;)V";

    /**
     * Loaded by the bridge: any instance of this type, found directly or among an entity's
     * components, makes an invalidate call bump the epoch.
     */
    public static final String MOUSE_HANDLER_OWNER =
            "com/live2d/cubism/view/context/guiEntity/GMouseHandlerComponent";

    public SceneHandlerCacheTarget {
        Objects.requireNonNull(digest, "digest");
        Objects.requireNonNull(version, "version");
    }

    public static Optional<SceneHandlerCacheTarget> of(HostArtifactDigest digest) {
        Objects.requireNonNull(digest, "digest");
        // An empty result appears only when the digest has no reviewed Cubism version.
        return ReviewedHostArtifacts.cubismVersionOf(digest)
                .map(version -> new SceneHandlerCacheTarget(digest, version));
    }

    public static List<SceneHandlerCacheTarget> all() {
        // Artifacts without a reviewed version drop out through the empty Optional streams.
        return ReviewedHostArtifacts.all().stream().flatMap(artifact -> of(artifact).stream()).toList();
    }

    public List<Dep> dependencies() {
        // Returns an immutable list whose four entries match the bridge's four handles: entity
        // components, the components list, entity children, and the entities list.
        return List.of(
                new Dep(ENTITY_OWNER, GET_COMPONENTS_METHOD, GET_COMPONENTS_DESCRIPTOR),
                new Dep(COMPONENTS_OWNER, COMPONENTS_METHOD, COMPONENTS_LIST_DESCRIPTOR),
                new Dep(ENTITY_OWNER, GET_CHILDREN_METHOD, GET_CHILDREN_DESCRIPTOR),
                new Dep(ENTITIES_OWNER, ENTITIES_LIST_METHOD, ENTITIES_LIST_DESCRIPTOR));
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
