/*
 * Maps a native parameter row to ParameterEditorControls built from the row, its paint object and
 * its slider, reaching each only through resolver aliases. It returns null off the event dispatch
 * thread, for a null row, or when any resolver call throws.
 */
package dev.calnolix.ui.appearance.control;

import dev.calnolix.mapping.verification.VerifiedMemberResolver;

import java.util.Objects;
import java.util.function.BiFunction;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/// Reads native editor controls through resolved, signature-verified members only.
public final class VerifiedParameterEditingSource
        implements BiFunction<Object, Boolean, ParameterEditorControls> {

    private final VerifiedMemberResolver resolver;

    public VerifiedParameterEditingSource(VerifiedMemberResolver resolver) {
        this.resolver = Objects.requireNonNull(resolver, "resolver");
    }

    @Override
    public ParameterEditorControls apply(Object row, Boolean secondary) {
        if (row == null || !SwingUtilities.isEventDispatchThread()) {
            return null;
        }
        try {
            // A row counts as single when its runtime class name equals the owner of the
            // single-row slider, converted from internal form (a/b/C becomes a.b.C). Every other
            // row is treated as a double row.
            boolean single = row.getClass().getName().equals(resolver
                    .verifiedSelector("cubism.editor-model.parameter-single-row.slider")
                    .ownerInternalName()
                    .replace('/', '.'));
            // The secondary flag is read only for double rows, since a single row has one slider.
            String sliderId = single ? "cubism.editor-model.parameter-single-row.slider"
                    : secondary
                    ? "cubism.editor-model.parameter-double-row.secondary-slider"
                    : "cubism.editor-model.parameter-double-row.slider";
            String paintId = single ? "cubism.editor-model.parameter-single-row.paint"
                    : "cubism.editor-model.parameter-double-row.paint";
            Object slider = resolver.invoke(sliderId, row);
            Object paint = resolver.readField(paintId, row);
            return new ParameterEditorControls(
                    component(row), component(paint), component(slider));
        } catch (RuntimeException unavailable) {
            return null;
        }
    }

    /**
     * Unwraps a native widget to its Swing component. A result that is not a JComponent fails the
     * cast, and apply then returns null.
     */
    private JComponent component(Object widget) {
        return (JComponent) resolver.invoke("cubism.editor-model.widget.jcomponent", widget);
    }
}
