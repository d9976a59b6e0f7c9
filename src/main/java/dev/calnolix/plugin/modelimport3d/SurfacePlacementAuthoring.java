/*
 * Places imported surface roots under a rotation deformer and rewrites their stored forms so that
 * their coordinates become relative to that deformer's origin. The two wrap overloads and
 * fitCanvas create or adopt the placement deformer. attachCentered then reparents each root and
 * expects every form to be shifted by the placement origin, as computed by rebased; if the SDK
 * leaves the forms unchanged, writeRebased writes them itself. Each step reads the authoring
 * snapshot back and throws IllegalStateException when it differs from what was expected. fitCanvas
 * finally gives the placement a form from canvasForm that centers and scales a 1024-unit layout on
 * the canvas.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.id.DeformerId;
import dev.calnolix.sdk.cubism.model.CubismModel;
import dev.calnolix.sdk.cubism.model.Deformer;
import dev.calnolix.sdk.cubism.model.Drawable;
import dev.calnolix.sdk.cubism.model.Part;
import dev.calnolix.sdk.cubism.model.Point2;
import dev.calnolix.sdk.cubism.model.RotationAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.RotationDeformer;
import dev.calnolix.sdk.cubism.model.RotationDeformerForm;
import dev.calnolix.sdk.cubism.model.RotationKeyformForm;
import dev.calnolix.sdk.cubism.model.WarpAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.WarpDeformer;
import dev.calnolix.sdk.cubism.model.WarpGrid;
import dev.calnolix.sdk.cubism.model.WarpKeyformPositions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/** Deterministic spatial placement authoring stored in Cubism deformer normal forms. */
final class SurfacePlacementAuthoring {

    /**
     * The class holds only static helpers and is never instantiated.
     */
    private SurfacePlacementAuthoring() {
    }

    /** Centers a prepared neutral-Angle surface root at the imported model's framing center. */
    static RotationDeformer wrap(final CubismModel model, final Part part, final SurfaceImport.Request request,
                                 final Deformer root) {
        // The origin is where project puts the camera pivot on the canvas, with Y flipped: centerX
        // 512, centerY 512, scale 100 and pivot (0, 1.2) give (512, 392).
        final SurfaceProjection.Camera camera = request.camera();
        return wrapAt(model, part, request.placementName(),
                root, (float) (camera.centerX() + camera.scale() * camera.pivot().x()),
                (float) (camera.centerY() - camera.scale() * camera.pivot().y()));
    }

    /** Centers an already parentless surface root at its prepared neutral-Angle Cubism origin. */
    static RotationDeformer wrap(final CubismModel model, final Part part, final String name, final Deformer root) {
        // A warp root keeps origin (0, 0), so its rebase subtracts nothing.
        float cx = 0f, cy = 0f;
        if (root instanceof RotationDeformer rd) {
            // Only the first stored form sets the origin, even when the rotation root has more
            // keyforms.
            final RotationDeformerForm form = rd.authoringSnapshot().forms().get(0).value();
            cx = form.originX();
            cy = form.originY();
        }
        // The placement name is the given name plus a fixed suffix.
        return wrapAt(model, part, name + " 整体定位", root, cx, cy);
    }

    /**
     * Shared by both wrap overloads: creates the placement, checks its readback, then reparents
     * the root and returns the placement.
     */
    private static RotationDeformer wrapAt(final CubismModel model, final Part part, final String name,
                                            final Deformer root, final float cx, final float cy) {
        // A root that already has a parent is rejected before any deformer is created, so this
        // failure leaves the model unchanged.
        if (root.parentDeformerId().isPresent()) throw new IllegalStateException("projection root already has a parent");

        final RotationDeformer placement = model.deformers().createRotation(name, part, -1);
        // Angle 0, scale 1 and no reflection make the placement a plain translation to (cx, cy),
        // which is why rebased only subtracts the origin.
        final RotationDeformerForm neutral = new RotationDeformerForm(0f, cx, cy, 1f, false, false);
        placement.replaceForm(neutral);
        final RotationAuthoringSnapshot bank = placement.authoringSnapshot();
        // Readback must show a top-level deformer with no parameter axes and exactly the one
        // neutral form, or the call fails.
        if (placement.parentDeformerId().isPresent() || !bank.axes().isEmpty() || bank.forms().size() != 1
                || !bank.forms().get(0).value().equals(neutral))
            throw new IllegalStateException("unbound centered placement required");

        attachCentered(root, placement, cx, cy);
        return placement;
    }

    private static void attachCentered(final Deformer root, final RotationDeformer placement, final float cx, final float cy) {
        // stored throws for roots that are neither warp nor rotation, before the parent is
        // changed.
        final Object before = stored(root);
        root.setTargetDeformer(Optional.of(placement.id()));
        // Every form is expected to shift by (-cx, -cy): a rotation origin (600, 400) under a
        // placement at (512, 512) becomes (88, -112).
        final Object expected = rebased(before, cx, cy);
        final Object actual = stored(root);
        // If setting the target deformer already converted the forms exactly, nothing more is
        // written.
        if (!actual.equals(expected)) {
            // Any change other than the exact rebase is rejected; an unchanged snapshot means the
            // forms must be written here.
            if (!actual.equals(before)) throw new IllegalStateException("unexpected projection parent conversion");
            writeRebased(root, expected);
        }
        // This check covers both paths: the parent must be the placement and the stored snapshot
        // must equal the rebased one.
        if (!root.parentDeformerId().equals(Optional.of(placement.id())) || !expected.equals(stored(root)))
            throw new IllegalStateException("centered placement changed projection forms");
    }

    /**
     * Writes a rebased snapshot in two steps: first the base form, which is the only form when
     * there are no axes or else the first cell whose coordinates all equal the axis defaults, then
     * every other cell's form, looked up by form GUID in the target snapshot; with axes but no
     * cell at the defaults, orElseThrow throws NoSuchElementException.
     */
    private static void writeRebased(final Deformer root, final Object expected) {
        if (root instanceof RotationDeformer rd) {
            final RotationAuthoringSnapshot before = rd.authoringSnapshot();
            final RotationAuthoringSnapshot target = (RotationAuthoringSnapshot) expected;
            final HashMap<String, Float> defaults = new HashMap<>();
            for (final RotationAuthoringSnapshot.Axis axis : before.axes())
                defaults.put(axis.parameterGuid(), axis.defaultValue());
            final String base = before.axes().isEmpty() ? before.forms().get(0).formGuid()
                    : before.cells().stream().filter(cell -> cell.coordinates().stream()
                            .allMatch(c -> c.value() == defaults.get(c.parameterGuid()))).findFirst().orElseThrow().formGuid();
            final HashMap<String, RotationDeformerForm> values = new HashMap<>();
            for (final RotationAuthoringSnapshot.Form form : target.forms())
                values.put(form.formGuid(), form.value());
            // The base form is written first and the snapshot is read again, so the keyform edit
            // below starts from the state after that write.
            rd.replaceForm(values.get(base));
            final RotationAuthoringSnapshot afterBase = rd.authoringSnapshot();
            // Each non-base cell keeps its coordinates and GUID and gets the target form with that
            // GUID.
            final var edits = afterBase.cells().stream().filter(cell -> !cell.formGuid().equals(base))
                    .map(cell -> new RotationKeyformForm(cell.coordinates(), cell.formGuid(), values.get(cell.formGuid()))).toList();
            // Skipped when the base is the only cell.
            if (!edits.isEmpty()) rd.setOrdinaryKeyformForms(afterBase, edits);
        } else {
            // Only a warp root reaches here, because stored already rejected other types.
            final WarpDeformer warp = (WarpDeformer) root;
            final WarpAuthoringSnapshot before = warp.authoringSnapshot();
            final WarpAuthoringSnapshot target = (WarpAuthoringSnapshot) expected;
            final HashMap<String, Float> defaults = new HashMap<>();
            for (final WarpAuthoringSnapshot.Axis axis : before.axes())
                defaults.put(axis.parameterGuid(), axis.defaultValue());
            final String base = before.axes().isEmpty() ? before.forms().get(0).formGuid()
                    : before.cells().stream().filter(cell -> cell.coordinates().stream()
                            .allMatch(c -> c.value() == defaults.get(c.parameterGuid()))).findFirst().orElseThrow().formGuid();
            final HashMap<String, java.util.List<Point2>> values = new HashMap<>();
            for (final WarpAuthoringSnapshot.Form form : target.forms())
                values.put(form.formGuid(), form.controlPoints());
            // Rows, columns and the quad setting come from the target, which copied them
            // unchanged; only the base control points are rebased.
            warp.replaceGrid(new WarpGrid(target.rows(), target.columns(), target.quadTransform(), values.get(base)));
            final WarpAuthoringSnapshot afterBase = warp.authoringSnapshot();
            // Same per-cell edit as the rotation branch, carrying rebased control point lists.
            final var edits = afterBase.cells().stream().filter(cell -> !cell.formGuid().equals(base))
                    .map(cell -> new WarpKeyformPositions(cell.coordinates(), cell.formGuid(), values.get(cell.formGuid()))).toList();
            if (!edits.isEmpty()) warp.setOrdinaryKeyformPositions(afterBase, edits);
        }
    }

    /** Shifts every stored form by the placement origin, keeping form GUIDs, axes and cells. */
    static Object rebased(final Object before, final float cx, final float cy) {
        if (before instanceof RotationAuthoringSnapshot b) return new RotationAuthoringSnapshot(
                b.deformerId(), b.sourceGuid(), b.baseAngle(), b.axes(), b.cells(), b.forms().stream().map(f -> {
            final RotationDeformerForm v = f.value();
            // Angle, scale and reflection flags stay as stored; only the origin moves.
            return new RotationAuthoringSnapshot.Form(f.formGuid(), new RotationDeformerForm(
                v.angle(), v.originX() - cx, v.originY() - cy, v.scale(), v.reflectedX(), v.reflectedY()));
        }).toList());
        // Anything other than a rotation snapshot is cast to a warp snapshot, and each of its
        // control points is shifted by the same (-cx, -cy).
        final WarpAuthoringSnapshot warpBefore = (WarpAuthoringSnapshot) before;
        return new WarpAuthoringSnapshot(warpBefore.deformerId(), warpBefore.sourceGuid(), warpBefore.rows(),
            warpBefore.columns(), warpBefore.quadTransform(), warpBefore.axes(), warpBefore.cells(), warpBefore.forms().stream()
            .map(f -> new WarpAuthoringSnapshot.Form(f.formGuid(), f.controlPoints().stream()
                .map(p -> new Point2(p.x() - cx, p.y() - cy)).toList())).toList());
    }

    /** Orientation-preserving Cubism placement for an imported canvas (1024 is the neutral scale). */
    static RotationDeformerForm canvasForm(final double imageWidth, final double imageHeight) {
        if (!Double.isFinite(imageWidth) || !Double.isFinite(imageHeight) || imageWidth <= 0 || imageHeight <= 0)
            throw new IllegalArgumentException("Canvas dimensions must be finite and positive");
        // The shorter side is fitted to 1024 units: a 2048 x 1536 canvas gives scale 1.5 and
        // origin (1024, 768).
        final float scale = (float) (Math.min(imageWidth, imageHeight) / 1024D);
        return new RotationDeformerForm(0f, (float) (imageWidth / 2D), (float) (imageHeight / 2D), scale, false, false);
    }

    /**
     * Collects IDs from both deformer listings into a set, so a deformer listed in both counts
     * once; fitCanvas ignores every ID in such a set when looking for new roots.
     */
    static Set<DeformerId> deformerIds(final CubismModel model) {
        final HashSet<DeformerId> ids = new HashSet<>();
        for (final Deformer d : model.deformers().all()) ids.add(d.id());
        for (final RotationDeformer d : model.rotationDeformers().all()) ids.add(d.id());
        return ids;
    }

    /**
     * Adopts a single axis-free new rotation root in place, or wraps the new roots and unparented meshes
     * in a fresh placement, then applies the canvas form.
     */
    static void fitCanvas(final CubismModel model, final Set<DeformerId> existing, final java.util.List<ArtMeshId> meshIds, final String name) {
        // The form is built before the early return, so a non-finite or non-positive canvas size
        // throws even for that case.
        final RotationDeformerForm form = canvasForm(model.canvas().widthPixels(), model.canvas().heightPixels());
        // For a 1024 x 1024 canvas, canvasForm gives angle 0, origin (512, 512) and scale 1, the
        // same as the neutral placement below, so no placement is added.
        if (model.canvas().widthPixels() == 1024f && model.canvas().heightPixels() == 1024f) return;
        // Keyed by ID so that a deformer listed by both sources is taken once, in first-seen
        // order.
        final LinkedHashMap<DeformerId, Deformer> roots = new LinkedHashMap<>();
        for (final Deformer d : model.deformers().all())
            if (!existing.contains(d.id()) && d.parentDeformerId().isEmpty()) roots.put(d.id(), d);
        for (final RotationDeformer d : model.rotationDeformers().all())
            if (!existing.contains(d.id()) && d.parentDeformerId().isEmpty()) roots.put(d.id(), d);
        final RotationDeformer placement;
        final Object found;
        // A lone new rotation root without axes is adopted as the placement; its stored form is
        // then overwritten by the canvas form instead of being nested.
        if (roots.size() == 1 && (found = roots.values().iterator().next()) instanceof RotationDeformer rd
                && rd.authoringSnapshot().axes().isEmpty()) {
            placement = rd;
        } else {
            // Otherwise a new top-level placement is created with no part; its neutral origin
            // (512, 512) at scale 1 matches the center of a 1024-unit layout.
            placement = model.deformers().createRotation(name, null, -1);
            placement.replaceForm(new RotationDeformerForm(0f, 512f, 512f, 1f, false, false));
            // Each new root is rebased by (-512, -512): a warp control point at (300, 700) is
            // stored as (-212, 188).
            for (final Deformer d : roots.values()) attachCentered(d, placement, 512f, 512f);
            // Only meshes in the given list that have no parent are moved under the placement.
            for (final ArtMeshId id : meshIds) {
                final dev.calnolix.sdk.cubism.model.Drawable mesh = model.drawables().find(id);
                if (mesh.parentDeformerId().isEmpty()) mesh.setTargetDeformer(Optional.of(placement.id()));
            }
        }
        // Switching from the neutral form to the canvas form moves the placement origin to the
        // canvas center and applies the fitted scale.
        placement.replaceForm(form);
        // The readback compares only the first stored form.
        if (!placement.authoringSnapshot().forms().get(0).value().equals(form)) throw new IllegalStateException("Canvas placement readback failed");
    }

    /**
     * Returns the authoring snapshot as Object so that warp and rotation roots share one compare
     * and rebase path.
     */
    private static Object stored(final Deformer deformer) {
        if (deformer instanceof WarpDeformer warp) return warp.authoringSnapshot();
        if (deformer instanceof RotationDeformer rotation) return rotation.authoringSnapshot();
        throw new IllegalArgumentException("Warp or Rotation projection root required");
    }
}
