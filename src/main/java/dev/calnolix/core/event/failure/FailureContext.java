/*
 * Holds four text fields that describe an intercepted failure: plugin, operation, event type and
 * exception type.
 */
package dev.calnolix.core.event.failure;

import dev.calnolix.internal.Requirements;

/**
 * Diagnostic information about an intercepted failure.
 */
public record FailureContext(
        String pluginId,
        String operationId,
        String eventType,
        String exceptionType
) {

    /**
     * Before the fields are assigned, each component is replaced by what Requirements.text returns
     * for it, labeled with its own name.
     */
    public FailureContext {
        pluginId = Requirements.text(pluginId, "pluginId");
        operationId = Requirements.text(operationId, "operationId");
        eventType = Requirements.text(eventType, "eventType");
        exceptionType = Requirements.text(exceptionType, "exceptionType");
    }
}
