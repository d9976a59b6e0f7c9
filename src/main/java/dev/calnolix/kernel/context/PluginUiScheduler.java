/*
 * Runs one plugin's work on the Swing UI thread. Each queued item is checked against its own
 * withdrawn flag and the shared live supplier when it runs, not when it is queued. Immediate work
 * is posted through EdtDispatch. Delayed work uses a one-shot Swing Timer, and that registration
 * also stops the timer. Teardown waits for the UI thread, except after markJvmExiting sets the
 * static flag; from then on every instance only queues it.
 */
package dev.calnolix.kernel.context;

import dev.calnolix.sdk.plugin.Registration;
import dev.calnolix.sdk.ui.UiScheduler;
import dev.calnolix.ui.host.EdtDispatch;

import javax.swing.Timer;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * One plugin generation's access to the editor's UI thread. Queued work runs only while the
 * generation is live; closing the returned registration before the work ran withdraws it.
 */
public final class PluginUiScheduler implements UiScheduler {
    /** Set while the JVM exits, when the UI thread may itself wait in System.exit for the shutdown hooks. */
    private static volatile boolean jvmExiting;

    /**
     * Prefix for EdtDispatch task names, such as "plugin x" or "plugin x teardown".
     */
    private final String label;
    /**
     * Asked on the UI thread each time queued work is about to run, so one generation's end
     * cancels all of its pending work at once.
     */
    private final BooleanSupplier live;

    public PluginUiScheduler(String pluginId, BooleanSupplier live) {
        this.label = "plugin " + Objects.requireNonNull(pluginId, "pluginId");
        this.live = Objects.requireNonNull(live, "live");
    }

    @Override
    public Registration runOnUiThread(Runnable work) {
        Objects.requireNonNull(work, "work");
        // Shared by the posted task and the returned registration. Closing the registration after
        // the work has started does not interrupt it.
        AtomicBoolean withdrawn = new AtomicBoolean();
        EdtDispatch.post(label, () -> {
            // Both checks run when the task is taken up. Work queued while live is skipped if the
            // generation ended before the UI thread reached it.
            if (!withdrawn.get() && live.getAsBoolean()) {
                work.run();
            }
        });
        return () -> withdrawn.set(true);
    }

    @Override
    public Registration runOnUiThreadLater(Runnable work, Duration delay) {
        Objects.requireNonNull(work, "work");
        // Negative delays clamp to zero; Duration.ofMillis(-5) gives 0.
        long millis = Math.max(0L, Objects.requireNonNull(delay, "delay").toMillis());
        AtomicBoolean withdrawn = new AtomicBoolean();
        // Timer takes an int delay, so longer delays are capped at Integer.MAX_VALUE milliseconds,
        // about 24.8 days.
        Timer timer = new Timer((int) Math.min(Integer.MAX_VALUE, millis), event -> {
            if (!withdrawn.get() && live.getAsBoolean()) {
                work.run();
            }
        });
        // Without this the timer would fire again every delay period.
        timer.setRepeats(false);
        timer.start();
        // stop() prevents a future firing. The flag still blocks an event the timer already queued
        // before the stop.
        return () -> {
            withdrawn.set(true);
            timer.stop();
        };
    }

    /** Marks the JVM as exiting: from then on teardown is queued on the UI thread without waiting. */
    public static void markJvmExiting() {
        jvmExiting = true;
    }

    /**
     * Runs the teardown on the UI thread and waits for it; the UI thread must take it up within
     * timeout. Teardown runs even after the generation stopped being live. While the JVM exits it
     * is only queued, as the UI thread may be the one waiting for the exit.
     */
    @Override
    public void runUiTeardown(Runnable teardown, Duration timeout) {
        Objects.requireNonNull(teardown, "teardown");
        Objects.requireNonNull(timeout, "timeout");
        // The flag is static, so after markJvmExiting every plugin's teardown takes this queued
        // path.
        if (jvmExiting) {
            EdtDispatch.runEventually(label + " teardown", teardown);
            return;
        }
        // The callable's null result only satisfies the call signature; teardown deliberately
        // bypasses the live check.
        EdtDispatch.call(label + " teardown", timeout, () -> {
            teardown.run();
            return null;
        });
    }
}
