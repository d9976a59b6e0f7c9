/*
 * Builds the tool definitions for a pose-grid render family. The scan tool temporarily writes
 * parameter values, renders each pose and restores the values. The status, cancel and release
 * tools are keyed by the scan's operationId. definition chooses input, output and hints by exact
 * tool name. input and pose describe a request, completed and frame describe the full result,
 * status describes progress, and error describes failure. The caps line up across builders: 9
 * poses, 6 values per pose and 1024-pixel sides.
 */
package dev.calnolix.plugin.mcp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Schemas for the pose-grid rendering tool family. */
final class McpPoseGridSchemas {
  /**
   * Only scan, cancel and release get flags; the status name is matched only when the output
   * schema is chosen. Each non-scan tool takes just an operationId. Status, cancel and release
   * return the status shape, while scan and any other name return completed, each beside error
   * under oneOf. readOnlyHint is true only for names outside the three flagged ones, and no
   * variant is destructive.
   */
  static Map<String, Object> definition(String name) {
    boolean scan = name.equals("calnolix.render.pose_grid");
    boolean cancel = name.equals("calnolix.render.pose_grid.cancel");
    boolean release = name.equals("calnolix.render.pose_grid.release");
    return Map.of(
        "name",
        name,
        "title",
        scan
            ? "Render pose grid with mandatory restoration"
            : cancel ? "Request pose scan cancellation" : "Read pose scan progress/result",
        "description",
        scan
            ? "Temporarily set unique-ID native parameters in one SDK transaction, render each explicit pose and always restore original values. Partial poses are relative to the original baseline. Optional pixel crop is fixed across frames, bounds checked before pose writes, and retains native raster/crop coordinates per frame without resizing; total pixel budget counts full native rasters, not cropped output. Requires model write permission; may record one Undo entry even after restoration. Max 9 poses/6 axes/1048576 total pixels/3MiB total PNG. Return one typed image per completed frame with state and attachment index. timeBudgetMs <=30000 is cooperative between host calls; cannot interrupt GPU. Query status/result after transport timeout; never blindly replay. Retains at most 2 image-bearing scans and 64 operation identities per server process, isolated by MCP session. Release completed images after saving evidence to allow another scan; released operations cannot be replayed. Duplicate parameter IDs are unavailable until a native GUID write route exists. No save or generic execution."
            : release
                ? "Release completed scan images after evidence has been consumed; retain metadata and operation identity to prevent replay. Released results have null imageContentIndex and no image blocks. Running scans cannot be released."
                : cancel
                    ? "Request cooperative cancellation at the next scan boundary; current native call must return and parameters must be restored. Cancellation acknowledgment is not rollback or completion. Does not run in the UI queue."
                    : "Read retained pose scan data in this MCP session/server without touching the model or entering the UI queue. status returns no images; result includes completed frame images, even on partial failure. Missing result means unknown, never proof of unchanged host state.",
        "inputSchema",
        scan
            ? input()
            : McpSchemas.object(Map.of("operationId", McpSchemas.text(128))),
        "outputSchema",
        Map.of(
            "oneOf",
            List.of(
                error(),
                name.equals("calnolix.render.pose_grid.status")
                        || cancel
                        || release
                    ? status()
                    : completed())),
        "annotations",
        Map.of(
            "readOnlyHint",
            !scan && !cancel && !release,
            "destructiveHint",
            false,
            "idempotentHint",
            true,
            "openWorldHint",
            false));
  }

  /**
   * After the seven base fields are built, the properties map is copied, crop is added to the
   * copy, and the copy replaces properties in a copy of the outer map. Only properties is
   * replaced, so the other base entries stay as they were built for the seven fields. Each side
   * tops out at 1024, so one full 1024 by 1024 raster, which is 1048576 pixels, already uses the
   * whole stated pixel budget.
   */
  private static Map<String, Object> input() {
    Map<String, Object> base =
        McpSchemas.object(
            Map.of(
                "operationId",
                McpSchemas.text(128),
                "expectedState",
                McpRenderDomain.bindingSchema(),
                "width",
                McpSchemas.integer(1L, 1024L),
                "height",
                McpSchemas.integer(1L, 1024L),
                "poses",
                McpSchemas.array(pose(), 1, 9),
                "timeBudgetMs",
                McpSchemas.integer(1L, 30_000L),
                "restorePolicy",
                Map.of("const", "always")));
    LinkedHashMap<String, Object> fields =
        new LinkedHashMap<>((Map<String, Object>) base.get("properties"));
    fields.put("crop", McpRenderDomain.cropSchema());
    LinkedHashMap<String, Object> input = new LinkedHashMap<>(base);
    input.put("properties", fields);
    return input;
  }

  /**
   * Each pose has 1 to 6 parameter/value pairs, which matches the six-axis limit, and the values
   * are unbounded numbers.
   */
  private static Map<String, Object> pose() {
    return McpSchemas.object(
        Map.of(
            "label",
            McpSchemas.text(64),
            "values",
            McpSchemas.array(
                McpSchemas.object(
                    Map.of(
                        "parameterId",
                        McpSchemas.text(4096),
                        "value",
                        Map.of("type", "number"))),
                1,
                6)));
  }

  /**
   * ordinal runs from 0 to 2048, and initialParameters holds up to 2048 of these entries.
   */
  private static Map<String, Object> parameter() {
    return McpSchemas.object(
        Map.of(
            "ordinal",
            McpSchemas.integer(0L, 2048L),
            "id",
            McpSchemas.text(4096),
            "value",
            Map.of("type", "number")));
  }

  /**
   * Here ok is a plain boolean, not a constant. outcome is a closed enum that includes RUNNING.
   * frames allows 0 to 9 while requestedPoses is 1 to 9, so a result can hold fewer frames than
   * the poses requested.
   */
  private static Map<String, Object> completed() {
    LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
    fields.put("ok", Map.of("type", "boolean"));
    fields.put("operationId", McpSchemas.text(128));
    fields.put("outcome", Map.of("enum", List.of("RUNNING", "COMPLETED", "FAILED", "CANCELLED", "TIME_BUDGET_EXCEEDED", "RESTORE_UNVERIFIED", "NOT_APPLIED", "OUTCOME_UNKNOWN")));
    fields.put("initialState", McpRenderDomain.bindingSchema());
    fields.put("initialParameters", McpSchemas.array(parameter(), 0, 2048));
    fields.put("requestedPoses", McpSchemas.integer(1L, 9L));
    fields.put("poses", McpSchemas.array(pose(), 1, 9));
    fields.put("parametersRestored", Map.of("type", "boolean"));
    fields.put("imagesReleased", Map.of("type", "boolean"));
    fields.put("failureCode", McpSchemas.nullableString());
    fields.put("failedPoseIndex", Map.of("type", List.of("integer", "null")));
    fields.put("transactionOutcome", McpSchemas.nullableString());
    fields.put("diagnosticId", McpSchemas.nullableString());

    // receipt is either null or a transaction record, and that record's historyEntryId may itself
    // be null.
    fields.put(
        "receipt",
        Map.of(
            "oneOf",
            List.of(
                Map.of("type", "null"),
                McpSchemas.object(Map.of(
                        "transactionId",
                        McpSchemas.text(128),
                        "historyEntryId",
                        McpSchemas.nullableString(),
                        "generationBefore",
                        Map.of("type", "integer"),
                        "revisionBefore",
                        Map.of("type", "integer"),
                        "revisionAfter",
                        Map.of("type", "integer"))))));
    fields.put("frames", McpSchemas.array(frame(), 0, 9));
    return McpSchemas.object(fields);
  }

  /**
   * index runs from 0 to 8, one value for each of the 9 pose slots. imageContentIndex is null once
   * the images are released. sha256 allows 64 characters, the hex length of a SHA-256 digest.
   * byteLength tops out at 3145728, which is 3 × 1024 × 1024 bytes, the 3MiB PNG cap.
   */
  static Map<String, Object> frame() {
    LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
    fields.put("index", McpSchemas.integer(0L, 8L));
    fields.put("label", McpSchemas.text(64));
    fields.put(
        "imageContentIndex",
        Map.of("type", List.of("integer", "null")));
    fields.put("captureId", McpSchemas.text(128));
    fields.put("capturedAt", McpSchemas.text(128));
    fields.put("state", McpRenderDomain.bindingSchema());
    fields.put(
        "parameters",
        McpSchemas.array(
            McpSchemas.object(
                Map.of(
                    "id",
                    McpSchemas.text(4096),
                    "value",
                    Map.of("type", "number"))),
            1,
            6));

    fields.put("width", McpSchemas.integer(1L, 1024L));
    fields.put("height", McpSchemas.integer(1L, 1024L));
    fields.put("renderWidth", McpSchemas.integer(1L, 1024L));
    fields.put("renderHeight", McpSchemas.integer(1L, 1024L));
    fields.put("crop", McpRenderDomain.cropSchema());
    fields.put("pixelCoordinates", McpSchemas.text(128));
    fields.put("modelToPixelTransform", Map.of("type", "null"));
    fields.put("sha256", McpSchemas.text(64));
    fields.put(
        "byteLength",
        McpSchemas.integer(1L, 3145728L));
    return McpSchemas.object(fields);
  }

  /**
   * phase and outcome are free text of up to 64 characters, not the enum that completed uses. The
   * constant ok true separates this shape from error.
   */
  private static Map<String, Object> status() {
    return McpSchemas.object(
        Map.of(
            "ok",
            Map.of("const", true),
            "operationId",
            McpSchemas.text(128),
            "phase",
            McpSchemas.text(64),
            "terminal",
            Map.of("type", "boolean"),
            "completedPoses",
            McpSchemas.integer(0L, 9L),
            "requestedPoses",
            McpSchemas.integer(1L, 9L),
            "cancelRequested",
            Map.of("type", "boolean"),
            "imagesReleased",
            Map.of("type", "boolean"),
            "outcome",
            McpSchemas.text(64)));
  }

  /**
   * operationId here accepts any string, without the 128-character limit used elsewhere. outcome
   * is limited to NOT_APPLIED and OUTCOME_UNKNOWN.
   */
  private static Map<String, Object> error() {
    return McpSchemas.object(
        Map.of(
            "ok",
            Map.of("const", false),
            "operationId",
            Map.of("type", "string"),
            "outcome",
            Map.of(
                "enum",
                List.of("NOT_APPLIED", "OUTCOME_UNKNOWN")),
            "error",
            McpSchemas.object(
                Map.of("code",
                    McpSchemas.text(64),
                    "message",
                    McpSchemas.text(4096)))));
  }
}
