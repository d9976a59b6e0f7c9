package dev.calnolix.bootstrap;

import dev.calnolix.mapping.verification.CompatibilityResolution;
import dev.calnolix.mapping.verification.StaticVerificationStatus;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.tools.ToolProvider;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
        Path classes = Files.createDirectories(dir.resolve("classes"));
        List<String> arguments = new ArrayList<>(List.of("--release", "21", "-d", classes.toString()));
        try (Stream<Path> sources = Files.walk(STAND_IN.resolve("src/main/java"))) {
            sources.filter(path -> path.toString().endsWith(".java")).forEach(path -> arguments.add(path.toString()));
        }
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, arguments.toArray(String[]::new)));
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "5.3.04");
        hostJar = dir.resolve("cubism-host.jar");
        try (OutputStream file = Files.newOutputStream(hostJar); JarOutputStream out = new JarOutputStream(file, manifest);
             Stream<Path> files = Files.walk(classes)) {
            for (Path path : files.filter(Files::isRegularFile).toList()) {
                out.putNextEntry(new JarEntry(classes.relativize(path).toString().replace('\\', '/')));
                Files.copy(path, out);
                out.closeEntry();
            }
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

    @Test
    void aRecordTheStandInDoesNotMatchKeepsTheRuntimeOut() throws IOException {
        Path records = Files.createDirectories(dir.resolve("changed"));
        for (String slice : List.of("project-workspace", "editor-model")) {
            String name = "cubism-5.3.04-" + slice + ".json";
            Files.copy(STAND_IN.resolve("records").resolve(name), records.resolve(name));
        }
        Path editorModel = records.resolve("cubism-5.3.04-editor-model.json");
        Files.writeString(editorModel, Files.readString(editorModel)
                .replace("\"getGuid\"", "\"getIdentity\""));

        CompatibilityResolution resolution = new VerificationRecordFolder(records).probe(hostJar, null).resolution();
        assertFalse(resolution.runtimeAdmitted());
        assertEquals(StaticVerificationStatus.MEMBER_MISSING, resolution.slice("editor-model").status());
        assertTrue(resolution.slice("editor-model").contract().isEmpty());
    }
}
