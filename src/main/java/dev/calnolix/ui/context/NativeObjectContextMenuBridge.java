/*
 * Keeps at most one handler for the whole process in a static atomic slot and sends every
 * host-built object menu through it. install puts a handler in the slot. The registration it
 * returns clears the slot only while the slot still holds that same handler, so closing an old
 * registration cannot remove a newer one. augment reads the slot once and turns the location
 * string into a ContextMenuRegistry.Location by enum name. It falls back to the host's menu when
 * the handler returns null or fails with anything that is not fatal.
 */
package dev.calnolix.ui.context;

import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.runtime.log.RuntimeDiagnostics;
import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.ui.context.ContextMenuRegistry;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/// Where the editor's object context menus, as they are built, meet the active host session.
///
/// The woven host code calls [#augment(Object, String, Object)] with the menu it built, the list
/// the menu belongs to and the object it was opened on, and shows whatever menu comes back. With no
/// session installed, or when the session's handler fails, the host's own menu is shown unchanged.
public final class NativeObjectContextMenuBridge {
    private static final String DIAGNOSTIC = "ui.context-menu";
    /**
     * Shared by all threads. The registration's compare-and-set matches by reference, so it
     * succeeds only for the exact handler instance that was installed.
     */
    private static final AtomicReference<Handler> HANDLER = new AtomicReference<>();

    private NativeObjectContextMenuBridge() {
    }

    /** Adds a session's entries to a menu the editor built. */
    @FunctionalInterface
    public interface Handler {
        /**
         * @return the menu to show: the same menu, augmented in place, or a replacement
         */
        Object augment(Object menu, ContextMenuRegistry.Location location, Object source);
    }

    /**
     * Makes the handler the one the editor's menus go through.
     *
     * @return registration that removes it again, unless another handler replaced it since
     */
    public static Registration install(Handler handler) {
        Objects.requireNonNull(handler, "handler");
        HANDLER.set(handler);
        // Example: install(a) and then install(b). Closing a's registration finds b in the slot,
        // the compare fails, and b stays installed.
        return () -> HANDLER.compareAndSet(handler, null);
    }

    /** Entry point for woven host code; never throws. */
    public static Object augment(Object menu, String location, Object source) {
        // The slot is read once, so a concurrent install or removal cannot swap the handler
        // between the null check and the call.
        Handler handler = HANDLER.get();
        if (handler == null || menu == null) {
            return menu;
        }
        try {
            // valueOf throws IllegalArgumentException for a string that names no Location, and
            // NullPointerException for null. Both land in the catch below, so an unknown location
            // leaves the menu unchanged.
            Object augmented = handler.augment(menu, ContextMenuRegistry.Location.valueOf(location), source);
            return augmented == null ? menu : augmented;
        } catch (Throwable failure) {
            // Fatal failures escape. Everything else is logged with the location and swallowed.
            FatalErrors.rethrowIfFatal(failure);
            RuntimeDiagnostics.error(DIAGNOSTIC, "Context menu " + location + " kept unchanged", failure);
            return menu;
        }
    }
}
