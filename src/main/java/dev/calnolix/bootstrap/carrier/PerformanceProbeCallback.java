package dev.calnolix.bootstrap.carrier;

/**
 * Callback target for performance probes placed around instrumented method bodies.
 */
public interface PerformanceProbeCallback {

    /**
     * Enter the performance scope of a probe.
     *
     * @param probeId   interned probe ID
     * @return value to pass back to {@link #exit(int, long)}
     */
    long enter(int probeId);

    /**
     * Exit the performance scope of a probe.
     *
     * @param probeId      interned probe ID
     * @param startedNanos value returned by the matching {@link #enter(int)}
     */
    void exit(int probeId, long startedNanos);

}
