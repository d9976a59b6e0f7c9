/*
 * Checks that a stored authoring-snapshot entry still matches the live model, and throws Stale on
 * any mismatch. It reads the current context from the supplier and requires the same binding as
 * the initial context. It then looks up the art mesh or deformer by the entry's object id and
 * compares four things against the entry: the native snapshot, the source GUID, the object id, and
 * the parent ids held in the entry's "parent_space" row. The supplier is called again at the end,
 * so a binding change during the lookup also counts as stale.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.id.DeformerId;
import dev.calnolix.sdk.cubism.model.ArtMeshAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.Deformer;
import dev.calnolix.sdk.cubism.model.Drawable;
import dev.calnolix.sdk.cubism.model.PartId;
import dev.calnolix.sdk.cubism.model.RotationAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.RotationDeformer;
import dev.calnolix.sdk.cubism.model.WarpAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.WarpDeformer;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

final class McpStoredSnapshotVerification {
  /**
   * Stale carries no message. Its own type lets a caller catch a stale entry separately from other
   * IllegalStateExceptions.
   */
  static final class Stale extends IllegalStateException {
  }

  /**
   * Returns normally only when every check passes. The supplier is called twice, once before the
   * lookup and once in the final comparison.
   */
  static void verify(
      final McpAuthoringSnapshotStore.Entry entry,
      final McpStoredAuthoringDomain.Context initial,
      final Supplier<McpStoredAuthoringDomain.Context> current) {
    final McpStoredAuthoringDomain.Context context = current.get();
    if (!initial.binding().equals(context.binding())) {
      throw new Stale();
    }
    final Object actual;
    final String sourceGuid;
    final String objectId;
    final Optional<PartId> parentPart;
    final Optional<DeformerId> parentDeformer;
    // An "art_mesh" kind is looked up among drawables. Any other kind goes to the deformer branch,
    // where an unknown kind, or a kind that does not match the deformer's class, ends at the Stale
    // on the else branch.
    if (entry.kind().equals("art_mesh")) {
      final Drawable drawable = context.model().drawables()
          .find(new ArtMeshId(entry.objectId()));
      final ArtMeshAuthoringSnapshot snapshot = drawable.authoringSnapshot();
      actual = snapshot;
      sourceGuid = snapshot.sourceGuid();
      objectId = snapshot.artMeshId().value();
      parentPart = drawable.parentPartId();
      parentDeformer = drawable.parentDeformerId();
    } else {
      final Deformer deformer = context.model().deformers()
          .find(new DeformerId(entry.objectId()));
      if (entry.kind().equals("warp_deformer")
          && deformer instanceof WarpDeformer warp) {
        final WarpAuthoringSnapshot snapshot = warp.authoringSnapshot();
        actual = snapshot;
        sourceGuid = snapshot.sourceGuid();
        objectId = snapshot.deformerId().value();
      } else if (entry.kind().equals("rotation_deformer")
          && deformer instanceof RotationDeformer rotation) {
        final RotationAuthoringSnapshot snapshot = rotation.authoringSnapshot();
        actual = snapshot;
        sourceGuid = snapshot.sourceGuid();
        objectId = snapshot.deformerId().value();
      } else {
        throw new Stale();
      }
      // The parents are read only after the kind and class have matched, so a mismatched deformer
      // never reaches this point.
      parentPart = deformer.parentPartId();
      parentDeformer = deformer.parentDeformerId();
    }
    // Only the first "parent_space" row is used. An entry without one is treated as stale.
    final Map<String, Object> row = entry.rows().stream()
        .filter(candidate -> "parent_space".equals(candidate.get("kind")))
        .findFirst()
        .orElseThrow(Stale::new);
    // Parent ids are compared with Objects.equals, so a parent absent from the model (null)
    // matches a null or missing value in the row.
    if (!entry.nativeSnapshot().equals(actual)
        || !entry.sourceGuid().equals(sourceGuid)
        || !entry.objectId().equals(objectId)
        || !Objects.equals(row.get("parentPartId"),
            parentPart.map(PartId::value).orElse(null))
        || !Objects.equals(row.get("parentDeformerId"),
            parentDeformer.map(DeformerId::value).orElse(null))
        || !initial.binding().equals(current.get().binding())) {
      throw new Stale();
    }
  }
}
