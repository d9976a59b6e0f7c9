/*
 * Serves texture reads and edits for an editor model through per-model handles. A handle is
 * created only after read authorization passes and the model guard accepts the identity and model.
 * Each handle method then forwards the captured identity, source and model to one of several
 * helper objects. The constructor builds these helpers once and gives them the same resolver,
 * guard and generation supplier. The PSD coordinator reuses the relations helper, and the
 * atlas-append helper receives the registration helper's texture-input observer as a callback.
 */
package dev.calnolix.adapter.cubism.editor;

import dev.calnolix.adapter.cubism.editor.transaction.EditorAuthoringTransactionCoordinator;
import dev.calnolix.adapter.cubism.editor.transaction.EditorAuthoringWriter;
import dev.calnolix.core.runtime.psd.PsdExportHost;
import dev.calnolix.core.runtime.psd.PsdReplaceHost;
import dev.calnolix.core.runtime.psd.PsdSessionBoundHost;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.mapping.verification.selector.EditorTextureSelectorContract;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.id.ModelImageId;
import dev.calnolix.sdk.cubism.id.RawImageId;
import dev.calnolix.sdk.cubism.id.TextureAtlasId;
import dev.calnolix.sdk.cubism.model.ArtMeshTextureInput;
import dev.calnolix.sdk.cubism.model.AtlasPageAppendPlan;
import dev.calnolix.sdk.cubism.model.AtlasTexture;
import dev.calnolix.sdk.cubism.model.AuthorizedImageContent;
import dev.calnolix.sdk.cubism.model.ModelImageBinding;
import dev.calnolix.sdk.cubism.model.ModelImageGroup;
import dev.calnolix.sdk.cubism.model.ModelTextures;
import dev.calnolix.sdk.cubism.model.RawTexture;
import dev.calnolix.sdk.cubism.model.TextureRelationsSnapshot;
import dev.calnolix.sdk.cubism.model.TextureSourceQuery;
import dev.calnolix.sdk.cubism.model.TextureSourcesSnapshot;
import dev.calnolix.sdk.cubism.psd.PsdEditFile;
import dev.calnolix.sdk.cubism.psd.PsdExportResult;
import dev.calnolix.sdk.cubism.psd.PsdFileRevision;
import dev.calnolix.sdk.cubism.psd.PsdReplaceResult;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

final class EditorTextureAccess {
    /**
     * Re-exported from the atlas-append helper so outside code checks against the same alias set
     * that the helper requires.
     */
    static final Set<String> APPEND_ATLAS_REQUIRED_ALIASES =
        EditorTextureAtlasAppendAccess.APPEND_ATLAS_REQUIRED_ALIASES;

    /**
     * Used here only for the read-authorization check, and also handed to every helper.
     */
    private final VerifiedMemberResolver resolver;
    private final EditorParameterCombinedAccess.ModelGuard modelGuard;
    /**
     * Constructors that take no supplier use one that always yields 0, so generation() then
     * reports 0.
     */
    private final LongSupplier generationSupplier;
    private final EditorTextureRelationsAccess relationAccess;
    private final EditorTexturePsdCoordinator psdCoordinator;
    private final EditorTextureAtlasAppendAccess atlasAppendAccess;
    private final EditorTextureRegistrationBindingAccess registrationBindingAccess;
    private final EditorTextureLibraryAccess libraryAccess;

    /**
     * Builds with generation fixed at 0 and no authoring coordinator, so no authoring writer is
     * created.
     */
    EditorTextureAccess(
        VerifiedMemberResolver resolver,
        EditorParameterCombinedAccess.ModelGuard modelGuard
    ) {
        this(resolver, modelGuard, () -> 0L, null);
    }

    /**
     * Keeps the caller's generation supplier but passes no coordinator, so no authoring writer is
     * created.
     */
    EditorTextureAccess(
        VerifiedMemberResolver resolver,
        EditorParameterCombinedAccess.ModelGuard modelGuard,
        LongSupplier generationSupplier
    ) {
        this(resolver, modelGuard, generationSupplier, null);
    }

    /**
     * Has a coordinator but no binding supplier, so the writer condition fails and the writer
     * stays null even though a coordinator exists.
     */
    EditorTextureAccess(
        VerifiedMemberResolver resolver,
        EditorParameterCombinedAccess.ModelGuard modelGuard,
        EditorAuthoringTransactionCoordinator authoringCoordinator
    ) {
        this(resolver, modelGuard, () -> 0L, authoringCoordinator);
    }

    /**
     * The only short form that supplies both a coordinator and a binding source, so authoring
     * writes are enabled with generation fixed at 0.
     */
    EditorTextureAccess(
        VerifiedMemberResolver resolver,
        EditorParameterCombinedAccess.ModelGuard modelGuard,
        EditorAuthoringTransactionCoordinator authoringCoordinator,
        Supplier<EditorAuthoringTransactionCoordinator.Binding> bindingSupplier
    ) {
        this(resolver, modelGuard, () -> 0L, authoringCoordinator, bindingSupplier);
    }

    /**
     * Passes a null binding supplier, so a coordinator given here still yields no authoring
     * writer.
     */
    EditorTextureAccess(
        VerifiedMemberResolver resolver,
        EditorParameterCombinedAccess.ModelGuard modelGuard,
        LongSupplier generationSupplier,
        EditorAuthoringTransactionCoordinator authoringCoordinator
    ) {
        this(resolver, modelGuard, generationSupplier, authoringCoordinator, null);
    }

    /**
     * Resolver, guard and generation supplier must be non-null; the coordinator and binding
     * supplier may each be null. The registration helper receives both exactly as given, even when
     * only one of them is present.
     */
    EditorTextureAccess(
        VerifiedMemberResolver resolver,
        EditorParameterCombinedAccess.ModelGuard modelGuard,
        LongSupplier generationSupplier,
        EditorAuthoringTransactionCoordinator authoringCoordinator,
        Supplier<EditorAuthoringTransactionCoordinator.Binding> bindingSupplier
    ) {
        this.resolver = Objects.requireNonNull(resolver, "resolver");
        this.modelGuard = Objects.requireNonNull(modelGuard, "modelGuard");
        this.generationSupplier = Objects.requireNonNull(generationSupplier, "generationSupplier");
        // Must be assigned before the PSD coordinator is built, because the coordinator takes this
        // instance.
        this.relationAccess =
            new EditorTextureRelationsAccess(resolver, modelGuard, this.generationSupplier);
        this.psdCoordinator = new EditorTexturePsdCoordinator(
            resolver,
            modelGuard,
            this.generationSupplier,
            relationAccess
        );
        // Built before the atlas-append helper because the method reference below binds to this
        // instance. The reference is evaluated when the constructor runs, so a null field here
        // would fail immediately.
        this.registrationBindingAccess =
            new EditorTextureRegistrationBindingAccess(
                resolver,
                modelGuard,
                authoringCoordinator,
                bindingSupplier
            );
        // Authoring writes are only possible when both a coordinator and a binding source are present.
        EditorAuthoringWriter authoringWriter = authoringCoordinator == null || bindingSupplier == null
            ? null
            : new CoordinatorAuthoringWriter(authoringCoordinator, resolver, bindingSupplier);
        // Append, library and any authoring paths share one writer instance, or share null when
        // writes are disabled.
        this.atlasAppendAccess = new EditorTextureAtlasAppendAccess(
            resolver,
            modelGuard,
            authoringWriter,
            registrationBindingAccess::observeTextureInput
        );
        this.libraryAccess =
            new EditorTextureLibraryAccess(resolver, modelGuard, authoringWriter);
    }

    /**
     * Authorization is checked before the model guard, so an unadmitted contract raises
     * UnsupportedOperationException whatever the model is. The handle keeps the three values and
     * re-supplies them on every later call.
     */
    ModelTextures textures(String identity, Object source, Object model) {
        requireReadAuthorization();
        modelGuard.requireCurrent(identity, model);
        return new EditorTextures(identity, source, model);
    }

    private boolean readAuthorized() {
        // Asks the resolver whether the named feature and capability are admitted for the read
        // selector's required aliases.
        return resolver.authorizesFeature(
            "adapter.editor-model.readwrite",
            "cubism.editor-model.texture.read",
            EditorTextureSelectorContract.READ_REQUIRED_ALIASES
        );
    }

    /**
     * Turns a failed authorization into an exception so textures() cannot return a handle.
     */
    private void requireReadAuthorization() {
        if (!readAuthorized()) {
            throw new UnsupportedOperationException(
                "Texture-library reading is unavailable without an admitted texture contract."
            );
        }
    }

    /**
     * Forwards directly, with no read-authorization check at this level.
     */
    boolean supportsAppendTextureAtlasPages(String identity, Object model) {
        return atlasAppendAccess.supportsAppendTextureAtlasPages(identity, model);
    }

    /**
     * Exposes the registration helper's decode snapshot unchanged.
     */
    Map<String, Integer> decodeOracleSnapshot() {
        return registrationBindingAccess.decodeOracleSnapshot();
    }

    /**
     * Static pass-through so callers can evaluate a PSD replacement observation without a handle.
     */
    static Optional<RawImageId> observedRawImage(
        TextureRelationsSnapshot after,
        List<ModelImageId> affected,
        RawImageId expectedIncoming
    ) {
        return EditorTexturePsdCoordinator.observedRawImage(after, affected, expectedIncoming);
    }

    /**
     * Static pass-through that builds the replacement failure from before and after snapshots for
     * the target and incoming raw images.
     */
    static PsdReplaceHost.Failure replacementObservationFailure(
        TextureRelationsSnapshot before,
        TextureRelationsSnapshot after,
        RawImageId target,
        RawImageId incoming
    ) {
        return EditorTexturePsdCoordinator.replacementObservationFailure(before, after, target, incoming);
    }

    /**
     * Inner class, so every call reaches the outer instance's helpers and generation supplier. One
     * object serves as the texture library and as the PSD export, session and replace host.
     */
    private final class EditorTextures
        implements ModelTextures, PsdExportHost, PsdSessionBoundHost, PsdReplaceHost {
        /**
         * Captured once at creation. Methods that check the model pass these back to the guard, so
         * a handle whose model is no longer current fails there.
         */
        private final String identity;
        private final Object source;
        private final Object model;

        private EditorTextures(String identity, Object source, Object model) {
            this.identity = identity;
            this.source = source;
            this.model = model;
        }

        /**
         * Library reads are delegated without a guard check at this level; identity, source and
         * model go to the helper.
         */
        @Override
        public List<RawTexture> rawImages() {
            return libraryAccess.rawImages(identity, source, model);
        }

        @Override
        public List<ModelImageGroup> modelImageGroups() {
            return libraryAccess.modelImageGroups(identity, source, model);
        }

        @Override
        public List<AtlasTexture> textureAtlases() {
            return libraryAccess.textureAtlases(identity, source, model);
        }

        /**
         * Relation and source queries go to the same relations helper that the PSD coordinator was
         * built with.
         */
        @Override
        public TextureRelationsSnapshot relations() {
            return relationAccess.relations(identity, source, model);
        }

        @Override
        public TextureSourcesSnapshot sources(TextureSourceQuery query) {
            return relationAccess.sources(identity, source, model, query);
        }

        /**
         * The admission runnable is passed through unchanged for the coordinator to use.
         */
        @Override
        public PsdExportHost.Observation exportPsdTo(
            RawImageId sourceId,
            Path destination,
            Runnable admission
        ) {
            return psdCoordinator.exportPsdTo(
                identity,
                source,
                model,
                sourceId,
                destination,
                admission
            );
        }

        @Override
        public String sessionIdentity() {
            // Re-checking the guard makes a stale handle throw instead of returning an identity
            // that no longer matches.
            modelGuard.requireCurrent(identity, model);
            return identity;
        }

        @Override
        public long generation() {
            modelGuard.requireCurrent(identity, model);
            // Read only after the guard passes; under the default constructors this returns 0.
            return generationSupplier.getAsLong();
        }

        @Override
        public PsdReplaceHost.Replacement replaceWithStagedPsd(
            RawImageId target,
            Path stage,
            String sourceFileName,
            Runnable admission
        ) {
            return psdCoordinator.replaceWithStagedPsd(
                identity,
                source,
                model,
                target,
                stage,
                sourceFileName,
                admission
            );
        }

        @Override
        public CompletionStage<PsdExportResult> exportRawImagePsd(RawImageId source) {
            // A null source or a stale model is rejected before the interface's default export
            // runs.
            Objects.requireNonNull(source, "source");
            modelGuard.requireCurrent(identity, model);
            return ModelTextures.super.exportRawImagePsd(source);
        }

        @Override
        public CompletionStage<PsdReplaceResult> replaceRawImagePsd(
            RawImageId target,
            PsdEditFile file,
            PsdFileRevision revision
        ) {
            // All three arguments must be non-null and the model must be current before the
            // interface default is used.
            Objects.requireNonNull(target, "target");
            Objects.requireNonNull(file, "file");
            Objects.requireNonNull(revision, "revision");
            modelGuard.requireCurrent(identity, model);
            return ModelTextures.super.replaceRawImagePsd(target, file, revision);
        }

        @Override
        public void addModelImageGroup(String name) {
            // Library edits go to the library helper, which received the shared authoring writer,
            // possibly null.
            libraryAccess.addModelImageGroup(identity, source, model, name);
        }

        @Override
        public void removeModelImage(ModelImageId id) {
            libraryAccess.removeModelImage(identity, source, model, id);
        }

        @Override
        public TextureAtlasId addTextureAtlas(
            String name,
            int widthPixels,
            int heightPixels
        ) {
            return libraryAccess.addTextureAtlas(
                identity,
                source,
                model,
                name,
                widthPixels,
                heightPixels
            );
        }

        @Override
        public void removeTextureAtlas(TextureAtlasId id) {
            libraryAccess.removeTextureAtlas(identity, source, model, id);
        }

        @Override
        public boolean supportsAppendTextureAtlasPages() {
            // Unlike the outer overload, this form takes no arguments and uses the handle's
            // captured identity and model.
            return atlasAppendAccess.supportsAppendTextureAtlasPages(identity, model);
        }

        @Override
        public List<TextureAtlasId> appendTextureAtlasPages(AtlasPageAppendPlan plan) {
            // The append helper receives the plan together with the captured context.
            return atlasAppendAccess.appendTextureAtlasPages(identity, source, model, plan);
        }

        @Override
        public void removeRawImage(RawImageId id) {
            libraryAccess.removeRawImage(identity, source, model, id);
        }

        @Override
        public ModelImageBinding registerImageAndBind(
            AuthorizedImageContent image,
            ArtMeshId target
        ) {
            // Registration and binding are handled by the helper that received the coordinator and
            // binding supplier.
            return registrationBindingAccess.registerImageAndBind(
                identity,
                source,
                model,
                image,
                target
            );
        }

        @Override
        public Optional<ArtMeshTextureInput> textureInput(ArtMeshId target) {
            // Empty when the helper reports no texture input for the target art mesh.
            return registrationBindingAccess.textureInput(
                identity,
                source,
                model,
                target
            );
        }

        @Override
        public ModelImageBinding bindModelImage(ModelImageId image, ArtMeshId target) {
            // Binds an existing model image rather than registering new content.
            return registrationBindingAccess.bindModelImage(
                identity,
                source,
                model,
                image,
                target
            );
        }
    }

}
