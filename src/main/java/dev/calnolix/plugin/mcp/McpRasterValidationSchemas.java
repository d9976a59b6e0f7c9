/*
 * Builds the MCP tool definition for the raster check tool: its name, description, input and
 * output schemas, and behaviour hints. The input accepts one to 32 checks, each matching either
 * the color_fraction or the frame_difference shape. Both shapes are built from one shared set of
 * common properties. The output is either the full report or an ok false error object, with bounds
 * that mirror the limits McpRasterValidation enforces. Schema fragments come from McpSchemas'
 * integer, text and object helpers.
 */
package dev.calnolix.plugin.mcp;

import static dev.calnolix.plugin.mcp.McpSchemas.integer;
import static dev.calnolix.plugin.mcp.McpSchemas.object;
import static dev.calnolix.plugin.mcp.McpSchemas.text;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class McpRasterValidationSchemas {
    static final String TOOL = "calnolix.validation.raster";

    static Map<String, Object> definition() {
        // Properties shared by both check shapes and by the result row. Map.of is immutable, so
        // each variant copies it into its own LinkedHashMap before adding kind-specific keys.
        var common = Map.<String, Object>of(
                "checkId", text(64),
                "frameIndex", integer(0, 8),
                "region", McpRenderDomain.cropSchema(),
                "minimumFraction", fraction(),
                "maximumFraction", fraction());
        var color = new LinkedHashMap<String, Object>(common);
        color.put("kind", Map.of("const", "color_fraction"));
        // Exactly four integers from 0 to 255, in R, G, B, A order. The same map is reused for the
        // minimum and maximum bounds in the input and in the result.
        var rgba = Map.<String, Object>of("type", "array", "minItems", 4, "maxItems", 4,
                "items", integer(0, 255));
        color.put("minimumRgba", rgba);
        color.put("maximumRgba", rgba);
        var difference = new LinkedHashMap<String, Object>(common);
        difference.put("kind", Map.of("const", "frame_difference"));
        difference.put("referenceFrameIndex", integer(0, 8));
        difference.put("tolerance", integer(0, 255));
        // A result row lists every field of both kinds. The fields of the other kind allow null,
        // because analyze writes null for them.
        var checkResult = new LinkedHashMap<String, Object>(common);
        checkResult.put("kind", Map.of("enum", List.of("color_fraction", "frame_difference")));
        checkResult.put("referenceFrameIndex", Map.of("type", List.of("integer", "null"),
                "minimum", 0, "maximum", 8));
        checkResult.put("minimumRgba", Map.of("oneOf", List.of(rgba, Map.of("type", "null"))));
        checkResult.put("maximumRgba", Map.of("oneOf", List.of(rgba, Map.of("type", "null"))));
        checkResult.put("tolerance", Map.of("type", List.of("integer", "null"),
                "minimum", 0, "maximum", 255));
        // Both counts are capped at 1024 * 1024, one region covering a whole frame of the largest
        // allowed size.
        checkResult.put("matchingPixels", integer(0, 1024 * 1024));
        checkResult.put("totalPixels", integer(1, 1024 * 1024));
        checkResult.put("fraction", fraction());
        checkResult.put("passed", Map.of("type", "boolean"));
        var report = new LinkedHashMap<String, Object>();
        report.put("ok", Map.of("const", true));
        report.put("source", Map.of("const", "RETAINED_POSE_GRID"));
        report.put("operationId", text(128));
        report.put("scanOutcome", text(64));
        report.put("parametersRestored", Map.of("type", "boolean"));
        report.put("allRequestedPosesCaptured", Map.of("type", "boolean"));
        report.put("analysisComplete", Map.of("const", true));
        report.put("checksPassed", Map.of("type", "boolean"));
        // Tied to McpRasterValidation.MAX_SAMPLES, so the documented range follows the runtime
        // budget.
        report.put("sampleCount", integer(1, McpRasterValidation.MAX_SAMPLES));
        report.put("checks", array(object(checkResult), 1, 32));
        // Up to nine frames, matching MAX_FRAMES, each described by the pose-grid frame schema.
        report.put("frames", array(McpPoseGridSchemas.frame(), 1, 9));
        // Allows up to eight limitation strings; analyze currently sends four.
        report.put("limitations", array(text(128), 1, 8));
        // The hints mark the tool as read-only, non-destructive, idempotent and limited to session
        // data, in line with analyze reading only the retained images.
        return Map.of(
                "name", TOOL,
                "title", "Check retained pose image regions",
                "description", "Read-only pixel checks on terminal, unreleased pose-grid PNGs in this MCP session. No host access or new capture. Each unique checkId selects a frameIndex and region in the returned cropped PNG's top-left pixel coordinates (not model/full-raster coordinates). color_fraction counts pixels within inclusive straight-sRGB RGBA byte bounds; include alpha explicitly to exclude transparent/background colors. frame_difference counts pixels whose maximum premultiplied-sRGB RGB/alpha byte difference exceeds tolerance, comparing identical raster/crop coordinates with no alignment/resampling. Each check requires inclusive minimumFraction/maximumFraction. At most 32 checks/4194304 ROI samples/1048576 decoded pixels/3MiB PNG/240KiB report. PNG size/hash and frame coordinates are verified. Reports checked-frame capture/pose/state/crop provenance with null imageContentIndex; no images/base64. checksPassed refers only to these explicit thresholds, not art/semantic/model quality. Partial terminal scans may be inspected; scanOutcome/restoration/allRequestedPosesCaptured remain explicit. Retained images are historical observations, not current model freshness. Released/running/missing frames fail closed.",
                "inputSchema", object(Map.of(
                        "operationId", text(128),
                        "checks", array(Map.of("oneOf", List.of(object(color), object(difference))), 1, 32))),
                "outputSchema", Map.of("oneOf", List.of(object(report),
                        object(Map.of("ok", Map.of("const", false), "error", text(128))))),
                "annotations", Map.of(
                        "readOnlyHint", true,
                        "destructiveHint", false,
                        "idempotentHint", true,
                        "openWorldHint", false));
    }

    /**
     * Used both for the requested bounds and for the reported fraction. A ratio of matching to
     * total pixels can never leave 0..1.
     */
    private static Map<String, Object> fraction() {
        return Map.of("type", "number", "minimum", 0, "maximum", 1);
    }

    /**
     * Array schema with inclusive item-count bounds, for example 1..32 for checks.
     */
    private static Map<String, Object> array(Object item, int min, int max) {
        return Map.of("type", "array", "minItems", min, "maxItems", max, "items", item);
    }
}
