/*
 * Writes a document as the main XML entry of an archive by serializing it straight into the stream
 * the archive hands to a callback. Host writer classes are bound reflectively once per class and
 * cached. archive returns false when streaming does not apply, leaving the caller to write some
 * other way, but once a write is attempted it either succeeds or throws, and the document is
 * released in every such case.
 */
package dev.calnolix.adapter.cubism.interpolation;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

public final class NativeXmlStreamingBridge {
	/**
	 * Read without locking; volatile makes a change through enabled visible to other threads.
	 */
	private static volatile boolean enabled;
	private static final AtomicLong ARCHIVES = new AtomicLong();

	public static long streamedArchives() {
		return ARCHIVES.get();
	}

	/**
	 * A writer class whose binding throws an Exception or LinkageError is cached as empty, so
	 * archive returns false for it from then on.
	 */
	private static final ClassValue<Optional<Binding>> BINDINGS =
			new ClassValue<>() {
				@Override
				protected Optional<Binding> computeValue(Class<?> writer) {
					try {
						return Optional.of(new Binding(writer));
					} catch (Exception | LinkageError refused) {
						return Optional.empty();
					}
				}
			};

	private NativeXmlStreamingBridge() {}

	public static void enabled(boolean value) {
		enabled = value;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static boolean archive(Object writer, Object document, Object compression) {
		if (!enabled
				|| writer == null
				|| document == null
				|| compression == null
				|| !DerivedCacheSerializationBridge.mayStream(document)) return false;
		Optional<Binding> binding = BINDINGS.get(writer.getClass());
		if (binding.isEmpty()) return false;
		try {
			binding.get().write(writer, document, compression);
			ARCHIVES.incrementAndGet();
			return true;
		} catch (InvocationTargetException failure) {
			// Reports the exception the host method itself threw rather than the reflection
			// wrapper.
			throw new IllegalStateException("Native streaming archive failed", failure.getCause());
		} catch (ReflectiveOperationException failure) {
			throw new IllegalStateException("Native streaming archive failed", failure);
		} finally {
			// Runs after every write attempt; the early returns above never reach it.
			DerivedCacheSerializationBridge.releaseDocument();
		}
	}

	/**
	 * Reflective members of the host writer, its archive writer, the JDOM output classes and the
	 * Kotlin function type, all resolved through the writer's class loader without initialization.
	 */
	private static final class Binding {
		final Method fileWriter, addEntry, output, setFormat, pretty, indent;
		final Constructor<?> outputter;
		final Class<?> function, documentType, compressionType;
		final Object unit;
		final String mainTag;

		Binding(Class<?> writer) throws Exception {
			if (!writer.getName().equals("com.live2d.serialize.XmlWriter"))
				throw new IllegalArgumentException("writer");
			Path artifact =
					Path.of(writer.getProtectionDomain().getCodeSource().getLocation().toURI())
							.toRealPath();
			NativeMeshInterpolationBridge.requireAdmittedHostArtifact(artifact);
			ClassLoader loader = writer.getClassLoader();
			function = Class.forName("kotlin.jvm.functions.Function2", false, loader);
			documentType = Class.forName("org.jdom.Document", false, loader);
			compressionType = Class.forName("com.live2d.serialize.CompressOption", false, loader);
			Class<?> archive = Class.forName("com.live2d.serialize.archiver.ArchiveWriter", false, loader);
			// The archive writer class must share the writer's loader and code location.
			if (archive.getClassLoader() != loader
					|| !Path.of(archive.getProtectionDomain().getCodeSource().getLocation().toURI())
							.toRealPath()
							.equals(artifact))
				throw new IllegalArgumentException("archive identity");
			fileWriter = writer.getMethod("getFileWriter");
			addEntry =
					archive.getMethod("addFileEntry", String.class, String.class, compressionType, function);
			Class<?> format = Class.forName("org.jdom.output.Format", false, loader);
			Class<?> xml = Class.forName("org.jdom.output.XMLOutputter", false, loader);
			outputter = xml.getConstructor();
			pretty = format.getMethod("getPrettyFormat");
			indent = format.getMethod("setIndent", String.class);
			setFormat = xml.getMethod("setFormat", format);
			output = xml.getMethod("output", documentType, OutputStream.class);
			Class<?> archiveFormat = Class.forName("com.live2d.serialize.archiver.ArchiveFormat", false, loader);
			// The entry tag is read from the format singleton once at bind time and reused for
			// every write.
			mainTag = (String) archiveFormat.getMethod("getTAG_MAIN_XML")
					.invoke(archiveFormat.getField("INSTANCE").get(null));
			// Kotlin Unit singleton, returned as the callback's result.
			unit = Class.forName("kotlin.Unit", false, loader).getField("INSTANCE").get(null);
		}

		void write(Object writer, Object document, Object compression)
				throws ReflectiveOperationException {
			// Payloads must be instances of the types bound from the writer's own loader.
			if (!documentType.isInstance(document) || !compressionType.isInstance(compression))
				throw new IllegalArgumentException("native payload types");
			// The archive calls this Function2 with a string and an output stream; the document is
			// serialized into that stream.
			Object callback =
					Proxy.newProxyInstance(
							function.getClassLoader(),
							new Class<?>[] {function},
							(proxy, method, args) -> {
								if (method.getName().equals("invoke") && args != null && args.length == 2) {
									if (!(args[0] instanceof String)
											|| !(args[1] instanceof OutputStream stream))
										throw new IllegalArgumentException("archive callback");
									// A fresh outputter per call, using the pretty format with its
									// indent set to the empty string.
									Object xml = outputter.newInstance();
									Object format = pretty.invoke(null);
									indent.invoke(format, "");
									setFormat.invoke(xml, format);
									// The 64 KiB buffer is flushed but not closed, so the
									// archive's stream stays open for the archive writer.
									BufferedOutputStream buffered = new BufferedOutputStream(stream, 65_536);
									try {
										output.invoke(xml, document, buffered);
										buffered.flush();
									} catch (InvocationTargetException failure) {
										// Rethrows the host's own exception; being checked and
										// undeclared by Function2, it reaches the caller wrapped
										// in UndeclaredThrowableException.
										throw failure.getCause();
									}
									return unit;
								}
								// Object methods invoked on the proxy itself
								switch (method.getName()) {
									case "toString":
										return "NativeXmlStreamingCallback";
									case "hashCode":
										return System.identityHashCode(proxy);
									case "equals":
										return proxy == args[0];
									default:
										throw new UnsupportedOperationException(method.getName());
								}
							});
			// Registers the main.xml entry; its content comes from the callback whenever the
			// archive invokes it.
			addEntry.invoke(fileWriter.invoke(writer), "main.xml", mainTag, compression, callback);
		}
	}
}
