/*
 * Stores the automatic atlas layout choice as two fields of the shared JSON config object through
 * RuntimeConfigRepository. load turns the textureAtlas object into a TextureAtlasLayoutSelection.
 * save rewrites only that object inside one update, so the other top-level settings in the file
 * survive.
 */
package dev.calnolix.config;

import dev.calnolix.adapter.cubism.textureatlas.TextureAtlasAutoLayoutSelection;
import dev.calnolix.agent.shaded.jackson.databind.JsonNode;
import dev.calnolix.agent.shaded.jackson.databind.node.ObjectNode;
import dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutSelection;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Keeps the automatic atlas layout choice in the {@code textureAtlas} object of
 * {@code <home>/config.json}: {@code layoutAlgorithm} (absent for the native layout) and
 * {@code parallel}.
 */
public final class ConfigTextureAtlasSelectionStore implements TextureAtlasAutoLayoutSelection.Persistence {
    static final String TEXTURE_ATLAS_FIELD = "textureAtlas";
    static final String ALGORITHM_FIELD = "layoutAlgorithm";
    static final String PARALLEL_FIELD = "parallel";

    private final RuntimeConfigRepository config;

    public ConfigTextureAtlasSelectionStore(Path calnolixHome, Consumer<String> diagnostic) {
        this.config = new RuntimeConfigRepository(calnolixHome, diagnostic);
    }

    /** Empty while no choice was stored; a rejected config file throws. */
    @Override
    public Optional<TextureAtlasLayoutSelection> load() {
        JsonNode stored = config.read().get(TEXTURE_ATLAS_FIELD);
        // A textureAtlas that is missing or is not an object, such as a string or an array, counts
        // as no stored choice rather than as an error.
        if (stored == null || !stored.isObject()) {
            return Optional.empty();
        }
        JsonNode algorithm = stored.get(ALGORITHM_FIELD);
        // A non-text layoutAlgorithm becomes null, which is the native layout. parallel falls back
        // to false when it is absent.
        return Optional.of(new TextureAtlasLayoutSelection(
                algorithm != null && algorithm.isTextual() ? algorithm.textValue() : null,
                stored.path(PARALLEL_FIELD).asBoolean(false)));
    }

    @Override
    public void save(TextureAtlasLayoutSelection selection) {
        config.update(root -> {
            // withObject creates textureAtlas when it is missing. It works on the copy that update
            // passes in, so unrelated fields of the file are kept.
            ObjectNode stored = root.withObject(TEXTURE_ATLAS_FIELD);
            if (selection.algorithmId() == null) {
                // Removing the field rather than writing null keeps absence as the only spelling
                // of the native layout, which load reads back as null.
                stored.remove(ALGORITHM_FIELD);
            } else {
                stored.put(ALGORITHM_FIELD, selection.algorithmId());
            }
            stored.put(PARALLEL_FIELD, selection.parallel());
            return root;
        });
    }
}
