/*
 * Registers ShaderUniformTransformer and turns on NativeShaderUniformBridge, allowing one
 * installation at a time. install returns null when another installation holds ownership, when
 * GShader is already loaded because the transformer only patches a first definition, or when
 * registration fails, and in each of these paths it releases ownership. The returned Installation
 * undoes the registration on close.
 */
package dev.calnolix.adapter.cubism.shader;

import java.lang.instrument.Instrumentation;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class VerifiedShaderUniformInstaller {

	private static final AtomicBoolean OWNED = new AtomicBoolean();

	private VerifiedShaderUniformInstaller() {
	}

	public static final class Installation implements AutoCloseable {
		private final Instrumentation instrumentation;
		private final ShaderUniformTransformer transformer;
		private final AtomicBoolean closed = new AtomicBoolean();

		Installation(
			final Instrumentation instrumentation,
			final ShaderUniformTransformer transformer
		) {
			this.instrumentation = instrumentation;
			this.transformer = transformer;
		}

		public boolean patched() {
			return transformer.patched();
		}

		@Override
		public void close() {
			// Only the first close acts; later calls return at once.
			if (!closed.compareAndSet(false, true)) {
				return;
			}
			// Disabling first makes already patched shaders fall back to the real query even
			// though their bytecode stays rewritten.
			NativeShaderUniformBridge.enabled(false);
			try {
				instrumentation.removeTransformer(transformer);
			} catch (final RuntimeException ignored) {
			} finally {
				OWNED.set(false);
			}
		}
	}

	public static Installation install(
		final Instrumentation instrumentation,
		final Consumer<String> diagnostic
	) {
		Objects.requireNonNull(instrumentation);
		Objects.requireNonNull(diagnostic);
		if (!OWNED.compareAndSet(false, true)) {
			return null;
		}

		final ShaderUniformTransformer transformer = new ShaderUniformTransformer(diagnostic);
		var registered = false;
		try {
			final String name = ShaderUniformTransformer.OWNER.replace('/', '.');
			for (final Class<?> loaded : instrumentation.getAllLoadedClasses()) {
				if (loaded.getName().equals(name)) {
					// An already loaded class could never be patched by a transformer added
					// without retransformation.
					OWNED.set(false);
					return null;
				}
			}
			instrumentation.addTransformer(transformer, false);
			registered = true;
			NativeShaderUniformBridge.enabled(true);
			return new Installation(instrumentation, transformer);
		} catch (final RuntimeException | LinkageError failure) {
			if (registered) {
				try {
					instrumentation.removeTransformer(transformer);
				} catch (final RuntimeException ignored) {
				}
			}
			NativeShaderUniformBridge.enabled(false);
			OWNED.set(false);
			return null;
		}
	}
}
