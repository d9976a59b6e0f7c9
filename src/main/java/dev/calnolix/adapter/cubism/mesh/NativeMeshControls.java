/*
 * Tells whether a point of the modeling view falls on one of the host's overlay controls, by
 * asking Swing for the deepest component under that point and testing its type.
 */
package dev.calnolix.adapter.cubism.mesh;

import dev.calnolix.mapping.verification.VerifiedMemberResolver;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Whether a point of the modeling view lies on one of the host's own controls (a button, slider,
 * field or list the view overlays on the canvas), where a plugin tool must leave input to the host.
 */
final class NativeMeshControls {
    private NativeMeshControls() {
    }

    static boolean contains(VerifiedMemberResolver resolver, Object modelingView, int x, int y) {
        // Without a resolver, or when the view is not an AWT `Component`, every point counts as
        // free for the tool.
        if (resolver == null || !(modelingView instanceof Component view)) {
            return false;
        }
        Component hit = SwingUtilities.getDeepestComponentAt(view, x, y);
        // x and y are in the view's own coordinates. Hitting the view itself, or any component
        // type not listed, counts as not on a control.
        return hit != null && hit != view && (hit instanceof AbstractButton || hit instanceof JSlider
                || hit instanceof JComboBox<?> || hit instanceof JSpinner || hit instanceof JTextField);
    }
}
