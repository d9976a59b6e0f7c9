/*
 * Registers caller-supplied image bytes as a new raw image, model image group and model image in
 * the active Cubism editor model. It binds a model image to an art mesh through a texture-input
 * extension, and reports which texture input an art mesh currently uses. Every host member is
 * reached through string aliases passed to the VerifiedMemberResolver, so host objects are handled
 * only as Object. The mutating entry points check feature authorization and the model guard, then
 * run on the editor host thread, resolve and vet the art mesh, and change the model inside an
 * authoring transaction. Each change is wrapped in an EditorUndoContribution whose callbacks share
 * the host objects held by RegistrationMembers or BindingMembers.
 */
package dev.calnolix.adapter.cubism.editor;

import dev.calnolix.adapter.cubism.editor.history.EditorHistoryPort;
import dev.calnolix.adapter.cubism.editor.host.EditorHostThread;
import dev.calnolix.adapter.cubism.editor.transaction.EditorAuthoringTransactionCoordinator;
import dev.calnolix.adapter.cubism.editor.transaction.EditorRefreshRequirement;
import dev.calnolix.adapter.cubism.editor.transaction.EditorUndoContribution;
import dev.calnolix.adapter.cubism.editor.transaction.VerifiedEditorAuthoringTransactionHost;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.mapping.verification.selector.EditorTextureSelectorContract;
import dev.calnolix.sdk.cubism.event.CubismOperation;
import dev.calnolix.sdk.cubism.history.HistoryAction;
import dev.calnolix.sdk.cubism.history.HistoryChange;
import dev.calnolix.sdk.cubism.history.HistoryEditContext;
import dev.calnolix.sdk.cubism.history.HistoryEntryDetail;
import dev.calnolix.sdk.cubism.history.HistoryOrigin;
import dev.calnolix.sdk.cubism.history.HistoryTarget;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.id.ModelId;
import dev.calnolix.sdk.cubism.id.ModelImageId;
import dev.calnolix.sdk.cubism.id.RawImageId;
import dev.calnolix.sdk.cubism.id.TextureAtlasId;
import dev.calnolix.sdk.cubism.model.ArtMeshTextureInput;
import dev.calnolix.sdk.cubism.model.AuthorizedImageContent;
import dev.calnolix.sdk.cubism.model.ModelImageBinding;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionOptions;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionResult;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Holds only constructor-supplied collaborators; everything created during a call lives in that
 * call's RegistrationMembers or BindingMembers and in the undo arrays captured by its contribution
 * callbacks.
 */
final class EditorTextureRegistrationBindingAccess {
    /**
     * Each constant is an alias handed to the resolver's invoke, invokeStatic, construct,
     * readStaticField or isInstance. Changing a string changes which verified member is looked up,
     * so it must stay in step with the aliases the resolver knows.
     */
    private static final String APP_INSTANCE =
            "cubism.editor-model.app-controller.instance";
    private static final String CURRENT_DOCUMENT =
            "cubism.editor-model.app-controller.current-document";
    private static final String MODELING_DOCUMENT_CLASS =
            "cubism.editor-model.modeling-document.class";
    private static final String DOCUMENT_MODEL_SOURCE =
            "cubism.editor-model.modeling-document.model-source";
    private static final String MODEL_SOURCE_INSTANCE =
            "cubism.editor-model.model-source.current-instance";
    private static final String TEXTURE_MANAGER =
            "cubism.editor-model.model-source.texture-manager";
    private static final String RAW_IMAGES =
            "cubism.editor-model.texture-manager.raw-images";
    private static final String MODEL_IMAGE_GROUPS =
            "cubism.editor-model.texture-manager.model-image-groups";
    private static final String ALL_MODEL_IMAGES =
            "cubism.editor-model.texture-manager.all-model-images";
    private static final String TEXTURE_ATLASES =
            "cubism.editor-model.texture-manager.texture-atlases";
    private static final String LAYERED_IMAGE_GUID =
            "cubism.editor-model.layered-image.guid";
    private static final String GUID_VALUE =
            "cubism.editor-model.guid.value";
    private static final String ALL_ART_MESHES =
            "cubism.editor-model.model-source.all-art-meshes";
    private static final String ART_MESH_SOURCE_CLASS =
            "cubism.editor-model.art-mesh-source.class";
    private static final String SOURCE_ID =
            "cubism.editor-model.parameter-controllable-source.id";
    private static final String ID_VALUE =
            "cubism.editor-model.id.value";
    private static final String LOCKED_IN_HIERARCHY =
            "cubism.editor-model.parameter-controllable-source.locked-in-hierarchy";
    private static final String EXTENSIONS =
            "cubism.editor-model.parameter-controllable-source.extensions";
    private static final String ALL_PARENT_DEFORMERS =
            "cubism.editor-model.parameter-controllable-source.all-parent-deformers";
    private static final String MESH_TEXTURE_INPUT =
            "cubism.editor-model.art-mesh-source.texture-input-extension";
    private static final String MESH_TEXTURE =
            "cubism.editor-model.art-mesh-source.texture";
    private static final String MESH_SET_TEXTURE =
            "cubism.editor-model.art-mesh-source.set-texture";
    private static final String MESH_TEXTURE_STATE =
            "cubism.editor-model.art-mesh-source.texture-state";
    private static final String MESH_SET_TEXTURE_STATE =
            "cubism.editor-model.art-mesh-source.set-texture-state";

    /**
     * Aliases from here to the undo group are used while building a registration: decoding the
     * image resource, creating the layered image, wrapper, group and model image, and wiring the
     * model image's filter set.
     */
    private static final String IMAGE_RESOURCE_CREATE =
            "cubism.editor-model.image-resource.create";
    private static final String IMAGE_COLOR_TYPE =
            "cubism.editor-model.image-color-type.int-argb";
    private static final String IMAGE_RESOURCE_IMAGE =
            "cubism.editor-model.image-resource.image";
    private static final String IMAGE_RESOURCE_WIDTH =
            "cubism.editor-model.image-resource.width";
    private static final String IMAGE_RESOURCE_HEIGHT =
            "cubism.editor-model.image-resource.height";
    private static final String LAYERED_IMAGE_CREATE =
            "cubism.editor-model.layered-image.create";
    private static final String WRAPPER_CREATE =
            "cubism.editor-model.layered-image-wrapper.create";
    private static final String GROUP_CREATE =
            "cubism.editor-model.model-image-group.create";
    private static final String MODEL_IMAGE_GUID_CREATE =
            "cubism.editor-model.model-image-guid.create";
    private static final String MODEL_IMAGE_CREATE =
            "cubism.editor-model.model-image.create";
    private static final String MODEL_IMAGE_GUID =
            "cubism.editor-model.model-image.guid";
    private static final String MODEL_IMAGE_FILTER =
            "cubism.editor-model.model-image.input-filter";
    private static final String MODEL_IMAGE_FILTER_ENV =
            "cubism.editor-model.model-image.input-filter-env";
    private static final String MODEL_IMAGE_LINKED_GUIDS =
            "cubism.editor-model.model-image.linked-raw-image-guids";
    private static final String GROUP_LINK =
            "cubism.editor-model.model-image-group.add-linked-layered-image";
    private static final String GROUP_IMAGES =
            "cubism.editor-model.model-image-group.model-images";
    private static final String ENV_COMPANION =
            "cubism.editor-model.model-image-filter-env.companion";
    private static final String ENV_OUTPUT_IMAGE =
            "cubism.editor-model.model-image-filter-env.output-image";
    private static final String ENV_OUTPUT_TRANSFORM =
            "cubism.editor-model.model-image-filter-env.output-transform";
    private static final String ENV_HAS_CURRENT_IMAGE_GUID =
            "cubism.editor-model.model-image-filter-env.has-current-image-guid";
    private static final String ENV_CURRENT_IMAGE_GUID =
            "cubism.editor-model.model-image-filter-env.current-image-guid";
    private static final String ENV_SET_CURRENT_IMAGE_GUID =
            "cubism.editor-model.model-image-filter-env.set-current-image-guid";
    private static final String FILTER_VALUE_CREATE =
            "cubism.editor-model.filter-value.create";
    private static final String FILTER_VALUE_ID =
            "cubism.editor-model.filter-value.id";
    private static final String EMPTY_FILTER_CREATE =
            "cubism.editor-model.empty-filter.create";
    private static final String FILTER_SET_ADD =
            "cubism.editor-model.filter-set.add-filter";
    private static final String FILTER_INSTANCE_SET_INPUT =
            "cubism.editor-model.filter-instance.set-input";
    private static final String CONST_CONNECTOR_CREATE =
            "cubism.editor-model.const-value-connector.create";
    private static final String CAFFINE_CREATE =
            "cubism.editor-model.caffine.create";
    private static final String FILTER_SET_CONNECT_OUTPUT =
            "cubism.editor-model.filter-set.connect-env-output";
    private static final String FILTER_SET_VERIFY =
            "cubism.editor-model.filter-set.verify";
    private static final String VERIFY_COLLECTOR_CREATE =
            "cubism.editor-model.verify-collector.create";
    /**
     * Undo aliases: UNDO_ADD admits a record into an edit, the three create aliases build
     * add/remove records, UNDO_EXECUTE_UNDO reverts one record, and the uu-undo pair builds
     * records from two functional callbacks.
     */
    private static final String UNDO_ADD =
            "cubism.editor-model.undo.add";
    private static final String UNDO_RAW_CREATE =
            "cubism.editor-model.undo-add-remove-raw-image-wrapper.create";
    private static final String UNDO_GROUP_CREATE =
            "cubism.editor-model.undo-add-remove-model-image-group.create";
    private static final String UNDO_IMAGE_CREATE =
            "cubism.editor-model.undo-add-remove-model-image.create";
    private static final String UNDO_EXTENSION_CREATE =
            "cubism.editor-model.undo-add-remove-extension.create";
    private static final String UNDO_EXECUTE_UNDO =
            "cubism.editor-model.undo.execute-undo";
    private static final String UU_UNDO_INSTANCE =
            "cubism.editor-model.uu-undo.instance";
    private static final String UU_UNDO_CREATE =
            "cubism.editor-model.uu-undo.local-simple-create";

    /**
     * Aliases for reading and building texture inputs: the two input classes tell model-image
     * inputs from atlas-region inputs in observeTextureInput.
     */
    private static final String INPUT_CLASS =
            "cubism.editor-model.texture-input-model-image.class";
    private static final String ATLAS_REGION_INPUT_CLASS =
            "cubism.editor-model.texture-input-texture-atlas-region.class";
    private static final String ATLAS_REGION_GUID =
            "cubism.editor-model.texture-atlas-guid";
    private static final String EXTENSION_CREATE =
            "cubism.editor-model.texture-input-extension.create";
    private static final String INPUT_CREATE =
            "cubism.editor-model.texture-input-model-image.create";
    private static final String EXTENSION_ADD_INPUT =
            "cubism.editor-model.texture-input-extension.add-input";
    private static final String EXTENSION_SET_CURRENT =
            "cubism.editor-model.texture-input-extension.set-current-input";
    private static final String EXTENSION_CURRENT_INPUT =
            "cubism.editor-model.texture-input-extension.current-input";
    private static final String EXTENSION_INPUTS =
            "cubism.editor-model.texture-input-extension.inputs";
    private static final String INPUT_MODEL_IMAGE =
            "cubism.editor-model.texture-input-model-image.model-image";
    private static final String INPUT_CACHED_IMAGE =
            "cubism.editor-model.texture-input-model-image.cached-image";
    private static final String CACHED_PARAM_COMPANION =
            "cubism.editor-model.cached-image-param.companion";
    private static final String CACHED_PARAM_DEFAULT =
            "cubism.editor-model.cached-image-param.default";
    private static final String CACHED_IMAGE_TEXTURE =
            "cubism.editor-model.cached-image.texture";
    /**
     * Invoked on the undo records in both contributions' redo callbacks, in the order they were
     * created.
     */
    private static final String ATLAS_UNDO_FORCE_REDO =
            "cubism.texture-atlas.undo.force-redo";
    /**
     * These three static fields are read only by decodeOracleSnapshot.
     */
    private static final String IMAGE_LOADED_COUNT =
            "cubism.editor-model.image-resource.loaded-count";
    private static final String IMAGE_LOADED_BYTES =
            "cubism.editor-model.image-resource.loaded-bytes";
    private static final String IMAGE_BYTE_DATA_BYTES =
            "cubism.editor-model.image-resource.byte-data-bytes";
    /**
     * Plugin id asked of the host for an authoring binding when no bindingSupplier was given.
     */
    private static final String REGISTER_PLUGIN_ID = "runtime.editor-model";

    /**
     * Source of every host member this class touches; also decides feature authorization.
     */
    private final VerifiedMemberResolver resolver;
    /**
     * Checked before dispatch in each entry point and again inside observeTextureInput.
     */
    private final EditorParameterCombinedAccess.ModelGuard modelGuard;
    /**
     * May be null; each call then builds a fresh coordinator over a host made by selfHost for that
     * call.
     */
    private final EditorAuthoringTransactionCoordinator authoringCoordinator;
    /**
     * May be null; each call then asks its per-call host for the REGISTER_PLUGIN_ID binding and
     * fails if none is returned.
     */
    private final Supplier<EditorAuthoringTransactionCoordinator.Binding> bindingSupplier;
    /**
     * Only resolver and modelGuard are required non-null; the coordinator and binding supplier
     * fall back per call when absent.
     */
    EditorTextureRegistrationBindingAccess(VerifiedMemberResolver resolver,
                                           EditorParameterCombinedAccess.ModelGuard modelGuard,
                                           EditorAuthoringTransactionCoordinator authoringCoordinator,
                                           Supplier<EditorAuthoringTransactionCoordinator.Binding> bindingSupplier) {
        this.resolver = Objects.requireNonNull(resolver, "resolver");
        this.modelGuard = Objects.requireNonNull(modelGuard, "modelGuard");
        this.authoringCoordinator = authoringCoordinator;
        this.bindingSupplier = bindingSupplier;
    }

    /**
     * Runs before any argument check, so an unauthorized caller gets UnsupportedOperationException
     * even when image or target is null.
     */
    private void requireRegisterBindAuthorization() {
        if (!resolver.authorizesFeature(
                "adapter.editor-model.readwrite",
                "cubism.editor-model.texture.register-bind",
                EditorTextureSelectorContract.REGISTER_BIND_REQUIRED_ALIASES)) {
            throw new UnsupportedOperationException(
                    "Model image registration and binding is unavailable without exact verified host evidence.");
        }
    }

    /**
     * The read path uses its own feature key and alias set, so texture observation can be
     * authorized while registration and binding are not.
     */
    private void requireTextureInputReadAuthorization() {
        if (!resolver.authorizesFeature(
                "adapter.editor-model.readwrite",
                "cubism.editor-model.texture.read",
                EditorTextureSelectorContract.TEXTURE_INPUT_OBSERVE_ALIASES)) {
            throw new UnsupportedOperationException(
                    "ArtMesh texture input observation is unavailable without exact verified host evidence.");
        }
    }

    /**
     * Decodes the image, registers it as a new model image and binds it to the target art mesh,
     * all in one transaction. Registration is recorded before binding because the binding
     * contribution needs the model image that buildRegistration creates. It returns a handle
     * carrying the new raw image and model image GUIDs.
     */
    ModelImageBinding registerImageAndBind(String identity, Object source, Object model,
                                           AuthorizedImageContent image, ArtMeshId target) {
        // Authorization comes first, then null checks, then the guard; the guard runs on the
        // caller's thread before any host-thread work.
        requireRegisterBindAuthorization();
        Objects.requireNonNull(image, "image");
        Objects.requireNonNull(target, "target");
        modelGuard.requireCurrent(identity, model);
        // The lambda runs on the editor host thread and its return value or exception becomes this
        // method's result.
        return EditorHostThread.dispatch("Model image registration and binding", () -> {
            // Claimed first on the host thread, before anything is built, so a failing claim
            // leaves the model untouched.
            image.claim();
            // The generation is the numeric suffix of the identity; for example "proj:model-a:7"
            // gives 7. A missing or non-numeric suffix throws before any host object is created.
            long generation = generationOf(identity);
            var host = selfHost(identity, source, model, generation);
            // An injected coordinator is shared across calls, while the fallback exists only for
            // this call.
            var active = authoringCoordinator != null
                    ? authoringCoordinator
                    : new EditorAuthoringTransactionCoordinator(host);
            var binding = bindingSupplier != null
                    ? bindingSupplier.get()
                    : host.binding(REGISTER_PLUGIN_ID).orElseThrow(
                    () -> new IllegalStateException("Editor authoring binding is unavailable."));
            // The mesh is resolved and vetted before the transaction starts, so an absent,
            // duplicated, locked or deformer-parented mesh fails without registering anything.
            Object meshSource = resolveArtMeshSource(source, target);
            Object existing = requireBindableTarget(meshSource);
            // This path binds only fresh meshes; any existing texture-input extension is rejected,
            // even one bound to a model image, because the new image cannot already be its input.
            if (existing != null) {
                throw new IllegalStateException(
                        "Cubism art mesh already carries a texture-input extension.");
            }
            // Inside the work, registration is mutated before binding; if either mutate throws,
            // the exception leaves the work supplier.
            return participateOrExecute(active, binding,
                    "Calnolix: Register and Bind Model Image", () -> {
                        // Host objects are built inside the transaction so that a failure during
                        // decoding or wiring is reported through it.
                        RegistrationMembers registration = buildRegistration(source, image);
                        active.mutate(binding, registrationContribution(binding,
                                CubismOperation.REGISTER_MODEL_IMAGE.id(), source, registration));
                        BindingMembers bound = buildBinding(meshSource, registration.modelImage, target);
                        active.mutate(binding, bindingContribution(binding,
                                CubismOperation.BIND_MODEL_IMAGE.id(), meshSource,
                                registration.modelImage, bound));
                        // The handle uses GUID strings already validated by buildRegistration.
                        return handle(identity, binding, registration.rawImageGuidValue,
                                registration.modelImageGuidValue, target);
                    });
        });
    }

    /**
     * Binds an existing model image, found by GUID in the texture manager, to an art mesh. A mesh
     * already bound to that same model image object returns a handle without opening a
     * transaction, so repeated calls add no history.
     */
    ModelImageBinding bindModelImage(String identity, Object source, Object model,
                                     ModelImageId image, ArtMeshId target) {
        requireRegisterBindAuthorization();
        Objects.requireNonNull(image, "image");
        Objects.requireNonNull(target, "target");
        modelGuard.requireCurrent(identity, model);
        return EditorHostThread.dispatch("Model image binding", () -> {
            long generation = generationOf(identity);
            var host = selfHost(identity, source, model, generation);
            var active = authoringCoordinator != null
                    ? authoringCoordinator
                    : new EditorAuthoringTransactionCoordinator(host);
            var binding = bindingSupplier != null
                    ? bindingSupplier.get()
                    : host.binding(REGISTER_PLUGIN_ID).orElseThrow(
                    () -> new IllegalStateException("Editor authoring binding is unavailable."));
            Object meshSource = resolveArtMeshSource(source, target);
            // The model image is looked up before the mesh is vetted, so an absent image is
            // reported as NoSuchElementException even when the mesh is also locked.
            Object modelImage = findModelImage(source, image);
            // Vetting runs even for the already-bound case, so a locked or deformer-parented mesh
            // throws although nothing would change.
            Object existing = requireBindableTarget(meshSource);
            if (existing != null) {
                Object boundImage = boundModelImage(existing);
                // Compared by object identity. boundModelImage returns null for a mesh whose
                // current input is an atlas region or missing, and findModelImage never returns
                // null, so such meshes fall through to the exception.
                if (boundImage == modelImage) {
                    return handle(identity, binding, linkedRawImageId(modelImage),
                            image.value(), target);
                }
                throw new IllegalStateException(
                        "Cubism art mesh is already bound to a different model image.");
            }
            // Only the binding contribution is added here; no registration objects are created.
            return participateOrExecute(active, binding, "Calnolix: Bind Model Image", () -> {
                BindingMembers bound = buildBinding(meshSource, modelImage, target);
                active.mutate(binding, bindingContribution(binding,
                        CubismOperation.BIND_MODEL_IMAGE.id(), meshSource, modelImage, bound));
                // The raw image id is the first GUID the model image links to, so an image with an
                // empty link list fails here inside the transaction.
                return handle(identity, binding, linkedRawImageId(modelImage), image.value(), target);
            });
        });
    }

    /**
     * Authorized and host-thread entry point for reading a mesh's texture input; the work is
     * delegated to observeTextureInput.
     */
    Optional<ArtMeshTextureInput> textureInput(String identity, Object source, Object model,
                                               ArtMeshId target) {
        requireTextureInputReadAuthorization();
        Objects.requireNonNull(target, "target");
        modelGuard.requireCurrent(identity, model);
        return EditorHostThread.dispatch("ArtMesh texture input observation",
                () -> observeTextureInput(identity, source, model, target));
    }

    /**
     * Unlike textureInput, this neither checks feature authorization nor dispatches to the host
     * thread; it does recheck the model guard and the active document itself. It returns empty
     * when the mesh has no extension or no current input, and otherwise a model-image or
     * atlas-region description after checking membership.
     */
    Optional<ArtMeshTextureInput> observeTextureInput(String identity, Object source,
                                                      Object model, ArtMeshId target) {
        modelGuard.requireCurrent(identity, model);
        // Called only for its checks: it throws if the active document is not a modeling document
        // or no longer holds this source and model.
        resolveBoundDocument(source, model);
        Object meshSource = resolveArtMeshSource(source, target);
        Object extension = resolver.invoke(MESH_TEXTURE_INPUT, meshSource);
        // A mesh without a texture-input extension reads as empty rather than as an error.
        if (extension == null) {
            return Optional.empty();
        }
        Object current = resolver.invoke(EXTENSION_CURRENT_INPUT, extension);
        if (current == null) {
            return Optional.empty();
        }
        // Parsed only after both empty cases, so an identity without a generation still yields
        // empty for an unbound mesh and throws only when there is an input to report.
        long generation = generationOf(identity);
        // For example, the identity "proj:model-a:7" gives the model id "model-a".
        ModelId modelId = new ModelId(modelIdOf(identity));
        if (resolver.isInstance(INPUT_CLASS, current)) {
            Object modelImage = resolver.invoke(INPUT_MODEL_IMAGE, current);
            if (modelImage == null) {
                throw new IllegalStateException(
                        "Cubism model-image texture input resolves to no model image.");
            }
            if (!resolver.isInstance("cubism.editor-model.model-image.class", modelImage)) {
                throw new IllegalStateException(
                        "Cubism model-image texture input carries an invalid model image.");
            }
            String imageGuid = guidValue(resolver.invoke(MODEL_IMAGE_GUID, modelImage), "model image");
            // Ensures the GUID names exactly one model image in the active texture manager and
            // that this one is the same object the input holds.
            requireUniqueModelImageMembership(source, imageGuid, modelImage);
            return Optional.of(new ArtMeshTextureInput(target, modelId, generation,
                    ArtMeshTextureInput.Kind.MODEL_IMAGE, Optional.of(new ModelImageId(imageGuid)),
                    Optional.empty()));
        }
        if (resolver.isInstance(ATLAS_REGION_INPUT_CLASS, current)) {
            // Atlas inputs are checked by GUID count only, not by object identity.
            String atlasGuid = guidValue(resolver.invoke(ATLAS_REGION_GUID, current), "texture atlas region");
            requireUniqueAtlasMembership(source, atlasGuid);
            return Optional.of(new ArtMeshTextureInput(target, modelId, generation,
                    ArtMeshTextureInput.Kind.TEXTURE_ATLAS_REGION, Optional.empty(),
                    Optional.of(new TextureAtlasId(atlasGuid))));
        }
        // Any other input class is rejected, and the class name is included in the message.
        throw new IllegalStateException(
                "Cubism art mesh carries an unknown texture input type: "
                        + current.getClass().getName());
    }

    /**
     * Reads three static fields as Integer without authorization or dispatch. A non-Integer value
     * throws ClassCastException, and a null value makes Map.of throw NullPointerException.
     */
    Map<String, Integer> decodeOracleSnapshot() {
        return Map.of(
                "loadedCount", (Integer) resolver.readStaticField(IMAGE_LOADED_COUNT),
                "loadedBytes", (Integer) resolver.readStaticField(IMAGE_LOADED_BYTES),
                "byteDataBytes", (Integer) resolver.readStaticField(IMAGE_BYTE_DATA_BYTES));
    }

    /**
     * Walks app, current document, model source and model instance. The result is accepted only
     * when the document is a modeling document whose source and instance are the very objects the
     * caller holds.
     */
    private Object resolveBoundDocument(Object source, Object model) {
        Object app = resolver.invokeStatic(APP_INSTANCE);
        // A null app skips the current-document call and leaves document null for the class check.
        Object document = app == null ? null : resolver.invoke(CURRENT_DOCUMENT, app);
        if (!resolver.isInstance(MODELING_DOCUMENT_CLASS, document)) {
            throw new IllegalStateException("The active Cubism document is not a modeling document.");
        }
        Object activeSource = resolver.invoke(DOCUMENT_MODEL_SOURCE, document);
        Object activeModel = activeSource == null
                ? null
                : resolver.invoke(MODEL_SOURCE_INSTANCE, activeSource);
        // Identity comparison, so a reloaded model with identical content still counts as stale.
        if (activeSource != source || activeModel != model) {
            throw new IllegalStateException(
                    "Cubism model reference is stale for the active Editor model generation.");
        }
        return document;
    }

    /**
     * Builds a transaction host for one call. The generation is fixed when the host is built,
     * while the native binding supplier re-runs resolveBoundDocument each time it is asked, so
     * staleness is checked again at that point.
     */
    private VerifiedEditorAuthoringTransactionHost selfHost(
            String identity, Object source, Object model, long generation) {
        return new VerifiedEditorAuthoringTransactionHost(
                resolver,
                () -> new VerifiedEditorAuthoringTransactionHost.NativeBinding(
                        identity, generation, resolveBoundDocument(source, model), source, model),
                () -> generation,
                new EditorHistoryPort(() -> Optional.of(resolver), () -> generation));
    }

    /**
     * Takes the text after the last colon as a long: "proj:model-a:12" gives 12 and "a:-3" gives
     * -3, while "model-a", "model-a:" and "a:x" all throw IllegalStateException. The last case
     * keeps the NumberFormatException as its cause.
     */
    private long generationOf(String identity) {
        int separator = identity.lastIndexOf(':');
        if (separator < 0 || separator == identity.length() - 1) {
            throw new IllegalStateException("Cubism model identity carries no generation.");
        }
        try {
            return Long.parseLong(identity.substring(separator + 1));
        } catch (NumberFormatException malformed) {
            throw new IllegalStateException("Cubism model identity carries no generation.", malformed);
        }
    }

    /**
     * Returns the segment between the last two colons, or the head if there is only one colon, or
     * the whole string if there is none. For example, "proj:model-a:12" gives "model-a",
     * "model-a:12" gives "model-a", "model-a" stays as it is, and "a:b:c:12" gives "c". The
     * generation part is not validated here.
     */
    private String modelIdOf(String identity) {
        int separator = identity.lastIndexOf(':');
        if (separator < 0) {
            return identity;
        }
        String head = identity.substring(0, separator);
        int second = head.lastIndexOf(':');
        return second < 0 ? head : head.substring(second + 1);
    }

    /**
     * Scans every art mesh rather than stopping at the first hit, so duplicate ids are detected
     * and any entry of the wrong class fails the whole lookup.
     */
    private Object resolveArtMeshSource(Object source, ArtMeshId target) {
        Object match = null;
        for (Object meshSource : list(ALL_ART_MESHES, source, "art mesh")) {
            if (!resolver.isInstance(ART_MESH_SOURCE_CLASS, meshSource)) {
                throw new IllegalStateException("Editor art mesh collection contains an invalid value.");
            }
            Object id = resolver.invoke(SOURCE_ID, meshSource);
            Object text = resolver.invoke(ID_VALUE, id);
            // String.equals against whatever ID_VALUE returns, so a non-String id value never
            // matches.
            if (target.value().equals(text)) {
                if (match != null) {
                    throw new IllegalStateException(
                            "Cubism art mesh id resolves to multiple sources: " + target.value());
                }
                match = meshSource;
            }
        }
        if (match == null) {
            // Absence is NoSuchElementException, while malformed collections and duplicates are
            // IllegalStateException.
            throw new NoSuchElementException("Cubism art mesh is absent: " + target.value());
        }
        return match;
    }

    /**
     * Rejects meshes that are locked in their hierarchy, have any parent deformer, or carry an
     * extension other than their own texture input and one unlocked editable-mesh extension they
     * own. It returns the mesh's texture-input extension, or null when it has none.
     */
    private Object requireBindableTarget(Object meshSource) {
        // Only an explicit TRUE counts as locked here; a null result passes.
        if (Boolean.TRUE.equals(resolver.invoke(LOCKED_IN_HIERARCHY, meshSource))) {
            throw new IllegalStateException("Cubism art mesh is locked in its hierarchy.");
        }
        Object parents = resolver.invoke(ALL_PARENT_DEFORMERS, meshSource);
        // A non-Iterable parent result is treated as having no deformers.
        if (parents instanceof Iterable<?> deformers && deformers.iterator().hasNext()) {
            throw new IllegalStateException("Cubism art mesh sits under a deformer.");
        }
        Object extensions = resolver.invoke(EXTENSIONS, meshSource);
        if (!(extensions instanceof List<?> extensionList)) {
            throw new IllegalStateException("Editor extension collection is unavailable.");
        }
        // May be null; a null entry in the extension list never matches it because of the null
        // test below.
        Object textureInput = resolver.invoke(MESH_TEXTURE_INPUT, meshSource);
        boolean seenEditable = false;
        boolean seenTexture = false;
        // Each entry must be the texture input, once, or an unlocked editable-mesh extension owned
        // by this mesh, once. For example, [editable, textureInput] passes, while [editable,
        // editable] or any null entry throws.
        for (Object extension : extensionList) {
            // A second occurrence of the same texture input skips this branch and must pass the
            // editable-mesh test or throw.
            if (extension != null && extension == textureInput && !seenTexture) {
                seenTexture = true;
                continue;
            }
            // Boolean.FALSE.equals means a null lock state counts as locked and is rejected.
            if (!seenEditable && extension != null
                    && resolver.isInstance("cubism.editor-model.editable-mesh-extension.class", extension)
                    && resolver.invoke("cubism.editor-model.editable-mesh-extension.owner", extension)
                    == meshSource
                    && Boolean.FALSE.equals(resolver.invoke(
                    "cubism.editor-model.editable-mesh-extension.locked", extension))) {
                seenEditable = true;
                continue;
            }
            throw new IllegalStateException(
                    "Cubism art mesh carries a foreign or locked extension.");
        }
        // The mesh reports a texture input that its extension list does not contain.
        if (textureInput != null && !seenTexture) {
            throw new IllegalStateException("Cubism texture-input extension is detached.");
        }
        return textureInput;
    }

    /**
     * Passes TRUE as the third argument; any result other than Boolean true throws, which aborts
     * the undo-record callback partway.
     */
    private void admit(Object edit, Object undoable) {
        Object accepted = resolver.invoke(UNDO_ADD, edit, undoable, Boolean.TRUE);
        if (!(accepted instanceof Boolean admitted) || !admitted) {
            throw new IllegalStateException("Cubism rejected the model image Undo entry.");
        }
    }

    /**
     * Builds the undo contribution for a registration, keyed as
     * "<modelIdentity>:model-image:<modelImageGuid>". The undoables array is shared by the
     * callbacks: the record callback fills it, and the redo and rollback callbacks read it, so
     * they depend on recording having run first.
     */
    private EditorUndoContribution registrationContribution(
            EditorAuthoringTransactionCoordinator.Binding binding, String operationId,
            Object source, RegistrationMembers members) {
        // Resolved when the contribution is built, so a missing texture manager fails before
        // mutate is called.
        Object textureManager = textureManager(source);
        Object[] undoables = new Object[3];
        // The callbacks after the label are, in order: record the three undo entries, force redo
        // on them, check registered, unregister, and check unregistered. Then come the refresh
        // requirements and the history detail.
        return new EditorUndoContribution(
                operationId,
                binding.modelIdentity() + ":model-image:" + members.modelImageGuidValue,
                "Calnolix: Register Model Image",
                (edit, transactionLabel) -> {
                    // Records are created and admitted one at a time in raw wrapper, group, model
                    // image order; if admit rejects one, the later ones are never created.
                    undoables[0] = resolver.construct(UNDO_RAW_CREATE, source, members.wrapper,
                            -1, true);
                    admit(edit, undoables[0]);
                    undoables[1] = resolver.construct(UNDO_GROUP_CREATE, source, members.group,
                            -1, true);
                    admit(edit, undoables[1]);
                    undoables[2] = resolver.construct(UNDO_IMAGE_CREATE, members.group,
                            members.modelImage, -1, true);
                    admit(edit, undoables[2]);
                },
                () -> {
                    // Redo is forced in creation order: raw wrapper, group, then model image.
                    resolver.invoke(ATLAS_UNDO_FORCE_REDO, undoables[0]);
                    resolver.invoke(ATLAS_UNDO_FORCE_REDO, undoables[1]);
                    resolver.invoke(ATLAS_UNDO_FORCE_REDO, undoables[2]);
                },
                () -> members.registered(textureManager),
                () -> members.unregister(textureManager, undoables),
                () -> members.unregistered(textureManager),
                EnumSet.of(
                        EditorRefreshRequirement.MODEL_INSTANCES,
                        EditorRefreshRequirement.PROJECT_PALETTE,
                        EditorRefreshRequirement.MARK_DIRTY,
                        EditorRefreshRequirement.CANVAS),
                members.registrationDetail(binding.pluginId(), operationId));
    }

    /**
     * Builds the undo contribution for a binding, keyed as "<modelIdentity>:art-mesh:<meshId>".
     * Three records are admitted: the extension add, a texture swap and a texture-state swap. The
     * uu-undo instance is read once when the contribution is built.
     */
    private EditorUndoContribution bindingContribution(
            EditorAuthoringTransactionCoordinator.Binding binding, String operationId,
            Object meshSource, Object modelImage, BindingMembers members) {
        Object[] undoables = new Object[3];
        Object uuUndo = resolver.readStaticField(UU_UNDO_INSTANCE);
        return new EditorUndoContribution(
                operationId,
                binding.modelIdentity() + ":art-mesh:" + members.meshId,
                "Calnolix: Bind Model Image",
                (edit, transactionLabel) -> {
                    undoables[0] = resolver.construct(UNDO_EXTENSION_CREATE, meshSource,
                            members.extension, -1, true);
                    admit(edit, undoables[0]);
                    // The two proxies fill functional argument positions 2 and 3 of
                    // UU_UNDO_CREATE: the first applies the new texture and the second restores
                    // the old one.
                    undoables[1] = resolver.invoke(UU_UNDO_CREATE, uuUndo, transactionLabel,
                            Boolean.FALSE,
                            resolver.createFunctionalArgumentProxy(UU_UNDO_CREATE, 2, values -> {
                                // Reads texture[0] when the proxy fires rather than when the
                                // record is built, because only publish fills it.
                                resolver.invoke(MESH_SET_TEXTURE, meshSource, members.newTexture());
                                return null;
                            }),
                            resolver.createFunctionalArgumentProxy(UU_UNDO_CREATE, 3, values -> {
                                resolver.invoke(MESH_SET_TEXTURE, meshSource, members.oldTexture);
                                return null;
                            }),
                            null);
                    admit(edit, undoables[1]);
                    // Same pattern as the texture record, but it swaps between the captured old
                    // state and the model-image state.
                    undoables[2] = resolver.invoke(UU_UNDO_CREATE, uuUndo, transactionLabel,
                            Boolean.FALSE,
                            resolver.createFunctionalArgumentProxy(UU_UNDO_CREATE, 2, values -> {
                                resolver.invoke(MESH_SET_TEXTURE_STATE, meshSource,
                                        members.modelImageState);
                                return null;
                            }),
                            resolver.createFunctionalArgumentProxy(UU_UNDO_CREATE, 3, values -> {
                                resolver.invoke(MESH_SET_TEXTURE_STATE, meshSource, members.oldState);
                                return null;
                            }),
                            null);
                    admit(edit, undoables[2]);
                },
                () -> {
                    // Only the extension record is forced; texture and state are then applied
                    // directly by publish instead of through the two uu-undo records.
                    resolver.invoke(ATLAS_UNDO_FORCE_REDO, undoables[0]);
                    members.publish(meshSource);
                },
                () -> members.bound(meshSource),
                () -> members.unbind(meshSource, undoables[0]),
                () -> members.unbound(meshSource),
                EnumSet.of(
                        EditorRefreshRequirement.MODEL_INSTANCES,
                        EditorRefreshRequirement.MARK_DIRTY,
                        EditorRefreshRequirement.CANVAS),
                members.bindingDetail(binding.pluginId(), operationId));
    }

    /**
     * Decodes a copy of the image bytes as int-ARGB and checks that the decoded width and height
     * equal the declared ones. For example, a declared 64x32 image that decodes to 64x33 throws
     * "Decoded image dimensions must match declared 64x32.".
     */
    private Object decodeResource(AuthorizedImageContent image) {
        Object colorType = resolver.readStaticField(IMAGE_COLOR_TYPE);
        Object resource = resolver.construct(IMAGE_RESOURCE_CREATE, image.copyBytes(),
                colorType, Boolean.TRUE);
        Object decoded = resolver.invoke(IMAGE_RESOURCE_IMAGE, resource);
        if (decoded == null) {
            throw new IllegalStateException("Cubism image decode produced no image.");
        }
        // Zero is accepted by dimension, so a declared 0x0 image passes this check if the decoder
        // reports zeros.
        int width = dimension(resource, IMAGE_RESOURCE_WIDTH, "registered image");
        int height = dimension(resource, IMAGE_RESOURCE_HEIGHT, "registered image");
        if (width != image.width() || height != image.height()) {
            throw new IllegalStateException("Decoded image dimensions must match declared "
                    + image.width() + "x" + image.height() + ".");
        }
        return resource;
    }

    /**
     * Builds, in order, the resource, the layered image and its GUID, the wrapper, the group
     * linked to that GUID, and the model image with a fresh GUID. The model image is then wired to
     * its filters, claims the layered GUID and links it. The image's source description is used as
     * every name.
     */
    private RegistrationMembers buildRegistration(Object source, AuthorizedImageContent image) {
        Object resource = decodeResource(image);
        String name = image.sourceDescription();
        Object layered = resolver.construct(LAYERED_IMAGE_CREATE, resource, null, name, name);
        Object layeredGuid = resolver.invoke(LAYERED_IMAGE_GUID, layered);
        Object wrapper = resolver.construct(WRAPPER_CREATE, layered, -1L, -1L, Boolean.FALSE);
        Object group = resolver.construct(GROUP_CREATE, name);
        // The group is linked to the layered image GUID before the model image exists.
        resolver.invoke(GROUP_LINK, group, layeredGuid);
        Object modelImageGuid = resolver.construct(MODEL_IMAGE_GUID_CREATE);
        Object modelImage = resolver.construct(MODEL_IMAGE_CREATE, source, name, modelImageGuid);
        // Filters are wired before claimCurrentImage so the claim is made on an environment whose
        // outputs are already connected.
        wireModelImageFilters(modelImage, resource);
        claimCurrentImage(modelImage, layeredGuid);
        // The host's linked-GUID list is mutated in place, so it must be a modifiable
        // java.util.List; the unchecked cast only allows the add.
        Object linked = resolver.invoke(MODEL_IMAGE_LINKED_GUIDS, modelImage);
        if (!(linked instanceof List<?> linkedGuids)) {
            throw new IllegalStateException("Editor linked-raw-image collection is unavailable.");
        }
        ((List<Object>) linkedGuids).add(layeredGuid);
        // GUID strings are validated last, so a blank GUID fails here, before
        // registrationContribution is built.
        return new RegistrationMembers(resource, layered, layeredGuid, wrapper, group, modelImage,
                guidValue(layeredGuid, "raw image"), guidValue(modelImageGuid, "model image"));
    }

    /**
     * Adds two filters to the model image's filter set, one for the environment's image output and
     * one for its transform output. Each filter takes a filter value named after its output, a
     * constant connector as input, and a connection to that output. The image filter's constant is
     * the decoded resource; the transform filter's constant is a CAFFINE_CREATE object. The set is
     * then verified with TRUE and a new collector, and the result is discarded.
     */
    private void wireModelImageFilters(Object modelImage, Object resource) {
        Object companion = resolver.readStaticField(ENV_COMPANION);
        Object imageOutput = resolver.invoke(ENV_OUTPUT_IMAGE, companion);
        Object transformOutput = resolver.invoke(ENV_OUTPUT_TRANSFORM, companion);
        Object filter = resolver.invoke(MODEL_IMAGE_FILTER, modelImage);
        Object imageValue = resolver.construct(FILTER_VALUE_CREATE, "Image",
                resolver.invoke(FILTER_VALUE_ID, imageOutput), null);
        Object imageInstance = resolver.invoke(FILTER_SET_ADD, filter,
                resolver.construct(EMPTY_FILTER_CREATE, imageValue), null);
        resolver.invoke(FILTER_INSTANCE_SET_INPUT, imageInstance, imageValue,
                resolver.construct(CONST_CONNECTOR_CREATE, resource));
        resolver.invoke(FILTER_SET_CONNECT_OUTPUT, filter, imageInstance, imageValue, imageOutput);
        Object transformValue = resolver.construct(FILTER_VALUE_CREATE, "Transform",
                resolver.invoke(FILTER_VALUE_ID, transformOutput), null);
        Object transformInstance = resolver.invoke(FILTER_SET_ADD, filter,
                resolver.construct(EMPTY_FILTER_CREATE, transformValue), null);
        resolver.invoke(FILTER_INSTANCE_SET_INPUT, transformInstance, transformValue,
                resolver.construct(CONST_CONNECTOR_CREATE,
                        resolver.construct(CAFFINE_CREATE)));
        resolver.invoke(FILTER_SET_CONNECT_OUTPUT, filter, transformInstance, transformValue,
                transformOutput);
        resolver.invoke(FILTER_SET_VERIFY, filter, Boolean.TRUE,
                resolver.construct(VERIFY_COLLECTOR_CREATE));
    }

    /**
     * Sets the layered GUID as the environment's current image, then reads it back. It throws
     * unless the flag reads TRUE and the stored GUID's string value equals the one set, compared
     * by value rather than by object.
     */
    private void claimCurrentImage(Object modelImage, Object layeredGuid) {
        Object env = resolver.invoke(MODEL_IMAGE_FILTER_ENV, modelImage);
        resolver.invoke(ENV_SET_CURRENT_IMAGE_GUID, env, layeredGuid);
        if (!Boolean.TRUE.equals(resolver.invoke(ENV_HAS_CURRENT_IMAGE_GUID, env))
                || !guidValue(layeredGuid, "raw image")
                .equals(guidValue(resolver.invoke(ENV_CURRENT_IMAGE_GUID, env), "raw image"))) {
            throw new IllegalStateException(
                    "Cubism model image did not retain its source image identity.");
        }
    }

    /**
     * Returns the first model image whose GUID string matches; unlike
     * requireUniqueModelImageMembership, it does not look for duplicates.
     */
    private Object findModelImage(Object source, ModelImageId id) {
        for (Object image : list(ALL_MODEL_IMAGES, textureManager(source), "model image")) {
            if (!resolver.isInstance("cubism.editor-model.model-image.class", image)) {
                throw new IllegalStateException("Editor model image collection contains an invalid value.");
            }
            Object guid = resolver.invoke(MODEL_IMAGE_GUID, image);
            if (guidValue(guid, "model image").equals(id.value())) {
                return image;
            }
        }
        throw new NoSuchElementException("Cubism model image is absent: " + id.value());
    }

    /**
     * Uses only the first linked GUID; an empty or non-List link collection throws.
     */
    private String linkedRawImageId(Object modelImage) {
        Object linked = resolver.invoke(MODEL_IMAGE_LINKED_GUIDS, modelImage);
        if (!(linked instanceof List<?> guids) || guids.isEmpty()) {
            throw new IllegalStateException("Cubism model image is not linked to a raw image.");
        }
        return guidValue(guids.get(0), "raw image");
    }

    /**
     * Counts every GUID match and keeps the last one. For example, two images sharing the GUID
     * give matches 2 and throw, and a single match that is a different object from boundImage also
     * throws.
     */
    private void requireUniqueModelImageMembership(Object source, String imageGuid, Object boundImage) {
        Object unique = null;
        int matches = 0;
        for (Object image : list(ALL_MODEL_IMAGES, textureManager(source), "model image")) {
            if (!resolver.isInstance("cubism.editor-model.model-image.class", image)) {
                throw new IllegalStateException("Editor model image collection contains an invalid value.");
            }
            if (guidValue(resolver.invoke(MODEL_IMAGE_GUID, image), "model image").equals(imageGuid)) {
                unique = image;
                matches++;
            }
        }
        if (matches != 1 || unique != boundImage) {
            throw new IllegalStateException(
                    "Cubism texture input references a model image outside the active model's manager.");
        }
    }

    /**
     * Exactly one atlas in the active manager must carry the GUID; zero or two or more matches
     * throw.
     */
    private void requireUniqueAtlasMembership(Object source, String atlasGuid) {
        int matches = 0;
        for (Object atlas : list(TEXTURE_ATLASES, textureManager(source), "texture atlas")) {
            if (!resolver.isInstance("cubism.editor-model.texture-atlas.class", atlas)) {
                throw new IllegalStateException("Editor texture atlas collection contains an invalid value.");
            }
            Object guid = resolver.invoke("cubism.editor-model.texture-atlas.guid", atlas);
            if (guidValue(guid, "texture atlas").equals(atlasGuid)) {
                matches++;
            }
        }
        if (matches != 1) {
            throw new IllegalStateException(
                    "Cubism texture input references a texture atlas outside the active model's manager.");
        }
    }

    /**
     * Returns null when there is no current input or the current input is not a model-image input,
     * such as an atlas region.
     */
    private Object boundModelImage(Object extension) {
        Object current = resolver.invoke(EXTENSION_CURRENT_INPUT, extension);
        if (current == null || !resolver.isInstance(INPUT_CLASS, current)) {
            return null;
        }
        return resolver.invoke(INPUT_MODEL_IMAGE, current);
    }

    /**
     * Creates the extension over the mesh and a model-image input over it, adds the input and
     * makes it current. The mesh's present texture and state are read before any callback changes
     * the mesh, so the rollback in BindingMembers restores these values.
     */
    private BindingMembers buildBinding(Object meshSource, Object modelImage, ArtMeshId target) {
        Object extension = resolver.construct(EXTENSION_CREATE, meshSource);
        Object input = resolver.construct(INPUT_CREATE, extension, modelImage);
        resolver.invoke(EXTENSION_ADD_INPUT, extension, input);
        resolver.invoke(EXTENSION_SET_CURRENT, extension, input);
        return new BindingMembers(target.value(), extension, input, modelImage,
                resolver.invoke(MESH_TEXTURE, meshSource),
                resolver.invoke(MESH_TEXTURE_STATE, meshSource),
                resolver.readStaticField("cubism.editor-model.texture-state.model-image"));
    }

    /**
     * Inside an ambient transaction scope, the work runs directly and its result is returned
     * without a commit check. Otherwise it runs in its own transaction labelled with the given
     * text, and anything short of success throws.
     */
    private ModelImageBinding participateOrExecute(EditorAuthoringTransactionCoordinator active,
                                                   EditorAuthoringTransactionCoordinator.Binding binding,
                                                   String label,
                                                   Supplier<ModelImageBinding> work) {
        if (active.ambientScopeActive()) {
            return work.get();
        }
        return requireCommitted(active.execute(binding, AuthoringTransactionOptions.of(label), work::get), label);
    }

    /**
     * The generation comes from the binding, not from the identity string; the model id comes from
     * modelIdOf.
     */
    private ModelImageBinding handle(String identity,
                                     EditorAuthoringTransactionCoordinator.Binding binding,
                                     String rawImageGuidValue, String modelImageGuidValue,
                                     ArtMeshId target) {
        return new ModelImageBinding(binding.pluginId(), new ModelId(modelIdOf(identity)),
                binding.modelGeneration(), new RawImageId(rawImageGuidValue),
                new ModelImageId(modelImageGuidValue), Optional.of(target));
    }

    /**
     * A failure message reads like "Cubism Calnolix: Bind Model Image transaction failed:
     * <outcome> [<id>]". The bracketed part is present only when a diagnostic id is.
     */
    private ModelImageBinding requireCommitted(
            AuthoringTransactionResult<ModelImageBinding> result, String operation) {
        if (!result.successful()) {
            throw new IllegalStateException("Cubism " + operation + " transaction failed: "
                    + result.outcome()
                    + result.diagnosticId().map(id -> " [" + id + "]").orElse(""));
        }
        // A successful result without a value throws NoSuchElementException.
        return result.value().orElseThrow();
    }

    /**
     * Throws on a null manager, so every membership and lookup method fails fast on a source
     * without one.
     */
    private Object textureManager(Object source) {
        Object manager = resolver.invoke(TEXTURE_MANAGER, source);
        if (manager == null) {
            throw new IllegalStateException("Editor texture manager is unavailable.");
        }
        return manager;
    }

    /**
     * Only a java.util.List is accepted; any other collection type or null is reported as
     * unavailable, with the label in the message.
     */
    private List<?> list(String alias, Object target, String label) {
        Object raw = resolver.invoke(alias, target);
        if (!(raw instanceof List<?> values)) {
            throw new IllegalStateException("Editor " + label + " collection is unavailable.");
        }
        return values;
    }

    /**
     * Asks the GUID object for its value; a non-String or blank value throws, naming the label.
     */
    private String guidValue(Object guid, String label) {
        Object raw = resolver.invoke(GUID_VALUE, guid);
        if (!(raw instanceof String value) || value.isBlank()) {
            throw new IllegalStateException("Editor " + label + " GUID is invalid.");
        }
        return value;
    }

    /**
     * Accepts any non-negative Integer; anything else throws with the label.
     */
    private int dimension(Object image, String alias, String label) {
        Object raw = resolver.invoke(alias, image);
        if (!(raw instanceof Integer value) || value < 0) {
            throw new IllegalStateException("Editor " + label + " dimension is invalid.");
        }
        return value;
    }

    /**
     * Host objects from one registration, shared by the registration contribution's callbacks; the
     * callbacks use the wrapper, group and model image to test membership and to drive rollback.
     */
    private final class RegistrationMembers {
        private final Object resource;
        private final Object layered;
        private final Object layeredGuid;
        private final Object wrapper;
        private final Object group;
        private final Object modelImage;
        private final String rawImageGuidValue;
        private final String modelImageGuidValue;

        private RegistrationMembers(Object resource, Object layered, Object layeredGuid,
                                    Object wrapper, Object group, Object modelImage,
                                    String rawImageGuidValue, String modelImageGuidValue) {
            this.resource = resource;
            this.layered = layered;
            this.layeredGuid = layeredGuid;
            this.wrapper = wrapper;
            this.group = group;
            this.modelImage = modelImage;
            this.rawImageGuidValue = rawImageGuidValue;
            this.modelImageGuidValue = modelImageGuidValue;
        }

        /**
         * True only when the wrapper is among the manager's raw images, the group is among its
         * groups, the model image is in the group, and the model image has a filter environment.
         * The checks run in that order and stop at the first false.
         */
        private boolean registered(Object textureManager) {
            return list(RAW_IMAGES, textureManager, "raw image").contains(wrapper)
                    && list(MODEL_IMAGE_GROUPS, textureManager, "model image group").contains(group)
                    && list(GROUP_IMAGES, group, "model image").contains(modelImage)
                    && resolver.invoke(MODEL_IMAGE_FILTER_ENV, modelImage) != null;
        }

        /**
         * Reverts in the reverse of creation order: model image, group, raw wrapper. Each step
         * runs only if its object is still present, so entries that are already gone are not
         * undone a second time.
         */
        private void unregister(Object textureManager, Object[] undoables) {
            if (list(GROUP_IMAGES, group, "model image").contains(modelImage)) {
                resolver.invoke(UNDO_EXECUTE_UNDO, undoables[2]);
            }
            if (list(MODEL_IMAGE_GROUPS, textureManager, "model image group").contains(group)) {
                resolver.invoke(UNDO_EXECUTE_UNDO, undoables[1]);
            }
            if (list(RAW_IMAGES, textureManager, "raw image").contains(wrapper)) {
                resolver.invoke(UNDO_EXECUTE_UNDO, undoables[0]);
            }
        }

        /**
         * Checks the same three memberships as registered, negated; the filter environment is not
         * checked.
         */
        private boolean unregistered(Object textureManager) {
            return !list(RAW_IMAGES, textureManager, "raw image").contains(wrapper)
                    && !list(MODEL_IMAGE_GROUPS, textureManager, "model image group").contains(group)
                    && !list(GROUP_IMAGES, group, "model image").contains(modelImage);
        }

        /**
         * The detail lists the raw image and model image as targets, plus two ADD changes with
         * indexes 0 and 1, raw image first.
         */
        private HistoryEntryDetail registrationDetail(String pluginId, String operationId) {
            return new HistoryEntryDetail("Register model image " + modelImageGuidValue,
                    HistoryAction.DetailLevel.FULL, HistoryOrigin.calnolix(pluginId, operationId),
                    List.of(
                            new HistoryTarget("RAW_IMAGE", Optional.of(rawImageGuidValue), Optional.empty()),
                            new HistoryTarget("MODEL_IMAGE", Optional.of(modelImageGuidValue), Optional.empty())),
                    List.of(
                            new HistoryChange(HistoryChange.Operation.ADD, Optional.of(0),
                                    Optional.of("rawImage"), Optional.empty(), Optional.of(rawImageGuidValue),
                                    new HistoryEditContext(HistoryEditContext.Kind.OBJECT,
                                            Optional.empty(), List.of())),
                            new HistoryChange(HistoryChange.Operation.ADD, Optional.of(1),
                                    Optional.of("modelImage"), Optional.empty(), Optional.of(modelImageGuidValue),
                                    new HistoryEditContext(HistoryEditContext.Kind.OBJECT,
                                            Optional.empty(), List.of()))),
                    Optional.empty(), Optional.empty());
        }
    }

    /**
     * Host objects from one binding plus the captured old texture and state. The texture is a
     * one-element array because publish fills it after construction while the other fields are
     * final.
     */
    private final class BindingMembers {
        private final String meshId;
        private final Object extension;
        private final Object input;
        private final Object modelImage;
        private final Object oldTexture;
        private final Object oldState;
        private final Object modelImageState;
        private final Object[] texture = new Object[1];

        private BindingMembers(String meshId, Object extension, Object input, Object modelImage,
                               Object oldTexture, Object oldState, Object modelImageState) {
            this.meshId = meshId;
            this.extension = extension;
            this.input = input;
            this.modelImage = modelImage;
            this.oldTexture = oldTexture;
            this.oldState = oldState;
            this.modelImageState = modelImageState;
        }

        /**
         * Null until publish has run.
         */
        private Object newTexture() {
            return texture[0];
        }

        /**
         * Gets the input's cached image for the default cached-image parameter and takes its
         * texture. A null texture throws NullPointerException with "bound texture". It then sets
         * the texture before the state.
         */
        private void publish(Object meshSource) {
            Object param = resolver.invoke(CACHED_PARAM_DEFAULT,
                    resolver.readStaticField(CACHED_PARAM_COMPANION));
            Object cached = resolver.invoke(INPUT_CACHED_IMAGE, input, param);
            texture[0] = Objects.requireNonNull(resolver.invoke(CACHED_IMAGE_TEXTURE, cached),
                    "bound texture");
            resolver.invoke(MESH_SET_TEXTURE, meshSource, texture[0]);
            resolver.invoke(MESH_SET_TEXTURE_STATE, meshSource, modelImageState);
        }

        /**
         * True only when all seven links hold by identity, from the extension's input list to the
         * mesh's state. The texture is compared with texture[0], so the check matches the
         * published texture only after publish.
         */
        private boolean bound(Object meshSource) {
            Object inputs = resolver.invoke(EXTENSION_INPUTS, extension);
            return inputs instanceof List<?> inputList
                    && inputList.contains(input)
                    && resolver.invoke(MESH_TEXTURE_INPUT, meshSource) == extension
                    && resolver.invoke(EXTENSION_CURRENT_INPUT, extension) == input
                    && resolver.invoke(INPUT_MODEL_IMAGE, input) == modelImage
                    && resolver.invoke(MESH_TEXTURE, meshSource) == texture[0]
                    && resolver.invoke(MESH_TEXTURE_STATE, meshSource) == modelImageState;
        }

        /**
         * Restores the old texture, then the old state, each only if it differs by identity. It
         * undoes the extension record only if the extension is still in the mesh's extension list,
         * so repeated calls skip work already done.
         */
        private void unbind(Object meshSource, Object extensionUndoable) {
            if (resolver.invoke(MESH_TEXTURE, meshSource) != oldTexture) {
                resolver.invoke(MESH_SET_TEXTURE, meshSource, oldTexture);
            }
            if (resolver.invoke(MESH_TEXTURE_STATE, meshSource) != oldState) {
                resolver.invoke(MESH_SET_TEXTURE_STATE, meshSource, oldState);
            }
            Object extensions = resolver.invoke(EXTENSIONS, meshSource);
            if (extensions instanceof List<?> list && list.contains(extension)) {
                resolver.invoke(UNDO_EXECUTE_UNDO, extensionUndoable);
            }
        }

        /**
         * A non-List extension collection counts as not unbound.
         */
        private boolean unbound(Object meshSource) {
            Object extensions = resolver.invoke(EXTENSIONS, meshSource);
            return extensions instanceof List<?> list
                    && !list.contains(extension)
                    && resolver.invoke(MESH_TEXTURE, meshSource) == oldTexture
                    && resolver.invoke(MESH_TEXTURE_STATE, meshSource) == oldState;
        }

        /**
         * Records one SET change on the mesh's textureInput from "none" to "model-image"; these
         * strings are fixed and do not reflect the captured old state.
         */
        private HistoryEntryDetail bindingDetail(String pluginId, String operationId) {
            return new HistoryEntryDetail("Bind model image to " + meshId,
                    HistoryAction.DetailLevel.FULL, HistoryOrigin.calnolix(pluginId, operationId),
                    List.of(new HistoryTarget("ART_MESH", Optional.of(meshId), Optional.empty())),
                    List.of(new HistoryChange(HistoryChange.Operation.SET, Optional.of(0),
                            Optional.of("textureInput"), Optional.of("none"),
                            Optional.of("model-image"),
                            new HistoryEditContext(HistoryEditContext.Kind.OBJECT,
                                    Optional.empty(), List.of()))),
                    Optional.empty(), Optional.empty());
        }
    }
}
