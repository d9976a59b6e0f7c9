/*
 * Covers two start paths. In the first, KernelRuntime.start refuses a host before the home folder
 * is created. In the second, a local plugin runtime loads a plugins folder holding one plugin
 * whose init throws, one good plugin and one file that is not a JAR. The plugin helper writes a
 * small entry class, compiles it with the system Java compiler against the test class path, and
 * packs it with a descriptor and a message bundle, so each test plugin is a real JAR loaded the
 * normal way. After the runtime closes, the session log is read to confirm the good plugin's
 * shutdown ran.
 */
package dev.calnolix.kernel;

import dev.calnolix.adapter.host.HostSession;
import dev.calnolix.core.diagnostics.PluginWorkBudgetEvent;
import dev.calnolix.core.lifecycle.PluginLifecycleState;
import dev.calnolix.core.runtime.DefaultWorkBudgetPolicy;
import dev.calnolix.core.runtime.RuntimeScheduler;
import dev.calnolix.core.runtime.work.PluginWorkExecutorRegistry;
import dev.calnolix.mapping.verification.CompatibilityResolution;
import dev.calnolix.mapping.verification.HostCompatibilityProbe;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The kernel's start: host admission first, then plugins loaded one by one. */
class KernelStartTest {
    @TempDir
    Path temp;

    @Test
    void refusedHostStopsBeforeTheHomeFolderIsTouched() throws Exception {
        Path host = temp.resolve("host.jar");
        // The JAR holds a single empty class entry. Probed with no further inputs it resolves to
        // REJECTED, as the assertion below checks.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(host))) {
            jar.putNextEntry(new JarEntry("host/App.class"));
        }
        Path home = temp.resolve("home");
        CompatibilityResolution rejected = HostCompatibilityProbe.probe(host, null, Map.of());
        assertEquals(CompatibilityResolution.Mode.REJECTED, rejected.mode());

        // Both a rejected resolution and no resolution at all must make start throw
        // IllegalStateException. In both cases the home folder must still not exist afterwards, so
        // the refusal comes before anything is written under home.
        for (CompatibilityResolution resolution : new CompatibilityResolution[] {rejected, null}) {
            assertThrows(IllegalStateException.class, () -> KernelRuntime.start(home,
                    temp.resolve("record.json"), temp.resolve("editor.json"), null, null, null, null,
                    null, Optional.empty(), Optional.empty(), null, Optional.empty(), Optional.empty(), host, null,
                    getClass().getClassLoader(), resolution, runtime -> { }, runtime -> { }));
            assertFalse(Files.exists(home));
        }
    }

    @Test
    void pluginLoadFailuresAreReportedWithoutStoppingTheOthers() throws Exception {
        Path home = temp.resolve("home");
        Path plugins = Files.createDirectories(home.resolve("plugins"));
        // init throws after the context is set up, so this plugin ends in LOAD_FAILED under its
        // descriptor id.
        plugin(plugins.resolve("a-failing.jar"), "dev.example.failing", "throw new IllegalStateException(\"init\");");
        plugin(plugins.resolve("b-good.jar"), "dev.example.good", "");
        // A text file with a .jar name has no readable descriptor, so its failure is reported
        // under the file name instead of a plugin id.
        Files.writeString(plugins.resolve("c-broken.jar"), "not a jar");
        KernelLog log = KernelLog.openSession(home.resolve("logs"), Clock.systemUTC(), 1L, KernelLog.Sink.NONE);
        Consumer<PluginWorkBudgetEvent> events = event -> { };
        RuntimeScheduler scheduler = new RuntimeScheduler(new DefaultWorkBudgetPolicy(),
                new PluginWorkExecutorRegistry(5_000L, 1, 64, events, Clock.systemUTC()), events);
        HostSession session = new HostSession(new InMemorySelection());
        LocalPluginRuntime runtime = new LocalPluginRuntime(home, scheduler, session.adapterAccess(), log,
                session.adapterAccess().parameterLifecycle(),
                KernelRuntime.createFileChooserHistoryService(home, log), Locale.ENGLISH,
                CoreShellRuntime.frameworkAdmission());
        try {
            // Loading continues past both failures. The good plugin is the only one loaded and
            // reaches ENABLED, and both failures appear in the report.
            LocalPluginRuntime.LoadReport report = runtime.loadPlugins();

            assertEquals(List.of("dev.example.good"),
                    report.loaded().stream().map(LocalPluginRuntime.LoadedPluginSummary::pluginId).toList());
            assertEquals(PluginLifecycleState.ENABLED.name(), report.loaded().get(0).state());
            // Failures are compared as a set, so the assertion does not depend on the order in
            // which they were reported.
            assertEquals(Set.of("dev.example.failing", "c-broken.jar"),
                    report.failures().stream().map(LocalPluginRuntime.PluginFailure::pluginId)
                            .collect(Collectors.toSet()));
            assertTrue(report.failures().stream().allMatch(
                    failure -> failure.state().equals(PluginLifecycleState.LOAD_FAILED.name())));
        } finally {
            // Closing the runtime unloads the good plugin. Its shutdown writes to the session log
            // that is read once every resource is closed.
            runtime.close();
            session.close();
            scheduler.close();
            log.close();
        }
        String sessionLog = Files.readString(log.file());
        // The plugin's log line carries its id in brackets, as the generated shutdown method
        // writes only "shut down".
        assertTrue(sessionLog.contains("[dev.example.good] shut down"));
        assertTrue(sessionLog.contains("Plugin lifecycle: shutdown unload=SUCCEEDED"));
    }

    /** A plugin JAR whose one entrypoint runs initBody in init(). */
    private void plugin(Path jar, String id, String initBody) throws IOException {
        // The package is the plugin id itself, so the entry class is id.Entry and its source path
        // follows the id's dots.
        String pkg = id;
        Path sources = Files.createDirectories(temp.resolve("src-" + id).resolve(pkg.replace('.', '/')));
        // The generated class calls super.init before running initBody, so a throwing body fails
        // after the context is in place. Its shutdown logs before calling super.shutdown.
        Files.writeString(sources.resolve("Entry.java"), """
                package %s;
                public class Entry extends dev.calnolix.sdk.plugin.AbstractCalnolixPlugin {
                    @Override public void init(dev.calnolix.sdk.plugin.PluginContext context) {
                        super.init(context);
                        %s
                    }
                    @Override public void shutdown() throws Exception {
                        context().logger().info("shut down");
                        super.shutdown();
                    }
                }
                """.formatted(pkg, initBody));
        Path classes = Files.createDirectories(temp.resolve("classes-" + id));
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // run returns 0 on success. The null streams fall back to the process defaults, and the
        // test's own class path lets the SDK base class resolve.
        assertEquals(0, compiler.run(null, null, null, "-d", classes.toString(), "-cp",
                System.getProperty("java.class.path"), sources.resolve("Entry.java").toString()));
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // The descriptor names the compiled class as its only entrypoint and uses the partial
            // lower bound 0.1 in its API range.
            entry(out, "META-INF/calnolix/plugin.json", """
                    {"format": "calnolix.plugin.meta", "schemaVersion": 5, "id": "%s", "name": "%s",
                     "version": "1.0.0", "entrypoints": ["%s.Entry"], "calnolixApi": ">=0.1 <1.0.0",
                     "authors": [{"name": "Test"}], "website": "https://example.dev",
                     "resources": [], "category": "tools",
                     "i18n": {"baseName": "i18n/messages", "locales": []}}
                    """.formatted(id, id, pkg).getBytes(StandardCharsets.UTF_8));
            // Supplies the bundle that the descriptor's i18n baseName points to.
            entry(out, "i18n/messages.properties", "plugin.name=Test\n".getBytes(StandardCharsets.UTF_8));
            entry(out, pkg.replace('.', '/') + "/Entry.class",
                    Files.readAllBytes(classes.resolve(pkg.replace('.', '/')).resolve("Entry.class")));
        }
    }

    /**
     * Writes one complete entry and closes it, so the next putNextEntry starts cleanly.
     */
    private static void entry(JarOutputStream out, String name, byte[] bytes) throws IOException {
        out.putNextEntry(new JarEntry(name));
        out.write(bytes);
        out.closeEntry();
    }

    /**
     * Stores nothing: load is always empty and save discards the selection.
     */
    private static final class InMemorySelection
            implements dev.calnolix.adapter.cubism.textureatlas.TextureAtlasAutoLayoutSelection.Persistence {
        @Override
        public Optional<dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutSelection> load() {
            return Optional.empty();
        }

        @Override
        public void save(dev.calnolix.sdk.cubism.textureatlas.TextureAtlasLayoutSelection selection) {
        }
    }
}
