/*
 * Holds the alias sets of the texture atlas layout write as immutable sets. One set lists the
 * texture-atlas members the atlas append needs. Five sets, for the hooks, automatic layout, native
 * invocation, dialog injection and statistics, are empty for now. Set.of rejects duplicates, so a
 * repeated alias in the required list fails class initialization. The empty sets are immutable, so
 * nothing can be added to them at runtime.
 */
package dev.calnolix.mapping.verification.selector;

import java.util.Set;

/**
 * Alias sets of the texture atlas layout write ({@code cubism.texture-atlas.layout.write}).
 */
public final class TextureAtlasSelectorContract {
    /**
     * The texture-atlas members the atlas append goes through.
     */
    public static final Set<String> REQUIRED_ALIASES = Set.of(
            "cubism.texture-atlas.affine.create",
            "cubism.texture-atlas.affine.translate",
            "cubism.texture-atlas.atlas.entries",
            "cubism.texture-atlas.entry.class",
            "cubism.texture-atlas.entry.create",
            "cubism.texture-atlas.entry.image",
            "cubism.texture-atlas.image.guid",
            "cubism.texture-atlas.texture-input-relink.helper-instance",
            "cubism.texture-atlas.texture-input-relink.rebuild",
            "cubism.texture-atlas.texture-manager.change-input-to-atlas",
            "cubism.texture-atlas.texture-manager.reinit-input",
            "cubism.texture-atlas.undo.create",
            "cubism.texture-atlas.undo.force-redo");

    /** The tree names no host member for the atlas hooks yet. */
    public static final Set<String> HOOK_ALIASES = Set.of();

    /** The tree names no host member for the automatic layout hook yet. */
    public static final Set<String> AUTO_LAYOUT_HOOK_ALIASES = Set.of();

    /** The tree names no host member for native layout invocation yet. */
    public static final Set<String> NATIVE_INVOCATION_ALIASES = Set.of();

    /** The tree names no host member for the dialog injection yet. */
    public static final Set<String> DIALOG_INJECTION_ALIASES = Set.of();

    /** The tree names no host member for atlas statistics yet. */
    public static final Set<String> STATISTICS_ALIASES = Set.of();

    /**
     * The private constructor keeps the class a holder of constants that is never instantiated.
     */
    private TextureAtlasSelectorContract() {
    }
}
