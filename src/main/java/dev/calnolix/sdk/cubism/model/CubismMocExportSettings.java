/*
 * Checks export settings: both origins must be finite, and pixelsPerUnit must be finite and
 * positive.
 */
package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

/// Settings for a MOC3 export.
@CubismEditor(from = "5.3.00")
public record CubismMocExportSettings(
		float originX, float originY, float pixelsPerUnit, boolean includeInvisibleParts,
		boolean includeSketchParts,
		boolean includeInvisibleMeshes, boolean includeInvisibleAliases,
		boolean extendEdgeColors) {

	public CubismMocExportSettings {
		// NaN and infinities fail Float.isFinite; a pixelsPerUnit of zero or below is rejected.
		if (! Float.isFinite(originX) || ! Float.isFinite(originY) || ! Float.isFinite(
				pixelsPerUnit) || pixelsPerUnit <= 0) {
			throw new IllegalArgumentException(
					"Export origin must be finite and pixelsPerUnit positive and finite.");
		}
	}
}
