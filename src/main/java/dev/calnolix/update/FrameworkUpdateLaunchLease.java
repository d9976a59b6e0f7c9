/*
 * Stores and checks per-launch lease files so the updater can tell whether an installation is
 * being launched or used. Each lease is a small JSON file named by its launch token. It holds the
 * normalized installation root, a state, and its owner's process id and start-time text. Publish,
 * complete and release write or delete one token's file. reapStale and mutatorDecision scan every
 * lease and compare by root and process liveness.
 */
package dev.calnolix.update;

import dev.calnolix.agent.shaded.jackson.databind.JsonNode;
import dev.calnolix.agent.shaded.jackson.databind.node.ObjectNode;
import dev.calnolix.core.io.DurableFile;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Leases that tell the updater an installation is being started or used. A launcher publishes a
 * LAUNCHING lease under its launch token before it starts Cubism; the started runtime turns it
 * into a USING lease for its own process; the launcher releases a lease that never got that far.
 * While a lease of a live process exists, nothing may change the installation. Leases lie in
 * {@code <work>/leases/<token>.json} and are only touched under the work folder's
 * {@link FrameworkUpdateLock}.
 */
final class FrameworkUpdateLaunchLease {
    /**
     * Marker every lease must carry; any other format value makes the file invalid.
     */
    static final String FORMAT = "calnolix-launch-lease-v1";
    private static final String LAUNCHING = "LAUNCHING";
    private static final String USING = "USING";
    /**
     * Larger files are rejected before parsing.
     */
    private static final long MAX_LEASE_BYTES = 4096;
    /**
     * Scans throw once more than this many lease files exist, rather than deciding on a partial
     * set.
     */
    private static final int MAX_LEASES = 64;

    /** Whether the process {@code pid} that started at {@code started} still runs. */
    @FunctionalInterface
    interface Processes {
        /**
         * With SYSTEM, started is compared with the ISO-8601 text of the process start instant. A
         * reused pid with another start time therefore counts as ended.
         */
        boolean alive(long pid, String started);
    }

    /**
     * The real process table. A live process whose start time cannot be read counts as the
     * recorded one, so an unknown identity never lets a mutation through.
     */
    static final Processes SYSTEM = (pid, started) -> ProcessHandle.of(pid)
            .filter(ProcessHandle::isAlive)
            .map(handle -> handle.info().startInstant()
                    .map(instant -> instant.toString().equals(started))
                    .orElse(true))
            .orElse(false);

    /**
     * Whether a mutation may go ahead.
     *
     * @param reason why not; empty when allowed
     */
    record Decision(boolean allowed, String reason) {
        /**
         * The reason must be non-null; allowed decisions use an empty one.
         */
        Decision {
            Objects.requireNonNull(reason, "reason");
        }
    }

    private record Lease(String root, String state, long pid, String started) {
    }

    private FrameworkUpdateLaunchLease() {
    }

    /** Records a launcher that is about to start Cubism from {@code root}. */
    static void publishLaunching(Path work, Path root, long pid, String started, String token)
            throws IOException {
        Path file = leaseFile(work, token);
        Files.createDirectories(file.getParent());
        // encode rejects a non-positive pid and stores the normalized root.
        DurableFile.createOnce(file).replace(encode(root, LAUNCHING, pid, started));
    }

    /**
     * Hands the lease of {@code token} to the running runtime process. Without a launching lease
     * the runtime records itself under the token.
     */
    static void completeToUsing(Path work, Path root, long pid, String started, String token)
            throws IOException {
        Path file = leaseFile(work, token);
        // A lease under this token for another installation is refused. Any lease for this root,
        // in either state, is overwritten.
        Optional<Lease> existing = read(file);
        if (existing.isPresent() && !existing.get().root().equals(normalized(root))) {
            throw new IOException("Launch lease belongs to another installation");
        }
        Files.createDirectories(file.getParent());
        // Written whether or not a LAUNCHING lease existed, so the runtime holds the token in
        // either case.
        DurableFile.at(file).replace(encode(root, USING, pid, started));
    }

    /**
     * Releases the launching lease of {@code token}. A lease the runtime already took over stays;
     * a missing lease is already released.
     */
    static void releaseLaunching(Path work, Path root, long pid, String started, String token)
            throws IOException {
        Path file = leaseFile(work, token);
        Optional<Lease> existing = read(file);
        // Nothing to do if the lease is gone or already USING, since the runtime owns it from then
        // on.
        if (existing.isEmpty() || USING.equals(existing.get().state())) {
            return;
        }
        Lease lease = existing.get();
        // Only the launcher that published the lease, matched by root, pid and start text, may
        // delete it.
        if (!lease.root().equals(normalized(root)) || lease.pid() != pid || !lease.started().equals(started)) {
            throw new IOException("Launch lease belongs to another launcher");
        }
        Files.deleteIfExists(file);
    }

    /** Removes leases of this installation whose process has ended, and unreadable leases. */
    static void reapStale(Path work, Path root, Processes processes) throws IOException {
        Objects.requireNonNull(processes, "processes");
        String expectedRoot = normalized(root);
        for (Path file : leaseFiles(work)) {
            Optional<Lease> lease;
            // An unreadable or invalid lease is deleted outright, whatever installation it was
            // for.
            try {
                lease = read(file);
            } catch (IOException unreadable) {
                Files.deleteIfExists(file);
                continue;
            }
            // Live leases and leases of other installations are kept; only this root's ended
            // processes are removed.
            if (lease.isPresent() && lease.get().root().equals(expectedRoot)
                    && !processes.alive(lease.get().pid(), lease.get().started())) {
                Files.deleteIfExists(file);
            }
        }
    }

    /** Refuses mutation while a live process holds a lease on this installation. */
    static Decision mutatorDecision(Path work, Path root, Processes processes) throws IOException {
        Objects.requireNonNull(processes, "processes");
        String expectedRoot = normalized(root);
        // Unlike reapStale, an invalid lease here makes the whole decision throw, so it never
        // counts as permission.
        for (Path file : leaseFiles(work)) {
            Optional<Lease> lease = read(file);
            if (lease.isPresent() && lease.get().root().equals(expectedRoot)
                    && processes.alive(lease.get().pid(), lease.get().started())) {
                // The first live lease found decides. For a LAUNCHING lease of pid 4242 the reason
                // reads "a launch is in progress (pid 4242)".
                return new Decision(false, (LAUNCHING.equals(lease.get().state())
                        ? "a launch is in progress" : "the installation is in use")
                        + " (pid " + lease.get().pid() + ")");
            }
        }
        return new Decision(true, "");
    }

    private static List<Path> leaseFiles(Path work) throws IOException {
        Path directory = leases(work);
        List<Path> files = new ArrayList<>();
        // A missing folder, or one that is a symbolic link, reads as no leases.
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
            return files;
        }
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(directory, "*.json")) {
            for (Path entry : entries) {
                // With 64 files already collected, a 65th throws.
                if (files.size() >= MAX_LEASES) {
                    throw new IOException("Too many launch leases");
                }
                files.add(entry);
            }
        }
        return files;
    }

    private static Optional<Lease> read(Path file) throws IOException {
        // A symbolic link counts as existing here but fails the regular-file check below.
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
            return Optional.empty();
        }
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.size(file) > MAX_LEASE_BYTES) {
            throw new IOException("Invalid launch lease " + file.getFileName());
        }
        JsonNode node = UpdateFileSupport.JSON.readTree(Files.readAllBytes(file));
        // The pid must be a positive integer and the state LAUNCHING or USING. Root and started
        // must be JSON strings.
        if (!(node instanceof ObjectNode lease) || !FORMAT.equals(lease.path("format").asText())
                || !lease.path("root").isTextual() || !lease.path("started").isTextual()
                || !lease.path("pid").canConvertToLong() || lease.path("pid").longValue() <= 0
                || !Set.of(LAUNCHING, USING).contains(lease.path("state").asText())) {
            throw new IOException("Invalid launch lease " + file.getFileName());
        }
        return Optional.of(new Lease(lease.path("root").textValue(), lease.path("state").asText(),
                lease.path("pid").longValue(), lease.path("started").textValue()));
    }

    private static byte[] encode(Path root, String state, long pid, String started) throws IOException {
        if (pid <= 0) {
            throw new IOException("Process ids must be positive");
        }
        ObjectNode lease = UpdateFileSupport.JSON.createObjectNode();
        lease.put("format", FORMAT);
        lease.put("root", normalized(root));
        lease.put("state", state);
        lease.put("pid", pid);
        lease.put("started", Objects.requireNonNull(started, "started"));
        return UpdateFileSupport.JSON.writeValueAsBytes(lease);
    }

    private static Path leaseFile(Path work, String token) {
        // Exactly 64 lowercase hex characters, so the name holds no separators or dots and stays
        // inside the leases folder.
        if (token == null || !token.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("launch token must be 64 lowercase hex characters");
        }
        return leases(work).resolve(token + ".json");
    }

    private static Path leases(Path work) {
        // Normalized so one work folder maps to the same leases folder however it was spelled.
        return work.toAbsolutePath().normalize().resolve("leases");
    }

    private static String normalized(Path root) {
        // Roots compare as normalized absolute strings, so "/opt/app/../app" matches "/opt/app",
        // while a symlinked alias does not.
        return root.toAbsolutePath().normalize().toString();
    }
}
