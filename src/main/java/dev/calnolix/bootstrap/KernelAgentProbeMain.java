package dev.calnolix.bootstrap;

/**
 * An entry point that does no work beyond the sleep and ignores its arguments.
 */
public final class KernelAgentProbeMain {
    private KernelAgentProbeMain() {
    }

    /** Sleeps for two seconds, then exits. */
    public static void main(String[] arguments) throws InterruptedException {
        Thread.sleep(2_000L);
    }
}
