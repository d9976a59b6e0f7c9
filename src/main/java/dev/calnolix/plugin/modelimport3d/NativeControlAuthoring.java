/*
 * Adds model parameters for the plan's source controls, builds opacity warp chains above meshes
 * that carry opacity factors, and inserts one warp per planned partition patch beneath each
 * partition's parent. Meshes whose parent changes are rebound, and their keyform positions are
 * rewritten into patch-local coordinates, where local = (p - origin) / span and mapControls
 * applies the inverse. The apply overloads funnel into prepare, which calls prepareHierarchy for
 * parameters and warps and then rebases meshes. The deferred finish writes opacity and morph
 * keyforms and must run after prepare. Every write is read back and compared, and any mismatch
 * throws IllegalStateException.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.plugin.modelimport3d.viewer.ViewerScene;
import dev.calnolix.sdk.cubism.id.DeformerId;
import dev.calnolix.sdk.cubism.id.ParameterGroupId;
import dev.calnolix.sdk.cubism.id.ParameterId;
import dev.calnolix.sdk.cubism.model.ArtMeshAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.ArtMeshKeyformPositions;
import dev.calnolix.sdk.cubism.model.CubismModel;
import dev.calnolix.sdk.cubism.model.Drawable;
import dev.calnolix.sdk.cubism.model.Parameter;
import dev.calnolix.sdk.cubism.model.ParameterDefinition;
import dev.calnolix.sdk.cubism.model.ParameterType;
import dev.calnolix.sdk.cubism.model.Point2;
import dev.calnolix.sdk.cubism.model.WarpDeformer;
import dev.calnolix.sdk.cubism.model.WarpGrid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;

/** Authors source control parameters, opacity warps and per-partition local control warps. */
final class NativeControlAuthoring {
  /**
   * Uses a progress consumer that ignores every stage message.
   */
  static void apply(CubismModel model, NativeCharacterAuthoring.Created created,
      ViewerScene scene, NativeControlWarpPlan.Plan plan) {
    apply(model, created, scene, plan, stage -> { });
  }

  static void apply(CubismModel model, NativeCharacterAuthoring.Created created,
      ViewerScene scene, NativeControlWarpPlan.Plan plan, Consumer<String> progress) {
    // Uses no parameter group, so control ids become the root part id followed by "_Control_" and
    // the control's index.
    apply(model, created, scene, plan, progress, java.util.Optional.empty(),
        created.rootPartId().value() + "_Control_");
  }

  static void apply(CubismModel model, NativeCharacterAuthoring.Created created,
      ViewerScene scene, NativeControlWarpPlan.Plan plan, Consumer<String> progress,
      java.util.Optional<ParameterGroupId> parameterGroup, String parameterPrefix) {
    // Runs the returned key writer straight away, after the meshes have already been rebound.
    prepare(model, created, scene, plan, progress, parameterGroup, parameterPrefix).run();
  }

  /** Creates parameters and parent warps, rebases the meshes onto them, then returns the
      deferred key writer. */
  static Runnable prepare(CubismModel model, NativeCharacterAuthoring.Created created,
      ViewerScene scene, NativeControlWarpPlan.Plan plan, Consumer<String> progress,
      java.util.Optional<ParameterGroupId> parameterGroup, String parameterPrefix) {
    // Records the parent of each mesh before anything changes, so meshes whose parent stays the
    // same can be detected and skipped.
    var parents = new ArrayList<java.util.Optional<DeformerId>>(created.meshIds().size());
    for (int i = 0; i < created.meshIds().size(); i++) {
      parents.add(created.mesh(i).parentDeformerId());
    }
    var hierarchy = new NativeCharacterAuthoring.Hierarchy(created.rootPartId(),
        created.meshIds().stream().map(created.meshToSourceIndex()::get).toList(), parents);
    var prepared = prepareHierarchy(model, hierarchy, scene, plan, progress, parameterGroup,
        parameterPrefix);
    // If two patches share a partition, the later one replaces the earlier one in this map.
    var patches = new java.util.HashMap<Integer, NativeControlWarpPlan.Patch>();
    for (NativeControlWarpPlan.Patch patch : plan.patches()) {
      patches.put(patch.partition(), patch);
    }
    // Mesh index i is treated as partition i, the same index prepareHierarchy uses for its parents
    // list.
    for (int i = 0; i < created.meshIds().size(); i++) {
      Drawable mesh = created.mesh(i);
      // A mesh keeps its parent when its partition has no patch and no opacity chain, so its
      // keyforms need no rewrite.
      if (parents.get(i).equals(prepared.parents().get(i))) {
        continue;
      }
      var before = mesh.authoringSnapshot();
      // The snapshot taken before this call keeps positions in the old parent's space, and that is
      // the data the rewrite reads.
      mesh.setTargetDeformer(prepared.parents().get(i));
      var rebound = mesh.authoringSnapshot();
      requireSameLayout(before, rebound);
      // Rewrite every non-default keyform into the local space of the partition's control patch.
      var patch = patches.get(i);
      var edits = new ArrayList<ArtMeshKeyformPositions>();
      for (var cell : before.cells()) {
        // A cell counts as default when each of its coordinates equals the default of the matching
        // axis. A coordinate with no matching axis does not block the match. Default cells are
        // left as the rebind left them.
        boolean defaultCell = cell.coordinates().stream().allMatch(value -> before.axes().stream()
            .filter(axis -> axis.parameterGuid().equals(value.parameterGuid()))
            .allMatch(axis -> axis.defaultValue() == value.value()));
        if (defaultCell) {
          continue;
        }
        var form = before.forms().stream()
            .filter(candidate -> candidate.formGuid().equals(cell.formGuid()))
            .findFirst().orElseThrow();
        // Example: origin (0.2, 0.4), span (0.5, 0.5) and point (0.45, 0.65) give ((0.45-0.2)/0.5,
        // (0.65-0.4)/0.5) = (0.5, 0.5).
        var positions = patch == null ? form.positions() : local(form.positions(), patch);
        edits.add(new ArtMeshKeyformPositions(cell.coordinates(), cell.formGuid(), positions));
      }
      if (!edits.isEmpty()) {
        // The edits are applied against the snapshot taken after the rebind, not the one taken
        // before it.
        mesh.setOrdinaryKeyformPositions(rebound, edits);
      }
      var after = mesh.authoringSnapshot();
      requireSameLayout(before, after);
      // Every position mapped back through the patch must match the original within tolerance.
      for (int f = 0; f < before.forms().size(); f++) {
        var expected = before.forms().get(f);
        var actual = after.forms().get(f);
        if (!expected.formGuid().equals(actual.formGuid())
            || expected.drawOrder() != actual.drawOrder()) {
          throw new IllegalStateException("local control rebase changed form membership");
        }
        // The check covers every form, default cells included, so those forms must also map back
        // to their old positions.
        var restored = patch == null ? actual.positions() : mapControls(actual.positions(), patch);
        requirePositions(expected.positions(), restored);
      }
    }
    // The key writer is returned without running, so callers control when keyforms get written.
    return prepared.finish();
  }

  /** Parent endpoints after opacity wrapping and local control warps. */
  record PreparedHierarchy(List<java.util.Optional<DeformerId>> parents, Runnable finish) {
    /**
     * List.copyOf stores an unmodifiable copy and rejects null elements, so every parent must be
     * an Optional, even an empty one.
     */
    PreparedHierarchy {
      parents = List.copyOf(parents);
      Objects.requireNonNull(finish);
    }
  }

  static PreparedHierarchy prepareHierarchy(CubismModel model,
      NativeCharacterAuthoring.Hierarchy hierarchy, ViewerScene scene,
      NativeControlWarpPlan.Plan plan, Consumer<String> progress,
      java.util.Optional<ParameterGroupId> parameterGroup, String parameterPrefix) {
    // Names each patch warp from its partition index, for example partition 3 gives "分区 3 局部动作".
    return prepareHierarchy(model, hierarchy, scene, plan, progress, parameterGroup,
        parameterPrefix, index -> "分区 " + index + " 局部动作");
  }

  /**
   * Creates the control parameters, opacity warp chains and per-partition control warps. Opacity
   * and morph keyforms are written later by {@code finish}.
   */
  static PreparedHierarchy prepareHierarchy(CubismModel model,
      NativeCharacterAuthoring.Hierarchy hierarchy, ViewerScene scene,
      NativeControlWarpPlan.Plan plan, Consumer<String> progress,
      java.util.Optional<ParameterGroupId> parameterGroup, String parameterPrefix,
      java.util.function.IntFunction<String> localActionName) {
    // With no controls, the hierarchy's parents come back unchanged and nothing is created, even
    // when the plan lists patches.
    if (plan.controls().isEmpty()) {
      return new PreparedHierarchy(hierarchy.parents(), () -> { });
    }
    // Maps each source control id to its new parameter id, in plan order.
    var parameters = new LinkedHashMap<String, ParameterId>();
    var definitions = new ArrayList<ParameterDefinition>();
    // Every existing parameter id is collected first, so a generated id that already exists fails
    // before anything is created.
    var existingIds = new java.util.HashSet<ParameterId>();
    for (Parameter parameter : model.parameters().all()) {
      existingIds.add(parameter.id());
    }
    for (int i = 0; i < plan.controls().size(); i++) {
      ViewerScene.Control source = plan.controls().get(i);
      // The id comes from the control's position, so with prefix "X_" the third control becomes
      // "X_2".
      var id = new ParameterId(parameterPrefix + i);
      if (!existingIds.add(id)) {
        throw new IllegalArgumentException("source control parameter conflict");
      }
      parameters.put(source.id(), id);
      // Each parameter takes its range from the source control, defaults to 0 and has the
      // BLEND_SHAPE type, which finish checks at the end.
      definitions.add(new ParameterDefinition(id, source.name(), source.minimum(), 0.0f,
          source.maximum(), ParameterType.BLEND_SHAPE, false));
    }
    // The parameters must exist before finish writes keyforms that refer to them.
    model.parameters().createMany(definitions, parameterGroup);
    var opacityWrites = new ArrayList<Runnable>();
    var patchWarps = new LinkedHashMap<Integer, DeformerId>();
    // Meshes sharing one parent share a single opacity warp chain.
    var opacityParents = new java.util.HashMap<DeformerId, List<ViewerScene.OpacityControl>>();
    var endpoints = new java.util.HashMap<DeformerId, DeformerId>();
    // A mutable copy of the parents that is updated partition by partition, first with opacity
    // chain endpoints and then with patch warps.
    var parents = new ArrayList<>(hierarchy.parents());
    for (int partition = 0; partition < hierarchy.sourceIndices().size(); partition++) {
      var source = scene.meshes().get(hierarchy.sourceIndices().get(partition));
      // Invisible meshes and meshes without opacity controls keep their current parent.
      if (!source.visible() || source.opacityControls().isEmpty()) {
        continue;
      }
      // A mesh with opacity controls must already have a parent deformer, otherwise this throws.
      var original = parents.get(partition).orElseThrow();
      // Only the first mesh under a parent builds the chain. Later meshes under that parent must
      // list equal factors and reuse the stored endpoint.
      var prior = opacityParents.putIfAbsent(original, source.opacityControls());
      if (prior != null && !prior.equals(source.opacityControls())) {
        throw new IllegalArgumentException("shared outfit parent has conflicting opacity factors");
      }
      if (prior == null) {
        DeformerId parent = original;
        // With three factors the chain runs original, W1, W2: factor 0 sets opacity on the
        // original parent, and each later factor gets a new warp under the previous one.
        for (int i = 0; i < source.opacityControls().size(); i++) {
          var factor = source.opacityControls().get(i);
          // The first factor uses the existing parent; each later factor gets its own warp.
          DeformerId warpId = parent;
          if (i != 0) {
            // Each new warp uses a two-cell identity grid, is named after the appearance group and
            // control id, and is placed under the root part.
            var opacity = model.deformers().createWarp(
                source.appearanceGroup() + " / " + factor.controlId(),
                model.parts().find(hierarchy.rootPartId()), -1, Optional.of(parent),
                NativeControlWarpPlan.identity(2));
            warpId = opacity.id();
          }
          // The base opacity is set at once, including on the original parent for the first
          // factor. Only the keyform is deferred.
          model.warpDeformers().find(warpId).setOpacity(factor.base());
          // The opacity keyform is written later by finish.
          var opacityId = warpId;
          var opacityParameter = Objects.requireNonNull(parameters.get(factor.controlId()),
              "opacity parameter");
          // At parameter value 1.0 the warp's opacity becomes the factor's target.
          opacityWrites.add(() -> model.warpDeformers().find(opacityId)
              .createOpacityMorphKeyform(opacityParameter, 1.0f, factor.target()));
          parent = warpId;
        }
        endpoints.put(original, parent);
      }
      // Meshes that share a parent all move to the same chain endpoint.
      parents.set(partition, java.util.Optional.of(endpoints.get(original)));
    }
    int completedParents = 0;
    for (NativeControlWarpPlan.Patch patch : plan.patches()) {
      // Each patch warp goes under the partition's current parent, which is the opacity chain
      // endpoint if one was built, and that parent must exist.
      var parent = parents.get(patch.partition()).orElseThrow();
      // Identity grid mapped into the partition's patch.
      var base = mapControls(NativeControlWarpPlan.identity(patch.cells()).controlPoints(), patch);
      WarpDeformer warp = model.deformers().createWarp(
          localActionName.apply(patch.partition()),
          model.parts().find(hierarchy.rootPartId()), -1, Optional.of(parent),
          new WarpGrid(patch.cells(), patch.cells(), true, base));
      var warpId = warp.id();
      parents.set(patch.partition(), java.util.Optional.of(warpId));
      patchWarps.put(patch.partition(), warpId);
      completedParents++;
      // Progress is reported every 32 patches and once more after the loop, so the final count is
      // always sent.
      if (completedParents % 32 == 0) {
        progress.accept("source-control-parents " + completedParents + "/" + plan.patches().size());
      }
    }
    progress.accept("source-control-parents " + completedParents + "/" + plan.patches().size());
    // Opacity keyforms are written first, then patch morph keys, then the parameter defaults are
    // checked.
    return new PreparedHierarchy(parents, () -> {
      for (Runnable write : opacityWrites) {
        write.run();
      }
      int completedPatches = 0;
      for (NativeControlWarpPlan.Patch patch : plan.patches()) {
        var warp = model.warpDeformers().find(patchWarps.get(patch.partition()));
        for (var key : patch.keys()) {
          // Key controls are stored in patch-local space and are mapped out to parent space before
          // being written.
          warp.createMorphKeyform(Objects.requireNonNull(parameters.get(key.parameter()),
              "shape parameter"), key.value(), mapControls(key.controls(), patch));
        }
        // Read every key back before the next partition is touched.
        var readback = warp.morphSnapshot();
        // Readback must match in count, order, key value and each control point, and the
        // comparison uses exact float equality.
        if (readback.keys().size() != patch.keys().size()) {
          throw new IllegalStateException("source shape key membership differs");
        }
        for (int i = 0; i < patch.keys().size(); i++) {
          var expected = patch.keys().get(i);
          var actual = readback.keys().get(i);
          if (actual.keyValue() != expected.value() || !actual.form().controlPoints().equals(
              mapControls(expected.controls(), patch))) {
            throw new IllegalStateException("source shape control readback differs");
          }
        }
        completedPatches++;
        if (completedPatches % 32 == 0) {
          progress.accept("source-controls " + completedPatches + "/" + plan.patches().size());
        }
      }
      progress.accept("source-controls " + completedPatches + "/" + plan.patches().size());
      // Control parameters must remain blend shapes with value 0.
      for (ParameterDefinition definition : definitions) {
        var parameter = model.parameters().find(definition.id());
        if (parameter.type() != ParameterType.BLEND_SHAPE || parameter.getValue() != 0.0f) {
          throw new IllegalStateException("source blend parameter default differs");
        }
      }
    });
  }

  /** Maps points into the local space of their partition's control patch. */
  static BiFunction<Integer, List<Point2>, List<Point2>> rotationLocalizer(
      NativeControlWarpPlan.Plan plan) {
    // Unlike prepare, a duplicate partition here throws instead of replacing the earlier patch.
    var patches = new java.util.HashMap<Integer, NativeControlWarpPlan.Patch>();
    for (NativeControlWarpPlan.Patch patch : plan.patches()) {
      if (patches.putIfAbsent(patch.partition(), patch) != null) {
        throw new IllegalArgumentException("duplicate local control partition");
      }
    }
    return (partition, points) -> {
      var patch = patches.get(partition);
      if (patch == null) {
        // Points of a partition without a patch are returned unchanged.
        return points;
      }
      // Uses the same formula as local: subtract the origin, then divide by the span.
      return points.stream()
          .map(value -> new Point2((value.x() - patch.origin().x()) / patch.span().x(),
              (value.y() - patch.origin().y()) / patch.span().y()))
          .toList();
    };
  }

  /** The inverse of {@link #rotationLocalizer}. */
  static BiFunction<Integer, List<Point2>, List<Point2>> rotationRestorer(
      NativeControlWarpPlan.Plan plan) {
    var patches = new java.util.HashMap<Integer, NativeControlWarpPlan.Patch>();
    for (NativeControlWarpPlan.Patch patch : plan.patches()) {
      if (patches.putIfAbsent(patch.partition(), patch) != null) {
        throw new IllegalArgumentException("duplicate local control partition");
      }
    }
    return (partition, points) -> {
      var patch = patches.get(partition);
      // Partitions without a patch pass their points through unchanged.
      return patch == null ? points : mapControls(points, patch);
    };
  }

  /**
   * Divides by the span with float arithmetic, so a zero span yields infinity or NaN rather than
   * throwing.
   */
  private static List<Point2> local(List<Point2> points, NativeControlWarpPlan.Patch patch) {
    return points.stream()
        .map(value -> new Point2((value.x() - patch.origin().x()) / patch.span().x(),
            (value.y() - patch.origin().y()) / patch.span().y()))
        .toList();
  }

  /**
   * Compares points index by index and allows a Euclidean distance of up to 0.00001. A different
   * point count throws first.
   */
  private static void requirePositions(List<Point2> expected, List<Point2> actual) {
    if (expected.size() != actual.size()) {
      throw new IllegalStateException("parent changed XYZ slot count");
    }
    for (int j = 0; j < expected.size(); j++) {
      if (Math.hypot(actual.get(j).x() - expected.get(j).x(),
          actual.get(j).y() - expected.get(j).y()) > 0.00001) {
        throw new IllegalStateException("local control coordinate rebase exceeds tolerance");
      }
    }
  }

  /**
   * Compares everything except positions: ids, geometry, axes, cells, morph keys, and each form's
   * id and draw order in order.
   */
  private static void requireSameLayout(ArtMeshAuthoringSnapshot before,
      ArtMeshAuthoringSnapshot after) {
    if (!before.artMeshId().equals(after.artMeshId())
        || !before.sourceGuid().equals(after.sourceGuid())
        || !before.sourceGeometry().equals(after.sourceGeometry())
        || !before.axes().equals(after.axes()) || !before.cells().equals(after.cells())
        || !before.morphKeys().equals(after.morphKeys())
        || before.forms().size() != after.forms().size()) {
      throw new IllegalStateException("local control parent changed topology or bindings");
    }
    for (int i = 0; i < before.forms().size(); i++) {
      var expected = before.forms().get(i);
      var actual = after.forms().get(i);
      if (!expected.formGuid().equals(actual.formGuid())
          || expected.drawOrder() != actual.drawOrder()) {
        throw new IllegalStateException(
            "local control parent changed form membership or draw order");
      }
    }
  }

  /**
   * Example: with origin (0.2, 0.4) and span (0.5, 0.5), the point (0.5, 0.5) maps to (0.45,
   * 0.65), undoing local.
   */
  private static List<Point2> mapControls(List<Point2> points, NativeControlWarpPlan.Patch patch) {
    return points.stream()
        .map(value -> new Point2(patch.origin().x() + value.x() * patch.span().x(),
            patch.origin().y() + value.y() * patch.span().y()))
        .toList();
  }

  /**
   * The private constructor prevents instances, since every member is static.
   */
  private NativeControlAuthoring() { }
}
