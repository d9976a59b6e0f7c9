/*
 * Caches uniform locations per shader object so a patched draw method can avoid repeated
 * glGetUniformLocation calls. lookup reaches the GL object, its context and the shader by
 * reflection, using methods resolved once per class. It serves the cache only when that context is
 * created and current with a nonzero handle, and the shader reports the same program and a
 * non-empty uniform map; otherwise it calls the real query. Entries are weakly keyed by shader and
 * dropped by invalidate or invalidateAll, and the counters record hits, real queries and
 * invalidations.
 */
package dev.calnolix.adapter.cubism.shader;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class NativeShaderUniformBridge {

	private static volatile boolean enabled;
	private static volatile boolean patched;
	/**
	 * Keyed weakly by shader object, so a collected shader drops its entry; every access holds
	 * this map's own monitor because WeakHashMap is not synchronized.
	 */
	private static final WeakHashMap<Object, State> CACHE = new WeakHashMap<>();
	private static final AtomicLong HITS = new AtomicLong();
	private static final AtomicLong QUERIES = new AtomicLong();
	private static final AtomicLong INVALIDATIONS = new AtomicLong();

	/**
	 * When the map already holds 1024 entries and a new state must be stored, the whole map is
	 * cleared first rather than evicting one entry.
	 */
	static final int MAX_SHADERS = 1024;
	/**
	 * Per-shader cap: once a state holds 4096 names, further misses still return the real location
	 * but are not cached.
	 */
	static final int MAX_NAMES = 4096;

	private NativeShaderUniformBridge() {
	}

	public static void enabled(final boolean value) {
		enabled = value;
	}

	public static boolean enabled() {
		return enabled;
	}

	public static boolean patched() {
		return patched;
	}

	public static long hits() {
		return HITS.get();
	}

	public static long queries() {
		return QUERIES.get();
	}

	public static long invalidations() {
		return INVALIDATIONS.get();
	}

	static void patched(final boolean value) {
		patched = value;
	}

	public static int lookup(final Object gl, final int program, final String name, final Object shader) {
		// A disabled bridge, a non-positive program or a null name skips the cache but still
		// counts as a query through original.
		if (!enabled || program <= 0 || name == null) {
			return original(gl, program, name);
		}
		Object context = null;
		long handle = 0;
		boolean eligible = false;
		try {
			context = invoke(GL.get(gl.getClass())[1], gl);
			if (context != null) {
				final Method[] api = CONTEXT.get(context.getClass());
				handle = ((Number)invoke(api[0], context)).longValue();
				final Method[] shaderApi = SHADER.get(shader.getClass());
				// getCurrent is invoked with a null receiver, so it is called as a static method,
				// and the cache is used only when it returns this very context object.
				eligible = handle != 0
					&& Boolean.TRUE.equals(invoke(api[1], context))
					&& invoke(api[2], null) == context
					&& ((Number)invoke(shaderApi[0], shader)).intValue() == program
					&& invoke(shaderApi[1], shader) instanceof final Map<?, ?> uniforms
					&& !uniforms.isEmpty();
			}
		} catch (final IllegalStateException ignored) {
			// Unsupported context or shader shape: fall back to the uncached query.
		}
		if (!eligible) {
			return original(gl, program, name);
		}

		State state;
		synchronized (CACHE) {
			state = CACHE.get(shader);
			// A state built for another context object, handle or program is stale, and replacing
			// it discards every name cached under the old one.
			if (state == null || !state.same(context, handle, program)) {
				if (CACHE.size() >= MAX_SHADERS) {
					CACHE.clear();
				}
				state = new State(context, handle, program);
				CACHE.put(shader, state);
			}
			final Integer location = state.locations.get(name);
			if (location != null) {
				HITS.incrementAndGet();
				return location;
			}
		}
		// The real query runs outside the lock, so another thread may invalidate or replace the
		// state meanwhile; the identity check below keeps the result out of a discarded state.
		final int location = original(gl, program, name);
		synchronized (CACHE) {
			if (CACHE.get(shader) == state) {
				if (state.locations.size() < MAX_NAMES) {
					state.locations.put(name, location);
				}
			}
		}
		return location;
	}

	public static void invalidate(final Object shader) {
		synchronized (CACHE) {
			CACHE.remove(shader);
		}
		INVALIDATIONS.incrementAndGet();
	}

	public static void invalidateAll() {
		synchronized (CACHE) {
			CACHE.clear();
		}
		INVALIDATIONS.incrementAndGet();
	}

	private static final class State {
		private final WeakReference<Object> context;
		private final long handle;
		private final int program;
		private final Map<String, Integer> locations = new HashMap<>();

		State(final Object context, final long handle, final int program) {
			this.context = new WeakReference<>(context);
			this.handle = handle;
			this.program = program;
		}

		boolean same(final Object value, final long target, final int id) {
			return context.get() == value && handle == target && program == id;
		}
	}

	private static Method method(final Class<?> type, final String name, final Class<?>... parameters) {
		try {
			return type.getMethod(name, parameters);
		} catch (final ReflectiveOperationException failure) {
			throw new IllegalStateException(failure);
		}
	}

	private static final ClassValue<Method[]> GL = new ClassValue<>() {
		@Override
		protected Method[] computeValue(final Class<?> type) {
			return new Method[]{
				method(type, "glGetUniformLocation", int.class, String.class),
				method(type, "getContext")
			};
		}
	};
	private static final ClassValue<Method[]> CONTEXT = new ClassValue<>() {
		@Override
		protected Method[] computeValue(final Class<?> type) {
			return new Method[]{method(type, "getHandle"), method(type, "isCreated"), method(type, "getCurrent")};
		}
	};
	private static final ClassValue<Method[]> SHADER = new ClassValue<>() {
		@Override
		protected Method[] computeValue(final Class<?> type) {
			return new Method[]{method(type, "getGlProgramID"), method(type, "getUniformMap")};
		}
	};

	/**
	 * Unwraps InvocationTargetException so the target's own runtime exceptions and errors
	 * propagate unchanged; checked causes and reflection failures become IllegalStateException,
	 * which lookup's eligibility block treats as an unsupported shape.
	 */
	private static Object invoke(final Method method, final Object receiver, final Object... arguments) {
		try {
			return method.invoke(receiver, arguments);
		} catch (final InvocationTargetException failure) {
			if (failure.getCause() instanceof final RuntimeException runtime) {
				throw runtime;
			}
			if (failure.getCause() instanceof final Error error) {
				throw error;
			}
			throw new IllegalStateException(failure.getCause());
		} catch (final ReflectiveOperationException failure) {
			throw new IllegalStateException(failure);
		}
	}

	private static int original(final Object gl, final int program, final String name) {
		QUERIES.incrementAndGet();
		return (Integer)invoke(GL.get(gl.getClass())[0], gl, program, name);
	}
}
