/*
 * Holds one mirror-axis angle in degrees behind the object's monitor; it starts at the default and
 * returns to it on resetSession.
 */
package dev.calnolix.adapter.cubism.mesh;

/**
 * The mirror-axis angle of the mesh editor, shared by every plugin of the session. A new mesh
 * session starts from the editor's vertical axis.
 */
public final class RuntimeMeshMirrorAxisService {
    /** The editor's own mirror line is vertical. */
    static final float DEFAULT_ANGLE_DEGREES = 90f;

    private float angleDegrees = DEFAULT_ANGLE_DEGREES;

    public synchronized float currentAngleDegrees() {
        return angleDegrees;
    }

    /**
     * Stores the angle normalised into [-180, 180), so 270 and -90 name the same axis.
     *
     * @throws IllegalArgumentException for a non-finite angle
     */
    public synchronized void setCurrentAngleDegrees(float angleDegrees) {
        if (!Float.isFinite(angleDegrees)) {
            throw new IllegalArgumentException("mirror axis angle must be finite");
        }
        // Java's % keeps the dividend's sign, so adding 360 and wrapping again keeps the result in
        // range. 270 gives 90, then -90. -190 gives -10, then 350, then 170. 180 gives 0, then
        // -180.
        float normalized = (float) ((((angleDegrees + 180.0) % 360.0) + 360.0) % 360.0 - 180.0);
        this.angleDegrees = normalized;
    }

    public synchronized void resetSession() {
        angleDegrees = DEFAULT_ANGLE_DEGREES;
    }
}
