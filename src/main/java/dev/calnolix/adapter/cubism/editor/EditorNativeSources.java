package dev.calnolix.adapter.cubism.editor;

/**
 * Type-safe accessor for the native source carried by adapter views. A {@code null} view yields
 * {@code null}; an argument that is not an {@link EditorNativeObjectRef} is rejected with an
 * {@link IllegalStateException} naming the handle kind.
 */
final class EditorNativeSources {

	private static final String UNBOUND_MESSAGE = " is not bound to the active Editor model generation.";

	static Object nativeSourceOf(Object view, String label) {
		if (view == null) {
			return null;
		}
		if (view instanceof EditorNativeObjectRef ref) {
			return ref.nativeSource();
		}
		// The label starts the message, so "art mesh" gives "The art mesh is not bound to the
		// active Editor model generation."
		throw new IllegalStateException("The " + label + UNBOUND_MESSAGE);
	}

	private EditorNativeSources() {}
}
