package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.cubism.id.DeformerId;
import dev.calnolix.sdk.cubism.id.ParameterId;

/// Binding of one Parameter to a Deformer for automatic shake.
@CubismEditor(from = "5.1.00")
public interface AutoYureBinding {

	/// Returns the shaken Deformer.
	DeformerId deformerId();

	/// Returns the Parameter that drives the automatic shake.
	ParameterId parameterId();

	/// Returns the automatic-shake configuration.
	AutoYureConfig config();
}
