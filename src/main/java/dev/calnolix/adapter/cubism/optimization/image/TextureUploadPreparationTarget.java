package dev.calnolix.adapter.cubism.optimization.image;

import dev.calnolix.mapping.verification.HostArtifactDigest;
import dev.calnolix.mapping.verification.ReviewedHostArtifacts;

import java.io.IOException;
import java.nio.file.Path;

/** Texture-upload owner class name and the location of the reviewed JOGL artifact. */
public final class TextureUploadPreparationTarget {
    public static final String PROFILE_OWNER = "com/jogamp/opengl/GLProfile";
    private static final String JOGL_DIRECTORY = "jogl";
    private static final String JOGL_FILE = "jogl-all.jar";

    private TextureUploadPreparationTarget() {}

    public static Path joglArtifact(Path cubismArtifact) {
        // Normalizing first gives relative paths a real parent; for example, lib/cubism.jar under
        // /app gives /app/lib/jogl/jogl-all.jar.
        return cubismArtifact.toAbsolutePath().normalize()
            .getParent().resolve(JOGL_DIRECTORY).resolve(JOGL_FILE);
    }

    /** Resolves the JOGL artifact and rejects it unless its digest matches the reviewed one. */
    public static Path requireReviewedJogl(Path cubismArtifact) throws IOException {
        Path jogl = joglArtifact(cubismArtifact);
        // Calling equals on the reviewed constant rejects any other digest, and a null digest
        // fails the check rather than throwing.
        if (!ReviewedHostArtifacts.CUBISM_5_3_03_JOGL.equals(HostArtifactDigest.cached(jogl))) {
            throw new IllegalArgumentException("texture preparation requires reviewed JOGL artifact");
        }
        return jogl;
    }
}
