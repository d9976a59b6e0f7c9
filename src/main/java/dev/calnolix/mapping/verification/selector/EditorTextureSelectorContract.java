/*
 * Gathers four alias sets for texture work. All 11 names of TEXTURE_INPUT_OBSERVE_ALIASES also
 * appear among the 17 of READ_REQUIRED_ALIASES, and all 17 also appear in
 * REGISTER_BIND_REQUIRED_ALIASES. These subsets hold only because each Set.of literal repeats the
 * names, so a rename must be made in every literal that lists it. WRITE_REQUIRED_ALIASES is 28
 * listed names unioned with TextureAtlasSelectorContract.REQUIRED_ALIASES. Building it therefore
 * initializes that class, and any name in both is kept once.
 */
package dev.calnolix.mapping.verification.selector;

import java.util.Set;

/**
 * Extends: {@code adapter.editor-model.readwrite} with texture reads, texture atlas appends, art-mesh
 * texture input observation and model-image registration and binding.
 */
public final class EditorTextureSelectorContract {
    /**
     * Model images, image resources and texture inputs as read.
     */
    public static final Set<String> READ_REQUIRED_ALIASES = Set.of(
            "cubism.editor-model.art-mesh-source.texture-input-extension",
            "cubism.editor-model.image-resource.byte-data-bytes",
            "cubism.editor-model.image-resource.height",
            "cubism.editor-model.image-resource.image",
            "cubism.editor-model.image-resource.loaded-bytes",
            "cubism.editor-model.image-resource.loaded-count",
            "cubism.editor-model.image-resource.width",
            "cubism.editor-model.model-image.class",
            "cubism.editor-model.model-image.guid",
            "cubism.editor-model.model-image.input-filter",
            "cubism.editor-model.model-image.input-filter-env",
            "cubism.editor-model.model-image.linked-raw-image-guids",
            "cubism.editor-model.texture-atlas-guid",
            "cubism.editor-model.texture-input-extension.current-input",
            "cubism.editor-model.texture-input-model-image.class",
            "cubism.editor-model.texture-input-model-image.model-image",
            "cubism.editor-model.texture-input-texture-atlas-region.class");

    /**
     * Texture atlas page appends with Undo.
     */
    public static final Set<String> WRITE_REQUIRED_ALIASES = AliasSets.union(Set.of(
            "cubism.editor-model.app-controller.complete-pack",
            "cubism.editor-model.app-controller.instance",
            "cubism.editor-model.art-mesh-source.class",
            "cubism.editor-model.complete-pack.repaint-canvas",
            "cubism.editor-model.complete-pack.update-project",
            "cubism.editor-model.guid.value",
            "cubism.editor-model.id.value",
            "cubism.editor-model.model-image.class",
            "cubism.editor-model.model-image.guid",
            "cubism.editor-model.model-image.height",
            "cubism.editor-model.model-image.width",
            "cubism.editor-model.model-source.all-art-meshes",
            "cubism.editor-model.model-source.texture-manager",
            "cubism.editor-model.model-source.update-instances",
            "cubism.editor-model.model-source.verify",
            "cubism.editor-model.parameter-controllable-source.id",
            "cubism.editor-model.texture-atlas.create",
            "cubism.editor-model.texture-atlas.guid",
            "cubism.editor-model.texture-atlas.height",
            "cubism.editor-model.texture-atlas.width",
            "cubism.editor-model.texture-manager.all-model-images",
            "cubism.editor-model.texture-manager.texture-atlases",
            "cubism.editor-model.texture-undo.undo",
            "cubism.editor-model.undo-listener.class",
            "cubism.editor-model.undo.add",
            "cubism.editor-model.undo.add-listener",
            "cubism.editor-model.undo.group-undo",
            "cubism.texture.write"),
            TextureAtlasSelectorContract.REQUIRED_ALIASES);

    /**
     * The current texture input of one art mesh.
     */
    public static final Set<String> TEXTURE_INPUT_OBSERVE_ALIASES = Set.of(
            "cubism.editor-model.art-mesh-source.texture-input-extension",
            "cubism.editor-model.image-resource.byte-data-bytes",
            "cubism.editor-model.image-resource.loaded-bytes",
            "cubism.editor-model.image-resource.loaded-count",
            "cubism.editor-model.model-image.class",
            "cubism.editor-model.model-image.guid",
            "cubism.editor-model.texture-atlas-guid",
            "cubism.editor-model.texture-input-extension.current-input",
            "cubism.editor-model.texture-input-model-image.class",
            "cubism.editor-model.texture-input-model-image.model-image",
            "cubism.editor-model.texture-input-texture-atlas-region.class");

    /**
     * Model-image registration, binding to an art mesh, and their Undo.
     */
    public static final Set<String> REGISTER_BIND_REQUIRED_ALIASES = Set.of(
            "cubism.editor-model.app-controller.current-document",
            "cubism.editor-model.app-controller.instance",
            "cubism.editor-model.art-mesh-source.class",
            "cubism.editor-model.art-mesh-source.set-texture",
            "cubism.editor-model.art-mesh-source.set-texture-state",
            "cubism.editor-model.art-mesh-source.texture",
            "cubism.editor-model.art-mesh-source.texture-input-extension",
            "cubism.editor-model.art-mesh-source.texture-state",
            "cubism.editor-model.cached-image-param.companion",
            "cubism.editor-model.cached-image-param.default",
            "cubism.editor-model.cached-image.texture",
            "cubism.editor-model.caffine.create",
            "cubism.editor-model.const-value-connector.create",
            "cubism.editor-model.editable-mesh-extension.class",
            "cubism.editor-model.editable-mesh-extension.locked",
            "cubism.editor-model.editable-mesh-extension.owner",
            "cubism.editor-model.empty-filter.create",
            "cubism.editor-model.filter-instance.set-input",
            "cubism.editor-model.filter-set.add-filter",
            "cubism.editor-model.filter-set.connect-env-output",
            "cubism.editor-model.filter-set.verify",
            "cubism.editor-model.filter-value.create",
            "cubism.editor-model.filter-value.id",
            "cubism.editor-model.guid.value",
            "cubism.editor-model.id.value",
            "cubism.editor-model.image-color-type.int-argb",
            "cubism.editor-model.image-resource.byte-data-bytes",
            "cubism.editor-model.image-resource.create",
            "cubism.editor-model.image-resource.height",
            "cubism.editor-model.image-resource.image",
            "cubism.editor-model.image-resource.loaded-bytes",
            "cubism.editor-model.image-resource.loaded-count",
            "cubism.editor-model.image-resource.width",
            "cubism.editor-model.layered-image-wrapper.create",
            "cubism.editor-model.layered-image.create",
            "cubism.editor-model.layered-image.guid",
            "cubism.editor-model.model-image-filter-env.companion",
            "cubism.editor-model.model-image-filter-env.current-image-guid",
            "cubism.editor-model.model-image-filter-env.has-current-image-guid",
            "cubism.editor-model.model-image-filter-env.output-image",
            "cubism.editor-model.model-image-filter-env.output-transform",
            "cubism.editor-model.model-image-filter-env.set-current-image-guid",
            "cubism.editor-model.model-image-group.add-linked-layered-image",
            "cubism.editor-model.model-image-group.create",
            "cubism.editor-model.model-image-group.model-images",
            "cubism.editor-model.model-image-guid.create",
            "cubism.editor-model.model-image.class",
            "cubism.editor-model.model-image.create",
            "cubism.editor-model.model-image.guid",
            "cubism.editor-model.model-image.input-filter",
            "cubism.editor-model.model-image.input-filter-env",
            "cubism.editor-model.model-image.linked-raw-image-guids",
            "cubism.editor-model.model-source.all-art-meshes",
            "cubism.editor-model.model-source.current-instance",
            "cubism.editor-model.model-source.texture-manager",
            "cubism.editor-model.modeling-document.class",
            "cubism.editor-model.modeling-document.model-source",
            "cubism.editor-model.parameter-controllable-source.all-parent-deformers",
            "cubism.editor-model.parameter-controllable-source.extensions",
            "cubism.editor-model.parameter-controllable-source.id",
            "cubism.editor-model.parameter-controllable-source.locked-in-hierarchy",
            "cubism.editor-model.texture-atlas-guid",
            "cubism.editor-model.texture-atlas.class",
            "cubism.editor-model.texture-atlas.guid",
            "cubism.editor-model.texture-input-extension.add-input",
            "cubism.editor-model.texture-input-extension.create",
            "cubism.editor-model.texture-input-extension.current-input",
            "cubism.editor-model.texture-input-extension.inputs",
            "cubism.editor-model.texture-input-extension.set-current-input",
            "cubism.editor-model.texture-input-model-image.cached-image",
            "cubism.editor-model.texture-input-model-image.class",
            "cubism.editor-model.texture-input-model-image.create",
            "cubism.editor-model.texture-input-model-image.model-image",
            "cubism.editor-model.texture-input-texture-atlas-region.class",
            "cubism.editor-model.texture-manager.all-model-images",
            "cubism.editor-model.texture-manager.model-image-groups",
            "cubism.editor-model.texture-manager.raw-images",
            "cubism.editor-model.texture-manager.texture-atlases",
            "cubism.editor-model.texture-state.model-image",
            "cubism.editor-model.undo-add-remove-extension.create",
            "cubism.editor-model.undo-add-remove-model-image-group.create",
            "cubism.editor-model.undo-add-remove-model-image.create",
            "cubism.editor-model.undo-add-remove-raw-image-wrapper.create",
            "cubism.editor-model.undo.add",
            "cubism.editor-model.undo.execute-undo",
            "cubism.editor-model.uu-undo.instance",
            "cubism.editor-model.uu-undo.local-simple-create",
            "cubism.editor-model.verify-collector.create",
            "cubism.texture-atlas.undo.force-redo");

    /**
     * Never called; the class only holds static sets. All four are built together, in textual
     * order, on the first read of any one. A repeated name inside any single Set.of literal throws
     * IllegalArgumentException and leaves every field unusable, with later reads failing with
     * NoClassDefFoundError.
     */
    private EditorTextureSelectorContract() {
    }
}
