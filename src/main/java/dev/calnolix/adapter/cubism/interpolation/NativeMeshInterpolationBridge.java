/*
 * Replaces the host's blending of inserted interpolation keyforms with values computed straight
 * from the source keyform positions, while a process-wide flag is on. tryUpdate looks up an Access
 * for the extension's class in a per-class cache. Building an Access checks that the class comes
 * from an admitted host artifact and binds every host member as a method handle. Access.update
 * rejects any input it cannot handle, returns false, and the caller then keeps its own path.
 * Otherwise update writes interpolated coordinates into the targets. Results can be replayed from
 * two caches keyed by a signature of the inputs, and counters record accepted and refused calls.
 */
package dev.calnolix.adapter.cubism.interpolation;

import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.mapping.verification.HostArtifactDigest;
import dev.calnolix.mapping.verification.ReviewedHostArtifacts;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.LambdaMetafactory;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/// Default-disabled bridge for exact host mesh interpolators.
public final class NativeMeshInterpolationBridge {
	/// SHA-256 digests of the reviewed host artifacts.
	public static final Set<String> HOST_SHA256S = ReviewedHostArtifacts.reviewedSha256s();

	/**
	 * Hashing goes through HostArtifactDigest.cached, so repeated checks of the same file can
	 * reuse an earlier digest.
	 */
	static HostArtifactDigest hostArtifactDigest(Path file) throws IOException {
		return HostArtifactDigest.cached(file);
	}

	/**
	 * Turns the throwing check into a boolean: an unreadable file (IOException) and an unreviewed
	 * digest (IllegalArgumentException) both give false.
	 */
	static boolean isAdmittedHostArtifact(Path file) {
		try {
			requireAdmittedHostArtifact(file);
			return true;
		} catch (IOException | IllegalArgumentException ignored) {
			return false;
		}
	}

	/**
	 * Throws IllegalArgumentException unless the file's digest is in the ReviewedHostArtifacts
	 * set, and lets IOException from hashing propagate.
	 */
	static void requireAdmittedHostArtifact(Path file) throws IOException {
		if (!ReviewedHostArtifacts.isReviewed(hostArtifactDigest(file))) {
			throw new IllegalArgumentException("unreviewed host artifact");
		}
	}


	/**
	 * Access only accepts an extension whose class has exactly this binary name; any other class
	 * gives an empty ACCESS entry.
	 */
	static final String EXTENSION = "com.live2d.cubism.doc.model.interpolator.extendedInterpolation.CExtendedInterpolationExtension";

	/**
	 * Read on every tryUpdate and firstInspectionBank call. It is volatile so a change made by
	 * enabled(boolean) is seen by other threads.
	 */
	private static volatile boolean enabled;
	private static final InterpolationCurveCache CURVES = new InterpolationCurveCache();
	private static final LocalInterpolationCache LOCAL = new LocalInterpolationCache();
	/**
	 * Source of per-Access cache domain numbers, so curve and local cache keys built for different
	 * host classes never compare equal.
	 */
	private static final AtomicLong CACHE_DOMAINS = new AtomicLong();
	/**
	 * Fallback for the coefficients system property when that property is unset.
	 */
	private static volatile boolean coefficientDefault;
	/**
	 * Counts only calls that reached an Access lookup; calls made while disabled, or with a null
	 * extension, touch neither counter.
	 */
	private static final AtomicLong ACCEPTED = new AtomicLong();
	private static final AtomicLong REFUSED = new AtomicLong();
	/**
	 * Incremented once for each form class whose setUpdated could be bound as a Consumer.
	 */
	private static final AtomicLong DIRECT_UPDATE_BINDINGS = new AtomicLong();
	/**
	 * Binds host access at most once per extension class. Any binding failure, including linkage
	 * errors, is stored as an empty Optional, so a bad class is refused quickly from then on and
	 * not retried.
	 */
	private static final ClassValue<Optional<Access>> ACCESS = new ClassValue<>() {
		@Override protected Optional<Access> computeValue(final Class<?> type) {
			try { return Optional.of(new Access(type)); } catch (final ReflectiveOperationException | IOException | URISyntaxException | RuntimeException | LinkageError unsupported) { return Optional.empty(); }
		}
	};

	private NativeMeshInterpolationBridge() {}

	/**
	 * Switches the bridge and both caches together, so the caches do not keep serving or admitting
	 * entries after the bridge is turned off.
	 */
	public static void enabled(final boolean value) { enabled = value; CURVES.enabled(value); LOCAL.enabled(value); }
	public static long acceptedCalls() { return ACCEPTED.get(); }
	public static long refusedCalls() { return REFUSED.get(); }
	public static long directUpdateBindings() { return DIRECT_UPDATE_BINDINGS.get(); }

	public record CurveCacheStatistics(long hits, long misses, long evictions, int entries, long bytes, long byteBudget) {}

	public static CurveCacheStatistics curveCacheStatistics() {
		final InterpolationCurveCache.Statistics stats = CURVES.statistics();
		return new CurveCacheStatistics(stats.hits(), stats.misses(), stats.evictions(), stats.entries(), stats.bytes(), stats.byteBudget());
	}

	/**
	 * Reuses the curve statistics record to report the local refresh cache in the same shape.
	 */
	public static CurveCacheStatistics localRefreshStatistics() {
		final LocalInterpolationCache.Statistics s = LOCAL.statistics();
		return new CurveCacheStatistics(s.hits(), s.misses(), s.evictions(), s.entries(), s.bytes(), s.byteBudget());
	}

	static boolean isEnabled() { return enabled; }

	/**
	 * Reads the system property on each call, so it can be changed at runtime. An unset property
	 * falls back to coefficientDefault, and any value other than "true" (case-insensitive) counts
	 * as false.
	 */
	static boolean coefficientsEnabled() {
		return Boolean.parseBoolean(System.getProperty("calnolix.meshInterpolation.coefficients", Boolean.toString(coefficientDefault)));
	}

	static void coefficientDefault(final boolean value) { coefficientDefault = value; }

	/**
	 * Returns true only when update wrote the targets. A false result means nothing was applied
	 * and the host should use its own interpolation.
	 */
	public static boolean tryUpdate(final Object extension, final List<?> targets, final List<?> sources, final List<?> keys, final Object type, final float constant) {
		// Returns before the class lookup, so neither counter moves.
		if (!enabled || extension == null) return false;
		final Optional<Access> access = ACCESS.get(extension.getClass());
		// An empty Optional means this extension class failed binding, so the call counts as
		// refused.
		if (access.isEmpty()) {
			REFUSED.incrementAndGet();
			return false;
		}
		try {
			final boolean applied = access.get().update(extension, targets, sources, keys, type, constant);
			if (applied) {
				ACCEPTED.incrementAndGet();
			} else {
				REFUSED.incrementAndGet();
			}
			return applied;
		} catch (final RuntimeException | Error failure) {
			throw failure;
		} catch (final Throwable failure) {
			FatalErrors.rethrowIfFatal(failure);
			throw new IllegalStateException("Native mesh interpolation failed after verified binding", failure);
		}
	}

	/// Returns the bank inspected first when enabled; otherwise both banks combined.
	public static List<?> firstInspectionBank(final List<?> normal, final List<?> morph) {
		// While disabled, returns a new list holding every normal entry followed by every morph
		// entry.
		if (!enabled) {
			final ArrayList<Object> combined = new ArrayList<>(normal.size() + morph.size());
			combined.addAll(normal);
			combined.addAll(morph);
			return combined;
		}
		// While enabled, returns one of the given lists itself, not a copy: morph only when normal
		// is empty.
		return normal.isEmpty() ? morph : normal;
	}

	/**
	 * Bindings for one admitted extension class: three form kinds, the key accessors, the vector
	 * type, the curve calculator and the two interpolation type constants compared by identity.
	 */
	private static final class Access {
		/**
		 * Assigned when the instance is created, so each Access gets its own number, and every
		 * cache key it builds is scoped to that number.
		 */
		final long cacheDomain = CACHE_DOMAINS.incrementAndGet();
		final Class<?> keyClass; final FormAccess meshForm; final FormAccess warpForm; final FormAccess rotationForm; final Object ellipse; final Object sns;
		final MethodHandle inserted; final MethodHandle value; final MethodHandle interval; final MethodHandle fraction;
		final MethodHandle vector; final MethodHandle vectorSet; final MethodHandle vectorX; final MethodHandle vectorY;
		final MethodHandle calculator; final MethodHandle initialize; final MethodHandle evaluate; final MethodHandle radians;
		final MethodHandle morphSources; final MethodHandle morphExtended;
		/**
		 * Each host class is resolved through host(), which ties it to the extension's loader and
		 * artifact path. All handles are adapted to Object-based types, so the callers below must
		 * use invokeExact with exactly those erased types.
		 */
		Access(final Class<?> extension) throws ReflectiveOperationException, IOException, URISyntaxException {
			if (!extension.getName().equals(EXTENSION)) throw new IllegalArgumentException("extension type");
			// The artifact is the real path of the extension's code source, and host() compares
			// every other class's location against it.
			final Path artifact = Path.of(extension.getProtectionDomain().getCodeSource().getLocation().toURI()).toRealPath();
			requireAdmittedHostArtifact(artifact);
			final ClassLoader loader = extension.getClassLoader();
			final Class<?> blendable = host("com.live2d.core.IBlendable", loader, artifact);
			meshForm = new FormAccess(host("com.live2d.cubism.doc.model.drawable.artMesh.CArtMeshForm", loader, artifact), blendable);
			warpForm = new FormAccess(host("com.live2d.cubism.doc.model.deformer.warp.CWarpDeformerForm", loader, artifact), blendable);
			rotationForm = new FormAccess(host("com.live2d.cubism.doc.model.deformer.rotation.CRotationDeformerForm", loader, artifact), blendable);
			// Reaches the morph target list through the return type of the mesh form's getSource
			// method, not through a named class.
			morphSources = MethodHandles.publicLookup().unreflect(meshForm.type.getMethod("getSource").getReturnType().getMethod("getKeyformMorphTargets"))
					.asType(MethodType.methodType(List.class, Object.class));
			morphExtended = MethodHandles.publicLookup().unreflect(extension.getMethod("getMorphTargetExtendedKeyforms"))
					.asType(MethodType.methodType(List.class, Object.class));
			keyClass = host("com.live2d.cubism.doc.model.interpolator.extendedInterpolation.CExtendedInterpolationExtension$b", loader, artifact);
			final Class<?> typeClass = host("com.live2d.cubism.doc.model.interpolator.extendedInterpolation.ExtendedInterpolationType", loader, artifact);
			final Class<?> vectorClass = host("com.live2d.graphics3d.type.GVector2", loader, artifact);
			final Class<?> calculatorClass = host("com.live2d.cubism.doc.model.interpolator.extendedInterpolation.a", loader, artifact);
			final Class<?> constants = host("jp.noids.util.ap", loader, artifact);
			radians = MethodHandles.publicLookup().findStaticGetter(constants, "c", double.class);
			// The two enum constants are kept as objects, and update compares its type argument
			// with them by reference.
			ellipse = typeClass.getField("ELLIPSE").get(null); sns = typeClass.getField("SNS_CURVE").get(null);
			inserted = method(keyClass, "b", boolean.class, new Class<?>[0], Object.class);
			value = method(keyClass, "a", float.class, new Class<?>[0], Object.class);
			interval = method(keyClass, "c", int.class, new Class<?>[0], Object.class);
			fraction = method(keyClass, "d", float.class, new Class<?>[0], Object.class);
			// Constructor handle adapted to return Object. It is used to allocate one scratch
			// vector per source plus one output vector per computed batch.
			vector = MethodHandles.publicLookup().findConstructor(vectorClass, MethodType.methodType(void.class)).asType(MethodType.methodType(Object.class));
			vectorSet = method(vectorClass, "set", void.class, new Class<?>[]{float.class, float.class}, Object.class, float.class, float.class);
			vectorX = method(vectorClass, "getX", float.class, new Class<?>[0], Object.class);
			vectorY = method(vectorClass, "getY", float.class, new Class<?>[0], Object.class);
			calculator = method(typeClass, "b", Object.class, new Class<?>[0], Object.class);
			initialize = method(calculatorClass, "a", void.class, new Class<?>[]{List.class, boolean.class, List.class, List.class}, Object.class, List.class, boolean.class, List.class, List.class);
			evaluate = method(calculatorClass, "a", Object.class, new Class<?>[]{int.class, float.class, vectorClass}, Object.class, int.class, float.class, Object.class);
		}

		/**
		 * Gives mesh, warp and rotation forms one read and write shape. Mesh and warp expose a
		 * positions array; a rotation form is treated as a single point made of its origin.
		 */
		private static final class FormAccess {
			final Class<?> type;
			final MethodHandle positions, owner, zero, blend, postBlend, updated;
			final MethodHandle originX, originY, setOriginX, setOriginY;
			/**
			 * Chosen from the class name suffix. It decides which handles are bound: positions for
			 * mesh and warp, the four origin handles for rotation. The handles for the other kind
			 * stay null.
			 */
			final boolean rotation;
			final LocalFormState local;
			final java.util.function.Consumer<Object> directUpdated;

			FormAccess(final Class<?> type, final Class<?> blendable) throws ReflectiveOperationException {
				this.type = type; this.local = LocalFormState.bind(type);
				this.rotation = type.getName().endsWith(".CRotationDeformerForm");
				this.positions = rotation ? null : method(type, "getPositions", float[].class, new Class<?>[0], Object.class);
				this.originX = rotation ? method(type, "getOriginX", float.class, new Class<?>[0], Object.class) : null;
				this.originY = rotation ? method(type, "getOriginY", float.class, new Class<?>[0], Object.class) : null;
				this.setOriginX = rotation ? method(type, "setOriginX", void.class, new Class<?>[]{float.class}, Object.class, float.class) : null;
				this.setOriginY = rotation ? method(type, "setOriginY", void.class, new Class<?>[]{float.class}, Object.class, float.class) : null;
				this.owner = method(type, "getSource", Object.class, new Class<?>[0], Object.class);
				this.zero = method(type, "zero", void.class, new Class<?>[0], Object.class);
				this.blend = method(type, "blend", void.class, new Class<?>[]{blendable, float.class}, Object.class, Object.class, float.class);
				this.postBlend = method(type, "postBlend", void.class, new Class<?>[0], Object.class);
				this.updated = method(type, "setUpdated", void.class, new Class<?>[0], Object.class);
				this.directUpdated = directUpdate(type);
			}

			/**
			 * For rotation this builds a new two-element array on each call, so writes to it are
			 * lost; writeRotation must be used instead.
			 */
			float[] readPositions(final Object form) throws Throwable {
				return rotation ? new float[]{(float) originX.invokeExact(form), (float) originY.invokeExact(form)} : (float[]) positions.invokeExact(form);
			}

			void writeRotation(final Object form, final float x, final float y) throws Throwable {
				setOriginX.invokeExact(form, (float) originX.invokeExact(form) * 0.0f + x * 1.0f);
				setOriginY.invokeExact(form, (float) originY.invokeExact(form) * 0.0f + y * 1.0f);
			}
		}

		/**
		 * Binds setUpdated into a Consumer through LambdaMetafactory. The instantiated type takes
		 * the concrete form class, so accept casts its argument to that class. Returns null when
		 * binding fails, and callers then use the updated handle instead.
		 */
		static java.util.function.Consumer<Object> directUpdate(final Class<?> form) {
			try {
				final MethodHandles.Lookup lookup = MethodHandles.lookup();
				final MethodHandle implementation = lookup.unreflect(form.getMethod("setUpdated"));
				final CallSite site = LambdaMetafactory.metafactory(
						lookup,
						"accept",
						MethodType.methodType(java.util.function.Consumer.class),
						MethodType.methodType(void.class, Object.class),
						implementation,
						MethodType.methodType(void.class, form)
				);
				@SuppressWarnings("unchecked")
				final java.util.function.Consumer<Object> bound = (java.util.function.Consumer<Object>) site.getTarget().invokeExact();
				DIRECT_UPDATE_BINDINGS.incrementAndGet();
				return bound;
			} catch (final Throwable unsupported) {
				FatalErrors.rethrowIfFatal(unsupported);
				return null;
			}
		}

		/**
		 * Loads without running static initializers. Throws IllegalArgumentException when the
		 * class comes from a different loader or a different real file than the extension, so all
		 * bound members come from one artifact.
		 */
		static Class<?> host(final String name, final ClassLoader loader, final Path artifact) throws ReflectiveOperationException, IOException, URISyntaxException {
			final Class<?> type = Class.forName(name, false, loader);
			if (type.getClassLoader() != loader || !Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toRealPath().equals(artifact)) {
				throw new IllegalArgumentException("mixed host definition " + name);
			}
			return type;
		}

		/**
		 * Looks up only public methods by exact parameter types, then adapts the handle so
		 * invokeExact call sites can pass Object receivers.
		 */
		static MethodHandle method(final Class<?> owner, final String name, final Class<?> result, final Class<?>[] parameters, final Class<?>... erased) throws ReflectiveOperationException {
			return MethodHandles.publicLookup().unreflect(owner.getMethod(name, parameters)).asType(MethodType.methodType(result, erased));
		}

		/**
		 * Writes each inserted key's target from the anchor sources. First it checks every input
		 * and returns false before any write if a check fails. Then it replays or computes the
		 * coordinates, and notifies each written target through setUpdated.
		 */
		boolean update(final Object extension, final List<?> targets, final List<?> sources, final List<?> keys, final Object type, final float constant) throws Throwable {
			// Needs at least two sources so an interval can name a segment between adjacent
			// sources, and one key per target.
			if ((type != ellipse && type != sns) || targets == null || sources == null || keys == null || targets.isEmpty() || sources.size() < 2 || keys.size() != targets.size() || !Float.isFinite(constant)) return false;
			final int count = targets.size(); int size = -1, anchors = 0; final boolean[] extra = new boolean[count]; final int[] intervals = new int[count], right = new int[count]; final float[] weights = new float[count];
			final ArrayList<Float> knots = new ArrayList<>(sources.size());
			// Keys from inserted() stay as anchors and add their scaled knot. Other keys must name
			// an interval in 0..sources-2 with a finite fraction. With 3 sources, intervals 0 and
			// 1 are valid.
			for (int i = 0; i < count; i++) { final Object key = keys.get(i); if (key == null || key.getClass() != keyClass) return false; extra[i] = (boolean) inserted.invokeExact(key); final float knot = (float) value.invokeExact(key) * constant; if (!Float.isFinite(knot)) return false; if (!extra[i]) { knots.add(knot); anchors++; } else { intervals[i] = (int) interval.invokeExact(key); weights[i] = (float) fraction.invokeExact(key); if (intervals[i] < 0 || intervals[i] >= sources.size() - 1 || !Float.isFinite(weights[i])) return false; } }
			// The first and last keys must be anchors, so every inserted key has an anchor on each
			// side, and there must be exactly one anchor per source. For example, keys anchor,
			// inserted, anchor need exactly 2 sources.
			if (extra[0] || extra[count - 1] || anchors != sources.size()) return false;
			final Object first = targets.get(0);
			if (first == null) return false;
			// The form kind is chosen by the exact class of the first target, so subclasses are
			// refused.
			final FormAccess formAccess = (first.getClass() == meshForm.type ? meshForm : (first.getClass() == warpForm.type ? warpForm : (first.getClass() == rotationForm.type ? rotationForm : null)));
			if (formAccess == null) return false;
			final Class<?> formClass = formAccess.type;
			final MethodHandle owner = formAccess.owner, zero = formAccess.zero, blend = formAccess.blend, postBlend = formAccess.postBlend, updated = formAccess.updated;
			final java.util.function.Consumer<Object> directUpdated = formAccess.directUpdated;
			final Object formOwner = owner.invokeExact(first); if (formOwner == null) return false;
			final float[][] dst = new float[count][], src = new float[sources.size()][];
			// Keyed by identity of the positions array (or of the form for rotation) to catch
			// aliasing. Two anchors may share an array, but an inserted target may share it with
			// no other target, because it gets overwritten.
			final java.util.IdentityHashMap<Object, Boolean> targetArrays = new java.util.IdentityHashMap<>();
			// Every target must have the same class, the same owner (by reference) and an equal,
			// nonzero, even number of finite coordinates, read as x,y pairs.
			for (int i = 0; i < count; i++) { final Object form = targets.get(i); if (form == null || form.getClass() != formClass || owner.invokeExact(form) != formOwner) return false; dst[i] = formAccess.readPositions(form); if (dst[i] == null) return false; if (size < 0) size = dst[i].length; if (dst[i].length != size || size == 0 || size % 2 != 0) return false; for (final float coordinate : dst[i]) if (!Float.isFinite(coordinate)) return false; final Boolean prior = targetArrays.putIfAbsent(formAccess.rotation ? form : dst[i], extra[i]); if (prior != null && (extra[i] || prior)) return false; }
			// A source is refused when its array is also an inserted target's array, since writing
			// that target would change the inputs while they are still being read.
			for (int i = 0; i < src.length; i++) { final Object form = sources.get(i); if (form == null || form.getClass() != formClass || owner.invokeExact(form) != formOwner) return false; src[i] = formAccess.readPositions(form); if (src[i] == null || src[i].length != size) return false; for (final float coordinate : src[i]) if (!Float.isFinite(coordinate)) return false; if (Boolean.TRUE.equals(targetArrays.get(formAccess.rotation ? form : src[i]))) return false; }
			// right[i] becomes the nearest anchor at or after i. For flags anchor, inserted,
			// inserted, anchor this gives 0,3,3,3.
			int next = count - 1; for (int i = count - 1; i >= 0; i--) { if (!extra[i]) next = i; right[i] = next; }
			// Precomputed coefficients apply only to ELLIPSE. angleScale is read from the host
			// constant for ELLIPSE and stays 0 for SNS_CURVE, and it also goes into the signature.
			final boolean coefficientMode = type == ellipse && coefficientsEnabled(); final double angleScale = type == ellipse ? (double) radians.invokeExact() : 0.0d;
			// Local refresh is on by default. It needs bindable local form state, and both morph
			// target lists must be empty.
			final boolean localEnabled = Boolean.parseBoolean(System.getProperty("calnolix.meshInterpolation.localRefresh", "true"))
					&& formAccess.local != null && ((List<?>) morphSources.invokeExact(formOwner)).isEmpty() && ((List<?>) morphExtended.invokeExact(extension)).isEmpty();
			// Null means neither cache can be used for this call.
			final int[] geometry = geometryInput(type == sns, coefficientMode, angleScale, size, src, knots, extra, intervals, weights, localEnabled);
			// Estimated retained size: a 256-byte base, 4 bytes per signature word and 4.5 bytes
			// per target coordinate. With 3 keys, size 16 and 51 words this is 256+204+216=676.
			final long curveBytes = geometry == null ? Long.MAX_VALUE : 256L + 4L * geometry.length + ((long) count * size * 9L / 2L);
			// The curve cache is used only for at least 8 points (size 16), an estimate of at most
			// 1 MiB, and an enabled curveCache property.
			final InterpolationCurveCache.Key curveKey = geometry != null && size >= 16 && curveBytes <= 1048576L
					&& Boolean.parseBoolean(System.getProperty("calnolix.meshInterpolation.curveCache", "true"))
					? new InterpolationCurveCache.Key(cacheDomain, geometry) : null;
			final InterpolationCurveCache.Result cached = curveKey == null ? null : CURVES.get(curveKey);
			// Rotation forms with SNS_CURVE are kept out of the local cache. Without a curve key,
			// an owned key over the same signature is used.
			final boolean localAdmitted = localEnabled && geometry != null && (!formAccess.rotation || type != sns)
					&& LOCAL.admit(curveKey != null ? curveKey : InterpolationCurveCache.Key.owned(cacheDomain, geometry));
			final LocalInterpolationState local = localAdmitted ? LocalInterpolationState.create(LOCAL, cacheDomain, geometry, formAccess.local, targets, sources, dst) : null;
			try {
				// A local hit stores one flag per point and target at index point*count+i. Only
				// setUpdated is replayed for the recorded pairs, and no positions are written.
				final boolean[] notifications = local == null ? null : LOCAL.get(local.key);
				if (notifications != null) {
					for (int point = 0; point < size / 2; point++) for (int i = 0; i < count; i++) if (notifications[point * count + i]) updated.invokeExact((Object) targets.get(i));
					return true;
				}
				// The local state is captured before anything is written.
				if (local != null) local.capture(LOCAL);
				// A result buffer is made only on a curve cache miss that the cache agrees to
				// admit. It has one slot per coordinate of every target.
				final InterpolationCurveCache.Result capture = curveKey != null && cached == null && CURVES.admit(curveKey) ? new InterpolationCurveCache.Result(count * size) : null;
				final List<Object> vectors = new ArrayList<>(cached == null ? src.length : 0);
				Object output = null;
				EllipseWeights[] coefficients = null;
				// Scratch vectors and coefficients are needed only when values must be computed,
				// not on a curve cache hit.
				if (cached == null) {
					for (int i = 0; i < src.length; i++) vectors.add(vector.invokeExact());
					output = vector.invokeExact();
					if (coefficientMode) {
						final float[] angles = new float[knots.size()];
						for (int i = 0; i < angles.length; i++) angles[i] = knots.get(i);
						coefficients = new EllipseWeights[count];
						for (int i = 0; i < count; i++) if (extra[i]) coefficients[i] = EllipseWeights.prepare(angles, intervals[i], weights[i], angleScale);
					}
				}
				// Batched update notifications are opt-in and limited to precomputed coefficients.
				final boolean directUpdates = coefficientMode && directUpdated != null && Boolean.getBoolean("calnolix.meshInterpolation.directUpdates");
				// Starts at the first target, which the earlier checks made an anchor, and moves
				// to each later anchor, so left is always the nearest anchor before an inserted
				// key.
				Object left = first;
				for (int i = 1; i < count; i++) {
					final Object form = targets.get(i);
					if (!extra[i]) { left = form; continue; }
					zero.invokeExact(form);
					// Host blend of the two neighbouring anchors. A weight of 0.25 gives the left
					// anchor 0.75 and the right 0.25. This runs on every path below, and the
					// interpolated points written afterwards replace its result.
					blend.invokeExact(form, left, 1.0f - weights[i]);
					blend.invokeExact(form, (Object) targets.get(right[i]), weights[i]);
					postBlend.invokeExact(form);
				}
				// Writes back only the slots the capture recorded. A slot left empty because
				// evaluation returned null keeps the blended value.
				if (cached != null) {
					for (int offset = 0; offset < size; offset += 2) for (int i = 0; i < count; i++) if (extra[i] && cached.present(i * size + offset)) {
						final float x = cached.get(i * size + offset), y = cached.get(i * size + offset + 1);
						if (formAccess.rotation) formAccess.writeRotation(targets.get(i), x, y); else { dst[i][offset] = dst[i][offset] * 0.0f + x * 1.0f; dst[i][offset + 1] = dst[i][offset + 1] * 0.0f + y * 1.0f; }
						// Records which point and target pairs were written, in the same layout
						// the local cache replays.
						if (local != null) local.actualWrites[(offset / 2) * count + i] = true;
						if (directUpdates) directUpdated.accept(targets.get(i)); else updated.invokeExact((Object) targets.get(i));
					}
					if (local != null) local.completed(LOCAL, targets, dst);
					return true;
				}
				// An SNS_CURVE calculator is made once and re-initialized for each point. ELLIPSE
				// gets a new calculator per point.
				final Object snsCurve = type == sns ? calculator.invokeExact(type) : null;
				for (int offset = 0; offset < size; offset += 2) {
					if (coefficients != null) {
						for (int i = 0; i < count; i++) if (extra[i]) {
							final float x = coefficients[i].evaluate(src, offset), y = coefficients[i].evaluate(src, offset + 1);
							if (capture != null) capture.set(i * size + offset, x, y);
							if (formAccess.rotation) formAccess.writeRotation(targets.get(i), x, y); else { dst[i][offset] = dst[i][offset] * 0.0f + x * 1.0f; dst[i][offset + 1] = dst[i][offset + 1] * 0.0f + y * 1.0f; }
							if (local != null) local.actualWrites[(offset / 2) * count + i] = true;
							if (directUpdates) directUpdated.accept(targets.get(i)); else updated.invokeExact((Object) targets.get(i));
						}
					} else {
						// Loads the current point of every source into the scratch vectors, in
						// source order, which matches the knot order.
						for (int i = 0; i < src.length; i++) vectorSet.invokeExact(vectors.get(i), src[i][offset], src[i][offset + 1]);
						final Object curve = type == sns ? snsCurve : calculator.invokeExact(type);
						// The boolean and the null list are passed as fixed values. Knots are the
						// anchor values already scaled by constant.
						initialize.invokeExact(curve, (List<?>) vectors, true, (List<?>) null, (List<?>) knots);
						for (int i = 0; i < count; i++) if (extra[i]) {
							final Object result = evaluate.invokeExact(curve, intervals[i], weights[i], output);
							// A null result leaves that target's blended value, records no write
							// and sends no notification.
							if (result == null) continue;
							final float x = (float) vectorX.invokeExact(result), y = (float) vectorY.invokeExact(result);
							if (capture != null) capture.set(i * size + offset, x, y);
							if (formAccess.rotation) formAccess.writeRotation(targets.get(i), x, y); else { dst[i][offset] = dst[i][offset] * 0.0f + x * 1.0f; dst[i][offset + 1] = dst[i][offset + 1] * 0.0f + y * 1.0f; }
							if (local != null) local.actualWrites[(offset / 2) * count + i] = true;
							updated.invokeExact((Object) targets.get(i));
						}
					}
				}
				// Stored only after every point was computed, so a throw partway leaves the cache
				// without a partial result.
				if (capture != null) CURVES.put(curveKey, capture);
				if (local != null) local.completed(LOCAL, targets, dst);
				return true;
			} finally {
				// Runs on every exit from the try block, including the early local replay and
				// exceptions.
				if (local != null) local.release(LOCAL);
			}
		}

		/**
		 * Builds an int signature of everything that decides the output, for use as a cache key.
		 * Returns null when no cache could take it.
		 */
		private int[] geometryInput(final boolean snsMode, final boolean coefficientMode, final double angleScale, final int size, final float[][] src, final List<Float> knots, final boolean[] extra, final int[] intervals, final float[] weights, final boolean localEnabled) {
			// Without local refresh, the signature is only worth building when the curve cache
			// could use it.
			if (!localEnabled && (size < 16 || !Boolean.parseBoolean(System.getProperty("calnolix.meshInterpolation.curveCache", "true")))) return null;
			// Eight header words, one word per source coordinate and knot, and three per key. With
			// 2 sources of 16 coordinates, 2 knots and 3 keys this is 8+32+2+9=51.
			final long coordinates = (long) extra.length * size; final long words = 8L + (long) src.length * size + knots.size() + 3L * extra.length;
			final long retained = 256L + 4L * words + 4L * coordinates + (coordinates / 2L);
			if (retained > 1048576L && !localEnabled) return null;
			// Rejects signatures over about 1 MiB even when local refresh is on, which also keeps
			// the word count within int range for the array.
			if (4L * words + 256L > 1048576L) return null;
			final int[] signature = new int[(int) words]; int at = 0;
			signature[at++] = snsMode ? 1 : 0; signature[at++] = coefficientMode ? 1 : 0;
			// Raw bits keep the key exact, so values that compare equal as floats but differ in
			// bits, such as 0.0 and -0.0, give different signatures.
			final long angleBits = Double.doubleToRawLongBits(angleScale); signature[at++] = (int) (angleBits >>> 32); signature[at++] = (int) angleBits;
			signature[at++] = size; signature[at++] = src.length; signature[at++] = extra.length; signature[at++] = knots.size();
			for (final float[] coordinatesOfSource : src) for (final float coordinate : coordinatesOfSource) signature[at++] = Float.floatToRawIntBits(coordinate);
			for (final float knot : knots) signature[at++] = Float.floatToRawIntBits(knot);
			// Each key adds a triple of inserted flag, interval and weight bits. Anchors carry
			// zero for both the interval and the weight.
			for (int i = 0; i < extra.length; i++) { signature[at++] = extra[i] ? 1 : 0; signature[at++] = intervals[i]; signature[at++] = Float.floatToRawIntBits(weights[i]); }
			return signature;
		}
	}
}
