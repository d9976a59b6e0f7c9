package dev.calnolix.core.io;

import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A process-wide monitor keyed by the absolute normalized path of the file a lock guards.
 *
 * <p>Writers of one path synchronize on the monitor returned here; distinct paths do not
 * contend. The normalization matches the one {@link DurableFile} applies to its target, so a
 * relative spelling of a path still names the same monitor.</p>
 */
public final class PathLocks {

    /**
     * Grows by one monitor per distinct path and never shrinks.
     */
    private static final ConcurrentHashMap<Path, Object> MONITORS = new ConcurrentHashMap<>();

    private PathLocks() {
    }

    /** Returns the monitor guarding {@code path}. Entries are never removed for the process. */
    public static Object forPath(Path path) {
        // computeIfAbsent is atomic, so threads racing on a new path still receive the same
        // monitor.
        return MONITORS.computeIfAbsent(Objects.requireNonNull(path, "path").toAbsolutePath().normalize(), key -> new Object());
    }
}
