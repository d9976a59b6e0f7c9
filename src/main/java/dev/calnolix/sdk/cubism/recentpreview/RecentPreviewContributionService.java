package dev.calnolix.sdk.cubism.recentpreview;

import dev.calnolix.sdk.CubismEditor;
import dev.calnolix.sdk.plugin.Registration;

/** Declares support for contributing labels to existing recent-file preview surfaces. */
@CubismEditor(from = "5.0.00")
public interface RecentPreviewContributionService {

    /**
     * Contributes a renderer to every existing recent-file preview surface.
     *
     * @param renderer Preview label renderer.
     * @return Registration that removes the renderer contribution.
     */
    Registration contribute(RecentPreviewRenderer renderer);

    /** Requests an immediate refresh of all existing recent-file preview surfaces. */
    default void refresh() {}

    /** @return Whether the host exposes this service. */
    default boolean isAvailable() {
        return true;
    }

    /** Returns a service for hosts that do not expose recent preview contributions. */
    static RecentPreviewContributionService unavailable() {
        return Unavailable.INSTANCE;
    }

    /** Immutable unavailable service. */
    enum Unavailable implements RecentPreviewContributionService {
        /** The unavailable service instance. */
        INSTANCE;

        @Override
        public boolean isAvailable() {
            return false;
        }

        @Override
        public Registration contribute(RecentPreviewRenderer renderer) {
            // Throws at registration time, so no registration exists to remove later.
            throw new UnsupportedOperationException("recent preview contribution service is not available");
        }

        /**
         * Stays a no-op, matching the interface default, so refresh never throws here, unlike
         * contribute.
         */
        @Override
        public void refresh() {}
    }
}
