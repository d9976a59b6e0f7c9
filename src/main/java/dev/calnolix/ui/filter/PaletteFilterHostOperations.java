/*
 * Places plugin buttons on the parameter palette's toolbar and removes them again. A
 * VerifiedMemberResolver must be bound first, and a NativeIconResolver may be. addToolbarButton
 * resolves the icon on the calling thread, then hops to the EDT. There it walks the editor model
 * to the palette's component, takes its first toolbar the runtime did not create, and inserts a
 * runtime-owned JButton tagged with its order and anchor. Every placed button is kept in a list
 * guarded by that list's own monitor, so close can remove them all. Each removal runs on the EDT
 * through EdtDispatch.runEventually.
 */
package dev.calnolix.ui.filter;

import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.ui.host.EdtDispatch;
import dev.calnolix.ui.panel.NativeComponentTree;
import dev.calnolix.ui.resource.NativeIconResolver;
import dev.calnolix.ui.resource.RuntimeUiResourceService;
import dev.calnolix.ui.toolbar.EditorUiPluginResourceRegistry;
import dev.calnolix.ui.toolbar.PaletteToolbarButton;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;

/// The editor palettes as plugin toolbars and filters reach them.
///
/// Only the parameter palette is reachable: it is found through the verified editor-model members
/// bound with [#bindParameterRowsResolver], and plugin buttons go into the first toolbar of its
/// view. Buttons are ordered among themselves by contribution order, at the start of the toolbar
/// for the `start` anchor and at its end otherwise. All Swing work runs on the EDT.
public class PaletteFilterHostOperations implements AutoCloseable {
    /**
     * The only paletteId that addToolbarButton accepts.
     */
    public static final String PARAMETER_PALETTE = "parameter";
    private static final String START_ANCHOR = "start";
    /**
     * The ORDER and AT_START client properties mark a button as a plugin button. insertionIndex
     * relies on them to tell plugin buttons from host components, which never carry them.
     */
    private static final String ORDER = "calnolix.paletteToolbar.order";
    private static final String AT_START = "calnolix.paletteToolbar.start";

    private final EditorUiPluginResourceRegistry resources;
    /**
     * Buttons are added on the EDT but copied by close from any thread, so every access locks the
     * list itself.
     */
    private final List<JButton> buttons = new ArrayList<>();
    /**
     * The resolvers and the closed flag are written from any thread and read without a lock, hence
     * volatile.
     */
    private volatile NativeIconResolver nativeIcons;
    private volatile VerifiedMemberResolver parameterRows;
    private volatile boolean closed;

    public PaletteFilterHostOperations(EditorUiPluginResourceRegistry resources) {
        this.resources = Objects.requireNonNull(resources, "resources");
    }

    public final void bindNativeIconResolver(NativeIconResolver resolver) {
        nativeIcons = Objects.requireNonNull(resolver, "resolver");
    }

    public final void clearNativeIconResolver() {
        nativeIcons = null;
    }

    /** Binds the verified editor-model members the parameter palette is reached through. */
    public final void bindParameterRowsResolver(VerifiedMemberResolver resolver) {
        parameterRows = Objects.requireNonNull(resolver, "resolver");
    }

    public final void clearParameterRowsResolver() {
        parameterRows = null;
    }

    /**
     * Adds a plugin button to the palette's toolbar.
     *
     * @param onClick run on the EDT when the button is pressed
     * @return registration that removes the button
     * @throws IllegalArgumentException for a palette other than the parameter palette
     * @throws IllegalStateException    when the palette or its toolbar cannot be reached
     */
    public final Registration addToolbarButton(
            String pluginId, String contributionId, PaletteToolbarButton button, int order, Runnable onClick) {
        Objects.requireNonNull(pluginId, "pluginId");
        Objects.requireNonNull(contributionId, "contributionId");
        Objects.requireNonNull(button, "button");
        Objects.requireNonNull(onClick, "onClick");
        if (!PARAMETER_PALETTE.equals(button.paletteId())) {
            throw new IllegalArgumentException("palette is not supported: " + button.paletteId());
        }
        // The resolver is read once, so the check below and the EDT lambda use the same one even
        // if it is cleared meanwhile.
        VerifiedMemberResolver resolver = parameterRows;
        if (closed || resolver == null) {
            throw new IllegalStateException("the parameter palette is not bound");
        }
        // The icon is resolved before the hop, so plugin resource loading does not run on the EDT.
        Optional<Icon> icon = icon(pluginId, button);
        // The call blocks until the EDT finishes. It can throw EdtDispatchException under the
        // thread's accept bound, and the IllegalStateException from the view or toolbar lookup
        // reaches the caller.
        JButton added = EdtDispatch.call("palette toolbar button", () -> {
            JToolBar toolbar = toolbar(parameterPaletteView(resolver));
            JButton created = NativeComponentTree.markRuntimeOwned(new JButton());
            created.setName(pluginId + ":" + contributionId);
            // An icon replaces the text, but the label still becomes the tooltip and accessible
            // name, so an icon-only button keeps a name.
            icon.ifPresentOrElse(created::setIcon, () -> created.setText(button.label()));
            created.setToolTipText(button.label());
            created.getAccessibleContext().setAccessibleName(button.label());
            created.setFocusable(false);
            // Both properties must be set before insertionIndex runs, because it reads them from
            // this button.
            created.putClientProperty(ORDER, order);
            created.putClientProperty(AT_START, START_ANCHOR.equals(button.anchor()));
            created.addActionListener(event -> onClick.run());
            // The index is computed while the new button is not yet in the toolbar, so it only
            // compares against earlier buttons.
            toolbar.add(created, insertionIndex(toolbar, created));
            toolbar.revalidate();
            toolbar.repaint();
            synchronized (buttons) {
                buttons.add(created);
            }
            return created;
        });
        // Removal is queued and not awaited. A second removal finds the button gone from the list
        // and without a parent, so it does nothing.
        return () -> EdtDispatch.runEventually("palette toolbar button removal", () -> remove(added));
    }

    /** Removes every plugin button and drops the bindings. */
    @Override
    public void close() {
        closed = true;
        clearNativeIconResolver();
        clearParameterRowsResolver();
        List<JButton> placed;
        synchronized (buttons) {
            // A snapshot is taken because remove changes the list while the EDT iterates.
            placed = List.copyOf(buttons);
        }
        EdtDispatch.runEventually("palette toolbar close", () -> placed.forEach(this::remove));
    }

    private Optional<Icon> icon(String pluginId, PaletteToolbarButton button) {
        NativeIconResolver resolver = nativeIcons;
        // A native icon wins when one is named, a resolver is bound and it resolves. Otherwise the
        // plugin's own resource path is used. With neither, the result is empty and the button
        // shows its label as text.
        if (button.nativeIcon().isPresent() && resolver != null) {
            Optional<Icon> nativeIcon = RuntimeUiResourceService.resolve(resolver, button.nativeIcon().get(), false);
            if (nativeIcon.isPresent()) {
                return nativeIcon;
            }
        }
        return button.iconResourcePath() == null
                ? Optional.empty()
                : resources.icon(pluginId, button.resources(), button.iconResourcePath());
    }

    private void remove(JButton button) {
        synchronized (buttons) {
            buttons.remove(button);
        }
        // A button with no parent was never placed or is already removed, so only the list entry
        // is dropped.
        if (button.getParent() instanceof JComponent parent) {
            parent.remove(button);
            parent.revalidate();
            parent.repaint();
        }
    }

    /**
     * Follows app controller, main frame, palette, view and component in that order. Because next
     * returns null once any link is null, a missing link falls through to the final instanceof and
     * yields "not open".
     */
    private static JComponent parameterPaletteView(VerifiedMemberResolver resolver) {
        Object app = resolver.invokeStatic("cubism.editor-model.app-controller.instance");
        Object frame = next(resolver, "cubism.editor-model.app-controller.main-frame", app);
        Object palette = next(resolver, "cubism.editor-model.main-frame.parameter-palette", frame);
        Object view = next(resolver, "cubism.editor-model.parameter-palette.view", palette);
        if (next(resolver, "cubism.editor-model.widget.jcomponent", view) instanceof JComponent component) {
            return component;
        }
        throw new IllegalStateException("the parameter palette is not open");
    }

    private static Object next(VerifiedMemberResolver resolver, String alias, Object target) {
        return target == null ? null : resolver.invoke(alias, target);
    }

    private static JToolBar toolbar(JComponent view) {
        // Toolbars the runtime created itself are skipped, so plugin buttons only go into a host
        // toolbar.
        for (Component component : NativeComponentTree.flatten(view)) {
            if (component instanceof JToolBar toolbar && !NativeComponentTree.isRuntimeOwned(toolbar)) {
                return toolbar;
            }
        }
        throw new IllegalStateException("the parameter palette has no toolbar");
    }

    /** Plugin buttons at the start precede the host's; those at the end follow them. */
    private static int insertionIndex(JToolBar toolbar, JButton added) {
        boolean atStart = Boolean.TRUE.equals(added.getClientProperty(AT_START));
        // Every button passed here had ORDER set just before, so the unboxing cannot meet null.
        int order = (Integer) added.getClientProperty(ORDER);
        Component[] components = toolbar.getComponents();
        if (atStart) {
            int index = 0;
            while (index < components.length && isPlaced(components[index], true)
                    && orderOf(components[index]) <= order) {
                index++;
            }
            return index;
        }
        int index = components.length;
        while (index > 0 && isPlaced(components[index - 1], false) && orderOf(components[index - 1]) > order) {
            index--;
        }
        return index;
    }

    private static boolean isPlaced(Component component, boolean atStart) {
        // Host components lack ORDER, and a button with the other anchor fails the anchor test.
        // Either one ends the scan, so plugin buttons never cross host buttons.
        return component instanceof JButton button && button.getClientProperty(ORDER) != null
                && Boolean.valueOf(atStart).equals(button.getClientProperty(AT_START));
    }

    private static int orderOf(Component component) {
        // The cast is only reached after isPlaced returned true for the same component.
        return (Integer) ((JButton) component).getClientProperty(ORDER);
    }
}
