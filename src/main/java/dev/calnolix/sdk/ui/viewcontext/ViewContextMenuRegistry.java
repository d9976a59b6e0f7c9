/*
 * Lets a plugin add buttons with several states to the strip of the view context menu.
 * contributeStateButtons places a button and returns a Registration that removes it;
 * updateButtonState later picks, by the button's id, which state's icon it shows; the click
 * callback receives the state shown at the time of the click.
 */
package dev.calnolix.sdk.ui.viewcontext;

import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.ui.resource.UiRasterImage;

import java.util.Map;
import java.util.Objects;
import java.util.function.IntConsumer;

/**
 * Buttons in the strip of the editor's view context menu. Each button shows one icon per state.
 */
public interface ViewContextMenuRegistry {
    /**
     * @param contribution the button
     * @param order        position in the strip, lower first
     * @return registration that removes the button
     */
    Registration contributeStateButtons(StateButtonContribution contribution, int order);

    /**
     * @param buttonId id of a contributed button
     * @param state    state whose icon the button now shows
     */
    void updateButtonState(String buttonId, int state);

    /**
     * @return whether buttons reach an editor
     */
    boolean isAvailable();

    /**
     * A button with one icon per state.
     *
     * @param id           stable id
     * @param icons        icon of each state
     * @param initialState state shown first, a key of {@code icons}
     * @param onClick      receives the state shown when the button was clicked
     */
    record StateButtonContribution(String id, Map<Integer, UiRasterImage> icons, int initialState,
                                   IntConsumer onClick) {
        public StateButtonContribution {
            Objects.requireNonNull(id, "id");
            // Map.copyOf detaches the icons from the caller and rejects null keys or images. The
            // initial state is checked against that copy, so icons for states 0 and 1 with
            // initialState 2 fail.
            icons = Map.copyOf(icons);
            if (!icons.containsKey(initialState)) {
                throw new IllegalArgumentException("initialState must have an icon");
            }
            Objects.requireNonNull(onClick, "onClick");
        }
    }
}
