/*
 * Turns an editor icon reference into a Swing icon by asking the host resolver at the display
 * scale sampled for this call. Any non-fatal failure becomes an empty result after a warning, so
 * callers only branch on presence. This includes a resolver that returns null instead of an
 * Optional. The lock placeholder is answered by resolving the real lock icon and keeping only its
 * size. The instance method and resolveForPresentation both route into the static resolve.
 */
package dev.calnolix.ui.resource;

import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.runtime.log.RuntimeDiagnostics;
import dev.calnolix.sdk.ui.resource.CubismIcon;
import dev.calnolix.sdk.ui.resource.UiIconRef;
import dev.calnolix.sdk.ui.resource.UiResourceService;

import java.awt.Component;
import java.awt.Graphics;
import java.util.Objects;
import java.util.Optional;

import javax.swing.Icon;

/**
 * Resolves editor icons through the host at the display's current scale variant. The blank
 * {@link CubismIcon#LOCK_PLACEHOLDER} has no host icon of its own: it is drawn as empty space the
 * size of the lock icon, so rows with and without a lock line up.
 */
public final class RuntimeUiResourceService implements UiResourceService {
    /**
     * Channel every resolution warning is logged under.
     */
    private static final String DIAGNOSTIC = "ui.resources";

    private final NativeIconResolver resolver;

    public RuntimeUiResourceService(NativeIconResolver resolver) {
        this.resolver = Objects.requireNonNull(resolver, "resolver");
    }

    /** The host icon for the reference, empty when the host cannot provide it. */
    public Optional<Icon> resolve(UiIconRef icon, boolean disabled) {
        return resolve(resolver, icon, disabled);
    }

    /**
     * The icon a framework window shows for the reference: resolved through a runtime resource
     * service, and empty for any other service, which then shows its text fallback.
     */
    public static Optional<Icon> resolveForPresentation(
            UiResourceService resources, UiIconRef icon, boolean disabled) {
        Objects.requireNonNull(icon, "icon");
        // Only a runtime service that reports itself available is asked. Any other service, or an
        // unavailable one, yields empty, so the window falls back to its text.
        if (resources instanceof RuntimeUiResourceService runtime && runtime.isAvailable()) {
            return runtime.resolve(icon, disabled);
        }
        return Optional.empty();
    }

    /** Resolves through the given host resolver at the sampled scale; failures resolve to empty. */
    public static Optional<Icon> resolve(NativeIconResolver resolver, UiIconRef icon, boolean disabled) {
        Objects.requireNonNull(resolver, "resolver");
        Objects.requireNonNull(icon, "icon");
        // Sampled once per call, so a normal lookup and the placeholder's lock lookup both use the
        // same scale.
        int scale = DisplayScaleSampler.samplePercent();
        try {
            if (icon.icon() == CubismIcon.LOCK_PLACEHOLDER) {
                return resolver.resolve(new UiIconRef(CubismIcon.LOCK), disabled, scale)
                        .map(lock -> new BlankIcon(lock.getIconWidth(), lock.getIconHeight()));
            }
            // A resolver that returns null rather than an Optional throws here. The catch below
            // then turns it into empty.
            return Objects.requireNonNull(resolver.resolve(icon, disabled, scale), "resolved icon");
        } catch (RuntimeException failure) {
            // Fatal errors escape; everything else is logged and swallowed.
            FatalErrors.rethrowIfFatal(failure);
            RuntimeDiagnostics.warn(DIAGNOSTIC, "Icon " + icon.icon() + " could not be resolved: " + failure);
            return Optional.empty();
        }
    }

    /**
     * Paints nothing; only its width and height matter, so layout reserves the lock's space.
     */
    private record BlankIcon(int width, int height) implements Icon {
        @Override
        public void paintIcon(Component component, Graphics graphics, int x, int y) {
        }

        @Override
        public int getIconWidth() {
            return width;
        }

        @Override
        public int getIconHeight() {
            return height;
        }
    }
}
