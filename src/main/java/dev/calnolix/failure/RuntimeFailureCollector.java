/*
 * A bounded, thread-safe ring of failures. record appends at the back and evicts from the front
 * once capacity is reached. snapshot copies the deque under the same monitor, so a reader never
 * sees a half-finished update.
 */
package dev.calnolix.failure;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Objects;

/**
 * Keeps the most recent runtime failures of every domain for reports. Once full, each new failure
 * drops the oldest one.
 */
public final class RuntimeFailureCollector implements RuntimeFailureSink {

    /** How many failures are kept by default. */
    public static final int DEFAULT_CAPACITY = 256;

    /** One kept failure with its domain. */
    public record Entry(RuntimeFailureDomain domain, RuntimeFailure failure) {
    }

    private final int capacity;
    private final ArrayDeque<Entry> entries = new ArrayDeque<>();

    public RuntimeFailureCollector() {
        this(DEFAULT_CAPACITY);
    }

    public RuntimeFailureCollector(int capacity) {
        // At least one slot is required so that the eviction in record always has an element to
        // remove.
        if (capacity < 1) {
            throw new IllegalArgumentException("capacity must be positive: " + capacity);
        }
        this.capacity = capacity;
    }

    @Override
    public synchronized void record(RuntimeFailureDomain domain, RuntimeFailure failure) {
        Entry entry = new Entry(Objects.requireNonNull(domain, "domain"), Objects.requireNonNull(failure, "failure"));
        // With capacity 2 holding A and B, recording C drops A and leaves B, C.
        if (entries.size() == capacity) {
            entries.removeFirst();
        }
        entries.addLast(entry);
    }

    /** The kept failures, oldest first. */
    public synchronized List<Entry> snapshot() {
        // The copy is immutable and detached from the deque, so callers may iterate it while more
        // failures arrive.
        return List.copyOf(entries);
    }
}
