/*
 * Pairs a dispatched command's id with one of four outcomes.
 */
package dev.calnolix.sdk.cubism.command;

import dev.calnolix.sdk.CubismEditor;

import java.util.Objects;

/**
 * What became of one dispatched command.
 *
 * @param commandId id of the command
 * @param status how the dispatch ended
 */
@CubismEditor
public record EditorCommandResult(String commandId, Status status) {

    /**
     * Only EXECUTED means the command ran to completion; the other three say why it did not.
     */
    public enum Status {
        /** The editor ran the command. */
        EXECUTED,
        /** The editor does not offer the command now. */
        UNAVAILABLE,
        /** The command was refused before it ran. */
        REJECTED,
        /** The command started and failed. */
        FAILED
    }

    public EditorCommandResult {
        Objects.requireNonNull(commandId, "commandId");
        Objects.requireNonNull(status, "status");
    }

    /**
     * Lets callers skip a switch when all they need is success or not.
     */
    public boolean executed() {
        return status == Status.EXECUTED;
    }
}
