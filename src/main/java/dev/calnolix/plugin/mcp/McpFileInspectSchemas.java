/*
 * Builds the definition map for either inspection tool: its input and output schemas, a
 * description and hint annotations. The name passed in selects the variant. Only the inspect name
 * adds grantId and maxBytes inputs; any other name yields the operationId-only shape used by the
 * result tool. Both variants share one output schema, offered as a oneOf alongside the plain
 * ok-false error shape.
 */
package dev.calnolix.plugin.mcp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class McpFileInspectSchemas {
  static Map<String, Object> definition(String name) {
    // This literal must stay equal to McpFileInspectDomain.INSPECT; it is compared directly, not
    // through that constant.
    boolean inspect = name.equals("calnolix.files.inspect");
    var input = new LinkedHashMap<String, Object>();
    input.put("operationId", McpSchemas.text(128));
    if (inspect) {
      input.put("grantId", McpSchemas.text(128));
      // The bounds reuse MAX_BYTES, so the schema's accepted range and the domain's advertised
      // limit cannot drift apart.
      input.put("maxBytes", Map.of(
          "type", "integer", "minimum", 1, "maximum", McpFileInspectDomain.MAX_BYTES));
    }
    var output = new LinkedHashMap<String, Object>();
    output.put("ok", Map.of("type", "boolean")); output.put("operationId", McpSchemas.text(128));
    // These are exactly the outcomes a job can hold: RUNNING from creation, and the other three
    // set by finish.
    output.put("outcome", Map.of("enum", List.of("RUNNING", "COMPLETE", "TRUNCATED", "FAILED")));
    output.put("code", McpSchemas.text(128)); output.put("startedAt", McpSchemas.text(64));
    output.put("completedAt", Map.of("type", List.of("string", "null")));
    output.put("maxBytes", Map.of("type", "integer", "minimum", 1, "maximum", McpFileInspectDomain.MAX_BYTES));
    output.put("byteLength", Map.of("type", List.of("integer", "null"), "minimum", 0));
    // 64 is the hex length of a SHA-256 digest; the value is null unless the outcome is COMPLETE.
    output.put("sha256", Map.of("type", List.of("string", "null"), "maxLength", 64));
    output.put("fileStability", Map.of("const", "UNPROVEN"));
    output.put("documentAssociation", Map.of("const", "UNVERIFIED"));
    output.put("hostCancellationConfirmed", Map.of("const", false));
    String description = "Asynchronous bounded file observation using a same-session READ grant consumed once. "
        + "Returns only byte count and SHA-256 after a nontruncated SDK read; never paths, native handles, file bytes or prefix hashes. "
        + "Explicit maxBytes 1..128MiB; SDK fallback above 16MiB can be unavailable. "
        + "One native read/hash in flight globally, 128 operation identities without replay-enabling eviction. "
        + "Poll inspect_result; exact replay never reads again. Request consumes a grant and requires Bearer, no filesystem writes or Undo. "
        + "Session close/server stop discard late results without claiming native I/O cancellation; lease cleanup waits for actual native completion. "
        + "COMPLETE means one full bounded read, not an immutable filesystem snapshot, fsync/durability, association with a saved model, format validation or successful reopen. "
        + "File may change during/after read; fileStability UNPROVEN and documentAssociation UNVERIFIED. "
        + "Runtime may transiently allocate multiple buffers within its read budget; no file bytes are retained in result cache.";
    // readOnlyHint is true only for the result tool, because inspect consumes a grant.
    // idempotentHint holds for both, since a repeat with identical arguments returns the stored
    // job.
    return Map.of("name", name, "title", inspect ? "Inspect authorized file bytes" : "Read retained file inspection",
        "description", description,
        "inputSchema", McpSchemas.object(input), "outputSchema", Map.of("oneOf", List.of(McpSchemas.object(output),
            McpSchemas.object(Map.of("ok", Map.of("const", false), "error", McpSchemas.text(128))))),
        "annotations", Map.of("readOnlyHint", !inspect, "destructiveHint", false,
            "idempotentHint", true, "openWorldHint", false));
  }
}
