/*
 * Wraps a plugin's CubismModel so that each call first has the facade require model read or model
 * write permission under a name like model.parts, and only then forwards to the delegate. Deformer
 * collections are re-wrapped in anonymous views that check again on each of their own calls and
 * wrap the warp and generic deformers they return. Those wrappers keep this model as their owner.
 * Objects returned from other members are passed through unwrapped, so checks apply only at the
 * point where a plugin reaches them.
 */
package dev.calnolix.adapter.cubism;

import dev.calnolix.sdk.cubism.clipmask.ClipMaskReplacement;
import dev.calnolix.sdk.cubism.id.DeformerId;
import dev.calnolix.sdk.cubism.id.ModelId;
import dev.calnolix.sdk.cubism.id.ParameterId;
import dev.calnolix.sdk.cubism.model.Canvas;
import dev.calnolix.sdk.cubism.model.CubismMocExport;
import dev.calnolix.sdk.cubism.model.CubismMocExportSettings;
import dev.calnolix.sdk.cubism.model.CubismModel;
import dev.calnolix.sdk.cubism.model.CubismRenderedPixels;
import dev.calnolix.sdk.cubism.model.Deformer;
import dev.calnolix.sdk.cubism.model.DeformerRename;
import dev.calnolix.sdk.cubism.model.Deformers;
import dev.calnolix.sdk.cubism.model.Drawables;
import dev.calnolix.sdk.cubism.model.ModelEditLevel;
import dev.calnolix.sdk.cubism.model.ModelNamingIndex;
import dev.calnolix.sdk.cubism.model.ModelTextures;
import dev.calnolix.sdk.cubism.model.ParameterBindingBatch;
import dev.calnolix.sdk.cubism.model.ParameterBindings;
import dev.calnolix.sdk.cubism.model.ParameterGroups;
import dev.calnolix.sdk.cubism.model.Parameters;
import dev.calnolix.sdk.cubism.model.Part;
import dev.calnolix.sdk.cubism.model.Parts;
import dev.calnolix.sdk.cubism.model.RotationDeformer;
import dev.calnolix.sdk.cubism.model.RotationDeformers;
import dev.calnolix.sdk.cubism.model.WarpDeformer;
import dev.calnolix.sdk.cubism.model.WarpDeformers;
import dev.calnolix.sdk.cubism.model.WarpGrid;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The active model as a plugin reaches it: reads need the plugin's model read permission and the
 * model's own writes its model write permission, named {@code model.<method>}. Parameter bindings
 * and textures write, so reaching them needs model write. Warp deformers are handed out as
 * {@link PermissionCheckedWarpDeformer} and other deformers, rotations aside, as a
 * {@link PermissionCheckedDeformer}; the other objects and collections are handed on as they are.
 */
final class PermissionCheckedCubismModel implements CubismModel {
    /**
     * Performs every permission check; what happens when a permission is missing is decided there.
     */
    private final CubismFacadeImpl facade;
    /**
     * The unchecked model that each call is forwarded to after its check.
     */
    private final CubismModel delegate;

    /**
     * Both arguments are required, and the facade is shared with every deformer wrapper this model
     * hands out.
     */
    PermissionCheckedCubismModel(CubismFacadeImpl facade, CubismModel delegate) {
        this.facade = Objects.requireNonNull(facade, "facade");
        this.delegate = Objects.requireNonNull(delegate, "delegate");
    }

    @Override
    public ModelId id() {
        // Even the id counts as a read, so a plugin needs read permission just to identify the
        // model.
        facade.requireModelRead("model.id");
        return delegate.id();
    }

    @Override
    public Canvas canvas() {
        facade.requireModelRead("model.canvas");
        return delegate.canvas();
    }

    @Override
    public Drawables drawables() {
        facade.requireModelRead("model.drawables");
        return delegate.drawables();
    }

    /** Deformers other than rotations are handed out permission-checked; creating one is a write. */
    @Override
    public Deformers deformers() {
        // The collection needs read permission, and each later call on the returned view is
        // checked again, so holding the view does not skip checks made afterwards.
        facade.requireModelRead("model.deformers");
        // Fetched once; the view below forwards to this collection rather than asking the model
        // again.
        Deformers deformers = delegate.deformers();
        return new Deformers() {
            @Override
            public List<Deformer> all() {
                facade.requireModelRead("model.deformers.all");
                // Each deformer is wrapped by its kind through checked, so the list mixes warp
                // wrappers, generic wrappers and unwrapped rotations.
                return deformers.all().stream()
                        .map(PermissionCheckedCubismModel.this::checked)
                        .toList();
            }

            @Override
            public Deformer find(DeformerId id) {
                facade.requireModelRead("model.deformers.find");
                // An unknown id's null result passes through checked unchanged.
                return checked(deformers.find(id));
            }

            @Override
            public RotationDeformer createRotation(String name, Part part, int index) {
                facade.requireModelWrite("model.deformers.createRotation");
                // The new rotation is returned unwrapped, the same way rotationDeformers hands
                // rotations out.
                return deformers.createRotation(name, part, index);
            }

            @Override
            public WarpDeformer createWarp(String name, Part part, int index, int rows, int columns) {
                facade.requireModelWrite("model.deformers.createWarp");
                // The new warp is wrapped so that its own members are checked as well.
                return checked(deformers.createWarp(name, part, index, rows, columns));
            }

            @Override
            public WarpDeformer createWarp(String name, Part part, int index, Optional<DeformerId> parent,
                    WarpGrid grid) {
                // Both createWarp overloads check under the same permission name.
                facade.requireModelWrite("model.deformers.createWarp");
                return checked(deformers.createWarp(name, part, index, parent, grid));
            }
        };
    }

    @Override
    public WarpDeformers warpDeformers() {
        facade.requireModelRead("model.warpDeformers");
        WarpDeformers warps = delegate.warpDeformers();
        return new WarpDeformers() {
            @Override
            public List<WarpDeformer> all() {
                facade.requireModelRead("model.warpDeformers.all");
                // Every warp in the list is wrapped, so a plugin never receives an unchecked warp
                // from this view.
                return warps.all().stream().map(PermissionCheckedCubismModel.this::checked).toList();
            }

            @Override
            public WarpDeformer find(DeformerId id) {
                facade.requireModelRead("model.warpDeformers.find");
                // A null result for an unknown id stays null.
                return checked(warps.find(id));
            }
        };
    }

    @Override
    public RotationDeformers rotationDeformers() {
        facade.requireModelRead("model.rotationDeformers");
        // Rotation deformers and their collection are returned exactly as the delegate gives them.
        return delegate.rotationDeformers();
    }

    @Override
    public Parts parts() {
        facade.requireModelRead("model.parts");
        return delegate.parts();
    }

    @Override
    public Parameters parameters() {
        facade.requireModelRead("model.parameters");
        return delegate.parameters();
    }

    @Override
    public ParameterGroups parameterGroups() {
        facade.requireModelRead("model.parameterGroups");
        return delegate.parameterGroups();
    }

    @Override
    public ModelTextures textures() {
        // Reaching the textures needs write permission even just to look at them, because the
        // collection allows writes.
        facade.requireModelWrite("model.textures");
        return delegate.textures();
    }

    @Override
    public ParameterBindings parameterBindings(ParameterId parameterId) {
        // Write permission is checked only when the bindings object is reached; calls on the
        // returned object are not checked here.
        facade.requireModelWrite("model.parameterBindings");
        return delegate.parameterBindings(parameterId);
    }

    @Override
    public ParameterBindingBatch parameterBindingBatch() {
        // The batch is gated the same way as a single parameter's bindings: write permission at
        // access only.
        facade.requireModelWrite("model.parameterBindingBatch");
        return delegate.parameterBindingBatch();
    }

    @Override
    public ModelNamingIndex namingIndex() {
        facade.requireModelRead("model.namingIndex");
        return delegate.namingIndex();
    }

    @Override
    public void renameDeformers(List<DeformerRename> renames) {
        // Renaming is a write on the model itself, separate from the checks on individual deformer
        // wrappers.
        facade.requireModelWrite("model.renameDeformers");
        delegate.renameDeformers(renames);
    }

    @Override
    public ModelEditLevel editLevel() {
        facade.requireModelRead("model.editLevel");
        return delegate.editLevel();
    }

    @Override
    public boolean defaultKeyformLocked() {
        facade.requireModelRead("model.defaultKeyformLocked");
        return delegate.defaultKeyformLocked();
    }

    @Override
    public void update() {
        // Update is treated as a write.
        facade.requireModelWrite("model.update");
        delegate.update();
    }

    @Override
    public CubismRenderedPixels renderPixels(int width, int height) {
        // Rendering pixels needs only read permission.
        facade.requireModelRead("model.renderPixels");
        return delegate.renderPixels(width, height);
    }

    /** A read: the export copies the model out and leaves it unchanged. */
    @Override
    public CubismMocExport exportMoc(CubismMocExportSettings settings) {
        facade.requireModelRead("model.exportMoc");
        return delegate.exportMoc(settings);
    }

    @Override
    public void replaceArtMeshClipMasks(List<ClipMaskReplacement> replacements) {
        facade.requireModelWrite("model.replaceArtMeshClipMasks");
        delegate.replaceArtMeshClipMasks(replacements);
    }

    /** A warp or generic deformer is wrapped; a rotation, or an unknown id's null, is handed on as it is. */
    private Deformer checked(Deformer deformer) {
        // Warps are tested first, so a warp always gets the warp wrapper even though it is also a
        // Deformer.
        if (deformer instanceof WarpDeformer warp) {
            return checked(warp);
        }
        // Null and rotations pass through; anything else gets the generic wrapper, built as an
        // empty anonymous subclass because PermissionCheckedDeformer is abstract.
        return deformer == null || deformer instanceof RotationDeformer
                ? deformer : new PermissionCheckedDeformer(facade, this, deformer) { };
    }

    /** An unknown id's result is handed on as it is, so an absent warp stays absent. */
    private WarpDeformer checked(WarpDeformer warp) {
        // This model is passed as the owner, so the wrapper records the checked model it was
        // reached through.
        return warp == null ? null : new PermissionCheckedWarpDeformer(facade, this, warp);
    }
}
