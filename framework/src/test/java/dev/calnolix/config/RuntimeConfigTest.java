/*
 * Exercises the rules for config.json in a temporary home directory. A repository read and update
 * round trip must work, and a malformed file must make both read and update throw. The malformed
 * bytes must stay untouched, with one RUNTIME_CONFIG_REJECTED diagnostic per refused attempt. The
 * startup policy keeps entries with valid types and reports the rest one message each. Safe mode
 * turns off even hooks that were never mentioned, and a root that is not an object falls back to
 * defaults.
 */
package dev.calnolix.config;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules of {@code <home>/config.json}: the repository and the startup policy read from it. */
class RuntimeConfigTest {
    @TempDir
    Path home;

    @Test
    void updatesRoundTripAndARejectedFileIsNeitherReadNorOverwritten() throws IOException {
        List<String> diagnostics = new ArrayList<>();
        RuntimeConfigRepository config = new RuntimeConfigRepository(home, diagnostics::add);
        // No file exists yet, so the read yields an empty root.
        assertEquals(0, config.read().size());
        // An update receives the current root and writes back what it returns; put returns the
        // same object, so the one-liner works.
        config.update(root -> root.put("logLevel", "DEBUG"));
        config.update(root -> {
            root.withObject("guide").put("showOnStartup", false);
            return root;
        });
        assertEquals("DEBUG", config.read().path("logLevel").asText());
        // The default of true means false can only come from the stored value.
        assertFalse(config.read().path("guide").path("showOnStartup").asBoolean(true));

        Path file = home.resolve("config.json");
        // Truncated JSON that cannot be parsed.
        Files.writeString(file, "{\"logLevel\": \"DEBUG\",");
        assertThrows(IllegalStateException.class, config::read);
        assertThrows(IllegalStateException.class, () -> config.update(root -> root.put("logLevel", "INFO")));
        // The refused update left the rejected bytes exactly as written.
        assertEquals("{\"logLevel\": \"DEBUG\",", Files.readString(file));
        assertTrue(diagnostics.stream().allMatch(message -> message.startsWith("RUNTIME_CONFIG_REJECTED")));
        // One diagnostic for the refused read and one for the refused update; the earlier
        // successful reads added none.
        assertEquals(2, diagnostics.size());
    }

    @Test
    void theStartupPolicyKeepsWhatFitsReportsTheRestAndSafeModeRefusesEveryHook() throws IOException {
        List<String> rejected = new ArrayList<>();
        Files.writeString(home.resolve("config.json"),
                "{\"hooks\": {\"cubism.shader.uniform\": false, \"cubism.mesh.interpolation\": \"no\"}}");
        RuntimeStartupConfig policy = RuntimeStartupConfig.load(home, rejected::add);
        assertFalse(policy.hookEnabled(RuntimeStartupConfig.SHADER_UNIFORM_HOOK));
        // The string "no" is not a boolean, so the entry is dropped and the hook keeps its enabled
        // default.
        assertTrue(policy.hookEnabled(RuntimeStartupConfig.MESH_INTERPOLATION_HOOK));
        // A hook absent from the file is enabled by default.
        assertTrue(policy.hookEnabled("cubism.render.sorting-info-cache"));
        assertEquals(List.of("RUNTIME_STARTUP_CONFIG_REJECTED: hooks.cubism.mesh.interpolation must be a boolean"),
                rejected);

        Files.writeString(home.resolve("config.json"), "{\"safeMode\": true}");
        // Safe mode refuses even a hook the file never names.
        assertFalse(RuntimeStartupConfig.load(home, rejected::add).hookEnabled("cubism.render.sorting-info-cache"));

        rejected.clear();
        // A root array is not an object: all defaults apply and the file is reported once.
        Files.writeString(home.resolve("config.json"), "[]");
        RuntimeStartupConfig defaults = RuntimeStartupConfig.load(home, rejected::add);
        assertFalse(defaults.safeMode());
        assertTrue(defaults.hookEnabled(RuntimeStartupConfig.SHADER_UNIFORM_HOOK));
        assertEquals(1, rejected.size());
    }
}
