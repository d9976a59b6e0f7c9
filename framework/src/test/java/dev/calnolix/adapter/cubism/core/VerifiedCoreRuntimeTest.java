package dev.calnolix.adapter.cubism.core;

import dev.calnolix.mapping.verification.CompatibilityResolution;
import dev.calnolix.mapping.verification.HostCompatibilityProbe;
import dev.calnolix.mapping.verification.HostCompatibilityProbeTest;
import dev.calnolix.mapping.verification.PinnedVerifiedResolverWorkflow;
import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.sdk.cubism.core.CubismCoreRuntime;
import dev.calnolix.sdk.cubism.core.MocConsistency;
import dev.calnolix.sdk.cubism.core.MocData;
import dev.calnolix.sdk.cubism.core.MocInfo;
import dev.calnolix.sdk.cubism.core.MocVersion;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The Core runtime over a core jar bound through the compatibility path. */
class VerifiedCoreRuntimeTest {
    /** Stands in for the Live2D Core library's class of MOC functions. */
    private static final String CORE = """
            package live2d;
            public final class Core {
                public static int getMocVersion(byte[] moc) { return moc.length > 3 ? moc[3] : 0; }
                public static boolean hasMocConsistency(byte[] moc) { return moc.length > 3; }
            }
            """;

    /**
     * JUnit supplies a fresh directory for each test; the source, compiled classes, jar and record
     * all live under it.
     */
    @TempDir
    Path dir;

    /** The MOC export accepts only what the library reports as a consistent MOC of a known version. */
    @Test
    void theLibrarysVersionAndConsistencyBecomeTheMocInfo() throws IOException {
        // The source goes under src/live2d so that its path matches the declared package live2d.
        Path source = Files.writeString(Files.createDirectories(dir.resolve("src/live2d")).resolve("Core.java"), CORE);
        // The returned jar is the one artifact that both the probe and the class loader read.
        Path jar = HostCompatibilityProbeTest.hostJar(dir.resolve("classes"), dir.resolve("core.jar"), List.of(source));
        Path record = Files.writeString(dir.resolve("core.json"), """
                {"format":"calnolix.verification-record/1","verificationId":"test.core",
                 "slice":"adapter.core-model.readonly","cubismVersion":"5.3.04",
                 "capabilities":["cubism.core.owned-moc.read"],"selectors":[
                 {"alias":"cubism.core.live2d.class","kind":"class","owner":"live2d/Core"},
                 {"alias":"cubism.core.live2d.get-moc-version","kind":"method","owner":"live2d/Core",
                  "name":"getMocVersion","descriptor":"([B)I","access":["static"]},
                 {"alias":"cubism.core.live2d.has-moc-consistency","kind":"method","owner":"live2d/Core",
                  "name":"hasMocConsistency","descriptor":"([B)Z","access":["static"]}]}
                """);
        // The key "core-model-read" binds this record to a slice, and the same key is used below
        // to fetch the slice's contract.
        CompatibilityResolution resolution = HostCompatibilityProbe.probe(jar, jar, Map.of("core-model-read", record));
        // With a null parent, classes resolve only from the jar and the bootstrap loader;
        // try-with-resources closes the loader after the assertions.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, null)) {
            // orElseThrow makes the test fail at once if the probe produced no contract for the
            // slice.
            VerifiedMemberResolver resolver = new PinnedVerifiedResolverWorkflow().createCompatible(record, jar,
                    loader, resolution.slice("core-model-read").contract().orElseThrow());
            CubismCoreRuntime core = new VerifiedCoreRuntime(resolver);
            // With four bytes, getMocVersion returns moc[3] = 6 and hasMocConsistency returns true
            // because 4 > 3; the runtime must report these as V5_3 and CONSISTENT.
            assertEquals(new MocInfo(MocVersion.V5_3, MocConsistency.CONSISTENT),
                    core.mocInspector().inspect(MocData.copyOf(new byte[]{'M', 'O', 'C', 6})));
            assertEquals(new MocInfo(MocVersion.UNKNOWN, MocConsistency.INCONSISTENT),
                    core.mocInspector().inspect(MocData.copyOf(new byte[]{'M'})));
        }
    }
}
