/*
 * Builds the tool definition for each of the three file-grant tools from one method, keyed by the
 * name constants of the grant domain. Every tool takes operationId, and only the request tool adds
 * mode, purpose and extension inputs. All three share one output schema: either a status object or
 * an {ok:false, error} object.
 */
package dev.calnolix.plugin.mcp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class McpFileGrantSchemas {
    static Map<String, Object> definition(String name) {
        var in = new LinkedHashMap<String, Object>();
        in.put("operationId", McpSchemas.text(128));
        // These limits mirror the domain's own argument checks: purpose up to 200 characters, 1 to
        // 8 extensions, each up to 32 characters.
        if (name.equals(McpFileGrantDomain.REQUEST)) {
            in.put("mode", Map.of("enum", List.of("READ", "WRITE")));
            in.put("purpose", McpSchemas.text(200));
            in.put("allowedExtensions", Map.of("type", "array", "minItems", 1, "maxItems", 8, "items", McpSchemas.text(32)));
        }
        // Any name other than REQUEST or STATUS gets the revoke title. readOnlyHint is true only
        // for STATUS.
        return Map.of("name", name, "title", name.equals(McpFileGrantDomain.REQUEST) ? "Request user file grant"
                        : name.equals(McpFileGrantDomain.STATUS) ? "Read file grant status" : "Revoke file grant",
                "description", "Session-bound asynchronous SDK file chooser. No paths, native handles, file contents or automatic file commands. "
                        + "Request requires purpose, READ or WRITE and 1-8 extension filters; returns immediately, poll grant_status by operationId. "
                        + "Grant/request TTL 5 minutes from admission, no renewal. At most one native pending chooser and 128 retained request identities per server; exact replay never opens another chooser. "
                        + "Revocation/expiry/session close discards late grants but does not claim the native dialog was canceled. No Undo or filesystem change. "
                        + "Service/permission/host may be unavailable. Opaque grantId is valid only in this MCP session/process; file consumers are a separate capability. "
                        + "Status of a request is not proof that a file was opened, saved or persisted.",
                "inputSchema", McpSchemas.object(in), "outputSchema", output(), "annotations", Map.of("readOnlyHint", name.equals(McpFileGrantDomain.STATUS),
                        "destructiveHint", false, "idempotentHint", true, "openWorldHint", false));
    }
    private static Map<String, Object> output() {
        var out = new LinkedHashMap<String, Object>();
        out.put("ok", Map.of("const", true));
        out.put("operationId", McpSchemas.text(128));
        // Lists PENDING, the states the domain itself writes and the status names it copies from a
        // non-granted request result. CONSUMED follows a successful consume.
        out.put("state", Map.of("enum", List.of("PENDING", "GRANTED", "CONSUMED", "CANCELED", "DENIED", "UNAVAILABLE",
                "FAILED", "REVOKED", "EXPIRED", "CLOSED", "SESSION_CLOSED", "SERVER_CLOSED")));
        out.put("mode", Map.of("enum", List.of("READ", "WRITE")));
        out.put("expiresAt", McpSchemas.text(64));
        // Nullable because the domain reports grantId only while the state is GRANTED.
        out.put("grantId", Map.of("type", List.of("string", "null"), "maxLength", 128));
        out.put("nativeChooserPending", Map.of("type", "boolean"));
        // Constant false, matching the domain, which never confirms that a host chooser was
        // closed.
        out.put("hostCancellationConfirmed", Map.of("const", false));
        return Map.of("oneOf", List.of(McpSchemas.object(out), McpSchemas.object(Map.of("ok", Map.of("const", false), "error", McpSchemas.text(128)))));
    }
}
