/*
 * Session log. openSession creates a file named after the start time and pid; write filters by
 * level, builds a header line plus any stack lines, and append writes them under the monitor,
 * counting them against the storage limit. After each entry the writer is flushed, and the lines
 * are then mirrored to the sink outside the monitor. setMaxStorageMiB changes the limit and prunes
 * older session files. After close, or once the limit is reached, entries go neither to the file
 * nor to the sink.
 */
package dev.calnolix.kernel;

import dev.calnolix.runtime.log.RuntimeDiagnostics;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * The framework's session log: one file per process under the home's log folder, one line per
 * entry ("timestamp LEVEL [component] message"), failures followed by their bounded stack lines.
 * Entries below the minimum level are dropped. Older session files are pruned so the folder stays
 * within the storage limit; once the current session alone reaches it, later entries are dropped
 * after one notice. Every entry may also go to a {@link Sink}.
 */
final class KernelLog implements RuntimeDiagnostics.Sink, AutoCloseable {
    /** Entry levels, least severe first. */
    enum Level { DEBUG, INFO, WARN, ERROR }

    /** A second destination for every written line, such as the console. */
    @FunctionalInterface
    interface Sink {
        /**
         * A sink that discards every line.
         */
        Sink NONE = (level, line) -> {
        };

        void write(Level level, String line);
    }

    static final String FILE_PREFIX = "calnolix-";
    static final String FILE_SUFFIX = ".log";
    /**
     * UTC stamps of fixed width, so names sort by start time; the pid appended after the stamp
     * separates sessions that start in the same second.
     */
    private static final DateTimeFormatter FILE_STAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.ROOT).withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter LINE_STAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT)
                    .withZone(ZoneOffset.UTC);
    private static final long MIB = 1024L * 1024L;

    private final Path directory;
    private final Path file;
    private final Clock clock;
    private final Sink sink;
    private final Writer writer;
    /**
     * Volatile because write reads it without holding the monitor.
     */
    private volatile Level minimumLevel = Level.INFO;
    /**
     * Default limit of 100 MiB, shared by every session file in the folder.
     */
    private long maxStorageBytes = 100L * MIB;
    /**
     * Counts characters plus one newline per line written by this instance, not UTF-8 bytes;
     * existing content of the file is not counted.
     */
    private long writtenBytes;
    /**
     * Once set it is never cleared, so the limit notice appears at most once.
     */
    private boolean limitReached;
    private boolean closed;

    private KernelLog(Path directory, Path file, Clock clock, Sink sink, Writer writer) {
        this.directory = directory;
        this.file = file;
        this.clock = clock;
        this.sink = sink;
        this.writer = writer;
    }

    /** Opens a new session file named after the start time and process id. */
    static KernelLog openSession(Path directory, Clock clock, long pid, Sink sink) throws IOException {
        Objects.requireNonNull(directory, "directory");
        Objects.requireNonNull(clock, "clock");
        Objects.requireNonNull(sink, "sink");
        Files.createDirectories(directory);
        Path file = directory.resolve(FILE_PREFIX + FILE_STAMP.format(clock.instant()) + "-" + pid
                + FILE_SUFFIX);
        // The file is opened with CREATE and APPEND, so a file that already has this name is
        // extended rather than truncated.
        Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
        return new KernelLog(directory, file, clock, sink, writer);
    }

    Path file() {
        return file;
    }

    /** Accepts DEBUG, INFO, WARN or ERROR in any case; any other value keeps the current level. */
    void setMinimumLevel(String level) {
        // A null value is ignored without any warning.
        if (level == null) {
            return;
        }
        try {
            // Trimmed and upper-cased, so " warn " selects WARN.
            minimumLevel = Level.valueOf(level.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            // This warning passes through the level filter itself, so it is dropped when the
            // minimum level is ERROR.
            warn("log", "Unknown log level " + KernelLogFormatter.safe(level, 32)
                    + "; keeping " + minimumLevel);
        }
    }

    /** Sets the storage limit of the log folder; values below 1 MiB count as 1 MiB. */
    void setMaxStorageMiB(int mebibytes) {
        synchronized (this) {
            // The int is widened to long before multiplying, so 4096 MiB gives 4294967296 without
            // overflow; 0 or a negative value becomes 1 MiB.
            maxStorageBytes = Math.max(1, mebibytes) * MIB;
        }
        // Pruning runs outside the monitor, and this is the only place it is triggered.
        pruneOlderSessions();
    }

    @Override
    public void debug(String component, String message) {
        write(Level.DEBUG, component, message, null);
    }

    @Override
    public void info(String component, String message) {
        write(Level.INFO, component, message, null);
    }

    @Override
    public void warn(String component, String message) {
        write(Level.WARN, component, message, null);
    }

    @Override
    public void error(String component, String message, Throwable failure) {
        write(Level.ERROR, component, message, failure);
    }

    /** Writes a multi-line block at INFO, whatever the minimum level. */
    void banner(String text) {
        List<String> lines = new ArrayList<>();
        // Splitting with -1 keeps trailing empty strings, so "a\n" yields "a" and an empty line;
        // banner lines get no timestamp or level.
        for (String line : KernelLogFormatter.safeMultiline(text, KernelLogFormatter.MAX_MESSAGE_CHARS)
                .split("\n", -1)) {
            lines.add(line);
        }
        // Calls append directly, which bypasses the level filter in write.
        append(Level.INFO, lines);
    }

    @Override
    public void close() {
        synchronized (this) {
            // A second close does nothing.
            if (closed) {
                return;
            }
            closed = true;
            try {
                writer.close();
            } catch (IOException ignored) {
                // Nothing is left to report it to.
            }
        }
    }

    private void write(Level level, String component, String message, Throwable failure) {
        // Compares enum order: with WARN as the minimum, DEBUG and INFO are dropped.
        if (level.compareTo(minimumLevel) < 0) {
            return;
        }
        List<String> lines = new ArrayList<>();
        // "%-5s" pads "INFO" and "WARN" to five columns, so the brackets line up with DEBUG and
        // ERROR.
        lines.add(LINE_STAMP.format(clock.instant()) + " " + String.format(Locale.ROOT, "%-5s", level)
                + " [" + KernelLogFormatter.safe(component, KernelLogFormatter.MAX_COMPONENT_CHARS)
                + "] " + KernelLogFormatter.safe(message, KernelLogFormatter.MAX_MESSAGE_CHARS));
        if (failure != null) {
            // Stack lines count against the limit like any other line.
            lines.addAll(KernelLogFormatter.capture(failure).formattedLines());
        }
        append(level, lines);
    }

    private void append(Level level, List<String> lines) {
        synchronized (this) {
            if (closed || limitReached) {
                return;
            }
            try {
                for (String line : lines) {
                    // With a 1048576 limit, 1048570 counted and a 10-character line, 1048570 + 11
                    // exceeds the limit, so the notice is written instead; the notice itself is
                    // not counted.
                    long size = (long) line.length() + 1L;
                    if (writtenBytes + size > maxStorageBytes) {
                        limitReached = true;
                        writer.write(LINE_STAMP.format(clock.instant())
                                + " WARN  [log] Log storage limit reached; later entries are dropped\n");
                        // The rest of this entry is skipped; lines already written stay in the
                        // file.
                        break;
                    }
                    writer.write(line);
                    writer.write('\n');
                    writtenBytes += size;
                }
                // Flushed after every entry, so the file is current when the call returns.
                writer.flush();
            } catch (IOException failure) {
                // A log that cannot write must not fail the caller.
            }
        }
        // The sink gets every line of the entry, even those cut off by the limit in this same
        // call, and runs outside the monitor so it does not hold up other writers.
        for (String line : lines) {
            try {
                sink.write(level, line);
            } catch (RuntimeException ignored) {
                // A failing mirror must not fail the caller.
            }
        }
    }

    /**
     * Deletes the oldest other session files until the folder, this session included, fits the
     * storage limit.
     */
    private void pruneOlderSessions() {
        long limit;
        synchronized (this) {
            // Only the limit is read under the monitor; the listing and deletions run without it.
            limit = maxStorageBytes;
        }
        List<Path> others;
        try (Stream<Path> listing = Files.list(directory)) {
            // Only files with the log prefix and suffix are candidates, and the current session is
            // never deleted.
            others = listing
                    .filter(path -> !path.equals(file))
                    .filter(path -> {
                        String name = path.getFileName().toString();
                        return name.startsWith(FILE_PREFIX) && name.endsWith(FILE_SUFFIX)
                                && Files.isRegularFile(path);
                    })
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .toList();
        } catch (IOException unreadable) {
            return;
        }
        // The current session counts toward the total even though it is never deleted.
        long total = sizeOf(file);
        for (Path other : others) {
            total += sizeOf(other);
        }
        for (Path oldest : others) {
            // With a 1 MiB limit, a 0.3 MiB current file and older files of 0.5 and 0.4 MiB, the
            // total is 1.2; deleting the oldest leaves 0.7, and pruning stops.
            if (total <= limit) {
                break;
            }
            long size = sizeOf(oldest);
            try {
                Files.deleteIfExists(oldest);
                // The size is subtracted only after a successful delete; a file that cannot be
                // deleted is kept, and the loop moves on to the next.
                total -= size;
            } catch (IOException locked) {
                // Kept; another process may still hold it.
            }
        }
    }

    private static long sizeOf(Path path) {
        try {
            return Files.size(path);
        } catch (IOException missing) {
            // A file that cannot be measured counts as zero bytes.
            return 0L;
        }
    }
}
