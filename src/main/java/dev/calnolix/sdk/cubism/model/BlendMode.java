package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

/// Blend mode of a drawable. The SDK exposes the generic blend modes and keeps `UNKNOWN` for modes outside that contract.
@CubismEditor
public enum BlendMode {

	/// Standard source-over blending.
	NORMAL,

	/// Additive blending.
	ADDITIVE,

	/// Multiplicative blending.
	MULTIPLICATIVE,

	/// Advanced source or atlas-backed blending.
	ADVANCED,

	/// Unknown value reported by a newer source or atlas.
	UNKNOWN
}
