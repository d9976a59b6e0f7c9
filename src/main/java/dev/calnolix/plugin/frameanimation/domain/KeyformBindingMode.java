package dev.calnolix.plugin.frameanimation.domain;

/**
 * How keyforms are distributed across the parameter range when creating the ArtMesh.
 */
public enum KeyformBindingMode {

	/** Keyforms are mapped across the full parameter range. */
	FULL_RANGE,
	/** Keyforms are mapped to a local neighborhood. */
	LOCAL_NEIGHBORHOOD
}
