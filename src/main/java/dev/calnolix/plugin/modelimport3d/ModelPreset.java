/*
 * Lists the bundled preset shapes. Each id forms the preset's label key and the file name of its
 * GLB classpath resource, and each entry also carries a built-in fallback label. `read()` loads
 * that resource with a size cap.
 */
package dev.calnolix.plugin.modelimport3d;

import java.io.IOException;
import java.io.InputStream;

enum ModelPreset {
    CUBE(
            "cube",
            "\u7acb\u65b9\u4f53"),
    TETRAHEDRON(
            "tetrahedron",
            "\u6b63\u56db\u9762\u4f53\uff08\u4e09\u89d2\u9525\uff09"),
    TRIANGLE(
            "triangle",
            "\u4e09\u89d2\u5f62"),
    CYLINDER(
            "cylinder",
            "\u5706\u67f1"),
    SPHERE(
            "sphere",
            "\u7403\u4f53"),
    SQUARE(
            "square",
            "\u6b63\u65b9\u5f62"),
    CIRCLE(
            "circle",
            "\u5706\u5f62"),
    INWARD_RING(
            "inward-ring",
            "\u5706\u73af\uff08\u6241\u5e73\u3001\u53cc\u9762\uff09"),
    ANNULUS(
            "annulus",
            "\u5706\u73af\uff08\u65e0\u539a\u5ea6\uff09"),
    TORUS("torus", "\u751c\u751c\u5708");

    private final String id;
    private final String label;

    ModelPreset(String id, String label) {
        this.id = id;
        this.label = label;
    }

    String id() {
        return id;
    }

    /**
     * The key follows the id, so for example `INWARD_RING` gives `preset.inward-ring`, and it is
     * paired with `fallbackLabel` for lookups.
     */
    String labelKey() {
        return "preset." + id;
    }

    String fallbackLabel() {
        return label;
    }

    byte[] read() throws IOException {
        // The path is derived from the id, so `TORUS` reads `presets/torus.glb`.
        // Try-with-resources closes the stream on both the return and the throw paths.
        String resource = "/META-INF/calnolix/model-import-3d/presets/" + id + ".glb";
        try (InputStream stream = ModelPreset.class.getResourceAsStream(resource)) {
            if (stream == null) {
                throw new IOException("Missing bundled preset: " + id);
            }
            // Read one byte past the limit so an oversized resource can be detected.
            byte[] bytes = stream.readNBytes(262145);
            // A resource of exactly 262144 bytes (256 KiB) is accepted; only the extra byte that
            // was read marks it as oversized.
            if (bytes.length > 262144) {
                throw new IOException("Bundled preset exceeds size limit: " + id);
            }
            return bytes;
        }
    }
}
