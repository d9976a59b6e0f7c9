/*
 * Carries one autoUpdate flag for a modeling statistics request and ties the request to its
 * parameterized command constant.
 */
package dev.calnolix.sdk.cubism.command;

import dev.calnolix.sdk.CubismEditor;

/**
 * Request for the modeling statistics command.
 */
@CubismEditor
public record EditorModelingStatisticsRequest(boolean autoUpdate) implements EditorParameterizedRequest {
    @Override
    public EditorParameterizedCommand command() {
        return EditorParameterizedCommand.MODELING_STATISTICS;
    }
}
