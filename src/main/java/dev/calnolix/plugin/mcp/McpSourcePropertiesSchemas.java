/*
 * Builds MCP tool definitions for three tools and picks one by the exact name string: a property
 * read tool, a retained-result lookup tool, and a write tool for every other name. definition
 * assembles the name, title, description, input schema, output schema and annotations. For writes,
 * it expands one target branch per object kind, using patch over the boolean fields that fields
 * lists for that kind. Read output comes from readOutput, while result and write output reuse
 * McpWriteResults.schema. text and shortId supply the string length limits that every schema here
 * shares.
 */
package dev.calnolix.plugin.mcp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 源对象属性工具的闭合读取/写入 schema。 */
final class McpSourcePropertiesSchemas {
    /**
     * Only the two exact read and result names are matched, so any other string, including a
     * misspelled one, yields the write definition.
     */
    static Map<String, Object> definition(String name) {
        var read = name.equals("calnolix.authoring.properties.read");
        var result = name.equals("calnolix.authoring.properties.result");
        Map<String, Object> input;
        if (read) {
            input = McpSchemas.object(Map.of(
                    "documentId", text(),
                    "modelId", text(),
                    "kind", Map.of("enum", List.of("art_mesh", "warp_deformer", "rotation_deformer")),
                    "objectId", text(),
                    "authoringSnapshotId", shortId()));
        } else if (result) {
            input = McpSchemas.object(Map.of("operationId", shortId()));
        } else {
            // Each kind gets its own closed object whose kind is a const, so oneOf can tell the
            // branches apart and patch(kind) limits which properties that kind may carry.
            var targets = new ArrayList<Map<String, Object>>();
            for (var kind : List.of("art_mesh", "warp_deformer", "rotation_deformer")) {
                targets.add(McpSchemas.object(Map.of(
                        "kind", Map.of("const", kind),
                        "objectId", text(),
                        "snapshotId", shortId(),
                        "properties", patch(kind))));
            }
            // The targets array takes 1 to 8 items, which is the same limit the write description
            // states as "Max 8 objects".
            input = McpSchemas.object(Map.of(
                    "documentId", text(),
                    "modelId", text(),
                    "operationId", shortId(),
                    "targets", Map.of("type", "array", "minItems", 1, "maxItems", 8,
                            "items", Map.of("oneOf", targets))));
        }
        // readOnlyHint is true for the read and result tools and false only for the write tool;
        // all three report idempotent and non-destructive.
        return Map.of(
                "name", name,
                "title", read ? "Read source object properties"
                        : result ? "Read retained source property result"
                        : "Write explicit source object properties",
                "description", (
                        read
                                ? "Read own source visibility/lock for ArtMesh/Warp/Rotation plus ArtMesh culling, using a same-session authoring snapshot. Full native stored state/parent/history CAS. No evaluated/effective visibility or current-form opacity/color interpretation. Issued property snapshots use shared authoring TTL and byte/count budgets; no pose/selection changes."
                                : result
                                ? "Read current-session process-local operation result without waiting for UI. Missing means unknown, not unchanged; results capped at 256 without eviction until session close."
                                : "Closed source-level properties only: visible/locked for ArtMesh/Warp/Rotation and culling for ArtMesh. Use issued property snapshotId per target, explicit nonempty Boolean patches and unique operationId. Full native stored state, parents, history and all supported own properties checked before/inside one SDK transaction and after write. Max 8 objects, 128KiB request, 256 retained operations without eviction; session/process-local results. No automatic unlocking or ancestor edits; explicit locked:false changes only that object's source flag. No Part, current/ordinary form opacity/colors/composition or arbitrary setters. No default-form writes, pose movement or selection. Own transaction cannot nest in transaction.execute. Exact native support/Undo remains authoritative. After timeout query properties.result; do not blindly replay."),
                "inputSchema", input,
                "outputSchema", read ? readOutput() : McpWriteResults.schema(),
                "annotations", Map.of(
                        "readOnlyHint", read || result,
                        "destructiveHint", false,
                        "idempotentHint", true,
                        "openWorldHint", false));
    }

    /**
     * The output is a oneOf with one success branch per kind plus a single failure branch whose
     * error is a plain string.
     */
    private static Map<String, Object> readOutput() {
        var branches = new ArrayList<Map<String, Object>>();
        // One state map instance is built once and wrapped into every kind's success branch, so
        // the history fields are described the same way for all three kinds.
        var state = new LinkedHashMap<String, Object>();
        for (var k : List.of("documentId", "modelId", "historyDocumentBinding", "historyManagerBinding")) {
            state.put(k, Map.of("type", "string"));
        }
        for (var k : List.of("historyGeneration", "historyRevision")) {
            state.put(k, Map.of("type", "integer", "minimum", 0));
        }
        for (var kind : List.of("art_mesh", "warp_deformer", "rotation_deformer")) {
            var properties = new LinkedHashMap<String, Object>();
            // Success properties list exactly the booleans from fields(kind), so only the ArtMesh
            // branch carries culling.
            for (var field : fields(kind)) {
                properties.put(field, Map.of("type", "boolean"));
            }
            var output = new LinkedHashMap<String, Object>();
            output.put("ok", Map.of("const", true));
            output.put("kind", Map.of("const", kind));
            output.put("objectId", text());
            output.put("sourceGuid", text());
            output.put("snapshotId", shortId());
            output.put("state", McpSchemas.object(state));
            output.put("scope", Map.of("const", "source_object"));
            output.put("properties", McpSchemas.object(properties));
            branches.add(McpSchemas.object(output));
        }
        branches.add(McpSchemas.object(Map.of("ok", Map.of("const", false), "error", text())));
        return Map.of("oneOf", branches);
    }

    /**
     * Every nonempty subset of the kind's fields becomes its own object alternative. A kind with n
     * fields yields 2^n − 1 alternatives: 7 for art_mesh and 3 for the two deformers. Mask 0 is
     * skipped, so no alternative has zero fields.
     */
    private static Map<String, Object> patch(String kind) {
        var names = fields(kind);
        var alternatives = new ArrayList<Map<String, Object>>();
        for (int mask = 1; mask < (1 << names.size()); mask++) {
            var selected = new LinkedHashMap<String, Object>();
            for (int i = 0; i < names.size(); i++) {
                // Bit i selects names[i]; for art_mesh, mask 5 (binary 101) selects visible and
                // culling.
                if ((mask & (1 << i)) != 0) {
                    selected.put(names.get(i), Map.of("type", "boolean"));
                }
            }
            alternatives.add(McpSchemas.object(selected));
        }
        return Map.of("oneOf", alternatives);
    }

    private static List<String> fields(String kind) {
        // Only the exact string art_mesh gets culling; any other kind string gets just visible and
        // locked.
        return kind.equals("art_mesh") ? List.of("visible", "locked", "culling") : List.of("visible", "locked");
    }

    private static Map<String, Object> text() {
        // Long identity strings are limited to 1..4096 characters, and shortId below limits
        // snapshot and operation ids to 1..128.
        return Map.of("type", "string", "minLength", 1, "maxLength", 4096);
    }

    private static Map<String, Object> shortId() {
        return Map.of("type", "string", "minLength", 1, "maxLength", 128);
    }
}
