/*
 * Turns config.json into an immutable snapshot that pairs each setting's value with the rule that
 * chose it, and offers static helpers to read or write one setting. load reads the file once, then
 * picks a value for every Field in order of precedence: an invalid file forces fallbacks, then a
 * JVM property override, then an environment variable (reduceAutoBackup only), and otherwise the
 * saved value or the default. Fields marked launcher live in a nested "launcher" object and the
 * rest sit at the root. save and readSavedBoolean use the repository directly and never touch a
 * loaded snapshot.
 */
package dev.calnolix.config;

import dev.calnolix.agent.shaded.jackson.databind.JsonNode;
import dev.calnolix.agent.shaded.jackson.databind.node.JsonNodeFactory;
import dev.calnolix.agent.shaded.jackson.databind.node.ObjectNode;
import dev.calnolix.config.optimization.Optimization;
import dev.calnolix.config.optimization.OptimizationCatalog;
import dev.calnolix.runtime.env.ProtonEnvironment;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public final class PerformanceSettingsConfig {

    /**
     * Source tag set on every field when config.json existed but reading it threw.
     */
    public static final String SOURCE_INVALID_CONFIG = "invalid-config";

    private final Map<Field, Value> values;

    /**
     * value is always a string, even for boolean settings; source is one of platform-default,
     * global-config, jvm-override, environment-override or invalid-config.
     */
    public record Value(String value, String source) {}

    /**
     * Each constant carries its JSON key, whether it is stored under "launcher", and one default
     * string.
     */
    public enum Field {
        // Native optimizations.
        MODEL_UPDATE_SKIP("modelUpdateSkip", true, "false"),
        INCREMENTAL_UPDATE("incrementalUpdate", true, "false"),
        INCREMENTAL_UPDATE_AFFECTERS("incrementalUpdateAffecters", true, "false"),
        UNIFORM_LOCATION_CACHE("uniformLocationCache", true, "false"),
        UPLOAD_ELISION("uploadElision", true, "false"),
        MESH_SETUP_ELISION("meshSetupElision", true, "false"),
        INPUT_PATH_ELISION("inputPathElision", true, "false"),
        MESA_GL_THREAD("mesaGlThread", true, "false"), ASYNC_READBACK("asyncReadback", true, "false"),
        MESH_INTERPOLATION("meshInterpolation", true, "false"), SHADER_UNIFORM("shaderUniform", true, "false"),
        MATRIX_SCRATCH("matrixScratch", true, "false"),
        IMAGE_ARCHIVE_REUSE("imageArchiveReuse", true, "false"),
        FLOAT_ARRAY_PARSE_CACHE("floatArrayParseCache", true, "false"),
        TEXTURE_UPLOAD_PREPARATION("textureUploadPreparation", true, "false"),
        WARP_POSITION_PROJECTION("warpPositionProjection", true, "false"),
        REINIT_PAIR_ELISION("reinitPairElision", true, "false"),
        CLIP_MASK_DEDUPLICATION("clipMaskDeduplication", true, "false"),
        CLIP_MASK_SCISSOR_CLEAR("clipMaskScissorClear", true, "false"),
        EXTENDED_INTERPOLATION_INCREMENTAL_SETUP("extendedInterpolationIncrementalSetup", true, "false"),
        MODEL_INSTANCE_COALESCE("modelInstanceCoalesce", true, "false"),
        INSPECTOR_PROPERTY_BYPASS("inspectorPropertyBypass", true, "false"),
        EXTENDED_INTERPOLATION_SIBLING_ELISION("extendedInterpolationSiblingElision", true, "false"),
        WARP_GRID_INTERPOLATION("warpGridInterpolation", true, "false"),
        WARP_NORMAL_POINT_ELISION("warpNormalPointElision", true, "false"),
        CAMERA_MATRIX_CACHE("cameraMatrixCache", true, "false"), RENDER_PASS_TRAVERSAL("renderPassTraversal", true, "false"),
        MESH_HIT_TEST("meshHitTest", true, "false"),
        SCENE_HANDLER_CACHE("sceneHandlerCache", true, "false"),
        CURSOR_VALIDATION_ELISION("cursorValidationElision", true, "false"),
        PARAMETER_ROW_REPAINT("parameterRowRepaint", true, "false"),
        /**
         * The JSON key need not match the constant name; this one is stored as
         * meshTriangulationHashFix.
         */
        MESH_TRIANGULATION_HASH("meshTriangulationHashFix", false, "false"),
        TRIANGULATION_EDGE_INDEX("meshTriangulationEdgeIndex", false, "false"),
        ATLAS_TILE_BBOX("atlasTileBbox", false, "false"),
        ATLAS_CACHE_REUSE("atlasCacheReuse", false, "false"),
        // Settings that are not native optimizations.
        CUBISM_JVM("cubismJvm", true, "graalvm"),
        GRAAL_VM_PATH("graalVmPath", true, ""), REDUCE_AUTO_BACKUP("reduceAutoBackup", false, "false"),
        ZGC("zgc", true, "true"), MEMORY_PROFILE("memoryProfile", true, "system");

        private final String key;
        private final boolean launcher;
        private final String defaultValue;

        Field(String key, boolean launcher, String defaultValue) {
            this.key = key;
            this.launcher = launcher;
            this.defaultValue = defaultValue;
        }

        public String key() { return key; }
        public boolean launcher() { return launcher; }
        public boolean nativeOptimization() {
            return switch (this) {
                // These five are the only fields that are not native optimizations; a newly added
                // constant counts as native, and therefore boolean, unless it is listed here.
                case CUBISM_JVM, GRAAL_VM_PATH, REDUCE_AUTO_BACKUP, ZGC, MEMORY_PROFILE -> false;
                default -> true;
            };
        }
        public boolean booleanValue() {
            // Boolean fields must be "true" or "false" when saved; cubismJvm, graalVmPath and
            // memoryProfile accept free text.
            return nativeOptimization() || this == REDUCE_AUTO_BACKUP || this == ZGC;
        }
        /**
         * The proton flag is accepted but ignored, so each field has a single default.
         */
        public String defaultValue(boolean proton) {
            return defaultValue;
        }

        /**
         * Linear scan over all constants; an unknown key throws rather than returning null.
         */
        public static Field forKey(String key) {
            for (Field field : values()) if (field.key.equals(key)) return field;
            throw new IllegalArgumentException("Unknown performance setting: " + key);
        }
    }

    private PerformanceSettingsConfig(Map<Field, Value> values) {
        this.values = Map.copyOf(values);
    }

    public static PerformanceSettingsConfig load(Path home, Consumer<String> diagnostic) {
        JsonNode root = JsonNodeFactory.instance.objectNode();
        boolean valid = true;
        // A null home or a missing file leaves root empty, so every field takes its default with
        // source platform-default; with NOFOLLOW_LINKS a symbolic link counts as existing even if
        // its target is missing.
        if (home != null && Files.exists(home.resolve("config.json"), LinkOption.NOFOLLOW_LINKS)) {
            try {
                root = new RuntimeConfigRepository(home, diagnostic).read();
            } catch (RuntimeException failure) {
                // One read failure marks the whole file invalid, not just single fields.
                valid = false;
                diagnostic.accept("PERFORMANCE_CONFIG_INVALID");
            }
        }
        boolean proton = ProtonEnvironment.underWineOrProton();
        EnumMap<Field, Value> values = new EnumMap<>(Field.class);
        for (Field field : Field.values()) {
            JsonNode container = field.launcher ? root.path("launcher") : root;
            // This lookup only decides the source; an explicit JSON null yields the default value
            // but is still tagged global-config.
            JsonNode node = container.get(field.key);
            String value = saved(root, field, proton);
            String source = node == null ? "platform-default" : "global-config";
            String overridden = jvmOverride(field);
            // An invalid file outranks even JVM overrides: native optimizations are forced to
            // "false", and other fields keep their defaults, for example zgc stays "true" and
            // cubismJvm stays "graalvm".
            if (!valid) {
                value = field.nativeOptimization() ? "false" : field.defaultValue(proton);
                source = SOURCE_INVALID_CONFIG;
            } else if (overridden != null) {
                value = overridden;
                source = "jvm-override";
            } else if (field == Field.REDUCE_AUTO_BACKUP
                    && System.getenv("CALNOLIX_REDUCE_AUTO_BACKUP") != null) {
                String override = System.getenv("CALNOLIX_REDUCE_AUTO_BACKUP").trim();
                if (!override.isEmpty()) {
                    value = Boolean.toString(Set.of("1", "true", "yes", "on")
                        .contains(override.toLowerCase(Locale.ROOT)));
                    source = "environment-override";
                }
            }
            values.put(field, new Value(value, source));
        }
        return new PerformanceSettingsConfig(values);
    }

    /**
     * Booleans written by save are JSON booleans, which asText returns as "true" or "false".
     */
    public static String saved(JsonNode root, Field field, boolean proton) {
        JsonNode container = field.launcher ? root.path("launcher") : root;
        JsonNode node = container.get(field.key);
        if (node == null || node.isNull()) return field.defaultValue(proton);
        return node.asText();
    }

    /**
     * Only fields present in the catalog can be overridden; the first property that is set wins in
     * catalog order, and anything other than a case-insensitive "true" becomes "false".
     */
    private static String jvmOverride(Field field) {
        Optimization optimization = OptimizationCatalog.byKey(field.key).orElse(null);
        if (optimization == null) return null;
        for (String property : optimization.overrideProperties()) {
            String value = System.getProperty(property);
            if (value != null) return Boolean.toString(Boolean.parseBoolean(value));
        }
        return null;
    }

    /**
     * Reads the file on each call and ignores JVM and environment overrides; an unreadable config,
     * or saved text that is not "true", yields false.
     */
    public static boolean readSavedBoolean(RuntimeConfigRepository repository, Field field) {
        try {
            return Boolean.parseBoolean(saved(repository.read(), field, ProtonEnvironment.underWineOrProton()));
        } catch (RuntimeException invalid) {
            return false;
        }
    }

    public static void save(RuntimeConfigRepository repository, Field field, String value) {
        repository.update(root -> {
            // Launcher fields go in the nested object, other fields at the root, matching where
            // saved looks for them.
            ObjectNode node = field.launcher ? root.withObject("launcher") : root;
            // Removing an empty GraalVM path makes later reads fall back to the default "".
            if (field == Field.GRAAL_VM_PATH && value.isEmpty()) {
                node.remove(field.key);
            } else if (field.booleanValue()) {
                // The check runs inside the update callback, so any value other than exactly
                // lowercase "true" or "false" throws from within update.
                if (!"true".equals(value) && !"false".equals(value)) {
                    throw new IllegalArgumentException("Expected boolean");
                }
                // Stored as a JSON boolean, not a string.
                node.put(field.key, Boolean.parseBoolean(value));
            } else {
                node.put(field.key, value);
            }
            return root;
        });
    }

    /**
     * Every Field has an entry because load fills all of them.
     */
    public Value value(Field field) { return values.get(field); }
}
