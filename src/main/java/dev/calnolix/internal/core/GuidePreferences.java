/*
 * Decides whether to show the guide and records that it was seen; Unavailable never shows it and
 * ignores marking.
 */
package dev.calnolix.internal.core;

public interface GuidePreferences {
    boolean shouldShowGuide();

    void markGuideSeen();

    static GuidePreferences unavailable() { return Unavailable.INSTANCE; }

    enum Unavailable implements GuidePreferences {
        INSTANCE;

        @Override
        public boolean shouldShowGuide() {
            return false;
        }

        @Override
        public void markGuideSeen() {
        }
    }
}
