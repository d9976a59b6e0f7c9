/*
 * Holds the host class names, method names and descriptors that the clip-mask hooks target, and
 * picks the version-specific ones. Version strings starting with 5.3. select the alternative
 * render-system owner and render descriptor, and any other version gets the default.
 */
package dev.calnolix.adapter.cubism.optimization.clipmask;

import dev.calnolix.mapping.verification.HostArtifactDigest;
import dev.calnolix.mapping.verification.ReviewedHostArtifacts;

import java.util.Objects;
import java.util.Optional;

public final class ClipMaskDeduplicationTarget {

    public static final String RENDER_SYSTEM_50 = "com/live2d/graphics3d/rendering/d";
    public static final String RENDER_SYSTEM_53 = "com/live2d/graphics3d/rendering/e";
    public static final String MASK_PASS_METHOD = "a";
    public static final String MASK_PASS_DESCRIPTOR =
            "(Lcom/live2d/graphics3d/component/AGRenderer;Lcom/live2d/graphics3d/a;"
                    + "Lcom/live2d/type/CRect;)V";
    public static final String END_CLIPPING_METHOD = "a";
    public static final String END_CLIPPING_DESCRIPTOR =
            "(Lcom/live2d/graphics3d/component/AGRenderer;Lcom/live2d/graphics3d/a;)V";
    public static final String RENDER_METHOD = "a";

    private ClipMaskDeduplicationTarget() {
    }

    /**
     * A null version throws; the trailing dot in the prefix matters, so "5.30.1" maps to
     * RENDER_SYSTEM_50.
     */
    public static String renderSystemOwner(String cubismVersion) {
        Objects.requireNonNull(cubismVersion, "version");
        return cubismVersion.startsWith("5.3.") ? RENDER_SYSTEM_53 : RENDER_SYSTEM_50;
    }

    /**
     * The 5.3. descriptor differs only by one extra trailing boolean parameter.
     */
    public static String renderMethodDescriptor(String cubismVersion) {
        Objects.requireNonNull(cubismVersion, "version");
        return cubismVersion.startsWith("5.3.")
                ? "(Lcom/live2d/graphics3d/a;Lcom/live2d/type/CRect;ZZ)V"
                : "(Lcom/live2d/graphics3d/a;Lcom/live2d/type/CRect;Z)V";
    }

    /**
     * Empty when cubismVersionOf finds no version for the digest, otherwise the owner for that
     * version.
     */
    public static Optional<String> renderSystemOwnerOf(HostArtifactDigest digest) {
        Objects.requireNonNull(digest, "digest");
        return ReviewedHostArtifacts.cubismVersionOf(digest)
                .map(ClipMaskDeduplicationTarget::renderSystemOwner);
    }
}
