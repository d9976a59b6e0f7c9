/*
 * Pushes a java.awt.Color into a running host application through reflection. The constructor
 * resolves every host class from one loader and checks that each comes from the given artifact,
 * whose digest must map to a reviewed version. It also caches the needed fields and methods and
 * checks their modifiers and return types. Each accept call first overwrites the value held by a
 * static kotlin Lazy. Then, if the application instance and its complete pack exist, it sets a
 * "baseColor" material color on every view's background panel and requests one repaint. The
 * version selects both the appearance settings class name and the accepted setColor overload.
 */
package dev.calnolix.adapter.ui;

import dev.calnolix.core.reflect.ReflectAccess;
import dev.calnolix.internal.ReviewedVersions;
import dev.calnolix.mapping.verification.HostArtifactDigest;
import dev.calnolix.mapping.verification.ReviewedHostArtifacts;

import java.awt.Color;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

/** Installed-runtime reflection for the v5 off-canvas color bridge. */
public final class OffCanvasBackgroundHostAccess implements Consumer<Color> {
	/**
	 * Static kotlin.Lazy field, read with a null receiver in accept; its cached value is replaced
	 * in place rather than recomputed.
	 */
	private final Field background;
	private final Method appInstance;
	private final Method completePack;
	private final Method allViews;
	private final Method appearance;
	private final Method backgroundPanel;
	private final Method meshRenderer;
	private final Method material;
	/**
	 * Host color constructor taking a java.awt.Color; it wraps each value before it is handed to
	 * setColor.
	 */
	private final Constructor<?> color;
	private final Method setColor;
	private final Method updateManager;
	private final Method repaintCanvas;

	/**
	 * Any contract mismatch fails here with IllegalArgumentException or a reflective exception, so
	 * accept never meets an unexpected type at call time.
	 */
	public OffCanvasBackgroundHostAccess(Path artifact, ClassLoader loader)
			throws IOException, ReflectiveOperationException {
		Objects.requireNonNull(loader, "loader");
		var fingerprint = HostArtifactDigest.cached(artifact);
		var version = ReviewedHostArtifacts.cubismVersionOf(fingerprint)
				.orElseThrow(() -> new IllegalArgumentException("Unreviewed off-canvas appearance artifact"));
		// Canonical path, because type compares it against each class's code source after
		// toRealPath.
		var source = artifact.toRealPath();
		var lockClass = type("com.live2d.cubism.view.gl.SGFramework.h$d", loader, source);
		background = lockClass.getDeclaredField("d");
		// Must be static since accept reads it with a null receiver, and must be a kotlin.Lazy for
		// updateCachedColor.
		if (!Modifier.isStatic(background.getModifiers())
				|| !background.getType().getName().equals("kotlin.Lazy")) {
			throw new IllegalArgumentException("Off-canvas lazy color contract changed");
		}
		ReflectAccess.open(background);
		var app = type("com.live2d.cubism.CEAppCtrl", loader, source);
		var pack = type("com.live2d.cubism.pack.CECompletePack", loader, source);
		var view = type("com.live2d.cubism.view.context.CEViewContext", loader, source);
		var settings = type(appearanceClass(version), loader, source);
		var panel = type("com.live2d.graphics3d.geometry.GSimpleMeshEntity", loader, source);
		var renderer = type("com.live2d.graphics3d.component.GMeshRenderer", loader, source);
		var rendererBase = type("com.live2d.graphics3d.component.AGRenderer", loader, source);
		var nativeMaterial = type("com.live2d.graphics3d.material.GMaterial", loader, source);
		var nativeColor = type("com.live2d.type.CColor", loader, source);
		var updates = type("com.live2d.cubism.CEUpdateManager", loader, source);
		// Static accessor invoked with a null receiver; accept treats a null result as no running
		// instance.
		appInstance = app.getMethod("access$get_instance$cp");
		completePack = app.getMethod("getCompletePack");
		allViews = pack.getMethod("getAllViewContext");
		appearance = view.getMethod("getAppearanceSetting");
		if (appearance.getReturnType() != settings) {
			throw new IllegalArgumentException("Off-canvas appearance settings contract changed");
		}
		backgroundPanel = settings.getMethod("f");
		meshRenderer = panel.getMethod("getMeshRenderer");
		material = rendererBase.getMethod("getMaterial");
		color = nativeColor.getConstructor(Color.class);
		// May be the two- or three-parameter overload; updateAppearance branches on the parameter
		// count.
		setColor = materialColorSetter(version, nativeMaterial, nativeColor);
		updateManager = pack.getMethod("getUpdateManager");
		repaintCanvas = updates.getMethod("repaintCanvas", boolean.class);
		// These checks ensure each chained invoke in updateAppearance receives the receiver type
		// it expects.
		if (backgroundPanel.getReturnType() != panel || meshRenderer.getReturnType() != renderer) {
			throw new IllegalArgumentException("Off-canvas background panel contract changed");
		}
	}

	@Override
	public void accept(Color value) {
		Objects.requireNonNull(value, "value");
		try {
			// Done first, so the new color is stored even when the early returns below skip the
			// views and the repaint.
			updateCachedColor(background.get(null), value);
			var app = appInstance.invoke(null);
			if (app == null) {
				return;
			}
			var pack = completePack.invoke(app);
			if (pack == null) {
				return;
			}
			// Assumes getAllViewContext returns a List; each element is the receiver for
			// getAppearanceSetting.
			for (var view : (List<?>) allViews.invoke(pack)) {
				updateAppearance(appearance.invoke(view), value);
			}
			// A single repaint after all views are updated, passing true.
			repaintCanvas.invoke(updateManager.invoke(pack), true);
		} catch (ReflectiveOperationException exception) {
			throw new IllegalStateException("Could not refresh the off-canvas background", exception);
		}
	}

	/**
	 * Keeps only public, non-static, void setColor methods taking (String, color) or (String,
	 * color, Integer). Zero matches or two matches both throw. The version is used only in the
	 * message.
	 */
	static Method materialColorSetter(String version, Class<?> material, Class<?> color)
			throws NoSuchMethodException {
		var matches = Arrays.stream(material.getMethods())
				.filter(method -> method.getName().equals("setColor"))
				.filter(method -> method.getReturnType() == void.class)
				.filter(method -> !Modifier.isStatic(method.getModifiers()))
				.filter(method -> Arrays.equals(method.getParameterTypes(), new Class<?>[] { String.class, color })
						|| Arrays.equals(method.getParameterTypes(), new Class<?>[] { String.class, color,
								Integer.class }))
				.toList();
		if (matches.size() != 1) {
			throw new NoSuchMethodException("Expected one off-canvas material setColor contract for " + version);
		}
		return matches.get(0);
	}

	void updateAppearance(Object settings, Color value) throws ReflectiveOperationException {
		var panel = backgroundPanel.invoke(settings);
		var renderer = meshRenderer.invoke(panel);
		var target = material.invoke(renderer);
		// A view whose renderer has no material is skipped without error.
		if (target != null) {
			if (setColor.getParameterCount() == 3) {
				// Null fills the Integer parameter of the three-argument overload.
				setColor.invoke(target, "baseColor", color.newInstance(value), null);
			} else {
				setColor.invoke(target, "baseColor", color.newInstance(value));
			}
		}
	}

	/**
	 * Accepts only a kotlin.SynchronizedLazyImpl whose _value field is a volatile Object; anything
	 * else throws before any write.
	 */
	static void updateCachedColor(Object lazy, Color value) throws ReflectiveOperationException {
		var type = lazy.getClass();
		if (!type.getName().equals("kotlin.SynchronizedLazyImpl")) {
			throw new IllegalArgumentException("Unexpected off-canvas color Lazy implementation");
		}
		var lock = type.getDeclaredField("lock");
		var cached = type.getDeclaredField("_value");
		if (cached.getType() != Object.class || !Modifier.isVolatile(cached.getModifiers())) {
			throw new IllegalArgumentException("Off-canvas color Lazy storage contract changed");
		}
		ReflectAccess.open(lock);
		ReflectAccess.open(cached);
		var getValue = ReflectAccess.open(type.getMethod("getValue"));
		// Holding the Lazy's own lock means getValue's initialization and the overwrite cannot
		// interleave with another thread. Forcing getValue first means the initializer has already
		// run and cannot later replace the written color.
		synchronized (lock.get(lazy)) {
			if (!(getValue.invoke(lazy) instanceof Color)) {
				throw new IllegalArgumentException("Off-canvas Lazy did not resolve to a color");
			}
			cached.set(lazy, value);
		}
	}

	/**
	 * Loads without initializing the class. It rejects a class defined by another loader, one with
	 * no code source, or one whose real code-source path differs from artifact. For example, a
	 * class found through a parent loader fails the loader check.
	 */
	private static Class<?> type(String name, ClassLoader loader, Path artifact)
			throws ReflectiveOperationException, IOException {
		var result = Class.forName(name, false, loader);
		try {
			if (result.getClassLoader() != loader
					|| result.getProtectionDomain().getCodeSource() == null
					|| !Path.of(result.getProtectionDomain().getCodeSource().getLocation().toURI())
							.toRealPath().equals(artifact)) {
				throw new IllegalArgumentException("Off-canvas host source mismatch: " + name);
			}
		} catch (URISyntaxException exception) {
			throw new IllegalArgumentException("Invalid off-canvas host source", exception);
		}
		return result;
	}

	/**
	 * Maps each set of reviewed versions to a short class-name stem; appearanceClass adds the
	 * package and "$a".
	 */
	private static final Map<Set<String>, String> APPEARANCE_CLASSES = Map.ofEntries(
			Map.entry(ReviewedVersions.between("5.0.00", "5.0.06"), "bG"),
			Map.entry(ReviewedVersions.between("5.1.00", "5.1.03"), "bJ"),
			Map.entry(ReviewedVersions.between("5.2.00", "5.2.02"), "bO"),
			Map.entry(ReviewedVersions.between("5.2.03", "5.3.02"), "bR"),
			Map.entry(ReviewedVersions.between("5.3.03", "5.3.03"), "bS"),
			Map.entry(ReviewedVersions.between("5.3.04", "5.3.04"), "bT"));

	/**
	 * Takes the first entry whose version set contains the version. For a version in the set keyed
	 * to "bJ", the result is the context package name followed by "bJ$a". A version in no set
	 * throws.
	 */
	private static String appearanceClass(String version) {
		var owner = APPEARANCE_CLASSES.entrySet().stream()
				.filter(entry -> entry.getKey().contains(version))
				.map(Map.Entry::getValue)
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Unsupported off-canvas appearance version"));
		return "com.live2d.cubism.view.context." + owner + "$a";
	}
}
