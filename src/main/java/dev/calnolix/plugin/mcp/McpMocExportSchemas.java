/*
 * Builds the tool definitions (name, title, description, input and output JSON schemas, hints) for
 * the MOC export tools, choosing plan, execute or cancel by exact name and treating any other name
 * as the result tool. Input fields are layered: every tool takes operationId, plan and execute add
 * grantId and writePolicy, plan adds document, model, settings and budgets, and execute adds
 * snapshotId. Numeric ceilings reuse the McpMocPackage caps, so the advertised limits match what
 * the package builder enforces. The settings, source and manifest sub-schemas are shared, and the
 * manifest schema mirrors the map McpMocPackage.build writes into the archive.
 */
package dev.calnolix.plugin.mcp;

import static dev.calnolix.plugin.mcp.McpSchemas.array;
import static dev.calnolix.plugin.mcp.McpSchemas.integer;
import static dev.calnolix.plugin.mcp.McpSchemas.nullable;
import static dev.calnolix.plugin.mcp.McpSchemas.object;
import static dev.calnolix.plugin.mcp.McpSchemas.text;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class McpMocExportSchemas {

    /**
     * Exactly one of the three flags can be true; with none set, the title falls to the result
     * tool and the output uses the status shape.
     */
    static Map<String, Object> definition(String name) {
        boolean plan = name.equals("calnolix.export.moc.plan");
        boolean execute = name.equals("calnolix.export.moc.execute");
        boolean cancel = name.equals("calnolix.export.moc.cancel");
        // A LinkedHashMap keeps properties in the order added, so operationId is always listed
        // first.
        var input = new LinkedHashMap<String, Object>();
        input.put("operationId", text(128));
        if (plan || execute) {
            input.put("grantId", text(128));
            // writePolicy is a const, so clients must send exactly REPLACE_AUTHORIZED_FILE.
            input.put("writePolicy", Map.of("const", "REPLACE_AUTHORIZED_FILE"));
        }
        if (plan) {
            input.put("documentId", text(4096));
            input.put("modelId", text(4096));
            input.put("settings", settings());
            // Budget maxima equal the fixed package caps, while the minimums differ: 64 bytes for
            // the MOC and 1 for archive and pixels. The int cast is exact because MAX_PIXELS is
            // 33554432.
            input.put("budgets", object(Map.of(
                    "maxMocBytes", integer(64, McpMocPackage.MAX_MOC),
                    "maxArchiveBytes", integer(1, McpMocPackage.MAX_ARCHIVE),
                    "maxTotalPixels", integer(1, (int) McpMocPackage.MAX_PIXELS)
            )));
        }
        // Only execute takes snapshotId, which it gets from the plan's snapshotId or
        // executeRequest.
        if (execute) input.put("snapshotId", text(128));
        Map<String, Object> success;
        // The plan result nests an executeRequest holding exactly the four fields execute needs
        // besides its const writePolicy, so a client can pass it straight back.
        if (plan) {
            success = object(Map.of(
                    "ok", Map.of("const", true),
                    "snapshotId", text(128),
                    "sourceState", McpDocumentFileSchemas.state(),
                    "source", source(),
                    "sourceHash", text(64),
                    "settings", settings(),
                    "executeRequest", object(Map.of(
                            "operationId", text(128),
                            "snapshotId", text(128),
                            "grantId", text(128),
                            "writePolicy", Map.of("const", "REPLACE_AUTHORIZED_FILE")
                    )),
                    "writeAdmission", Map.of("const", "NOT_CHECKED"),
                    "fullCharacterDelivery", Map.of("const", false)
            ));
        } else {
            // Execute, cancel and result share this status shape; only plan has its own.
            var output = new LinkedHashMap<String, Object>();
            output.put("ok", Map.of("type", "boolean"));
            output.put("operationId", text(128));
            // Phase ends in TERMINAL, and outcome keeps RUNNING until a final value is set.
            output.put("phase", Map.of("enum", List.of("QUEUED", "EXPORTING", "ENCODING", "WRITE_PENDING", "WRITING", "TERMINAL")));
            output.put("outcome", Map.of("enum", List.of("RUNNING", "CANCELLED", "NOT_WRITTEN", "WRITTEN", "OUTCOME_UNKNOWN")));
            output.put("code", text(128));
            output.put("startedAt", text(64));
            // completedAt may be null, unlike startedAt.
            output.put("completedAt", nullable(text(64)));
            // These flags may be true or false, as the job state reports.
            for (String key : List.of("exportAdmitted", "writeAdmitted", "cancelRequested", "sourceStateVerified", "fileWriteConfirmed")) {
                output.put(key, Map.of("type", "boolean"));
            }
            // These keys are const false, so a valid result can never claim any of them.
            for (String key : List.of("hostCancellationConfirmed", "fileReadbackVerified", "playerLoadVerified", "fullCharacterDelivery")) {
                output.put(key, Map.of("const", false));
            }
            output.put("sourceVerificationScope", Map.of("const", "HISTORY_AND_ATLAS_METADATA"));
            // Archive size, hash and manifest may each be null.
            output.put("archiveBytes", nullable(integer(1, McpMocPackage.MAX_ARCHIVE)));
            output.put("archiveSha256", nullable(text(64)));
            output.put("manifest", nullable(manifest()));
            success = object(output);
        }
        // outputSchema is oneOf the success shape or a plain error object with ok false and an
        // error string. Of the hints, idempotentHint is false only for plan and destructiveHint is
        // true only for execute.
        return Map.of(
                "name", name,
                "title", plan ? "Plan authorized MOC package" : execute ? "Export authorized MOC package" : cancel ? "Request MOC export cancellation" : "Read MOC export result",
                "description", "Official MOC5.3 plus PNG atlas/static model3/manifest ZIP, not full character delivery. Plan reads bounded atlas metadata/history and Core inspection availability, normalizes explicit float export settings and retains a same-session immutable plan for5minutes (16plans). No exporter/inspection/file/grant consumption or operation reservation during plan; writeAdmission NOT_CHECKED. Execute accepts exact issued executeRequest; repeats never re-export/write. One active job,128retained identities, no eviction. Source verification covers document/model/history and atlas id/name/order/dimensions/version/image-count only, not a full immutable geometry snapshot. Runtime exporter also guards native instance/texture membership; exact host/permission admission remains authoritative. Native output is capped by SDK allocations before client post-return budgets (64MiB MOC,128MiB archive,33554432 total texture pixels; per page8192 and16777216pixels). Checks settings/texture count/index dimensions and Core MOC V5_3 CONSISTENT before encoding; unknown/inconsistent/unavailable fails closed. Generated paths only: model.moc3, textures/texture_NN.png, model.model3.json, export-manifest.json. PNG preserves owned top-left ARGB; texture order is native MOC index order. Fixed static model3 refs and per-artifact size/SHA metadata; no physics/motion/expression/pose/display/group inference. Before write, recheck plan TTL/source/history and consume same-session one-use WRITE grant with exactly zip extension filter. Explicit REPLACE_AUTHORIZED_FILE permits atomic replacement of that user-selected target, not arbitrary paths. Pending SDK write retains lease/global slot until actual completion; no cancel of its stage. Cancel/close/disconnect only prevent write admission and never claim admitted native export or file write cancelled/rolled back. written=false is NOT_WRITTEN per SDK atomic contract; lost/exceptional completion is OUTCOME_UNKNOWN, never blind retry. WRITTEN records SDK atomic-write confirmation, not file reread, durable fsync/player loading/real-host acceptance. No binary/base64/file paths in results; only metadata/hash. Not transactionEligible or Undoable. Session/restart drops result access, not admitted filesystem effects.",
                "inputSchema", object(input),
                "outputSchema", Map.of("oneOf", List.of(success, object(Map.of("ok", Map.of("const", false), "error", text(128))))),
                "annotations", Map.of(
                        "readOnlyHint", plan || name.equals("calnolix.export.moc.result"),
                        "destructiveHint", execute,
                        "idempotentHint", !plan,
                        "openWorldHint", false
                )
        );
    }

    /**
     * Lets origins be any finite float and requires pixelsPerUnit strictly above zero.
     * McpMocPackage.number also rejects values that are not finite.
     */
    static Map<String, Object> settings() {
        var fields = new LinkedHashMap<String, Object>();
        for (String key : List.of("originX", "originY")) {
            fields.put(key, Map.of("type", "number", "minimum", -Float.MAX_VALUE, "maximum", Float.MAX_VALUE));
        }
        // exclusiveMinimum 0 rejects zero itself, so 0 fails and 0.001 passes.
        fields.put("pixelsPerUnit", Map.of("type", "number", "exclusiveMinimum", 0, "maximum", Float.MAX_VALUE));
        for (String key : List.of(
                "includeInvisibleParts",
                "includeSketchParts",
                "includeInvisibleMeshes",
                "includeInvisibleAliases",
                "extendEdgeColors"
        )) {
            fields.put(key, Map.of("type", "boolean"));
        }
        return object(fields);
    }

    /**
     * Allows 1 to 32 atlases, each 1 to 8192 pixels per side, with atlasVersion as any integer.
     */
    private static Map<String, Object> source() {
        return object(Map.of(
                "totalPixels", integer(1, (int) McpMocPackage.MAX_PIXELS),
                "atlases", array(object(Map.of(
                        "id", text(4096),
                        "name", text(128),
                        "width", integer(1, 8192),
                        "height", integer(1, 8192),
                        "atlasVersion", Map.of("type", "integer"),
                        "modelImageCount", integer(0, Integer.MAX_VALUE)
                )), 1, 32)
        ));
    }

    /**
     * artifacts holds the MOC, one PNG per texture and model3.json, but not the manifest itself.
     * With 1 to 32 textures that gives 3 to 34 entries, and textureIndex runs 0 to 31.
     */
    private static Map<String, Object> manifest() {
        var artifact = object(Map.of(
                "path", text(64),
                "mimeType", text(64),
                "byteLength", integer(1, McpMocPackage.MAX_ARCHIVE),
                "sha256", text(64),
                "textureIndex", nullable(integer(0, 31)),
                "width", nullable(integer(1, 8192)),
                "height", nullable(integer(1, 8192))
        ));
        // omittedAssets must hold exactly six strings, matching the six names build lists.
        return object(Map.of(
                "schemaVersion", Map.of("const", 1),
                "format", Map.of("const", "MOC_5_3_STATIC_PACKAGE"),
                "sourceState", McpDocumentFileSchemas.state(),
                "sourceHash", text(64),
                "settings", settings(),
                "artifacts", array(artifact, 3, 34),
                "mocValidation", object(Map.of("version", Map.of("const", "V5_3"), "consistency", Map.of("const", "CONSISTENT"))),
                "fullCharacterDelivery", Map.of("const", false),
                "omittedAssets", array(text(64), 6, 6)
        ));
    }
}
