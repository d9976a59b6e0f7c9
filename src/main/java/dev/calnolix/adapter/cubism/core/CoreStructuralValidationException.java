/*
 * An IllegalStateException subtype built from a single message string.
 */
package dev.calnolix.adapter.cubism.core;

final class CoreStructuralValidationException extends IllegalStateException {
    CoreStructuralValidationException(String message) {
        super(message);
    }
}
