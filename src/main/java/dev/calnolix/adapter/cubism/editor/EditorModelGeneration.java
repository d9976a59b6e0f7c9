/*
 * Tracks which Cubism document, model source and model are bound, and gives each new binding a
 * generation number and an identity string. mint reads the active objects through the resolver and
 * compares them by reference with the weakly held previous ones. Only on a change does it read the
 * model id, bump the generation and, for any binding after the first, run the rebind callback.
 * requireCurrent checks a caller's identity and model against a fresh mint, and invalidate forces
 * the next mint to rebind.
 */
package dev.calnolix.adapter.cubism.editor;

import dev.calnolix.internal.Requirements;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;

import java.lang.ref.WeakReference;
import java.util.Objects;

final class EditorModelGeneration {
	private final VerifiedMemberResolver resolver;
	private final String sessionIdentity;
	private final Runnable onRebind;
	/**
	 * Guards the weak references, generation, modelId and identity; mint reads resolver objects
	 * outside it.
	 */
	private final Object lock = new Object();
	/**
	 * Weak references keep the binding from holding the Editor's objects alive; a collected
	 * referent reads as null and so counts as a changed binding.
	 */
	private WeakReference<Object> boundDocument;
	private WeakReference<Object> boundSource;
	private WeakReference<Object> boundModel;
	/**
	 * Stays 0 until the first mint and rises by one on each rebind; invalidate does not reset it.
	 */
	private long generation;
	private String modelId;
	private String identity;

	EditorModelGeneration(VerifiedMemberResolver resolver, String sessionIdentity) {
		this(resolver, sessionIdentity, null);
	}

	EditorModelGeneration(VerifiedMemberResolver resolver, String sessionIdentity, Runnable onRebind) {
		this.resolver = Objects.requireNonNull(resolver, "resolver");
		this.sessionIdentity = Requirements.text(sessionIdentity, "sessionIdentity");
		// A null callback becomes a no-op so the rebind step can run it unconditionally.
		this.onRebind = onRebind == null ? () -> {} : onRebind;
	}

	BoundModel mint() {
		Object app = resolver.invokeStatic("cubism.editor-model.app-controller.instance");
		Object document = app == null ? null
			: resolver.invoke("cubism.editor-model.app-controller.current-document", app);
		if (!resolver.isInstance("cubism.editor-model.modeling-document.class", document)) {
			throw new IllegalStateException("The active Cubism document is not a modeling document.");
		}
		Object source = resolver.invoke("cubism.editor-model.modeling-document.model-source", document);
		Object model = source == null ? null : resolver.invoke("cubism.editor-model.model-source.current-instance", source);
		if (!resolver.isInstance("cubism.editor-model.model.class", model)) {
			throw new IllegalStateException("No verified active model is available.");
		}

		synchronized (lock) {
			// Fast path: when all three objects are the same by reference, the current identity is
			// returned without reading the model id.
			if (!changesBinding(document, source, model)) {
				return new BoundModel(identity, generation, modelId, document, source, model);
			}
		}

		String mintedModelId = readModelId(source);
		BoundModel minted;
		boolean rebind;
		// The binding may have changed while the model id was read outside the lock.
		synchronized (lock) {
			if (!changesBinding(document, source, model)) {
				return new BoundModel(identity, generation, modelId, document, source, model);
			}
			// The first binding (generation 0) does not count as a rebind, so onRebind is skipped
			// for it.
			rebind = generation != 0L;
			boundDocument = new WeakReference<>(document);
			boundSource = new WeakReference<>(source);
			boundModel = new WeakReference<>(model);
			// incrementExact throws ArithmeticException instead of wrapping past Long.MAX_VALUE.
			generation = Math.incrementExact(generation);
			modelId = mintedModelId;
			// For example, session "s", model id "abc" and generation 2 give "s:abc:2".
			identity = sessionIdentity + ":" + modelId + ":" + generation;
			minted = new BoundModel(identity, generation, modelId, document, source, model);
		}
		// Runs after the lock is released, so the callback never executes while holding it.
		if (rebind) {
			onRebind.run();
		}
		return minted;
	}

	BoundModel requireCurrent(String expectedIdentity, Object expectedModel) {
		BoundModel current = mint();
		// mint may itself rebind here, after which an identity from an earlier generation no
		// longer matches; the model is compared by reference.
		if (!current.identity().equals(expectedIdentity) || current.model() != expectedModel) {
			throw new IllegalStateException("Cubism model reference is stale for the active Editor model generation.");
		}
		return current;
	}

	long generation() {
		synchronized (lock) {
			return generation;
		}
	}

	void invalidate(String reason) {
		if (reason == null || reason.isBlank()) {
			throw new IllegalArgumentException("reason must not be blank");
		}
		synchronized (lock) {
			// With the references cleared, cached returns null, so the next mint sees a change and
			// mints a new generation; onRebind then runs because generation is already above 0.
			boundDocument = null;
			boundSource = null;
			boundModel = null;
		}
	}

	private boolean changesBinding(Object document, Object source, Object model) {
		return document != cached(boundDocument)
			|| source != cached(boundSource)
			|| model != cached(boundModel);
	}

	private String readModelId(Object source) {
		Object guid = resolver.invoke("cubism.editor-model.model-source.guid", source);
		Object value = resolver.invoke("cubism.editor-model.guid.value", guid);
		// Only a non-blank String is accepted; any other result, including null, throws.
		if (value instanceof String text && !text.isBlank()) {
			return text;
		}
		throw new IllegalStateException("Verified Editor identity is unavailable.");
	}

	private static Object cached(WeakReference<Object> reference) {
		return reference == null ? null : reference.get();
	}
}
