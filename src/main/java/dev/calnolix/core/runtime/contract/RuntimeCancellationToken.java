/*
 * A one-way cancellation flag shared by the canceller and the work. It has no lock, because the
 * only transition is from false to true.
 */
package dev.calnolix.core.runtime.contract;

import dev.calnolix.sdk.plugin.CancellationToken;
import dev.calnolix.sdk.plugin.TaskCanceledException;

/**
 * A cancellation signal the runtime raises and work polls. Cancelling is one-way and may come
 * from any thread; the scheduler also checks it before a queued run starts.
 */
public final class RuntimeCancellationToken implements CancellationToken {

    /**
     * The field is volatile so that a cancel on one thread is seen by a worker that polls on
     * another.
     */
    private volatile boolean canceled;

    /** Requests cancellation; later calls have no further effect. */
    public void cancel() {
        canceled = true;
    }

    @Override
    public boolean isCancellationRequested() {
        return canceled;
    }

    @Override
    public void checkCanceled() throws TaskCanceledException {
        // Work that checks cooperatively stops here by throwing; work that only polls
        // isCancellationRequested has to return on its own.
        if (canceled) {
            throw new TaskCanceledException();
        }
    }
}
