/*
 * Handles the startup side of an update, using a work directory under the installation home that
 * scheduleHelper checks its own work directory against. confirmRuntimeUsing records the running
 * JVM as a user of the installation, and startupSucceeded confirms a journaled update as healthy.
 * Both take the launch lock, retrying for about five seconds, before touching lease or journal
 * state. startupSucceeded reports failures of type Exception to the diagnostic consumer as coded
 * strings instead of throwing.
 */
package dev.calnolix.update;

import dev.calnolix.core.FrameworkBuildInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/** Confirms a pending framework update once the runtime has started successfully. */
public final class FrameworkUpdateHealth {

  private FrameworkUpdateHealth() {}

  /**
   * Example: home /opt/app gives /opt/app/state/runtime/update/helper.
   */
  public static Path workDirectory(Path home) {
    return home.toAbsolutePath()
        .normalize()
        .resolve("state/runtime/update/helper");
  }

  /** Records the current JVM process as using the installation. */
  public static void confirmRuntimeUsing(Path home, String token)
      throws IOException, InterruptedException {
    Path root = home.toAbsolutePath().normalize();
    Path work = workDirectory(root);
    // Pid and start instant together identify this process; an IOException is thrown if the
    // platform reports no start instant.
    long pid = ProcessHandle.current().pid();
    String started =
        ProcessHandle.current()
            .info()
            .startInstant()
            .orElseThrow(() -> new IOException("Runtime start instant unavailable"))
            .toString();
    try (FrameworkUpdateLock transaction = acquireLaunchLock(work)) {
      // Stale leases are reaped before this process's lease is completed, under the same lock.
      FrameworkUpdateLaunchLease.reapStale(
          work, root, FrameworkUpdateLaunchLease.SYSTEM);
      FrameworkUpdateLaunchLease.completeToUsing(
          work, root, pid, started, token);
    }
  }

  private static FrameworkUpdateLock acquireLaunchLock(Path work)
      throws IOException, InterruptedException {
    // Any IOException counts as busy; attempts repeat every 50 ms for about 5 seconds, and the
    // last failure is rethrown.
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
    while (true) {
      try {
        return FrameworkUpdateLock.acquire(work);
      } catch (IOException busy) {
        // Retry until the lock is free or the deadline has passed.
        if (System.nanoTime() >= deadline) {
          throw busy;
        }
        Thread.sleep(50);
      }
    }
  }

  private static String describe(Throwable failure) {
    // Unwraps only one wrapper level and formats "IOException: message", or the bare class name
    // when the message is null or blank.
    Throwable cause =
        failure instanceof CompletionException
                || failure instanceof ExecutionException
            ? (failure.getCause() == null ? failure : failure.getCause())
            : failure;
    return cause.getClass().getSimpleName()
        + (cause.getMessage() == null || cause.getMessage().isBlank()
            ? ""
            : ": " + cause.getMessage());
  }

  public static void startupSucceeded(Path home, Consumer<String> diagnostic) {
    try {
      // Refuses to run on the Swing event thread, since it blocks on the lock and on file I/O.
      if (SwingUtilities.isEventDispatchThread()) {
        throw new IOException("Startup health verification cannot run on EDT");
      }
      Path artifact = FrameworkRuntimeArtifact.resolve();
      if (artifact == null) {
        diagnostic.accept("UPDATE_STARTUP_NOT_CONFIRMED: runtime artifact unavailable");
        return;
      }
      Path work = workDirectory(home);
      // With no journal there is nothing to confirm, and nothing is reported.
      if (!Files.exists(work.resolve("journal.json"), LinkOption.NOFOLLOW_LINKS)) {
        return;
      }
      try (FrameworkUpdateLock transaction = acquireLaunchLock(work)) {
        FrameworkUpdateApplier applier = new FrameworkUpdateApplier(home, work);
        // When a receipt is tracked, it is loaded and verified with the bundled keys before health
        // is confirmed; an empty key set counts as a failure.
        if (applier.hasTrackedReceipt()) {
          Map<String, PublicKey> keys = FrameworkUpdateTrust.bundled().activeKeys();
          if (keys.isEmpty()) {
            throw new IOException("Framework signing keys unavailable");
          }
          new FrameworkInstallationReceiptLoader(
                  home, new UpdateManifestVerifier(keys))
              .load();
        }
        // CONFIRMED is reported only when confirmHealthy returns true; false is silent.
        if (applier.confirmHealthy(FrameworkBuildInfo.current().version(), artifact)) {
          diagnostic.accept("UPDATE_STARTUP_CONFIRMED");
        }
      }
    } catch (Exception failure) {
      if (failure instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      diagnostic.accept("UPDATE_STARTUP_NOT_CONFIRMED: " + describe(failure));
    }
  }
}
