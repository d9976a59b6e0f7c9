/*
 * Keeps the plugin buttons of the view context menu in one process-wide registry. Plugins add
 * buttons and change their states; the woven menu reads the ordered list through buttons() and
 * reports clicks through clicked(). Every map access holds the instance monitor, while click
 * handlers run unlocked.
 */
package dev.calnolix.adapter.cubism.warpalt;

import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.runtime.log.RuntimeDiagnostics;
import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.ui.viewcontext.ViewContextMenuRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The state buttons plugins add to the editor's view context menu, in order, each with its icon per
 * state and its current state. A click reported by the menu goes to the button's handler.
 */
public final class RuntimeViewContextMenuRegistry implements ViewContextMenuRegistry {
    private static final String DIAGNOSTIC = "view-context-menu";
    private static final RuntimeViewContextMenuRegistry INSTANCE = new RuntimeViewContextMenuRegistry();

    /**
     * Keyed by button id; the LinkedHashMap keeps contribution order, which buttons() relies on
     * for equal orders.
     */
    private final Map<String, Button> buttons = new LinkedHashMap<>();

    private record Button(StateButtonContribution contribution, int order, int state) {
    }

    public static RuntimeViewContextMenuRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * @throws IllegalArgumentException when the button id is already contributed
     */
    @Override
    public synchronized Registration contributeStateButtons(StateButtonContribution contribution, int order) {
        Objects.requireNonNull(contribution, "contribution");
        // A duplicate id fails instead of replacing, so a second contribution cannot take over an
        // existing button.
        if (buttons.containsKey(contribution.id())) {
            throw new IllegalArgumentException("view context button " + contribution.id() + " is already contributed");
        }
        buttons.put(contribution.id(), new Button(contribution, order, contribution.initialState()));
        // Removal first checks that the stored contribution is this same object. A registration
        // closed after its id was removed and contributed again leaves the newer button alone; a
        // second close removes nothing.
        return () -> {
            synchronized (RuntimeViewContextMenuRegistry.this) {
                Button current = buttons.get(contribution.id());
                if (current != null && current.contribution() == contribution) {
                    buttons.remove(contribution.id());
                }
            }
        };
    }

    /**
     * @throws IllegalArgumentException for an unknown button or a state it has no icon for
     */
    @Override
    public synchronized void updateButtonState(String buttonId, int state) {
        Button button = buttons.get(Objects.requireNonNull(buttonId, "buttonId"));
        if (button == null) {
            throw new IllegalArgumentException("no view context button " + buttonId);
        }
        if (!button.contribution().icons().containsKey(state)) {
            throw new IllegalArgumentException("button " + buttonId + " has no icon for state " + state);
        }
        // A put on an existing key keeps its place in the LinkedHashMap, so a state change never
        // moves a button among equal orders.
        buttons.put(buttonId, new Button(button.contribution(), button.order(), state));
    }

    /** The buttons only show where the editor's woven view menu can take them. */
    @Override
    public boolean isAvailable() {
        return NativeWarpAltMirrorBridge.active();
    }

    /** The contributed buttons by order, then contribution order, each with its current state. */
    synchronized List<Map.Entry<StateButtonContribution, Integer>> buttons() {
        List<Button> ordered = new ArrayList<>(buttons.values());
        // List.sort is stable, so equal orders keep map order: contributions A(5), B(1), C(5) come
        // back as B, A, C.
        ordered.sort(Comparator.comparingInt(Button::order));
        return ordered.stream().map(button -> Map.entry(button.contribution(), button.state())).toList();
    }

    /** The menu reports a click on the button; a failing handler is logged. */
    void clicked(String buttonId) {
        Button button;
        synchronized (this) {
            // The button is read under the lock, and the handler runs after release, so plugin
            // code never holds the registry's monitor. The handler gets the state stored at this
            // read; an unknown id is ignored.
            button = buttons.get(buttonId);
        }
        if (button == null) {
            return;
        }
        try {
            button.contribution().onClick().accept(button.state());
        } catch (Throwable failure) {
            FatalErrors.rethrowIfFatal(failure);
            RuntimeDiagnostics.error(DIAGNOSTIC, "View context button " + buttonId + " failed", failure);
        }
    }
}
