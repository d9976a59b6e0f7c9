/*
 * Turns the safeMode flag and the hooks object of config.json into an immutable policy that
 * answers, for each hook id, whether that hook may install. load never fails on content: a null
 * home, a missing file or a rejected file gives the defaults. Each ill-typed value is reported and
 * skipped while the values that fit are kept. hookEnabled applies safe mode first, then an
 * explicit switch, then enabled.
 */
package dev.calnolix.config;

import dev.calnolix.agent.shaded.jackson.databind.JsonNode;
import dev.calnolix.agent.shaded.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * The startup policy the agent reads from {@code <home>/config.json} before any hook installs:
 * safe mode, and a switch per hook policy id. In {@code config.json}:
 * <pre>
 * "safeMode": false,
 * "hooks": { "cubism.shader.uniform": false }
 * </pre>
 * Safe mode refuses every hook; otherwise a hook is enabled unless its policy id is switched off.
 * Every value that does not fit, and a rejected file, is reported to the reject sink.
 */
public final class RuntimeStartupConfig {
    public static final String MESH_INTERPOLATION_HOOK = "cubism.mesh.interpolation";
    public static final String MODEL_SERIALIZATION_HOOK = "cubism.model.serialization";
    public static final String SHADER_UNIFORM_HOOK = "cubism.shader.uniform";
    static final String SAFE_MODE_FIELD = "safeMode";
    static final String HOOKS_FIELD = "hooks";

    private final boolean safeMode;
    private final Map<String, Boolean> hooks;

    /** A policy that names only the three premain hooks. */
    public RuntimeStartupConfig(boolean safeMode, boolean meshInterpolation, boolean modelSerialization,
            boolean shaderUniform) {
        // The three hook ids are distinct constants, so Map.of never meets the duplicate keys it
        // would refuse.
        this(safeMode, Map.of(
                MESH_INTERPOLATION_HOOK, meshInterpolation,
                MODEL_SERIALIZATION_HOOK, modelSerialization,
                SHADER_UNIFORM_HOOK, shaderUniform));
    }

    private RuntimeStartupConfig(boolean safeMode, Map<String, Boolean> hooks) {
        this.safeMode = safeMode;
        // The copy makes the policy unchangeable after load has filled its HashMap.
        this.hooks = Map.copyOf(hooks);
    }

    /**
     * Reads the policy of {@code home}; a null home or a missing file gives the defaults (no safe
     * mode, every hook enabled). The values that fit are kept even when others are rejected.
     */
    public static RuntimeStartupConfig load(Path home, Consumer<String> rejected) {
        Objects.requireNonNull(rejected, "rejected");
        // Checking for the file before building a repository keeps a missing file quiet. With
        // NOFOLLOW_LINKS a dangling link counts as present and goes on to be rejected.
        if (home == null || !Files.exists(home.resolve(RuntimeConfigRepository.FILE_NAME), LinkOption.NOFOLLOW_LINKS)) {
            return new RuntimeStartupConfig(false, Map.of());
        }
        final ObjectNode root;
        try {
            // The reject sink doubles as the repository's diagnostic, so a rejected file is
            // reported there once and not again below.
            root = new RuntimeConfigRepository(home, rejected).read();
        } catch (IllegalStateException rejectedFile) {
            // The repository has already reported the rejection.
            return new RuntimeStartupConfig(false, Map.of());
        }
        boolean safeMode = false;
        JsonNode safe = root.get(SAFE_MODE_FIELD);
        // An explicit JSON null is treated like an absent field. Any other non-boolean, such as
        // the string "true", is reported and safe mode stays off.
        if (safe != null && !safe.isNull()) {
            if (safe.isBoolean()) {
                safeMode = safe.booleanValue();
            } else {
                rejected.accept("RUNTIME_STARTUP_CONFIG_REJECTED: " + SAFE_MODE_FIELD + " must be a boolean");
            }
        }
        Map<String, Boolean> hooks = new HashMap<>();
        JsonNode switches = root.get(HOOKS_FIELD);
        if (switches != null && !switches.isNull()) {
            if (switches.isObject()) {
                for (Iterator<Map.Entry<String, JsonNode>> fields = switches.fields(); fields.hasNext(); ) {
                    Map.Entry<String, JsonNode> field = fields.next();
                    // Each entry is judged on its own: {"a": false, "b": "no"} keeps a switched
                    // off and reports b.
                    if (field.getValue().isBoolean()) {
                        hooks.put(field.getKey(), field.getValue().booleanValue());
                    } else {
                        rejected.accept("RUNTIME_STARTUP_CONFIG_REJECTED: " + HOOKS_FIELD + "."
                                + field.getKey() + " must be a boolean");
                    }
                }
            } else {
                rejected.accept("RUNTIME_STARTUP_CONFIG_REJECTED: " + HOOKS_FIELD + " must be an object");
            }
        }
        return new RuntimeStartupConfig(safeMode, hooks);
    }

    /** Whether only the hooks required in safe mode may run. */
    public boolean safeMode() {
        return safeMode;
    }

    public boolean hookEnabled(String hookId) {
        Objects.requireNonNull(hookId, "hookId");
        // With hooks {cubism.shader.uniform: false} and no safe mode, the shader hook is off and
        // an unlisted id such as cubism.mesh.interpolation is on. With safe mode on, every id is
        // off whatever the map holds.
        return !safeMode && hooks.getOrDefault(hookId, true);
    }

    @Override
    public String toString() {
        return "RuntimeStartupConfig[safeMode=" + safeMode + ", hooks=" + hooks + "]";
    }
}
