/*
 * Publishes the fixed tool definition for planning a geometry transfer between two objects of the
 * same kind. The definition is a name, a description, an input schema, an output schema and hint
 * annotations. The input schema is a oneOf with one variant per kind. All variants share the
 * identity, snapshot, axis-map and matrix fields, and each variant then adds fields of its own.
 * The output schema is either the success shape, which carries a keyforms.write request, or an
 * error shape with a code and a message. Nothing here runs the transfer; it only describes what
 * the tool accepts and returns.
 */
package dev.calnolix.plugin.mcp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Schema and bounded response contract for explicit grid geometry transfer planning. */
final class McpRigTransferSchemas {
	static Map<String, Object> definition() {
		List<Object> kinds = new ArrayList<>();
		// Each pass builds a fresh fields map, so the three variants share no mutable map, and
		// each variant is added to kinds as its own object schema.
		for (String kind : List.of("art_mesh", "warp_deformer", "rotation_deformer")) {
			LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
			fields.put("documentId", McpSchemas.text(4096));
			fields.put("modelId",
				McpSchemas.text(4096));
			fields.put("operationId",
				McpSchemas.text(128));
			// A constant kind per variant lets a client tell the oneOf branches apart; otherwise
			// the shared fields would match more than one branch.
			fields.put("kind", Map.of(
				"const", kind));
			fields.put("policy", Map.of(
				"const", "REPLACE_FROM_SOURCE_DEFAULT_DELTAS"));
			// Source and target get the same objectId/snapshotId shape, built separately for each
			// of the two keys.
			for (String ref : List.of("source", "target")) {
				fields.put(ref, McpSchemas.object(Map.of(
					"objectId",
					McpSchemas.text(4096),
					"snapshotId",
					McpSchemas.text(128))));
			}
			// The axis map allows 1 to 3 axes. Each axis pairs a source GUID with a target GUID
			// and lists 2 to 65 explicit source-to-target key value pairs, matching the grid
			// limits stated in the description.
			fields.put(
				"axes",
				Map.of(
					"type", "array",
					"minItems", 1,
					"maxItems", 3,
					"items", McpSchemas.object(Map.of(
						"sourceParameterGuid",
						McpSchemas.text(4096),
						"targetParameterGuid",
						McpSchemas.text(4096),
						"keys", Map.of(
							"type",
							"array",
							"minItems",
							2,
							"maxItems",
							65,
							"items",
							McpSchemas.object(Map.of(
								"sourceValue",
								McpSchemas.numberSchema(),
								"targetValue",
								McpSchemas.numberSchema())))))));
			// The four coefficients form the 2x2 matrix applied to source deltas. Each coefficient
			// has the same ±1e6 bound from coefficient().
			fields.put(
				"deltaTransform",
				McpSchemas.object(Map.of(
					"xx",
					coefficient(),
					"xy",
					coefficient(),
					"yx",
					coefficient(),
					"yy",
					coefficient())));
			// Only the rotation variant carries angleGain (bounded to ±1000) and the RELATIVE_XOR
			// reflection constant. Mesh and warp variants get the point permutation instead.
			if (kind.equals("rotation_deformer")) {
				fields.put(
					"angleGain",
					Map.of(
						"type",
						"number",
						"minimum",
						-1000,
						"maximum",
						1000));
				fields.put(
					"reflectionPolicy",
					Map.of(
						"const",
						"RELATIVE_XOR"));
			} else {
				// Indices 0..4095 and at most 4096 entries match the 4096-points-per-form limit;
				// each entry gives the source index for one target index.
				fields.put(
					"sourcePointIndices",
					Map.of(
						"type", "array",
						"minItems", 1,
						"maxItems", 4096,
						"items", Map.of(
							"type",
							"integer",
							"minimum", 0,
							"maximum", 4095)));
			}
			kinds.add(McpSchemas.object(fields));
		}
		// The success result pins ok=true and applied=false as constants, so a valid plan response
		// can never claim that a write happened.
		LinkedHashMap<String, Object> result = new LinkedHashMap<>();
		result.put("ok", Map.of(
			"const", true));
		result.put("applied", Map.of(
			"const", false));
		// The state block lists four string bindings and two integer history counters with a
		// minimum of 0.
		LinkedHashMap<String, Object> state = new LinkedHashMap<>();
		for (String key : List.of(
			"documentId",
			"modelId",
			"historyDocumentBinding",
			"historyManagerBinding")) {
			state.put(key, Map.of(
				"type", "string"));
		}
		for (String key : List.of("historyGeneration", "historyRevision")) {
			state.put(key, Map.of(
				"type", "integer",
				"minimum", 0));
		}
		result.put("state", McpSchemas.object(state));
		result.put("writeTool", Map.of(
			"const", "calnolix.authoring.keyforms.write"));
		// The embedded request uses the keyforms.write input schema itself, so the planned request
		// has the same shape that the write tool accepts.
		result.put("writeRequest", McpKeyformWriteSchemas.input());
		result.put("operationIdReserved", Map.of(
			"const", false));
		result.put("writeAdmission", Map.of(
			"const", "NOT_CHECKED"));
		result.put("sourceReadScope", Map.of(
			"const",
			"VERIFIED_AT_PLAN_ONLY"));
		result.put("source", McpSchemas.object(Map.of(
			"objectId",
			McpSchemas.text(4096),
			"snapshotId",
			McpSchemas.text(128),
			"sourceGuid",
			McpSchemas.text(4096),
			"defaultFormGuid",
			McpSchemas.text(4096))));
		// The target reuses the exact schema map already stored for source, so both carry
		// objectId, snapshotId, sourceGuid and defaultFormGuid.
		result.put("target", result.get("source"));
		// The statistics bounds mirror the limits in the description: 2..65 cells per object,
		// 1..64 planned forms and 1..4096 planned points.
		result.put("statistics", McpSchemas.object(Map.of(
			"sourceCells", McpSchemas.integer(2, 65),
			"targetCells", McpSchemas
				.integer(
					2,
					65),
			"plannedForms", McpSchemas
				.integer(1,
					64),
			"plannedPoints", McpSchemas
				.integer(1,
					4096))));
		result.put(
			"limitations",
			Map.of(
				"type", "array",
				"maxItems", 16,
				"items",
				McpSchemas.text(256)));
		return Map.of(
			"name",
			"calnolix.rig.transfer_geometry.plan",
			"title",
			"Plan explicit default-relative rig geometry transfer",
			"description",
			"Read-only migration of existing ordinary stored geometry between distinct objects of the same kind. Explicit same-session source/target authoring snapshots must share active document/model/history. "
				+ "Map every source GUID to a unique target GUID and every actual declared key one-to-one, including exact default to default; no nearest key, display-ID matching, new bindings or forms. Complete Cartesian1..3-axis grids only,"
				+ "2..65 keys per axis,at most65 cells/forms per object; ArtMesh Morph snapshots rejected, Warp/Rotation snapshots do not describe Morph combinations. Orphan forms rejected. Source shared ordinary forms may be read, target forms must pass ordinary writer default/shared protection. "
				+ "For Mesh/Warp sourcePointIndices[targetIndex]=sourceIndex must be a full permutation with equal point counts. Target points=targetDefault+deltaTransform*(mapped sourceForm-sourceDefault). "
				+ "Explicit invertible2x2 matrix coefficients limited to +/-1e6; no coordinate/parent/pixel conversion or inferred vertex/UV/topology correspondence. Mesh drawOrder/opacity remain target values. "
				+ "Rotation copies raw native angle delta times angleGain, transforms origin delta, multiplies targetDefault scale by sourceForm/sourceDefault scale, and uses explicit RELATIVE_XOR reflection bits. "
				+ "This is component-value transfer, not affine/rotation composition; angle gain is independent of matrix determinant. Preserve target default/grid/baseAngle/source/topology/UV/bindings. Replaces ALL mapped nondefault target stored geometry/components; existing target rig content is not merged. "
				+ "Both snapshots/parents/history rechecked before and after planning; sourceReadScope=VERIFIED_AT_PLAN_ONLY: later source changes do not invalidate the explicit generated values, and the write request guards only target. Max4096 points/form,262144 combined retained point samples,"
				+ "4096 planned samples (Rotation counts one form/origin sample),768KiB request,240KiB output. Native allocation precedes checks. Returns ordinary keyforms.write request for separate preview/CAS/authorization; no operation ID reservation, write/transaction/pose/selection/render or semantic/visual acceptance. Source indices and axis map are explicit user/Agent decisions; must inspect geometry and rendered poses.",
			"inputSchema",
			Map.of(
				"oneOf",
				kinds),
			"outputSchema",
			Map.of(
				"oneOf",
				List.of(
					McpSchemas.object(result),
					McpSchemas.object(Map.of(
						"ok", Map.of("const",
							false),
						"error",
						McpSchemas.object(Map.of(
							"code", McpSchemas
								.text(128),
							"message",
							McpSchemas.text(1024))))))),
			"annotations",
			Map.of(
				"readOnlyHint", true,
				"destructiveHint", false,
				"idempotentHint", true,
				"openWorldHint", false));
	}

	/**
	 * Shared bound for every matrix coefficient, from -1e6 to 1e6 inclusive; each call returns its
	 * own map.
	 */
	private static Map<String, Object> coefficient() {
		return Map.of("type", "number", "minimum", -1000000.0, "maximum", 1000000.0);
	}
}
