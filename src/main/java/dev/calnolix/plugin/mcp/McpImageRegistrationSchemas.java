/*
 * Builds the MCP tool definition map for the three PNG registration tools: the register call, the
 * cancel call and, for any other name, the job-result read. Only the register call gets the full
 * input set; the other two take just an operationId. All three share one output schema. Its
 * writeResult reuses the bind tool's output properties from McpImageBindingSchemas plus a
 * rawImageId field, and its top level is a oneOf between the full job record and a bare failure
 * shape.
 */
package dev.calnolix.plugin.mcp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class McpImageRegistrationSchemas {
  static Map<String, Object> definition(String name) {
    // Exact string matches pick the variant. A name matching neither flag gets the result-read
    // title and read-only hint, and a null name throws from equals.
    boolean start = name.equals("calnolix.assets.images.register");
    boolean cancel = name.equals("calnolix.assets.images.cancel");
    // A LinkedHashMap keeps properties in insertion order, so the required list built below
    // follows the same order.
    LinkedHashMap<String, Object> input = new LinkedHashMap<>();
    input.put("operationId", McpSchemas.text(128));
    if (start) {
      for (String field : List.of("documentId", "modelId", "objectId"))
        input.put(field, McpSchemas.text(4_096));
      input.put("snapshotId", McpSchemas.text(128));
      input.put("grantId", McpSchemas.text(128));
      input.put("name", McpSchemas.text(128));
      // Both budgets top out at 16,777,216, which is 16 MiB for bytes and, for pixels, for example
      // a 4096 by 4096 image.
      input.put("maxPngBytes", McpSchemas.integer(1, 16_777_216));
      input.put("maxPixels", McpSchemas.integer(1, 16_777_216));
      // Only lowercase hex of exactly 64 characters matches, the length of a hex SHA-256 digest.
      input.put("expectedSha256", Map.of("type", "string", "pattern", "^[0-9a-f]{64}$"));
    }
    // Every property except expectedSha256 is required. For register that is nine fields; for
    // cancel and result reads it is just operationId.
    ArrayList<String> required = new ArrayList<>(input.keySet());
    required.remove("expectedSha256");
    // Copies the properties of the bind tool's output schema into a fresh map, so adding
    // rawImageId leaves the bind definition's own map untouched. The casts need outputSchema and
    // its properties to be maps, or a ClassCastException follows.
    LinkedHashMap<String, Object> writeFields =
        new LinkedHashMap<>(
            (Map<String, Object>)
                ((Map<?, ?>) McpImageBindingSchemas.definition("calnolix.assets.binding.bind")
                    .get("outputSchema"))
                    .get("properties"));
    // rawImageId admits null, so a receipt can be valid without a known raw image id.
    writeFields.put("rawImageId", Map.of("type", List.of("string", "null"), "maxLength", 4_096));
    // Width and height are each capped at 8192, but 8192 by 8192 is 67,108,864 pixels, so the
    // pixel budget, not these caps, bounds large square images.
    Map<String, Object> file =
        McpSchemas.object(
            Map.of(
                "sha256",
                Map.of("type", "string", "pattern", "^[0-9a-f]{64}$"),
                "byteLength",
                McpSchemas.integer(1, 16_777_216),
                "width",
                McpSchemas.integer(1, 8_192),
                "height",
                McpSchemas.integer(1, 8_192),
                "fileStability",
                Map.of("const", "UNPROVEN")));
    LinkedHashMap<String, Object> output = new LinkedHashMap<>();
    output.put("ok", Map.of("type", "boolean"));
    output.put("operationId", McpSchemas.text(128));
    output.put(
        "phase",
        Map.of(
            "enum",
            List.of(
                "QUEUED",
                "PREFLIGHT",
                "READING",
                "VALIDATING",
                "HOST_PENDING",
                "HOST_RUNNING",
                "TERMINAL")));
    output.put(
        "outcome",
        Map.of(
            "enum",
            List.of(
                "RUNNING",
                "CANCELLED",
                "NOT_APPLIED",
                "APPLIED",
                "NO_CHANGE",
                "ROLLED_BACK",
                "OUTCOME_UNKNOWN",
                "APPLIED_WITH_READBACK_WARNING")));
    output.put("code", McpSchemas.text(128));
    output.put("startedAt", McpSchemas.text(64));
    output.put("completedAt", Map.of("type", List.of("string", "null")));
    output.put("cancelRequested", Map.of("type", "boolean"));
    output.put("hostAdmitted", Map.of("type", "boolean"));
    // A const false schema admits only false, so no response matching it can report confirmed host
    // cancellation.
    output.put("hostCancellationConfirmed", Map.of("const", false));
    // Both evidence objects are wrapped by McpSchemas.nullable, so a response may carry null for
    // either.
    output.put("fileEvidence", McpSchemas.nullable(file));
    output.put("writeResult", McpSchemas.nullable(McpSchemas.object(writeFields)));
    // outputSchema accepts either the full job record or an object with ok fixed to false plus an
    // error text. The annotations mark only the result read as read-only, and every variant as
    // idempotent and non-destructive.
    return Map.of(
        "name", name,
        "title",
            start
                ? "Register and bind an authorized PNG"
                : cancel ? "Request PNG registration cancellation" : "Read PNG registration job result",
        "description",
            "Asynchronous single-target authorized PNG registration and ArtMesh binding. Start "
                + "requires a real assets.binding.read snapshot, same-session one-use READ grant "
                + "with exactly png extension filter, explicit name and maxPngBytes (1..16MiB)/"
                + "maxPixels (1..16777216). Optional expectedSha256 pins the actual read content. "
                + "No paths/base64, files are never written. Preflight rejects bound/locked/"
                + "parent-deformed targets, stale history/native geometry/parents/catalog and full "
                + "budgets before grant consumption; all state is rechecked at native admission "
                + "after the read, including snapshot TTL. Header dimensions must be positive, "
                + "<=8192 each and within declared pixel budget. SDK bounded "
                + "AuthorizedImageContent validates PNG header; native Runtime verifies actual "
                + "decode/dimensions. One job globally retains the read/worker/host slot until "
                + "actual completion; max128 operation identities, exact replay does not reread/"
                + "register. Poll result; explicit cancel only prevents native admission before "
                + "hostAdmitted. Cancel, request Abort, disconnect or server stop never claim native "
                + "rollback/cancellation after admission. Pending native file reads are not cancelled "
                + "and retain their lease until actual completion. Full authoring/input/parent/lock/"
                + "history/registered metadata CAS and owned SDK transaction; new raw image/group/"
                + "model image and binding must read back exactly, with prior images/UV/topology/"
                + "forms unchanged. Runtime permissions/exact-host Undo/hierarchy/extension "
                + "admission remain authoritative. In-transaction failure rolls back or returns "
                + "recovery failure OUTCOME_UNKNOWN. writeResult is the historical receipt, with "
                + "actual rawImageId/textureInput when known; post-commit read failure warns, "
                + "response loss is unknown, never blind retry. Hashes in writeResult cover source "
                + "GUID and full before/expected-after binding/raw-image metadata (not geometry/"
                + "pixels); fileEvidence hash covers the exact immutable authorized bytes, not file "
                + "stability or saved-model association. Results do not retain or return image bytes. Session close prevents pre-host "
                + "work and drops result access; missing result does not prove unchanged model. Not "
                + "transactionEligible. No PSD import, arbitrary rebinding, atlas packing, GPU "
                + "visibility or real-host acceptance claim.",
        "inputSchema",
        Map.of(
            "type",
            "object",
            "properties",
            input,
            "required",
            required,
            "additionalProperties",
            false),
        "outputSchema",
        Map.of(
            "oneOf",
            List.of(
                McpSchemas.object(output),
                McpSchemas.object(Map.of("ok", Map.of("const", false), "error", McpSchemas.text(128))))),
        "annotations",
        Map.of(
            "readOnlyHint", !start && !cancel,
            "destructiveHint", false,
            "idempotentHint", true,
            "openWorldHint", false));
  }
}
