/*
 * Builds the JSON Schema tool definitions for four mesh-authoring tools and picks among them by
 * exact tool name: a triangulation preview, a creation plan, a creation-result read, and the
 * create call as the fallback. definition assembles the input schema, a fixed title and
 * description, an output schema and hint annotations. Private helpers supply the shared fragments:
 * the history-binding block, point and index arrays, and the ok/error success wrapper.
 */
package dev.calnolix.plugin.mcp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class McpMeshCreationSchemas {
    /**
     * Any name that matches none of the three literals falls through to the create branch, so an
     * unknown name still gets the create definition. Input keys keep insertion order through
     * LinkedHashMap: documentId and modelId come first, then the fields for the variant.
     */
    static Map<String, Object> definition(String name) {
        boolean tri = name.equals("calnolix.authoring.meshes.triangulate");
        boolean plan = name.equals("calnolix.authoring.meshes.create_plan");
        boolean result = name.equals("calnolix.authoring.meshes.create_result");
        LinkedHashMap<String, Object> input = new LinkedHashMap<>();
        // The result reader is the only variant without document and model IDs; it is addressed by
        // operationId alone.
        if (!result) { input.put("documentId", id()); input.put("modelId", id()); }
        if (tri || plan) input.put("coordinateSpace", McpSchemas.constant("CANVAS"));
        if (tri) input.put("geometry", geometry(false));
        // A plan accepts 1 to 8 meshes. The source geometry uses geometry(true), so each mesh's
        // index list needs at least 3 entries, while triangulation input uses geometry(false) and
        // may send an empty index list.
        if (plan) input.put("meshes", McpSchemas.array(McpSchemas.object(Map.of("name", McpSchemas.text(256),
                "parentPartId", id(), "modelImageId", McpSchemas.nullableText(),
                "sourceGeometry", geometry(true), "defaultPositions", points())), 1, 8));
        // Only the result and create variants reach this block. Create also needs the planId
        // returned by the plan tool. For example, a name ending in create_result sets result, so
        // its input is just {operationId}.
        if (!tri && !plan) { input.put("operationId", McpSchemas.text(128));
            if (!result) input.put("planId", McpSchemas.text(128)); }
        String description = tri
                ? "Detached native source triangulation in CANVAS coordinates. May merge/reorder positions; returns actual positions and indices, never inferred UV mapping. Does not adopt topology or mutate model/pose/selection. Input UVs are explicit normalized values but no output UV mapping is provided. Max4096 points/24576 indices/240KiB output."
                : plan
                ? "Plan 1..8 NEW ArtMeshes with explicit source positions/UVs/triangles and separate default positions. Existing parentPartId required; ancestors must be visible/unlocked. Optional existing modelImageId; null deliberately creates an unbound mesh for later authorized PNG registration. CANVAS xy, normalized UV[0,1]. No screenshot/Core coordinate conversion. Reject degenerate/duplicate faces. Max4096 vertices/24576 indices per mesh, total16384/65536,768KiB request. Captures existing ArtMesh native source/stored forms/GUID/parents/lock/image bindings, Part ID/name/parent/index/visibility/lock and image metadata, plus history. Part identity is declared fields/history, not native GUID. Max512 existing meshes/512 Parts/128 image groups/1024 images/262144 source+stored points/4MiB encoded state; native snapshot allocation precedes budget checks. Max16 plans,5min TTL, roughly64MiB encoded state plus native DTO overhead. Does not test write admission or create objects."
                : result
                ? "Read retained session-local creation result with zero host reads. Max256 operation identities, no eviction; no restart recovery. Missing means OUTCOME_UNKNOWN. All rows are observations and may have rolled back; verified=true means source/form readback succeeded at that time, not that the ID remains live. Query/replay same operation after timeout; never blindly create again."
                : "Create source/default ArtMesh batch and optionally bind registered images in ONE owned SDK authoring transaction. Full declared state/history CAS before and inside transaction; exact source/default/UV/topology/GUID/form/parent/binding readback and existing scoped state preservation. Never edits existing default/shared forms. Exact native host creation/binding/Undo admission remains authoritative. Post-commit readback failure is APPLIED_WITH_READBACK_WARNING; unverifiable rollback or lost response is OUTCOME_UNKNOWN. No render, pixel visibility, disk persistence or rig quality claim. Cannot nest in transaction.execute. Bridge cancellation only prevents admission; it does not cancel native commit. Result expectedAfterHash is the requested payload hash, not a predicted native-state hash.";
        // The output chain has no arm for create, so both result and create get resultOutput().
        // readOnlyHint is true for every variant except create.
        return Map.of("name", name, "title", tri ? "Preview source triangulation"
                : plan ? "Plan new source meshes" : result ? "Read mesh creation result" : "Create planned source meshes",
                "description", description, "inputSchema", McpSchemas.object(input),
                "outputSchema", tri ? triOutput() : plan ? planOutput() : resultOutput(),
                "annotations", Map.of("readOnlyHint", tri || plan || result, "destructiveHint", false,
                        "idempotentHint", true, "openWorldHint", false));
    }

    /**
     * Describes the state block echoed by the triangulate and plan outputs: four identifier
     * strings plus two integer history counters bounded below by 0.
     */
    private static Map<String, Object> binding() { LinkedHashMap<String, Object> p = new LinkedHashMap<>();
        for (String k : List.of("documentId", "modelId", "historyDocumentBinding", "historyManagerBinding")) p.put(k, id());
        for (String k : List.of("historyGeneration", "historyRevision")) p.put(k, Map.of("type", "integer", "minimum", 0)); return McpSchemas.object(p); }
    private static Map<String, Object> triOutput() { return success(McpSchemas.object(Map.of("ok", McpSchemas.constant(true),
            "state", binding(), "coordinateSpace", McpSchemas.constant("CANVAS"), "positions", points(),
            "triangleIndices", indices(true), "positionsUnchanged", Map.of("type", "boolean"),
            "uvMapping", McpSchemas.constant("NOT_RETURNED"), "modelMutation", McpSchemas.constant("NONE")))); }
    /**
     * vertexCount is bounded 3..4096 and triangleCount 1..8192. writeAdmission is the constant
     * NOT_CHECKED, in line with the plan description's statement that it does not test write
     * admission.
     */
    private static Map<String, Object> planOutput() { LinkedHashMap<String, Object> p = new LinkedHashMap<>();
        p.put("ok", McpSchemas.constant(true)); p.put("planId", McpSchemas.text(128)); p.put("beforeHash", id());
        p.put("requestHash", id()); p.put("state", binding()); p.put("meshes", McpSchemas.array(McpSchemas.object(Map.of(
                "name", McpSchemas.text(256), "parentPartId", id(), "modelImageId", McpSchemas.nullableText(),
                "vertexCount", McpSchemas.integer(3L, 4096L),
                "triangleCount", McpSchemas.integer(1L, 8192L), "sourceHash", id(), "defaultHash", id())), 1, 8));
        p.put("writeAdmission", McpSchemas.constant("NOT_CHECKED")); p.put("coordinateSpace", McpSchemas.constant("CANVAS"));
        p.put("uvSpace", McpSchemas.constant("NORMALIZED_TEXTURE")); p.put("scope", McpSchemas.constant("EXISTING_ARTMESH_AUTHORING_PARENTS_BINDINGS_PARTS_IMAGE_METADATA")); return success(McpSchemas.object(p)); }
    /**
     * Works on new LinkedHashMap copies of the shared write-result schema and of its properties
     * map, and puts the changed properties back into the copy. requestIndex runs 0..7, one slot
     * for each of up to 8 planned meshes.
     */
    private static Map<String, Object> resultOutput() { LinkedHashMap<String, Object> s = new LinkedHashMap<>(McpWriteResults.schema());
        LinkedHashMap<String, Object> props = new LinkedHashMap<>((Map<String, Object>)s.get("properties"));
        // An unverified row carries only objectId, requestIndex and verified=false. A verified row
        // adds GUIDs, hashes, image binding and the default draw order and opacity. oneOf tells
        // them apart by the constant verified flag.
        Map<String, Object> observed = McpSchemas.object(Map.of("objectId", id(), "requestIndex", McpSchemas.integer(0L, 7L), "verified", McpSchemas.constant(false)));
        LinkedHashMap<String, Object> v = new LinkedHashMap<>(); v.put("objectId", id()); v.put("requestIndex", McpSchemas.integer(0L, 7L)); v.put("verified", McpSchemas.constant(true));
        for (String k : List.of("sourceGuid", "parentPartId", "formGuid", "sourceHash", "defaultHash")) v.put(k, id());
        v.put("modelImageId", McpSchemas.nullableText()); v.put("imageBound", Map.of("type", "boolean")); v.put("defaultDrawOrder", Map.of("type", "integer"));
        v.put("defaultOpacity", Map.of("type", List.of("number", "null"))); props.put("createdMeshes", McpSchemas.array(Map.of("oneOf", List.of(observed, McpSchemas.object(v))), 0, 8));
        props.put("rollbackStateVerified", Map.of("type", "boolean")); props.put("renderVerified", McpSchemas.constant(false));
        // required is rebuilt from every property key, including the ones added above, so every
        // listed property becomes mandatory.
        s.put("properties", props); s.put("required", List.copyOf(props.keySet())); return s; }
    /**
     * Pairs a success schema with the failure shape {ok:false, error} under oneOf; the constant ok
     * value distinguishes the two.
     */
    private static Map<String, Object> success(Map<String, Object> s) { return Map.of("oneOf", List.of(s, McpSchemas.object(Map.of("ok", McpSchemas.constant(false), "error", id())))); }
    private static Map<String, Object> geometry(boolean faces) { return McpSchemas.object(Map.of("positions", points(), "uvs", points(), "triangleIndices", indices(faces))); }
    /**
     * Each coordinate is bounded to ±1e7 and each list holds 3 to 4096 points. The same shape also
     * serves for UV lists.
     */
    private static Map<String, Object> points() { return McpSchemas.array(McpSchemas.object(Map.of("x", Map.of("type", "number", "minimum", -1.0e7, "maximum", 1.0e7), "y", Map.of("type", "number", "minimum", -1.0e7, "maximum", 1.0e7))), 3, 4096); }
    /**
     * Each index lies in 0..4095, which fits the 4096-point cap. 24576 indices make 8192
     * triangles, the same as triangleCount's upper bound.
     */
    private static Map<String, Object> indices(boolean faces) { return McpSchemas.array(McpSchemas.integer(0L, 4095L), faces ? 3 : 0, 24576); }
    /**
     * Identifiers, hashes and error values all share one string schema capped at 4096 characters.
     */
    private static Map<String, Object> id() { return McpSchemas.text(4096); } private static Map<String, Object> nullable() { return Map.of("type", List.of("string", "null"), "minLength", 1, "maxLength", 4096); }
}
