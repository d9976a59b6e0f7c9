/*
 * Registers the read-only rotation planning tool and runs its handler. The handler checks the
 * arguments against an exact key set, matches the requested document and model to the active
 * binding, and loads a snapshot scoped to the current session. It then checks that snapshot
 * against the live rotation deformer both before and after McpRotationRigPlan computes the edits.
 * The result is a keyforms.write request that still has to go through the write tool; nothing is
 * applied here. Every failure becomes one error envelope whose code is chosen from the exception
 * type.
 */
package dev.calnolix.plugin.mcp;

import dev.calnolix.sdk.cubism.id.DeformerId;
import dev.calnolix.sdk.cubism.model.PartId;
import dev.calnolix.sdk.cubism.model.RotationAuthoringSnapshot;
import dev.calnolix.sdk.cubism.model.RotationDeformer;
import dev.calnolix.sdk.json.Json;
import dev.calnolix.sdk.permission.CubismPermissionException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

/** Registers the typed read-only rotation rig planning tool. */
final class McpRotationRigDomain {
	static final String PLAN = "calnolix.rig.rotation.plan";

	/**
	 * Snapshots are looked up per session id, so a snapshot taken in another session is not
	 * reachable through this store.
	 */
	private final McpAuthoringSnapshotStore snapshots;
	private final McpExecutionBridge execution;
	/**
	 * The context is read again at each check rather than cached, so a binding or model change
	 * between steps is seen.
	 */
	private final Supplier<McpStoredAuthoringDomain.Context> context;

	McpRotationRigDomain(McpAuthoringSnapshotStore snapshots, McpExecutionBridge execution,
		Supplier<McpStoredAuthoringDomain.Context> context) {
		this.snapshots = Objects.requireNonNull(snapshots);
		this.execution = Objects.requireNonNull(execution);
		this.context = Objects.requireNonNull(context);
	}

	McpToolCatalog tools() {
		// Sorting the versions gives a stable order for the version list shared by the tool and
		// both operation entries.
		var versions = ReviewedVersions.since("5.0.00").stream().sorted().toList();
		return McpToolCatalog.of(List.of(McpRegisteredTool.typed(McpRotationRigSchemas.definition(),
			McpOperationEffect.READ, McpExecutionAffinity.UI_THREAD, false,
			McpVersionSupport.exact("cubism.editor-model.objects.read", versions, List.of(
				McpVersionSupport.OperationSupport.available("single_axis_rotation_plan",
					McpOperationEffect.READ,
					false,
					McpVersionSupport.UndoVerification.NOT_APPLICABLE,
					versions,
					"Read-only legacy single-axis native-angle replacement preview; no semantic inference or visual acceptance."),
				McpVersionSupport.OperationSupport.available("multi_axis_rotation_plan",
					McpOperationEffect.READ,
					false,
					McpVersionSupport.UndoVerification.NOT_APPLICABLE,
					versions,
					"Read-only additive angle plan for explicit one to three ordinary axis GUIDs, complete independent grids only; no rotation composition or visual acceptance."))),
			execution, this::plan)));
	}

	/**
	 * Both the single-axis and multi-axis forms of the request run through this handler. Any
	 * RuntimeException, including the internal Stale, ends in the catch block, so the caller
	 * always gets an envelope and never a thrown exception.
	 */
	private Map<String, Object> plan(Map<String, Object> args) {
		try {
			var common = Set.of("documentId", "modelId", "objectId", "snapshotId", "operationId", "policy");
			var expected = new HashSet<>(common);
			// The presence of "axes" alone picks the form. For example, a request with both axes
			// and parameterGuid then fails the exact key-set check, because parameterGuid is not
			// expected in the multi-axis form.
			boolean multi = args.containsKey("axes");
			if (multi) {
				expected.add("axes");
			} else {
				expected.addAll(Set.of("parameterGuid", "nativeAnglePerParameterUnit"));
			}
			// Missing or extra keys are both rejected, because the whole key set must equal the
			// expected set.
			if (!args.keySet().equals(expected)) throw new IllegalArgumentException();
			for (var field : List.of("documentId", "modelId", "objectId", "snapshotId", "operationId")) {
				McpDomainSupport.text(args.get(field), 4096);
			}
			if (!"REPLACE_ANGLE_FROM_DEFAULT".equals(args.get("policy"))) throw new IllegalArgumentException();
			var axes = new ArrayList<McpRotationRigPlan.Axis>();
			if (multi) {
				// The multi-axis form needs a list of 1 to 3 entries, and each entry must have
				// exactly the two gain keys.
				if (!(args.get("axes") instanceof List<?> values) || values.isEmpty() || values.size() > 3) {
					throw new IllegalArgumentException();
				}
				for (Object value : values) {
					if (value instanceof Map<?, ?> axis
						&& axis.keySet().equals(Set.of("parameterGuid", "nativeAnglePerParameterUnit"))) {
						axes.add(axis(axis));
					} else {
						throw new IllegalArgumentException();
					}
				}
			} else {
				// In the single-axis form the top-level args carry parameterGuid and the gain, so
				// the same axis() parser reads them.
				axes.add(axis(args));
			}
			// The initial context is captured once, and both verify calls compare the live state
			// against it.
			var initial = context.get();
			// A request aimed at a document or model other than the active binding is reported as
			// STALE_STATE, not INVALID_ARGUMENT.
			if (!args.get("documentId").equals(initial.binding().get("documentId"))
				|| !args.get("modelId").equals(initial.binding().get("modelId"))) {
				throw new Stale();
			}
			var snapshot = snapshots.get(McpDomainSupport.text(args.get("snapshotId"), 4096),
				McpRequestRegistry.currentSessionId());
			// A snapshot of another kind, or one whose native form is not a rotation snapshot,
			// maps to UNAVAILABLE.
			if (!"rotation_deformer".equals(snapshot.kind())
				|| !(snapshot.nativeSnapshot() instanceof RotationAuthoringSnapshot rotation)) {
				throw new UnsupportedOperationException();
			}
			// The snapshot must belong to the active binding and the requested object, and its
			// native identity and source GUID must agree with the entry that holds it.
			if (!snapshot.binding().equals(initial.binding())
				|| !snapshot.objectId().equals(args.get("objectId"))
				|| !rotation.deformerId().value().equals(snapshot.objectId())
				|| !rotation.sourceGuid().equals(snapshot.sourceGuid()))
				throw new Stale();
			// This first check rejects a snapshot that no longer matches the live deformer before
			// any edits are computed.
			verify(snapshot, initial);
			var edits = McpRotationRigPlan.edits(rotation, axes);
			var request = Map.<String, Object>of("documentId", args.get("documentId"), "modelId", args.get("modelId"),
				"operationId", args.get("operationId"), "targets", List.of(Map.of("kind", "rotation_deformer",
					"objectId", snapshot.objectId(), "snapshotId", snapshot.snapshotId(), "edits", edits)));
			var output = Map.<String, Object>of("ok", true, "applied", false, "policy", args.get("policy"),
				"writeTool", "calnolix.authoring.keyforms.write", "writeRequest", request, "limitations", List.of(
					"NATIVE_ANGLE_UNITS_NO_CONVERSION", "REPLACES_EXISTING_TARGET_ANGLES",
					"NO_SEMANTIC_OR_PIVOT_INFERENCE", "ADDITIVE_STORED_ANGLES_NOT_ROTATION_COMPOSITION",
					"NO_XY_EYE_MOUTH_OR_VISUAL_ACCEPTANCE", "WRITE_REQUIRES_FRESH_CAS_AND_SEPARATE_AUTHORIZATION"));
			// The serialized output is capped at 131072 UTF-8 bytes (128 KiB); a larger plan is
			// reported as INVALID_ARGUMENT.
			if (Json.stringify(output).getBytes(StandardCharsets.UTF_8).length > 131072) {
				throw new IllegalArgumentException();
			}
			// Checking again after planning means a document, object or parent change made during
			// planning discards the result instead of returning it.
			verify(snapshot, initial);
			return McpWriteResults.envelope(output);
		} catch (RuntimeException failure) {
			// Stale types are tested first, and IllegalArgumentException last among the named
			// types; anything unmatched becomes READ_FAILED. The message is fixed, so no detail of
			// the failure is returned.
			String code = failure instanceof Stale || failure instanceof McpStoredAuthoringDomain.Stale ? "STALE_STATE"
				: failure instanceof McpStoredAuthoringDomain.NoModel ? "NO_ACTIVE_MODEL"
				: failure instanceof NoSuchElementException ? "NOT_FOUND"
				: failure instanceof SecurityException || failure instanceof CubismPermissionException
				? "PERMISSION_DENIED"
				: failure instanceof UnsupportedOperationException ? "UNAVAILABLE"
				: failure instanceof IllegalArgumentException ? "INVALID_ARGUMENT" : "READ_FAILED";
			return McpWriteResults.envelope(Map.of("ok", false, "error", Map.of("code", code,
				"message", "Rotation plan rejected; rediscover identity, supported scope and snapshots. No write performed")));
		}
	}

	/** The immutable plan must not survive a later document or object mutation. */
	private void verify(McpAuthoringSnapshotStore.Entry snapshot, McpStoredAuthoringDomain.Context initial) {
		McpStoredAuthoringDomain.Context now = context.get();
		if (!initial.binding().equals(now.binding())) {
			throw new Stale();
		}
		// The object is looked up again by id. It must still be a RotationDeformer, and its
		// current authoring snapshot must equal the stored one.
		var object = now.model().deformers().find(new DeformerId(snapshot.objectId()));
		if (!(object instanceof RotationDeformer rotation)
			|| !snapshot.nativeSnapshot().equals(rotation.authoringSnapshot())) {
			throw new Stale();
		}
		// A snapshot with no parent_space row cannot be checked, so it is treated as stale.
		var parent = snapshot.rows().stream()
			.filter(row -> "parent_space".equals(row.get("kind")))
			.findFirst()
			.orElseThrow(Stale::new);
		// An absent parent part or parent deformer maps to null, so a row with null for both
		// matches a deformer that has no parents.
		if (!Objects.equals(parent.get("parentPartId"),
			rotation.parentPartId().map(PartId::value).orElse(null))
			|| !Objects.equals(parent.get("parentDeformerId"),
				rotation.parentDeformerId().map(DeformerId::value)
					.orElse(null))) {
			throw new Stale();
		}
		// The binding is read once more after the model lookups, which catches a switch that
		// happened during these checks.
		if (!initial.binding().equals(context.get().binding())) {
			throw new Stale();
		}
	}

	/**
	 * A private marker type, so the catch block can map it to STALE_STATE.
	 */
	private static final class Stale extends RuntimeException {
	}

	/** Rejects non-numeric or non-finite gains. */
	private static McpRotationRigPlan.Axis axis(Map<?, ?> args) {
		if (!(args.get("nativeAnglePerParameterUnit") instanceof Number number)
			|| !Double.isFinite(number.doubleValue())) {
			throw new IllegalArgumentException();
		}
		// The gain is read from the same number object that passed the finiteness check.
		return new McpRotationRigPlan.Axis(McpDomainSupport.text(args.get("parameterGuid"), 4096),
			number.doubleValue());
	}
}
