/*
 * Declares the texture library of a model. It lists raw images, model image groups and atlases,
 * reads relation and source snapshots, adds and removes entries, appends atlas pages, and binds
 * model images to art meshes. Callers check supportsAppendTextureAtlasPages before calling
 * appendTextureAtlasPages. The two PSD methods are asynchronous and by default return a stage that
 * has already failed, so only implementations that override them do any work. Callers must
 * therefore handle failure through the returned stage, not through a thrown exception.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.id.ModelImageId;
import dev.calnolix.sdk.cubism.id.RawImageId;
import dev.calnolix.sdk.cubism.id.TextureAtlasId;
import dev.calnolix.sdk.cubism.psd.PsdEditFile;
import dev.calnolix.sdk.cubism.psd.PsdExportResult;
import dev.calnolix.sdk.cubism.psd.PsdFileRevision;
import dev.calnolix.sdk.cubism.psd.PsdReplaceResult;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/** The texture library of a model: raw images, model images, atlases and art mesh inputs. */
@CubismEditor
public interface ModelTextures {

    List<RawTexture> rawImages();

    List<ModelImageGroup> modelImageGroups();

    List<AtlasTexture> textureAtlases();

    /** Returns every relation of the texture library. */
    @CubismEditor(from = "5.0.00")
    TextureRelationsSnapshot relations();

    /** Returns the current sources of the queried art meshes and model images. */
    @CubismEditor(from = "5.0.00")
    TextureSourcesSnapshot sources(TextureSourceQuery query);

    void addModelImageGroup(String name);

    void removeModelImage(ModelImageId id);

    void removeRawImage(RawImageId id);

    /**
     * Returns the id of the new atlas, which removeTextureAtlas later takes.
     */
    TextureAtlasId addTextureAtlas(String name, int widthPixels, int heightPixels);

    void removeTextureAtlas(TextureAtlasId id);

    /** Returns whether {@link #appendTextureAtlasPages} works on this host. */
    @CubismEditor(from = "5.0.00")
    boolean supportsAppendTextureAtlasPages();

    /** Appends atlas pages with their images; returns the new atlas ids in page order. */
    @CubismEditor(from = "5.0.00")
    List<TextureAtlasId> appendTextureAtlasPages(AtlasPageAppendPlan plan);

    /** Registers a validated image as a new model image and binds it to an art mesh. */
    @CubismEditor(from = "5.0.00")
    ModelImageBinding registerImageAndBind(AuthorizedImageContent image, ArtMeshId target);

    /** Binds an existing model image to an art mesh. */
    @CubismEditor(from = "5.0.00")
    ModelImageBinding bindModelImage(ModelImageId image, ArtMeshId target);

    /** Returns the texture input of an art mesh; empty when it has none. */
    @CubismEditor(from = "5.0.00")
    Optional<ArtMeshTextureInput> textureInput(ArtMeshId target);

    /**
     * Exports a raw image as PSD for external editing. The default fails: hosts that can export
     * override it.
     */
    @CubismEditor(from = "5.0.00")
    default CompletionStage<PsdExportResult> exportRawImagePsd(RawImageId source) {
        // failedStage completes exceptionally at once, so exceptionally or handle callbacks
        // receive the UnsupportedOperationException and this call itself never throws.
        return CompletableFuture.failedStage(new UnsupportedOperationException("raw image PSD export is unavailable"));
    }

    /**
     * Replaces a raw image with a saved revision of its edited PSD. The default fails: hosts that
     * can replace override it.
     */
    @CubismEditor(from = "5.0.00")
    default CompletionStage<PsdReplaceResult> replaceRawImagePsd(RawImageId target, PsdEditFile file, PsdFileRevision revision) {
        // Fails the same way as the export default, so callers get one stage-based failure path
        // for both PSD operations.
        return CompletableFuture.failedStage(new UnsupportedOperationException("raw image PSD replacement is unavailable"));
    }
}
