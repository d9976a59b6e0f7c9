package dev.calnolix.ui.panel;

import java.util.function.Function;

import javax.swing.JComponent;

/** Installs plugin panels into the editor's windows. */
public interface EmbeddedPanelHostOperations {

    /**
     * Installs the panel; the builder renders its content, again after each content update.
     *
     * @throws IllegalArgumentException when the placement is not one the editor offers
     * @throws IllegalStateException    when the editor window is not ready for it
     */
    PanelHandle install(
            EmbeddedPanelContributionDescriptor descriptor,
            Function<EmbeddedPanelContributionDescriptor, JComponent> contentBuilder);

    /** One installed panel. */
    interface PanelHandle {
        /** Brings the panel to the front. */
        void activate();

        /** Shows the descriptor's content instead of the current one. */
        void updateContent(EmbeddedPanelContributionDescriptor descriptor);

        /** Takes the panel out of the editor; later calls do nothing. */
        void close();
    }
}
