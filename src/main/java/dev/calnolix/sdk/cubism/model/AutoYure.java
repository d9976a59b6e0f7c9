package dev.calnolix.sdk.cubism.model;

import dev.calnolix.sdk.CubismEditor;

import java.util.List;

/// Automatic shake metadata of a model.
@CubismEditor(from = "5.1.00")
public interface AutoYure {

	/// Returns the deformer-parameter pairs participating in automatic shake.
	List<AutoYureBinding> bindings();
}
