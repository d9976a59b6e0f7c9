/*
 * Models plugin panel content as a closed tree of immutable records that the host turns into its
 * own components. The static factories only forward to the record constructors, so every
 * validation lives in the compact constructors. Row nests children, Centered wraps one child, and
 * the leaf controls carry an action id that the host reports back when the user acts. Because the
 * interface is sealed, a switch over the six records is exhaustive.
 */
package dev.calnolix.sdk.ui;

import java.util.List;
import java.util.Objects;

/**
 * Declarative content of a plugin panel. The host renders it with its own components and reports
 * control actions back to the plugin by action id.
 */
public sealed interface PanelView permits PanelView.Row, PanelView.Centered, PanelView.Text,
        PanelView.TextInput, PanelView.Button, PanelView.ColorIconButton {

    /** @return the children laid out left to right */
    static PanelView row(final PanelView... children) {
        // List.of rejects a null children array or a null element; the Row constructor then copies
        // the list again.
        return new Row(List.of(children));
    }

    /** @return the content centered in a cell of the given size */
    static PanelView centered(final PanelView content, final int width, final int height) {
        // Width and height are checked by Centered, so a zero or negative size throws
        // IllegalArgumentException here.
        return new Centered(content, width, height);
    }

    /** @return a label */
    static PanelView text(final String text) {
        return new Text(text);
    }

    /** @return a text field whose edits fire the action with the text as the event value */
    static PanelView textInput(final String id, final String label, final String value, final String actionId) {
        return new TextInput(id, label, value, actionId);
    }

    /** @return a text button */
    static PanelView button(final String id, final String label, final String actionId) {
        return new Button(id, label, actionId);
    }

    /**
     * @param png     PNG icon bytes
     * @param label   tooltip and accessible name
     * @param enabled whether the button can be pressed
     * @return an icon button
     */
    static PanelView colorIconButton(final String id, final byte[] png, final String label,
                                     final String actionId, final boolean enabled) {
        // The constructor clones the png array, so changing the caller's array afterwards does not
        // alter the button.
        return new ColorIconButton(id, png, label, actionId, enabled);
    }

    /** Children laid out left to right. */
    record Row(List<PanelView> children) implements PanelView {
        public Row {
            // An empty row is allowed; copying keeps the list immutable even when a Row is built
            // directly instead of through row().
            children = List.copyOf(children);
        }
    }

    /** Content centered in a fixed-size cell. */
    record Centered(PanelView content, int width, int height) implements PanelView {
        public Centered {
            Objects.requireNonNull(content, "content");
            // Both dimensions must be at least 1: (16, 16) passes, while (0, 16) or (16, -1)
            // throws.
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("cell size must be positive");
            }
        }
    }

    /** A label. */
    record Text(String text) implements PanelView {
        public Text {
            Objects.requireNonNull(text, "text");
        }
    }

    /** A labelled text field. */
    record TextInput(String id, String label, String value, String actionId) implements PanelView {
        public TextInput {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(label, "label");
            Objects.requireNonNull(value, "value");
            Objects.requireNonNull(actionId, "actionId");
        }
    }

    /** A text button. */
    record Button(String id, String label, String actionId) implements PanelView {
        public Button {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(label, "label");
            Objects.requireNonNull(actionId, "actionId");
        }
    }

    /** A button showing a colour PNG icon. */
    record ColorIconButton(String id, byte[] png, String label, String actionId, boolean enabled)
            implements PanelView {
        public ColorIconButton {
            Objects.requireNonNull(id, "id");
            // Arrays are mutable, so the bytes are copied in; requireNonNull returns its argument,
            // which lets the null check and the clone share one expression.
            png = Objects.requireNonNull(png, "png").clone();
            Objects.requireNonNull(label, "label");
            Objects.requireNonNull(actionId, "actionId");
        }

        /** @return a copy of the icon bytes */
        @Override
        public byte[] png() {
            // Returns a fresh copy on each call, so callers cannot change the stored icon through
            // the result.
            return png.clone();
        }
    }
}
