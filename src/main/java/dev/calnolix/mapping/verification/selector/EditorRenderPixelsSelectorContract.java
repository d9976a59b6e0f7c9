/*
 * Declares the selector contract for reading rendered pixels from the editor model: the
 * rendered-image call and writable-image aliases it introduces, plus the model-instance,
 * parameter-set and color aliases it also requires.
 */
package dev.calnolix.mapping.verification.selector;

import dev.calnolix.internal.ReviewedVersions;

import java.util.Set;

/**
 * Extends: {@code adapter.editor-model.readwrite#cubism.editor-model.render.read}.
 */
public final class EditorRenderPixelsSelectorContract {
    public static final String ADAPTER_SLICE_ID =
            "adapter.editor-model.readwrite";
    public static final String CAPABILITY_ID =
            "cubism.editor-model.render.read";
    public static final Set<String> SUPPORTED_CUBISM_VERSIONS =
            ReviewedVersions.since("5.0.00");

    /**
     * Each of these four aliases is repeated literally at the top of REQUIRED_ALIASES; the
     * writable-image buffered-image alias is also among the moc export contract's required
     * aliases.
     */
    public static final Set<String> NEW_ALIASES = Set.of(
            "cubism.editor-model.model-source.get-rendered-image",
            "cubism.editor-model.writable-image.class",
            "cubism.editor-model.writable-image.j-buffered-image",
            "cubism.editor-model.writable-image.flush"
    );

    /**
     * Adds seven aliases beyond the four new ones; a repeated entry makes Set.of throw when the
     * class loads.
     */
    public static final Set<String> REQUIRED_ALIASES = Set.of(
            "cubism.editor-model.model-source.get-rendered-image",
            "cubism.editor-model.writable-image.class",
            "cubism.editor-model.writable-image.j-buffered-image",
            "cubism.editor-model.writable-image.flush",
            "cubism.editor-model.model-source.current-instance",
            "cubism.editor-model.model-source.model-instances",
            "cubism.editor-model.model.parameter-set",
            "cubism.editor-model.parameter-set.class",
            "cubism.editor-model.color.create",
            "cubism.editor-model.color.class",
            "cubism.editor-model.model-instance.class"
    );

    private EditorRenderPixelsSelectorContract() {
    }
}
