package dev.calnolix.bootstrap;

import dev.calnolix.mapping.verification.CompatibilityResolution;
import dev.calnolix.mapping.verification.HostCompatibilityProbeTest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The agent's admission probe on the host stand-in, with the records the stand-in ships. */
class VerificationRecordFolderTest {
    private static final Path STAND_IN = Path.of("..", "stubs", "cubism-host");

    @TempDir
    static Path dir;
    private static Path hostJar;

    /** Builds the stand-in jar as its module does: its classes and its declared release. */
    @BeforeAll
    static void buildStandIn() throws IOException {
        try (Stream<Path> sources = Files.walk(STAND_IN.resolve("src/main/java"))) {
            hostJar = HostCompatibilityProbeTest.hostJar(dir.resolve("classes"), dir.resolve("cubism-host.jar"),
                    sources.filter(path -> path.toString().endsWith(".java")).toList());
        }
    }

    @Test
    void theStandInIsAdmittedCompatibleWithItsShippedRecords() throws IOException {
        VerificationRecordFolder.Probed probed = new VerificationRecordFolder(STAND_IN.resolve("records"))
                .probe(hostJar, null);
        CompatibilityResolution resolution = probed.resolution();
        assertEquals(CompatibilityResolution.Mode.COMPATIBLE, resolution.mode(), resolution.detail());
        assertTrue(resolution.runtimeAdmitted());
        assertEquals(Set.of("project-workspace", "editor-model", "ui-top-menu"), probed.records().keySet());
        assertTrue(resolution.slice("project-workspace").contract().isPresent());
        assertTrue(resolution.slice("editor-model").contract().isPresent());
    }
}
