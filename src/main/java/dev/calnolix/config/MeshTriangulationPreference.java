/*
 * Reads the mesh triangulation hash preference from native optimization settings under a home
 * directory, and turns proposed values into a strict boolean.
 */
package dev.calnolix.config;

import dev.calnolix.config.optimization.OptimizationCatalog;

import java.nio.file.Path;
import java.util.Objects;

public final class MeshTriangulationPreference {
    public static final String KEY = "meshTriangulationHashFix";
    public static final boolean DEFAULT_ENABLED = false;

    private MeshTriangulationPreference() {
    }

    public static boolean read(Path calnolixHome) {
        return NativeOptimizationConfig.load(calnolixHome, ignored -> {
        }).choice(OptimizationCatalog.MESH_TRIANGULATION_HASH).enabled();
    }

    public static boolean normalize(Object proposed) {
        Objects.requireNonNull(proposed, "proposed");
        // Only a Boolean true gives true; the string "true" gives false.
        return proposed instanceof Boolean value && value;
    }
}
