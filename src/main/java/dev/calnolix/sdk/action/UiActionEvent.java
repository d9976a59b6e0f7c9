/*
 * Carries the value a UI control held when its action fired. The sealed Value interface lets only
 * TextValue through, so a switch over Value needs just that one case.
 */
package dev.calnolix.sdk.action;

import java.util.Objects;

/**
 * What a UI control carried when it fired its action, such as the text of an input field.
 */
public record UiActionEvent(Value value) {
    public UiActionEvent {
        // A null value fails at construction, so handlers never have to null-check event.value().
        Objects.requireNonNull(value, "value");
    }

    /** A control's value. */
    public sealed interface Value permits TextValue {
    }

    /** The text of a text control. */
    public record TextValue(String value) implements Value {
        public TextValue {
            Objects.requireNonNull(value, "value");
        }
    }
}
