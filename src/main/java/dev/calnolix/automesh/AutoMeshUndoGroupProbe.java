/*
 * Reports whether an undo group is currently open; CLOSED always answers false.
 */
package dev.calnolix.automesh;

@FunctionalInterface
public interface AutoMeshUndoGroupProbe {
    AutoMeshUndoGroupProbe CLOSED = () -> false;

    boolean undoGroupOpen();
}
