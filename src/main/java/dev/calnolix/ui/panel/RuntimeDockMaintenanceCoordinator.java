/*
 * Batches dock upkeep by key so a burst of panel changes costs one EDT pass. request records the
 * task and posts runPass only when no pass is queued; runPass takes and clears the pending tasks
 * under the same lock before running them.
 */
package dev.calnolix.ui.panel;

import dev.calnolix.ui.host.EdtDispatch;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Coalesces upkeep of the editor's docks after plugin panels come and go. Requests under one key
 * made before the queued pass runs are done once, in the order their keys were first requested,
 * in a single pass on the EDT.
 */
public final class RuntimeDockMaintenanceCoordinator {
    private static final String PASS = "dock maintenance";

    private final Map<String, Runnable> pending = new LinkedHashMap<>();
    private boolean queued;

    /** Asks for the upkeep; the latest task under a key replaces an earlier one not yet run. */
    public void request(String key, Runnable task) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(task, "task");
        synchronized (pending) {
            pending.put(key, task);
            // A pass is already posted and will pick this task up.
            if (queued) {
                return;
            }
            queued = true;
        }
        EdtDispatch.post(PASS, this::runPass);
    }

    private void runPass() {
        List<Map.Entry<String, Runnable>> tasks;
        synchronized (pending) {
            tasks = List.copyOf(pending.entrySet());
            pending.clear();
            // Resetting queued here lets requests made while these tasks run post a fresh pass
            // instead of being lost.
            queued = false;
        }
        for (Map.Entry<String, Runnable> task : tasks) {
            EdtDispatch.runEventually(PASS + " " + task.getKey(), task.getValue());
        }
    }
}
