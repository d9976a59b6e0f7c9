/*
 * Drives a single update candidate through a small state machine: download() stages a transfer and
 * publishes progress, and applyOnExit() turns a STAGED result into an on-disk stage and a pending
 * task, then launches a separate JVM helper. cancel(), reset() and close() move it back out of
 * those states. Every mutable field is guarded by one lock, and every status change goes through
 * publish, which stores the value and notifies subscribers synchronously. A generation counter is
 * bumped by each new download, cancel and reset, so late callbacks from an older request see they
 * are stale and leave the status alone.
 */
package dev.calnolix.update;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Owns one release candidate from download progress through helper scheduling. */
public final class FrameworkUpdateCoordinator implements AutoCloseable {

  /**
   * A download moves IDLE to DOWNLOADING, which ends in STAGED, FAILED or CANCELLED; only STAGED
   * can advance, through scheduleHelper, to APPLY_PENDING or FAILED.
   */
  public enum State {
    IDLE,
    DOWNLOADING,
    STAGED,
    APPLY_PENDING,
    CANCELLED,
    FAILED
  }

  /**
   * While DOWNLOADING, bytesToDownload stays 0 and bytesVerified and bytesTotal follow task
   * progress; once STAGED, the last two both carry the summed entry sizes.
   */
  public record Status(
      State state,
      String version,
      long bytesToDownload,
      long bytesVerified,
      long bytesTotal,
      Optional<String> message) {

    public Status {
      Objects.requireNonNull(state, "state");
      Objects.requireNonNull(version, "version");
      Objects.requireNonNull(message, "message");
    }
  }

  /**
   * A null launcher makes scheduleHelper write the pending task and publish APPLY_PENDING without
   * starting any process.
   */
  @FunctionalInterface
  interface HelperLauncher {

    Process launch(List<String> command) throws IOException;
  }

  private final Path root;
  private final Path stagesRoot;
  private final Path workDir;
  private final Path helperClasspath;
  private final Path javaExecutable;
  private final ExecutorService io;
  private final HelperLauncher launcher;
  private final Supplier<Long> ownPid;
  /**
   * Copy-on-write lets publish iterate while subscribe or an unsubscribe Runnable changes the list
   * from another thread.
   */
  private final CopyOnWriteArrayList<Consumer<Status>> listeners =
      new CopyOnWriteArrayList<>();
  /**
   * Guards status, inFlight, transfer, staged, stageDirectory, closed and generation.
   */
  private final Object lock = new Object();

  private Status status =
      new Status(State.IDLE, "", 0, 0, 0, Optional.empty());
  /**
   * The handled future returned to callers; a repeated download call while DOWNLOADING returns
   * this same instance.
   */
  private CompletableFuture<?> inFlight;
  /**
   * The raw downloader future, kept so cancel() can interrupt the transfer itself.
   */
  private CompletableFuture<?> transfer;
  private FrameworkUpdateDownloader.Downloaded staged;
  private Path stageDirectory;
  private boolean closed;
  private long generation;

  FrameworkUpdateCoordinator(
      Path root,
      Path stagesRoot,
      Path workDir,
      Path helperClasspath,
      Path javaExecutable,
      ExecutorService io,
      HelperLauncher launcher,
      Supplier<Long> ownPid) {
    // Normalised absolute paths make the startsWith checks below and the equals check in
    // scheduleHelper compare canonical forms rather than relative or dotted spellings.
    this.root = root.toAbsolutePath().normalize();
    this.stagesRoot = stagesRoot.toAbsolutePath().normalize();
    this.workDir = workDir.toAbsolutePath().normalize();
    this.helperClasspath = helperClasspath.toAbsolutePath().normalize();
    this.javaExecutable = javaExecutable.toAbsolutePath().normalize();
    this.io = Objects.requireNonNull(io, "io");
    this.launcher = launcher;
    this.ownPid = Objects.requireNonNull(ownPid, "ownPid");
    // Rejects nesting in either direction: root /opt/app with stages /opt/app/stages fails, and so
    // does stages /opt with root /opt/app.
    if (this.stagesRoot.startsWith(this.root) || this.root.startsWith(this.stagesRoot)) {
      throw new IllegalArgumentException(
          "Stage area must be separate from the installation");
    }
  }

  /**
   * The helper's combined output is discarded, so it never blocks on a full output pipe.
   */
  static HelperLauncher defaultLauncher() {
    return command ->
        new ProcessBuilder(command)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectInput(ProcessBuilder.Redirect.PIPE)
            .start();
  }

  public Status status() {
    synchronized (lock) {
      return status;
    }
  }

  /**
   * The listener gets the current status at once on the caller's thread; running the returned
   * Runnable unsubscribes it.
   */
  public Runnable subscribe(Consumer<Status> listener) {
    listeners.add(Objects.requireNonNull(listener, "listener"));
    listener.accept(status());
    return () -> listeners.remove(listener);
  }

  /**
   * A closed coordinator or one already APPLY_PENDING returns the current status unchanged;
   * STAGED, FAILED, CANCELLED and IDLE all start a fresh request.
   */
  CompletableFuture<Status> download(
      FrameworkUpdateDownloader downloader,
      UpdateDiscovery.Candidate candidate,
      UpdateVerificationContext context) {
    synchronized (lock) {
      if (closed) {
        return CompletableFuture.completedFuture(status);
      }
      if (status.state() == State.DOWNLOADING && inFlight != null) {
        @SuppressWarnings("unchecked")
        var joined = (CompletableFuture<Status>) inFlight;
        return joined;
      }
      if (status.state() == State.APPLY_PENDING) {
        return CompletableFuture.completedFuture(status);
      }
      // Example: a download at generation 3 is cancelled (4) and restarted (5), so late callbacks
      // tagged 3 find a mismatch and do nothing.
      long requestGeneration = ++generation;
      // A candidate without an incremental release throws here, after the generation bump but
      // before any status is published.
      String version = candidate.incremental().orElseThrow().version();
      publish(
          new Status(State.DOWNLOADING, version, 0, 0, 0, Optional.empty()));
      var download =
          downloader.stage(
              candidate,
              context,
              root,
              progress -> {
                // Progress arriving after close, after a newer request or after cancel is dropped.
                synchronized (lock) {
                  if (closed
                      || generation != requestGeneration
                      || status.state() != State.DOWNLOADING) {
                    return;
                  }
                  publish(
                      new Status(
                          State.DOWNLOADING,
                          version,
                          0,
                          progress.taskVerified(),
                          progress.taskTotal(),
                          Optional.empty()));
                }
              });
      transfer = download;
      // Completion is handled on the io executor and always yields a Status, so a failed download
      // completes the returned future normally with FAILED or CANCELLED.
      inFlight =
          download.handleAsync(
              (downloaded, failure) -> {
                synchronized (lock) {
                  if (closed || generation != requestGeneration) {
                    return status;
                  }
                  if (failure != null) {
                    // Cancellation can arrive directly or wrapped, for example inside a
                    // CompletionException.
                    boolean cancelled =
                        failure instanceof CancellationException
                            || failure.getCause() instanceof CancellationException;
                    publish(
                        new Status(
                            cancelled ? State.CANCELLED : State.FAILED,
                            version,
                            0,
                            0,
                            0,
                            Optional.of(
                                cancelled
                                    ? "Download cancelled"
                                    : describe(failure))));
                  } else {
                    staged = downloaded;
                    // Example: plan entries of 10 and 20 bytes give total 30, which is reported as
                    // both verified and total; bytesToDownload comes from the plan itself.
                    long total =
                        downloaded.plan().decisions().stream()
                            .mapToLong(d -> d.entry().bytes())
                            .sum();
                    publish(
                        new Status(
                            State.STAGED,
                            version,
                            downloaded.plan().bytesToDownload(),
                            total,
                            total,
                            Optional.empty()));
                  }
                  return status;
                }
              },
              io);
      @SuppressWarnings("unchecked")
      var result = (CompletableFuture<Status>) inFlight;
      return result;
    }
  }

  /**
   * Acts only while DOWNLOADING: it bumps the generation so the completion handler ignores the
   * outcome, and it publishes CANCELLED with the last progress counts. The future is cancelled
   * outside the lock, so stages triggered by the cancel do not run with it held.
   */
  public void cancel() {
    CompletableFuture<?> toCancel;
    synchronized (lock) {
      toCancel = status.state() == State.DOWNLOADING ? transfer : null;
      if (toCancel != null) {
        generation++;
        publish(
            new Status(
                State.CANCELLED,
                status.version(),
                status.bytesToDownload(),
                status.bytesVerified(),
                status.bytesTotal(),
                Optional.empty()));
      }
    }
    if (toCancel != null) {
      toCancel.cancel(true);
    }
  }

  /**
   * This check is repeated inside scheduleHelper because the state can change before the async
   * task runs.
   */
  CompletableFuture<Status> applyOnExit() {
    synchronized (lock) {
      if (closed || status.state() != State.STAGED || staged == null) {
        return CompletableFuture.completedFuture(status);
      }
    }
    return CompletableFuture.supplyAsync(this::scheduleHelper, io);
  }

  private Status scheduleHelper() {
    FrameworkUpdateDownloader.Downloaded downloaded;
    String version;
    long requestGeneration;
    synchronized (lock) {
      if (status.state() != State.STAGED || staged == null) {
        return status;
      }
      downloaded = staged;
      // The staged result is taken so a second scheduled task finds nothing to apply.
      staged = null;
      version = status.version();
      // Captured so that a reset, cancel or new download that happens meanwhile stops this run's
      // result from being published.
      requestGeneration = generation;
    }
    try {
      Path directory = stagesRoot.resolve("stage-" + System.nanoTime());
      FrameworkUpdateStage.materialize(downloaded, directory);
      List<String> command = new ArrayList<>();
      command.add(javaExecutable.toString());
      command.add("-cp");
      // The helper must be a regular file, not followed through a symlink, with a .jar name.
      if (!Files.isRegularFile(helperClasspath, LinkOption.NOFOLLOW_LINKS)
          || !helperClasspath.getFileName().toString().endsWith(".jar")) {
        throw new IOException("Helper requires a bundled standalone agent JAR");
      }
      long helperBytes = Files.size(helperClasspath);
      // Accepted sizes run from 1 byte to 64 MiB (67,108,864 bytes).
      if (helperBytes <= 0 || helperBytes > 64L * 1024L * 1024L) {
        throw new IOException("Invalid helper JAR size");
      }
      // The JAR is copied into a fresh temp directory under stagesRoot, and the source and copy
      // are hashed over the same length before the copy is used.
      Path helperArea = Files.createTempDirectory(stagesRoot, "helper-");
      Path helperCopy = helperArea.resolve("calnolix-agent.jar");
      Files.copy(helperClasspath, helperCopy);
      if (!FrameworkUpdateCache.hash(helperClasspath, helperBytes)
          .equals(FrameworkUpdateCache.hash(helperCopy, helperBytes))) {
        throw new IOException("Helper copy digest mismatch");
      }
      // The work directory must equal root/state/runtime/update/helper, the location startup
      // health checks read.
      if (!workDir.equals(FrameworkUpdateHealth.workDirectory(root))) {
        throw new IOException("Helper work directory must match the startup recovery location");
      }
      // The runner sits beside the work directory, at root/state/runtime/update/helper-runner.jar,
      // and is replaced atomically.
      Path runner = workDir.getParent().resolve("helper-runner.jar");
      Files.createDirectories(runner.getParent());
      UpdateFileSupport.copyAtomic(helperCopy, runner);
      // The pending task is written before the launch, so it exists even when launching fails.
      FrameworkUpdatePendingTask.write(workDir, root, directory, version);
      command.add(runner.toString());
      command.add(FrameworkUpdateHelper.class.getName());
      command.add("--root");
      command.add(root.toString());
      command.add("--stage");
      command.add(directory.toString());
      command.add("--work");
      command.add(workDir.toString());
      command.add("--require-health");
      // The helper waits for this process to exit, for at most 3600 seconds.
      command.add("--wait-pid");
      command.add(Long.toString(ownPid.get()));
      command.add("--wait-seconds");
      command.add("3600");
      if (launcher != null) {
        try {
          launcher.launch(command);
        } catch (IOException | RuntimeException ignored) {
          // The pending task is already written; a failed launch is not reported.
        }
      }
      // APPLY_PENDING and the stage directory are recorded only if nothing has closed or
      // superseded this run.
      synchronized (lock) {
        if (closed || generation != requestGeneration) {
          return status;
        }
        stageDirectory = directory;
        return publish(
            new Status(
                State.APPLY_PENDING,
                version,
                status.bytesToDownload(),
                status.bytesVerified(),
                status.bytesTotal(),
                Optional.empty()));
      }
    } catch (IOException | InterruptedException | RuntimeException failure) {
      // Restores the interrupt flag, which catching the exception cleared.
      if (failure instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      synchronized (lock) {
        if (closed || generation != requestGeneration) {
          return status;
        }
        return publish(
            new Status(
                State.FAILED,
                version,
                0,
                0,
                0,
                Optional.of(describe(failure))));
      }
    }
  }

  public Status reset() {
    synchronized (lock) {
      // A running download or a scheduled apply cannot be reset, nor a stage already taken by
      // scheduleHelper. The staged result is dropped; the stage directory path is kept.
      if (status.state() == State.DOWNLOADING
          || status.state() == State.APPLY_PENDING
          || status.state() == State.STAGED && staged == null) {
        return status;
      }
      // Bumping the generation makes any outstanding download or helper callback treat itself as
      // stale.
      generation++;
      staged = null;
      return publish(new Status(State.IDLE, "", 0, 0, 0, Optional.empty()));
    }
  }

  Optional<Path> stageDirectory() {
    synchronized (lock) {
      return Optional.ofNullable(stageDirectory);
    }
  }

  /**
   * Callers must hold the lock; listeners run synchronously under it, so a slow listener delays
   * every other locked operation.
   */
  private Status publish(Status next) {
    status = next;
    for (Consumer<Status> listener : listeners) {
      try {
        listener.accept(next);
      } catch (RuntimeException ignored) {
        // A failing listener must not stop the others from being notified.
      }
    }
    return next;
  }

  /**
   * Unwraps nested wrappers: ExecutionException(CompletionException(IOException("disk full")))
   * yields "disk full". A null or blank message falls back to the simple class name.
   */
  private static String describe(Throwable failure) {
    Throwable cause = failure;
    while ((cause instanceof CompletionException
            || cause instanceof ExecutionException)
        && cause.getCause() != null) {
      cause = cause.getCause();
    }
    String message = cause.getMessage();
    return message == null || message.isBlank() ? cause.getClass().getSimpleName() : message;
  }

  /** True when an unfinished update journal is present in the work directory. */
  boolean needsRecovery() {
    // With NOFOLLOW_LINKS, a symlink named journal.json counts as present whatever its target.
    return Files.exists(workDir.resolve("journal.json"), LinkOption.NOFOLLOW_LINKS);
  }

  @Override
  public void close() {
    // Setting closed first makes in-flight callbacks ignore their results; cancel() then still
    // publishes CANCELLED if a download was running.
    synchronized (lock) {
      closed = true;
    }
    cancel();
  }
}
