/*
 * Turns GLB bytes into a checked import plan, then writes that plan into a Cubism model as two
 * rotation parameters, a part, meshes, baked keyforms, materials and culling or sheet-order
 * settings. prepare and prepareFramed clone and decode the bytes, pick a visibility case, compile
 * geometry, optional sheet orders and appearance, and hash the input into a Prepared. apply runs
 * assemble inside one authoring transaction on the model that the supplier returns. assemble must
 * perform its steps in a fixed order, and it reports each finished Stage to the Observer.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.cubism.id.ParameterId;
import dev.calnolix.sdk.cubism.model.CubismModel;
import dev.calnolix.sdk.cubism.model.Drawable;
import dev.calnolix.sdk.cubism.model.ParameterDefinition;
import dev.calnolix.sdk.cubism.model.ParameterType;
import dev.calnolix.sdk.cubism.model.Part;
import dev.calnolix.sdk.cubism.model.PartId;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionOptions;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionResult;
import dev.calnolix.sdk.cubism.transaction.AuthoringTransactionService;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

/** Complete source-to-model lifecycle for one bounded two-parameter 3D surface import. */
final class SurfaceImport {
   /**
    * Same value as the 0.05D literal tolerance that prepareDecoded passes to
    * SurfaceImportPlan.compile.
    */
   static final double IDEAL_TOLERANCE_PIXELS = 0.05D;

   private SurfaceImport() {
   }

   /**
    * Import settings. The label map overrides the default object names that the naming helpers
    * below produce.
    */
   record Request(String name, ParameterId yaw, ParameterId pitch, SurfaceProjection.Camera camera, double yawLimit, double pitchLimit, long maxProjectedVertices, Optional<ParameterId> roll, Map<String, String> labels) {
      Request {
         // Map.copyOf detaches the record from later changes to the caller's map, and it throws on
         // a null map, key or value.
         labels = Map.copyOf(labels);
         // The name is stripped before the length check, so "  Cube  " is stored as "Cube", and a
         // blank name ends up empty and is rejected.
         name = Objects.requireNonNull(name, "name").strip();
         Objects.requireNonNull(yaw, "yaw");
         Objects.requireNonNull(pitch, "pitch");
         Objects.requireNonNull(camera, "camera");
         roll = Objects.requireNonNull(roll, "roll");
         // When roll is present, it must differ from both yaw and pitch.
         if (roll.filter((axis) -> axis.equals(yaw) || axis.equals(pitch)).isPresent()) throw new IllegalArgumentException("rotation axes must be distinct");
         // Rules: the name is 1 to 80 characters, yaw and pitch differ, both limits are finite and
         // in (0, 180], and the vertex budget is 1 to 20,000,000. NaN limits fail the isFinite
         // test.
         if (name.isEmpty() || name.length() > 80 || yaw.equals(pitch) || !Double.isFinite(yawLimit) || !Double.isFinite(pitchLimit) || 0D >= yawLimit || yawLimit > 180D || 0D >= pitchLimit || pitchLimit > 180D || 1L > maxProjectedVertices || 20_000_000L < maxProjectedVertices) {
            throw new IllegalArgumentException("invalid import name, axes, rotation domain or allocation budget");
         }
      }

      /**
       * Defaults to no roll axis and no label overrides.
       */
      Request(String name, ParameterId yaw, ParameterId pitch, SurfaceProjection.Camera camera, double yawLimit, double pitchLimit, long maxProjectedVertices) {
         this(name, yaw, pitch, camera, yawLimit, pitchLimit, maxProjectedVertices, Optional.empty(), Map.of());
      }

      /**
       * Defaults to no label overrides.
       */
      Request(String name, ParameterId yaw, ParameterId pitch, SurfaceProjection.Camera camera, double yawLimit, double pitchLimit, long maxProjectedVertices, Optional<ParameterId> roll) {
         this(name, yaw, pitch, camera, yawLimit, pitchLimit, maxProjectedVertices, roll, Map.of());
      }

      String label(String key, String fallback) {
         return labels.getOrDefault(key, fallback);
      }

      String rotationName(String axis) {
         return ModelObjectNames.rotationName(name, labels, axis);
      }

      String localActionName(int partition) {
         return ModelObjectNames.localActionName(labels, partition);
      }

      String placementName() {
         return ModelObjectNames.placementName(name, labels);
      }

      String warpName() {
         return ModelObjectNames.warpName(name, labels);
      }

      String partitionName(int partition) {
         return ModelObjectNames.partitionName(name, labels, partition);
      }

      String surfaceName(int surface) {
         return ModelObjectNames.surfaceName(name, labels, surface);
      }

      String meshName(int index) {
         return ModelObjectNames.meshName(name, labels, index);
      }

      String partitionMeshName(String surface, int partition) {
         return ModelObjectNames.partitionMeshName(name, labels, surface, partition);
      }

      String appearanceGroupName(String group, boolean single) {
         return ModelObjectNames.appearanceGroupName(name, labels, group, single);
      }

      String bodyPartName(String source) {
         return ModelObjectNames.bodyPartName(labels, source);
      }

      /**
       * With an "object.mesh" label, the label-driven meshName is used; otherwise the name is
       * built here, e.g. name "Cube" and partition 3 give "Cube_3".
       */
      String simpleMeshName(int partition) {
         return labels.containsKey("object.mesh") ? meshName(partition) : name + "_" + partition;
      }

      String vertexMeshName(int surface) {
         return labels.containsKey("object.mesh") ? meshName(surface) : surfaceName(surface);
      }

      /**
       * Without an "object.mesh" label, this joins with a space, e.g. "Cube 2".
       */
      String layeredMeshName(int layer) {
         return labels.containsKey("object.mesh") ? meshName(layer) : name + " " + layer;
      }
   }

   /**
    * Records which check prepareDecoded chose for the source surfaces.
    */
   enum VisibilityKind {
      CLOSED_CONVEX,
      PLANAR_QUAD,
      PARALLEL_SHEETS
   }

   /**
    * sourceSlots and triangles come from the chosen proof, or are fixed at 8 and 4 for parallel
    * sheets.
    */
   record Visibility(VisibilityKind kind, int sourceSlots, int triangles) {
   }

   /**
    * Built only by prepareDecoded. sheetOrders is non-null only for the PARALLEL_SHEETS case, and
    * assemble uses that null test to choose between native culling and written sheet orders.
    */
   static final class Prepared {
      final Request request;
      final String inputSha256;
      final Visibility visibility;
      final SurfaceImportPlan.Plan geometry;
      final SurfaceBaseColorPlan.Plan appearance;
      final ParallelSheetOrderPlan.Plan sheetOrders;

      private Prepared(Request request, String inputSha256, Visibility visibility, SurfaceImportPlan.Plan geometry, SurfaceBaseColorPlan.Plan appearance, ParallelSheetOrderPlan.Plan sheetOrders) {
         this.request = request;
         this.inputSha256 = inputSha256;
         this.visibility = visibility;
         this.geometry = geometry;
         this.appearance = appearance;
         this.sheetOrders = sheetOrders;
      }
   }

   /**
    * The materials list is copied, so the record does not track later changes to the caller's
    * list.
    */
   record Imported(String inputSha256, PartId partId, ParameterId yaw, ParameterId pitch, SurfaceImportGeometry.Created geometry, List<SurfaceImportAppearance.BoundMaterial> materials) {
      Imported {
         materials = List.copyOf(materials);
      }
   }

   /**
    * Listed in the order in which assemble reports the stages.
    */
   enum Stage {
      AXES,
      GROUP,
      GEOMETRY,
      BAKE,
      MATERIAL,
      VISIBILITY
   }

   @FunctionalInterface
   interface Observer {
      void completed(Stage stage);
   }

   /**
    * Uses the source materials as the appearance.
    */
   static Prepared prepare(byte[] source, Request request) throws IOException {
      return prepare(source, request, SurfaceBaseColorPlan.Appearance.SOURCE_MATERIAL);
   }

   static Prepared prepare(byte[] source, Request request, SurfaceBaseColorPlan.Appearance appearance) throws IOException {
      Objects.requireNonNull(request, "request");
      // The cloned bytes are both decoded and hashed, so the stored digest always describes the
      // exact bytes that were read, even if the caller later changes its array.
      byte[] stable = Objects.requireNonNull(source, "glb").clone();
      List<GlbSurfaceReader.Surface> surfaces = GlbSurfaceReader.read(stable);
      return prepareDecoded(stable, surfaces, request, appearance);
   }

   /**
    * Replaces the request's camera with one fitted to the decoded surfaces around the original
    * centre. Rebuilding the Request runs the constructor checks again, and every other field is
    * carried over.
    */
   static Prepared prepareFramed(byte[] source, Request request, SurfaceBaseColorPlan.Appearance appearance) throws IOException {
      Objects.requireNonNull(request, "request");
      byte[] stable = Objects.requireNonNull(source, "glb").clone();
      List<GlbSurfaceReader.Surface> surfaces = GlbSurfaceReader.read(stable);
      SurfaceProjection.Camera camera = SurfaceAutoCamera.fit(surfaces, request.camera().centerX(), request.camera().centerY(), 400D);
      Request framed = new Request(request.name(), request.yaw(), request.pitch(), camera, request.yawLimit(), request.pitchLimit(), request.maxProjectedVertices(), request.roll(), request.labels());
      return prepareDecoded(stable, surfaces, framed, appearance);
   }

   /**
    * Classification order: exactly two surfaces that are both double-sided are parallel sheets; a
    * single surface with six indices (two triangles) must pass the planar quad proof; anything
    * else must pass the closed convex proof. The proofs are expected to throw when they fail.
    */
   private static Prepared prepareDecoded(byte[] stable, List<GlbSurfaceReader.Surface> surfaces, Request request, SurfaceBaseColorPlan.Appearance appearance) throws IOException {
      boolean parallelSheets = surfaces.size() == 2 && surfaces.stream().allMatch(GlbSurfaceReader.Surface::doubleSided);
      Visibility visibility;
      if (parallelSheets) {
         visibility = new Visibility(SurfaceImport.VisibilityKind.PARALLEL_SHEETS, 8, 4);
      } else if (surfaces.size() == 1 && surfaces.get(0).indices().size() == 6) {
         PlanarQuadProof.Proof proof = PlanarQuadProof.verify(surfaces);
         visibility = new Visibility(SurfaceImport.VisibilityKind.PLANAR_QUAD, proof.sourceSlots(), proof.triangles());
      } else {
         ClosedConvexSurfaceProof.Proof proof = ClosedConvexSurfaceProof.verify(surfaces);
         visibility = new Visibility(SurfaceImport.VisibilityKind.CLOSED_CONVEX, proof.sourceSlots(), proof.triangles());
      }
      SurfaceImportPlan.Plan geometry = SurfaceImportPlan.compile(surfaces, request.camera(), request.yawLimit(), request.pitchLimit(), 0.05D, request.maxProjectedVertices());
      ParallelSheetOrderPlan.Plan sheetOrders = null;
      if (parallelSheets) {
         // Example: yaw keys [-20, -8, 0, 5] give smallest positive 5 and smallest negative
         // magnitude 8, so nonzeroYaw is 8. If either side has no keys, orElseThrow throws
         // NoSuchElementException.
         List<Float> yawAxis = SurfaceKeyformBake.bindingKeys(geometry.grid().yawKeys());
         // Larger of the smallest positive and smallest negative yaw key magnitudes.
         double nonzeroYaw = Math.max(yawAxis.stream().filter((key) -> 0F < key).mapToDouble(Float::doubleValue).min().orElseThrow(), -yawAxis.stream().filter((key) -> 0F > key).mapToDouble(Float::doubleValue).max().orElseThrow());
         sheetOrders = ParallelSheetOrderPlan.compile(surfaces, request.camera(), request.yawLimit(), request.pitchLimit(), nonzeroYaw);
         // assemble pairs each created patch with the planned patch at the same index and uses its
         // surfaceIndex, so here the patches must be exactly surface 0 and then surface 1.
         if (geometry.patches().size() != 2 || 0 != geometry.patches().get(0).surfaceIndex() || 1 != geometry.patches().get(1).surfaceIndex()) {
            throw new IllegalArgumentException("parallel sheets require one patch per source primitive");
         }

         ParallelSheetOrderPlan.verifyStoredTransition(sheetOrders, geometry);
      }

      // Appearance is compiled against the finished geometry plan, so its patches follow the same
      // patch order.
      SurfaceBaseColorPlan.Plan appearanceRequest = SurfaceBaseColorPlan.compile(surfaces, geometry, appearance);

      try {
         // HexFormat.of() gives lowercase hex of the SHA-256 digest.
         return new Prepared(request, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(stable)), visibility, geometry, appearanceRequest, sheetOrders);
      } catch (NoSuchAlgorithmException impossible) {
         throw new AssertionError(impossible);
      }
   }

   /**
    * Same as the four-argument apply, with an observer that ignores every stage.
    */
   static AuthoringTransactionResult<Imported> apply(Prepared prepared, Supplier<CubismModel> current, AuthoringTransactionService transactions) {
      return apply(prepared, current, transactions, (stage) -> {
      });
   }

   /**
    * Writes the prepared import into the given model without a transaction of its own, and it does
    * not undo earlier steps when a later step throws. The baking must come before material binding
    * and culling, because both later steps verify the bake against the drawables.
    */
   static Imported assemble(CubismModel model, Prepared prepared, Observer observer) {
      Objects.requireNonNull(model, "model");
      Objects.requireNonNull(prepared, "prepared");
      Objects.requireNonNull(observer, "observer");
      Request request = prepared.request;
      // Fails before any change if the yaw or pitch ID is already taken.
      if (model.parameters().all().stream().anyMatch((parameter) -> {
         return parameter.id().equals(request.yaw()) || parameter.id().equals(request.pitch());
      })) {
         throw new IllegalArgumentException("import parameter ID already exists");
      } else {
         // For each parameter, the first binding key becomes the minimum, the last becomes the
         // maximum, and the default is 0.
         List<Float> yawKeys = SurfaceKeyformBake.bindingKeys(prepared.geometry.grid().yawKeys());
         List<Float> pitchKeys = SurfaceKeyformBake.bindingKeys(prepared.geometry.grid().pitchKeys());
         // Yaw is named with axis "Y" and pitch with axis "X".
         model.parameters().createMany(List.of(new ParameterDefinition(request.yaw(), request.rotationName("Y"), yawKeys.get(0).floatValue(), 0F, yawKeys.get(yawKeys.size() - 1).floatValue(), ParameterType.NORMAL, false), new ParameterDefinition(request.pitch(), request.rotationName("X"), pitchKeys.get(0).floatValue(), 0F, pitchKeys.get(pitchKeys.size() - 1).floatValue(), ParameterType.NORMAL, false)));
         observer.completed(SurfaceImport.Stage.AXES);
         Part part = model.parts().create(request.name(), (PartId)null, -1);
         observer.completed(SurfaceImport.Stage.GROUP);
         // Mesh names are 1-based: patch index 0 becomes simpleMeshName(1), e.g. "Cube_1". The UV
         // mode list follows the appearance patch order: textured materials use edge-padded image
         // pixels, and the others use flat colour interiors.
         SurfaceImportGeometry.Created geometry = SurfaceImportGeometry.create(model, prepared.geometry, request.yaw(), request.pitch(), part, request.name(), (index) -> {
            return request.simpleMeshName(index + 1);
         }, prepared.appearance.patches().stream().map((patch) -> {
            return patch.material().textured() ? SurfaceImportGeometry.UvMode.EDGE_PADDED_IMAGE_PIXELS : SurfaceImportGeometry.UvMode.FLAT_COLOR_INTERIOR;
         }).toList());
         observer.completed(SurfaceImport.Stage.GEOMETRY);
         geometry.bake(model);
         observer.completed(SurfaceImport.Stage.BAKE);
         List<SurfaceImportAppearance.BoundMaterial> materials = SurfaceImportAppearance.bind(model, geometry, prepared.appearance);
         observer.completed(SurfaceImport.Stage.MATERIAL);
         // Native culling is turned on only when there are no sheet orders; parallel sheets turn
         // it off and depend on the sheet orders written below.
         boolean nativeCulling = null == prepared.sheetOrders;

         for(SurfaceImportGeometry.BoundPatch recorded : geometry.patches()) {
            model.drawables().find(recorded.meshId()).setCulling(nativeCulling);
         }

         // A second pass reads each drawable again, confirms that the culling flag was kept, and
         // re-checks the bake after the culling change.
         for(SurfaceImportGeometry.BoundPatch recorded : geometry.patches()) {
            Drawable created = model.drawables().find(recorded.meshId());
            if (created.culling() != nativeCulling) {
               throw new IllegalStateException("native culling state was not retained");
            }

            recorded.bake().verify(created);
         }

         // The patch at each index is written with the surface index that prepareDecoded
         // confirmed, which is 0 or 1.
         if (null != prepared.sheetOrders) {
            for(int patchIndex = 0; patchIndex < geometry.patches().size(); ++patchIndex) {
               SurfaceImportGeometry.BoundPatch recorded = geometry.patches().get(patchIndex);
               SurfaceImportPlan.Patch planned = prepared.geometry.patches().get(patchIndex);
               Drawable created = model.drawables().find(recorded.meshId());
               SurfaceSheetOrderBake.write(created, prepared.sheetOrders, planned.surfaceIndex(), request.yaw());
            }
         }

         // VISIBILITY is also reported when native culling was used and no sheet orders were
         // written.
         observer.completed(SurfaceImport.Stage.VISIBILITY);
         return new Imported(prepared.inputSha256, part.id(), request.yaw(), request.pitch(), geometry, materials);
      }
   }

   /**
    * The model is fetched inside the transaction body, so the supplier is called only when the
    * transaction runs. The transaction is labelled "Import 3D " followed by the import name.
    */
   static AuthoringTransactionResult<Imported> apply(Prepared prepared, Supplier<CubismModel> current, AuthoringTransactionService transactions, Observer observer) {
      Objects.requireNonNull(prepared, "prepared");
      Objects.requireNonNull(current, "current");
      Objects.requireNonNull(transactions, "transactions");
      Objects.requireNonNull(observer, "observer");
      return transactions.execute(AuthoringTransactionOptions.of("Import 3D " + prepared.request.name()), () -> {
         return assemble(Objects.requireNonNull(current.get(), "current model"), prepared, observer);
      });
   }
}
