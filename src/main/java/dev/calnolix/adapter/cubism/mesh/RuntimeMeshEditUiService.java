/*
 * Keeps the mirror-axis angle controls that plugins contribute and forwards the user's chosen
 * angle to them. Contributions and the chosen angle share one monitor. angleChosen records the
 * angle and copies the controls under that monitor, then calls each control outside it. A control
 * contributed after a choice is told that angle at once. resetSession forgets the angle but keeps
 * the controls.
 */
package dev.calnolix.adapter.cubism.mesh;

import dev.calnolix.core.runtime.work.FatalErrors;
import dev.calnolix.runtime.log.RuntimeDiagnostics;
import dev.calnolix.sdk.cubism.mesh.MeshEditContributionSurface.MirrorAxisAngleControl;
import dev.calnolix.sdk.plugin.Registration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The mesh editor's plugin controls. Plugins contribute mirror-axis angle controls, one per
 * contribution id; the angle the user last chose in the session is handed to every control. A new
 * mesh session starts without a chosen angle.
 */
public final class RuntimeMeshEditUiService {
    private static final String DIAGNOSTIC = "mesh-edit-ui";

    /**
     * Keyed by contribution id, in contribution order, which is also the order in which controls
     * hear a new angle.
     */
    private final Map<String, MirrorAxisAngleControl> controls = new LinkedHashMap<>();
    /** The angle chosen in this session, handed to controls contributed later. */
    private Float chosenAngle;

    /**
     * @throws IllegalArgumentException when the contribution id is already contributed
     */
    public synchronized Registration contributeMirrorAxisAngleControl(MirrorAxisAngleControl contribution) {
        Objects.requireNonNull(contribution, "contribution");
        if (controls.putIfAbsent(contribution.contributionId(), contribution) != null) {
            throw new IllegalArgumentException("mirror axis control " + contribution.contributionId()
                    + " is already contributed");
        }
        if (chosenAngle != null) {
            // Clamped as in angleChosen. For a control spanning -45 to 45 and a chosen 60, the
            // control receives 45.
            contribution.onAngleChanged().accept(
                    Math.max(contribution.minimumDegrees(), Math.min(contribution.maximumDegrees(), chosenAngle)));
        }
        return () -> {
            synchronized (RuntimeMeshEditUiService.this) {
                // Removes the entry only if the id still maps to this contribution, so a stale
                // registration cannot drop a later control with the same id.
                controls.remove(contribution.contributionId(), contribution);
            }
        };
    }

    /**
     * The user chose an angle in the mesh editor's toolbar: it is clamped into each control's range and handed to it. A
     * control that throws is logged and does not stop the others.
     */
    public void angleChosen(float angleDegrees) {
        List<MirrorAxisAngleControl> current;
        synchronized (this) {
            chosenAngle = angleDegrees;
            // Callbacks run on this copy after the monitor is released, so a control may
            // contribute or close controls from inside its callback.
            current = new ArrayList<>(controls.values());
        }
        for (MirrorAxisAngleControl control : current) {
            float clamped = Math.max(control.minimumDegrees(), Math.min(control.maximumDegrees(), angleDegrees));
            try {
                control.onAngleChanged().accept(clamped);
            } catch (Throwable failure) {
                FatalErrors.rethrowIfFatal(failure);
                RuntimeDiagnostics.error(DIAGNOSTIC, "Mirror axis control " + control.contributionId()
                        + " failed", failure);
            }
        }
    }

    public synchronized void resetSession() {
        chosenAngle = null;
    }
}
