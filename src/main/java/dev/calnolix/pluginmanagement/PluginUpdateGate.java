package dev.calnolix.pluginmanagement;

import dev.calnolix.update.FrameworkUpdateHealth;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-local gate used to coordinate plugin-management mutations with
 * automatic self-update.
 *
 * <p>Automatic self-update is blocked while a mutation lease or persisted
 * mutation state is present.
 */
public final class PluginUpdateGate {
    /**
     * Entries are never removed, so there is one lock object per distinct normalized root for the
     * life of the process.
     */
    private static final Map<Path, Object> ROOT_LOCKS = new ConcurrentHashMap<>();
    private static final Map<Path, LeaseImpl> ACTIVE_LEASES = new ConcurrentHashMap<>();

    private PluginUpdateGate() {
    }

    /**
     * Returns the lock shared by plugin mutation and self-update inspection for
     * one root.
     */
    public static Object rootLock(Path home) {
        Path key = normalizeKey(home);
        return ROOT_LOCKS.computeIfAbsent(key, k -> new Object());
    }

    /**
     * Attempts to open a short mutation lease for {@code home}.
     *
     * @return a lease, or empty when another lease is already active
     */
    public static Optional<Lease> acquireLease(Path home) {
        Path key = normalizeKey(home);
        synchronized (rootLock(home)) {
            if (ACTIVE_LEASES.containsKey(key)) {
                return Optional.empty();
            }
            LeaseImpl lease = new LeaseImpl(key);
            ACTIVE_LEASES.put(key, lease);
            return Optional.of(lease);
        }
    }

    /** Returns whether a mutation lease is currently held for {@code home}. */
    public static boolean isHeld(Path home) {
        Path key = normalizeKey(home);
        synchronized (rootLock(home)) {
            return ACTIVE_LEASES.containsKey(key);
        }
    }

    /**
     * Returns whether an automatic self-update must be blocked because a
     * mutation lease is held or persisted plugin-management state exists.
     *
     * <p>When the local inspection fails, the result conservatively blocks.
     */
    public static boolean isAutoUpdateBlocked(Path home) {
        // Only the lease check holds the root lock; the file inspection below runs outside it.
        Path key = normalizeKey(home);
        synchronized (rootLock(home)) {
            if (ACTIVE_LEASES.containsKey(key)) {
                return true;
            }
        }
        // A null home still shares the empty-path lease key, but has no files to inspect.
        if (home == null) {
            return false;
        }
        try {
            Path helperWork = FrameworkUpdateHealth.workDirectory(home);
            // NOFOLLOW_LINKS makes a symbolic link at any of these paths count as present even
            // when its target is missing.
            if (Files.exists(helperWork.resolve("pending.json"), LinkOption.NOFOLLOW_LINKS)
                    || Files.exists(helperWork.resolve("journal.json"), LinkOption.NOFOLLOW_LINKS)
                    || Files.exists(
                            home.resolve("state/runtime/plugin-management/failed-pending.json"),
                            LinkOption.NOFOLLOW_LINKS)) {
                return true;
            }
        } catch (Exception inspectionFailed) {
            // The absence of pending state cannot be proven.
            return true;
        }
        return false;
    }

    private static Path normalizeKey(Path home) {
        // Normalizing means different spellings of the same root share one lock and lease, and
        // relative paths resolve against the working directory. Symbolic links are not resolved.
        return home == null ? Path.of("") : home.toAbsolutePath().normalize();
    }

    /**
     * A scoped mutation lease; closing it releases the root.
     */
    public interface Lease extends AutoCloseable {
        @Override
        void close();
    }

    private static final class LeaseImpl implements Lease {
        private final Path key;
        private final AtomicBoolean closed = new AtomicBoolean(false);

        LeaseImpl(Path key) {
            this.key = key;
        }

        @Override
        public void close() {
            // compareAndSet makes close idempotent; only the first call releases the root.
            if (closed.compareAndSet(false, true)) {
                synchronized (rootLock(key)) {
                    // Removes the entry only while it still maps to this lease, so it cannot
                    // release a different lease.
                    ACTIVE_LEASES.remove(key, this);
                }
            }
        }
    }
}
