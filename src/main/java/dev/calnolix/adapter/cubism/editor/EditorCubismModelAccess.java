/*
 * Serves the SDK model API of the front modeling document over the editor-model slice. active()
 * captures one BoundModel on the host thread and wraps it in an EditorModel. Every read then goes
 * through onModel, which dispatches to the host thread and has the model guard confirm that the
 * same identity and model are still active. Drawables, deformers and parameters are views over
 * host objects found by id, and each checks on use that the id still resolves to the same object.
 * Stored writes build an EditorUndoContribution whose host Undo entry is created here, and hand it
 * to the authoring transaction coordinator under a binding made from the bound model.
 */
package dev.calnolix.adapter.cubism.editor;

import dev.calnolix.adapter.cubism.editor.host.EditorHostThread;
import dev.calnolix.adapter.cubism.editor.transaction.EditorAuthoringTransactionCoordinator;
import dev.calnolix.adapter.cubism.editor.transaction.EditorAuthoringWrite;
import dev.calnolix.adapter.cubism.editor.transaction.EditorRefreshRequirement;
import dev.calnolix.adapter.cubism.editor.transaction.EditorUndoContribution;
import dev.calnolix.adapter.cubism.editor.transaction.VerifiedEditorAuthoringTransactionHost;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.sdk.cubism.CubismEditorApiUnavailableException;
import dev.calnolix.sdk.cubism.clipmask.ClipMaskReplacement;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.id.DeformerId;
import dev.calnolix.sdk.cubism.id.ModelId;
import dev.calnolix.sdk.cubism.id.ModelImageId;
import dev.calnolix.sdk.cubism.id.ParameterGroupId;
import dev.calnolix.sdk.cubism.id.ParameterId;
import dev.calnolix.sdk.cubism.id.RawImageId;
import dev.calnolix.sdk.cubism.id.TextureAtlasId;
import dev.calnolix.sdk.cubism.model.ArtMeshAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.ArtMeshEvaluationSnapshot;
import dev.calnolix.sdk.cubism.model.ArtMeshGeometry;
import dev.calnolix.sdk.cubism.model.ArtMeshKeyform;
import dev.calnolix.sdk.cubism.model.ArtMeshKeyformDrawOrder;
import dev.calnolix.sdk.cubism.model.ArtMeshKeyformPositions;
import dev.calnolix.sdk.cubism.model.ArtMeshKeyformValues;
import dev.calnolix.sdk.cubism.model.ArtMeshMorphKeyform;
import dev.calnolix.sdk.cubism.model.ArtMeshSourceTriangulation;
import dev.calnolix.sdk.cubism.model.ArtMeshTextureInput;
import dev.calnolix.sdk.cubism.model.AtlasPageAppendPlan;
import dev.calnolix.sdk.cubism.model.AtlasTexture;
import dev.calnolix.sdk.cubism.model.AuthorizedImageContent;
import dev.calnolix.sdk.cubism.model.Canvas;
import dev.calnolix.sdk.cubism.model.CubismMocExport;
import dev.calnolix.sdk.cubism.model.CubismMocExportSettings;
import dev.calnolix.sdk.cubism.model.CubismModel;
import dev.calnolix.sdk.cubism.model.CubismModelAccess;
import dev.calnolix.sdk.cubism.model.CubismRenderedPixels;
import dev.calnolix.sdk.cubism.model.Deformer;
import dev.calnolix.sdk.cubism.model.DeformerRename;
import dev.calnolix.sdk.cubism.model.Deformers;
import dev.calnolix.sdk.cubism.model.Drawable;
import dev.calnolix.sdk.cubism.model.Drawables;
import dev.calnolix.sdk.cubism.model.ModelEditLevel;
import dev.calnolix.sdk.cubism.model.ModelImageBinding;
import dev.calnolix.sdk.cubism.model.ModelImageGroup;
import dev.calnolix.sdk.cubism.model.ModelNamingIndex;
import dev.calnolix.sdk.cubism.model.ModelTextures;
import dev.calnolix.sdk.cubism.model.OrdinaryKeyformWriteSupport;
import dev.calnolix.sdk.cubism.model.Parameter;
import dev.calnolix.sdk.cubism.model.ParameterBindingBatch;
import dev.calnolix.sdk.cubism.model.ParameterBindingPoint;
import dev.calnolix.sdk.cubism.model.ParameterBindingTarget;
import dev.calnolix.sdk.cubism.model.ParameterBindingTargetType;
import dev.calnolix.sdk.cubism.model.ParameterBindings;
import dev.calnolix.sdk.cubism.model.ParameterDefinition;
import dev.calnolix.sdk.cubism.model.ParameterGroups;
import dev.calnolix.sdk.cubism.model.ParameterInterpolation;
import dev.calnolix.sdk.cubism.model.ParameterType;
import dev.calnolix.sdk.cubism.model.Parameters;
import dev.calnolix.sdk.cubism.model.Part;
import dev.calnolix.sdk.cubism.model.PartId;
import dev.calnolix.sdk.cubism.model.Parts;
import dev.calnolix.sdk.cubism.model.Point2;
import dev.calnolix.sdk.cubism.model.RawTexture;
import dev.calnolix.sdk.cubism.model.RotationAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.RotationDeformer;
import dev.calnolix.sdk.cubism.model.RotationDeformerForm;
import dev.calnolix.sdk.cubism.model.RotationDeformers;
import dev.calnolix.sdk.cubism.model.RotationKeyformForm;
import dev.calnolix.sdk.cubism.model.TexturePixels;
import dev.calnolix.sdk.cubism.model.TextureRelationsSnapshot;
import dev.calnolix.sdk.cubism.model.TextureSourceQuery;
import dev.calnolix.sdk.cubism.model.TextureSourcesSnapshot;
import dev.calnolix.sdk.cubism.model.WarpAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.WarpDeformer;
import dev.calnolix.sdk.cubism.model.WarpDeformers;
import dev.calnolix.sdk.cubism.model.WarpGrid;
import dev.calnolix.sdk.cubism.model.WarpKeyformPositions;
import dev.calnolix.sdk.cubism.model.WarpMorphSnapshot;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * The SDK model of the active modeling document over the editor-model slice: each model handed
 * out is bound to one model generation, and every call first checks that generation is still the
 * active one, so a model replaced or closed since is refused as stale. Reads and writes go to the
 * editor access classes of this package; stored writes join the caller's authoring transaction.
 * What the slice names no verified member for answers with {@link UnsupportedOperationException}
 * giving the reason.
 * Served only on reviewed host builds: anywhere else the access is unavailable.
 */
public final class EditorCubismModelAccess implements CubismModelAccess {
    /**
     * The writer id in every authoring binding built here; the coordinator receives it together
     * with the model identity and generation.
     */
    static final String WRITER_ID = "cubism.model";
    /**
     * Aliases this class calls directly: the refresh after Undo or Redo, host Undo creation and
     * registration, the calculated-mesh check and re-parenting. All other reads go through the
     * editor access classes.
     */
    private static final String APP_INSTANCE = "cubism.editor-model.app-controller.instance";
    private static final String COMPLETE_PACK = "cubism.editor-model.app-controller.complete-pack";
    private static final String REPAINT_CANVAS = "cubism.editor-model.complete-pack.repaint-canvas";
    private static final String UPDATE_INSTANCES = "cubism.editor-model.model-source.update-instances";
    private static final String UU_UNDO_INSTANCE = "cubism.editor-model.uu-undo.instance";
    private static final String UU_UNDO_CREATE = "cubism.editor-model.uu-undo.local-simple-create";
    private static final String UNDO_ADD = "cubism.editor-model.undo.add";
    private static final String MODEL_GET_OBJECT = "cubism.editor-model.model.get-object";
    private static final String ART_MESH_CLASS = "cubism.editor-model.art-mesh.class";
    private static final String ART_MESH_SOURCE = "cubism.editor-model.art-mesh.source";
    private static final String SOURCE_ID = "cubism.editor-model.parameter-controllable-source.id";
    private static final String SOURCE_GUID = "cubism.editor-model.parameter-controllable-source.guid";
    private static final String DEFORMER_GUID_COMPANION = "cubism.editor-model.deformer-guid.companion";
    private static final String DEFORMER_GUID_ROOT = "cubism.editor-model.deformer-guid.root";
    private static final String SOURCE_HANDLER = "cubism.editor-model.parameter-controllable-source.handler";
    private static final String CHANGE_TARGET =
            "cubism.editor-model.parameter-controllable-handler.change-target-deformer-guid";
    private static final String UNDO_LISTENER = "cubism.editor-model.undo-listener.class";
    private static final String UNDO_ADD_LISTENER = "cubism.editor-model.undo.add-listener";
    /**
     * Refresh requirements of every stored keyform write: rebuild the model instances, repaint the
     * canvas and mark the document dirty. Art mesh re-parenting asks for MARK_DIRTY alone and
     * refreshes through its own apply step and Undo listener.
     */
    private static final Set<EditorRefreshRequirement> STORED_WRITE_REFRESH = EnumSet.of(
            EditorRefreshRequirement.MODEL_INSTANCES, EditorRefreshRequirement.CANVAS,
            EditorRefreshRequirement.MARK_DIRTY);

    /**
     * Reason texts for unserved members; each becomes the end of the UnsupportedOperationException
     * message.
     */
    private static final String DEFORMER_LIST = "the verified members reach only the deformers above the art"
            + " meshes, not every deformer, and no class tells a Warp from a Rotation";
    private static final String PART_TREE = "the slice names the root part and a part's children but no part id,"
            + " name, visibility or lock";
    private static final String CLIP_MASKS = "clip masks are named in the read-only clip-mask slice, which this"
            + " host connection does not hold";
    private static final String CLIP_MASK_WRITE = "the read-only clip-mask slice names no setter";
    private static final String DEFAULT_FORM = "the verified keyform writers never write the default keyform it"
            + " replaces";
    private static final String TEXTURE_LIBRARY = "the texture library's access is not built until its library,"
            + " relation and raw-image PSD helpers are";
    private static final String LOCK = "the slice names only the lock in the hierarchy, not an object's own lock"
            + " or a lock setter";

    private final VerifiedMemberResolver resolver;
    /**
     * Run once per active() on the host thread. It supplies the document, source and model
     * together with the identity and generation they belong to.
     */
    private final Supplier<BoundModel> activeModel;
    /**
     * Confirms that a bound identity and model are still the active ones; every host-thread step
     * here calls it before it touches host objects.
     */
    private final EditorParameterCombinedAccess.ModelGuard modelGuard;
    private final EditorAuthoringTransactionCoordinator coordinator;
    /**
     * Present only when the connection holds the clip-mask slice; otherwise art mesh mask reads
     * are refused as unserved.
     */
    private final Optional<EditorClipMaskReadAccess> clipMasks;

    /** @param clipMasks the clip-mask slice's resolver, when the host connection holds one */
    EditorCubismModelAccess(VerifiedMemberResolver resolver, Supplier<BoundModel> activeModel,
            EditorParameterCombinedAccess.ModelGuard modelGuard, EditorAuthoringTransactionCoordinator coordinator,
            Optional<VerifiedMemberResolver> clipMasks) {
        this.resolver = Objects.requireNonNull(resolver, "resolver");
        this.activeModel = Objects.requireNonNull(activeModel, "activeModel");
        this.modelGuard = Objects.requireNonNull(modelGuard, "modelGuard");
        this.coordinator = Objects.requireNonNull(coordinator, "coordinator");
        this.clipMasks = clipMasks.map(EditorClipMaskReadAccess::new);
    }

    /**
     * @throws CubismEditorApiUnavailableException when the host build is not a reviewed one
     * @throws IllegalStateException when the active document is not a modeling document with a model
     */
    @Override
    public CubismModel active() {
        // The reviewed-build check runs before any dispatch, so an unreviewed host never has its
        // active model read.
        if (!EditorReviewedGeneration.admits(resolver)) {
            throw new CubismEditorApiUnavailableException("The editor model is served on reviewed Cubism builds only.");
        }
        // The model is bound once here. A later document switch does not move this EditorModel;
        // its calls then fail the guard instead.
        return new EditorModel(EditorHostThread.dispatch("active Cubism model", activeModel));
    }

    @Override
    public boolean isAvailable() {
        // The same gate as active(), without a trip to the host thread.
        return EditorReviewedGeneration.admits(resolver);
    }

    private static UnsupportedOperationException unserved(String member) {
        return unserved(member, "the editor-model slice names no host member for it");
    }

    /**
     * Builds the refusal message; unserved("Model canvas") reads: Model canvas is not served: the
     * editor-model slice names no host member for it.
     */
    private static UnsupportedOperationException unserved(String member, String reason) {
        return new UnsupportedOperationException(member + " is not served: " + reason + ".");
    }

    /**
     * The form of the one cell whose coordinates are every axis default.
     *
     * @param cells each cell's coordinates (parameter GUID to key) with its form GUID
     * @throws IllegalStateException when no cell, or cells with different forms, sit at the defaults
     */
    static String defaultFormGuid(String label, Map<String, Float> defaults,
            List<Map.Entry<Map<String, Float>, String>> cells) {
        // A cell matches only when its whole coordinate map equals the defaults map, so a cell
        // that lacks an axis never matches. With defaults {P=0} and cells {P=0}→F1 and {P=1}→F2
        // the result is F1. Two cells at the defaults with F1 and F3 throw; F1 twice still gives
        // F1.
        List<String> found = cells.stream().filter(cell -> cell.getKey().equals(defaults))
                .map(Map.Entry::getValue).distinct().toList();
        if (found.size() != 1) {
            throw new IllegalStateException(label + " has no single default keyform.");
        }
        return found.get(0);
    }

    /** One model generation and the services over it. */
    final class EditorModel implements CubismModel {
        /**
         * The host document, source and model, with the identity and generation they were found
         * under; fixed for this view's life.
         */
        private final BoundModel bound;

        EditorModel(BoundModel bound) {
            this.bound = Objects.requireNonNull(bound, "bound");
        }

        /** Runs the read or write on the editor's UI thread once the model is checked current. */
        private <T> T onModel(String label, Supplier<T> work) {
            // The guard and the work run back to back inside one dispatched task, so the work
            // never starts on a model the guard has not just accepted.
            return EditorHostThread.dispatch(label, () -> {
                modelGuard.requireCurrent(bound.identity(), bound.model());
                return work.get();
            });
        }

        private void requireCurrent() {
            // Used by accessors that hand out views, so a stale model fails as soon as the view is
            // asked for, not only on its first read.
            onModel("Cubism model check", () -> null);
        }

        private EditorAuthoringTransactionCoordinator.Binding authoringBinding() {
            // Made inside onModel, so no binding is ever made for a stale model. It pairs
            // WRITER_ID, the identity and the generation with the native document, source and
            // model the transaction host receives.
            return onModel("Cubism model authoring binding", () -> new EditorAuthoringTransactionCoordinator.Binding(
                    WRITER_ID, bound.identity(), bound.generation(),
                    new VerifiedEditorAuthoringTransactionHost.NativeBinding(bound.identity(), bound.generation(),
                            bound.document(), bound.source(), bound.model())));
        }

        private void requireTransaction() {
            // Passed to the keyform access classes as their precondition: a stored write with no
            // ambient authoring scope fails before it touches the host.
            if (!coordinator.ambientScopeActive()) {
                throw new IllegalStateException("Stored keyform writes run inside an authoring transaction.");
            }
        }

        /**
         * Joins one stored write to the ambient authoring transaction. Its host Undo entry applies
         * the write again on redo and runs its recovery on undo.
         */
        private void write(String kind, String objectId, String property, String label, Runnable apply,
                BooleanSupplier applied, Runnable recovery, BooleanSupplier recovered) {
            // The binding is taken first, on the host thread and under the guard. For kind warp,
            // property opacity and object W1, the contribution key is cubism.warp.opacity and its
            // target is the model identity followed by :warp:W1.
            EditorAuthoringTransactionCoordinator.Binding binding = authoringBinding();
            coordinator.mutate(binding, new EditorUndoContribution("cubism." + kind + "." + property,
                    binding.modelIdentity() + ":" + kind + ":" + objectId, label, (edit, undoLabel) -> {
                        // The host Undo is created from the static undo instance with the label
                        // and two functional proxies, for argument positions 2 and 3 of the
                        // creation member. Each proxy runs its step and then refresh, so the
                        // canvas shows the resulting state.
                        Object undo = resolver.invoke(UU_UNDO_CREATE, resolver.readStaticField(UU_UNDO_INSTANCE),
                                undoLabel, Boolean.FALSE,
                                resolver.createFunctionalArgumentProxy(UU_UNDO_CREATE, 2, values -> {
                                    apply.run();
                                    refresh();
                                    return null;
                                }),
                                resolver.createFunctionalArgumentProxy(UU_UNDO_CREATE, 3, values -> {
                                    recovery.run();
                                    refresh();
                                    return null;
                                }),
                                null);
                        // The created Undo is added to the caller's host edit, and
                        // requireUndoAccepted checks the add result against the undo label.
                        EditorAuthoringWrite.requireUndoAccepted(resolver.invoke(UNDO_ADD, edit, undo, Boolean.TRUE),
                                undoLabel);
                    }, apply, applied, recovery, recovered, STORED_WRITE_REFRESH));
        }

        /** Rebuilds the model instances and repaints the canvas after a host Undo or Redo. */
        private void refresh() {
            // Instances are rebuilt before the repaint, so the canvas draws the updated model.
            // Without an app controller or complete pack, only the rebuild happens.
            resolver.invoke(UPDATE_INSTANCES, bound.source());
            Object app = resolver.invokeStatic(APP_INSTANCE);
            Object pack = app == null ? null : resolver.invoke(COMPLETE_PACK, app);
            if (pack != null) {
                resolver.invoke(REPAINT_CANVAS, pack, Boolean.TRUE);
            }
        }

        private Supplier<Object> artMeshSource(ArtMeshId id) {
            // Checks the guard on every get but does not dispatch, so each call must already run
            // on the host thread.
            return () -> {
                modelGuard.requireCurrent(bound.identity(), bound.model());
                return EditorObjectReadCore.artMeshSource(resolver, bound.source(), id.value());
            };
        }

        private Supplier<Object> deformerSource(DeformerId id) {
            return () -> {
                modelGuard.requireCurrent(bound.identity(), bound.model());
                return EditorObjectReadCore.deformerSource(resolver, bound.source(), id.value());
            };
        }

        /**
         * The live value of a grid axis's parameter, which must be one of the axis keys: the
         * current keyform is the one the live parameter values sit on.
         */
        private float liveKey(String objectId, ParameterId parameter, List<Float> keys) {
            // The live value must equal one of the keys exactly. With keys [-30, 0, 30], a live
            // value of 0 selects the 0 column, while 12.5 throws because no keyform sits there.
            float value = EditorObjectReadCore.parameterValue(resolver,
                    EditorObjectReadCore.parameter(resolver, bound.source(), bound.model(), parameter.value()));
            if (!keys.contains(value)) {
                throw new IllegalStateException("The parameter " + parameter.value() + " sits between the keys of "
                        + objectId + ", on no keyform.");
            }
            return value;
        }

        /** The GUID the host's target change takes for the deformer found at target; the root's for none. */
        private Object targetGuid(Object target) {
            // With no target, the root GUID is read from the deformer-GUID companion's static
            // field instead of from a source.
            return target == null
                    ? resolver.invoke(DEFORMER_GUID_ROOT, resolver.readStaticField(DEFORMER_GUID_COMPANION))
                    : resolver.invoke(SOURCE_GUID, target);
        }

        @Override
        public ModelId id() {
            requireCurrent();
            return new ModelId(bound.modelId());
        }

        @Override
        public Canvas canvas() {
            // Refused at once, without a host call or a model check.
            throw unserved("Model canvas");
        }

        @Override
        public Drawables drawables() {
            requireCurrent();
            return new EditorDrawables();
        }

        @Override
        public Deformers deformers() {
            // The model is checked once here; the returned find still checks again on each lookup.
            requireCurrent();
            return new Deformers() {
                @Override
                public List<Deformer> all() {
                    throw unserved("The deformer list", DEFORMER_LIST);
                }

                /** A deformer of unknown kind: its keyform reads and writes are those of its kind's view. */
                @Override
                public Deformer find(DeformerId id) {
                    // Passes a null kind, so this untyped view falls back to the interface's
                    // default keyform-write support.
                    return new EditorDeformer(id, findDeformer(id), null);
                }

                @Override
                public RotationDeformer createRotation(String name, Part part, int index) {
                    throw unserved("Rotation deformer creation");
                }

                @Override
                public WarpDeformer createWarp(String name, Part part, int index, int rows, int columns) {
                    throw unserved("Warp deformer creation");
                }

                @Override
                public WarpDeformer createWarp(String name, Part part, int index, Optional<DeformerId> parent,
                        WarpGrid grid) {
                    throw unserved("Warp deformer creation");
                }
            };
        }

        @Override
        public WarpDeformers warpDeformers() {
            requireCurrent();
            return new WarpDeformers() {
                @Override
                public List<WarpDeformer> all() {
                    throw unserved("The Warp deformer list", DEFORMER_LIST);
                }

                /** The id is not checked to name a Warp; reads of another kind fail when made. */
                @Override
                public WarpDeformer find(DeformerId id) {
                    return new EditorWarp(id, findDeformer(id));
                }
            };
        }

        @Override
        public RotationDeformers rotationDeformers() {
            requireCurrent();
            return new RotationDeformers() {
                @Override
                public List<RotationDeformer> all() {
                    throw unserved("The Rotation deformer list", DEFORMER_LIST);
                }

                /** The id is not checked to name a Rotation; reads of another kind fail when made. */
                @Override
                public RotationDeformer find(DeformerId id) {
                    return new EditorRotation(id, findDeformer(id));
                }
            };
        }

        /** The source of a deformer found among those above the art meshes. */
        private Object findDeformer(DeformerId id) {
            // A null id fails on the caller's thread, before any dispatch.
            Objects.requireNonNull(id, "id");
            return onModel("Cubism deformer lookup", () -> {
                // Read authorization is checked again on every lookup, inside the host task.
                EditorObjectReadCore.requireReadAuthorized(resolver);
                return deformerSource(id).get();
            });
        }

        @Override
        public Parts parts() {
            throw unserved("The part tree", PART_TREE);
        }

        @Override
        public Parameters parameters() {
            requireCurrent();
            return new EditorParameters();
        }

        @Override
        public ParameterGroups parameterGroups() {
            // Refused without a model check, like the other unserved model-level members.
            throw unserved("The parameter tree");
        }

        /**
         * Registration, binding, texture inputs and atlas page appends, over the access classes
         * the texture library's access builds; the library lists and writes and the relations
         * wait for its library, relation and raw-image PSD helpers.
         */
        @Override
        public ModelTextures textures() {
            // The access classes are built on each call and given the identity, source and model
            // captured below, so the returned textures object stays tied to this generation.
            requireCurrent();
            EditorTextureRegistrationBindingAccess images = new EditorTextureRegistrationBindingAccess(resolver,
                    modelGuard, coordinator, this::authoringBinding);
            // Atlas appends write through a writer backed by the coordinator, and learn of texture
            // inputs through the registration access's observeTextureInput.
            EditorTextureAtlasAppendAccess atlases = new EditorTextureAtlasAppendAccess(resolver, modelGuard,
                    new CoordinatorAuthoringWriter(coordinator, resolver, this::authoringBinding),
                    images::observeTextureInput);
            String identity = bound.identity();
            Object source = bound.source();
            Object model = bound.model();
            return new ModelTextures() {
                @Override
                public List<RawTexture> rawImages() {
                    throw unserved("The raw image list", TEXTURE_LIBRARY);
                }

                @Override
                public List<ModelImageGroup> modelImageGroups() {
                    throw unserved("The model image groups", TEXTURE_LIBRARY);
                }

                @Override
                public List<AtlasTexture> textureAtlases() {
                    throw unserved("The texture atlas list", TEXTURE_LIBRARY);
                }

                @Override
                public TextureRelationsSnapshot relations() {
                    throw unserved("The texture relations", TEXTURE_LIBRARY);
                }

                @Override
                public TextureSourcesSnapshot sources(TextureSourceQuery query) {
                    throw unserved("The texture sources", TEXTURE_LIBRARY);
                }

                @Override
                public void addModelImageGroup(String name) {
                    throw unserved("Model image group creation", TEXTURE_LIBRARY);
                }

                @Override
                public void removeModelImage(ModelImageId id) {
                    throw unserved("Model image removal", TEXTURE_LIBRARY);
                }

                @Override
                public void removeRawImage(RawImageId id) {
                    throw unserved("Raw image removal", TEXTURE_LIBRARY);
                }

                @Override
                public TextureAtlasId addTextureAtlas(String name, int widthPixels, int heightPixels) {
                    throw unserved("Texture atlas creation", TEXTURE_LIBRARY);
                }

                @Override
                public void removeTextureAtlas(TextureAtlasId id) {
                    throw unserved("Texture atlas removal", TEXTURE_LIBRARY);
                }

                @Override
                public boolean supportsAppendTextureAtlasPages() {
                    // Delegates with the captured identity and model; the atlas access received
                    // the model guard when it was built.
                    return atlases.supportsAppendTextureAtlasPages(identity, model);
                }

                @Override
                public List<TextureAtlasId> appendTextureAtlasPages(AtlasPageAppendPlan plan) {
                    return atlases.appendTextureAtlasPages(identity, source, model, plan);
                }

                @Override
                public ModelImageBinding registerImageAndBind(AuthorizedImageContent image, ArtMeshId target) {
                    // Registration and binding receive the same captured identity, source and
                    // model as the atlas calls.
                    return images.registerImageAndBind(identity, source, model, image, target);
                }

                @Override
                public ModelImageBinding bindModelImage(ModelImageId image, ArtMeshId target) {
                    return images.bindModelImage(identity, source, model, image, target);
                }

                @Override
                public Optional<ArtMeshTextureInput> textureInput(ArtMeshId target) {
                    return images.textureInput(identity, source, model, target);
                }
            };
        }

        @Override
        public ParameterBindings parameterBindings(ParameterId parameterId) {
            // The parameter id is checked, and the model confirmed current, when the bindings view
            // is made rather than when it is used.
            Objects.requireNonNull(parameterId, "parameterId");
            requireCurrent();
            return new ParameterBindings() {
                @Override
                public void bind(ParameterBindingTarget target, List<ParameterBindingPoint> points) {
                    throw unserved("Parameter binding");
                }

                @Override
                public void bindValues(ParameterBindingTarget target, List<Float> keys) {
                    throw unserved("Parameter binding");
                }

                @Override
                public void setInterpolation(ParameterBindingTarget target, ParameterInterpolation interpolation) {
                    // A single interpolation goes through the batch path as a one-entry map.
                    setInterpolations(target, Map.of(parameterId, Objects.requireNonNull(interpolation,
                            "interpolation")));
                }
            };
        }

        @Override
        public ParameterBindingBatch parameterBindingBatch() {
            requireCurrent();
            // The batch is setInterpolations itself, bound to this model.
            return this::setInterpolations;
        }

        /** Interpolation is authored on ArtMesh bindings only; the writes form one host edit. */
        private void setInterpolations(ParameterBindingTarget target,
                Map<ParameterId, ParameterInterpolation> interpolations) {
            Objects.requireNonNull(target, "target");
            // Map.copyOf fixes the request at call time and fails on a null key or value before
            // anything touches the host.
            Map<ParameterId, ParameterInterpolation> requested = Map.copyOf(interpolations);
            if (target.type() != ParameterBindingTargetType.ART_MESH) {
                throw new UnsupportedOperationException("Interpolation is authored on ArtMesh bindings only.");
            }
            ArtMeshId id = new ArtMeshId(target.objectId());
            // The binding is made once, outside onModel because authoringBinding dispatches by
            // itself; the same binding serves both the writer and writeMany.
            EditorAuthoringTransactionCoordinator.Binding binding = authoringBinding();
            EditorParameterInterpolationAccess access = new EditorParameterInterpolationAccess(resolver,
                    new CoordinatorAuthoringWriter(coordinator, resolver, () -> binding));
            onModel("ArtMesh parameter interpolation", () -> {
                EditorObjectReadCore.requireReadAuthorized(resolver);
                Object source = artMeshSource(id).get();
                // Every parameter id is resolved to its host GUID object before writeMany runs, so
                // a failed lookup stops the call before any write.
                Map<Object, ParameterInterpolation> byGuid = new LinkedHashMap<>();
                requested.forEach((parameter, interpolation) -> byGuid.put(EditorObjectReadCore.parameterGuid(
                        resolver, EditorObjectReadCore.parameter(resolver, bound.source(), bound.model(),
                                parameter.value())), interpolation));
                // writeMany receives the guard as a runnable, together with the coordinator and
                // the binding made above.
                access.writeMany(source, bound.source(), id, byGuid,
                        () -> modelGuard.requireCurrent(bound.identity(), bound.model()), coordinator, binding);
                return null;
            });
        }

        @Override
        public ModelNamingIndex namingIndex() {
            throw unserved("The naming index");
        }

        @Override
        public void renameDeformers(List<DeformerRename> renames) {
            throw unserved("Deformer renaming");
        }

        @Override
        public ModelEditLevel editLevel() {
            throw unserved("The model edit level");
        }

        @Override
        public boolean defaultKeyformLocked() {
            throw unserved("The default keyform lock");
        }

        @Override
        public void update() {
            throw unserved("Model re-evaluation", "it follows parameter value writes, for which the"
                    + " editor-model slice names no host member");
        }

        @Override
        public CubismRenderedPixels renderPixels(int width, int height) {
            // Not wrapped in onModel here; the render access is built with the guard and given the
            // bound identity, source and model.
            return new EditorRenderPixelsAccess(resolver, modelGuard)
                    .renderPixels(bound.identity(), bound.source(), bound.model(), width, height);
        }

        @Override
        public CubismMocExport exportMoc(CubismMocExportSettings settings) {
            // The same pattern as rendering: the export access gets the guard and the bound
            // objects.
            return new EditorMocExportAccess(resolver, modelGuard)
                    .exportMoc(bound.identity(), bound.source(), bound.model(), settings);
        }

        @Override
        public void replaceArtMeshClipMasks(List<ClipMaskReplacement> replacements) {
            throw unserved("Clip mask replacement", CLIP_MASK_WRITE);
        }

        /** The art meshes of the model. */
        private final class EditorDrawables implements Drawables {
            @Override
            public List<Drawable> all() {
                return onModel("Cubism art mesh list", () -> {
                    EditorObjectReadCore.requireReadAuthorized(resolver);
                    // Each art mesh source becomes a view whose id is read from that source, in
                    // the order artMeshSources returns them.
                    return EditorObjectReadCore.artMeshSources(resolver, bound.source()).stream()
                            .<Drawable>map(source -> new EditorDrawable(
                                    new ArtMeshId(EditorObjectReadCore.objectId(resolver, source)), source))
                            .toList();
                });
            }

            @Override
            public Drawable find(ArtMeshId id) {
                Objects.requireNonNull(id, "id");
                return onModel("Cubism art mesh lookup", () -> {
                    EditorObjectReadCore.requireReadAuthorized(resolver);
                    // The source is looked up now and fixed in the view; later reads throw if the
                    // id has come to name another object.
                    return new EditorDrawable(id, artMeshSource(id).get());
                });
            }

            @Override
            public Drawable create(String name, Part part, int index, ArtMeshGeometry geometry) {
                throw unserved("ArtMesh creation");
            }

            @Override
            public Drawable createWithSourceGeometry(String name, Part part, int index,
                    ArtMeshGeometry sourceGeometry, List<Point2> defaultPositions) {
                throw unserved("ArtMesh creation");
            }

            @Override
            public List<Drawable> createManyWithSourceGeometry(List<SourceGeometryRequest> requests) {
                throw unserved("ArtMesh creation");
            }

            @Override
            public ArtMeshSourceTriangulation previewSourceTriangulation(ArtMeshGeometry sourceGeometry) {
                // The triangulation preview needs only a current model, not read authorization or
                // a particular mesh.
                return onModel("ArtMesh source triangulation",
                        () -> new EditorSourceTriangulationAccess(resolver).preview(sourceGeometry));
            }
        }

        /** One art mesh, found at one source object; a replaced source reads as stale. */
        private final class EditorDrawable implements Drawable, EditorNativeObjectRef {
            /**
             * The id asked for and the host source it resolved to at lookup; the staleness and
             * equality checks compare the source by reference.
             */
            private final ArtMeshId id;
            private final Object source;

            private EditorDrawable(ArtMeshId id, Object source) {
                this.id = id;
                this.source = source;
            }

            @Override
            public Object nativeSource() {
                return source;
            }

            /** The source this mesh was found at, still the current one for its id. */
            private Object current() {
                // Resolves the id again and compares by reference. If the host has since put a new
                // object under the id, the old view throws instead of reading it.
                if (artMeshSource(id).get() != source) {
                    throw new IllegalStateException("The art mesh " + id.value() + " was replaced.");
                }
                return source;
            }

            private <T> T read(String label, Supplier<T> work) {
                // The order is guard, read authorization, staleness check, then the work, all
                // inside one host task.
                return onModel(label, () -> {
                    EditorObjectReadCore.requireReadAuthorized(resolver);
                    current();
                    return work.get();
                });
            }

            @Override
            public ArtMeshId id() {
                return id;
            }

            @Override
            public String name() {
                throw unserved("The ArtMesh name");
            }

            @Override
            public String guid() {
                // GUID reads go through the same guarded, staleness-checked read as every other
                // mesh property.
                return read("ArtMesh GUID", () -> EditorObjectReadCore.artMeshGuid(resolver, source));
            }

            @Override
            public Optional<DeformerId> parentDeformerId() {
                // A null parent id from the host becomes empty.
                return read("ArtMesh parent deformer", () -> Optional.ofNullable(
                        EditorObjectReadCore.parentDeformerId(resolver, source)).map(DeformerId::new));
            }

            @Override
            public Optional<PartId> parentPartId() {
                throw unserved("The ArtMesh part", PART_TREE);
            }

            @Override
            public boolean visible() {
                throw unserved("ArtMesh visibility");
            }

            @Override
            public void setVisible(boolean visible) {
                throw unserved("ArtMesh visibility");
            }

            @Override
            public boolean culling() {
                throw unserved("ArtMesh culling");
            }

            @Override
            public void setCulling(boolean culling) {
                throw unserved("ArtMesh culling");
            }

            @Override
            public boolean locked() {
                throw unserved("The ArtMesh lock", LOCK);
            }

            @Override
            public void setLocked(boolean locked) {
                throw unserved("The ArtMesh lock", LOCK);
            }

            /** The art meshes of the model named in this mesh's clip list, in list order. */
            @Override
            public List<ArtMeshId> maskIds() {
                // The clip-mask slice is checked before dispatch, so a missing or unauthorized
                // slice fails without a trip to the host thread.
                EditorClipMaskReadAccess masks = clipMasks();
                return read("ArtMesh clip masks", () -> {
                    // Maps every art mesh's GUID to its id, then translates this mesh's clip list
                    // through that map in list order; a GUID that matches no mesh throws.
                    Map<String, ArtMeshId> meshes = new HashMap<>();
                    for (Object mesh : EditorObjectReadCore.artMeshSources(resolver, bound.source())) {
                        meshes.put(masks.guid(mesh), new ArtMeshId(EditorObjectReadCore.objectId(resolver, mesh)));
                    }
                    return masks.maskGuids(source).stream().map(guid -> Optional.ofNullable(meshes.get(guid))
                            .orElseThrow(() -> new IllegalStateException("The clip mask " + guid + " of "
                                    + id.value() + " is no art mesh of the model."))).toList();
                });
            }

            @Override
            public boolean invertedMask() {
                EditorClipMaskReadAccess masks = clipMasks();
                // Reads only this mesh's invert flag; the mask list is not read for it.
                return read("ArtMesh clip mask inversion", () -> masks.inverted(source));
            }

            private EditorClipMaskReadAccess clipMasks() {
                // A missing slice gives the unserved refusal; an unreviewed build or unverified
                // reads give the access's own UnsupportedOperationException.
                EditorClipMaskReadAccess masks = clipMasks.orElseThrow(() -> unserved("ArtMesh clip masks", CLIP_MASKS));
                masks.requireAuthorized();
                return masks;
            }

            /** The parameters of the mesh's keyform grid, in axis order. */
            @Override
            public List<ParameterId> getParameterBindings() {
                // Reads the whole authoring snapshot and keeps only each axis's parameter id.
                return authoringSnapshot().axes().stream()
                        .map(ArtMeshAuthoringSnapshot.Axis::parameterId).toList();
            }

            @Override
            public ArtMeshGeometry geometry() {
                // The source geometry of a fresh authoring snapshot, read again on each call.
                return authoringSnapshot().sourceGeometry();
            }

            @Override
            public void replaceGeometry(ArtMeshGeometry geometry) {
                throw unserved("ArtMesh geometry replacement", "the only editable-mesh write verified runs in the"
                        + " editor's mesh edit mode (AutoMesh), not on the stored mesh");
            }

            @Override
            public Optional<TexturePixels> texturePixels() {
                throw unserved("ArtMesh texture pixels", "the slice names an ArtMesh's texture input but no read of"
                        + " its pixels");
            }

            /**
             * Re-parents through the host's handler, as a deformer is; the parent snapshot checks
             * the change and, where the edit's Undo did not, puts back the parent and every form's
             * positions and draw order.
             */
            @Override
            public void setTargetDeformer(Optional<DeformerId> target) {
                Objects.requireNonNull(target, "target");
                // The binding is fixed before the read task, which resolves the target and
                // captures the parent snapshot ahead of the mutation.
                EditorAuthoringTransactionCoordinator.Binding binding = authoringBinding();
                read("ArtMesh parent change", () -> {
                    // An empty target leaves parent null, which targetGuid turns into the root
                    // GUID.
                    Object parent = target.map(parentId -> deformerSource(parentId).get()).orElse(null);
                    Object parentGuid = targetGuid(parent);
                    // Captured before the change, so the applied check and the recovery compare
                    // against the state as it was before it.
                    EditorArtMeshParentSnapshot before = new EditorArtMeshParentSnapshot(resolver, id, source);
                    coordinator.mutate(binding, new EditorUndoContribution("cubism.art-mesh.set-target-deformer",
                            binding.modelIdentity() + ":art-mesh:" + id.value(), "Change ArtMesh Target",
                            (edit, label) -> {
                                // The host handler makes the change and returns its Undo, which is
                                // added to the edit and checked. The registered listener then
                                // calls refresh whenever that Undo notifies it.
                                Object undo = resolver.invoke(CHANGE_TARGET, resolver.invoke(SOURCE_HANDLER, source),
                                        bound.model(), parentGuid, Boolean.FALSE);
                                EditorAuthoringWrite.requireUndoAccepted(
                                        resolver.invoke(UNDO_ADD, edit, undo, Boolean.TRUE), label);
                                resolver.invoke(UNDO_ADD_LISTENER, undo,
                                        resolver.createFunctionalProxy(UNDO_LISTENER, ignored -> {
                                            refresh();
                                            return null;
                                        }));
                            }, EditorModel.this::refresh, () -> before.applied(parent), () -> {
                                // Recovery is skipped when the coordinator reports this source's
                                // created target as already restored; otherwise the snapshot is
                                // put back and the model refreshed.
                                if (!coordinator.isCreatedTargetRestored(binding, source)) {
                                    before.restore();
                                    refresh();
                                }
                            }, () -> coordinator.isCreatedTargetRestored(binding, source) || before.restored(),
                            EnumSet.of(EditorRefreshRequirement.MARK_DIRTY)));
                    return null;
                });
            }

            /** Written as a stored keyform value, so the default keyform is refused as there. */
            @Override
            public void setDrawOrder(int drawOrder) {
                // Draw order only: opacity stays empty, so the current keyform's opacity is left
                // out of the write.
                setCurrentKeyform(Optional.of(drawOrder), Optional.empty());
            }

            /** Written as a stored keyform value, so the default keyform is refused as there. */
            @Override
            public void setOpacity(float opacity) {
                setCurrentKeyform(Optional.empty(), Optional.of(opacity));
            }

            private void setCurrentKeyform(Optional<Integer> drawOrder, Optional<Float> opacity) {
                read("ArtMesh current keyform write", () -> {
                    // The current keyform is the grid cell at the live parameter values. Each axis
                    // contributes its parameter's current value, which liveKey requires to be one
                    // of that axis's keys.
                    ArtMeshAuthoringSnapshot snapshot = new EditorArtMeshAuthoringReadAccess(resolver).read(id, source);
                    List<ArtMeshAuthoringSnapshot.Coordinate> coordinates = snapshot.axes().stream()
                            .map(axis -> new ArtMeshAuthoringSnapshot.Coordinate(axis.parameterGuid(),
                                    liveKey(id.value(), axis.parameterId(), axis.keys())))
                            .toList();
                    // select finds the cell at these coordinates; its form GUID, together with the
                    // snapshot just read, goes into the one-entry write.
                    String formGuid = EditorArtMeshKeyformAccess.select(snapshot, coordinates).formGuid();
                    EditorArtMeshKeyformAccess.writeValues(resolver, id, this::current, snapshot,
                            List.of(new ArtMeshKeyformValues(coordinates, formGuid, Optional.empty(), drawOrder,
                                    opacity)),
                            EditorModel.this::requireTransaction, writer());
                    return null;
                });
            }

            @Override
            public ArtMeshAuthoringSnapshot authoringSnapshot() {
                return read("ArtMesh authoring read",
                        () -> new EditorArtMeshAuthoringReadAccess(resolver).read(id, source));
            }

            /** The calculated mesh is the model's object for this id whose source is this mesh. */
            @Override
            public ArtMeshEvaluationSnapshot evaluationSnapshot() {
                return read("ArtMesh evaluation read", () -> {
                    // The calculated object is looked up in the model by the source's id. It must
                    // be an art mesh whose source is this very object; anything else throws
                    // instead of reading a mismatched mesh.
                    Object calculated = resolver.invoke(MODEL_GET_OBJECT, bound.model(),
                            resolver.invoke(SOURCE_ID, source));
                    if (!resolver.isInstance(ART_MESH_CLASS, calculated)
                            || resolver.invoke(ART_MESH_SOURCE, calculated) != source) {
                        throw new IllegalStateException("The calculated ArtMesh does not match " + id.value() + ".");
                    }
                    return new EditorArtMeshEvaluationReadAccess(resolver).read(id, source, calculated, bound.model());
                });
            }

            @Override
            public ArtMeshKeyform ordinaryKeyform(
                    List<ArtMeshAuthoringSnapshot.Coordinate> coordinates) {
                // The keyform view uses current for its staleness check and requireTransaction as
                // the precondition for its writes.
                return EditorArtMeshKeyformAccess.open(resolver, id, this::current, coordinates,
                        EditorModel.this::requireTransaction, writer());
            }

            @Override
            public ArtMeshMorphKeyform morphKeyform(String parameterGuid, float keyValue) {
                // morphKeyform opens with create false and createMorphKeyform with create true;
                // both go through openMorph.
                return openMorph(parameterGuid, keyValue, false);
            }

            @Override
            public ArtMeshMorphKeyform createMorphKeyform(String parameterGuid, float keyValue) {
                return openMorph(parameterGuid, keyValue, true);
            }

            /** Its writes join the caller's authoring transaction, as the Warp's morph keyforms do. */
            private ArtMeshMorphKeyform openMorph(String parameterGuid, float keyValue, boolean create) {
                // The binding is taken when the morph keyform is opened, so all later writes of
                // that view join the transaction under the generation current at that time.
                EditorAuthoringTransactionCoordinator.Binding binding = authoringBinding();
                return EditorArtMeshMorphAccess.open(resolver, id, this::current, bound.source(), bound.model(),
                        parameterGuid, keyValue, create, EditorModel.this::requireTransaction,
                        contribution -> coordinator.mutate(binding, contribution), EditorModel.this::refresh);
            }

            @Override
            public void setOrdinaryKeyformPositions(ArtMeshAuthoringSnapshot expected,
                    List<ArtMeshKeyformPositions> edits) {
                EditorArtMeshKeyformAccess.writeBatch(resolver, id, this::current, expected, edits,
                        EditorModel.this::requireTransaction, writer());
            }

            @Override
            public void setOrdinaryKeyformDrawOrders(ArtMeshAuthoringSnapshot expected,
                    List<ArtMeshKeyformDrawOrder> edits) {
                EditorArtMeshKeyformAccess.writeOrders(resolver, id, this::current, expected, edits,
                        EditorModel.this::requireTransaction, writer());
            }

            @Override
            public void setOrdinaryKeyforms(ArtMeshAuthoringSnapshot expected,
                    List<ArtMeshKeyformPositions> positions,
                    List<ArtMeshKeyformDrawOrder> drawOrders) {
                EditorArtMeshKeyformAccess.writeCombined(resolver, id, this::current, expected, positions,
                        drawOrders, EditorModel.this::requireTransaction, writer());
            }

            @Override
            public void setOrdinaryKeyformValues(ArtMeshAuthoringSnapshot expected,
                    List<ArtMeshKeyformValues> edits) {
                EditorArtMeshKeyformAccess.writeValues(resolver, id, this::current, expected, edits,
                        EditorModel.this::requireTransaction, writer());
            }

            @Override
            public OrdinaryKeyformWriteSupport ordinaryKeyformWriteSupport() {
                // Art mesh keyform write support, read again on each call.
                return EditorOrdinaryKeyformWriteSupport.read(resolver, EditorObjectReadCore.Kind.ART_MESH, true);
            }

            private EditorArtMeshKeyformAccess.Writer writer() {
                // Adapts the access class's writer to write(). The target argument is not used,
                // and every write is keyed as an art-mesh write of this id.
                return (target, property, label, apply, applied, recovery, recovered) ->
                        write("art-mesh", id.value(), property, label, apply, applied, recovery, recovered);
            }

            @Override
            public boolean equals(Object other) {
                // Two views are equal when they wrap the same host source object, whatever id they
                // were found under; hashCode follows the same identity.
                return other instanceof EditorDrawable drawable && drawable.source == source;
            }

            @Override
            public int hashCode() {
                return System.identityHashCode(source);
            }
        }

        /**
         * A deformer found at one source object; a replaced source reads as stale. The kind is
         * null when the deformer was found without one.
         */
        private class EditorDeformer implements Deformer, EditorNativeObjectRef {
            final DeformerId id;
            final Object source;
            /**
             * Null for a deformer found through deformers().find; WARP or ROTATION for the typed
             * views.
             */
            private final EditorObjectReadCore.Kind kind;

            EditorDeformer(DeformerId id, Object source, EditorObjectReadCore.Kind kind) {
                this.id = id;
                this.source = source;
                this.kind = kind;
            }

            @Override
            public Object nativeSource() {
                return source;
            }

            Object current() {
                // The same reference check as for art meshes: a new object under the id makes this
                // view stale.
                if (deformerSource(id).get() != source) {
                    throw new IllegalStateException("The deformer " + id.value() + " was replaced.");
                }
                return source;
            }

            <T> T read(String label, Supplier<T> work) {
                return onModel(label, () -> {
                    EditorObjectReadCore.requireReadAuthorized(resolver);
                    current();
                    return work.get();
                });
            }

            /** The stored state a parent change must leave as it was when it is undone. */
            Object storedAuthoring() {
                // For the untyped view, the stored state is the parent deformer id; the Warp and
                // Rotation views return their whole authoring snapshot instead.
                current();
                return EditorObjectReadCore.parentDeformerId(resolver, source);
            }

            @Override
            public DeformerId id() {
                return id;
            }

            @Override
            public Optional<DeformerId> parentDeformerId() {
                // A null parent id from the host becomes empty.
                return read("Deformer parent", () -> Optional.ofNullable(
                        EditorObjectReadCore.parentDeformerId(resolver, source)).map(DeformerId::new));
            }

            @Override
            public Optional<PartId> parentPartId() {
                throw unserved("The deformer part", PART_TREE);
            }

            @Override
            public boolean visible() {
                throw unserved("Deformer visibility");
            }

            @Override
            public void setVisible(boolean visible) {
                throw unserved("Deformer visibility");
            }

            @Override
            public boolean locked() {
                throw unserved("The deformer lock", LOCK);
            }

            @Override
            public void setLocked(boolean locked) {
                throw unserved("The deformer lock", LOCK);
            }

            /**
             * Re-parents through the host's handler; the new parent is found like any deformer,
             * empty moves the deformer to the root.
             */
            @Override
            public void setTargetDeformer(Optional<DeformerId> target) {
                Objects.requireNonNull(target, "target");
                // As with art meshes, the binding is fixed before the read task resolves the new
                // parent.
                EditorAuthoringTransactionCoordinator.Binding binding = authoringBinding();
                read("Deformer parent change", () -> {
                    Object parent = target.map(parentId -> deformerSource(parentId).get()).orElse(null);
                    // EditorDeformerParentEditAccess receives storedAuthoring as the stored-state
                    // reader and refresh as the model refresh, along with the target GUID and the
                    // parent object.
                    EditorDeformerParentEditAccess.change(resolver, coordinator, binding, bound.model(), source,
                            id.value(), targetGuid(parent), parent, this::storedAuthoring, EditorModel.this::refresh);
                    return null;
                });
            }

            @Override
            public void setOpacity(float opacity) {
                throw unserved("The deformer opacity", "the slice verifies deformer form opacity on Warp forms only,"
                        + " written through warpDeformers()");
            }

            @Override
            public OrdinaryKeyformWriteSupport ordinaryKeyformWriteSupport() {
                // Only the Warp and Rotation views read real support; the untyped view takes the
                // interface default.
                if (kind != EditorObjectReadCore.Kind.WARP && kind != EditorObjectReadCore.Kind.ROTATION) {
                    return Deformer.super.ordinaryKeyformWriteSupport();
                }
                return EditorOrdinaryKeyformWriteSupport.read(resolver, kind, true);
            }

            void write(String property, String label, Runnable apply, BooleanSupplier applied, Runnable recovery,
                    BooleanSupplier recovered) {
                // The kind becomes part of the contribution key: Warp views key their writes as
                // warp, Rotation views as rotation.
                EditorModel.this.write(kind == EditorObjectReadCore.Kind.WARP ? "warp" : "rotation", id.value(),
                        property, label, apply, applied, recovery, recovered);
            }

            @Override
            public boolean equals(Object other) {
                return other instanceof EditorDeformer deformer && deformer.source == source;
            }

            @Override
            public int hashCode() {
                return System.identityHashCode(source);
            }
        }

        private final class EditorWarp extends EditorDeformer implements WarpDeformer {
            private EditorWarp(DeformerId id, Object source) {
                super(id, source, EditorObjectReadCore.Kind.WARP);
            }

            @Override
            Object storedAuthoring() {
                // Returns the whole Warp authoring snapshot, after the staleness check.
                current();
                return new EditorWarpAuthoringReadAccess(resolver).read(id, source);
            }

            /** The grid of the default keyform. */
            @Override
            public WarpGrid grid() {
                WarpAuthoringSnapshot snapshot = authoringSnapshot();
                // Builds the axis defaults and each cell's coordinates as GUID-keyed maps for
                // defaultFormGuid; a repeated GUID within the axes or within one cell makes toMap
                // throw IllegalStateException.
                String guid = defaultFormGuid("The Warp " + id.value(), snapshot.axes().stream().collect(
                        Collectors.toMap(WarpAuthoringSnapshot.Axis::parameterGuid,
                                WarpAuthoringSnapshot.Axis::defaultValue)),
                        snapshot.cells().stream().map(cell -> Map.entry(cell.coordinates().stream().collect(
                                Collectors.toMap(WarpAuthoringSnapshot.Coordinate::parameterGuid,
                                        WarpAuthoringSnapshot.Coordinate::value)), cell.formGuid())).toList());
                // The default form's control points are combined with the snapshot's rows, columns
                // and quad transform; a form GUID missing from the forms list throws.
                return snapshot.forms().stream().filter(form -> form.formGuid().equals(guid)).findFirst()
                        .map(form -> new WarpGrid(snapshot.rows(), snapshot.columns(), snapshot.quadTransform(),
                                form.controlPoints()))
                        .orElseThrow(() -> new IllegalStateException("The Warp " + id.value()
                                + " has no form " + guid + "."));
            }

            /**
             * Writes the opacity of the current keyform as a stored keyform value, so the default
             * keyform and forms shared by several cells are refused as there.
             */
            @Override
            public void setOpacity(float opacity) {
                read("Warp current keyform opacity", () -> {
                    // Reads a fresh snapshot inside the task and builds the current cell from live
                    // parameter values, as the art mesh draw-order and opacity writes do.
                    WarpAuthoringSnapshot snapshot = new EditorWarpAuthoringReadAccess(resolver).read(id, source);
                    EditorWarpKeyformAccess.writeOpacity(resolver, id, this::current, snapshot.axes().stream()
                            .map(axis -> new WarpAuthoringSnapshot.Coordinate(axis.parameterGuid(),
                                    liveKey(id.value(), axis.parameterId(), axis.keys())))
                            .toList(), opacity, EditorModel.this::requireTransaction,
                            (target, property, label, apply, applied, recovery, recovered) ->
                                    write(property, label, apply, applied, recovery, recovered));
                    return null;
                });
            }

            @Override
            public void replaceGrid(WarpGrid grid) {
                throw unserved("Warp grid replacement",
                        DEFAULT_FORM + ", and no member changes a grid's rows or columns");
            }

            @Override
            public WarpAuthoringSnapshot authoringSnapshot() {
                return read("Warp authoring read", () -> new EditorWarpAuthoringReadAccess(resolver).read(id, source));
            }

            @Override
            public void setOrdinaryKeyformPositions(WarpAuthoringSnapshot expected,
                    List<WarpKeyformPositions> edits) {
                // Writes go through this view's write(), so they join the ambient transaction
                // keyed as Warp writes.
                EditorWarpKeyformAccess.writeBatch(resolver, id, this::current, expected, edits,
                        EditorModel.this::requireTransaction,
                        (target, property, label, apply, applied, recovery, recovered) ->
                                write(property, label, apply, applied, recovery, recovered));
            }

            @Override
            public WarpMorphSnapshot morphSnapshot() {
                // The morph state is built on each read from this source and the bound model
                // source and model.
                return read("Warp morph read",
                        () -> new EditorWarpMorphState(resolver, source, bound.source(), bound.model()).snapshot(id));
            }

            @Override
            public void createOpacityMorphKeyform(ParameterId parameterId, float keyValue, float absoluteOpacity) {
                // An opacity morph passes no control points and a shape morph passes no opacity,
                // so exactly one of the two reaches create.
                createMorph(parameterId, keyValue, absoluteOpacity, null);
            }

            @Override
            public void createMorphKeyform(ParameterId parameterId, float keyValue, List<Point2> absoluteControlPoints) {
                createMorph(parameterId, keyValue, null, Objects.requireNonNull(absoluteControlPoints,
                        "absoluteControlPoints"));
            }

            private void createMorph(ParameterId parameterId, float keyValue, Float opacity, List<Point2> controls) {
                EditorAuthoringTransactionCoordinator.Binding binding = authoringBinding();
                // As with re-parenting, creation receives the coordinator's check of whether this
                // source's created target is restored, the binding's mutate and the model refresh.
                EditorWarpMorphAccess.create(resolver, id, this::current, bound.source(), bound.model(), parameterId,
                        keyValue, opacity, controls, EditorModel.this::requireTransaction,
                        () -> coordinator.isCreatedTargetRestored(binding, source),
                        contribution -> coordinator.mutate(binding, contribution), EditorModel.this::refresh);
            }
        }

        private final class EditorRotation extends EditorDeformer implements RotationDeformer {
            private EditorRotation(DeformerId id, Object source) {
                super(id, source, EditorObjectReadCore.Kind.ROTATION);
            }

            @Override
            Object storedAuthoring() {
                current();
                return new EditorRotationAuthoringReadAccess(resolver).read(id, source);
            }

            @Override
            public float baseAngle() {
                // Read from a fresh authoring snapshot, so each call checks the model and the
                // deformer anew.
                return authoringSnapshot().baseAngle();
            }

            @Override
            public void setBaseAngle(float baseAngle) {
                throw unserved("The Rotation base angle", "the slice reads the base angle but names no setter");
            }

            /** The form of the default keyform. */
            @Override
            public RotationDeformerForm form() {
                RotationAuthoringSnapshot snapshot = authoringSnapshot();
                // The same default-form search as the Warp grid; the value of the form it finds is
                // returned as is.
                String guid = defaultFormGuid("The Rotation " + id.value(), snapshot.axes().stream().collect(
                        Collectors.toMap(RotationAuthoringSnapshot.Axis::parameterGuid,
                                RotationAuthoringSnapshot.Axis::defaultValue)),
                        snapshot.cells().stream().map(cell -> Map.entry(cell.coordinates().stream().collect(
                                Collectors.toMap(RotationAuthoringSnapshot.Coordinate::parameterGuid,
                                        RotationAuthoringSnapshot.Coordinate::value)), cell.formGuid())).toList());
                return snapshot.forms().stream().filter(form -> form.formGuid().equals(guid)).findFirst()
                        .map(RotationAuthoringSnapshot.Form::value)
                        .orElseThrow(() -> new IllegalStateException("The Rotation " + id.value()
                                + " has no form " + guid + "."));
            }

            @Override
            public void replaceForm(RotationDeformerForm form) {
                throw unserved("Rotation form replacement", DEFAULT_FORM);
            }

            @Override
            public RotationAuthoringSnapshot authoringSnapshot() {
                return read("Rotation authoring read",
                        () -> new EditorRotationAuthoringReadAccess(resolver).read(id, source));
            }

            @Override
            public void setOrdinaryKeyformForms(RotationAuthoringSnapshot expected,
                    List<RotationKeyformForm> edits) {
                // Rotation keyform forms join the transaction through this view's write(), keyed
                // as rotation writes.
                EditorRotationKeyformAccess.writeBatch(resolver, id, this::current, expected, edits,
                        EditorModel.this::requireTransaction,
                        (target, property, label, apply, applied, recovery, recovered) ->
                                write(property, label, apply, applied, recovery, recovered));
            }
        }

        /** The model's live parameters; creating parameters has no verified member. */
        private final class EditorParameters implements Parameters {
            @Override
            public List<Parameter> all() {
                return onModel("Cubism parameter list", () -> {
                    EditorObjectReadCore.requireReadAuthorized(resolver);
                    // Each host parameter becomes a parameter view whose definition and GUID are
                    // fixed at this moment.
                    return EditorObjectReadCore.parameters(resolver, bound.source(), bound.model()).stream()
                            .<Parameter>map(this::read).toList();
                });
            }

            @Override
            public Parameter find(ParameterId id) {
                Objects.requireNonNull(id, "id");
                return onModel("Cubism parameter lookup", () -> {
                    EditorObjectReadCore.requireReadAuthorized(resolver);
                    return read(EditorObjectReadCore.parameter(resolver, bound.source(), bound.model(), id.value()));
                });
            }

            @Override
            public Optional<Parameter> findById(ParameterId id) {
                try {
                    // Only NoSuchElementException counts as absent; any other failure, such as a
                    // stale model, still throws.
                    return Optional.of(find(id));
                } catch (NoSuchElementException absent) {
                    return Optional.empty();
                }
            }

            @Override
            public Parameter create(ParameterDefinition definition) {
                throw unserved("Parameter creation");
            }

            @Override
            public List<Parameter> createMany(List<ParameterDefinition> definitions, Optional<ParameterGroupId> group) {
                throw unserved("Parameter creation");
            }

            private Parameter read(EditorObjectReadCore.ParameterRef parameter) {
                // The definition and GUID text are read once here; the view returns them later
                // without touching the host.
                EditorObjectReadCore.ParameterDefinitionRead definition =
                        EditorObjectReadCore.definition(resolver, parameter);
                return new EditorParameter(parameter, EditorObjectReadCore.parameterGuidValue(resolver, parameter),
                        definition);
            }
        }

        /** One parameter as read; the live value is read again on each call. */
        private final class EditorParameter implements Parameter {
            private final EditorObjectReadCore.ParameterRef parameter;
            private final String guid;
            private final EditorObjectReadCore.ParameterDefinitionRead definition;

            private EditorParameter(EditorObjectReadCore.ParameterRef parameter, String guid,
                    EditorObjectReadCore.ParameterDefinitionRead definition) {
                this.parameter = parameter;
                this.guid = guid;
                this.definition = definition;
            }

            @Override
            public ParameterId id() {
                // Rebuilt from the stored reference on each call.
                return new ParameterId(parameter.id());
            }

            @Override
            public String guid() {
                return guid;
            }

            @Override
            public int index() {
                return parameter.index();
            }

            @Override
            public Optional<String> name() {
                return definition.name();
            }

            @Override
            public ParameterType type() {
                // A true blend-shape flag gives BLEND_SHAPE, false gives NORMAL, and an absent
                // flag UNKNOWN.
                return definition.blendShape()
                        .map(blendShape -> blendShape ? ParameterType.BLEND_SHAPE
                                : ParameterType.NORMAL)
                        .orElse(ParameterType.UNKNOWN);
            }

            @Override
            public Optional<Boolean> repeat() {
                return definition.repeat();
            }

            @Override
            public Optional<Boolean> combined() {
                // Combination is not read from the host, so both combination answers are always
                // empty.
                return Optional.empty();
            }

            @Override
            public Optional<ParameterId> combinedWith() {
                return Optional.empty();
            }

            @Override
            public float getMinimumValue() {
                // Range and default come from the definition read when the view was made and do
                // not follow later host changes.
                return definition.minimum();
            }

            @Override
            public float getMaximumValue() {
                return definition.maximum();
            }

            @Override
            public float getDefaultValue() {
                return definition.defaultValue();
            }

            @Override
            public float getValue() {
                return onModel("Cubism parameter value", () -> {
                    // Looks the parameter up again by id and compares the host object by
                    // reference, so a parameter replaced since this view was made throws instead
                    // of reporting another object's value.
                    if (EditorObjectReadCore.parameter(resolver, bound.source(), bound.model(), parameter.id())
                            .parameter() != parameter.parameter()) {
                        throw new IllegalStateException("The parameter " + parameter.id() + " was replaced.");
                    }
                    return EditorObjectReadCore.parameterValue(resolver, parameter);
                });
            }

            @Override
            public void setValue(float value) {
                throw unserved("Parameter value writes");
            }

            @Override
            public void resetToDefault() {
                throw unserved("Parameter value writes");
            }

            @Override
            public void combineWith(ParameterId partner) {
                throw unserved("Parameter combination");
            }

            @Override
            public void uncombine() {
                throw unserved("Parameter combination");
            }
        }
    }
}
