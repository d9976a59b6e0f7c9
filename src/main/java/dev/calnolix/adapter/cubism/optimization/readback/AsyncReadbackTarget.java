/*
 * Fixes the one host method whose readback is redirected, the exact call to replace and the static
 * method that replaces it, and decides whether a host library digest is the reviewed one.
 */
package dev.calnolix.adapter.cubism.optimization.readback;

import dev.calnolix.mapping.verification.HostArtifactDigest;
import dev.calnolix.mapping.verification.ReviewedHostArtifacts;

import java.util.Objects;

/** One reviewed member: {@code GLJPanel.OffscreenBackend.postGL}. */
public final class AsyncReadbackTarget {
    public static final String OWNER = "com/jogamp/opengl/awt/GLJPanel$OffscreenBackend";
    public static final String METHOD = "postGL";
    public static final String DESCRIPTOR = "(Ljava/awt/Graphics;Z)V";
    public static final String READ_OWNER = "com/jogamp/opengl/GL";
    public static final String READ_METHOD = "glReadPixels";
    public static final String READ_DESCRIPTOR = "(IIIIIILjava/nio/Buffer;)V";
    public static final String BRIDGE_CLASS = "dev.calnolix.adapter.cubism.optimization.readback.AsyncReadbackBridge";
    public static final String BRIDGE_OWNER = "dev/calnolix/adapter/cubism/optimization/readback/AsyncReadbackBridge";
    public static final String BRIDGE_METHOD = "read";
    /**
     * Same arguments as the replaced interface call, with the GL receiver moved into a leading
     * Object parameter, so the operand stack needs no change.
     */
    public static final String BRIDGE_DESCRIPTOR = "(Ljava/lang/Object;IIIIIILjava/nio/Buffer;)V";

    private AsyncReadbackTarget() {
    }

    public static boolean admitted(final HostArtifactDigest joglDigest) {
        // requireNonNull throws for null, so only a non-null digest equal to the reviewed constant
        // is admitted.
        return ReviewedHostArtifacts.CUBISM_5_3_03_JOGL.equals(Objects.requireNonNull(joglDigest, "joglDigest"));
    }

    public static String describe(final HostArtifactDigest joglDigest) {
        // The result joins the size with the first 16 characters of the sha256 text.
        return "jogl=" + joglDigest.size() + ":" + joglDigest.sha256().substring(0, 16);
    }
}
