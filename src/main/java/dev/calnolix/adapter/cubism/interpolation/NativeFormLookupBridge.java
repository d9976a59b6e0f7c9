/*
 * Speeds up keyform lookups by building, once per thread-local scope, a hash index from form GUID
 * to form over a source's ordinary keyforms and its extension's extended keyforms. enter and exit
 * bracket a scope on the current thread, and nested scopes form a parent chain. find reads the
 * innermost scope and reaches host classes through method handles cached per extension class. It
 * returns UNSUPPORTED whenever it cannot answer, so the caller falls back to its own search, while
 * counters shared across threads record builds, lookups, budget fallbacks and live index sizes.
 */
package dev.calnolix.adapter.cubism.interpolation;

import dev.calnolix.core.runtime.work.FatalErrors;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public final class NativeFormLookupBridge {
	/**
	 * Sentinel compared by identity to mean no answer; it differs from null, which find returns
	 * when the index holds no form for the GUID.
	 */
	public static final Object UNSUPPORTED = new Object();
	/**
	 * Upper bound on ordinary plus extended keyforms that one scope will index, e.g. 60,000 +
	 * 6,000 = 66,000 exceeds it and marks the scope declined.
	 */
	static final int MAX_INDEXED_FORMS = 65_536;
	private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();
	private static final AtomicLong INDEX_BUILDS = new AtomicLong();
	private static final AtomicLong INDEX_LOOKUPS = new AtomicLong();
	private static final AtomicLong BUDGET_FALLBACKS = new AtomicLong();
	private static final AtomicLong LARGEST_OBSERVED_BANK = new AtomicLong();
	/**
	 * ACTIVE_SCOPES and ACTIVE_INDEX_ENTRIES rise on enter or index build and fall on exit, so
	 * across all threads they track scopes still open; PEAK_INDEX_ENTRIES keeps the highest active
	 * entry total reached.
	 */
	private static final AtomicLong ACTIVE_SCOPES = new AtomicLong();
	private static final AtomicLong ACTIVE_INDEX_ENTRIES = new AtomicLong();
	private static final AtomicLong PEAK_INDEX_ENTRIES = new AtomicLong();

	public record CacheStatistics(
			int formBudget,
			long indexBuilds,
			long indexedLookups,
			long budgetFallbacks,
			long largestObservedBank,
			long activeScopes,
			long activeIndexEntries,
			long peakIndexEntries) {}

	public static CacheStatistics cacheStatistics() {
		return new CacheStatistics(
				MAX_INDEXED_FORMS,
				INDEX_BUILDS.get(),
				INDEX_LOOKUPS.get(),
				BUDGET_FALLBACKS.get(),
				LARGEST_OBSERVED_BANK.get(),
				ACTIVE_SCOPES.get(),
				ACTIVE_INDEX_ENTRIES.get(),
				PEAK_INDEX_ENTRIES.get());
	}

	/**
	 * Resolved once per extension class; a class whose Access constructor fails non-fatally is
	 * cached as empty, so find returns UNSUPPORTED without retrying.
	 */
	private static final ClassValue<Optional<Access>> ACCESS =
			new ClassValue<>() {
				@Override
				protected Optional<Access> computeValue(Class<?> type) {
					try {
						return Optional.of(new Access(type));
					} catch (Throwable failure) {
						FatalErrors.rethrowIfFatal(failure);
						return Optional.empty();
					}
				}
			};

	private NativeFormLookupBridge() {}

	public static Object enter() {
		// Returns null when the mesh interpolation bridge is off, and exit ignores null, so
		// callers can pair the two calls unconditionally.
		if (!NativeMeshInterpolationBridge.isEnabled()) return null;
		Scope scope = new Scope(CURRENT.get());
		CURRENT.set(scope);
		ACTIVE_SCOPES.incrementAndGet();
		return scope;
	}

	public static void exit(Object token) {
		if (token == null) return;
		Scope scope = (Scope) token;
		// Scopes must close in reverse order of opening, on the thread that opened them.
		if (CURRENT.get() != scope) throw new IllegalStateException("unbalanced interpolation lookup scope");
		if (scope.parent == null) CURRENT.remove();
		else CURRENT.set(scope.parent);
		// Subtracts exactly what this scope added and drops its references to host objects and the
		// index.
		ACTIVE_INDEX_ENTRIES.addAndGet(-scope.indexEntries);
		ACTIVE_SCOPES.decrementAndGet();
		scope.index = null;
		scope.source = null;
		scope.extension = null;
		scope.indexEntries = 0;
	}

	public static long indexBuilds() {
		return INDEX_BUILDS.get();
	}

	public static long indexLookups() {
		return INDEX_LOOKUPS.get();
	}

	static boolean hasScope() {
		return CURRENT.get() != null;
	}

	public static Object find(Object source, Object extension, Object guid) {
		Scope scope = CURRENT.get();
		// No index can be used when the feature is off, no scope is open, this scope already
		// exceeded the budget, or there is no extension.
		if (!NativeMeshInterpolationBridge.isEnabled() || scope == null || scope.declined || extension == null)
			return UNSUPPORTED;
		Optional<Access> access = ACCESS.get(extension.getClass());
		if (access.isEmpty()) return UNSUPPORTED;
		try {
			Access host = access.get();
			// The source must be one of the three accepted classes, matched exactly rather than by
			// subclass.
			if (source == null || !host.sourceTypes.contains(source.getClass()))
				return UNSUPPORTED;
			if (guid != null && guid.getClass() != host.guidType) return UNSUPPORTED;
			// The extension must belong to this very source, or the index would mix keyforms from
			// different banks.
			if ((Object) host.owner.invokeExact(extension) != source) return UNSUPPORTED;
			// The first qualifying call in a scope builds the index; later calls reuse it.
			if (scope.index == null) {
				List<?> ordinary = (List<?>) host.forms.invokeExact(source);
				List<?> extended = (List<?>) host.extended.invokeExact(extension);
				// Summed as long so a huge bank cannot overflow int.
				long bankSize = (long) ordinary.size() + extended.size();
				LARGEST_OBSERVED_BANK.accumulateAndGet(bankSize, Math::max);
				if (bankSize > MAX_INDEXED_FORMS) {
					scope.declined = true;
					BUDGET_FALLBACKS.incrementAndGet();
					return UNSUPPORTED;
				}
				Map<Object, Object> index = new HashMap<>();
				for (List<?> forms : List.of(ordinary, extended))
					for (Object form : forms) {
						// An unexpected form or GUID type abandons the build without storing
						// anything, so scope.index stays null and a later call starts again.
						if (!host.formType.isInstance(form)) return UNSUPPORTED;
						Object key = (Object) host.guid.invokeExact(form);
						if (key != null && key.getClass() != host.guidType) return UNSUPPORTED;
						// putIfAbsent keeps the first form for a repeated GUID, ordinary keyforms
						// before extended ones; a null GUID is kept as a key too.
						index.putIfAbsent(key, form);
					}
				scope.source = source;
				scope.extension = extension;
				scope.index = index;
				scope.indexEntries = index.size();
				long activeEntries = ACTIVE_INDEX_ENTRIES.addAndGet(scope.indexEntries);
				PEAK_INDEX_ENTRIES.accumulateAndGet(activeEntries, Math::max);
				INDEX_BUILDS.incrementAndGet();
			}
			// A scope indexes one source and extension pair; calls for any other pair fall back
			// instead of rebuilding.
			if (scope.source != source || scope.extension != extension) return UNSUPPORTED;
			INDEX_LOOKUPS.incrementAndGet();
			return scope.index.get(guid);
		} catch (Throwable failure) {
			// If FatalErrors.rethrowIfFatal returns, the failure becomes UNSUPPORTED and the
			// caller's own search runs.
			FatalErrors.rethrowIfFatal(failure);
			return UNSUPPORTED;
		}
	}

	/**
	 * declined stays set for the rest of the scope once the budget is exceeded, and indexEntries
	 * remembers how many entries were added to the shared counter.
	 */
	private static final class Scope {
		final Scope parent;
		Object source;
		Object extension;
		boolean declined;
		int indexEntries;
		Map<Object, Object> index;

		Scope(Scope parent) {
			this.parent = parent;
		}
	}

	/**
	 * Host types and handles for one extension class, each type checked to come from the
	 * extension's class loader and code location.
	 */
	private static final class Access {
		final Class<?> sourceType;
		final Class<?> formType;
		final Class<?> guidType;
		final Set<Class<?>> sourceTypes;
		final MethodHandle owner, forms, extended, guid;

		/**
		 * Loads without initializing and rejects a class defined by another loader or found in a
		 * different file than the artifact.
		 */
		private static Class<?> host(String name, ClassLoader loader, Path artifact) throws Exception {
			Class<?> type = Class.forName(name, false, loader);
			if (type.getClassLoader() != loader
					|| !Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI())
							.toRealPath()
							.equals(artifact))
				throw new IllegalArgumentException("mixed host definition " + name);
			return type;
		}

		Access(Class<?> extension) throws Exception {
			if (!extension
					.getName()
					.equals(
							"com.live2d.cubism.doc.model.interpolator.extendedInterpolation.CExtendedInterpolationExtension"))
				throw new IllegalArgumentException("extension type");
			Path artifact =
					Path.of(
									extension.getProtectionDomain().getCodeSource().getLocation().toURI())
							.toRealPath();
			NativeMeshInterpolationBridge.requireAdmittedHostArtifact(artifact);
			ClassLoader loader = extension.getClassLoader();
			sourceType = host("com.live2d.cubism.doc.model.ACParameterControllableSource", loader, artifact);
			sourceTypes =
					Set.of(
							host("com.live2d.cubism.doc.model.drawable.artMesh.CArtMeshSource", loader, artifact),
							host("com.live2d.cubism.doc.model.deformer.warp.CWarpDeformerSource", loader, artifact),
							host(
									"com.live2d.cubism.doc.model.deformer.rotation.CRotationDeformerSource",
									loader,
									artifact));
			formType = host("com.live2d.cubism.doc.model.ACForm", loader, artifact);
			guidType = host("com.live2d.type.CFormGuid", loader, artifact);
			// Each handle is adapted to Object or List types so find can call invokeExact with
			// matching casts.
			var lookup = MethodHandles.publicLookup();
			owner =
					lookup
							.unreflect(extension.getMethod("getOwner"))
							.asType(MethodType.methodType(Object.class, Object.class));
			forms =
					lookup
							.unreflect(sourceType.getMethod("getKeyforms"))
							.asType(MethodType.methodType(List.class, Object.class));
			extended =
					lookup
							.unreflect(extension.getMethod("getNormalExtendedKeyforms"))
							.asType(MethodType.methodType(List.class, Object.class));
			guid =
					lookup
							.unreflect(formType.getMethod("getGuid"))
							.asType(MethodType.methodType(Object.class, Object.class));
		}
	}
}
