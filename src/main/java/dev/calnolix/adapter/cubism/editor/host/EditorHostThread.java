/*
 * Runs work on the Swing event dispatch thread through EdtDispatch and asserts that a caller is
 * already on it.
 */
package dev.calnolix.adapter.cubism.editor.host;

import dev.calnolix.ui.host.EdtDispatch;

import java.awt.EventQueue;
import java.util.function.Supplier;

/**
 * The editor's model may only be read and changed on its UI thread (the Swing event dispatch
 * thread). Work started elsewhere is handed to that thread and awaited.
 */
public final class EditorHostThread {
    private EditorHostThread() {
    }

    /**
     * Runs the task on the editor's UI thread, inline when already there, and returns its result. A
     * runtime exception or error of the task reaches the caller unchanged.
     */
    public static <T> T dispatch(String label, Supplier<T> task) {
        return EdtDispatch.call(label, task);
    }

    /**
     * @throws IllegalStateException when called off the editor's UI thread
     */
    public static void requireHostThread(String label) {
        // Checks only the current thread; the exception message begins with the given label.
        if (!EventQueue.isDispatchThread()) {
            throw new IllegalStateException(label + " must run on the editor's UI thread.");
        }
    }
}
