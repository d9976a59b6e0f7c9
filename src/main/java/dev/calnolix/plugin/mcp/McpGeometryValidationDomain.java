/*
 * Runs one read-only tool that checks the stored ArtMesh geometry held in a previously issued
 * snapshot against caller thresholds, optionally after applying proposed position edits in memory.
 * tools() registers validate in the catalog. validate checks the argument keys and the document
 * and model binding, loads the session's snapshot and echoes the request into an ordered output
 * map. It then calls verify both before and after McpGeometryQuality.analyze, so the live model
 * must still match the snapshot on both sides of the analysis. Any RuntimeException becomes an
 * ok=false envelope with a fixed message and a mapped code instead of propagating.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.model.ArtMeshAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.Drawable;
import dev.calnolix.sdk.json.Json;
import dev.calnolix.sdk.permission.CubismPermissionException;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

final class McpGeometryValidationDomain {
  /**
   * The schema definition reads this constant, so the registered tool name and the schema name
   * stay identical.
   */
  static final String VALIDATE = "calnolix.validation.geometry";

  private final McpAuthoringSnapshotStore snapshots;
  private final McpExecutionBridge execution;
  /**
   * The supplier is read again on each use, so verify can compare a later binding against the one
   * captured at the start of the request.
   */
  private final Supplier<McpStoredAuthoringDomain.Context> context;

  McpGeometryValidationDomain(
      McpAuthoringSnapshotStore snapshots,
      McpExecutionBridge execution,
      Supplier<McpStoredAuthoringDomain.Context> context) {
    this.snapshots = Objects.requireNonNull(snapshots);
    this.execution = Objects.requireNonNull(execution);
    this.context = Objects.requireNonNull(context);
  }

  McpToolCatalog tools() {
    // Sorting gives a stable order, and the same list gates both the tool and its single operation
    // entry.
    List<String> reviewed = ReviewedVersions.since("5.0.00").stream().sorted().toList();
    return McpToolCatalog.of(
        List.of(
            McpRegisteredTool.typed(
                McpGeometryValidationSchemas.definition(),
                McpOperationEffect.READ,
                McpExecutionAffinity.UI_THREAD,
                false,
                McpVersionSupport.exact(
                    "cubism.editor-model.objects.read",
                    reviewed,
                    List.of(
                        McpVersionSupport.OperationSupport.available(
                            "stored_artmesh_quality",
                            McpOperationEffect.READ,
                            false,
                            McpVersionSupport.UndoVerification.NOT_APPLICABLE,
                            reviewed,
                            "Source/stored ArtMesh diagnostics including bounded robust positive-area triangle overlap on live-verified immutable snapshots. Explicit stored reference, ordinary-only comparisons; budget-limited overlap is INCOMPLETE. No boundary contacts, cross-object/evaluated geometry or visual acceptance."))),
                execution,
                this::validate)));
  }

  private Map<String, Object> validate(Map<String, Object> arguments) {
    try {
      Set<String> required =
          Set.of(
              "documentId",
              "modelId",
              "objectId",
              "snapshotId",
              "includeSource",
              "referenceFormGuid",
              "formGuids",
              "thresholds",
              "maxFindings");
      Set<String> allowed = new HashSet<>(required);
      allowed.add("proposedEdits");
      // Exact key check: every required key must be present, even referenceFormGuid when its value
      // is null, and proposedEdits is the only optional key; a missing or extra key gives
      // INVALID_ARGUMENT.
      if (!arguments.keySet().containsAll(required) || !allowed.containsAll(arguments.keySet())) {
        throw new IllegalArgumentException();
      }
      var initial = context.get();
      // A document or model id that differs from the current binding is reported as STALE_STATE
      // rather than INVALID_ARGUMENT.
      if (!McpDomainSupport.text(arguments.get("documentId"), 4096)
              .equals(initial.binding().get("documentId"))
          || !McpDomainSupport.text(arguments.get("modelId"), 4096)
              .equals(initial.binding().get("modelId"))) {
        throw new Stale();
      }
      String objectId = McpDomainSupport.text(arguments.get("objectId"), 4096);
      String snapshotId = McpDomainSupport.text(arguments.get("snapshotId"), 4096);
      // The lookup is scoped to the calling session's id.
      var saved = snapshots.get(snapshotId, McpRequestRegistry.currentSessionId());
      if (!saved.kind().equals("art_mesh")
          || !(saved.nativeSnapshot() instanceof ArtMeshAuthoringSnapshot raw)) {
        throw new UnsupportedOperationException("Only ArtMesh supported");
      }
      // Ties the snapshot to this request: the same object id, the same binding as now, and the
      // native snapshot's own mesh id and source GUID must agree with the stored entry.
      if (!saved.objectId().equals(objectId)
          || !saved.binding().equals(initial.binding())
          || !raw.artMeshId().value().equals(objectId)
          || !raw.sourceGuid().equals(saved.sourceGuid())) {
        throw new Stale();
      }
      // Only a real Boolean passes; a string such as "true" is rejected.
      if (!(arguments.get("includeSource") instanceof Boolean includeSource)) {
        throw new IllegalArgumentException();
      }
      // A null value passes through as null, which is the source-only case; otherwise it goes
      // through the same 4096-character text check.
      String referenceFormGuid =
          arguments.get("referenceFormGuid") == null
              ? null
              : McpDomainSupport.text(arguments.get("referenceFormGuid"), 4096);
      if (!(arguments.get("formGuids") instanceof List<?> rawForms) || rawForms.size() > 32) {
        throw new IllegalArgumentException();
      }
      // Each GUID must be a non-blank string of at most 4096 characters; duplicates are kept.
      List<String> formGuids = rawForms.stream().map(McpGeometryValidationDomain::text).toList();
      // fields requires exactly these four keys, no more and no fewer.
      Map<String, Object> thresholds =
          fields(
              arguments.get("thresholds"),
              "minimumAreaRatio",
              "maximumEdgeStretch",
              "minimumEdgeCompression",
              "maximumTriangleAspectRatio");
      var selectedThresholds =
          new McpGeometryQuality.Thresholds(
              McpDomainSupport.number(thresholds.get("minimumAreaRatio")),
              McpDomainSupport.number(thresholds.get("maximumEdgeStretch")),
              McpDomainSupport.number(thresholds.get("minimumEdgeCompression")),
              McpDomainSupport.number(thresholds.get("maximumTriangleAspectRatio")));
      int maxFindings = McpDomainSupport.integer(arguments.get("maxFindings"));
      // Insertion order is kept, so the serialized result lists the echoed request first and the
      // results after it.
      LinkedHashMap<String, Object> output = new LinkedHashMap<>();
      output.put("ok", true);
      output.put("objectId", objectId);
      output.put("snapshotId", snapshotId);
      output.put("sourceGuid", McpDomainSupport.text(saved.sourceGuid(), 4096));
      output.put("state", initial.binding());
      output.put("includeSource", includeSource);
      output.put("referenceFormGuid", referenceFormGuid);
      output.put("checkedForms", formGuids);
      output.put("thresholds", thresholds);
      // Checks the size of the echoed request before any geometry work, so a request whose echo
      // alone exceeds 65536 UTF-8 bytes fails early as BUDGET_EXCEEDED.
      if (Json.stringify(output).getBytes(StandardCharsets.UTF_8).length > 65536) {
        throw new McpGeometryQuality.BudgetExceeded();
      }
      verify(saved, initial);
      // Without proposedEdits the analysis runs on the snapshot as stored.
      ArtMeshAuthoringSnapshot after = raw;
      List<?> proposedEdits = List.of();
      if (arguments.containsKey("proposedEdits")) {
        // Edits need a non-empty list and an explicit reference form, since they are judged
        // against that reference.
        if (!(arguments.get("proposedEdits") instanceof List<?> rawEdits)
            || rawEdits.isEmpty()
            || referenceFormGuid == null) {
          throw new IllegalArgumentException();
        }
        proposedEdits = rawEdits;
        for (Object rawEdit : proposedEdits) {
          // This is only a shape check, requiring exactly these three keys per edit; the values
          // are checked by prepare.
          fields(rawEdit, "formGuid", "coordinates", "positions");
        }
        var plan = (McpKeyformWritePlan.Mesh) McpKeyformWritePlan.prepare(raw, proposedEdits);
        var selected = new HashSet<>(formGuids);
        // Each edit must target a form listed in formGuids and never the reference. For example,
        // with formGuids [A, B] and reference R, an edit for C or for R is rejected.
        if (plan.edits().stream()
            .anyMatch(
                edit ->
                    edit.formGuid().equals(referenceFormGuid) || !selected.contains(edit.formGuid()))) {
          throw new IllegalArgumentException();
        }
        // Only the in-memory edited snapshot from the plan is analyzed; nothing here writes to the
        // model.
        after = plan.after();
      }
      output.put("proposedEditCount", proposedEdits.size());
      var result =
          McpGeometryQuality.analyze(
              after, includeSource, referenceFormGuid, formGuids, selectedThresholds, maxFindings);
      // Second check: if the model or binding changed while analysis ran, the result is dropped as
      // STALE_STATE.
      verify(saved, initial);
      output.put(
          "coordinateSpace",
          "Native source/stored coordinates analyzed separately. Only stored forms of this object are compared; no pixel/evaluated/canvas conversion.");
      output.put("implementedChecks", McpGeometryQuality.IMPLEMENTED);
      output.put("notImplementedChecks", McpGeometryQuality.NOT_IMPLEMENTED);
      output.put("verdict", result.verdict());
      // analysisComplete mirrors intersectionCheckComplete.
      output.put("analysisComplete", result.intersectionCheckComplete());
      output.put("intersectionCheckComplete", result.intersectionCheckComplete());
      // Also needs zero skipped comparisons; for example, 3 skipped comparisons makes this false
      // even when the intersection check finished.
      output.put("comparisonComplete", result.skippedComparisons() == 0L && result.intersectionCheckComplete());
      output.put("findingsTruncated", result.findingsTruncated());
      output.put("findings", result.findings());
      output.put(
          "statistics",
          Map.of(
              "vertices", result.vertices(),
              "trianglesPerGeometry", result.triangles(),
              "uniqueEdges", result.uniqueEdges(),
              "checkedGeometries", result.checkedGeometries(),
              "findingCount", result.findingCount(),
              "retainedFindingCount", result.findings().size(),
              "skippedComparisons", result.skippedComparisons(),
              "intersectionPairsTested", result.intersectionPairsTested(),
              "intersectionSweepVisits", result.intersectionSweepVisits(),
              "estimatedWork", result.estimatedWork()));
      // The final result is capped at 245760 bytes, which is 240 KiB.
      if (Json.stringify(output).getBytes(StandardCharsets.UTF_8).length > 245760) {
        throw new McpGeometryQuality.BudgetExceeded();
      }
      return McpWriteResults.envelope(output);
    } catch (RuntimeException reason) {
      // Order matters: Stale is an IllegalStateException, so it is matched first, and
      // UnsupportedOperationException is tested before IllegalArgumentException. Anything
      // unmatched becomes READ_FAILED.
      String code =
          reason instanceof Stale || reason instanceof McpStoredAuthoringDomain.Stale ? "STALE_STATE"
              : reason instanceof McpStoredAuthoringDomain.NoModel ? "NO_ACTIVE_MODEL"
              : reason instanceof NoSuchElementException ? "NOT_FOUND"
              : reason instanceof McpGeometryQuality.BudgetExceeded ? "BUDGET_EXCEEDED"
              : reason instanceof SecurityException || reason instanceof CubismPermissionException
                  ? "PERMISSION_DENIED"
                  : reason instanceof UnsupportedOperationException ? "UNAVAILABLE"
                      : reason instanceof IllegalArgumentException ? "INVALID_ARGUMENT" : "READ_FAILED";
      return McpWriteResults.envelope(
          Map.of(
              "ok",
              false,
              "error",
              Map.of(
                  "code",
                  code,
                  "message",
                  "Geometry validation unavailable or rejected; no acceptance verdict was produced. Rediscover scope and snapshots")));
    }
  }

  /**
   * Throws Stale unless the binding still equals both the earlier one and the snapshot's binding,
   * the live drawable's authoring snapshot equals the stored one, and its parent part and deformer
   * ids match the snapshot's parent_space row.
   */
  private void verify(
      McpAuthoringSnapshotStore.Entry saved, McpStoredAuthoringDomain.Context before) {
    var current = context.get();
    if (!before.binding().equals(current.binding()) || !saved.binding().equals(current.binding())) {
      throw new Stale();
    }
    Drawable drawable = current.model().drawables().find(new ArtMeshId(saved.objectId()));
    if (!saved.nativeSnapshot().equals(drawable.authoringSnapshot())) {
      throw new Stale();
    }
    // A snapshot without a parent_space row counts as stale.
    var parent =
        saved.rows().stream()
            .filter(row -> "parent_space".equals(row.get("kind")))
            .findFirst()
            .orElseThrow(Stale::new);
    // An absent parent maps to null, so a row holding null matches a drawable that has no parent.
    if (!Objects.equals(
            parent.get("parentPartId"), drawable.parentPartId().map(value -> value.value()).orElse(null))
        || !Objects.equals(
            parent.get("parentDeformerId"),
            drawable.parentDeformerId().map(value -> value.value()).orElse(null))) {
      throw new Stale();
    }
    // The binding is read once more so that a change during the checks above is still caught.
    if (!before.binding().equals(context.get().binding())) {
      throw new Stale();
    }
  }

  /**
   * The key set must equal names exactly; the String cast holds because every key equals one of
   * those names. Returns an insertion-ordered copy.
   */
  private static Map<String, Object> fields(Object value, String... names) {
    if (!(value instanceof Map<?, ?> map) || !map.keySet().equals(Set.of(names))) {
      throw new IllegalArgumentException();
    }
    var result = new LinkedHashMap<String, Object>();
    map.forEach((key, item) -> result.put((String) key, item));
    return result;
  }

  /**
   * Accepts only a non-blank String of at most 4096 characters.
   */
  private static String text(Object value) {
    if (!(value instanceof String text) || text.isBlank() || text.length() > 4096) {
      throw new IllegalArgumentException();
    }
    return text;
  }

  /**
   * The catch block maps this to STALE_STATE.
   */
  private static final class Stale extends IllegalStateException {}
}
