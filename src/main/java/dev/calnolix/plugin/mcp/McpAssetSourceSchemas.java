/*
 * Builds one MCP tool definition as nested maps: an input schema, an output schema that is either
 * a success page or an error, a title and description, and read-only annotations. definition
 * decides the variant once from the name and passes that flag to rows, which builds the tagged row
 * shapes a page may contain. Small helpers return fresh fragments on each call, so a caller can
 * copy and extend them without affecting other uses. The primitive schema pieces come from
 * McpSchemas.
 */
package dev.calnolix.plugin.mcp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the MCP tool definition for the source-read tools. Only the exact name
 * "calnolix.assets.sources.read" gets the scoped variant; any other name gets the relations
 * variant.
 */
final class McpAssetSourceSchemas {
    static Map<String, Object> definition(String name) {
        // The comparison is exact and case-sensitive, and a null name throws NullPointerException
        // here. The same flag later picks the projection constant, the title, the description and
        // the row alternatives.
        boolean scoped = name.equals("calnolix.assets.sources.read");
        // LinkedHashMap keeps insertion order, so the properties are listed as documentId,
        // modelId, query (scoped only), snapshotId, offset, limit.
        var properties = new LinkedHashMap<String, Object>();
        properties.put("documentId", id());
        properties.put("modelId", id());
        if (scoped) {
            // Each anchor list is capped at 64 ids. This is the same limit as "Max64 unique IDs
            // per anchor kind" in the description.
            properties.put("query", McpSchemas.object(Map.of(
                    "artMeshIds", McpSchemas.boundedArray(id(), 64),
                    "modelImageIds", McpSchemas.boundedArray(id(), 64))));
        }
        properties.put("snapshotId", McpSchemas.text(1, 128));
        properties.put("offset", McpSchemas.integer(0, Integer.MAX_VALUE));
        // The upper bound of 256 matches the 256-item bound on rows in the success schema.
        properties.put("limit", McpSchemas.integer(1, 256));
        // List.of is immutable, so it is wrapped in an ArrayList to allow query to be appended for
        // the scoped variant.
        var required = new ArrayList<>(List.of("documentId", "modelId"));
        if (scoped) required.add("query");
        // The object schema is copied into a local map before required is added, so the map that
        // object() returns is never changed.
        var input = new LinkedHashMap<String, Object>(McpSchemas.object(properties));
        input.put("required", required);
        // History counters use Long.MAX_VALUE as their bound, unlike the int-bounded input offset.
        var state = McpSchemas.object(Map.of("documentId", id(), "modelId", id(),
                "historyGeneration", McpSchemas.integer(0, Long.MAX_VALUE),
                "historyRevision", McpSchemas.integer(0, Long.MAX_VALUE),
                "historyDocumentBinding", Map.of("type", "string"),
                "historyManagerBinding", Map.of("type", "string")));
        // revisionKind and historical are constants, so every valid observation claims an
        // observation sequence and historical=true.
        var observation = McpSchemas.object(Map.of("binding", id(),
                "generation", McpSchemas.integer(0, Long.MAX_VALUE),
                "revision", McpSchemas.integer(0, Long.MAX_VALUE),
                "revisionKind", Map.of("const", "OBSERVATION_SEQUENCE"),
                "historical", Map.of("const", true)));
        // The caps mirror the description limits: 1024 raw images, 2048 model images and meshes,
        // 256 groups, 8192 layers and 16384 links.
        var counts = McpSchemas.object(Map.of("rawImages", McpSchemas.integer(0, 1024),
                "modelImages", McpSchemas.integer(0, 2048), "artMeshes", McpSchemas.integer(0, 2048),
                "groups", McpSchemas.integer(0, 256), "layers", McpSchemas.integer(0, 8192),
                "links", McpSchemas.integer(0, 16384)));
        // The properties helper is needed because this object has 11 key/value pairs and Map.of
        // accepts at most 10. It also keeps the fields in order. Output offset and totalRows are
        // capped at 32768, which is the row limit, while the input offset accepts any non-negative
        // int.
        var success = McpSchemas.object(properties(
                "ok", Map.of("const", true), "snapshotId", McpSchemas.text(1, 128),
                "projection", Map.of("const", scoped ? "SCOPED_SOURCES" : "RELATIONS"),
                "queryFingerprint", McpSchemas.text(64, 64), "state", state, "observation", observation, "counts", counts,
                "rows", McpSchemas.boundedArray(rows(scoped), 256),
                "offset", McpSchemas.integer(0, 32768),
                "totalRows", McpSchemas.integer(0, 32768),
                "nextOffset", Map.of("oneOf", List.of(McpSchemas.integer(0, 32768), Map.of("type", "null")))));
        // The description is the variant-specific text followed by paging and retention text that
        // both variants share. The output schema accepts either the success shape or {ok:false,
        // error}.
        return Map.of("name", name,
                "title", scoped ? "Read scoped texture sources" : "Read texture source and layer relations", "description", (scoped
                        ? "Resolve only explicit ArtMesh/model-image anchors; empty query reads binding metadata only, never the full graph. Missing anchors emit unresolved_anchor, missing current raw metadata remains unresolved; no candidate fallback. Source observations include ordered recorded mesh inputs and exact nullable current index. ATLAS/unknown/unavailable inputs remain distinct; an empty input list is not proof of an untextured mesh. Max64 unique IDs per anchor kind. Two bounded typed reads must agree on projected data and native binding/generation; observation revision may advance."
                        : "Read bounded raw image/layer trees, model-image current sources versus linked candidates, ordered raw-layer inputs, groups and recorded mesh texture inputs. RawLayerId is scoped by RawImageId; numeric PSD layer IDs are separate optional metadata, not global joins or PSD-document identity. sourceKind=PSD only reflects verified SDK evidence, UNKNOWN is preserved. usingArtMeshIds may include inactive inputs; not a current-source selector. Missing raw/layer references remain explicitly unresolved. Group index is observation-local, no fabricated GUID. No file paths, grants, pixels, transform matrices, actual clipping values or PSD document import/export.")
                        + " First page uses offset=0 without snapshotId; subsequent pages repeat the same query and session snapshotId. limit=1..256 (default128), max240KiB/page. Immutable historical rows are retained for5min without renewal, max16 snapshots/16MiB encoded total and4MiB each,32768 rows,1024 raw images,2048 images/meshes,256 groups,8192 layers/depth64,16384 listed links. Native allocation precedes MCP checks. Two captures compare projected metadata, not a whole-model atomic snapshot or proof of freshness; native revision is an observation sequence, not history/CAS. Cached pages check active document/model/history binding but do not reread the native graph or certify current contents. Not a write snapshot, file authorization, semantic/left-right/occlusion map, pixel/visual acceptance or permission to edit assets.", "inputSchema", input,
                "outputSchema", Map.of("oneOf", List.of(success, McpSchemas.object(Map.of("ok",
                        Map.of("const", false), "error", McpSchemas.text(1, 128))))),
                "annotations", Map.of("readOnlyHint", true, "destructiveHint", false, "idempotentHint", true,
                        "openWorldHint", false));
    }
    /**
     * Returns a oneOf over row shapes, each told apart by its kind constant. art_mesh and
     * art_mesh_input appear in both variants. Scoped adds three more for five in total, and
     * relations adds five more for seven in total.
     */
    private static Map<String, Object> rows(boolean scoped) {
        var alternatives = new ArrayList<Object>();
        // currentInputIndex tops out at 16383, one below the inputCount cap of 16384, so a valid
        // index lies in 0..inputCount-1.
        alternatives.add(row("art_mesh", Map.of("objectId", id(), "inputCount", McpSchemas.integer(0, 16384),
                "currentInputIndex", McpSchemas.nullable(McpSchemas.integer(0, 16383)))));
        alternatives.add(row("art_mesh_input", Map.of("objectId", id(), "index", McpSchemas.integer(0, 16383),
                "inputKind", Map.of("enum", List.of("MODEL_IMAGE", "ATLAS", "UNKNOWN")),
                "modelImageId", McpSchemas.nullable(id()), "textureAtlasId", McpSchemas.nullable(id()),
                "resolutionState", Map.of("enum", List.of("RESOLVED", "UNKNOWN", "UNAVAILABLE")),
                "current", Map.of("type", "boolean"))));
        if (scoped) {
            alternatives.add(row("raw_image", raw()));
            alternatives.add(row("model_image_source", Map.of("modelImageId", id(),
                    "currentRawImageId", McpSchemas.nullable(id()),
                    "currentSourceResolved", Map.of("type", "boolean"))));
            alternatives.add(row("unresolved_anchor", Map.of("anchorKind", Map.of("enum",
                            List.of("art_mesh", "model_image")), "id", id())));
        } else {
            // raw() returns an immutable Map.of, so it is copied before the five relation-only
            // fields are added. The scoped raw_image row keeps only the four base fields.
            var raw = new LinkedHashMap<String, Object>(raw());
            raw.put("sourceKind", Map.of("enum", List.of("PSD", "UNKNOWN")));
            raw.put("replaced", Map.of("type", "boolean"));
            raw.put("importedAt", McpSchemas.nullable(McpSchemas.text(0, 4096)));
            raw.put("sourceModifiedAt", McpSchemas.nullable(McpSchemas.text(0, 4096)));
            raw.put("projectTreeVisible", McpSchemas.nullable(Map.of("type", "boolean")));
            alternatives.add(row("raw_image_details", raw));
            alternatives.add(row("raw_layer", Map.of("rawImageId", id(), "rawLayerId", id(),
                    "parentRawLayerId", McpSchemas.nullable(id()),
                    "index", McpSchemas.integer(0, 8191), "entryKind", Map.of("enum", List.of("PIXEL", "GROUP")),
                    "name", McpSchemas.text(0, 4096), "psdLayerId", McpSchemas.nullable(id()),
                    "childCount", McpSchemas.integer(0, 8192))));
            alternatives.add(row("model_image", Map.of("modelImageId", id(), "name", McpSchemas.text(0, 4096),
                    "width", McpSchemas.integer(1, Integer.MAX_VALUE), "height", McpSchemas.integer(1, Integer.MAX_VALUE),
                    "linkedRawImageIds", McpSchemas.boundedArray(id(), 16384),
                    "currentRawImageId", McpSchemas.nullable(id()),
                    "currentSourceResolved", Map.of("type", "boolean"),
                    "usingArtMeshIds", McpSchemas.boundedArray(id(), 16384))));
            alternatives.add(row("layer_input", Map.of("modelImageId", id(), "rawImageId", id(), "rawLayerId", id(),
                    "index", McpSchemas.integer(0, 16383),
                    "inputOrder", McpSchemas.integer(0, Integer.MAX_VALUE),
                    "transformAvailability", availability(),
                    "clippingAvailability", availability(),
                    "rawImageResolved", Map.of("type", "boolean"),
                    "rawLayerResolved", Map.of("type", "boolean"))));
            alternatives.add(row("model_image_group", Map.of("groupIndex", McpSchemas.integer(0, 255),
                    "name", McpSchemas.text(0, 4096), "memo", McpSchemas.text(0, 4096),
                    "modelImageIds", McpSchemas.boundedArray(id(), 16384),
                    "linkedRawImageIds", McpSchemas.boundedArray(id(), 16384),
                    "projectTreeVisible", McpSchemas.nullable(Map.of("type", "boolean")))));
        }
        // alternatives is an ArrayList, so the oneOf keeps the order in which the rows were added.
        return Map.of("oneOf", alternatives);
    }
    /**
     * Reads alternating key/value arguments. Each key must be a String or a ClassCastException is
     * thrown, and an odd count throws ArrayIndexOutOfBoundsException on the last key. A repeated
     * key keeps its later value: ("a",1,"a",2) yields {a=2}.
     */
    private static Map<String, Object> properties(Object... values) {
        var result = new LinkedHashMap<String, Object>();
        for (var i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1]);
        return result;
    }
    /**
     * Returns a new enum fragment on each call, so transformAvailability and clippingAvailability
     * do not share one map instance.
     */
    private static Map<String, Object> availability() {
        return Map.of("enum", List.of("AVAILABLE", "UNKNOWN", "UNAVAILABLE"));
    }
    private static Map<String, Object> raw() {
        return Map.of("rawImageId", id(), "name", McpSchemas.text(0, 4096),
                "width", McpSchemas.integer(1, Integer.MAX_VALUE), "height", McpSchemas.integer(1, Integer.MAX_VALUE));
    }
    /**
     * kind is written after the copied fields, so any "kind" entry already in fields is replaced
     * by the constant.
     */
    private static Map<String, Object> row(String kind, Map<String, Object> fields) {
        var result = new LinkedHashMap<String, Object>(fields);
        result.put("kind", Map.of("const", kind));
        return McpSchemas.object(result);
    }
    /**
     * Every identifier uses the same text bounds, 1 to 4096, and that includes rawLayerId and
     * psdLayerId.
     */
    private static Map<String, Object> id() {
        return McpSchemas.text(1, 4096);
    }
}
