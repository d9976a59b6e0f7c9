package dev.calnolix.adapter.cubism.mesh;

import dev.calnolix.sdk.cubism.mesh.MirrorAxisState;
import dev.calnolix.sdk.cubism.model.Point2;

/**
 * The mirror axis of the mesh editor: its angle, shared by every plugin of the session, and the
 * axis it gives through an origin. A new mesh session starts from the editor's vertical axis.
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
        float normalized = (float) ((((angleDegrees + 180.0) % 360.0) + 360.0) % 360.0 - 180.0);
        this.angleDegrees = normalized;
    }

    /** The axis through the origin at the current angle. */
    public MirrorAxisState axis(Point2 origin) {
        return new MirrorAxisState(origin, currentAngleDegrees());
    }

    public synchronized void resetSession() {
        angleDegrees = DEFAULT_ANGLE_DEGREES;
    }
}
