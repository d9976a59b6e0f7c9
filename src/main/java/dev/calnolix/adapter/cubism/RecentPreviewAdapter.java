/*
 * Lets plugins register renderers for the editor's recent-project previews and ask the host to
 * redraw them; the unavailable factory serves hosts without that view.
 */
package dev.calnolix.adapter.cubism;

import dev.calnolix.sdk.cubism.recentpreview.RecentPreviewRenderer;
import dev.calnolix.sdk.plugin.Registration;

/** Where plugins' preview renderers draw the editor's recent projects. */
public interface RecentPreviewAdapter {

    boolean available();

    Registration contribute(RecentPreviewRenderer renderer);

    /** Asks the host to draw its recent projects again. */
    void refresh();

    static RecentPreviewAdapter unavailable() {
        return new RecentPreviewAdapter() {
            @Override
            public boolean available() {
                return false;
            }

            @Override
            public Registration contribute(RecentPreviewRenderer renderer) {
                // Contributing throws UnsupportedOperationException, so callers should check
                // available first.
                throw new UnsupportedOperationException("recent project previews are not available on this host");
            }

            // Refreshing is silently ignored.
            @Override
            public void refresh() {
            }
        };
    }
}
