/*
 * Lets code that writes a parameter value itself recognise the change notification caused by that
 * write, so it can be told apart from other edits. markProgrammaticWrite stores the expected value
 * with a deadline under the stripped ID. shouldSuppress drops the entry once it has expired and
 * consumes it when the expected value arrives. A concurrent map allows marks and checks from
 * different threads.
 */
package dev.calnolix.plugin.parametersync.domain;

import java.util.concurrent.ConcurrentHashMap;

public final class ProgrammaticSuppressionGuard {

    /**
     * 500,000,000 ns is half a second.
     */
    private static final long DEFAULT_EXPIRY_NANOS = 500_000_000L;

    private final ConcurrentHashMap<String, SuppressedState> suppressed = new ConcurrentHashMap<>();

    private record SuppressedState(float expectedValue, long expiryNanos) { }

    public void markProgrammaticWrite(String parameterId, float expectedValue) {
        if (parameterId == null || parameterId.isBlank()) return;
        long expiry = System.nanoTime() + DEFAULT_EXPIRY_NANOS;
        suppressed.put(parameterId.strip(), new SuppressedState(expectedValue, expiry));
    }

    public boolean shouldSuppress(String parameterId, float currentValue) {
        if (parameterId == null || parameterId.isBlank()) return false;
        String id = parameterId.strip();
        SuppressedState state = suppressed.get(id);
        if (state == null) return false;

        long now = System.nanoTime();
        if (now > state.expiryNanos()) {
            // The two-argument remove deletes only this exact entry, so a newer mark stored by
            // another thread in the meantime survives.
            suppressed.remove(id, state);
            return false;
        }

        // The tolerance absorbs float round-off: expected 0.5 and current 0.5015 differ by 0.0015,
        // which counts as a match.
        if (Math.abs(state.expectedValue() - currentValue) < 0.002f) {
            suppressed.remove(id, state);
            return true;
        }
        // A differing value inside the window is still suppressed; the entry
        // stays until it expires or the expected value arrives.
        return true;
    }

    public void clear() {
        suppressed.clear();
    }
}
