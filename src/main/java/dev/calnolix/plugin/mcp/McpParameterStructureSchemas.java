/*
 * Builds the tool definitions for four parameter-organization tools: reading a structure snapshot,
 * previewing a plan of edits against it, applying that plan, and reading a retained apply result.
 * definition chooses the variant by exact tool name and assembles the input, description, title,
 * output schema and hints from the private builders. The read and plan outputs share structure,
 * and the plan input is composed from edit and target. The same bounds recur across builders: 16
 * edits, 128 groups, 512 parameters and 640 children.
 */
package dev.calnolix.plugin.mcp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class McpParameterStructureSchemas {
  /**
   * Only the read, plan and result names are matched. Every other name, the apply tool's included,
   * falls through to the apply branches, so an unknown name yields the destructive apply
   * definition. Input fields go into a LinkedHashMap, so they keep insertion order. Read gets the
   * two IDs; plan adds snapshotId and 1 to 16 edits; apply gets both IDs plus operationId and
   * planId; result gets only operationId.
   */
  static Map<String, Object> definition(String name) {
    boolean read = name.equals("calnolix.parameters.structure.read");
    boolean plan = name.equals("calnolix.parameters.structure.plan");
    boolean result = name.equals("calnolix.parameters.structure.result");
    LinkedHashMap<String, Object> input = new LinkedHashMap<>();
    if (!result) {
      input.put("documentId", McpSchemas.id());
      input.put("modelId", McpSchemas.id());
    }
    if (plan) {
      input.put("snapshotId", McpSchemas.shortId());
      input.put("edits", McpSchemas.array(edit(), 1, 16));
    }
    if (!read && !plan) {
      input.put("operationId", McpSchemas.shortId());
      if (!result) input.put("planId", McpSchemas.shortId());
    }
    String description =
        read
            ? "Read whole bounded parameter folder/parameter organization without changing pose, selection or UI. Actual mixed children order, definitions and nullable Combined metadata; native parameter GUIDs, no geometry/binding/value snapshot or native folder GUID. Duplicate IDs or inconsistent tree/pairs fail closed. Max128 folders/512 parameters/192KiB,16 session snapshots,TTL5min. Legacy indexed/mixed readers may be unavailable."
            : plan
                ? "Pure sequential preview of up to16 closed edits against a session snapshot, verified against current full structural fields and six history bindings. create_group is root-only; ref can be used by later edits as createdRef. Provisional IDs are never native IDs. Remove requires exact pre-order descendant group IDs and model-order parameter IDs, including the folder itself; it deletes descendant parameters and their rig data. No group reparent/reorder. No write admission test or host mutation. Plans share source TTL and max16 retained. Normal parameters only for combine; moving a paired parameter or splitting another pair is rejected; uncombine first."
                : result
                    ? "Read current-session retained operation result without host/UI reads. 256 operation IDs, no eviction; unknown after process restart. Missing is OUTCOME_UNKNOWN, not unchanged. createdGroups in failed/unknown results are observations, not guaranteed live IDs."
                    : "Apply an immutable structure.plan once inside its own SDK authoring transaction. Structural fields and full history rechecked before/inside; per-step predicted mixed order, definitions and pair readback; post-rollback structure verified. Exact native folder/move/Combined and group-undo admission remains authoritative. No geometry/default/shared/morph changes except data explicitly removed with a folder. No binding/form restoration verification claim. Parameter GUIDs plus unique display IDs and history are identity scope; folder GUID CAS remains unavailable. Expected hash uses provisional folder IDs, actual hash uses discovered native IDs. Query result/replay exact operationId after timeout; do not blindly replan/rewrite. Cancellation only prevents bridge admission, not native commit; no asynchronous cancel. Cannot nest in transaction.execute. Destructive hint covers explicit cascading deletion.";
    // Map.of rejects null values and duplicate keys, and it keeps no key order. Apply and result
    // share resultOutput. Apply is the only variant with destructiveHint, while idempotentHint is
    // true for all four.
    return Map.of(
        "name", name,
        "title",
            read
                ? "Read parameter organization"
                : plan
                    ? "Preview parameter organization edits"
                    : result
                        ? "Read retained parameter structure result"
                        : "Apply parameter organization plan",
        "description", description,
        "inputSchema", McpSchemas.object(input),
        "outputSchema", read ? readOutput() : plan ? planOutput() : resultOutput(),
        "annotations",
            Map.of(
                "readOnlyHint", read || plan || result,
                "destructiveHint", !read && !plan && !result,
                "idempotentHint", true,
                "openWorldHint", false));
  }

  /**
   * Each alternative is told apart by its constant kind. remove_group needs at least one expected
   * group ID, since the removed folder itself is listed. insertIndex tops out at 640, the children
   * cap in structure: 128 groups plus 512 parameters.
   */
  private static Map<String, Object> edit() {
    return Map.of(
        "oneOf",
        List.of(
            McpSchemas.object(Map.of("kind", McpSchemas.constant("create_group"), "ref", McpSchemas.text(64), "name", McpSchemas.text(256))),
            McpSchemas.object(Map.of("kind", McpSchemas.constant("rename_group"), "group", target(), "name", McpSchemas.text(256))),
            McpSchemas.object(Map.of(
                "kind", McpSchemas.constant("remove_group"), "group", target(),
                "expectedGroupIds", McpSchemas.array(McpSchemas.id(), 1, 128),
                "expectedParameterIds", McpSchemas.array(McpSchemas.id(), 0, 512))),
            McpSchemas.object(Map.of(
                "kind", McpSchemas.constant("move_parameter"), "parameterId", McpSchemas.id(),
                "targetGroup", target(), "insertIndex", McpSchemas.integer(0L, 640L))),
            McpSchemas.object(Map.of("kind", McpSchemas.constant("combine"), "parameterId", McpSchemas.id(), "partnerId", McpSchemas.id())),
            McpSchemas.object(Map.of("kind", McpSchemas.constant("uncombine"), "parameterId", McpSchemas.id()))));
  }

  /**
   * A target is either an existing group id or the createdRef of a create_group edit earlier in
   * the same plan, as alternatives under oneOf.
   */
  private static Map<String, Object> target() {
    return Map.of(
        "oneOf",
        List.of(
            McpSchemas.object(Map.of("id", McpSchemas.id())),
            McpSchemas.object(Map.of("createdRef", McpSchemas.text(64)))));
  }

  /**
   * Each group lists its mixed children as kind/id pairs. Up to 640 children are allowed, so one
   * folder can hold every group and parameter at the caps. At least one group is required.
   * Parameter index runs 0 to 511, one slot per parameter under the 512 cap.
   */
  private static Map<String, Object> structure() {
    Map<String, Object> child =
        McpSchemas.object(Map.of("kind", Map.of("type", "string", "enum", List.of("GROUP", "PARAMETER")), "id", McpSchemas.id()));
    Map<String, Object> group =
        McpSchemas.object(Map.of(
            "id", McpSchemas.id(), "name", nullableBoundedString(), "parentId", nullableBoundedString(),
            "children", McpSchemas.array(child, 0, 640)));
    LinkedHashMap<String, Object> properties = new LinkedHashMap<>();
    properties.put("id", McpSchemas.id());
    properties.put("guid", McpSchemas.id());
    properties.put("index", McpSchemas.integer(0L, 511L));
    properties.put("name", nullableBoundedString());
    properties.put("type", Map.of("type", "string", "enum", List.of("NORMAL", "BLEND_SHAPE", "UNKNOWN")));
    properties.put("repeat", Map.of("type", List.of("boolean", "null")));
    properties.put("combined", Map.of("type", List.of("boolean", "null")));
    for (String key : List.of("minimum", "maximum", "default")) properties.put(key, Map.of("type", "number"));
    properties.put("partnerId", nullableBoundedString());
    return McpSchemas.object(Map.of(
        "groups", McpSchemas.array(group, 1, 128),
        "parameters", McpSchemas.array(McpSchemas.object(properties), 0, 512)));
  }

  /**
   * The state binds a snapshot to its document, model and history bindings, and both history
   * counters are at least 0. snapshotTtlSeconds is the constant 300, which is the five-minute TTL
   * stated in the read description.
   */
  private static Map<String, Object> readOutput() {
    LinkedHashMap<String, Object> binding = new LinkedHashMap<>();
    for (String key : List.of("documentId", "modelId", "historyDocumentBinding", "historyManagerBinding")) binding.put(key, McpSchemas.id());
    for (String key : List.of("historyGeneration", "historyRevision"))
      binding.put(key, Map.of("type", "integer", "minimum", 0));
    return successOrError(
        McpSchemas.object(Map.of(
            "ok", McpSchemas.constant(true), "snapshotId", McpSchemas.shortId(),
            "state", McpSchemas.object(binding), "structure", structure(),
            "identityScope", McpSchemas.constant("PARAMETER_GUIDS_GROUP_IDS_AND_HISTORY_BINDING"),
            "snapshotTtlSeconds", McpSchemas.constant(300))));
  }

  /**
   * effects takes 1 to 16 entries, the same range as the edits a plan accepts. Each effect carries
   * lists of deleted group IDs and deleted parameter IDs. writeAdmission is always NOT_CHECKED.
   */
  private static Map<String, Object> planOutput() {
    return successOrError(
        McpSchemas.object(Map.of(
            "ok", McpSchemas.constant(true), "planId", McpSchemas.shortId(),
            "beforeHash", McpSchemas.id(),
            "expectedAfterHash", McpSchemas.id(),
            "expectedStructure", structure(),
            "effects", McpSchemas.array(McpSchemas.object(Map.of("kind", McpSchemas.id(), "deletedGroupIds", McpSchemas.array(McpSchemas.id(), 0, 128), "deletedParameterIds", McpSchemas.array(McpSchemas.id(), 0, 512))), 1, 16),
            "provisionalGroups", McpSchemas.array(McpSchemas.object(Map.of("ref", McpSchemas.text(64), "provisionalId", McpSchemas.id())), 0, 16),
            "writeAdmission", McpSchemas.constant("NOT_CHECKED"))));
  }

  /**
   * The outer schema and its properties map are both copied into new LinkedHashMaps before the
   * puts, so the map returned by McpWriteResults.schema() is left unchanged. The cast requires
   * properties to hold a Map; anything else throws ClassCastException.
   */
  private static Map<String, Object> resultOutput() {
    LinkedHashMap<String, Object> schema = new LinkedHashMap<>(McpWriteResults.schema());
    LinkedHashMap<String, Object> props = new LinkedHashMap<>((Map<String, Object>) schema.get("properties"));
    props.put("createdGroups", McpSchemas.array(McpSchemas.object(Map.of("ref", McpSchemas.text(64), "groupId", McpSchemas.id())), 0, 16));
    props.put("actualAfterHash", nullableBoundedString());
    props.put("rollbackStateVerified", Map.of("type", "boolean"));
    schema.put("properties", props);
    // required is rebuilt from every property key, the three added here included. createdGroups
    // may still be an empty array, and actualAfterHash may be null.
    schema.put("required", List.copyOf(props.keySet()));
    return schema;
  }

  /**
   * The constant ok separates the two alternatives: true in each success shape passed in here,
   * false in the failure shape.
   */
  private static Map<String, Object> successOrError(Map<String, Object> success) {
    return Map.of("oneOf", List.of(success, McpSchemas.object(Map.of("ok", McpSchemas.constant(false), "error", McpSchemas.id()))));
  }

  private static Map<String, Object> nullableBoundedString() {
    return Map.of("type", List.of("string", "null"), "maxLength", 4096);
  }
}
