/*
 * Probes agent executables to decide whether each can act as a harness, and caches each result per
 * path for 30 seconds in a static map shared by all callers. discover walks candidate paths in
 * order. It probes each one through checked, emits one diagnostics line per candidate, and returns
 * the first available path, or else the first failure. A probe first runs the executable with
 * --version to scrape an optional version. It then either starts an ACP client briefly or runs a
 * help command and looks for protocol-specific markers. invalidate empties the cache so the next
 * query probes again.
 */
package dev.calnolix.plugin.acp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AgentAvailability {
  record Detection(Path executable, boolean available, String version, String reason) {}

  private record Check(long checkedAt, boolean available, String version, String reason) {}

  /**
   * Keyed by the exact Path passed in; version reads this map without probing, so it returns ""
   * for a path never checked and may return an expired entry.
   */
  private static final Map<Path, Check> CACHE = new ConcurrentHashMap<>();
  private static final Pattern VERSION =
      Pattern.compile("\\b\\d+\\.\\d+\\.\\d+(?:[-+][0-9A-Za-z.-]+)?\\b");

  private AgentAvailability() {}

  static void invalidate() {
    CACHE.clear();
  }

  /** Whether the executable passes the availability probe; results are cached for 30 seconds. */
  static boolean available(AgentProfile profile, Path executable) {
    return checked(profile, executable).available();
  }

  /** Version from the most recent probe of the exact executable path. */
  static String version(Path executable) {
    Check check = CACHE.get(executable);
    return check == null ? "" : check.version();
  }

  private static Check checked(AgentProfile profile, Path executable) {
    Check cached = CACHE.get(executable);
    // Age is measured with nanoTime differences; an entry 30 s or older is probed again. Two
    // threads that miss at once both probe, and the later put wins.
    if (cached != null && System.nanoTime() - cached.checkedAt() < TimeUnit.SECONDS.toNanos(30)) {
      return cached;
    }
    Check result = check(profile, executable);
    CACHE.put(executable, result);
    return result;
  }

  static Optional<Path> locate(AgentProfile profile) {
    return locate(profile, ignored -> {});
  }

  static Optional<Path> locate(AgentProfile profile, Consumer<String> diagnostics) {
    Detection found = discover(profile, diagnostics);
    return found.available() ? Optional.of(found.executable()) : Optional.empty();
  }

  static Detection discover(AgentProfile profile, Consumer<String> diagnostics) {
    List<Path> candidates = new ArrayList<>();
    for (String name : profile.executableCandidates()) candidates.addAll(AgentLocator.findExecutables(name));
    return discover(profile, candidates, diagnostics);
  }

  static Optional<Path> locate(
      AgentProfile profile, List<Path> candidates, Consumer<String> diagnostics) {
    Detection found = discover(profile, candidates, diagnostics);
    return found.available() ? Optional.of(found.executable()) : Optional.empty();
  }

  static Detection discover(
      AgentProfile profile, List<Path> candidates, Consumer<String> diagnostics) {
    // Keeps the earliest failure so its reason is reported. For candidates [a:
    // probe-failed-IOException, b: native-mode-not-advertised], the result is a's detection.
    Detection firstFailure = null;
    for (Path candidate : candidates) {
      Check check = checked(profile, candidate);
      diagnostics.accept(
          profile.id()
              + " path="
              + candidate
              + " version="
              + (check.version().isEmpty() ? "unknown" : check.version())
              + " status="
              + check.reason());
      Detection detection = new Detection(candidate, check.available(), check.version(), check.reason());
      if (check.available()) return detection;
      if (firstFailure == null) firstFailure = detection;
    }
    // Only an empty candidate list gets this extra line, because every probed candidate already
    // produced its own line above.
    if (candidates.isEmpty()) diagnostics.accept(profile.id() + " status=executable-not-found");
    return firstFailure == null
        ? new Detection(null, false, "", "executable-not-found")
        : firstFailure;
  }

  private static Check result(boolean available, String version, String reason) {
    return new Check(System.nanoTime(), available, version, reason);
  }

  private static Check check(AgentProfile profile, Path executable) {
    String version = "";
    try {
      // The pattern takes the first x.y.z with an optional suffix, so "tool 1.4.2-beta.1" yields
      // "1.4.2-beta.1".
      Matcher match =
          VERSION.matcher(probe(List.of(executable.toString(), "--version")));
      if (match.find()) version = match.group();
    } catch (InterruptedException failure) {
      Thread.currentThread().interrupt();
      return result(false, version, "interrupted");
    } catch (Exception ignored) {
      // The version is optional; availability is decided below.
    }
    AgentProtocol protocol = AgentProtocol.forExecutable(profile, executable);
    if (protocol == AgentProtocol.ACP) {
      // For ACP, starting a client with the profile's arguments in the user home directory and
      // closing it without an exception counts as available. Any caught failure becomes
      // initialize-failed-<exception simple name>.
      try (AcpClient ignored =
          AcpClient.start(
              new AgentLaunchSpec(command(profile, executable), Path.of(System.getProperty("user.home"))),
              new AcpListener() {})) {
        return result(true, version, "available");
      } catch (IOException | AcpException | RuntimeException failure) {
        return result(
            false, version, "initialize-failed-" + failure.getClass().getSimpleName());
      }
    }
    ArrayList<String> arguments = new ArrayList<>();
    arguments.add(executable.toString());
    // For Codex, help is requested for the app-server subcommand, and that output must mention
    // app-server.
    if (protocol == AgentProtocol.CODEX) arguments.add("app-server");
    arguments.add("--help");
    try {
      String help = probe(arguments);
      boolean supported =
          switch (protocol) {
            case CODEX -> help.contains("app-server");
            case CLAUDE -> help.contains("stream-json") && help.contains("--input-format");
            case PI -> help.contains("rpc") && help.contains("--extension");
            // Protocols without a case here are never supported and get
            // native-mode-not-advertised.
            default -> false;
          };
      return result(supported, version, supported ? "available" : "native-mode-not-advertised");
    } catch (InterruptedException failure) {
      Thread.currentThread().interrupt();
      return result(false, version, "interrupted");
    } catch (Exception failure) {
      return result(false, version, "probe-failed-" + failure.getClass().getSimpleName());
    }
  }

  private static String probe(List<String> command) throws Exception {
    try (AcpProcessTransport process =
        AcpProcessTransport.start(new AgentLaunchSpec(command, Path.of(System.getProperty("user.home"))))) {
      CompletableFuture<String> stdout = read(process.stdout());
      CompletableFuture<String> stderr = read(process.stderr());
      try {
        // The deadline is taken before waiting on the output, so the exit wait gets only what
        // remains of one 15 s budget. A timeout surfaces in check as
        // probe-failed-TimeoutException, and a nonzero exit code as probe-failed-IOException.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        CompletableFuture.allOf(stdout, stderr).get(15, TimeUnit.SECONDS);
        if (process.awaitExit(deadline - System.nanoTime()) != 0) {
          throw new IOException("Harness probe exited unsuccessfully");
        }
        // Both streams are joined because the markers may appear on either one.
        return stdout.join() + "\n" + stderr.join();
      } finally {
        // Terminates the process on every path, including success and timeout, with a 100 ms grace
        // period.
        process.terminate(Duration.ofMillis(100));
      }
    }
  }

  private static CompletableFuture<String> read(InputStream input) {
    // Each stream is drained on its own async task, so a full pipe on one stream cannot stall the
    // process while the other is read. An IOException is wrapped so it surfaces through the
    // future.
    return CompletableFuture.supplyAsync(
        () -> {
          try {
            return readProbeOutput(input);
          } catch (IOException failure) {
            throw new CompletionException(failure);
          }
        });
  }

  /** Keeps availability probes bounded while still draining arbitrarily verbose startup output. */
  static String readProbeOutput(InputStream input) throws IOException {
    // Reading continues to end of stream, but only the first 128 KiB is kept. For 200 KiB of
    // output, 131072 bytes are returned as text and the rest is read and dropped, so the child
    // never blocks on a full pipe.
    int limit = 128 * 1024;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int count;
    while ((count = input.read(buffer)) != -1) {
      int keep = Math.min(count, limit - captured.size());
      if (keep > 0) captured.write(buffer, 0, keep);
    }
    return captured.toString(StandardCharsets.UTF_8);
  }

  /**
   * Only the ACP start uses this full command line: the executable followed by the profile's
   * arguments.
   */
  private static List<String> command(AgentProfile profile, Path executable) {
    ArrayList<String> command = new ArrayList<>();
    command.add(executable.toString());
    command.addAll(profile.arguments());
    return command;
  }
}
