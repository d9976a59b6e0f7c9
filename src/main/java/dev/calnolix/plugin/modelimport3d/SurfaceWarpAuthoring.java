/*
 * Validates an imported surface's warp chart against the requested yaw and pitch domain and pixel
 * error budget, precomputes projected warp controls for every yaw and pitch key pair, then builds
 * the model objects inside one authoring transaction. prepare produces a Prepared holding the
 * flattened control samples; derivedImages and faceColors swap only its image plan. apply runs
 * assemble inside transactions.execute, and assemble creates the part, warp, meshes, image
 * bindings, parameters and baked keyforms, reporting each Stage in order. After each mutation it
 * re-reads every mesh through verifyInputs and verifyImageInputs, so any native change to the
 * meshes aborts the transaction with an exception. acceptParentRoundTrip measures the position
 * round-off caused by attaching the meshes to the warp and charges it against the remaining pixel
 * budget.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.id.DeformerId;
import dev.calnolix.sdk.cubism.id.ParameterBindingPointId;
import dev.calnolix.sdk.cubism.id.ParameterId;
import dev.calnolix.sdk.cubism.model.ArtMeshAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.ArtMeshTextureInput;
import dev.calnolix.sdk.cubism.model.CubismModel;
import dev.calnolix.sdk.cubism.model.Deformer;
import dev.calnolix.sdk.cubism.model.Drawable;
import dev.calnolix.sdk.cubism.model.ModelImageBinding;
import dev.calnolix.sdk.cubism.model.ParameterBindingPoint;
import dev.calnolix.sdk.cubism.model.ParameterBindingTarget;
import dev.calnolix.sdk.cubism.model.ParameterDefinition;
import dev.calnolix.sdk.cubism.model.ParameterType;
import dev.calnolix.sdk.cubism.model.Part;
import dev.calnolix.sdk.cubism.model.PartId;
import dev.calnolix.sdk.cubism.model.Point2;
import dev.calnolix.sdk.cubism.model.RotationDeformer;
import dev.calnolix.sdk.cubism.model.WarpDeformer;
import dev.calnolix.sdk.cubism.model.WarpGrid;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionOptions;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionResult;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionService;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

/** Authors an imported 3D surface as a warp deformer with baked yaw/pitch keyforms. */
final class SurfaceWarpAuthoring {
  private SurfaceWarpAuthoring() {}

  /**
   * assemble reports these to Observer.completed in declaration order, with BAKED last, after
   * placement wrapping and the final checks.
   */
  enum Stage {
    IDENTITY,
    MATERIAL,
    ATTACHED,
    NEUTRAL,
    BOUND,
    BAKED
  }

  /** Receives progress notifications while a prepared import is assembled. */
  @FunctionalInterface
  interface Observer {
    void completed(Stage stage);

    /**
     * assemble calls this once, after acceptParentRoundTrip and before ATTACHED, with the Created
     * that carries the measured drift and pixel bound; the default ignores it.
     */
    default void parentRoundTrip(Created created) {}
  }

  /** Every source-grid key and residual is fixed before a native transaction begins. */
  static final class Prepared {
    final SurfaceImport.Request request;
    final SurfaceWarpChartPlan.Plan geometry;
    final SurfaceWarpImagePlan.Plan images;
    final SurfaceKeyPlan.Grid grid;
    final List<Float> yawKeys;
    final List<Float> pitchKeys;
    /**
     * The bound computed by prepare: the larger of the source and packed residuals scaled to
     * pixels, plus the interpolation estimate. acceptParentRoundTrip adds parent rounding to it
     * and compares the sum with maximumErrorPixels.
     */
    final double idealErrorBoundPixels;
    final double maximumErrorPixels;
    /**
     * Flattened projected controls, ordered yaw-major, then pitch, then control index, with two
     * floats per point. Each pose block is sourceControls().size() * 2 floats long.
     */
    private final float[] xy;

    private Prepared(
        SurfaceImport.Request request,
        SurfaceWarpChartPlan.Plan geometry,
        SurfaceWarpImagePlan.Plan images,
        SurfaceKeyPlan.Grid grid,
        List<Float> yawKeys,
        List<Float> pitchKeys,
        double error,
        double maximumErrorPixels,
        float[] xy) {
      this.request = request;
      this.geometry = geometry;
      this.images = images;
      this.grid = grid;
      this.yawKeys = yawKeys;
      this.pitchKeys = pitchKeys;
      this.idealErrorBoundPixels = error;
      this.maximumErrorPixels = maximumErrorPixels;
      this.xy = xy;
    }

    /**
     * Projects the camera pivot onto the canvas when a roll parameter exists, and returns 0
     * otherwise so controls stay unshifted; e.g. centerX 500, scale 100 and pivot.x 0.5 give 550.
     */
    float rollOriginX() {
      return request.roll().isPresent()
          ? (float) (request.camera().centerX() + request.camera().scale() * request.camera().pivot().x())
          : 0F;
    }

    /**
     * The vertical origin subtracts the scaled pivot where the horizontal one adds it, so pivot y
     * and canvas y run in opposite directions.
     */
    float rollOriginY() {
      return request.roll().isPresent()
          ? (float) (request.camera().centerY() - request.camera().scale() * request.camera().pivot().y())
          : 0F;
    }

    /**
     * Returns a lazy view over xy rather than a copy, and each get builds a fresh Point2 shifted
     * by the roll origin. Under a roll deformer the points are therefore local to it.
     */
    List<Point2> controls(int yawIndex, int pitchIndex) {
      if (yawIndex < 0 || yawIndex >= yawKeys.size()
          || pitchIndex < 0 || pitchIndex >= pitchKeys.size()) {
        throw new IndexOutOfBoundsException();
      }
      int size = geometry.sourceControls().size();
      // Matches the fill order in prepare; e.g. with 3 pitch keys and 16 controls, pose (1, 2)
      // starts at (1*3+2)*16*2 = 160.
      int offset = (yawIndex * pitchKeys.size() + pitchIndex) * size * 2;
      return new AbstractList<>() {
        @Override
        public int size() {
          return size;
        }

        @Override
        public Point2 get(int index) {
          if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(index);
          }
          return new Point2(
              xy[offset + index * 2] - rollOriginX(),
              xy[offset + index * 2 + 1] - rollOriginY());
        }
      };
    }
  }

  /**
   * IDs, snapshots and image bindings created by one import, together with the
   * drift measured when the meshes were attached to the warp.
   */
  record Created(
      PartId partId,
      DeformerId warpId,
      List<ArtMeshId> meshIds,
      List<ArtMeshAuthoringSnapshot> sourceSnapshots,
      List<ModelImageBinding> imageBindings,
      double maximumParentLocalDrift,
      double parentRoundTripErrorBoundPixels) {

    /**
     * Used before any parent round trip has been measured, so both drift values start at zero.
     */
    Created(
        PartId partId,
        DeformerId warpId,
        List<ArtMeshId> meshIds,
        List<ArtMeshAuthoringSnapshot> sourceSnapshots,
        List<ModelImageBinding> imageBindings) {
      this(partId, warpId, meshIds, sourceSnapshots, imageBindings, 0D, 0D);
    }

    /**
     * Copies the lists, so later changes to the ArrayLists that assemble keeps cannot alter a
     * Created.
     */
    Created {
      meshIds = List.copyOf(meshIds);
      sourceSnapshots = List.copyOf(sourceSnapshots);
      imageBindings = List.copyOf(imageBindings);
    }

  }

  /** Builds every key-invariant value and grid sample before transaction callbacks exist. */
  static Prepared prepare(
      SurfaceWarpChartPlan.Plan geometry,
      SurfaceImport.Request request,
      SurfaceKeyPlan.Grid requestedGrid,
      double maximumIdealErrorPixels)
      throws IOException {
    Objects.requireNonNull(geometry);
    Objects.requireNonNull(request);
    Objects.requireNonNull(requestedGrid);
    // The check below needs at least three binding keys per axis, with ends equal to exactly minus
    // and plus the limit as floats. assemble later uses the same ends as the parameter ranges.
    List<Float> ys = SurfaceKeyformBake.bindingKeys(requestedGrid.yawKeys());
    List<Float> ps = SurfaceKeyformBake.bindingKeys(requestedGrid.pitchKeys());
    if (ys.size() < 3 || ps.size() < 3
        || ys.get(0) != (float) -request.yawLimit()
        || ys.get(ys.size() - 1) != (float) request.yawLimit()
        || ps.get(0) != (float) -request.pitchLimit()
        || ps.get(ps.size() - 1) != (float) request.pitchLimit()
        || !Double.isFinite(maximumIdealErrorPixels) || maximumIdealErrorPixels <= 0) {
      throw new IllegalArgumentException("joint key grid differs from requested rotation domain");
    }
    // The controls must form a (columns+1) by (rows+1) lattice, e.g. 20 points for 4 columns by 3
    // rows. forms counts yaw-by-pitch poses, and multiplyExact throws on int overflow. samples
    // must also equal the plan's own count and stay within the request's vertex cap.
    int points = geometry.sourceControls().size();
    int forms = Math.multiplyExact(ys.size(), ps.size());
    long samples = (long) points * forms;
    if (geometry.columns() < 1 || geometry.columns() > 512
        || geometry.rows() < 1 || geometry.rows() > 512
        || points != (long) (geometry.columns() + 1) * (geometry.rows() + 1)
        || forms > 4096
        || samples > request.maxProjectedVertices()
        || samples != geometry.controlSamples()
        || !Double.isFinite(geometry.maximumSourceResidual()) || geometry.maximumSourceResidual() < 0
        || samples > 20000000L
        || samples > 20000000L
        || geometry.meshes().isEmpty()
        || geometry.sources().stream().anyMatch(GlbSurfaceReader.Surface::doubleSided)) {
      throw new IllegalArgumentException("source Warp preparation exceeds supported geometry/key domain");
    }
    // radius is the largest 3D distance from any source control to the camera pivot.
    double radius = 0D;
    var pivot = request.camera().pivot();
    for (var p : geometry.sourceControls()) {
      radius = Math.max(radius, Math.hypot(Math.hypot(p.x() - pivot.x(), p.y() - pivot.y()), p.z() - pivot.z()));
    }
    double curvature = radius * request.camera().scale();
    // Uses the sagitta of an arc, r*h*h/8, for each axis's widest key step h in radians. For
    // example, a pixel radius of 200 with 15 degree steps on both axes gives
    // 200*(0.0685+0.0685)/8, about 3.43 pixels.
    double interpolation = curvature * (stepSquared(ys) + stepSquared(ps)) / 8D;
    // Takes the worse of the chart's fit residual and the bilinear residual of packed mesh
    // vertices, scales it to pixels, then adds the interpolation term.
    double bound = Math.max(geometry.maximumSourceResidual(), maximumPackedResidual(geometry))
        * request.camera().scale() + interpolation;
    if (!Double.isFinite(bound) || bound > maximumIdealErrorPixels) {
      throw new IllegalArgumentException("source fit/joint interpolation exceeds requested ideal accuracy");
    }
    SurfaceWarpImagePlan.Plan images = SurfaceWarpImagePlan.compile(geometry);
    // Fits in an int because samples was capped above; toIntExact would throw otherwise.
    float[] xy = new float[Math.toIntExact(samples * 2L)];
    int offset = 0;
    // Yaw outer and pitch inner, the same order that controls and assemble use to index the poses.
    for (float yaw : ys) {
      for (float pitch : ps) {
        for (var p : geometry.projectControls(request.camera(), new SurfaceProjection.Pose(yaw, pitch))) {
          xy[offset++] = p.x();
          xy[offset++] = p.y();
        }
      }
    }
    // The stored grid keeps the requested key lists but carries the interpolation estimate
    // computed here.
    return new Prepared(
        request,
        geometry,
        images,
        new SurfaceKeyPlan.Grid(requestedGrid.yawKeys(), requestedGrid.pitchKeys(), interpolation),
        ys,
        ps,
        bound,
        maximumIdealErrorPixels,
        xy);
  }

  /** Recompiles the image plan in derived mode for the same prepared geometry. */
  static Prepared derivedImages(Prepared prepared) throws IOException {
    // Only the image plan is rebuilt; the geometry, keys, bounds and the same xy array are shared
    // with the given Prepared.
    SurfaceWarpImagePlan.Plan images = SurfaceWarpImagePlan.compileDerived(prepared.geometry);
    return new Prepared(
        prepared.request,
        prepared.geometry,
        images,
        prepared.grid,
        prepared.yawKeys,
        prepared.pitchKeys,
        prepared.idealErrorBoundPixels,
        prepared.maximumErrorPixels,
        prepared.xy);
  }

  /** Replaces the image plan with its face-color variant, keeping every other prepared value. */
  static Prepared faceColors(Prepared prepared) throws IOException {
    return new Prepared(
        prepared.request,
        prepared.geometry,
        SurfaceWarpImagePlan.faceColors(prepared.images),
        prepared.grid,
        prepared.yawKeys,
        prepared.pitchKeys,
        prepared.idealErrorBoundPixels,
        prepared.maximumErrorPixels,
        prepared.xy);
  }

  /**
   * For each mesh vertex, locates its cell from its warp-local coordinate and bilinearly
   * interpolates that cell's four 3D source controls. It returns the largest 3D distance from the
   * vertex's original source position. Local coordinates outside the unit square throw.
   */
  private static double maximumPackedResidual(SurfaceWarpChartPlan.Plan geometry) {
    double residual = 0D;
    for (SurfaceWarpChartPlan.Mesh mesh : geometry.meshes()) {
      for (int i = 0; i < mesh.warpLocal().size(); i++) {
        Point2 local = mesh.warpLocal().get(i);
        if (local.x() < 0 || local.x() > 1 || local.y() < 0 || local.y() > 1) {
          throw new IllegalArgumentException("packed source vertex outside control atlas");
        }
        double u = (double) local.x() * geometry.columns();
        double v = (double) local.y() * geometry.rows();
        // The clamp puts coordinate 1 into the last cell; e.g. with 4 columns, x = 1 gives u = 4,
        // cell 3 and a = 1.
        int x = Math.min((int) Math.floor(u), geometry.columns() - 1);
        int y = Math.min((int) Math.floor(v), geometry.rows() - 1);
        // Row-major lattice index, so the corners are the cell's top-left, right neighbour, the
        // point below, and the point below-right, in the order of weights.
        int id = y * (geometry.columns() + 1) + x;
        double a = u - x;
        double b = v - y;
        List<SurfaceProjection.Vertex> corners = List.of(
            geometry.sourceControls().get(id),
            geometry.sourceControls().get(id + 1),
            geometry.sourceControls().get(id + geometry.columns() + 1),
            geometry.sourceControls().get(id + geometry.columns() + 2));
        double[] weights = {(1 - a) * (1 - b), a * (1 - b), (1 - a) * b, a * b};
        double px = 0D;
        double py = 0D;
        double pz = 0D;
        for (int c = 0; c < 4; c++) {
          SurfaceProjection.Vertex p = corners.get(c);
          px += weights[c] * p.x();
          py += weights[c] * p.y();
          pz += weights[c] * p.z();
        }
        var original = mesh.sourcePositions().get(i);
        residual = Math.max(residual, Math.hypot(Math.hypot(px - original.x(), py - original.y()), pz - original.z()));
      }
    }
    return residual;
  }

  /**
   * Returns the widest gap between consecutive keys, converted from degrees to radians and
   * squared; e.g. keys -30, 0, 30 give 0.5236 squared, about 0.274. A negative gap never raises
   * the maximum.
   */
  private static double stepSquared(List<Float> keys) {
    double maximum = 0D;
    for (int i = 1; i < keys.size(); i++) {
      maximum = Math.max(maximum, Math.toRadians((double) keys.get(i) - keys.get(i - 1)));
    }
    return maximum * maximum;
  }

  /** Runs the import as one authoring transaction without progress notifications. */
  static AuthoringTransactionResult<Created> apply(
      Prepared prepared,
      Supplier<CubismModel> current,
      AuthoringTransactionService transactions) {
    // Delegates with an observer that ignores every stage.
    return apply(prepared, current, transactions, stage -> {});
  }

  /** Runs the import as one authoring transaction, reporting each stage to the observer. */
  static AuthoringTransactionResult<Created> apply(
      Prepared prepared,
      Supplier<CubismModel> current,
      AuthoringTransactionService transactions,
      Observer observer) {
    Objects.requireNonNull(prepared);
    Objects.requireNonNull(current);
    Objects.requireNonNull(transactions);
    Objects.requireNonNull(observer);
    // The model is fetched through the supplier inside the transaction callback, not when apply is
    // called.
    return transactions.execute(
        AuthoringTransactionOptions.of("Import 3D " + prepared.request.name()),
        () -> assemble(current.get(), prepared, observer));
  }

  /** Creates the part, warp, meshes, parameters and keyforms of a prepared import. */
  static Created assemble(CubismModel model, Prepared p, Observer observer) {
    Objects.requireNonNull(model);
    Objects.requireNonNull(observer);
    // Rejects any existing parameter whose ID equals yaw, pitch or the roll ID when present.
    // Nothing has been created yet, so a clash leaves the model untouched.
    if (model.parameters().all().stream().anyMatch(v -> v.id().equals(p.request.yaw())
        || v.id().equals(p.request.pitch())
        || p.request.roll().filter(v.id()::equals).isPresent())) {
      throw new IllegalArgumentException("import parameter ID already exists");
    }
    // In derived mode each input goes through the native triangulation preview. Positions must
    // match exactly, and faces must match as counted oriented triangles, so a rotated index order
    // passes but flipped winding does not.
    if (p.images.derived) {
      for (var input : p.images.inputs) {
        var preview = model.drawables().previewSourceTriangulation(input.imageGeometry());
        if (!preview.positions().equals(input.imageGeometry().positions())
            || !orientedFaces(preview.triangleIndices()).equals(orientedFaces(input.imageGeometry().triangleIndices()))) {
          throw new IllegalArgumentException("原生编辑网格预览无法保留模型全部顶点和面。");
        }
      }
    }
    Part part = model.parts().create(p.request.name(), null, -1);
    WarpDeformer warp = model.deformers()
        .createWarp(p.request.warpName(), part, -1, p.geometry.rows(), p.geometry.columns());
    // Identity lattice in row-major order, control (x, y) at (x/columns, y/rows); e.g. 2 columns
    // by 1 row gives (0,0), (0.5,0), (1,0), (0,1), (0.5,1), (1,1).
    List<Point2> identity = new ArrayList<>();
    for (int y = 0; y <= p.geometry.rows(); y++) {
      for (int x = 0; x <= p.geometry.columns(); x++) {
        identity.add(new Point2((float) x / p.geometry.columns(), (float) y / p.geometry.rows()));
      }
    }
    warp.replaceGrid(new WarpGrid(p.geometry.rows(), p.geometry.columns(), true, identity));
    // root is the outermost deformer handed to placement wrapping at the end: the roll rotation
    // deformer when present, otherwise the warp.
    Deformer root = warp;
    RotationDeformer roll = null;
    if (p.request.roll().isPresent()) {
      roll = SurfaceRotationAuthoring.create(model, part, p.request);
      root = roll;
    }
    observer.completed(Stage.IDENTITY);

    List<ArtMeshId> ids = new ArrayList<>();
    List<ArtMeshAuthoringSnapshot> snapshots = new ArrayList<>();
    for (int i = 0; i < p.images.inputs.size(); i++) {
      var input = p.images.inputs.get(i);
      Drawable mesh = model.drawables().createWithSourceGeometry(
          p.request.layeredMeshName(i),
          part,
          -1,
          input.imageGeometry(),
          input.defaultLocal());
      // verifyInputs treats culling off as a change, so culling must be on before the first check.
      mesh.setCulling(true);
      ids.add(mesh.id());
      snapshots.add(mesh.authoringSnapshot());
    }
    Created initial = new Created(part.id(), warp.id(), ids, snapshots, List.of());
    // Native creation must store exactly one form whose positions equal the prepared defaultLocal.
    for (int i = 0; i < snapshots.size(); i++) {
      if (snapshots.get(i).forms().size() != 1
          || !snapshots.get(i).forms().get(0).positions().equals(p.images.inputs.get(i).defaultLocal())) {
        throw new IllegalStateException("native creation changed prepared default positions");
      }
    }
    verifyInputs(model, initial, p.images.inputs, Optional.empty());
    // Created is immutable, so it is rebuilt with the bindings rather than updated.
    List<ModelImageBinding> bindings = bindImages(model, initial, p.images);
    Created created = new Created(part.id(), warp.id(), ids, snapshots, bindings);
    observer.completed(Stage.MATERIAL);

    // Attaching the meshes to the warp lets the native side re-express default positions. The
    // snapshots that acceptParentRoundTrip returns become the baseline for every later
    // verifyInputs call.
    for (ArtMeshId id : ids) {
      model.drawables().find(id).setTargetDeformer(Optional.of(warp.id()));
    }
    created = acceptParentRoundTrip(model, created, p);
    observer.parentRoundTrip(created);
    verifyInputs(model, created, p.images.inputs, Optional.of(warp.id()));
    verifyImageInputs(model, created);
    observer.completed(Stage.ATTACHED);

    // With roll, the warp is parented to the rotation deformer and its identity grid is shifted by
    // the roll origin, so the lattice is expressed in the rotation's local space.
    if (roll != null) {
      warp.setTargetDeformer(Optional.of(roll.id()));
      List<Point2> localIdentity = identity.stream()
          .map(v -> new Point2(v.x() - p.rollOriginX(), v.y() - p.rollOriginY()))
          .toList();
      warp.replaceGrid(new WarpGrid(p.geometry.rows(), p.geometry.columns(), true, localIdentity));
      verifyInputs(model, created, p.images.inputs, Optional.of(warp.id()));
      verifyImageInputs(model, created);
    }
    // Neutral grid at the exact zero keys. If either key list lacks an exact 0, indexOf gives -1
    // and controls throws IndexOutOfBoundsException.
    warp.replaceGrid(new WarpGrid(
        p.geometry.rows(), p.geometry.columns(), true, p.controls(p.yawKeys.indexOf(0F), p.pitchKeys.indexOf(0F))));
    verifyInputs(model, created, p.images.inputs, Optional.of(warp.id()));
    verifyImageInputs(model, created);
    observer.completed(Stage.NEUTRAL);

    // Each parameter ranges from its first to its last key with default 0, which prepare checked
    // to be minus and plus the requested limit.
    model.parameters().createMany(List.of(
        new ParameterDefinition(
            p.request.yaw(), p.request.rotationName("Y"), p.yawKeys.get(0), 0F,
            p.yawKeys.get(p.yawKeys.size() - 1), ParameterType.NORMAL, false),
        new ParameterDefinition(
            p.request.pitch(), p.request.rotationName("X"), p.pitchKeys.get(0), 0F,
            p.pitchKeys.get(p.pitchKeys.size() - 1), ParameterType.NORMAL, false)));
    List<ParameterId> axes = List.of(p.request.yaw(), p.request.pitch());
    List<List<Float>> keys = List.of(p.yawKeys, p.pitchKeys);
    for (int axis = 0; axis < 2; axis++) {
      ArrayList<ParameterBindingPoint> points = new ArrayList<>();
      for (int k = 0; k < keys.get(axis).size(); k++) {
        // Point IDs join WARP_, the parameter ID value and the key index, so they stay distinct
        // per axis and per key.
        points.add(new ParameterBindingPoint(
            new ParameterBindingPointId("WARP_" + axes.get(axis).value() + "_" + k), keys.get(axis).get(k)));
      }
      model.parameterBindings(axes.get(axis)).bind(ParameterBindingTarget.warpDeformer(warp.id()), points);
    }
    verifyInputs(model, created, p.images.inputs, Optional.of(warp.id()));
    verifyImageInputs(model, created);
    observer.completed(Stage.BOUND);

    // Same yaw-major, pitch-minor pose order as xy, pairing each binding key pair with its
    // projected controls.
    ArrayList<SurfaceWarpKeyformBake.Controls> controls = new ArrayList<>();
    for (int y = 0; y < p.yawKeys.size(); y++) {
      for (int pitch = 0; pitch < p.pitchKeys.size(); pitch++) {
        controls.add(new SurfaceWarpKeyformBake.Controls(
            new SurfaceWarpKeyformBake.Pose(p.yawKeys.get(y), p.pitchKeys.get(pitch)), p.controls(y, pitch)));
      }
    }
    // Compiled from the warp snapshot taken after the bindings exist; write stores the keyforms
    // and verify reads them back from the warp.
    var bake = SurfaceWarpKeyformBake.compile(
        warp.authoringSnapshot(), p.request.yaw(), p.request.pitch(), p.grid, controls);
    bake.write(warp);
    bake.verify(warp);
    verifyInputs(model, created, p.images.inputs, Optional.of(warp.id()));
    verifyImageInputs(model, created);

    // Placement wraps the outermost deformer, and the meshes are checked again afterwards.
    SurfacePlacementAuthoring.wrap(model, part, p.request, root);
    verifyInputs(model, created, p.images.inputs, Optional.of(warp.id()));
    verifyImageInputs(model, created);
    observer.completed(Stage.BAKED);
    return created;
  }

  /**
   * Checks that attaching the meshes to the warp kept every snapshot field
   * except round-off in the default positions, and bounds the pixel error that
   * this round-off adds across all prepared control grids.
   */
  static Created acceptParentRoundTrip(CubismModel model, Created created, Prepared p) {
    var snapshots = new ArrayList<ArtMeshAuthoringSnapshot>();
    double maximum = 0D;
    double dx = 0D;
    double dy = 0D;
    for (int i = 0; i < created.meshIds().size(); i++) {
      var actual = model.drawables().find(created.meshIds().get(i)).authoringSnapshot();
      var before = created.sourceSnapshots().get(i);
      if (actual.forms().size() != 1
          || actual.forms().get(0).positions().size()
              != before.forms().get(0).positions().size()) {
        throw new IllegalStateException("parent conversion changed default form domain");
      }
      var form = actual.forms().get(0);
      boolean unchangedDomain = new ArtMeshAuthoringSnapshot(
          actual.artMeshId(),
          actual.sourceGuid(),
          actual.sourceGeometry(),
          actual.axes(),
          actual.cells(),
          List.of(new ArtMeshAuthoringSnapshot.Form(
              form.formGuid(), before.forms().get(0).positions(), form.drawOrder())),
          actual.morphKeys()).equals(before);
      if (!unchangedDomain) {
        throw new IllegalStateException("parent conversion changed source/form/grid identity");
      }
      for (int slot = 0; slot < form.positions().size(); slot++) {
        Point2 a = form.positions().get(slot);
        Point2 b = before.forms().get(0).positions().get(slot);
        double x = Math.abs((double) a.x() - b.x());
        double y = Math.abs((double) a.y() - b.y());
        dx = Math.max(dx, x);
        dy = Math.max(dy, y);
        maximum = Math.max(maximum, Math.hypot(x, y));
      }
      snapshots.add(actual);
    }
    // Under a Roll parent, allow two float ulps per axis at coordinate magnitude 512.
    double localLimit = p.request.roll().isPresent()
        ? 2D * Math.sqrt(2D) * Math.ulp(512F)
        : 1.0e-6D;
    if (maximum > localLimit) {
      throw new IllegalStateException(String.format(Locale.ROOT,
          "parent local delta=%.4g exceeds %.4g", maximum, localLimit));
    }
    // An exact round trip adds no pixel error, and the lattice scan is skipped.
    double bound = 0D;
    if (maximum > 0D) {
      double horizontal = 0D;
      double vertical = 0D;
      int columns = p.geometry.columns();
      int rows = p.geometry.rows();
      int size = p.geometry.sourceControls().size();
      // Steps through one pose block at a time. Edge lengths times columns or rows estimate the
      // largest pixel change per unit of local coordinate in each direction.
      for (int offset = 0; offset < p.xy.length; offset += size * 2) {
        for (int y = 0; y <= rows; y++) {
          for (int x = 0; x <= columns; x++) {
            int at = offset + 2 * (y * (columns + 1) + x);
            if (x < columns) {
              horizontal = Math.max(horizontal, Math.hypot(
                  (double) p.xy[at + 2] - p.xy[at], (double) p.xy[at + 3] - p.xy[at + 1]) * columns);
            }
            if (y < rows) {
              int next = at + 2 * (columns + 1);
              vertical = Math.max(vertical, Math.hypot(
                  (double) p.xy[next] - p.xy[at], (double) p.xy[next + 1] - p.xy[at + 1]) * rows);
            }
          }
        }
      }
      // Each axis's drift scales by its pixel slope, widened by a cross term for drift along the
      // other axis.
      bound = dx * horizontal * (1D + 2D * dy * rows) + dy * vertical * (1D + 2D * dx * columns);
    }
    // The ideal bound plus rounding must fit the caller's maximum, and a non-finite bound also
    // fails.
    if (!Double.isFinite(bound) || p.idealErrorBoundPixels + bound > p.maximumErrorPixels) {
      throw new IllegalStateException(String.format(Locale.ROOT,
          "parent rounding pixel bound=%.4g exceeds remaining budget", bound));
    }
    return new Created(
        created.partId(), created.warpId(), created.meshIds(), snapshots,
        created.imageBindings(), maximum, bound);
  }

  /**
   * Checks identity, parent, culling and visibility, geometry, layout, default positions and then
   * the whole snapshot in that order, and throws on the first difference with the mesh index. An
   * empty parent means the mesh must be unparented.
   */
  static void verifyInputs(
      CubismModel model,
      Created created,
      List<SurfaceWarpImagePlan.MeshInput> inputs,
      Optional<DeformerId> parent) {
    if (created.meshIds().size() != inputs.size()
        || created.sourceSnapshots().size() != inputs.size()) {
      throw new IllegalStateException("source mesh inventory changed");
    }
    for (int i = 0; i < inputs.size(); i++) {
      ArtMeshId id = created.meshIds().get(i);
      Drawable mesh = model.drawables().find(id);
      var actual = mesh.authoringSnapshot();
      var input = inputs.get(i);
      var original = created.sourceSnapshots().get(i);
      String difference = null;
      if (!actual.artMeshId().equals(id) || !actual.sourceGuid().equals(original.sourceGuid())) {
        difference = "source identity";
      } else if (!mesh.parentDeformerId().equals(parent)) {
        difference = "parent ownership";
      } else if (!mesh.culling() || !mesh.visible()) {
        difference = "culling/visibility";
      } else if (!actual.sourceGeometry().equals(input.imageGeometry())) {
        difference = "source image geometry/UV/indices";
      } else if (actual.forms().size() != original.forms().size()
          || !actual.cells().equals(original.cells())
          || !actual.axes().equals(original.axes())
          || !actual.morphKeys().equals(original.morphKeys())) {
        difference = "stored form/grid layout";
      } else if (!actual.forms().get(0).positions().equals(original.forms().get(0).positions())) {
        // The largest delta is computed only when the counts match; otherwise the message reports
        // 0 with the new count.
        var positions = actual.forms().get(0).positions();
        double maximum = 0D;
        if (positions.size() == original.forms().get(0).positions().size()) {
          for (int slot = 0; slot < positions.size(); slot++) {
            Point2 v = positions.get(slot);
            Point2 expected = original.forms().get(0).positions().get(slot);
            maximum = Math.max(maximum, Math.hypot(
                (double) v.x() - expected.x(), (double) v.y() - expected.y()));
          }
        }
        difference = String.format(Locale.ROOT, "local delta=%.4g count=%d", maximum, positions.size());
      } else if (!actual.equals(original)) {
        difference = "stored form identity/order";
      }
      if (difference != null) {
        throw new IllegalStateException("native mesh " + i + " changed " + difference);
      }
    }
  }

  /**
   * Canonicalises each triangle to its lexicographically smallest rotation, keeping winding, and
   * counts repeats. For example (5, 2, 7) becomes (2, 7, 5), while (5, 7, 2) becomes (2, 5, 7) and
   * stays distinct.
   */
  private static Map<List<Integer>, Integer> orientedFaces(List<Integer> indices) {
    if (indices.size() % 3 != 0) {
      throw new IllegalArgumentException("complete original faces required");
    }
    Map<List<Integer>, Integer> faces = new HashMap<>();
    for (int i = 0; i < indices.size(); i += 3) {
      int a = indices.get(i);
      int b = indices.get(i + 1);
      int c = indices.get(i + 2);
      int[] corners = {a, b, c};
      int first = 0;
      for (int j = 1; j < 3; j++) {
        for (int k = 0; k < 3; k++) {
          int difference = Integer.compare(corners[(j + k) % 3], corners[(first + k) % 3]);
          if (difference < 0) {
            first = j;
          }
          if (difference != 0) {
            break;
          }
        }
      }
      faces.merge(
          List.of(corners[first], corners[(first + 1) % 3], corners[(first + 2) % 3]), 1, Integer::sum);
    }
    return faces;
  }

  /**
   * The first mesh using an image index registers a new model image from its grant. Later meshes
   * with that index bind to the same model image, and the result must repeat the first binding's
   * image, raw image, model and generation. Geometry is re-verified after each bind.
   */
  private static List<ModelImageBinding> bindImages(
      CubismModel model,
      Created created,
      SurfaceWarpImagePlan.Plan images) {
    verifyInputs(model, created, images.inputs, Optional.empty());
    for (ArtMeshId id : created.meshIds()) {
      if (model.textures().textureInput(id).isPresent()) {
        throw new IllegalArgumentException("new mesh already has an image");
      }
    }
    ArrayList<ModelImageBinding> bindings = new ArrayList<>();
    var registered = new HashMap<Integer, ModelImageBinding>();
    for (int i = 0; i < created.meshIds().size(); i++) {
      ArtMeshId id = created.meshIds().get(i);
      int image = images.meshImages.get(i);
      ModelImageBinding first = registered.get(image);
      ModelImageBinding bound = first == null
          ? model.textures().registerImageAndBind(images.newGrant(image), id)
          : model.textures().bindModelImage(first.modelImageId(), id);
      if (bound == null
          || !bound.artMeshId().equals(Optional.of(id))
          || first != null
              && (!bound.modelImageId().equals(first.modelImageId())
                  || !bound.rawImageId().equals(first.rawImageId())
                  || !bound.modelId().equals(first.modelId())
                  || bound.modelGeneration() != first.modelGeneration())) {
        throw new IllegalStateException("shared source image ownership changed");
      }
      if (first == null) {
        registered.put(image, bound);
      }
      bindings.add(bound);
      verifyInputs(model, created, images.inputs, Optional.empty());
    }
    verifyImageInputs(model, new Created(
        created.partId(), created.warpId(), created.meshIds(), created.sourceSnapshots(), bindings));
    return List.copyOf(bindings);
  }

  /** Checks that each mesh still reads the model image it was bound to. */
  static void verifyImageInputs(CubismModel model, Created created) {
    if (created.meshIds().size() != created.imageBindings().size()) {
      throw new IllegalStateException("source image binding inventory");
    }
    for (int i = 0; i < created.meshIds().size(); i++) {
      ArtMeshId id = created.meshIds().get(i);
      ModelImageBinding expected = created.imageBindings().get(i);
      ArtMeshTextureInput actual = model.textures().textureInput(id).orElseThrow();
      if (!actual.artMeshId().equals(id)
          || actual.kind() != ArtMeshTextureInput.Kind.MODEL_IMAGE
          || !actual.modelImageId().equals(Optional.of(expected.modelImageId()))
          || !actual.modelId().equals(expected.modelId())
          || actual.modelGeneration() != expected.modelGeneration()) {
        throw new IllegalStateException("source image readback changed");
      }
    }
  }
}
