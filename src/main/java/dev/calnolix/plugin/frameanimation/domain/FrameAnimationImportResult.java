package dev.calnolix.plugin.frameanimation.domain;

import dev.calnolix.sdk.cubism.id.ArtMeshId;
import dev.calnolix.sdk.cubism.id.ParameterId;
import dev.calnolix.sdk.cubism.model.PartId;

import java.util.List;
import java.util.Objects;

/**
 * Outcome of the import transaction.
 *
 * @param partId        The created or resolved Part identifier
 * @param parameterId   The created parameter identifier
 * @param createdMeshIds All created ArtMesh identifiers
 * @param frameCount    Total frames imported
 */
public record FrameAnimationImportResult(
		PartId partId,
		ParameterId parameterId,
		List<ArtMeshId> createdMeshIds,
		int frameCount) {

	/**
	 * Mesh ids are copied into an immutable list that rejects nulls. A frameCount of zero is
	 * allowed and is not checked against the list size.
	 */
	public FrameAnimationImportResult {
		Objects.requireNonNull(partId, "partId");
		Objects.requireNonNull(parameterId, "parameterId");
		createdMeshIds = List.copyOf(Objects.requireNonNull(createdMeshIds, "createdMeshIds"));
		if (frameCount < 0) {
			throw new IllegalArgumentException("frameCount must be non-negative");
		}
	}
}
