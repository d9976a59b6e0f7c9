/*
 * Transport that runs an agent as a child process and exposes its three pipes as the protocol
 * streams. start builds the process from a launch spec. terminate and close stop it in two stages:
 * first by closing stdin and destroying the process and its descendants normally, then by force
 * once the grace period has passed.
 */
package dev.calnolix.plugin.acp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** An agent child process whose stdio carries the protocol. */
final class AcpProcessTransport implements AcpTransport {
    private final Process process;

    private AcpProcessTransport(Process process) {
        this.process = process;
    }

    /**
     * Starts the command in its working directory with the launch environment added to the
     * inherited one.
     */
    static AcpProcessTransport start(AgentLaunchSpec launch) throws IOException {
        Objects.requireNonNull(launch, "launch");
        var builder = new ProcessBuilder(launch.command()).directory(launch.workingDirectory().toFile());
        // putAll adds to the variables copied from the parent process and can override them, but
        // it never removes any.
        builder.environment().putAll(launch.environment());
        return new AcpProcessTransport(builder.start());
    }

    @Override
    public InputStream stdout() {
        return process.getInputStream();
    }

    @Override
    public InputStream stderr() {
        return process.getErrorStream();
    }

    @Override
    public OutputStream stdin() {
        return process.getOutputStream();
    }

    @Override
    public boolean isAlive() {
        return process.isAlive();
    }

    /**
     * Waits for the process to end and returns its exit code.
     *
     * @throws TimeoutException when it is still running after the given nanoseconds
     */
    int awaitExit(long nanos) throws InterruptedException, TimeoutException {
        // A negative wait is clamped to zero, so a deadline that has already passed becomes a
        // single check for exit.
        if (!process.waitFor(Math.max(0L, nanos), TimeUnit.NANOSECONDS)) {
            throw new TimeoutException("Agent process is still running");
        }
        return process.exitValue();
    }

    /**
     * Closes stdin, which asks a stdio agent to end, then stops the process and its children,
     * forcibly once the grace period is over.
     */
    @Override
    public void terminate(Duration grace) {
        try {
            process.getOutputStream().close();
        } catch (IOException ignored) {
            // The pipe may already be broken; the process is stopped below either way.
        }
        // Descendants are asked to stop while the parent is still alive, because they are found
        // through it.
        process.descendants().forEach(ProcessHandle::destroy);
        process.destroy();
        try {
            // Only the parent is waited on. With a zero grace period, as close uses, the check
            // happens at once and the forced kill follows unless the process has already exited.
            if (!process.waitFor(Math.max(0L, grace.toNanos()), TimeUnit.NANOSECONDS)) {
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly();
            }
        } catch (InterruptedException interrupted) {
            // The interrupt status is restored so the caller still sees it, and the process is
            // killed without any further waiting.
            Thread.currentThread().interrupt();
            process.destroyForcibly();
        }
    }

    @Override
    public void close() {
        if (process.isAlive()) {
            terminate(Duration.ZERO);
        }
    }
}
