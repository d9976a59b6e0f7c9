/*
 * Supports only the viewport placement and hands the resolver, descriptor, documentOpen supplier
 * and content builder to ViewportPanelInstaller.install, run through EdtDispatch.call; the handle
 * it yields is returned, after being activated when the descriptor asks for that.
 */
package dev.calnolix.ui.panel;

import dev.calnolix.mapping.verification.VerifiedMemberResolver;
import dev.calnolix.ui.host.EdtDispatch;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.swing.JComponent;

/**
 * Installs plugin panels through the verified embedded-panel members of the editor. The editor
 * offers the {@code viewport} placement: a board above the OpenGL viewport, shown while no
 * document is open.
 */
public final class VerifiedEmbeddedPanelHostOperations implements EmbeddedPanelHostOperations {
    public static final String VIEWPORT_PLACEMENT = "viewport";
    private static final String TEARDOWN = "embedded panel teardown";

    private final VerifiedMemberResolver resolver;
    /**
     * Passed unchanged to every install.
     */
    private final BooleanSupplier documentOpen;

    /**
     * @param documentOpen answers whether a document is open when the editor cannot be asked
     */
    public VerifiedEmbeddedPanelHostOperations(VerifiedMemberResolver resolver, BooleanSupplier documentOpen) {
        this.resolver = Objects.requireNonNull(resolver, "resolver");
        this.documentOpen = Objects.requireNonNull(documentOpen, "documentOpen");
    }

    @Override
    public PanelHandle install(
            EmbeddedPanelContributionDescriptor descriptor,
            Function<EmbeddedPanelContributionDescriptor, JComponent> contentBuilder) {
        Objects.requireNonNull(descriptor, "descriptor");
        Objects.requireNonNull(contentBuilder, "contentBuilder");
        // Checked before any EDT work, so an unsupported placement fails at once with
        // IllegalArgumentException and nothing is built.
        if (!VIEWPORT_PLACEMENT.equals(descriptor.placement())) {
            throw new IllegalArgumentException("panel placement is not supported: " + descriptor.placement());
        }
        // The installer's result becomes the handle, so activation below runs only after the
        // install call has returned, outside it.
        PanelHandle handle = EdtDispatch.call("embedded panel install",
                () -> ViewportPanelInstaller.install(resolver, descriptor, documentOpen, contentBuilder));
        if (descriptor.activateOnInstall()) {
            handle.activate();
        }
        return handle;
    }

    /** Queues host teardown on the EDT, also when already on it, so it never runs inside a caller's Swing work. */
    static void runOnEdtLater(Runnable teardown) {
        EdtDispatch.post(TEARDOWN, teardown);
    }
}
