package dev.calnolix.adapter.cubism.editor;

/**
 * Exposes the underlying native Cubism source behind an adapter view.
 */
interface EditorNativeObjectRef {

	/**
	 * Returns the native object that this adapter view wraps.
	 */
	Object nativeSource();
}
