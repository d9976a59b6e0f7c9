/*
 * Shows plugin notices as labels in the editor's status bar, using only verified host members.
 * show() hands placement to the EDT, where place() either creates, names and adds a label, or
 * retitles the one already shown under the same owner-and-id key. Each placement is recorded with
 * a serial that grows by one per key. Removal, by the message timer or by closing the
 * registration, passes the serial it was given, and remove() acts only while that serial is still
 * the recorded one. The shown map is the only shared state and is read and written inside EDT
 * tasks.
 */
package dev.calnolix.adapter.cubism;

import dev.calnolix.mapping.verification.UiStatusBarAliases;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.ui.StatusNotification;
import dev.calnolix.ui.host.EdtDispatch;
import dev.calnolix.ui.panel.NativeComponentTree;

import java.awt.Component;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Timer;

/**
 * The editor's status bar over the verified status-bar members. The bar is the container in the
 * main window's content that holds the editor's memory viewer; each notice is one host label in
 * it, named after its owner and id. A newer notice of the same owner and id takes over the label,
 * and closing an older one's registration then leaves it alone. A message is taken off after
 * {@value #MESSAGE_MILLIS} ms; a compact metric stays until it is replaced or closed. Host calls run
 * on the EDT.
 */
public final class VerifiedStatusToolbarAdapter implements StatusToolbarAdapter {
    /** The status-bar members of the slice; its canvas-hint members are not read here. */
    public static final Set<String> ALIASES = UiStatusBarAliases.ALL.stream()
            .filter(alias -> alias.startsWith("cubism.ui-status-bar."))
            .collect(Collectors.toUnmodifiableSet());
    /**
     * Display time of a MESSAGE notice, used by a one-shot Swing timer.
     */
    private static final int MESSAGE_MILLIS = 8_000;

    private final VerifiedMemberResolver resolver;
    /** The label shown for each owner and id, touched on the EDT only. */
    private final Map<String, Shown> shown = new HashMap<>();

    /**
     * The bar is kept with the label so removal reaches the container the label was added to. The
     * serial counts placements under one key.
     */
    private record Shown(Object bar, Object label, long serial) {
    }

    public VerifiedStatusToolbarAdapter(VerifiedMemberResolver resolver) {
        this.resolver = Objects.requireNonNull(resolver, "resolver");
    }

    @Override
    public boolean available() {
        return true;
    }

    /**
     * @throws IllegalStateException when the editor's main window or its status bar is not there
     */
    @Override
    public Registration show(String ownerId, StatusNotification notification) {
        Objects.requireNonNull(ownerId, "ownerId");
        Objects.requireNonNull(notification, "notification");
        // The key is the owner and notice id joined with a colon, so owner a with id sync gives
        // a:sync. The key is also the label's component name.
        String key = ownerId + ":" + notification.id();
        long serial = EdtDispatch.call("status bar notice", () -> {
            long placed = place(key, ownerId, notification);
            if (notification.presentation() == StatusNotification.Presentation.MESSAGE) {
                // A Swing timer fires on the EDT and removes only the placement it was started
                // for. If the same key is shown again within the delay, the serial has moved on
                // and the newer label stays.
                Timer timer = new Timer(MESSAGE_MILLIS, event -> remove(key, placed));
                timer.setRepeats(false);
                timer.start();
            }
            return placed;
        });
        // The registration closes over this call's serial, so closing it after a newer notice of
        // the same key took over leaves the label alone. The removal is queued, not awaited.
        return () -> EdtDispatch.runEventually("status bar notice removal", () -> remove(key, serial));
    }

    private long place(String key, String ownerId, StatusNotification notification) {
        Shown previous = shown.get(key);
        Object label;
        Object bar;
        // First notice for the key: the status bar is looked up only now, and the new label is
        // named with the key and added to it.
        if (previous == null) {
            bar = statusBar();
            label = resolver.construct(UiStatusBarAliases.LABEL_CREATE, notification.message());
            resolver.invoke(UiStatusBarAliases.WIDGET_SET_NAME, label, key);
            resolver.invoke(UiStatusBarAliases.CONTAINER_ADD, bar, label);
        } else {
            bar = previous.bar();
            label = previous.label();
            // A reused label's text is set only when the message differs from what the label
            // shows.
            if (!notification.message().equals(resolver.invoke(UiStatusBarAliases.LABEL_TEXT, label))) {
                resolver.invoke(UiStatusBarAliases.LABEL_SET_TEXT, label, notification.message());
            }
        }
        // Tooltip, revalidate and repaint are applied on every placement, new or reused, so a
        // changed severity shows at once.
        resolver.invoke(UiStatusBarAliases.WIDGET_SET_TOOLTIP, label, notification.severity() + " · " + ownerId);
        resolver.invoke(UiStatusBarAliases.WIDGET_REVALIDATE, label);
        resolver.invoke(UiStatusBarAliases.WIDGET_REPAINT, label);
        // For example, the first placement under a key gets serial 1 and a second show gets 2; a
        // timer or registration still holding 1 then finds the serial moved on and does nothing.
        long serial = previous == null ? 1 : previous.serial() + 1;
        shown.put(key, new Shown(bar, label, serial));
        return serial;
    }

    private void remove(String key, long serial) {
        Shown current = shown.get(key);
        // A missing entry or an older serial means the label was already removed or taken over, so
        // nothing is done.
        if (current == null || current.serial() != serial) {
            return;
        }
        // The entry is dropped before the host removal call, so if that call fails the key is
        // still free for a fresh label.
        shown.remove(key);
        resolver.invoke(UiStatusBarAliases.CONTAINER_REMOVE, current.bar(), current.label());
    }

    /** The status container of the main window's content: the one holding the memory viewer. */
    private Object statusBar() {
        Object app = resolver.invokeStatic(UiStatusBarAliases.APP_CONTROLLER_INSTANCE);
        Object controller = resolver.invoke(UiStatusBarAliases.APP_CONTROLLER_MAIN_FRAME, app);
        Object frame = controller == null ? null
                : resolver.invoke(UiStatusBarAliases.MAIN_FRAME_CONTROLLER_FRAME, controller);
        // A null controller leaves frame null, and the instance check rejects it together with any
        // other non-frame object.
        if (!resolver.isInstance(UiStatusBarAliases.FRAME_CLASS, frame)) {
            throw new IllegalStateException("the editor main window is not open");
        }
        Object content = resolver.invoke(UiStatusBarAliases.FRAME_CONTENT_PANE, frame);
        // The bar is the first container, in NativeComponentTree.flatten order, that has a memory
        // viewer among its direct children.
        for (Component component : NativeComponentTree.flatten((Component) content)) {
            if (resolver.isInstance(UiStatusBarAliases.CONTAINER_CLASS, component)
                    && children(component).stream()
                            .anyMatch(child -> resolver.isInstance(UiStatusBarAliases.MEMORY_VIEWER_CLASS, child))) {
                return component;
            }
        }
        throw new IllegalStateException("the editor main window has no status bar");
    }

    private List<?> children(Object container) {
        Object children = resolver.invoke(UiStatusBarAliases.CONTAINER_CHILDREN, container);
        // The host children member may return an array or a List; anything else counts as no
        // children.
        if (children instanceof Object[] array) {
            return Arrays.asList(array);
        }
        return children instanceof List<?> list ? list : List.of();
    }
}
