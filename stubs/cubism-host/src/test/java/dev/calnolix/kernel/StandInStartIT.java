package dev.calnolix.kernel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** Starts the stand-in with the agent and the bundled plugins, as run.sh does, and reads the log. */
class StandInStartIT {
    private static final Path ROOT = Path.of("..", "..").toAbsolutePath().normalize();

    @Test
    void startsInOrderOnTheStandInAndShutsDownCleanly(@TempDir Path home) throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "the stand-in needs a display (xvfb-run)");
        Files.createDirectories(home.resolve("plugins"));
        try (DirectoryStream<Path> modules = Files.newDirectoryStream(ROOT.resolve("plugins"), Files::isDirectory)) {
            for (Path module : modules) {
                try (DirectoryStream<Path> jars = Files.newDirectoryStream(module.resolve("target"), "calnolix-plugin-*.jar")) {
                    for (Path jar : jars) Files.copy(jar, home.resolve("plugins").resolve(jar.getFileName()));
                }
            }
        }
        Process host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + ROOT.resolve("framework/target/calnolix-agent.jar") + "=home=" + home
                        + ",records=" + ROOT.resolve("stubs/cubism-host/records"),
                "-jar", ROOT.resolve("stubs/cubism-host/target/cubism-host.jar").toString())
                .redirectErrorStream(true).redirectOutput(home.resolve("stdout.txt").toFile()).start();
        try {
            assertTrue(waitFor(home, "reports-and-banner completed", 120), "the start did not finish");
            List<String> log = log(home);
            int active = indexOf(log, "published: ACTIVE");
            int scanned = indexOf(log, "Scanned " + home.resolve("plugins"));
            int loaded = indexOf(log, "Plugin loading finished");
            int shell = indexOf(log, "Core shell started");
            int banner = indexOf(log, "reports-and-banner completed");
            assertTrue(0 <= active && active < scanned && scanned < loaded && loaded < shell && shell < banner,
                    () -> String.join("\n", log));
            // The kernel checks each jar against its descriptor before it loads the plugin.
            try (DirectoryStream<Path> modules = Files.newDirectoryStream(ROOT.resolve("plugins"), Files::isDirectory)) {
                for (Path module : modules) {
                    String loadedLine = "[dev.calnolix.plugin." + module.getFileName() + "] Plugin lifecycle: load succeeded";
                    assertTrue(log.stream().anyMatch(line -> line.contains(loadedLine)), loadedLine);
                }
            }
        } finally {
            host.destroy();
            assertTrue(host.waitFor(60, TimeUnit.SECONDS));
        }
        assertTrue(waitFor(home, "Calnolix shutdown complete", 5));
        assertFalse(log(home).stream().anyMatch(line -> line.contains("unload") && line.contains("FAILED")));
    }

    private static boolean waitFor(Path home, String text, int seconds) throws Exception {
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds); System.nanoTime() < end; Thread.sleep(250)) {
            if (log(home).stream().anyMatch(line -> line.contains(text))) return true;
        }
        return false;
    }

    private static List<String> log(Path home) throws IOException {
        Path logs = home.resolve("logs");
        if (!Files.isDirectory(logs)) return List.of();
        try (Stream<Path> files = Files.list(logs)) {
            Path file = files.filter(path -> path.toString().endsWith(".log")).findFirst().orElse(null);
            return file == null ? List.of() : Files.readAllLines(file);
        }
    }

    private static int indexOf(List<String> log, String text) {
        for (int i = 0; i < log.size(); i++) if (log.get(i).contains(text)) return i;
        return -1;
    }
}
