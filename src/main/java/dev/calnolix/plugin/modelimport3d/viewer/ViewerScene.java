/*
 * Holds an immutable scene for a 3D viewer: lists of meshes, materials, textures and controls,
 * plus bounds and stats, in nested records. The scene's compact constructor and Mesh's compact
 * constructor copy every list they receive into an unmodifiable list. The Control, ControlSample
 * and OpacityControl constructors check their values and throw IllegalArgumentException on bad
 * input. Mesh works out its starting opacity from its visible flag and its opacity factors.
 */
package dev.calnolix.plugin.modelimport3d.viewer;

import java.util.List;

public record ViewerScene(
        List<Mesh> meshes,
        List<Material> materials,
        List<Texture> textures,
        Bounds bounds,
        Stats stats,
        List<Control> controls
) {
    /**
     * Builds a scene that has no controls by passing an empty controls list.
     */
    public ViewerScene(List<Mesh> meshes, List<Material> materials, List<Texture> textures, Bounds bounds, Stats stats) {
        this(meshes, materials, textures, bounds, stats, List.of());
    }

    /**
     * List.copyOf throws NullPointerException on a null list or a null element, so every list
     * argument, controls included, must be non-null and hold no nulls.
     */
    public ViewerScene {
        controls = List.copyOf(controls);
        meshes = List.copyOf(meshes);
        materials = List.copyOf(materials);
        textures = List.copyOf(textures);
    }

    public record Bounds(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
    }

    public record Control(String id, String name, float minimum, float maximum) {
        /**
         * The range must be finite and must include zero without being a single point. For
         * example, -1..1 and 0..1 pass, 0.5..2 fails because minimum > 0, and 0..0 fails because
         * minimum == maximum.
         */
        public Control {
            if (id == null || id.isBlank() || name == null || name.isBlank()
                    || !Float.isFinite(minimum) || !Float.isFinite(maximum) || minimum > 0 || maximum < 0 || minimum == maximum) {
                throw new IllegalArgumentException("invalid source control");
            }
        }
    }

    public record ControlSample(String controlId, float key, float[] deltas) {
        /**
         * A key of zero is rejected, as are NaN and infinite keys. The deltas array is only
         * checked for null, so its length is not tied to the mesh positions here.
         */
        public ControlSample {
            if (controlId == null || controlId.isBlank() || !Float.isFinite(key) || key == 0
                    || deltas == null) {
                throw new IllegalArgumentException("invalid control sample");
            }
        }
    }

    public record OpacityControl(String controlId, float base, float target) {
        /**
         * Both factors must be finite values in the closed range 0 to 1.
         */
        public OpacityControl {
            if (controlId == null || controlId.isBlank() || !Float.isFinite(base) || !Float.isFinite(target)
                    || base < 0 || base > 1 || target < 0 || target > 1) {
                throw new IllegalArgumentException("invalid source opacity factor");
            }
        }
    }

    public record Mesh(String name, float[] positions, float[] normals, float[] uvs, float[] emissiveUvs, float[] colors,
                       int[] indices, int materialIndex, boolean visible, String appearanceGroup,
                       String bodyPart, List<ControlSample> controlSamples, List<OpacityControl> opacityControls) {
        /**
         * Copying the lists rejects null lists or null entries in the same way as the scene
         * constructor.
         */
        public Mesh {
            controlSamples = List.copyOf(controlSamples);
            opacityControls = List.copyOf(opacityControls);
        }

        /**
         * Each shorter constructor fills one more default and delegates to a longer one: empty
         * control lists, then an empty bodyPart, then the name as appearanceGroup, then visible
         * set to true.
         */
        public Mesh(String name, float[] positions, float[] normals, float[] uvs, float[] emissiveUvs,
                    float[] colors, int[] indices, int materialIndex, boolean visible, String appearanceGroup,
                    String bodyPart) {
            this(name, positions, normals, uvs, emissiveUvs, colors, indices, materialIndex, visible,
                    appearanceGroup, bodyPart, List.of(), List.of());
        }

        public Mesh(String name, float[] positions, float[] normals, float[] uvs, float[] emissiveUvs,
                    float[] colors, int[] indices, int materialIndex, boolean visible, String appearanceGroup) {
            this(name, positions, normals, uvs, emissiveUvs, colors, indices, materialIndex, visible,
                    appearanceGroup, "");
        }

        public Mesh(String name, float[] positions, float[] normals, float[] uvs, float[] emissiveUvs,
                    float[] colors, int[] indices, int materialIndex, boolean visible) {
            this(name, positions, normals, uvs, emissiveUvs, colors, indices, materialIndex, visible, name);
        }

        public Mesh(String name, float[] positions, float[] normals, float[] uvs, float[] emissiveUvs,
                    float[] colors, int[] indices, int materialIndex) {
            this(name, positions, normals, uvs, emissiveUvs, colors, indices, materialIndex, true);
        }

        /**
         * The result is 1 for a visible mesh or 0 for a hidden one, multiplied by each factor's
         * base. For example, a visible mesh with bases 0.5 and 0.8 gives 0.4, and a visible mesh
         * with no factors gives 1.
         */
        public float defaultOpacity() {
            float value = visible ? 1 : 0;
            for (OpacityControl factor : opacityControls) {
                value *= factor.base();
            }
            return value;
        }
    }

    public record Material(String name, float[] baseColorFactor, int baseColorTexture, int emissiveTexture,
                           float[] emissiveFactor, String alphaMode, float alphaCutoff, boolean doubleSided, boolean unlit) {
    }

    public record Texture(int width, int height, int[] argb) {
    }

    public record Stats(long sourceBytes, int meshCount, int triangleCount, int materialCount,
                        int textureCount, int skinCount, int morphTargetCount) {
    }
}
