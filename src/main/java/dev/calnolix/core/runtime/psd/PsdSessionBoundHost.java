package dev.calnolix.core.runtime.psd;

/**
 * Identifies the host session a PSD object is bound to, by session identity and generation.
 */
public interface PsdSessionBoundHost {
    String sessionIdentity();

    /**
     * The session identity alone does not identify the host; the generation is part of it.
     */
    long generation();
}
