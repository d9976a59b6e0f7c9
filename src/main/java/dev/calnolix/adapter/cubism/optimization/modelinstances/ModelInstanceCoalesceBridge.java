/*
 * Hooks model-instance updates and undo-group commits through callback objects published as system
 * properties, and skips an update whose document, undo group and edit count match the last one run
 * on the same thread. beforeUpdate builds a token and parks it as pending, and afterUpdate
 * promotes it to lastExecuted. beforeCommit and afterCommit record the group being finalized as
 * justCommitted, which stays until a task on the event queue clears it. Token memory is per
 * thread, while the counters are shared by all threads. The hooks do nothing until install
 * publishes them, and close takes back only this bridge's own values.
 */
package dev.calnolix.adapter.cubism.optimization.modelinstances;

import dev.calnolix.core.reflect.HostHandles;
import dev.calnolix.core.runtime.work.FatalErrors;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

/**
 * Skips exactly the immediately repeated generation of the same open undo group.
 */
public final class ModelInstanceCoalesceBridge implements AutoCloseable {
	/** Enable switch; the explicit property overrides the configured default. */
	public static final String ENABLE_PROPERTY = "calnolix.optimization.modelInstanceCoalesce";
	/** Pre-hook returning {@code Boolean.TRUE} to skip one model-instance update. */
	public static final String UPDATE_CALLBACK_PROPERTY = "calnolix.model-instance-coalesce.update";
	/** Post-hook recording the undo group accepted by that update. */
	public static final String AFTER_UPDATE_PROPERTY = "calnolix.model-instance-coalesce.after-update";
	/** Pre-hook capturing the open group immediately before undo finalization. */
	public static final String COMMIT_CALLBACK_PROPERTY = "calnolix.model-instance-coalesce.commit";
	/** Post-hook allowing one model-instance update after that finalization. */
	public static final String AFTER_COMMIT_PROPERTY = "calnolix.model-instance-coalesce.after-commit";
	/** Callback clearing the per-thread memory. */
	public static final String INVALIDATE_CALLBACK_PROPERTY = "calnolix.model-instance-coalesce.invalidate";
	/** Read-only counter supplier. */
	public static final String STATS_PROPERTY = "calnolix.model-instance-coalesce.stats";
	/**
	 * Volatile so that a value set by setConfiguredDefault is seen by enabledByPreference on any
	 * thread.
	 */
	private static volatile boolean configuredDefault = true;

	private final Host host;
	private final Consumer<Runnable> eventScheduler;
	private final AtomicBoolean active = new AtomicBoolean();
	/**
	 * Each thread gets its own tokens, so hooks running on different threads never see each
	 * other's pending or executed groups.
	 */
	private final ThreadLocal<ThreadState> states = ThreadLocal.withInitial(ThreadState::new);
	/**
	 * The callbacks are created once and kept in fields so that removeSlots can remove exactly
	 * these instances with remove(key, value).
	 */
	private final Predicate<Object> updateCallback = this::beforeUpdate;
	private final Consumer<Object> afterUpdate = this::afterUpdate;
	private final Consumer<Object> commitCallback = this::beforeCommit;
	private final Consumer<Object> afterCommitCallback = this::afterCommit;
	private final Consumer<Object> invalidateCallback = ignored -> invalidate();
	private final Supplier<Map<String, Long>> statistics = this::snapshot;
	private final LongAdder updates = new LongAdder();
	private final LongAdder skipped = new LongAdder();
	private final LongAdder committed = new LongAdder();
	private final LongAdder invalidations = new LongAdder();
	private final LongAdder failures = new LongAdder();
	private Properties installedProperties;
	private volatile boolean closed;

	/**
	 * Creates a bridge for the live application loader.
	 *
	 * @param loader host application loader
	 * @throws ReflectiveOperationException when required host members cannot be resolved
	 */
	public ModelInstanceCoalesceBridge(ClassLoader loader) throws ReflectiveOperationException {
		// Host members are resolved before construction, so a missing member fails here with
		// ReflectiveOperationException.
		this(ReflectiveHost.resolve(Objects.requireNonNull(loader, "loader")), SwingUtilities::invokeLater);
	}

	ModelInstanceCoalesceBridge(Host host) {
		this(host, SwingUtilities::invokeLater);
	}

	ModelInstanceCoalesceBridge(Host host, Consumer<Runnable> eventScheduler) {
		this.host = Objects.requireNonNull(host, "host");
		this.eventScheduler = Objects.requireNonNull(eventScheduler, "eventScheduler");
	}

	/**
	 * Sets the default used when the explicit property is absent.
	 *
	 * @param enabled validated preference value
	 */
	public static void setConfiguredDefault(boolean enabled) {
		configuredDefault = enabled;
	}

	/**
	 * Resolves the explicit property or validated configured default.
	 *
	 * @return whether coalescing is enabled
	 */
	public static boolean enabledByPreference() {
		try {
			String explicit = System.getProperty(ENABLE_PROPERTY);
			// parseBoolean gives true only for "true" in any case, so a value such as "yes"
			// disables coalescing.
			return explicit == null ? configuredDefault : Boolean.parseBoolean(explicit);
		} catch (SecurityException denied) {
			// If the property cannot be read, coalescing is switched off.
			return false;
		}
	}

	/** Installs the update and commit hooks. */
	public synchronized void install() {
		if (active.get()) throw new IllegalStateException("model-instance coalescing already installed");
		Properties properties = System.getProperties();
		// Locking the Properties table makes the occupancy check and the puts one step for any
		// other code that also synchronizes on it.
		synchronized (properties) {
			for (String key : propertyKeys()) {
				// Refuses to overwrite any existing slot, so a second bridge cannot replace
				// callbacks that are already installed.
				if (properties.containsKey(key)) {
					throw new IllegalStateException("model-instance coalescing slots occupied: " + key);
				}
			}
			try {
				properties.put(UPDATE_CALLBACK_PROPERTY, updateCallback);
				properties.put(AFTER_UPDATE_PROPERTY, afterUpdate);
				properties.put(COMMIT_CALLBACK_PROPERTY, commitCallback);
				properties.put(AFTER_COMMIT_PROPERTY, afterCommitCallback);
				properties.put(INVALIDATE_CALLBACK_PROPERTY, invalidateCallback);
				properties.put(STATS_PROPERTY, statistics);
				installedProperties = properties;
				active.set(true);
			} catch (RuntimeException | Error failure) {
				// Rolls back a partial install, but removes only entries still equal to this
				// bridge's objects.
				removeSlots(properties);
				throw failure;
			}
		}
	}

	private static String[] propertyKeys() {
		return new String[] {
				UPDATE_CALLBACK_PROPERTY, AFTER_UPDATE_PROPERTY, COMMIT_CALLBACK_PROPERTY,
				AFTER_COMMIT_PROPERTY, INVALIDATE_CALLBACK_PROPERTY, STATS_PROPERTY
		};
	}

	/**
	 * Returns true (skip) only when the current token equals lastExecuted. Example: while editing
	 * group G at edit count 3, the first call parks (D,G,3) and returns false; afterUpdate stores
	 * it; a second call with count 3 returns true; once the count reaches 4 the tokens differ and
	 * the update runs.
	 */
	boolean beforeUpdate(Object source) {
		// Disabled or closed calls return early without counting an update.
		if (closed || !active.get() || !enabledByPreference()) return false;
		updates.increment();
		try {
			ThreadState state = states.get();
			Object document = host.document(source);
			if (document == null) {
				state.pending = null;
				return false;
			}
			Token token;
			Object editMode = host.editMode(document);
			// An open group supplies a live token; without one, the only candidate is the group
			// just finalized, and only when it matches what was last executed.
			if (editMode != null && host.editing(editMode)) {
				Object undo = host.currentUndo(editMode);
				if (undo == null) {
					state.pending = null;
					return false;
				}
				token = new Token(document, undo, host.editCount(undo));
			} else if (state.justCommitted != null
					&& state.justCommitted.document() == document
					&& same(state.justCommitted, state.lastExecuted)) {
				token = state.justCommitted;
			} else {
				state.pending = null;
				return false;
			}
			state.pending = token;
			// A non-matching token stays pending so that afterUpdate records it as executed.
			if (token.group() == null || !same(token, state.lastExecuted)) return false;
			state.pending = null;
			skipped.increment();
			return true;
		} catch (Throwable failure) {
			FatalErrors.rethrowIfFatal(failure);
			failures.increment();
			return false;
		}
	}

	void afterUpdate(Object source) {
		ThreadState state = states.get();
		Token pending = state.pending;
		state.pending = null;
		// A null pending value means the update was declined or skipped, so lastExecuted keeps its
		// earlier value.
		if (pending != null) state.lastExecuted = pending;
	}

	/**
	 * Captures the group before finalization, while currentUndo still returns it.
	 */
	void beforeCommit(Object editMode) {
		if (closed || !active.get()) return;
		ThreadState state = states.get();
		try {
			Object undo = host.currentUndo(editMode);
			if (undo == null) {
				state.pendingCommit = null;
				return;
			}
			// Uses getDoc for the document, which beforeUpdate compares by identity against the
			// source's document.
			state.pendingCommit = new Token(host.editDocument(editMode), undo, host.editCount(undo));
		} catch (Throwable failure) {
			FatalErrors.rethrowIfFatal(failure);
			state.pendingCommit = null;
			failures.increment();
		}
	}

	void afterCommit(Object editMode) {
		ThreadState state = states.get();
		Token pending = state.pendingCommit;
		state.pendingCommit = null;
		if (pending == null) return;
		// The token is visible to updates on this thread only until the scheduled clear runs on
		// the event queue.
		state.justCommitted = pending;
		committed.increment();
		try {
			// The task captures this thread's state object, so it clears the right slot even
			// though it runs on another thread.
			eventScheduler.accept(() -> clearJustCommitted(state, pending));
		} catch (RuntimeException | Error failure) {
			FatalErrors.rethrowIfFatal(failure);
			// If scheduling fails, the token is dropped so that nothing is left to clear it later.
			state.justCommitted = null;
		}
	}

	private static void clearJustCommitted(ThreadState state, Token token) {
		// Identity check: a clear scheduled for an older commit leaves a newer token in place.
		if (state.justCommitted == token) state.justCommitted = null;
	}

	/**
	 * Clears only the calling thread's state; other threads keep their tokens.
	 */
	void invalidate() {
		ThreadState state = states.get();
		state.pending = null;
		state.pendingCommit = null;
		state.lastExecuted = null;
		state.justCommitted = null;
		invalidations.increment();
	}

	/**
	 * Drops the caller's thread state and zeroes the shared counters.
	 */
	void reset() {
		states.remove();
		updates.reset();
		skipped.reset();
		committed.reset();
		invalidations.reset();
		failures.reset();
	}

	/**
	 * Document and group are compared by identity. Example: the same group at counts 3 and 4 is
	 * not the same, and a null on either side never matches.
	 */
	private static boolean same(Token left, Token right) {
		return left != null && right != null && left.document() == right.document()
				&& left.group() == right.group() && left.editCount() == right.editCount();
	}

	/**
	 * Returns total counters since installation.
	 *
	 * @return immutable counter snapshot
	 */
	public Map<String, Long> snapshot() {
		// Each counter is summed separately, so the values are not an atomic view across counters.
		return Map.of(
				"updates", updates.sum(),
				"skipped", skipped.sum(),
				"committedTokens", committed.sum(),
				"invalidations", invalidations.sum(),
				"failures", failures.sum());
	}

	@Override
	public synchronized void close() {
		// The closed flag is set first, so in-flight before-hooks return early from then on; only
		// the calling thread's state is removed.
		closed = true;
		active.set(false);
		states.remove();
		Properties properties = installedProperties;
		installedProperties = null;
		if (properties != null) {
			synchronized (properties) {
				removeSlots(properties);
			}
		}
	}

	/**
	 * Two-argument remove leaves any slot that now holds another object untouched.
	 */
	private void removeSlots(Properties properties) {
		properties.remove(UPDATE_CALLBACK_PROPERTY, updateCallback);
		properties.remove(AFTER_UPDATE_PROPERTY, afterUpdate);
		properties.remove(COMMIT_CALLBACK_PROPERTY, commitCallback);
		properties.remove(AFTER_COMMIT_PROPERTY, afterCommitCallback);
		properties.remove(INVALIDATE_CALLBACK_PROPERTY, invalidateCallback);
		properties.remove(STATS_PROPERTY, statistics);
	}

	private record Token(Object document, Object group, int editCount) {}

	/**
	 * pending links beforeUpdate to afterUpdate, pendingCommit links beforeCommit to afterCommit,
	 * and lastExecuted and justCommitted persist between calls.
	 */
	private static final class ThreadState {
		private Token pending;
		private Token pendingCommit;
		private Token lastExecuted;
		private Token justCommitted;
	}

	/**
	 * Host operations take and return plain Objects, so the package-private constructors accept
	 * any implementation in place of the reflective one.
	 */
	interface Host {
		Object document(Object source);
		Object editMode(Object document);
		boolean editing(Object editMode);
		Object currentUndo(Object editMode);
		int editCount(Object undo);
		Object editDocument(Object editMode);
	}

	private record ReflectiveHost(
			MethodHandle document,
			MethodHandle editMode,
			MethodHandle editing,
			MethodHandle currentUndo,
			MethodHandle editCount,
			MethodHandle editDocument
	) implements Host {
		/**
		 * Erased handle types let every call pass an Object receiver and get back Object, boolean
		 * or int.
		 */
		private static final MethodType REFERENCE = MethodType.methodType(Object.class, Object.class);
		private static final MethodType FLAG = MethodType.methodType(boolean.class, Object.class);
		private static final MethodType COUNT = MethodType.methodType(int.class, Object.class);

		/**
		 * Loads the four host classes through the given loader and binds six virtual methods; any
		 * missing class or member fails the whole resolve.
		 */
		static ReflectiveHost resolve(ClassLoader loader) throws ReflectiveOperationException {
			Class<?> source = HostHandles.load(loader, "com/live2d/cubism/doc/model/CModelSource");
			Class<?> document = HostHandles.load(loader, "com/live2d/cubism/doc/modeling/CModelingDocument");
			Class<?> editMode = HostHandles.load(loader, "com/live2d/cubism/doc/ACEditMode");
			Class<?> undo = HostHandles.load(loader, "com/live2d/undo/GroupUndo");
			return new ReflectiveHost(
					HostHandles.virtual(source, "getDocument",
							"()Lcom/live2d/cubism/doc/modeling/CModelingDocument;", REFERENCE),
					HostHandles.virtual(document, "getCurrentEditMode",
							"()Lcom/live2d/cubism/doc/modeling/CModelingEditMode_Base;", REFERENCE),
					HostHandles.virtual(editMode, "isEditing", "()Z", FLAG),
					HostHandles.virtual(editMode, "getCurrentUndo",
							"()Lcom/live2d/undo/GroupUndo;", REFERENCE),
					HostHandles.virtual(undo, "getEditCount", "()I", COUNT),
					HostHandles.virtual(editMode, "getDoc",
							"()Lcom/live2d/cubism/doc/IDocument;", REFERENCE));
		}

		@Override public Object document(Object source) { return invoke(document, source); }
		@Override public Object editMode(Object document) { return invoke(editMode, document); }
		@Override public boolean editing(Object editMode) { return (Boolean) invoke(editing, editMode); }
		@Override public Object currentUndo(Object editMode) { return invoke(currentUndo, editMode); }
		@Override public int editCount(Object undo) { return (Integer) invoke(editCount, undo); }
		@Override public Object editDocument(Object editMode) { return invoke(editDocument, editMode); }

		/**
		 * Non-fatal throwables are wrapped in IllegalStateException, which the before-hooks catch
		 * and count as failures.
		 */
		private static Object invoke(MethodHandle handle, Object receiver) {
			try { return handle.invokeWithArguments(receiver); }
			catch (Throwable failure) { FatalErrors.rethrowIfFatal(failure); throw new IllegalStateException(failure); }
		}
	}
}
