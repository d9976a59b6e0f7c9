package dev.calnolix.sdk.ui;

import dev.calnolix.sdk.plugin.Registration;

import java.time.Duration;

/**
 * Runs plugin work on the editor's UI thread for the plugin's current generation. Once the
 * generation is closed, scheduling throws {@link IllegalStateException}.
 */
public interface UiScheduler {
    /**
     * Queues the work on the UI thread.
     *
     * @param work work to run
     * @return registration whose close cancels the work if it has not started
     */
    Registration runOnUiThread(Runnable work);

    /**
     * Queues the work on the UI thread after the delay.
     *
     * @param work  work to run
     * @param delay delay before it is queued
     * @return registration whose close cancels the work if it has not started
     */
    Registration runOnUiThreadLater(Runnable work, Duration delay);

    /**
     * Runs teardown work on the UI thread and waits for it at most the timeout; on the UI thread
     * it runs inline.
     *
     * @param teardown teardown work, such as disposing a window
     * @param timeout  longest wait
     */
    void runUiTeardown(Runnable teardown, Duration timeout);
}
