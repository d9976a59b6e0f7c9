/*
 * Compiles a two-class host from source, packs it into a jar whose manifest declares release
 * 5.3.04, and writes JSON verification records whose selectors describe that host. The tests then
 * hand the jar and records to HostCompatibilityProbe.probe and check the CompatibilityResolution
 * it returns: its mode, runtime admission and per-slice status. A compatible editor slice's
 * contract then builds a VerifiedMemberResolver that calls into the host through a class loader
 * cut off from the test classpath. The temp directory and jar are static, created once by
 * compileHost and shared by every test; record files are written beside them, and a reused name is
 * overwritten.
 */
package dev.calnolix.mapping.verification;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import javax.tools.ToolProvider;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Probing a small compiled host jar against records, and resolving through the result. */
public class HostCompatibilityProbeTest {
    /**
     * The static INSTANCE is built through the constructor during class initialization, so created
     * counts it; one later construct call makes the count 2.
     */
    private static final String APP = """
            package host;
            public class App {
                private static final App INSTANCE = new App("main");
                public static int created;
                public final String name;
                public App(String name) { this.name = name; created++; }
                public static App instance() { return INSTANCE; }
                public int add(int a, int b) { return a + b; }
                public String relay(Listener listener, String value) { return listener.on(value); }
            }
            """;
    /**
     * A single-method interface, used both as relay's first parameter and as the owner of
     * t.listener.class, so either proxy factory can produce a Listener.
     */
    private static final String LISTENER = """
            package host;
            public interface Listener { String on(String value); }
            """;
    /** Selectors of the editor-model record, one per JSON line. */
    private static final String EDITOR_SELECTORS = """
            {"alias":"t.app.class","kind":"class","owner":"host/App","access":["public"]},
            {"alias":"t.app.instance","kind":"method","owner":"host/App","name":"instance",
             "descriptor":"()Lhost/App;","access":["public","static"]},
            {"alias":"t.app.add","kind":"method","owner":"host/App","name":"add","descriptor":"(II)I",
             "forbidden":["static"]},
            {"alias":"t.app.relay","kind":"method","owner":"host/App","name":"relay",
             "descriptor":"(Lhost/Listener;Ljava/lang/String;)Ljava/lang/String;"},
            {"alias":"t.app.create","kind":"constructor","owner":"host/App","descriptor":"(Ljava/lang/String;)V"},
            {"alias":"t.app.name","kind":"field","owner":"host/App","name":"name","descriptor":"Ljava/lang/String;"},
            {"alias":"t.app.created","kind":"field","owner":"host/App","name":"created","descriptor":"I",
             "access":["static"]},
            {"alias":"t.listener.class","kind":"class","owner":"host/Listener","access":["interface"],
             "supertypes":["java/lang/Object"]}
            """;

    @TempDir
    static Path dir;
    /**
     * Set by compileHost before any test runs; every test probes these same bytes.
     */
    private static Path jar;

    @BeforeAll
    static void compileHost() throws IOException {
        // The sources sit under src/host so their directory matches their package host.
        Path sources = Files.createDirectories(dir.resolve("src/host"));
        // The two source files are written first and their paths passed on in order, because javac
        // reads them from disk.
        jar = hostJar(dir.resolve("classes"), dir.resolve("host.jar"), List.of(
                Files.writeString(sources.resolve("App.java"), APP),
                Files.writeString(sources.resolve("Listener.java"), LISTENER)));
    }

    /**
     * Compiles {@code sources} for release 21 into {@code classes} and jars them as {@code jar}, a
     * host declaring release 5.3.04. The tests of other packages build their hosts with it too.
     */
    public static Path hostJar(Path classes, Path jar, List<Path> sources) throws IOException {
        // The output directory is created up front so -d has somewhere to write.
        Files.createDirectories(classes);
        // --release 21 fixes the class-file level, so the compiled host does not depend on which
        // JDK runs the test.
        List<String> arguments = new ArrayList<>(List.of("--release", "21", "-d", classes.toString()));
        sources.forEach(source -> arguments.add(source.toString()));
        // Passing null streams makes the compiler use the standard ones; any result other than 0
        // means a compile error and fails the setup right here.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, arguments.toArray(String[]::new)));
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // The probe takes this attribute as the host's declared version, which is why the first
        // test reads 5.3.04 back from declaredVersion.
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "5.3.04");
        try (OutputStream file = Files.newOutputStream(jar); JarOutputStream out = new JarOutputStream(file, manifest);
             Stream<Path> files = Files.walk(classes)) {
            // Only regular files are packed, so the jar holds class entries and no directory
            // entries.
            for (Path path : files.filter(Files::isRegularFile).toList()) {
                // Paths are made relative to classes, so App.class becomes host/App.class;
                // backslashes are turned into '/' because jar entry names always use forward
                // slashes.
                out.putNextEntry(new JarEntry(classes.relativize(path).toString().replace('\\', '/')));
                Files.copy(path, out);
                out.closeEntry();
            }
        }
        return jar;
    }

    /**
     * The name sets both the file name and the verificationId test.<name>; selectors is placed
     * into the array as written, so callers pass comma-separated JSON objects.
     */
    private static Path record(String name, String slice, String version, String selectors) throws IOException {
        return Files.writeString(dir.resolve(name + ".json"), """
                {"format":"calnolix.verification-record/1","verificationId":"test.%s","slice":"%s",
                 "cubismVersion":"%s","capabilities":["test.read"],"selectors":[%s]}
                """.formatted(name, slice, version, selectors));
    }

    /**
     * Both records declare 5.3.04, matching the manifest; the project-workspace record checks only
     * that host/App exists.
     */
    private static Map<String, Path> baseRecords() throws IOException {
        return Map.of(
                "editor-model", record("editor", "adapter.editor-model.readwrite", "5.3.04", EDITOR_SELECTORS),
                "project-workspace", record("project", "adapter.project-workspace.readonly", "5.3.04",
                        "{\"alias\":\"t.app.class\",\"kind\":\"class\",\"owner\":\"host/App\"}"));
    }

    @Test
    void matchingRecordsMakeAnUnreviewedHostCompatibleAndItsResolverReachesTheMembers() throws Exception {
        // Both base slices' records match the jar, so the mode is COMPATIBLE and a runtime is
        // admitted even though the host has no reviewed entry.
        CompatibilityResolution resolution = HostCompatibilityProbe.probe(jar, null, baseRecords());
        // detail is the assertion message, so a failed probe shows its reason.
        assertEquals(CompatibilityResolution.Mode.COMPATIBLE, resolution.mode(), resolution.detail());
        assertTrue(resolution.runtimeAdmitted());
        assertEquals("5.3.04", resolution.declaredVersion());
        // The identity's artifact is the digest of these exact jar bytes.
        assertEquals(HostArtifactDigest.from(jar), resolution.identity().orElseThrow().artifact());
        SliceContract contract = resolution.slice("editor-model").contract().orElseThrow();
        // core-model-read has no record in the map, so it gets no contract.
        assertTrue(resolution.slice("core-model-read").contract().isEmpty());

        // The null parent leaves only bootstrap classes plus the jar, so host.App is loaded from
        // the jar and never from the test classpath.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, null)) {
            // The workflow binds the record file, the jar bytes, the loader and the contract from
            // the probe into one resolver.
            VerifiedMemberResolver resolver = new PinnedVerifiedResolverWorkflow()
                    .createCompatible(dir.resolve("editor.json"), jar, loader, contract);
            // instance() returns the INSTANCE field, whose name is main.
            Object app = resolver.invokeStatic("t.app.instance");
            assertTrue(resolver.isInstance("t.app.class", app));
            // The ints are boxed into varargs and the Integer result 5 is compared.
            assertEquals(5, resolver.invoke("t.app.add", app, 2, 3));
            assertEquals("main", resolver.readField("t.app.name", app));
            Object other = resolver.construct("t.app.create", "other");
            assertEquals("other", resolver.readField("t.app.name", other));
            // 2 counts INSTANCE, built when instance() first loaded the class, plus the other
            // object built just above.
            assertEquals(2, resolver.readStaticField("t.app.created"));
            // The proxy passes the listener call's arguments as an array, so args[0] is the value
            // that relay forwards.
            Function<Object[], Object> upper = args -> ((String) args[0]).toUpperCase();
            // Here the interface comes from relay's parameter 0, which is Listener; in the next
            // call it comes from the t.listener.class selector; both return the upper-cased value.
            assertEquals("HI", resolver.invoke("t.app.relay", app,
                    resolver.createFunctionalArgumentProxy("t.app.relay", 0, upper), "hi"));
            assertEquals("HO", resolver.invoke("t.app.relay", app,
                    resolver.createFunctionalProxy("t.listener.class", upper), "ho"));

            // t.app.missing is in no selector, so the resolver refuses it before any reflection.
            VerifiedAccessException refused = assertThrows(VerifiedAccessException.class,
                    () -> resolver.invoke("t.app.missing", app));
            assertEquals(VerifiedAccessException.FailureKind.UNVERIFIED_ALIAS, refused.failureKind());
            // A String is not an instance of host/App, so it is refused as the call target.
            assertEquals(VerifiedAccessException.FailureKind.INVALID_TARGET, assertThrows(
                    VerifiedAccessException.class, () -> resolver.invoke("t.app.add", "text", 1, 2)).failureKind());
            // t.app.name was verified as an instance field, so reading it statically is refused as
            // a kind mismatch.
            assertEquals(VerifiedAccessException.FailureKind.KIND_MISMATCH, assertThrows(
                    VerifiedAccessException.class, () -> resolver.readStaticField("t.app.name")).failureKind());

            // The binding authorizes its slice but never passes a reviewed-only check.
            assertTrue(resolver.isCompatibilityBinding());
            // The slice id, the capability and the alias all match the editor record, so the
            // request is authorized.
            assertTrue(resolver.authorizes("adapter.editor-model.readwrite", Set.of("test.read"),
                    Set.of("t.app.add")));
            // The exact version check passes against 5.3.04, while the admitted check stays false
            // because this binding comes from compatibility, not review.
            assertTrue(resolver.isExactCubismVersion("5.3.04"));
            assertFalse(resolver.isAdmittedCubismVersion("5.3.04"));
            // The pinned path knows no reviewed manifest for these bytes.
            assertThrows(IllegalStateException.class, () -> SliceRegistry.EDITOR_MODEL.resolverFactory()
                    .create(dir.resolve("editor.json"), jar, loader));
        }
    }

    /**
     * Each row adds one selector that fails a different check; JUnit turns the second column into
     * a StaticVerificationStatus by constant name. The duplicate row reuses t.app.class with
     * another owner, and the supertype row claims App implements Listener, which it does not.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "{\"alias\":\"x\",\"kind\":\"class\",\"owner\":\"host/Gone\"}                          | CLASS_MISSING",
            "{\"alias\":\"x\",\"kind\":\"method\",\"owner\":\"host/App\",\"name\":\"sub\",\"descriptor\":\"(II)I\"} | MEMBER_MISSING",
            "{\"alias\":\"x\",\"kind\":\"method\",\"owner\":\"host/App\",\"name\":\"add\",\"descriptor\":\"(JJ)J\"} | DESCRIPTOR_MISMATCH",
            "{\"alias\":\"x\",\"kind\":\"method\",\"owner\":\"host/App\",\"name\":\"instance\",\"descriptor\":\"()Lhost/App;\",\"forbidden\":[\"static\"]} | ACCESS_MISMATCH",
            "{\"alias\":\"x\",\"kind\":\"class\",\"owner\":\"host/App\",\"supertypes\":[\"host/Listener\"]} | SUPERTYPE_MISMATCH",
            "{\"alias\":\"t.app.class\",\"kind\":\"class\",\"owner\":\"host/Listener\"}          | DUPLICATE_ALIAS"})
    void aRecordTheJarDoesNotMatchRejectsTheHostWithItsStatus(String badSelector, StaticVerificationStatus expected)
            throws IOException {
        // A valid class selector goes first, so the refusal comes from the added selector, and the
        // duplicate row has an earlier alias to clash with.
        Path editor = record("bad", "adapter.editor-model.readwrite", "5.3.04",
                "{\"alias\":\"t.app.class\",\"kind\":\"class\",\"owner\":\"host/App\"}," + badSelector);
        // Only the editor slice is supplied, and its failure rejects the whole host, so no runtime
        // is admitted and no contract is issued.
        CompatibilityResolution resolution = HostCompatibilityProbe.probe(jar, null, Map.of("editor-model", editor));
        assertEquals(CompatibilityResolution.Mode.REJECTED, resolution.mode());
        assertFalse(resolution.runtimeAdmitted());
        assertEquals(expected, resolution.slice("editor-model").status());
        assertTrue(resolution.slice("editor-model").contract().isEmpty());
    }

    @Test
    void onlyTheBaseSlicesAdmitARuntimeAndARecordForAnotherReleaseIsRefused() throws IOException {
        // The record names 5.3.03 while the jar declares 5.3.04, so the editor slice fails with
        // ARTIFACT_MISMATCH even though every selector matches.
        Path otherRelease = record("other", "adapter.editor-model.readwrite", "5.3.03", EDITOR_SELECTORS);
        Map<String, Path> records = Map.of(
                "editor-model", otherRelease,
                "project-workspace", baseRecords().get("project-workspace"));
        CompatibilityResolution resolution = HostCompatibilityProbe.probe(jar, null, records);
        // The project-workspace slice still matches, which keeps the mode COMPATIBLE; the failed
        // base slice is what withholds runtime admission.
        assertEquals(CompatibilityResolution.Mode.COMPATIBLE, resolution.mode());
        assertFalse(resolution.runtimeAdmitted());
        assertEquals(StaticVerificationStatus.ARTIFACT_MISMATCH, resolution.slice("editor-model").status());
        // The order is asserted even though Map.of has no fixed iteration order, so the probe
        // returns slices in an order of its own.
        assertEquals(List.of("editor-model", "project-workspace"),
                resolution.slices().stream().map(CompatibilityResolution.Slice::sliceId).toList());
    }

    @Test
    void aHostWithoutAReleaseDeclarationIsRejected() throws IOException {
        // The bare jar has no manifest and only one directory entry, so it declares no release.
        Path bare = dir.resolve("bare.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(bare))) {
            out.putNextEntry(new JarEntry("host/"));
        }
        CompatibilityResolution resolution = HostCompatibilityProbe.probe(bare, null, baseRecords());
        assertEquals(CompatibilityResolution.Mode.REJECTED, resolution.mode());
        // With no declared release no identity is formed, and the host is rejected outright.
        assertTrue(resolution.identity().isEmpty());
    }
}
