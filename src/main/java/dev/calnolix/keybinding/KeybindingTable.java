/*
 * Groups the row types of the keybinding table: State records how the user changed a binding, and
 * NativeRow carries one menu command's display data.
 */
package dev.calnolix.keybinding;

import java.util.Objects;

/** The rows of the keybinding table. */
final class KeybindingTable {

    /**
     * Holder for nested types only; no instances.
     */
    private KeybindingTable() {
    }

    /** Whether the user has changed a row's binding. */
    enum State {
        /** The editor's own binding is in force. */
        UNSET,
        /** The user bound another stroke. */
        CUSTOM,
        /** The user removed the binding. */
        DISABLED
    }

    /**
     * One command of the editor's menus.
     *
     * @param id stable id, such as {@code menu/file-save-as}
     * @param label menu path for display, such as {@code File › Save As…}
     * @param stroke the editor's stroke as {@link KeyStrokeCodec#display} shows it
     * @param state whether the user changed the binding
     * @param customStroke the user's stroke in {@link KeyStrokeCodec#encode} form, empty unless CUSTOM
     * @param conflict whether the effective stroke is also bound to another row
     * @param order position in the table
     */
    record NativeRow(String id, String label, String stroke, State state, String customStroke,
            boolean conflict, int order) {
        /**
         * Rejects null text fields, so customStroke must be "" rather than null when the state is
         * not CUSTOM. The conflict flag, order and the CUSTOM/customStroke pairing are not
         * checked.
         */
        NativeRow {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(label, "label");
            Objects.requireNonNull(stroke, "stroke");
            Objects.requireNonNull(state, "state");
            Objects.requireNonNull(customStroke, "customStroke");
        }
    }
}
