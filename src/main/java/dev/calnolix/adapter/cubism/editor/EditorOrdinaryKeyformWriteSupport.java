/*
 * Builds an OrdinaryKeyformWriteSupport report for one object kind (art mesh, warp or rotation)
 * from what the resolver authorizes. It first settles a single writer flag from the kind's
 * capability and selector aliases, then fills a per-operation map from that flag. Finally it packs
 * the writer, history-read, reviewed-generation and coordinator checks into the report, turning
 * each boolean into PRESENT or ABSENT.
 */
package dev.calnolix.adapter.cubism.editor;

import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.mapping.verification.selector.EditorArtMeshKeyformSelectorContract;
import dev.calnolix.mapping.verification.selector.EditorHistoryReadSelectorContract;
import dev.calnolix.mapping.verification.selector.EditorObjectWriteSelectorContract;
import dev.calnolix.mapping.verification.selector.EditorRotationAuthoringSelectorContract;
import dev.calnolix.mapping.verification.selector.EditorWarpAuthoringSelectorContract;
import dev.calnolix.sdk.cubism.model.OrdinaryKeyformWriteSupport;

import java.util.EnumMap;
import java.util.List;
import java.util.Set;

final class EditorOrdinaryKeyformWriteSupport {

	static OrdinaryKeyformWriteSupport read(
		VerifiedMemberResolver resolver,
		EditorObjectReadCore.Kind kind,
		boolean coordinatorPresent
	) {
		String capability;
		Set<String> aliases;
		// Only these three kinds are mapped; any other Kind throws IllegalArgumentException before
		// any authorization is asked.
		switch (kind) {
			case ART_MESH -> {
				capability = "cubism.editor-model.art-mesh.inspector-write";
				aliases = EditorArtMeshKeyformSelectorContract.REQUIRED_ALIASES;
			}
			case WARP -> {
				capability = "cubism.editor-model.warp-deformer.write";
				aliases = EditorWarpAuthoringSelectorContract.WRITE_ALIASES;
			}
			case ROTATION -> {
				capability = "cubism.editor-model.rotation-deformer.write";
				aliases = EditorRotationAuthoringSelectorContract.WRITE_ALIASES;
			}
			default -> throw new IllegalArgumentException();
		}
		boolean writer = resolver.authorizesFeature("adapter.editor-model.readwrite", capability, aliases);
		// Rotation must pass both its own write aliases and the object-write rotation aliases; &=
		// leaves writer false if either check fails.
		if (kind == EditorObjectReadCore.Kind.ROTATION) {
			writer &= resolver.authorizesFeature(
				"adapter.editor-model.readwrite", "cubism.editor-model.rotation-deformer.write",
				EditorObjectWriteSelectorContract.ROTATION_REQUIRED_ALIASES);
		}
		EnumMap<OrdinaryKeyformWriteSupport.Operation, OrdinaryKeyformWriteSupport.Check> operations =
			new EnumMap<>(OrdinaryKeyformWriteSupport.Operation.class);
		// Each kind fills only its own operations: four entries for art mesh, one each for warp
		// and rotation.
		switch (kind) {
			case ART_MESH -> {
				for (OrdinaryKeyformWriteSupport.Operation operation : List.of(
					OrdinaryKeyformWriteSupport.Operation.ART_MESH_POSITIONS,
					OrdinaryKeyformWriteSupport.Operation.ART_MESH_DRAW_ORDERS,
					OrdinaryKeyformWriteSupport.Operation.ART_MESH_VALUES
				)) {
					operations.put(operation, check(writer));
				}
				// The opacity variant is authorized separately against its own aliases, so it can
				// be PRESENT while the other art mesh operations are ABSENT, or the reverse.
				operations.put(OrdinaryKeyformWriteSupport.Operation.ART_MESH_VALUES_WITH_OPACITY, check(
					resolver.authorizesFeature(
						"adapter.editor-model.readwrite",
						"cubism.editor-model.art-mesh.inspector-write",
						EditorArtMeshKeyformSelectorContract.OPACITY_REQUIRED_ALIASES)));
			}
			case WARP -> operations.put(OrdinaryKeyformWriteSupport.Operation.WARP_CONTROL_POINTS, check(writer));
			case ROTATION -> operations.put(OrdinaryKeyformWriteSupport.Operation.ROTATION_FORMS, check(writer));
			default -> {}
		}
		// Arguments go in this order: version, reviewed-generation admission, writer, history
		// read, coordinator presence, a fixed UNKNOWN that no input here decides, then the
		// operation map.
		return new OrdinaryKeyformWriteSupport(
			resolver.cubismVersion(),
			check(EditorReviewedGeneration.admits(resolver)),
			check(writer),
			check(resolver.authorizesFeature(
				"adapter.editor-model.readwrite", "cubism.editor-history.read",
				EditorHistoryReadSelectorContract.REQUIRED_ALIASES)),
			check(coordinatorPresent),
			OrdinaryKeyformWriteSupport.Check.UNKNOWN,
			operations
		);
	}

	/**
	 * For example, writer false yields ABSENT for the writer slot and for every operation entry
	 * derived from it.
	 */
	private static OrdinaryKeyformWriteSupport.Check check(boolean value) {
		return value
			? OrdinaryKeyformWriteSupport.Check.PRESENT
			: OrdinaryKeyformWriteSupport.Check.ABSENT;
	}
}
