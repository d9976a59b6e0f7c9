/*
 * Holds the selector contract for reading a moc export through the editor model: identifiers, the
 * Cubism versions it is limited to, the aliases it introduces, and a required set derived from
 * them. Here REQUIRED_ALIASES is computed in a static initializer from NEW_ALIASES plus eight
 * model-source, texture-atlas and image-resource aliases, so the new aliases cannot be left out of
 * the required set.
 */
package dev.calnolix.mapping.verification.selector;

import dev.calnolix.internal.ReviewedVersions;

import java.util.HashSet;
import java.util.Set;

/**
 * Extends: {@code adapter.editor-model.readwrite#cubism.editor-model.moc-export.read}.
 */
public final class EditorMocExportSelectorContract {
    public static final String ADAPTER_SLICE_ID =
            "adapter.editor-model.readwrite";
    public static final String CAPABILITY_ID =
            "cubism.editor-model.moc-export.read";
    /**
     * Uses ReviewedVersions.line with "5.3", whereas the render and parameter-interpolation
     * contracts use ReviewedVersions.since.
     */
    public static final Set<String> SUPPORTED_CUBISM_VERSIONS =
            ReviewedVersions.line("5.3");

    public static final Set<String> NEW_ALIASES = Set.of(
            "cubism.editor-model.official-export.exporter-create",
            "cubism.editor-model.official-export.settings-create",
            "cubism.editor-model.official-export.exporter-settings",
            "cubism.editor-model.official-export.export",
            "cubism.editor-model.official-export.format-530",
            "cubism.editor-model.official-export.set-format",
            "cubism.editor-model.official-export.set-origin-x",
            "cubism.editor-model.official-export.set-origin-y",
            "cubism.editor-model.official-export.set-pixels-per-unit",
            "cubism.editor-model.official-export.set-invisible-part",
            "cubism.editor-model.official-export.set-sketch-part",
            "cubism.editor-model.official-export.set-invisible-mesh",
            "cubism.editor-model.official-export.set-invisible-alias",
            "cubism.editor-model.official-export.set-extend-edge",
            "cubism.editor-model.official-export.moc-bytes",
            "cubism.editor-model.official-export.texture-images"
    );

    public static final Set<String> REQUIRED_ALIASES;

    static {
        // A mutable HashSet lets the extra aliases be merged even if one already occurs in
        // NEW_ALIASES; NEW_ALIASES must stay declared above this block, because reading it by
        // simple name before its declaration does not compile.
        Set<String> aliases = new HashSet<>(NEW_ALIASES);
        aliases.addAll(Set.of(
                "cubism.editor-model.model-source.current-instance",
                "cubism.editor-model.model-source.model-instances",
                "cubism.texture-atlas.model-source.texture-manager",
                "cubism.texture-atlas.texture-manager.atlases",
                "cubism.editor-model.image-resource.image",
                "cubism.editor-model.image-resource.width",
                "cubism.editor-model.image-resource.height",
                "cubism.editor-model.writable-image.j-buffered-image"
        ));
        // Set.copyOf returns an unmodifiable set, so the public field cannot be changed by callers
        // and the working HashSet is not exposed.
        REQUIRED_ALIASES = Set.copyOf(aliases);
    }

    private EditorMocExportSelectorContract() {
    }
}
