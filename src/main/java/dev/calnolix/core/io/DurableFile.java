package dev.calnolix.core.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Publishes one durable file through a same-directory staged replacement.
 *
 * <p>A durable file names its {@link WriteOptions} and {@link PublishGuard} once, so every
 * publication route applies the same policy. The methods write or adopt a staged sibling and
 * move it into place; {@linkplain #append(byte[]) appends} are written directly because
 * atomic replacement does not apply to an open log.</p>
 *
 * <p>The target is held as an absolute normalized path.</p>
 */
public final class DurableFile {

    private final Path target;
    private final WriteOptions options;
    private final PublishGuard guard;
    private final boolean createOnce;

    private DurableFile(Path target, WriteOptions options, PublishGuard guard, boolean createOnce) {
        // Normalized once here. The copy methods pass this already-absolute path, and
        // PathLocks.forPath applies the same normalization, so both name one target.
        this.target = Objects.requireNonNull(target, "target").toAbsolutePath().normalize();
        this.options = Objects.requireNonNull(options, "options");
        this.guard = Objects.requireNonNull(guard, "guard");
        this.createOnce = createOnce;
    }

    /** A replaceable file at {@code target} with default {@linkplain WriteOptions#DEFAULT options}. */
    public static DurableFile at(Path target) {
        return new DurableFile(target, WriteOptions.DEFAULT, PublishGuard.NONE, false);
    }

    /**
     * A create-once file that refuses to replace an existing target. Publication is a
     * no-replace link, so concurrent writers cannot overwrite one another.
     */
    public static DurableFile createOnce(Path target) {
        return new DurableFile(target, WriteOptions.DEFAULT, PublishGuard.NONE, true);
    }

    /** Returns a copy that publishes under {@code options}. */
    public DurableFile withOptions(WriteOptions options) {
        // Returns a new instance each time and leaves this one's options unchanged; a null
        // argument fails in the constructor.
        return new DurableFile(target, options, guard, createOnce);
    }

    /** Returns a copy that runs {@code guard} around every publication. */
    public DurableFile guardedBy(PublishGuard guard) {
        return new DurableFile(target, options, guard, createOnce);
    }

    /** Replaces the file with {@code bytes}. */
    public void replace(byte[] bytes) throws IOException {
        Objects.requireNonNull(bytes, "bytes");
        // Not cancellable: an interrupt that closes the channel mid-write is reported as
        // IO_FAILURE, not as InterruptedException.
        publish(staged -> DurableFiles.writeBytes(staged, bytes, false), false);
    }

    /**
     * Replaces the file with {@code bytes}, converting an interrupt into an
     * {@link InterruptedException} and leaving any prior content untouched.
     */
    public void replaceCancellable(byte[] bytes) throws IOException, InterruptedException {
        Objects.requireNonNull(bytes, "bytes");
        try {
            // Interrupts are checked before every channel write and once more before the guard.
            // InterruptPending passes through publish, whose finally deletes the staged file
            // first. Once the move starts, an interrupt no longer cancels.
            publish(staged -> DurableFiles.writeBytes(staged, bytes, true), true);
        } catch (DurableFiles.InterruptPending interrupted) {
            throw new InterruptedException("durable publication was cancelled before it replaced " + target);
        }
    }

    /**
     * Replaces the file with the bytes {@code producer} writes, streaming them into the
     * staged file. The target is unchanged if the producer fails.
     */
    public void replaceStreaming(OutputStreamConsumer producer) throws IOException {
        Objects.requireNonNull(producer, "producer");
        publish(staged -> DurableFiles.writeStreaming(staged, producer), false);
    }

    /**
     * Adopts an already-staged file into place, consuming {@code staged}. The file is forced,
     * passed to the guard and moved into place; {@code staged} is deleted if publication fails.
     */
    public void adopt(Path staged) throws IOException {
        Objects.requireNonNull(staged, "staged");
        publishStaged(staged, true);
    }

    /**
     * Adopts an already-staged file and keeps {@code staged} untouched on failure.
     */
    public void adoptKeepingSource(Path staged) throws IOException {
        Objects.requireNonNull(staged, "staged");
        publishStaged(staged, false);
    }

    /**
     * Appends {@code bytes} to the file, creating it if needed. Appends are written directly
     * because atomic replacement does not apply to an open log.
     */
    public void append(byte[] bytes) throws IOException {
        Objects.requireNonNull(bytes, "bytes");
        DurableFiles.append(target, bytes);
    }

    /**
     * The staged file is the caller's, so options.permissions is never applied to it. It is forced
     * before the guard sees it, and an existing create-once target fails before forcing.
     */
    private void publishStaged(Path staged, boolean deleteStagedOnFailure) throws IOException {
        Path parent = DurableFiles.requireParent(target);
        if (createOnce) {
            DurableFiles.requireAbsent(target);
        }
        boolean published = false;
        try {
            DurableFiles.forceFile(staged);
            guard.beforePublish(staged, target);
            DurableFiles.move(staged, target, options, createOnce);
            // Set right after the move: the staged path is gone by then, so a failing afterPublish
            // or directory force is not followed by a delete.
            published = true;
            guard.afterPublish(staged, target);
            forceDirectoryWhenRequested(parent);
        } finally {
            if (deleteStagedOnFailure && !published) {
                DurableFiles.deleteQuietly(staged);
            }
        }
    }

    private void publish(StagedContent content, boolean cancellable) throws IOException {
        Path parent = DurableFiles.requireParent(target);
        if (createOnce) {
            // A cheap pre-stage check keeps a doomed write from staging content only to discard it;
            // the no-replace link at publication makes the final decision.
            DurableFiles.requireAbsent(target);
        }
        // Created only after the create-once check, so a refused write leaves no staged sibling
        // behind.
        Path staged = DurableFiles.createStaged(target, options.permissions());
        boolean published = false;
        try {
            content.writeTo(staged);
            if (cancellable) {
                DurableFiles.checkInterrupted();
            }
            guard.beforePublish(staged, target);
            DurableFiles.move(staged, target, options, createOnce);
            published = true;
            guard.afterPublish(staged, target);
            forceDirectoryWhenRequested(parent);
        } finally {
            // Covers guard refusal, an InterruptPending and any failed write or move alike.
            if (!published) {
                DurableFiles.deleteQuietly(staged);
            }
        }
    }

    private void forceDirectoryWhenRequested(Path parent) throws IOException {
        if (options.durability() == WriteOptions.Durability.FILE_AND_DIRECTORY) {
            DurableFiles.forceDirectory(parent);
        }
    }

    /** Writes streaming file content to {@code out}. */
    @FunctionalInterface
    public interface OutputStreamConsumer {
        void accept(OutputStream out) throws IOException;
    }

    /** Writes the file content into a staged path. */
    @FunctionalInterface
    private interface StagedContent {
        void writeTo(Path staged) throws IOException;
    }
}
