/*
 * Routes key-point menus through their own handler slot, apart from the object-menu bridge, so a
 * session can serve one without the other. The parameter row goes to the handler untouched and no
 * location is parsed, so only the handler itself can fail. A null result or a non-fatal failure
 * shows the host's menu as built.
 */
package dev.calnolix.ui.context;

import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.runtime.log.RuntimeDiagnostics;
import dev.calnolix.sdk.plugin.Registration;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/// Where the menu the editor opens on a parameter's key point meets the active host session.
///
/// The woven host code calls [#augment(Object, Object)] with the menu it built and the parameter
/// row it was opened on, and shows whatever menu comes back. With no session installed, or when the
/// session's handler fails, the host's own menu is shown unchanged.
public final class NativeParameterPointContextMenuBridge {
    private static final String DIAGNOSTIC = "ui.parameter-point-menu";
    /**
     * A slot separate from the object-menu bridge's; installing here leaves that one alone.
     */
    private static final AtomicReference<Handler> HANDLER = new AtomicReference<>();

    private NativeParameterPointContextMenuBridge() {
    }

    /** Adds a session's entries to a parameter key-point menu. */
    @FunctionalInterface
    public interface Handler {
        /**
         * @return the menu to show: the same menu, augmented in place, or a replacement
         */
        Object augment(Object menu, Object parameterRow);
    }

    /**
     * Makes the handler the one the editor's key-point menus go through.
     *
     * @return registration that removes it again, unless another handler replaced it since
     */
    public static Registration install(Handler handler) {
        Objects.requireNonNull(handler, "handler");
        HANDLER.set(handler);
        // The slot is cleared only while it still holds this handler, so a later install survives
        // the closing of an earlier registration.
        return () -> HANDLER.compareAndSet(handler, null);
    }

    /** Entry point for woven host code; never throws. */
    public static Object augment(Object menu, Object parameterRow) {
        // Read once, so the handler checked for null is the handler that is called.
        Handler handler = HANDLER.get();
        if (handler == null || menu == null) {
            return menu;
        }
        try {
            Object augmented = handler.augment(menu, parameterRow);
            // A handler that returns null means the host's menu is kept, not that no menu is
            // shown.
            return augmented == null ? menu : augmented;
        } catch (Throwable failure) {
            // Fatal failures escape; other failures are logged and the menu passes through.
            FatalErrors.rethrowIfFatal(failure);
            RuntimeDiagnostics.error(DIAGNOSTIC, "Parameter key-point menu kept unchanged", failure);
            return menu;
        }
    }
}
