/*
 * Names the host classes, in slash-separated internal form, and the JVM method descriptors of the
 * inspector setters that change alpha and color composition, along with the drawable classes whose
 * setupShader the bridge calls. SEAMS pairs six owner classes with their setter name and
 * descriptor, and the bridge loads each owner at construction. supports accepts a version only
 * when it has the "5.3." prefix and also appears in the reviewed-version set.
 */
package dev.calnolix.adapter.cubism.optimization.inspector;

import dev.calnolix.internal.Requirements;
import dev.calnolix.mapping.verification.ReviewedHostArtifacts;

import java.util.List;

/**
 * Inspector property-to-shader seams.
 */
public record InspectorPropertyBypassTarget(String version) {
    public static final String SOURCE_OWNER =
            "com/live2d/cubism/doc/model/CModelSource";
    public static final String UPDATE_METHOD = "updateModelInstances";
    public static final String UPDATE_DESCRIPTOR = "()V";
    /**
     * In JVM descriptor form this is one parameter of the composition type and a void return.
     */
    public static final String ALPHA_DESCRIPTOR =
            "(Lcom/live2d/cubism/doc/model/drawable/AlphaComposition;)V";
    public static final String COLOR_DESCRIPTOR =
            "(Lcom/live2d/cubism/doc/model/drawable/ColorComposition;)V";
    public static final List<String> DRAWABLE_OWNERS = List.of(
            "com/live2d/cubism/doc/model/drawable/artMesh/CArtMesh",
            "com/live2d/cubism/doc/model/parts/CPart",
            "com/live2d/cubism/doc/model/alias/CAlias");

    /**
     * In binary names, "$" separates nested class names and "$1" marks an anonymous class. The
     * alpha setters live on these nested classes, while the color setters live on the wrapper
     * classes themselves.
     */
    public static final String ART_MESH_ALPHA_OWNER =
            "com/live2d/cubism/view/palette/inspector/editPalette/"
                    + "ArtMesh_wrapperForInspector$alphaComposition$1";
    public static final String PARTS_ALPHA_OWNER =
            "com/live2d/cubism/view/palette/inspector/editPalette/"
                    + "Parts_wrapperForInspector$alphaComposition$1";
    public static final String ALIAS_ALPHA_OWNER =
            "com/live2d/cubism/view/palette/inspector/editPalette/"
                    + "Alias_wrapperForInspector$DrawingSetting$alphaComposition$1";
    public static final String ART_MESH_COLOR_OWNER =
            "com/live2d/cubism/view/palette/inspector/editPalette/"
                    + "ArtMesh_wrapperForInspector";
    public static final String PARTS_COLOR_OWNER =
            "com/live2d/cubism/view/palette/inspector/editPalette/"
                    + "Parts_wrapperForInspector";
    public static final String ALIAS_COLOR_OWNER =
            "com/live2d/cubism/view/palette/inspector/editPalette/"
                    + "Alias_wrapperForInspector$DrawingSetting";

    public record Seam(String owner, String method, String descriptor) {
        /**
         * Each component is replaced by what Requirements.text returns for it, so the stored
         * values are whatever that check yields.
         */
        public Seam {
            owner = Requirements.text(owner, "owner");
            method = Requirements.text(method, "method");
            descriptor = Requirements.text(descriptor, "descriptor");
        }

        /**
         * Only slashes change, so "a/b/C$1" becomes "a.b.C$1", the form that Class.forName
         * accepts.
         */
        public String binaryName() {
            return owner.replace('/', '.');
        }
    }

    public static final List<Seam> SEAMS = List.of(
            new Seam(ART_MESH_ALPHA_OWNER, "setContent", ALPHA_DESCRIPTOR),
            new Seam(PARTS_ALPHA_OWNER, "setContent", ALPHA_DESCRIPTOR),
            new Seam(ALIAS_ALPHA_OWNER, "setContent", ALPHA_DESCRIPTOR),
            new Seam(ART_MESH_COLOR_OWNER, "setColorComposition", COLOR_DESCRIPTOR),
            new Seam(PARTS_COLOR_OWNER, "setColorComposition", COLOR_DESCRIPTOR),
            new Seam(ALIAS_COLOR_OWNER, "setColorComposition", COLOR_DESCRIPTOR));

    /**
     * The value is stripped after the text check, so an all-whitespace version becomes empty and
     * is rejected, and a padded version is stored without its spaces.
     */
    public InspectorPropertyBypassTarget {
        version = Requirements.text(version, "version").strip();
        if (version.isEmpty()) {
            throw new IllegalArgumentException("version must not be blank");
        }
    }

    /**
     * Null returns false. This method does no stripping, unlike the constructor, so a padded
     * string fails both checks. A version in the reviewed set that lacks the "5.3." prefix is
     * still rejected.
     */
    public static boolean supports(String version) {
        return version != null
                && version.startsWith("5.3.")
                && ReviewedHostArtifacts.reviewedCubismVersions().contains(version);
    }
}
