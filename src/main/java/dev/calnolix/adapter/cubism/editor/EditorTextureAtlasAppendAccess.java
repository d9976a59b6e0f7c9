/*
 * Appends new texture-atlas pages to a Cubism editor model and places model images on them,
 * reaching every editor member through aliases resolved by the verified member resolver.
 * appendTextureAtlasPages hands the work to the editor host thread. There the capability and
 * limits are checked, the current atlases, their GUIDs and every art mesh's texture input are
 * recorded, and the new pages and entries are built. The pages are wrapped in an atlas undo object
 * and passed to the authoring writer as admit, mutate, verify, compensate and restore steps. Undo,
 * redo and rollback all end in the same relink-and-refresh sequence, so texture inputs follow the
 * live page list.
 */
package dev.calnolix.adapter.cubism.editor;

import dev.calnolix.adapter.cubism.editor.host.EditorHostThread;
import dev.calnolix.adapter.cubism.editor.transaction.EditorAuthoringWrite;
import dev.calnolix.adapter.cubism.editor.transaction.EditorAuthoringWriter;
import dev.calnolix.adapter.cubism.editor.transaction.EditorRefreshRequirement;
import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.mapping.verification.selector.EditorTextureSelectorContract;
import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.id.ModelImageId;
import dev.calnolix.sdk.cubism.id.TextureAtlasId;
import dev.calnolix.sdk.cubism.model.ArtMeshTextureInput;
import dev.calnolix.sdk.cubism.model.AtlasPageAppendPlan;
import dev.calnolix.sdk.cubism.model.ModelImagePlacement;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * The instance keeps no state between calls; each append builds its snapshots locally and hands
 * them to the writer's lambdas.
 */
final class EditorTextureAtlasAppendAccess {

    private static final String OPERATION_ID = "cubism.texture.write";
    private static final String APPEND_LABEL = "Calnolix: Append Texture Atlas Pages";

    private static final String APP_INSTANCE =
            "cubism.editor-model.app-controller.instance";
    private static final String UNDO_ADD = "cubism.editor-model.undo.add";
    private static final String UNDO_ADD_LISTENER = "cubism.editor-model.undo.add-listener";
    private static final String UNDO_REVERT = "cubism.editor-model.texture-undo.undo";
    private static final String UNDO_LISTENER_CLASS = "cubism.editor-model.undo-listener.class";
    private static final String UPDATE_INSTANCES =
            "cubism.editor-model.model-source.update-instances";
    private static final String COMPLETE_PACK =
            "cubism.editor-model.app-controller.complete-pack";
    private static final String REPAINT_CANVAS = "cubism.editor-model.complete-pack.repaint-canvas";

    private static final String ATLAS_CREATE = "cubism.editor-model.texture-atlas.create";
    private static final String ATLAS_ENTRIES = "cubism.texture-atlas.atlas.entries";
    private static final String ENTRY_CLASS = "cubism.texture-atlas.entry.class";
    private static final String ENTRY_CREATE = "cubism.texture-atlas.entry.create";
    private static final String ENTRY_IMAGE = "cubism.texture-atlas.entry.image";
    private static final String IMAGE_GUID = "cubism.texture-atlas.image.guid";
    private static final String AFFINE_CREATE = "cubism.texture-atlas.affine.create";
    private static final String AFFINE_TRANSLATE = "cubism.texture-atlas.affine.translate";
    private static final String ATLAS_UNDO_CREATE = "cubism.texture-atlas.undo.create";
    private static final String ATLAS_UNDO_FORCE_REDO =
            "cubism.texture-atlas.undo.force-redo";
    private static final String RELINK_HELPER =
            "cubism.texture-atlas.texture-input-relink.helper-instance";
    private static final String RELINK_REBUILD =
            "cubism.texture-atlas.texture-input-relink.rebuild";
    private static final String MODEL_SOURCE_VERIFY =
            "cubism.editor-model.model-source.verify";
    private static final String CHANGE_INPUT_TO_ATLAS =
            "cubism.texture-atlas.texture-manager.change-input-to-atlas";
    private static final String REINIT_INPUT =
            "cubism.texture-atlas.texture-manager.reinit-input";

    private static final String TEXTURE_MANAGER =
            "cubism.editor-model.model-source.texture-manager";
    private static final String TEXTURE_ATLASES =
            "cubism.editor-model.texture-manager.texture-atlases";
    private static final String ALL_MODEL_IMAGES =
            "cubism.editor-model.texture-manager.all-model-images";
    private static final String ALL_ART_MESHES =
            "cubism.editor-model.model-source.all-art-meshes";
    private static final String ART_MESH_SOURCE_CLASS =
            "cubism.editor-model.art-mesh-source.class";
    private static final String SOURCE_ID =
            "cubism.editor-model.parameter-controllable-source.id";
    private static final String ID_VALUE = "cubism.editor-model.id.value";
    private static final String GUID_VALUE = "cubism.editor-model.guid.value";

    /**
     * Every alias the layout-write feature must have verified before
     * supportsAppendTextureAtlasPages reports true. Beyond that, the texture write aliases from
     * EditorTextureSelectorContract and the edit-begin group-undo alias are also checked.
     */
    static final Set<String> APPEND_ATLAS_REQUIRED_ALIASES = Set.of(
            ATLAS_CREATE,
            ATLAS_ENTRIES,
            ENTRY_CLASS,
            ENTRY_CREATE,
            ENTRY_IMAGE,
            IMAGE_GUID,
            AFFINE_CREATE,
            AFFINE_TRANSLATE,
            ATLAS_UNDO_CREATE,
            ATLAS_UNDO_FORCE_REDO,
            RELINK_HELPER,
            RELINK_REBUILD,
            MODEL_SOURCE_VERIFY,
            CHANGE_INPUT_TO_ATLAS,
            REINIT_INPUT
    );

    /**
     * Reads the current texture input of one art mesh. An empty Optional means the mesh has no
     * input. NoSuchElementException is treated by the verifiers as a deleted mesh: applied
     * verification fails on it, while restored verification skips it.
     */
    @FunctionalInterface
    interface ArtMeshInputObserver {
        Optional<ArtMeshTextureInput> observe(
                String identity,
                Object source,
                Object model,
                ArtMeshId meshId
        );
    }

    private final VerifiedMemberResolver resolver;
    private final EditorParameterCombinedAccess.ModelGuard modelGuard;
    private final EditorAuthoringWriter authoringWriter;
    private final ArtMeshInputObserver inputObserver;

    EditorTextureAtlasAppendAccess(
            VerifiedMemberResolver resolver,
            EditorParameterCombinedAccess.ModelGuard modelGuard,
            EditorAuthoringWriter authoringWriter,
            ArtMeshInputObserver inputObserver
    ) {
        this.resolver = Objects.requireNonNull(resolver, "resolver");
        this.modelGuard = Objects.requireNonNull(modelGuard, "modelGuard");
        this.authoringWriter = authoringWriter;
        this.inputObserver = Objects.requireNonNull(inputObserver, "inputObserver");
    }

    /**
     * Shared by the support check and, through it, the append itself: the base texture write
     * feature with the selector contract's required aliases.
     */
    private boolean writeAuthorized() {
        return resolver.authorizesFeature(
                "adapter.editor-model.readwrite",
                "cubism.editor-model.texture.write",
                EditorTextureSelectorContract.WRITE_REQUIRED_ALIASES
        );
    }

    /**
     * Capability probe that never throws for a stale model: a RuntimeException from the guard
     * becomes false. The method returns true only when the model is current, both texture and
     * layout write are authorised, the system property is not "false" and the edit-session
     * group-undo alias is verified.
     */
    boolean supportsAppendTextureAtlasPages(String identity, Object model) {
        try {
            modelGuard.requireCurrent(identity, model);
        } catch (RuntimeException notCurrent) {
            return false;
        }
        if (!writeAuthorized()
                || !resolver.authorizesFeature(
                "adapter.editor-model.readwrite",
                "cubism.texture-atlas.layout.write",
                APPEND_ATLAS_REQUIRED_ALIASES)) {
            return false;
        }
        // Switch: when the property is "false", report the feature unavailable.
        if ("false".equalsIgnoreCase(
                System.getProperty("calnolix.editorAmbientEnvelopeJoin"))) {
            return false;
        }
        return resolver.authorizesFeature(
                "adapter.editor-model.readwrite",
                "cubism.editor-model.edit.session.edit-begin",
                Set.of("cubism.editor-model.undo.group-undo"));
    }

    List<TextureAtlasId> appendTextureAtlasPages(
            String identity,
            Object source,
            Object model,
            AtlasPageAppendPlan plan
    ) {
        // The whole operation runs inside the dispatched task, including the capability check, so
        // no editor member is touched on the caller's thread.
        return EditorHostThread.dispatch(
                "Cubism texture write",
                () -> appendTextureAtlasPagesOnEdt(identity, source, model, plan));
    }

    private List<TextureAtlasId> appendTextureAtlasPagesOnEdt(
            String identity,
            Object source,
            Object model,
            AtlasPageAppendPlan plan
    ) {
        Objects.requireNonNull(plan, "plan");
        // The support check is repeated on the host thread because the model or the verified
        // capability may have changed since a caller probed it.
        if (!supportsAppendTextureAtlasPages(identity, model)) {
            throw new UnsupportedOperationException(
                    "Append texture atlas pages is unavailable without verified layout write capability."
            );
        }
        modelGuard.requireCurrent(identity, model);

        Object manager = textureManager(source);
        List<?> oldAtlasesRaw = list(TEXTURE_ATLASES, manager, "texture atlas");
        // A private copy of the live list. The applied and restored checks compare against it by
        // identity, and it becomes the undo's old page list.
        List<Object> oldAtlases = new ArrayList<>(oldAtlasesRaw);
        int oldPageCount = oldAtlases.size();
        // Example: with 30 existing pages and a plan of 3, the total is 33, and the check below
        // rejects it before anything is built.
        int totalPageCount = oldPageCount + plan.pageCount();
        
        // Validate total atlas count doesn't exceed 32
        if (totalPageCount > 32) {
            throw new IllegalArgumentException(
                    "Total atlas page count ("
                            + totalPageCount
                            + ") exceeds maximum allowed (32)"
            );
        }
        
        // Validate total atlas pixel count doesn't exceed budget
        long totalPixels = 0L;
        for (Object oldAtlas : oldAtlases) {
            int w = dimension(oldAtlas, "cubism.editor-model.texture-atlas.width", "texture atlas");
            int h = dimension(oldAtlas, "cubism.editor-model.texture-atlas.height", "texture atlas");
            // The cast to long comes before the multiply so large pages cannot overflow int. Two
            // 4096x4096 pages add 33,554,432 pixels.
            totalPixels += (long) w * h;
        }
        // Add new atlases
        totalPixels += (long) plan.pageWidth() * plan.pageHeight() * plan.pageCount();
        long threshold = 512L * 1024L * 1024L; // pixel budget
        if (totalPixels > threshold) {
            throw new IllegalArgumentException(
                    "Total atlas pixel budget exceeded: "
                            + totalPixels
                            + " > "
                            + threshold
            );
        }
        
        // GUIDs are captured before any change so the verifiers can tell that an original page is
        // still the same page, not only the same object.
        List<String> oldGuids = new ArrayList<>(oldPageCount);
        for (Object oldAtlas : oldAtlases) {
            Object guidObj = resolver.invoke(
                    "cubism.editor-model.texture-atlas.guid",
                    oldAtlas
            );
            oldGuids.add(guidValue(guidObj, "texture atlas"));
        }
        
        // Collect ModelImage guids already placed on existing atlas pages
        HashSet<String> existingPlacedImageGuids = new HashSet<>();
        // Entry lists that are not a List, entries of another class and entries without an image
        // are skipped rather than rejected. A blank image GUID, however, throws from guidValue.
        for (Object oldAtlas : oldAtlases) {
            Object entriesObj = resolver.invoke(
                    ATLAS_ENTRIES,
                    oldAtlas
            );
            if (entriesObj instanceof List<?> entries) {
                for (Object entry : entries) {
                    if (resolver.isInstance(ENTRY_CLASS, entry)) {
                        Object image = resolver.invoke(
                                ENTRY_IMAGE,
                                entry
                        );
                        if (image != null) {
                            Object guid = resolver.invoke(
                                    IMAGE_GUID,
                                    image
                            );
                            String val = guidValue(guid, "model image");
                            existingPlacedImageGuids.add(val);
                        }
                    }
                }
            }
        }

        Map<ModelImageId, Object> modelImages = new LinkedHashMap<>();
        Map<ModelImageId, Object> modelImageGuids = new LinkedHashMap<>();
        // The first placement of each image looks up the image and its GUID object and checks the
        // size. Later placements of the same id reuse the stored GUID and skip both the lookup and
        // the size check.
        for (ModelImagePlacement placement : plan.placements()) {
            ModelImageId id = placement.modelImageId();
            
            // Reject only ModelImages already placed on an existing atlas page;
            // repeats within the same plan are allowed
            if (existingPlacedImageGuids.contains(id.value())) {
                throw new IllegalArgumentException(
                        "ModelImage is already placed on an existing atlas page: "
                                + id.value()
                );
            }
            
            if (!modelImages.containsKey(id)) {
                // Each lookup scans the manager's full image list, and an unknown id throws
                // NoSuchElementException before any page is created.
                Object modelImage = findModelImage(source, id);
                Object guid = findModelImageGuid(source, id);
                
                // Validate placement dimensions match actual ModelImage dimensions
                int imgW = dimension(modelImage, "cubism.editor-model.model-image.width", "model image");
                int imgH = dimension(modelImage, "cubism.editor-model.model-image.height", "model image");
                if (placement.width() != imgW || placement.height() != imgH) {
                    throw new IllegalArgumentException(
                            "Placement dimensions ("
                                    + placement.width()
                                    + "x"
                                    + placement.height()
                                    + ") must match ModelImage dimensions ("
                                    + imgW
                                    + "x"
                                    + imgH
                                    + ") for image "
                                    + id.value()
                    );
                }
                
                modelImages.put(id, modelImage);
                modelImageGuids.put(id, guid);
            }
        }

        // The snapshot keys meshes by their string id. Only art-mesh sources with a non-blank id
        // are recorded, and a repeated id keeps the last observed input.
        Map<ArtMeshId, Optional<ArtMeshTextureInput>> beforeMeshInputs = new LinkedHashMap<>();
        for (Object meshSource : list(ALL_ART_MESHES, source, "art mesh")) {
            if (resolver.isInstance(ART_MESH_SOURCE_CLASS, meshSource)) {
                Object idObj = resolver.invoke(
                        SOURCE_ID,
                        meshSource
                );
                Object text = resolver.invoke(
                        ID_VALUE,
                        idObj
                );
                if (text instanceof String meshId && !meshId.isBlank()) {
                    ArtMeshId targetId = new ArtMeshId(meshId);
                    beforeMeshInputs.put(
                            targetId,
                            inputObserver.observe(identity, source, model, targetId)
                    );
                }
            }
        }

        // The list starts with the original page objects, so the undo's new list is the old pages
        // followed by the appended ones in plan order.
        List<Object> newAtlases = new ArrayList<>(oldPageCount + plan.pageCount());
        newAtlases.addAll(oldAtlases);
        for (int i = 0; i < plan.pageCount(); i++) {
            int pageIndex = oldPageCount + i;
            // Example: with 2 old pages and names ["  Face  ", ""], page 0 is "Face" after
            // stripping. Page 1 is blank and becomes "Atlas Page 4". A third page beyond the names
            // list becomes "Atlas Page 5".
            String pageName = (plan.pageNames() != null
                    && i < plan.pageNames().size()
                    && !plan.pageNames().get(i).isBlank())
                    ? plan.pageNames().get(i).strip()
                    : ("Atlas Page " + (pageIndex + 1));
            Object newAtlas = resolver.construct(
                    ATLAS_CREATE,
                    source,
                    pageName,
                    plan.pageWidth(),
                    plan.pageHeight()
            );
            newAtlases.add(newAtlas);
        }

        for (ModelImagePlacement placement : plan.placements()) {
            // A placement's pageIndex counts only the new pages. With 2 old pages, pageIndex 0
            // selects list index 2. An index outside the new pages makes List.get throw before any
            // undo exists.
            Object targetAtlas = newAtlases.get(oldPageCount + placement.pageIndex());
            Object guid = modelImageGuids.get(placement.modelImageId());
            // The affine is only translated by the placement's x and y, converted to float. The
            // image is not scaled, which fits the size check above.
            Object affine = resolver.construct(AFFINE_CREATE);
            resolver.invoke(
                    AFFINE_TRANSLATE,
                    affine,
                    (float) placement.x(),
                    (float) placement.y()
            );
            // The entry takes the editor's GUID object, not its string value, and is added to the
            // live entry list of a page that is not yet in the manager.
            Object entry = resolver.construct(
                    ENTRY_CREATE,
                    targetAtlas,
                    guid,
                    affine
            );
            append(resolver.invoke(ATLAS_ENTRIES, targetAtlas), entry);
        }

        List<TextureAtlasId> createdPageIds = new ArrayList<>(plan.pageCount());
        // New page ids are read from the constructed atlases, so the returned list matches the
        // plan's page order.
        for (int i = 0; i < plan.pageCount(); i++) {
            Object newAtlas = newAtlases.get(oldPageCount + i);
            Object guid = resolver.invoke(
                    "cubism.editor-model.texture-atlas.guid",
                    newAtlas
            );
            createdPageIds.add(new TextureAtlasId(guidValue(guid, "texture atlas")));
        }

        // This method never writes the manager's atlas list itself. The undo object carries both
        // the old and new lists, and the admit step forces its redo to apply them.
        final Object undo = resolver.construct(
                ATLAS_UNDO_CREATE,
                APPEND_LABEL,
                source,
                oldAtlases,
                newAtlases
        );

        final Object app =
                resolver.invokeStatic(APP_INSTANCE);
        // Without an app instance, completePack stays null, and refreshAtlas then updates only the
        // model instances and skips the project update and canvas repaint.
        final Object completePack = app == null
                ? null
                : resolver.invoke(COMPLETE_PACK, app);

        // Admit applies and registers the undo with its relink listener. Mutate relinks inputs to
        // the atlas and refreshes. The verify step checks pages and mesh inputs against the
        // snapshots. Compensate reverts the undo, and the restored step checks that the original
        // state came back.
        authoringWriter.apply(EditorAuthoringWrite.of(OPERATION_ID, APPEND_LABEL)
                .subject("texture:" + APPEND_LABEL)
                .refusalLabel(APPEND_LABEL)
                .admit((edit, transactionLabel) -> applyUndoAndRegisterListener(
                        edit, undo, source, manager, completePack, oldPageCount))
                .mutate(() -> {
                    relinkTextureInputs(
                            source,
                            manager,
                            true
                    );
                    refreshAtlas(source, completePack);
                })
                .verifyApplied(() -> verifyAtlasApplied(
                        identity,
                        model,
                        manager,
                        oldAtlases,
                        oldGuids,
                        newAtlases,
                        plan.pageCount(),
                        source,
                        beforeMeshInputs,
                        plan.placements(),
                        createdPageIds
                ))
                .compensate(() -> rollbackAppend(
                        undo,
                        source,
                        manager,
                        completePack,
                        oldPageCount
                ))
                .restored(() -> verifyAtlasRestored(
                        identity,
                        model,
                        manager,
                        oldAtlases,
                        oldGuids,
                        source,
                        beforeMeshInputs
                ))
                .refresh(EnumSet.of(
                        EditorRefreshRequirement.MODEL_INSTANCES,
                        EditorRefreshRequirement.PART_PALETTE,
                        EditorRefreshRequirement.PROJECT_PALETTE,
                        EditorRefreshRequirement.CANVAS,
                        EditorRefreshRequirement.MARK_DIRTY
                ))
                .build());
        return createdPageIds;
    }

    /**
     * The proxy's callback ignores its argument and returns null. It reads the live page list on
     * every call, so it works for any number of undo and redo cycles.
     */
    private Object createRelinkListener(
            Object source,
            Object manager,
            Object completePack,
            int oldPageCount
    ) {
        return resolver.createFunctionalProxy(
                UNDO_LISTENER_CLASS,
                ignored -> {
                    List<?> current = list(
                            TEXTURE_ATLASES,
                            manager,
                            "texture atlas"
                    );
                    // Undo and redo both fire this listener, so it infers the direction from the
                    // live page count. More pages than before the append means the redo state,
                    // where texture inputs are switched to the atlas; otherwise they are
                    // reinitialised unless pages existed before the append, as in rollback.
                    boolean isRedo = current.size() > oldPageCount;
                    relinkTextureInputs(
                            source,
                            manager,
                            isRedo || oldPageCount > 0
                    );
                    refreshAtlas(source, completePack);
                    return null;
                }
        );
    }

    /**
     * Force-redo must come before registration, because registerAppliedUndo records the undo as
     * already applied and reverts it if the editor refuses it.
     */
    private void applyUndoAndRegisterListener(
            Object edit,
            Object undo,
            Object source,
            Object manager,
            Object completePack,
            int oldPageCount
    ) {
        resolver.invoke(ATLAS_UNDO_FORCE_REDO, undo);
        registerAppliedUndo(edit, undo);

        Object listener = createRelinkListener(source, manager, completePack, oldPageCount);
        Object listenerAccepted = resolver.invoke(UNDO_ADD_LISTENER, undo, listener);
        // Only a Boolean true counts as acceptance. False, null or any other value throws, leaving
        // the rejection to the writer's failure handling.
        if (listenerAccepted instanceof Boolean accepted && accepted) {
            return;
        }
        throw new IllegalStateException("Cubism rejected the texture-atlas Undo/Redo refresh listener.");
    }

    /**
     * After the revert, the manager holds oldPageCount pages. With none left, inputs are
     * reinitialised instead of switched to an atlas, the same choice the listener makes on undo.
     */
    private void rollbackAppend(
            Object undo,
            Object source,
            Object manager,
            Object completePack,
            int oldPageCount
    ) {
        resolver.invoke(UNDO_REVERT, undo);
        relinkTextureInputs(
                source,
                manager,
                oldPageCount > 0
        );
        refreshAtlas(source, completePack);
    }

    /**
     * Returns false instead of throwing for any mismatch, with one exception: an invalid GUID
     * still throws from guidValue.
     */
    private boolean verifyAtlasApplied(
            String identity,
            Object model,
            Object manager,
            List<Object> oldAtlases,
            List<String> oldGuids,
            List<Object> newAtlases,
            int newPageCount,
            Object source,
            Map<ArtMeshId, Optional<ArtMeshTextureInput>> beforeMeshInputs,
            List<ModelImagePlacement> placements,
            List<TextureAtlasId> createdPageIds
    ) {
        List<?> current = list(
                TEXTURE_ATLASES,
                manager,
                "texture atlas"
        );
        if (current.size() != oldAtlases.size() + newPageCount) {
            return false;
        }
        for (int i = 0; i < oldAtlases.size(); i++) {
            // Reference comparison on purpose: the original pages must be the very objects
            // recorded earlier, not equal copies.
            if (current.get(i) != oldAtlases.get(i)) {
                return false;
            }
            Object guid = resolver.invoke(
                    "cubism.editor-model.texture-atlas.guid",
                    current.get(i)
            );
            if (!oldGuids.get(i).equals(guidValue(guid, "texture atlas"))) {
                return false;
            }
        }
        for (int i = 0; i < newPageCount; i++) {
            if (current.get(oldAtlases.size() + i) != newAtlases.get(oldAtlases.size() + i)) {
                return false;
            }
        }
        // Build ModelImage -> expected TextureAtlasId mapping to check placements
        // correctly updated the ArtMesh inputs.
        Map<ModelImageId, TextureAtlasId> expectedAtlasByImage = new LinkedHashMap<>();
        // When an image is placed more than once, the later put wins. An image on new pages 0 and
        // then 1 expects page 1's id.
        for (ModelImagePlacement p : placements) {
            expectedAtlasByImage.put(p.modelImageId(), createdPageIds.get(p.pageIndex()));
        }
        for (var entry : beforeMeshInputs.entrySet()) {
            ArtMeshId meshId = entry.getKey();
            Optional<ArtMeshTextureInput> before = entry.getValue();
            Optional<ArtMeshTextureInput> now;
            try {
                now = inputObserver.observe(
                        identity,
                        source,
                        model,
                        meshId
                );
            } catch (NoSuchElementException deleted) {
                // A mesh that existed before the append must still exist afterwards, so a missing
                // one fails the applied check.
                return false;
            }
            // If the ArtMesh had a direct ModelImage binding that was moved to this atlas
            // placement, verify the input was correctly updated to the new atlas page.
            if (before.isPresent()
                    && before.get().kind() == ArtMeshTextureInput.Kind.MODEL_IMAGE) {
                ModelImageId imgId = before.get().modelImageId().orElse(null);
                if (imgId != null && expectedAtlasByImage.containsKey(imgId)) {
                    TextureAtlasId expectedAtlasId = expectedAtlasByImage.get(imgId);
                    if (now.isEmpty()
                            || now.get().kind() != ArtMeshTextureInput.Kind.TEXTURE_ATLAS_REGION
                            || !expectedAtlasId.equals(
                                    now.get().textureAtlasId().orElse(null))) {
                        return false;
                    }
                    continue;
                }
            }
            if (!sameSemanticInput(before, now)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mirrors the applied check but expects exactly the original page count and the earlier input
     * for every surviving mesh.
     */
    private boolean verifyAtlasRestored(
            String identity,
            Object model,
            Object manager,
            List<Object> oldAtlases,
            List<String> oldGuids,
            Object source,
            Map<ArtMeshId, Optional<ArtMeshTextureInput>> beforeMeshInputs
    ) {
        List<?> current = list(
                TEXTURE_ATLASES,
                manager,
                "texture atlas"
        );
        if (current.size() != oldAtlases.size()) {
            return false;
        }
        for (int i = 0; i < oldAtlases.size(); i++) {
            if (current.get(i) != oldAtlases.get(i)) {
                return false;
            }
            Object guid = resolver.invoke(
                    "cubism.editor-model.texture-atlas.guid",
                    current.get(i)
            );
            if (!oldGuids.get(i).equals(guidValue(guid, "texture atlas"))) {
                return false;
            }
        }
        for (var entry : beforeMeshInputs.entrySet()) {
            ArtMeshId meshId = entry.getKey();
            Optional<ArtMeshTextureInput> expected = entry.getValue();
            Optional<ArtMeshTextureInput> now;
            try {
                now = inputObserver.observe(
                        identity,
                        source,
                        model,
                        meshId
                );
            } catch (NoSuchElementException deleted) {
                // Mesh no longer exists — skip comparison.
                continue;
            }
            if (!sameSemanticInput(expected, now)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Two empty inputs match and one empty input does not. Otherwise only kind, model image id and
     * atlas id are compared.
     */
    private static boolean sameSemanticInput(
            Optional<ArtMeshTextureInput> a,
            Optional<ArtMeshTextureInput> b
    ) {
        if (a.isEmpty() && b.isEmpty()) {
            return true;
        }
        if (a.isEmpty() || b.isEmpty()) {
            return false;
        }
        ArtMeshTextureInput inputA = a.get();
        ArtMeshTextureInput inputB = b.get();
        return inputA.kind() == inputB.kind()
                && Objects.equals(inputA.modelImageId(), inputB.modelImageId())
                && Objects.equals(inputA.textureAtlasId(), inputB.textureAtlasId());
    }

    /**
     * The order is fixed: the relink helper rebuilds from the model source, the model source is
     * verified, and then the manager either switches inputs to the atlas or reinitialises them.
     */
    private void relinkTextureInputs(
            Object modelSource,
            Object textureManager,
            boolean selectAtlas
    ) {
        Object helper = resolver.readStaticField(RELINK_HELPER);
        resolver.invoke(RELINK_REBUILD, helper, modelSource);
        resolver.invokeStatic(MODEL_SOURCE_VERIFY, modelSource, Boolean.TRUE, null, 2, null);
        resolver.invoke(
                selectAtlas
                        ? CHANGE_INPUT_TO_ATLAS
                        : REINIT_INPUT,
                textureManager
        );
    }

    /**
     * Instances are always updated. The project update and canvas repaint run only when a
     * complete-pack object was found.
     */
    private void refreshAtlas(Object modelSource, Object completePack) {
        resolver.invoke(UPDATE_INSTANCES, modelSource);
        if (completePack != null) {
            resolver.invoke(
                    "cubism.editor-model.complete-pack.update-project",
                    completePack
            );
            resolver.invoke(REPAINT_CANVAS, completePack, true);
        }
    }

    /**
     * Adds to the list object returned by the editor itself, so the entry becomes part of that
     * atlas. Any non-list value throws IllegalStateException.
     */
    private static void append(Object value, Object entry) {
        if (value instanceof List<?> list) {
            @SuppressWarnings("unchecked")
            List<Object> mutable = (List<Object>) list;
            mutable.add(entry);
            return;
        }
        throw new IllegalStateException(
                "Verified texture atlas list is unavailable."
        );
    }

    /**
     * Error is caught as well, so the undo is reverted on every failure path. If the revert also
     * fails, both failures are merged and rethrown through FatalErrors.
     */
    private void registerAppliedUndo(Object edit, Object undoable) {
        try {
            Object accepted = resolver.invoke(UNDO_ADD, edit, undoable, true);
            if (!Boolean.TRUE.equals(accepted)) {
                throw new IllegalStateException("Cubism rejected the texture Undo entry.");
            }
        } catch (RuntimeException | Error failure) {
            Throwable toThrow = failure;
            try {
                resolver.invoke(UNDO_REVERT, undoable);
            } catch (RuntimeException | Error compensation) {
                toThrow = FatalErrors.mergeForCleanup(toThrow, compensation);
            }
            throw FatalErrors.propagate(toThrow);
        }
    }

    /**
     * The manager is looked up fresh on each call, and a null result stops the append before any
     * page is built.
     */
    private Object textureManager(Object source) {
        Object manager = resolver.invoke(
                TEXTURE_MANAGER,
                source
        );
        if (manager == null) {
            throw new IllegalStateException(
                    "Editor texture manager is unavailable."
            );
        }
        return manager;
    }

    /**
     * Returns the editor's own list, not a copy, so the verifiers see live contents.
     */
    private List<?> list(String alias, Object target, String label) {
        Object raw = resolver.invoke(alias, target);
        if (raw instanceof List<?> values) {
            return values;
        }
        throw new IllegalStateException(
                "Editor " + label + " collection is unavailable."
        );
    }

    /**
     * Turns an editor GUID object into its string, rejecting non-string and blank values, because
     * ids and comparisons all rely on non-blank strings.
     */
    private String guidValue(Object guid, String label) {
        Object raw = resolver.invoke(GUID_VALUE, guid);
        if (raw instanceof String value && !value.isBlank()) {
            return value;
        }
        throw new IllegalStateException(
                "Editor " + label + " GUID is invalid."
        );
    }

    /**
     * Zero is accepted as a size. Only negative values and values that are not Integer throw.
     */
    private int dimension(Object image, String alias, String label) {
        Object raw = resolver.invoke(alias, image);
        if (raw instanceof Integer value && value >= 0) {
            return value;
        }
        throw new IllegalStateException(
                "Editor " + label + " dimension is invalid."
        );
    }

    /**
     * Returns the image object whose GUID string equals the id. An element of another class throws
     * IllegalStateException, and no match throws NoSuchElementException.
     */
    private Object findModelImage(Object source, ModelImageId id) {
        for (Object image : list(
                ALL_MODEL_IMAGES,
                textureManager(source),
                "model image"
        )) {
            if (!resolver.isInstance("cubism.editor-model.model-image.class", image)) {
                throw new IllegalStateException(
                        "Editor model image collection contains an invalid value."
                );
            }
            Object guid = resolver.invoke("cubism.editor-model.model-image.guid", image);
            if (guidValue(guid, "model image").equals(id.value())) {
                return image;
            }
        }
        throw new NoSuchElementException(
                "Cubism model image is absent: " + id.value()
        );
    }

    /**
     * Runs the same scan as findModelImage but returns the GUID object, which ENTRY_CREATE takes
     * in place of the image.
     */
    private Object findModelImageGuid(Object source, ModelImageId id) {
        for (Object image : list(
                ALL_MODEL_IMAGES,
                textureManager(source),
                "model image"
        )) {
            if (!resolver.isInstance("cubism.editor-model.model-image.class", image)) {
                throw new IllegalStateException(
                        "Editor model image collection contains an invalid value."
                );
            }
            Object guid = resolver.invoke("cubism.editor-model.model-image.guid", image);
            if (guidValue(guid, "model image").equals(id.value())) {
                return guid;
            }
        }
        throw new NoSuchElementException(
                "Cubism model image is absent: " + id.value()
        );
    }
}
