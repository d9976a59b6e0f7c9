/*
 * Names the string keys of the clipmask group as constants and collects every one into the
 * immutable set ALL, which callers iterate or query with contains. Keys are grouped by the segment
 * after the shared prefix and are declared in sorted order of their text.
 */
package dev.calnolix.mapping.verification;

import java.util.Set;

public final class ClipmaskAliases {
    /**
     * These are compile-time constants, so other classes embed the text, and changing a key
     * requires recompiling them.
     */
    public static final String APP_CONTROLLER_CLASS = "cubism.clipmask.app-controller.class";
    public static final String APP_CONTROLLER_CURRENT_DOCUMENT = "cubism.clipmask.app-controller.current-document";
    public static final String APP_CONTROLLER_INSTANCE = "cubism.clipmask.app-controller.instance";
    public static final String ART_MESH_SOURCE_CLASS = "cubism.clipmask.art-mesh-source.class";
    public static final String DOCUMENT_CLASS = "cubism.clipmask.document.class";
    public static final String DRAWABLE_GUID_CLASS = "cubism.clipmask.drawable-guid.class";
    public static final String DRAWABLE_SOURCE_CLASS = "cubism.clipmask.drawable-source.class";
    public static final String DRAWABLE_SOURCE_CLIP_GUID_LIST = "cubism.clipmask.drawable-source.clip-guid-list";
    public static final String DRAWABLE_SOURCE_GUID = "cubism.clipmask.drawable-source.guid";
    public static final String DRAWABLE_SOURCE_INVERT_CLIPPING_MASK =
            "cubism.clipmask.drawable-source.invert-clipping-mask";
    public static final String GUID_CLASS = "cubism.clipmask.guid.class";
    public static final String GUID_VALUE = "cubism.clipmask.guid.value";
    public static final String MODEL_SOURCE_ALL_ART_MESHES = "cubism.clipmask.model-source.all-art-meshes";
    public static final String MODEL_SOURCE_CLASS = "cubism.clipmask.model-source.class";
    /**
     * modeling-document and model-source are separate groups from document and drawable-source,
     * even where their words overlap.
     */
    public static final String MODELING_DOCUMENT_CLASS = "cubism.clipmask.modeling-document.class";
    public static final String MODELING_DOCUMENT_MODEL_SOURCE = "cubism.clipmask.modeling-document.model-source";

    private ClipmaskAliases() {
    }

    /**
     * Every constant above appears here. Set.of rejects duplicates with IllegalArgumentException,
     * so equal key texts would stop the class from initializing, and ALL.contains(null) throws
     * NullPointerException.
     */
    public static final Set<String> ALL = Set.of(
            APP_CONTROLLER_CLASS,
            APP_CONTROLLER_CURRENT_DOCUMENT,
            APP_CONTROLLER_INSTANCE,
            ART_MESH_SOURCE_CLASS,
            DOCUMENT_CLASS,
            DRAWABLE_GUID_CLASS,
            DRAWABLE_SOURCE_CLASS,
            DRAWABLE_SOURCE_CLIP_GUID_LIST,
            DRAWABLE_SOURCE_GUID,
            DRAWABLE_SOURCE_INVERT_CLIPPING_MASK,
            GUID_CLASS,
            GUID_VALUE,
            MODEL_SOURCE_ALL_ART_MESHES,
            MODEL_SOURCE_CLASS,
            MODELING_DOCUMENT_CLASS,
            MODELING_DOCUMENT_MODEL_SOURCE);
}
