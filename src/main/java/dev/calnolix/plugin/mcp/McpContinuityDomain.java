/*
 * Registers a single read-only tool that checks how keyform slopes change across a stored
 * authoring snapshot, optionally with proposed edits applied first. tools() builds the catalog
 * entry and binds the schema from McpContinuitySchemas to validate as the handler. validate checks
 * the request size, matches the request's document and model against the current context binding,
 * and loads this session's snapshot entry. It verifies the snapshot against live state before and
 * after the analysis, then builds either a result map or an error envelope whose code comes from
 * the exception type.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.permission.CubismPermissionException;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Supplier;

/** Read-only native slope analysis over an explicitly identified stored snapshot plus optional candidate. */
final class McpContinuityDomain {
  /**
   * The tool name, also used as the "name" field by McpContinuitySchemas.definition.
   */
  static final String VALIDATE = "calnolix.validation.keyform_continuity";

  private final McpAuthoringSnapshotStore snapshots;
  private final McpExecutionBridge execution;
  /**
   * Called once per request for the starting context, and also passed to the snapshot verification
   * so it can read the context again.
   */
  private final Supplier<McpStoredAuthoringDomain.Context> context;

  McpContinuityDomain(
      McpAuthoringSnapshotStore snapshots,
      McpExecutionBridge execution,
      Supplier<McpStoredAuthoringDomain.Context> context) {
    this.snapshots = Objects.requireNonNull(snapshots);
    this.execution = Objects.requireNonNull(execution);
    this.context = Objects.requireNonNull(context);
  }

  McpToolCatalog tools() {
    // Supported versions are sorted as strings, and the same list is used for the tool and for its
    // single operation.
    List<String> versions = ReviewedVersions.since("5.0.00").stream().sorted().toList();
    return McpToolCatalog.of(
        List.of(
            McpRegisteredTool.typed(
                McpContinuitySchemas.definition(),
                McpOperationEffect.READ,
                McpExecutionAffinity.UI_THREAD,
                false,
                McpVersionSupport.exact(
                    "cubism.editor-model.objects.read",
                    versions,
                    List.of(
                        McpVersionSupport.OperationSupport.available(
                            "stored_keyform_slope_diagnostics",
                            McpOperationEffect.READ,
                            false,
                            McpVersionSupport.UndoVerification.NOT_APPLICABLE,
                            versions,
                            "Ordinary native stored metadata only; secant slope proxy, not"
                                + " native interpolation or visual acceptance."))),
                execution,
                this::validate)));
  }

  /**
   * Every RuntimeException is caught and turned into an ok=false envelope, so callers get either a
   * full report or an error code, never a partial result. Arguments are read as untyped map
   * values, so a wrong type, such as a non-string snapshotId, fails with a ClassCastException and
   * is reported as READ_FAILED.
   */
  private Map<String, Object> validate(Map<String, Object> arguments) {
    try {
      // Request size budget: 768 KiB.
      if (McpDomainSupport.bytes(arguments) > 786432) {
        throw new McpBindingGridSnapshot.Budget();
      }
      var initial = context.get();
      // Objects.equals is used, so a missing documentId or modelId (null) counts as a mismatch
      // against a non-null binding value and reports STALE_STATE.
      if (!java.util.Objects.equals(arguments.get("documentId"), initial.binding().get("documentId"))
          || !java.util.Objects.equals(arguments.get("modelId"), initial.binding().get("modelId"))) {
        throw new Stale();
      }
      McpAuthoringSnapshotStore.Entry entry =
          snapshots.get((String) arguments.get("snapshotId"), McpRequestRegistry.currentSessionId());
      // The stored entry must match the requested kind and objectId, and its whole binding must
      // equal the current one; otherwise the snapshot is treated as stale.
      if (!java.util.Objects.equals(entry.kind(), arguments.get("kind"))
          || !java.util.Objects.equals(entry.objectId(), arguments.get("objectId"))
          || !entry.binding().equals(initial.binding())) {
        throw new Stale();
      }
      McpKeyformContinuity.identity(entry.sourceGuid());
      McpKeyformContinuity.identity(entry.objectId());
      // If thresholds is absent, raw is null and the next line throws a NullPointerException,
      // which is reported as READ_FAILED.
      @SuppressWarnings("unchecked") Map<String, Object> raw = (Map<String, Object>) arguments.get("thresholds");
      McpKeyformContinuity.Thresholds thresholds =
          new McpKeyformContinuity.Thresholds(
              number(raw.get("maximumPositionSlopeChange")),
              number(raw.get("maximumAngleSlopeChange")),
              number(raw.get("maximumScaleSlopeChange")));
      // maxFindings is parsed through BigDecimal so that only exact integers pass. For example,
      // 2.5 or 3e10 make intValueExact throw ArithmeticException, and a non-numeric string throws
      // NumberFormatException; both report INVALID_ARGUMENT.
      int maximumFindings = new BigDecimal(arguments.get("maxFindings").toString()).intValueExact();
      // Verification runs before the analysis and again after it, so a state change during the
      // analysis ends in STALE_STATE rather than a report on outdated data.
      McpStoredSnapshotVerification.verify(entry, initial, context);
      Object analyzed = entry.nativeSnapshot();
      int editCount = 0;
      // With proposed edits, the analysis runs on the write plan's after-state. Nothing is
      // committed here, and editCount stays 0 when no edits are given.
      if (arguments.containsKey("proposedEdits")) {
        @SuppressWarnings("unchecked") List<Map<String, Object>> edits =
            (List<Map<String, Object>>) arguments.get("proposedEdits");
        analyzed = McpKeyformWritePlan.prepare(analyzed, edits).after();
        editCount = edits.size();
      }
      McpKeyformContinuity.Report report = McpKeyformContinuity.analyze(analyzed, thresholds, maximumFindings);
      McpStoredSnapshotVerification.verify(entry, initial, context);
      LinkedHashMap<String, Object> value = new LinkedHashMap<>();
      value.put("ok", true);
      value.put("kind", entry.kind());
      value.put("objectId", entry.objectId());
      value.put("snapshotId", entry.snapshotId());
      value.put("sourceGuid", entry.sourceGuid());
      value.put("state", initial.binding());
      value.put(
          "coordinateSpace",
          "Native stored positions/origins, raw angle degrees and scalar scale; parameter intervals"
              + " normalized by full declared range. No parent/evaluated/pixel conversion or angle"
              + " wrapping.");
      // The caller's raw thresholds map is echoed back, not the parsed doubles.
      value.put("thresholds", arguments.get("thresholds"));
      // Axes are sorted by GUID so the output order does not depend on map iteration.
      value.put(
          "axes",
          McpBindingGridSnapshot.view(analyzed).axes().values().stream()
              .sorted(Comparator.comparing(McpBindingGridSnapshot.Axis::guid))
              .map(McpBindingGridSnapshot.Axis::wire)
              .toList());
      value.put("proposedEditCount", editCount);
      // Rotation deformers list every implemented check; the other kinds list only the first one.
      value.put(
          "implementedChecks",
          entry.kind().equals("rotation_deformer")
              ? McpKeyformContinuity.IMPLEMENTED
              : List.of(McpKeyformContinuity.IMPLEMENTED.get(0)));
      value.put("notImplementedChecks", McpKeyformContinuity.OMITTED);
      value.put(
          "verdict",
          report.findingCount() == 0L
              ? "NO_FINDINGS_FOR_IMPLEMENTED_CHECKS"
              : "FINDINGS");
      value.put("analysisComplete", true);
      // For example, findingCount 250 with 200 retained findings gives true.
      value.put("findingsTruncated", report.findingCount() > report.findings().size());
      value.put("findings", report.findings());
      LinkedHashMap<String, Object> statistics = new LinkedHashMap<>();
      statistics.put("triples", report.triples());
      statistics.put("pointComparisons", report.pointComparisons());
      statistics.put("findingCount", report.findingCount());
      statistics.put("retainedFindingCount", report.findings().size());
      statistics.put("maximumPositionSlopeChange", report.maximumPositionSlopeChange());
      // Angle and scale maxima are null for non-rotation kinds, which matches the nullable
      // statistics schema.
      boolean rotation = entry.kind().equals("rotation_deformer");
      statistics.put("maximumAngleSlopeChange", rotation ? report.maximumAngleSlopeChange() : null);
      statistics.put("maximumScaleSlopeChange", rotation ? report.maximumScaleSlopeChange() : null);
      value.put("statistics", statistics);
      // Result size budget: 240 KiB.
      if (McpDomainSupport.bytes(value) > 245760) {
        throw new McpBindingGridSnapshot.Budget();
      }
      return McpWriteResults.envelope(value);
    } catch (RuntimeException exception) {
      // The order of the tests matters: the three Stale types are checked first, and
      // NumberFormatException falls into IllegalArgumentException and so into INVALID_ARGUMENT.
      // Any exception not listed maps to READ_FAILED. Every code carries the same message.
      String code =
          (exception instanceof Stale || exception instanceof McpStoredSnapshotVerification.Stale || exception instanceof McpStoredAuthoringDomain.Stale)
              ? "STALE_STATE"
              : exception instanceof McpStoredAuthoringDomain.NoModel
                  ? "NO_ACTIVE_MODEL"
                  : exception instanceof NoSuchElementException
                      ? "NOT_FOUND"
                      : exception instanceof McpBindingGridSnapshot.Budget
                          ? "BUDGET_EXCEEDED"
                          : exception instanceof SecurityException
                                  || exception instanceof CubismPermissionException
                              ? "PERMISSION_DENIED"
                              : exception instanceof UnsupportedOperationException
                                  ? "UNAVAILABLE"
                                  : exception instanceof IllegalArgumentException
                                          || exception instanceof ArithmeticException
                                      ? "INVALID_ARGUMENT"
                                      : "READ_FAILED";
      return McpWriteResults.envelope(
          Map.of(
              "ok",
              false,
              "error",
              Map.of(
                  "code",
                  code,
                  "message",
                  "Stored slope diagnostics rejected; no verdict produced. Rediscover target"
                      + " and authoring snapshot.")));
    }
  }

  /**
   * Accepts any Number whose double value is finite. Null, strings, NaN and infinities throw
   * IllegalArgumentException and report INVALID_ARGUMENT.
   */
  private static double number(Object value) {
    if (value instanceof Number number && Double.isFinite(number.doubleValue())) {
      return number.doubleValue();
    }
    throw new IllegalArgumentException();
  }

  /**
   * Private, so only the document, model and snapshot binding checks in validate raise it.
   */
  private static final class Stale extends IllegalStateException {}
}
