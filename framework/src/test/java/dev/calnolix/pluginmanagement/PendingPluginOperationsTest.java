/*
 * Tests a journal of plugin changes kept under a home directory: installing a local jar,
 * disabling, enabling and uninstalling are only recorded when staged, and a later apply call,
 * usually on a new instance as at a restart, carries them out. Each step reports a string code.
 * Plugin jars are built on the fly with a plugin.json descriptor, with or without the entrypoint
 * class. The second test swaps a staged jar after staging and checks that apply stops, leaves the
 * installed plugin untouched, and blocks further staging and auto update until recovery.
 */
package dev.calnolix.pluginmanagement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PendingPluginOperationsTest {
    /**
     * The descriptor id; the installed file is always plugins/<ID>.jar, whatever the downloaded
     * file was called.
     */
    private static final String ID = "dev.example.sample";

    /** A plugin jar as a user would hand it in; without the entrypoint class it breaks the jar contract. */
    private static Path pluginJar(Path folder, String version, boolean withEntrypoint) throws IOException {
        // Version and the broken flag shape the file name, so several downloads can sit in one
        // folder side by side.
        Path jar = folder.resolve("sample-" + version + (withEntrypoint ? "" : "-broken") + ".jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // The descriptor names dev.example.sample.SamplePlugin as its entrypoint, and only the
            // withEntrypoint branch adds that class file.
            entry(out, "META-INF/calnolix/plugin.json", """
                    {"format": "calnolix.plugin.meta", "schemaVersion": 2, "id": "%s", "name": "Sample",
                     "version": "%s", "entrypoints": ["dev.example.sample.SamplePlugin"],
                     "calnolixApi": ">=0.1.0 <1.0.0", "authors": [{"name": "Ana"}],
                     "website": "https://example.dev/sample", "resources": [],
                     "i18n": {"baseName": "i18n/messages", "locales": []}}
                    """.formatted(ID, version));
            entry(out, "i18n/messages.properties", "plugin.name=Sample\n");
            if (withEntrypoint) {
                // The bytes are not a real class file; only the entry's presence matters, because
                // these tests never load it.
                entry(out, "dev/example/sample/SamplePlugin.class", "not loaded by these tests");
            }
        }
        return jar;
    }

    /**
     * Writes one entry as UTF-8 text and closes it, so the next putNextEntry starts clean.
     */
    private static void entry(JarOutputStream out, String name, String text) throws IOException {
        out.putNextEntry(new JarEntry(name));
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
    }

    private static Path installed(Path home) {
        return home.resolve("plugins").resolve(ID + ".jar");
    }

    @Test
    void localJarInstallDisableEnableAndUninstallTakeEffectAtTheNextStart(@TempDir Path home, @TempDir Path downloads)
            throws IOException {
        Path jar = pluginJar(downloads, "1.0.0", true);
        // Staging only prepares a copy and records it, which is why the installed path does not
        // exist yet.
        PendingPluginOperations.StagedInstall staged = new PendingPluginOperations(home).stage(jar);
        assertEquals("PLUGIN_INSTALL_PENDING", staged.code());
        assertFalse(Files.exists(installed(home)));

        // Each start applies the journal with a fresh instance, as the kernel does.
        PendingPluginOperations.ApplyResult applied = new PendingPluginOperations(home).apply();
        assertEquals("PLUGIN_PENDING_APPLIED", applied.code());
        // Apply copies the staged bytes unchanged to the install path, deletes the staged copy and
        // empties the journal.
        assertArrayEquals(Files.readAllBytes(jar), Files.readAllBytes(installed(home)));
        assertFalse(Files.exists(staged.prepared().stagedJar()));
        assertEquals(List.of(), new PendingPluginOperations(home).operations());

        // This instance only stages; each apply runs on a fresh instance, so the staged changes
        // must survive on disk.
        PendingPluginOperations pending = new PendingPluginOperations(home);
        assertTrue(pending.stageEnabled(ID, false).accepted());
        assertTrue(new PendingPluginOperations(home).apply().applied());
        assertFalse(Files.exists(installed(home)));
        // Disabling moves the installed jar to the disabled location rather than deleting it.
        assertTrue(Files.isRegularFile(pending.disabledJar(ID)));

        assertTrue(pending.stageEnabled(ID, true).accepted());
        assertTrue(pending.stageUninstall(ID).accepted());
        // Staging an uninstall after a pending enable for the same id leaves only the uninstall in
        // the journal.
        assertEquals(List.of(PendingPluginOperations.UNINSTALL),
                pending.operations().stream().map(PendingPluginOperations.Operation::type).toList());
        assertTrue(new PendingPluginOperations(home).apply().applied());
        assertFalse(Files.exists(installed(home)));
        // Uninstall removes the plugin from both the installed and the disabled locations.
        assertFalse(Files.exists(pending.disabledJar(ID)));
    }

    @Test
    void aChangedPackageKeepsTheInstalledPluginAndHoldsFurtherChanges(@TempDir Path home, @TempDir Path downloads)
            throws IOException {
        PendingPluginOperations pending = new PendingPluginOperations(home);
        // A jar missing its entrypoint is refused at staging and nothing is journaled.
        assertEquals("PLUGIN_JAR_CONTRACT_VIOLATION", pending.stage(pluginJar(downloads, "1.0.0", false)).code());
        assertEquals(List.of(), pending.operations());

        pending.stage(pluginJar(downloads, "1.0.0", true));
        pending.apply();
        byte[] first = Files.readAllBytes(installed(home));
        // The update passes its checks when staged; the bytes of the staged copy are then
        // overwritten, so they no longer match what was checked.
        PendingPluginOperations.StagedInstall update = pending.stage(pluginJar(downloads, "2.0.0", true));
        try (OutputStream out = Files.newOutputStream(update.prepared().stagedJar())) {
            out.write("swapped after the preflight".getBytes(StandardCharsets.UTF_8));
        }

        // The fresh instance finds the staged bytes changed, refuses the whole apply and reports
        // the current installation as intact.
        PendingPluginOperations.ApplyResult result = new PendingPluginOperations(home).apply();
        assertFalse(result.applied());
        assertEquals("PLUGIN_PENDING_PACKAGE_CHANGED", result.code());
        assertTrue(result.installationIntact());
        // The 1.0.0 jar stays byte for byte as installed.
        assertArrayEquals(first, Files.readAllBytes(installed(home)));
        // The recovery flag shows up on an instance that did not run the apply.
        assertTrue(pending.recoveryRequired());
        // The same state under home also blocks automatic updates.
        assertTrue(PluginUpdateGate.isAutoUpdateBlocked(home));
        // Even a valid new jar is refused while recovery is pending.
        assertEquals("PLUGIN_PENDING_RECOVERY_REQUIRED", pending.stage(pluginJar(downloads, "3.0.0", true)).code());
    }
}
