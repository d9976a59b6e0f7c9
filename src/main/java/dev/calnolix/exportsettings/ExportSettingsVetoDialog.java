/*
 * Shows an export veto in a Swing warning dialog built from the diagnostic's message, source and
 * code.
 */
package dev.calnolix.exportsettings;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import java.awt.GraphicsEnvironment;

/** Tells the user that an export was stopped, and why. */
public final class ExportSettingsVetoDialog {
    private ExportSettingsVetoDialog() {
    }

    /** Shows the veto as a warning on the UI thread; without a display nothing is shown. */
    public static void present(ExportSettingsVetoDiagnostic diagnostic) {
        // A null diagnostic is ignored just like a headless run, so callers need no null check.
        if (diagnostic == null || GraphicsEnvironment.isHeadless()) {
            return;
        }
        // invokeLater lets any thread call present; the dialog has no parent window.
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null,
                diagnostic.message() + "\n\n" + diagnostic.source() + " (" + diagnostic.code() + ")",
                "Export stopped", JOptionPane.WARNING_MESSAGE));
    }
}
